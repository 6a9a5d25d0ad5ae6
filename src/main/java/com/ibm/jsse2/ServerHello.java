package com.ibm.jsse2;

// SKELETON: the ServerHello handshake message.
final class ServerHello {
    static final MessageHandler consumer = (context, message) -> {
        throw new UnsupportedOperationException("skeleton");
    };
    static final MessageProducer producer = (context, message) -> {
        throw new UnsupportedOperationException("skeleton");
    };
    static final MessageHandler doneConsumer = (context, message) -> {
        throw new UnsupportedOperationException("skeleton");
    };
    static final MessageProducer doneProducer = (context, message) -> {
        throw new UnsupportedOperationException("skeleton");
    };
}
