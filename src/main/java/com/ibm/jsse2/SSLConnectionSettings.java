package com.ibm.jsse2;

import java.security.AlgorithmConstraints;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SNIMatcher;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLParameters;

// The settings of one socket or server socket; a socket a server socket accepts starts
// with a copy of the server socket's settings.
final class SSLConnectionSettings {
    List<CipherSuiteUtil> enabledCipherSuites;
    // SSL20Hello here only means that a client sends its ClientHello in the SSL 2.0 format.
    List<ProtocolVersion> enabledProtocols;
    ClientAuthMode clientAuthMode = ClientAuthMode.CLIENT_AUTH_NONE;
    boolean useClientMode;
    boolean enableSessionCreation = true;
    // The endpoint identification algorithm ("HTTPS", "LDAPS") or null.
    String identityAlgorithm;
    // Suite B level (SecurityModes.suiteBMode()) for the certificate signatures and keys.
    int signatureMode;
    int keyMode;
    List<SNIServerName> serverNames = Collections.emptyList();
    Collection<SNIMatcher> sniMatchers = Collections.emptyList();
    AlgorithmConstraints algorithmConstraints;

    SSLConnectionSettings(SSLContextConfig context, boolean clientMode) {
        this.useClientMode = clientMode;
        this.enabledCipherSuites = context.getDefaultCipherSuites(!clientMode);
        this.enabledProtocols = context.getDefaultProtocols(!clientMode);
        this.signatureMode = SecurityModes.suiteBMode();
        this.keyMode = this.signatureMode;
    }

    SSLConnectionSettings(SSLConnectionSettings settings) {
        this.enabledCipherSuites = settings.enabledCipherSuites;
        this.enabledProtocols = settings.enabledProtocols;
        this.clientAuthMode = settings.clientAuthMode;
        this.useClientMode = settings.useClientMode;
        this.enableSessionCreation = settings.enableSessionCreation;
        this.identityAlgorithm = settings.identityAlgorithm;
        this.signatureMode = settings.signatureMode;
        this.keyMode = settings.keyMode;
        this.serverNames = settings.serverNames;
        this.sniMatchers = settings.sniMatchers;
        this.algorithmConstraints = settings.algorithmConstraints;
    }

    // The caller has already switched the default protocols and suites to the new mode.
    void clientModeChanged() {
        this.useClientMode = !this.useClientMode;
    }

    SSLParameters getSSLParameters() {
        SSLParameters params = new SSLParameters(CipherSuiteUtil.toNames(this.enabledCipherSuites),
                ProtocolListUtil.toNames(this.enabledProtocols));
        if (this.clientAuthMode == ClientAuthMode.CLIENT_AUTH_REQUIRED) {
            params.setNeedClientAuth(true);
        } else if (this.clientAuthMode == ClientAuthMode.CLIENT_AUTH_REQUESTED) {
            params.setWantClientAuth(true);
        }
        params.setEndpointIdentificationAlgorithm(this.identityAlgorithm);
        params.setAlgorithmConstraints(this.algorithmConstraints);
        params.setServerNames(this.serverNames);
        params.setSNIMatchers(this.sniMatchers);
        return params;
    }

    // As SSLParameters documents for sockets: null suites, protocols, server names or
    // matchers leave the current ones; unknown suite or protocol names are refused.
    void setSSLParameters(SSLParameters params) {
        String[] suites = params.getCipherSuites();
        String[] protocols = params.getProtocols();
        List<CipherSuiteUtil> newSuites = suites == null ? this.enabledCipherSuites : CipherSuiteUtil.fromNames(suites);
        List<ProtocolVersion> newProtocols = protocols == null ? this.enabledProtocols : ProtocolListUtil.fromNames(protocols);
        this.enabledCipherSuites = newSuites;
        this.enabledProtocols = newProtocols;
        if (params.getNeedClientAuth()) {
            this.clientAuthMode = ClientAuthMode.CLIENT_AUTH_REQUIRED;
        } else if (params.getWantClientAuth()) {
            this.clientAuthMode = ClientAuthMode.CLIENT_AUTH_REQUESTED;
        } else {
            this.clientAuthMode = ClientAuthMode.CLIENT_AUTH_NONE;
        }
        this.identityAlgorithm = params.getEndpointIdentificationAlgorithm();
        this.algorithmConstraints = params.getAlgorithmConstraints();
        // SSLParameters hands out unmodifiable copies.
        if (params.getServerNames() != null) {
            this.serverNames = params.getServerNames();
        }
        if (params.getSNIMatchers() != null) {
            this.sniMatchers = params.getSNIMatchers();
        }
    }
}
