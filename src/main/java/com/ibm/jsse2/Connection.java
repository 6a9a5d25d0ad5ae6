package com.ibm.jsse2;

import java.nio.ByteBuffer;

// SKELETON: the cipher state of one direction of a connection.
final class Connection {
    final Authenticator authenticator = new Authenticator();

    static Connection initial() {
        return new Connection();
    }

    int encrypt(byte contentType, ByteBuffer buffer) {
        throw new UnsupportedOperationException("skeleton");
    }

    boolean isNullCipher() {
        return true;
    }

    boolean isBlockCipher() {
        return false;
    }

    int extraHeaderSize() {
        return 0;
    }

    int calculatePacketSize(int fragmentSize, int headerSize) {
        return headerSize + fragmentSize;
    }

    int fragmentSize(int packetSize, int headerSize) {
        return packetSize - headerSize;
    }

    void dispose() {
    }

    static final class Authenticator {
        byte[] sequenceNumber() {
            throw new UnsupportedOperationException("skeleton");
        }

        boolean isSequenceExhausted() {
            return false;
        }
    }
}
