package com.ibm.jsse2;

// SKELETON: the ClientHello handshake message.
final class ClientHello {
    static final MessageHandler consumer = (context, message) -> {
        throw new UnsupportedOperationException("skeleton");
    };
    static final MessageProducer producer = (context, message) -> {
        throw new UnsupportedOperationException("skeleton");
    };
}
