package com.ibm.jsse2;

// The CertificateStatus message (RFC 6066 section 8). This side sends no status_request, so
// the server sends no CertificateStatus and none is expected: the ServerKeyExchange consumer
// reports its absence (a null message), which needs nothing done.
final class StatusRequestHandlers {
    private StatusRequestHandlers() {
    }

    static final MessageHandler statusRequest = (context, message) -> {
    };
}
