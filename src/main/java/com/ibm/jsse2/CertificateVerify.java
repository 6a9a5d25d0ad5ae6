package com.ibm.jsse2;

// SKELETON: the CertificateVerify handshake message.
final class CertificateVerify {
    static final MessageHandler consumer = (context, message) -> {
        throw new UnsupportedOperationException("skeleton");
    };
    static final MessageProducer producer = (context, message) -> {
        throw new UnsupportedOperationException("skeleton");
    };
}
