package com.ibm.jsse2;

// SKELETON: the ClientKeyExchange handshake message.
final class ClientKeyExchange {
    static final MessageHandler consumer = (context, message) -> {
        throw new UnsupportedOperationException("skeleton");
    };
    static final MessageProducer producer = (context, message) -> {
        throw new UnsupportedOperationException("skeleton");
    };
}
