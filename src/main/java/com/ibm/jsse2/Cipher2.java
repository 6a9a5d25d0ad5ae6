package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLException;

// SKELETON: the per-connection transport context.
final class Cipher2 {
    final JsseSocket transport;
    final SSLContextConfig sslContext;
    final SSLConnectionSettings settings;
    final ProtocolContext transcript = new ProtocolContext();
    final InputRecord inputRecord;
    final TlsRecordWriter outputRecord;
    HandshakeBase handshaker;
    SSLSessionImpl conSession;

    Cipher2(JsseSocket transport, SSLContextConfig sslContext, SSLConnectionSettings settings,
            InputStream input, OutputStream output) {
        this.transport = transport;
        this.sslContext = sslContext;
        this.settings = settings;
        this.inputRecord = new InputRecord(input);
        this.outputRecord = new TlsRecordWriter(this.transcript, this);
        this.outputRecord.deliverTo(output);
    }

    ByteBuffer readHandshakeMessage() throws IOException {
        throw new UnsupportedOperationException("skeleton");
    }

    boolean isClosed() {
        throw new UnsupportedOperationException("skeleton");
    }

    SSLException fatal(Alert alert, String message) {
        return fatal(alert, message, null);
    }

    SSLException fatal(Alert alert, String message, Throwable cause) {
        throw new UnsupportedOperationException("skeleton");
    }
}
