package com.ibm.jsse2;

import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

// SKELETON: the SSLContextSpi of this provider.
public class SSLContextConfig extends SSLContextSpi {
    X509ExtendedKeyManager keyManager;
    X509TrustManager trustManager;
    SessionCache clientCache;
    SessionCache serverCache;

    SecureRandom getRandom() { throw new UnsupportedOperationException("skeleton"); }
    List<CipherSuiteUtil> getSupportedCipherSuites() { throw new UnsupportedOperationException("skeleton"); }
    List<ProtocolVersion> getSupportedProtocols() { throw new UnsupportedOperationException("skeleton"); }
    List<ProtocolVersion> getDefaultProtocols(boolean server) { throw new UnsupportedOperationException("skeleton"); }
    boolean isDefaultProtocols(List<ProtocolVersion> protocols) { throw new UnsupportedOperationException("skeleton"); }
    List<CipherSuiteUtil> getDefaultCipherSuites(boolean server) { throw new UnsupportedOperationException("skeleton"); }
    boolean isDefaultCipherSuites(List<CipherSuiteUtil> suites) { throw new UnsupportedOperationException("skeleton"); }

    @Override protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) { throw new UnsupportedOperationException("skeleton"); }
    @Override protected SSLSocketFactory engineGetSocketFactory() { throw new UnsupportedOperationException("skeleton"); }
    @Override protected SSLServerSocketFactory engineGetServerSocketFactory() { throw new UnsupportedOperationException("skeleton"); }
    @Override protected SSLEngine engineCreateSSLEngine() { throw new UnsupportedOperationException(); }
    @Override protected SSLEngine engineCreateSSLEngine(String host, int port) { throw new UnsupportedOperationException(); }
    @Override protected SSLSessionContext engineGetServerSessionContext() { throw new UnsupportedOperationException("skeleton"); }
    @Override protected SSLSessionContext engineGetClientSessionContext() { throw new UnsupportedOperationException("skeleton"); }
}
