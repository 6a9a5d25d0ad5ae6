/*
 * Parses a client's hello on the server side and builds one on the client side, sharing the wire
 * helpers below. The consumer reads the fixed fields and extensions into the
 * ServerHandshakeValidator, picks the highest common version, then walks the server's enabled
 * suites until a key exchange selector can create possessions. It then produces the whole server
 * flight in a fixed order and registers the next expected message type. The producer derives the
 * offered versions, suites and extensions from the connection settings, records which extensions
 * were sent, writes the body and arms the ServerHello handler. Every message leaves through send,
 * which adds the handshake header.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIMatcher;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.StandardConstants;

// The ClientHello handshake message (RFC 5246 7.4.1.2) and its extensions: server_name
// (RFC 6066), supported_groups and ec_point_formats (RFC 8422, RFC 7919),
// signature_algorithms (RFC 5246 7.4.1.4.1), extended_master_secret (RFC 7627) and
// renegotiation_info (RFC 5746). The server answers it with its whole first flight.
// Message bodies are built in a HandshakeOutput without a record writer, then sent whole.
final class ClientHello {
    /**
     * Extension type codes as they appear on the wire; the consumer's switch and putExtension both
     * use them.
     */
    static final int EXT_SERVER_NAME = 0;
    static final int EXT_SUPPORTED_GROUPS = 10;
    static final int EXT_EC_POINT_FORMATS = 11;
    static final int EXT_SIGNATURE_ALGORITHMS = 13;
    static final int EXT_EXTENDED_MASTER_SECRET = 23;
    static final int EXT_RENEGOTIATION_INFO = 0xFF01;
    // TLS_EMPTY_RENEGOTIATION_INFO_SCSV
    private static final int SCSV = 0x00FF;

    private ClientHello() {
    }

    // Server side: negotiates version, suite and extensions, then sends ServerHello,
    // Certificate, ServerKeyExchange, CertificateRequest (client auth) and ServerHelloDone.
    static final MessageHandler consumer = (context, message) -> {
        // Each read below consumes its field from message in wire order, so the order of these
        // calls must follow the ClientHello layout.
        ServerHandshakeValidator shc = (ServerHandshakeValidator) context;
        int clientVersion = HandshakeCodec.getInt16(message);
        shc.clientRandom = new SecureRandomBytes(HandshakeCodec.getBytes(message, 32));
        byte[] sessionId = HandshakeCodec.getBytes8(message);
        byte[] suites = HandshakeCodec.getBytes16(message);
        byte[] compressions = HandshakeCodec.getBytes8(message);
        // A hello that ends right after the compression methods has no extensions block; an empty
        // buffer makes the extension loop skip.
        ByteBuffer extensions = ByteBuffer.wrap(message.hasRemaining()
                ? HandshakeCodec.getBytes16(message) : new byte[0]);
        // Every byte must have been consumed, the session id is at most 32 bytes, and the suite
        // list is a non-empty run of 2-byte ids; a 5-byte list fails the parity test.
        if (message.hasRemaining() || sessionId.length > 32 || suites.length == 0 || (suites.length & 1) != 0) {
            throw shc.conContext.fatal(Alert.DECODE_ERROR, "Malformed ClientHello message");
        }
        // Compression method 0 is null compression, the only one this code negotiates, so a client
        // that omits it cannot proceed.
        if (!contains(compressions, 1, 0)) {
            throw shc.conContext.fatal(Alert.ILLEGAL_PARAMETER, "The client does not offer the null compression");
        }
        if (!shc.protocolConfig.enableSessionCreation) {
            throw shc.conContext.fatal(Alert.HANDSHAKE_FAILURE, "Session creation is disabled");
        }

        // Picks the highest enabled version not above the client's and not below TLS 1.0; a client
        // at TLS 1.2 with only TLS 1.0 and 1.1 enabled gets TLS 1.1.
        ProtocolVersion version = null;
        for (ProtocolVersion enabled : shc.protocolConfig.enabledProtocols) {
            if (enabled.id >= ProtocolVersion.TLS10.id && enabled.id <= clientVersion
                    && (version == null || enabled.id > version.id)) {
                version = enabled;
            }
        }
        if (version == null) {
            throw shc.conContext.fatal(Alert.PROTOCOL_VERSION, "The client's version 0x"
                    + Integer.toHexString(clientVersion) + " is below the enabled protocols");
        }
        shc.negotiatedProtocol = version;
        // The record layer starts writing with the negotiated version before the ServerHello is
        // produced.
        shc.conContext.outputRecord.setProtocolVersion(version);
        // The signalling suite value counts the same as an empty renegotiation_info extension.
        if (contains(suites, 2, SCSV)) {
            shc.extensions.put(HandshakeFlag.CH_RENEGOTIATION_INFO, Boolean.TRUE);
        }

        List<SignatureScheme> peerSchemes = null;
        // Each extension is a 16-bit type plus a 16-bit length-prefixed body, and each body is
        // parsed from its own buffer so an overrun cannot reach the next extension.
        while (extensions.hasRemaining()) {
            int type = HandshakeCodec.getInt16(extensions);
            ByteBuffer data = ByteBuffer.wrap(HandshakeCodec.getBytes16(extensions));
            switch (type) {
                case EXT_SERVER_NAME:
                    shc.requestedServerNames = readServerNames(shc, data);
                    shc.extensions.put(HandshakeFlag.CH_SERVER_NAME, shc.requestedServerNames);
                    break;
                case EXT_SUPPORTED_GROUPS:
                    List<SupportedGroups.NamedGroup> groups = new ArrayList<>();
                    for (int id : readIds(data)) {
                        // Groups this side does not know come back null and are dropped, keeping
                        // the client's order.
                        SupportedGroups.NamedGroup group = SupportedGroups.NamedGroup.fromId(id);
                        if (group != null) {
                            groups.add(group);
                        }
                    }
                    shc.peerNamedGroups = groups;
                    shc.extensions.put(HandshakeFlag.CH_SUPPORTED_GROUPS, groups);
                    break;
                case EXT_EC_POINT_FORMATS:
                    // The list must contain format 0, uncompressed points.
                    if (!contains(HandshakeCodec.getBytes8(data), 1, 0)) {
                        throw shc.conContext.fatal(Alert.ILLEGAL_PARAMETER,
                                "The client does not support uncompressed EC points");
                    }
                    break;
                case EXT_SIGNATURE_ALGORITHMS:
                    peerSchemes = readSchemes(data);
                    shc.extensions.put(HandshakeFlag.CH_SIGNATURE_ALGORITHMS, peerSchemes);
                    break;
                case EXT_EXTENDED_MASTER_SECRET:
                    shc.extensions.put(HandshakeFlag.CH_EXTENDED_MASTER_SECRET, Boolean.TRUE);
                    break;
                case EXT_RENEGOTIATION_INFO:
                    if (HandshakeCodec.getBytes8(data).length != 0) {
                        throw shc.conContext.fatal(Alert.HANDSHAKE_FAILURE,
                                "Non-empty renegotiation_info in an initial handshake");
                    }
                    shc.extensions.put(HandshakeFlag.CH_RENEGOTIATION_INFO, Boolean.TRUE);
                    break;
                default:
                    // Unknown extension types are skipped without the trailing-bytes check.
                    continue;
            }
            // A known extension whose body holds more bytes than its parser read is malformed.
            if (data.hasRemaining()) {
                throw shc.conContext.fatal(Alert.DECODE_ERROR, "Malformed extension " + type);
            }
        }

        // The key manager sees the handshake session (protocol, server names) while choosing.
        shc.handshakeSession = new SSLSessionImpl(shc, CipherSuiteUtil.C_NULL);
        // Signature schemes apply only to versions that use them; for older versions the peer
        // schemes stay unset.
        if (version.usesSignatureSchemes() && peerSchemes != null) {
            shc.peerSignatureSchemes = peerSchemes;
            shc.handshakeSession.setPeerSignatureSchemes(peerSchemes);
        } else if (version.usesSignatureSchemes()) {
            // without signature_algorithms, SHA-1 with the key's algorithm (RFC 5246 7.4.1.4.1)
            shc.peerSignatureSchemes = List.of(SignatureScheme.RSA_PKCS1_SHA1, SignatureScheme.ECDSA_SHA1);
            shc.handshakeSession.setDefaultSignatureSchemes();
        }
        shc.serverRandom = new SecureRandomBytes(shc.context.getRandom());

        CipherSuiteUtil chosen = null;
        // Iterates in the server's own order, so server preference decides among suites the client
        // offered.
        for (CipherSuiteUtil suite : shc.protocolConfig.enabledCipherSuites) {
            if (!contains(suites, 2, suite.id) || !suite.supports(version)) {
                continue;
            }
            KeyExchangeSelector selector = KeyExchangeSelector.select(suite.keyExchange, version);
            if (selector == null) {
                continue;
            }
            // The suite is set before createPossessions, and extensions gathered by an earlier
            // failed attempt are cleared so they do not leak into the chosen suite.
            shc.cipherSuite = suite;
            shc.handshakeExtensions.clear();
            if (selector.createPossessions(shc)) {
                chosen = suite;
                break;
            }
        }
        if (chosen == null) {
            throw shc.conContext.fatal(Alert.HANDSHAKE_FAILURE, "No cipher suite in common");
        }
        shc.handshakeSession.setCipherSuite(chosen);
        if (SSLLogger.isOn && SSLLogger.isOn("ssl,handshake")) {
            SSLLogger.fine("Negotiated " + version + " with " + chosen.name);
        }

        // The flight is produced in protocol order; CertificateRequest goes between
        // ServerKeyExchange and ServerHelloDone only when the client's certificate is requested or
        // required.
        ServerHello.producer.produce(shc, null);
        CertificateMessage.producer.produce(shc, null);
        KeyExchangeHandlers.serverKeyExchangeProducer.produce(shc, null);
        boolean clientAuth = shc.protocolConfig.clientAuthMode != ClientAuthMode.CLIENT_AUTH_NONE;
        if (clientAuth) {
            CertificateRequest.producer.produce(shc, null);
        }
        ServerHello.doneProducer.produce(shc, null);
        // With client auth, the client's Certificate must come next, otherwise its
        // ClientKeyExchange.
        HandshakeType next = clientAuth ? HandshakeType.CERTIFICATE : HandshakeType.CLIENT_KEY_EXCHANGE;
        shc.messageHandlers.put(next.id, next);
    };

    // Client side: offers the enabled versions and suites (and the SCSV), with extensions.
    static final MessageProducer producer = (context, message) -> {
        HandshakeContext chc = (HandshakeContext) context;
        SSLConnectionSettings config = chc.protocolConfig;
        ProtocolVersion lowest = null;
        ProtocolVersion highest = null;
        // Finds the lowest and highest enabled versions, ignoring any below TLS 1.0.
        for (ProtocolVersion version : config.enabledProtocols) {
            if (version.id >= ProtocolVersion.TLS10.id) {
                lowest = lowest == null || version.id < lowest.id ? version : lowest;
                highest = highest == null || version.id > highest.id ? version : highest;
            }
        }
        if (highest == null) {
            throw chc.conContext.fatal(Alert.HANDSHAKE_FAILURE, "No TLS protocol version is enabled");
        }
        // An SSL 2.0 format hello carries no extensions: none count as sent then. Without
        // supported_groups the server may choose a curve that this side lacks: no ECDHE suite.
        boolean v2Hello = config.enabledProtocols.contains(ProtocolVersion.SSL20Hello);
        List<Integer> suiteIds = new ArrayList<>();
        boolean ellipticCurve = false;
        for (CipherSuiteUtil suite : config.enabledCipherSuites) {
            // GCM suites are offered only when the highest version supports them, and a v2 format
            // hello carries DHE suites alone.
            if (suite.supports(highest) && (!v2Hello || suite.keyExchange == CipherSuiteUtil.KeyExchange.K_DHE_RSA)) {
                suiteIds.add(suite.id);
                ellipticCurve |= suite.keyExchange != CipherSuiteUtil.KeyExchange.K_DHE_RSA;
            }
        }
        if (suiteIds.isEmpty()) {
            throw chc.conContext.fatal(Alert.HANDSHAKE_FAILURE, "No cipher suite is enabled for " + highest);
        }
        // The signalling suite goes last, after every real suite.
        suiteIds.add(SCSV);
        // The record carries the lowest enabled version while the hello body claims the highest.
        chc.conContext.outputRecord.setProtocolVersion(lowest);
        if (v2Hello) {
            chc.conContext.outputRecord.setRecordVersion(ProtocolVersion.SSL20Hello);
        }
        chc.clientRandom = new SecureRandomBytes(chc.context.getRandom());

        HandshakeOutput ext = new HandshakeOutput(null);
        // Each entry is a 1-byte name type and a 16-bit length-prefixed name; vector16 adds the
        // list length and putExtension the extension length, so host a.b gives entry 00 00 03 61
        // 2E 62 and list length 6.
        if (!config.serverNames.isEmpty()) {
            HandshakeOutput names = new HandshakeOutput(null);
            for (SNIServerName name : config.serverNames) {
                names.putInt8(name.getType());
                names.putBytes16(name.getEncoded());
            }
            putExtension(ext, EXT_SERVER_NAME, vector16(names));
            chc.requestedServerNames = config.serverNames;
            flag(chc, v2Hello, HandshakeFlag.CH_SERVER_NAME);
        }
        List<Integer> groupIds = new ArrayList<>();
        for (SupportedGroups.NamedGroup group : SupportedGroups.NamedGroupPolicy.getSupportedGroups()) {
            groupIds.add(group.id);
        }
        putExtension(ext, EXT_SUPPORTED_GROUPS, ids(groupIds));
        flag(chc, v2Hello, HandshakeFlag.CH_SUPPORTED_GROUPS);
        if (ellipticCurve) {
            // A one-byte format list holding only format 0, uncompressed points.
            putExtension(ext, EXT_EC_POINT_FORMATS, new byte[] {1, 0});
        }
        if (highest.usesSignatureSchemes()) {
            List<Integer> schemeIds = new ArrayList<>();
            for (SignatureScheme scheme : chc.localSignatureSchemes) {
                schemeIds.add(scheme.id);
            }
            putExtension(ext, EXT_SIGNATURE_ALGORITHMS, ids(schemeIds));
            flag(chc, v2Hello, HandshakeFlag.CH_SIGNATURE_ALGORITHMS);
        }
        putExtension(ext, EXT_EXTENDED_MASTER_SECRET, new byte[0]);
        flag(chc, v2Hello, HandshakeFlag.CH_EXTENDED_MASTER_SECRET);

        HandshakeOutput body = new HandshakeOutput(null);
        body.putInt8(highest.major);
        body.putInt8(highest.minor);
        body.writeBytes(chc.clientRandom.randomBytes);
        // An empty session id, so no session resumption is offered.
        body.putBytes8(new byte[0]);
        body.writeBytes(ids(suiteIds));
        // A one-entry compression list with only the null method 0.
        body.putBytes8(new byte[] {0});
        body.putBytes16(ext.toByteArray());
        send(chc, HandshakeType.CLIENT_HELLO, body);
        // Only the ServerHello handler is armed for the reply.
        chc.messageHandlers.put(HandshakeType.SERVER_HELLO.id, HandshakeType.SERVER_HELLO);
        return null;
    };

    /**
     * Marks an extension as sent, except for a v2 format hello, which counts as sending none.
     */
    private static void flag(HandshakeBase hb, boolean v2Hello, HandshakeFlag flag) {
        if (!v2Hello) {
            hb.extensions.put(flag, Boolean.TRUE);
        }
    }

    // server_name: the host names the client asked for; with SNI matchers set, one of
    // them must match (else unrecognized_name) and becomes the negotiated name.
    private static List<SNIServerName> readServerNames(HandshakeBase hb, ByteBuffer data) throws IOException {
        ByteBuffer list = ByteBuffer.wrap(HandshakeCodec.getBytes16(data));
        List<SNIServerName> names = new ArrayList<>();
        boolean refused = false;
        while (list.hasRemaining()) {
            int type = HandshakeCodec.getInt8(list);
            byte[] encoded = HandshakeCodec.getBytes16(list);
            // Only host names are parsed; other name types are skipped.
            if (type != StandardConstants.SNI_HOST_NAME) {
                continue;
            }
            SNIHostName name;
            try {
                name = new SNIHostName(encoded);
            } catch (IllegalArgumentException e) {
                throw hb.conContext.fatal(Alert.ILLEGAL_PARAMETER, "Illegal server name", e);
            }
            names.add(name);
            // Each matcher of the host-name type tests each name: the first matching name becomes
            // the negotiated one and any mismatch marks a refusal.
            for (SNIMatcher matcher : hb.protocolConfig.sniMatchers) {
                if (matcher.getType() == type) {
                    if (matcher.matches(name)) {
                        if (hb.negotiatedServerName == null) {
                            hb.negotiatedServerName = name;
                        }
                    } else {
                        refused = true;
                    }
                }
            }
        }
        // The alert needs a refusal and no match; with no matchers configured it never fires.
        if (refused && hb.negotiatedServerName == null) {
            throw hb.conContext.fatal(Alert.UNRECOGNIZED_NAME, "Unrecognized server name indication");
        }
        return names;
    }

    // signature_algorithms: the schemes this side knows, in the peer's order.
    static List<SignatureScheme> readSchemes(ByteBuffer data) throws IOException {
        List<SignatureScheme> schemes = new ArrayList<>();
        for (int id : readIds(data)) {
            // Unknown scheme ids come back null and are dropped, keeping the peer's order.
            SignatureScheme scheme = SignatureScheme.valueOf(id);
            if (scheme != null) {
                schemes.add(scheme);
            }
        }
        return schemes;
    }

    private static List<Integer> readIds(ByteBuffer data) throws IOException {
        // A 16-bit byte length, then 16-bit ids read until that span ends.
        ByteBuffer list = ByteBuffer.wrap(HandshakeCodec.getBytes16(data));
        List<Integer> ids = new ArrayList<>();
        while (list.hasRemaining()) {
            ids.add(HandshakeCodec.getInt16(list));
        }
        return ids;
    }

    // A vector of 16-bit ids, with its 16-bit length.
    static byte[] ids(List<Integer> ids) {
        HandshakeOutput out = new HandshakeOutput(null);
        // The length is in bytes, two per id: ids 10 and 11 give 00 04 00 0A 00 0B.
        out.putInt16(ids.size() * 2);
        for (int id : ids) {
            out.putInt16(id);
        }
        return out.toByteArray();
    }

    private static byte[] vector16(HandshakeOutput content) {
        HandshakeOutput out = new HandshakeOutput(null);
        out.putBytes16(content.toByteArray());
        return out.toByteArray();
    }

    static void putExtension(HandshakeOutput out, int type, byte[] data) {
        out.putInt16(type);
        out.putBytes16(data);
    }

    // Whether the array of size-byte big-endian values holds the value.
    static boolean contains(byte[] values, int size, int value) {
        // The bound i + size stops before a partial value, so a trailing odd byte of a 2-byte list
        // is ignored; size 2 over bytes 00 FF yields 0x00FF.
        for (int i = 0; i + size <= values.length; i += size) {
            int v = size == 1 ? values[i] & 0xFF : ((values[i] & 0xFF) << 8) | (values[i + 1] & 0xFF);
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    // Writes a handshake message (header and body) and hands it to the record layer.
    static void send(HandshakeBase hb, HandshakeType type, HandshakeOutput body) throws IOException {
        byte[] bytes = body.toByteArray();
        if (SSLLogger.isOn && SSLLogger.isOn("ssl,handshake")) {
            SSLLogger.fine("Produced " + type.name + " handshake message", bytes);
        }
        // Header is a 1-byte type and a 24-bit body length; flush then hands the message to the
        // record layer.
        hb.handshakeOutput.putInt8(type.id);
        hb.handshakeOutput.putBytes24(bytes);
        hb.handshakeOutput.flush();
    }
}
