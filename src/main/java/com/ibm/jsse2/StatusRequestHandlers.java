package com.ibm.jsse2;

// SKELETON: the CertificateStatus message.
final class StatusRequestHandlers {
    static final MessageHandler statusRequest = (context, message) -> {
        throw new UnsupportedOperationException("skeleton");
    };
}
