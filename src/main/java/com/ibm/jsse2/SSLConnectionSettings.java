package com.ibm.jsse2;

import java.util.List;

import javax.net.ssl.SSLParameters;

// SKELETON: the settings of one socket or server socket.
final class SSLConnectionSettings {
    List<CipherSuiteUtil> enabledCipherSuites;
    List<ProtocolVersion> enabledProtocols;
    ClientAuthMode clientAuthMode = ClientAuthMode.CLIENT_AUTH_NONE;
    boolean useClientMode;
    boolean enableSessionCreation = true;
    String identityAlgorithm;
    int signatureMode;
    int keyMode;

    SSLConnectionSettings(SSLContextConfig context, boolean clientMode) {
        this.useClientMode = clientMode;
    }

    void clientModeChanged() { throw new UnsupportedOperationException("skeleton"); }
    SSLParameters getSSLParameters() { throw new UnsupportedOperationException("skeleton"); }
    void setSSLParameters(SSLParameters params) { throw new UnsupportedOperationException("skeleton"); }
}
