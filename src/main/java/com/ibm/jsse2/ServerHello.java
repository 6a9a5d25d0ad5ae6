/*
 * Parses and produces ServerHello and ServerHelloDone. The client-side consumer validates the
 * server's choices against the client's settings and the extensions it sent. It then records the
 * negotiated version, suite, random and session, and registers Certificate as the next expected
 * message. The server-side producer writes a ServerHello from the negotiated state and echoes only
 * the extensions the client sent. The two sides share state through the HandshakeFlag entries in
 * the extensions map: CH_ flags mark what the client sent, and SH_ flags mark what the server
 * answered. doneConsumer requires a recorded key exchange and then sends the client's flight in a
 * fixed order.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;

// The ServerHello handshake message (RFC 5246 7.4.1.3) with the extensions that answer
// the client's, and the ServerHelloDone message (RFC 5246 7.4.5) after which the client
// sends its flight.
final class ServerHello {
    private ServerHello() {
    }

    // Client side: the server's version and suite must be ones this side offered.
    static final MessageHandler consumer = (context, message) -> {
        HandshakeContext chc = (HandshakeContext) context;
        // Reads major, then minor. For example, 3,3 gives TLS12, and 3,4 has no matching constant,
        // so it gives null. SSLv2Hello (id 2) is refused by the TLS10 bound even when it is
        // enabled.
        ProtocolVersion version = ProtocolVersion.valueOf(HandshakeCodec.getInt8(message),
                HandshakeCodec.getInt8(message));
        if (version == null || version.id < ProtocolVersion.TLS10.id
                || !chc.protocolConfig.enabledProtocols.contains(version)) {
            throw chc.conContext.fatal(Alert.PROTOCOL_VERSION, "The server selected a protocol version not offered");
        }
        chc.negotiatedProtocol = version;
        // From here on, records are written with the negotiated version.
        chc.conContext.outputRecord.setProtocolVersion(version);
        chc.serverRandom = new SecureRandomBytes(HandshakeCodec.getBytes(message, 32));
        // The length is only read here. A session id longer than 32 bytes is rejected below,
        // together with any trailing bytes.
        byte[] sessionId = HandshakeCodec.getBytes8(message);
        CipherSuiteUtil suite = CipherSuiteUtil.valueOf(HandshakeCodec.getInt16(message));
        // The suite must be enabled on this side and usable with the version just accepted.
        if (suite == null || !chc.protocolConfig.enabledCipherSuites.contains(suite) || !suite.supports(version)) {
            throw chc.conContext.fatal(Alert.ILLEGAL_PARAMETER, "The server selected a cipher suite not offered");
        }
        // Only compression method 0 (null) is accepted.
        if (HandshakeCodec.getInt8(message) != 0) {
            throw chc.conContext.fatal(Alert.ILLEGAL_PARAMETER, "The server selected a compression method not offered");
        }
        // The extensions block is optional: if nothing follows the compression method, an empty
        // block is used. Bytes left over after the block make the message malformed.
        ByteBuffer extensions = ByteBuffer.wrap(message.hasRemaining()
                ? HandshakeCodec.getBytes16(message) : new byte[0]);
        if (message.hasRemaining() || sessionId.length > 32) {
            throw chc.conContext.fatal(Alert.DECODE_ERROR, "Malformed ServerHello message");
        }
        // Each extension is a 16-bit type followed by 16-bit-length data. Every branch must
        // consume its data exactly, which is checked after the branch.
        while (extensions.hasRemaining()) {
            int type = HandshakeCodec.getInt16(extensions);
            ByteBuffer data = ByteBuffer.wrap(HandshakeCodec.getBytes16(extensions));
            HandshakeFlag sent = null;
            // sent stays null here, so this extension is accepted without checking a CH_ flag.
            if (type == ClientHello.EXT_RENEGOTIATION_INFO) {
                // the SCSV stands for an empty renegotiation_info
                if (HandshakeCodec.getBytes8(data).length != 0) {
                    throw chc.conContext.fatal(Alert.HANDSHAKE_FAILURE,
                            "Non-empty renegotiation_info in an initial handshake");
                }
                chc.extensions.put(HandshakeFlag.SH_RENEGOTIATION_INFO, Boolean.TRUE);
            } else if (type == ClientHello.EXT_EXTENDED_MASTER_SECRET) {
                sent = HandshakeFlag.CH_EXTENDED_MASTER_SECRET;
                chc.extensions.put(HandshakeFlag.SH_EXTENDED_MASTER_SECRET, Boolean.TRUE);
            } else if (type == ClientHello.EXT_SERVER_NAME) {
                sent = HandshakeFlag.CH_SERVER_NAME;
            } else if (type == ClientHello.EXT_EC_POINT_FORMATS) {
                // Allowed only if the client sent supported groups. The list must include
                // uncompressed points (format 0).
                sent = HandshakeFlag.CH_SUPPORTED_GROUPS;
                if (!ClientHello.contains(HandshakeCodec.getBytes8(data), 1, 0)) {
                    throw chc.conContext.fatal(Alert.ILLEGAL_PARAMETER,
                            "The server does not support uncompressed EC points");
                }
            } else {
                throw chc.conContext.fatal(Alert.UNSUPPORTED_EXTENSION, "Unrequested extension " + type);
            }
            // An answer to an extension the client did not send is refused.
            if (sent != null && !chc.extensions.containsKey(sent)) {
                throw chc.conContext.fatal(Alert.UNSUPPORTED_EXTENSION, "Unrequested extension " + type);
            }
            if (data.hasRemaining()) {
                throw chc.conContext.fatal(Alert.DECODE_ERROR, "Malformed extension " + type);
            }
        }
        // Checked only after the whole message has been validated.
        if (!chc.protocolConfig.enableSessionCreation) {
            throw chc.conContext.fatal(Alert.HANDSHAKE_FAILURE, "Session creation is disabled");
        }
        chc.cipherSuite = suite;
        // The session takes the id chosen by the server, which may be empty.
        chc.handshakeSession = new SSLSessionImpl(chc, suite, new ByteArrayValue(sessionId));
        if (SSLLogger.isOn && SSLLogger.isOn("ssl,handshake")) {
            SSLLogger.fine("Negotiated " + version + " with " + suite.name);
        }
        // From here on, only a Certificate message is accepted.
        chc.messageHandlers.put(HandshakeType.CERTIFICATE.id, HandshakeType.CERTIFICATE);
    };

    // Server side: the negotiated version and suite, the session id, and the answers
    // to the client's extensions.
    static final MessageProducer producer = (context, message) -> {
        // Echoes only what the client sent. renegotiation_info carries one zero byte, meaning an
        // empty renegotiated_connection. Extended master secret is empty, and server_name is empty
        // when the server matched a name. Setting the SH_ flags tells later steps what was
        // answered.
        ServerHandshakeValidator shc = (ServerHandshakeValidator) context;
        HandshakeOutput ext = new HandshakeOutput(null);
        if (shc.extensions.containsKey(HandshakeFlag.CH_RENEGOTIATION_INFO)) {
            ClientHello.putExtension(ext, ClientHello.EXT_RENEGOTIATION_INFO, new byte[] {0});
            shc.extensions.put(HandshakeFlag.SH_RENEGOTIATION_INFO, Boolean.TRUE);
        }
        if (shc.extensions.containsKey(HandshakeFlag.CH_EXTENDED_MASTER_SECRET)) {
            ClientHello.putExtension(ext, ClientHello.EXT_EXTENDED_MASTER_SECRET, new byte[0]);
            shc.extensions.put(HandshakeFlag.SH_EXTENDED_MASTER_SECRET, Boolean.TRUE);
        }
        if (shc.negotiatedServerName != null) {
            ClientHello.putExtension(ext, ClientHello.EXT_SERVER_NAME, new byte[0]);
        }
        // Fields in wire order: version, 32-byte random, session id with an 8-bit length, 16-bit
        // suite id, compression method 0, then the optional extensions.
        HandshakeOutput body = new HandshakeOutput(null);
        body.putInt8(shc.negotiatedProtocol.major);
        body.putInt8(shc.negotiatedProtocol.minor);
        body.writeBytes(shc.serverRandom.randomBytes);
        body.putBytes8(shc.handshakeSession.getId());
        body.putInt16(shc.cipherSuite.id);
        body.putInt8(0);
        // With no answers, the extensions block is left out entirely, which matches the client's
        // optional parsing.
        if (ext.size() != 0) {
            body.putBytes16(ext.toByteArray());
        }
        ClientHello.send(shc, HandshakeType.SERVER_HELLO, body);
        return null;
    };

    // Client side: the server's flight is complete; the client sends its certificate
    // (when asked), ClientKeyExchange, CertificateVerify (when it sent a certificate),
    // ChangeCipherSpec and Finished.
    static final MessageHandler doneConsumer = (context, message) -> {
        HandshakeContext chc = (HandshakeContext) context;
        if (message.hasRemaining()) {
            throw chc.conContext.fatal(Alert.DECODE_ERROR, "Malformed ServerHelloDone message");
        }
        // A ServerKeyExchange must have left an ECDH or DH entry. Without one, ServerHelloDone
        // arrived too early and is refused as unexpected.
        boolean keyShare = false;
        for (HandshakeExtensionEntry entry : chc.handshakeExtensionEntries) {
            keyShare |= entry instanceof ECDHKeyExchange.ECKeyShareEntry || entry instanceof DhKeyExchange.DhCredentials;
        }
        if (!keyShare) {
            throw chc.conContext.fatal(Alert.UNEXPECTED_MESSAGE, "No ServerKeyExchange message received");
        }
        // Nothing from the server is accepted while the client writes its flight.
        chc.messageHandlers.clear();
        if (chc.certificateRequested) {
            // The order matters: the client's Certificate, then ClientKeyExchange, then
            // CertificateVerify over the messages before it, then Finished.
            CertificateMessage.producer.produce(chc, null);
        }
        ClientKeyExchange.producer.produce(chc, null);
        // signs when a certificate was sent
        CertificateVerify.producer.produce(chc, null);
        Finished.producer.produce(chc, null);
        // Afterwards only the server's Finished is accepted.
        chc.messageHandlers.put(HandshakeType.FINISHED.id, HandshakeType.FINISHED);
    };

    static final MessageProducer doneProducer = (context, message) -> {
        // ServerHelloDone has an empty body.
        ClientHello.send((HandshakeBase) context, HandshakeType.SERVER_HELLO_DONE, new HandshakeOutput(null));
        return null;
    };
}
