package com.ibm.jsse2;

// SKELETON: the CertificateMessage handshake message.
final class CertificateMessage {
    static final MessageHandler consumer = (context, message) -> {
        throw new UnsupportedOperationException("skeleton");
    };
    static final MessageProducer producer = (context, message) -> {
        throw new UnsupportedOperationException("skeleton");
    };
}
