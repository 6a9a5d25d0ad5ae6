package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;

// The handshake transcript: every handshake message sent or received, in order.
final class ProtocolContext {
    private final ByteArrayOutputStream messages = new ByteArrayOutputStream();
    private int lastMessageOffset;

    // HelloRequest is left out of the transcript.
    boolean accepts(byte handshakeType) {
        return handshakeType != HandshakeType.HELLO_REQUEST.id;
    }

    synchronized void update(byte[] bytes, int offset, int length) {
        this.lastMessageOffset = this.messages.size();
        this.messages.write(bytes, offset, length);
    }

    // All messages so far; or all but the one added last, which a Finished or
    // CertificateVerify message does not cover.
    synchronized byte[] toByteArray(boolean withLast) {
        byte[] all = this.messages.toByteArray();
        if (withLast) {
            return all;
        }
        byte[] head = new byte[this.lastMessageOffset];
        System.arraycopy(all, 0, head, 0, head.length);
        return head;
    }
}
