package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

// SKELETON: this provider's SSLSocket.
final class JsseSocket extends SSLSocket {
    final SSLContextConfig sslContext;
    final SSLConnectionSettings settings;
    Cipher2 context;

    JsseSocket(SSLContextConfig sslContext, SSLConnectionSettings settings) {
        this.sslContext = sslContext;
        this.settings = settings;
    }

    void acceptCompleted() throws IOException {
        throw new UnsupportedOperationException("skeleton");
    }

    String getPeerHost() {
        throw new UnsupportedOperationException("skeleton");
    }

    int getPeerPort() {
        return getPort();
    }

    @Override public String[] getSupportedCipherSuites() { throw new UnsupportedOperationException("skeleton"); }
    @Override public String[] getEnabledCipherSuites() { throw new UnsupportedOperationException("skeleton"); }
    @Override public void setEnabledCipherSuites(String[] suites) { throw new UnsupportedOperationException("skeleton"); }
    @Override public String[] getSupportedProtocols() { throw new UnsupportedOperationException("skeleton"); }
    @Override public String[] getEnabledProtocols() { throw new UnsupportedOperationException("skeleton"); }
    @Override public void setEnabledProtocols(String[] protocols) { throw new UnsupportedOperationException("skeleton"); }
    @Override public SSLSession getSession() { throw new UnsupportedOperationException("skeleton"); }
    @Override public void addHandshakeCompletedListener(HandshakeCompletedListener listener) { throw new UnsupportedOperationException("skeleton"); }
    @Override public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) { throw new UnsupportedOperationException("skeleton"); }
    @Override public void startHandshake() throws IOException { throw new UnsupportedOperationException("skeleton"); }
    @Override public void setUseClientMode(boolean mode) { throw new UnsupportedOperationException("skeleton"); }
    @Override public boolean getUseClientMode() { throw new UnsupportedOperationException("skeleton"); }
    @Override public void setNeedClientAuth(boolean need) { throw new UnsupportedOperationException("skeleton"); }
    @Override public boolean getNeedClientAuth() { throw new UnsupportedOperationException("skeleton"); }
    @Override public void setWantClientAuth(boolean want) { throw new UnsupportedOperationException("skeleton"); }
    @Override public boolean getWantClientAuth() { throw new UnsupportedOperationException("skeleton"); }
    @Override public void setEnableSessionCreation(boolean flag) { throw new UnsupportedOperationException("skeleton"); }
    @Override public boolean getEnableSessionCreation() { throw new UnsupportedOperationException("skeleton"); }
}
