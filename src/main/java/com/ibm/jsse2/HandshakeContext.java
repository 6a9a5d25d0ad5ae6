package com.ibm.jsse2;

import java.io.IOException;

// The client's side of a handshake.
final class HandshakeContext extends HandshakeBase {
    // Set by the CertificateRequest consumer: a ServerKeyExchange may no longer come
    // (KeyExchangeHandlers refuses it), and the client owes a Certificate message.
    boolean certificateRequested;

    HandshakeContext(SSLContextConfig context, TransportContext conContext) throws IOException {
        super(context, conContext);
    }

    @Override
    void runHandshake() throws IOException {
        if (!this.conContext.isClosed() && !this.handshakeDone) {
            HandshakeType.begin(this);
            this.handshakeDone = true;
        }
    }
}
