package com.ibm.jsse2;

// SKELETON: the CertificateRequest handshake message.
final class CertificateRequest {
    static final MessageHandler consumer = (context, message) -> {
        throw new UnsupportedOperationException("skeleton");
    };
    static final MessageProducer producer = (context, message) -> {
        throw new UnsupportedOperationException("skeleton");
    };
}
