package com.ibm.jsse2;

import java.security.MessageDigest;

// The ChangeCipherSpec and Finished messages (RFC 5246 7.1 and 7.4.9) that end a
// handshake; the verified Finished of the peer completes the session.
final class Finished {
    private Finished() {
    }

    // ChangeCipherSpec under the old cipher, then Finished under the new one, over all
    // handshake messages so far.
    static final MessageProducer producer = (context, message) -> {
        HandshakeBase hb = (HandshakeBase) context;
        hb.conContext.outputRecord.setConnection(hb.writeConnection, true);
        HandshakeOutput body = new HandshakeOutput(null);
        body.writeBytes(KeyDerivation.verifyData(hb, hb.protocolConfig.useClientMode, hb.transcript.toByteArray(true)));
        ClientHello.send(hb, HandshakeType.FINISHED, body);
        return null;
    };

    // The peer's Finished must follow its ChangeCipherSpec and cover the messages before it;
    // a server answers with its own ChangeCipherSpec and Finished.
    static final MessageHandler consumer = (context, message) -> {
        HandshakeBase hb = (HandshakeBase) context;
        boolean client = hb.protocolConfig.useClientMode;
        if (hb.readConnection != null) {
            throw hb.conContext.fatal(Alert.UNEXPECTED_MESSAGE, "Finished message before ChangeCipherSpec");
        }
        byte[] received = HandshakeCodec.getBytes(message, 12);
        if (message.hasRemaining()) {
            throw hb.conContext.fatal(Alert.DECODE_ERROR, "Malformed Finished message");
        }
        byte[] expected = KeyDerivation.verifyData(hb, !client, hb.transcript.toByteArray(false));
        if (!MessageDigest.isEqual(expected, received)) {
            throw hb.conContext.fatal(Alert.DECRYPT_ERROR, "The peer's Finished message does not verify");
        }
        if (!client) {
            producer.produce(hb, null);
        }
        SSLSessionImpl session = hb.handshakeSession;
        SessionCache cache = client ? hb.context.clientCache : hb.context.serverCache;
        if (cache != null) {
            cache.put(session);
        }
        hb.conContext.conSession = session;
        hb.messageHandlers.clear();
        if (SSLLogger.isOn && SSLLogger.isOn("ssl,handshake")) {
            SSLLogger.fine("Handshake complete: " + session.getProtocol() + " " + session.getCipherSuite());
        }
    };
}
