package com.ibm.jsse2;

import java.io.IOException;
import java.security.AlgorithmConstraints;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.net.ssl.SNIServerName;

// The state of one handshake, common to both sides.
abstract class HandshakeBase implements ConnectionContext {
    final SSLContextConfig context;
    final TransportContext conContext;
    final SSLConnectionSettings protocolConfig;
    final ProtocolContext transcript;
    final HandshakeOutput handshakeOutput;
    AlgorithmConstraints algorithmConstraints;

    // Handlers of the messages expected next, by handshake type id.
    final Map<Byte, MessageHandler> messageHandlers = new LinkedHashMap<>();
    // Extensions seen in the hello messages.
    final Map<HandshakeFlag, Object> extensions = new EnumMap<>(HandshakeFlag.class);
    // What this side holds, and what the peer sent.
    final List<HandshakeExtension> handshakeExtensions = new ArrayList<>();
    final List<HandshakeExtensionEntry> handshakeExtensionEntries = new ArrayList<>();

    ProtocolVersion negotiatedProtocol;
    CipherSuiteUtil cipherSuite;
    SecureRandomBytes clientRandom;
    SecureRandomBytes serverRandom;
    List<SignatureScheme> localSignatureSchemes;
    List<SignatureScheme> peerSignatureSchemes = Collections.emptyList();
    List<SupportedGroups.NamedGroup> peerNamedGroups = Collections.emptyList();
    List<SNIServerName> requestedServerNames = Collections.emptyList();
    SNIServerName negotiatedServerName;
    SSLSessionImpl handshakeSession;
    SecretKey masterSecret;
    // The record ciphers derived from the master secret, taken into use by the
    // ChangeCipherSpec each side sends.
    Connection readConnection;
    Connection writeConnection;
    boolean handshakeDone;

    HandshakeBase(SSLContextConfig context, TransportContext conContext) throws IOException {
        this.context = context;
        this.conContext = conContext;
        this.protocolConfig = conContext.settings;
        this.transcript = conContext.transcript;
        this.handshakeOutput = new HandshakeOutput(conContext.outputRecord);
        this.algorithmConstraints = HandshakeAlgorithmConstraints.create(conContext.transport, true);
        this.localSignatureSchemes = SignatureScheme.getSupportedSchemes(this.algorithmConstraints);
    }

    List<SNIServerName> getRequestedServerNames() {
        return this.requestedServerNames;
    }

    abstract void runHandshake() throws IOException;
}
