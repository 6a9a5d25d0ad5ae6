/*
 * Buffers handshake message bytes with big-endian writers and passes them to the OutputRecord as
 * one fragment on flush.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

// Collects the bytes of handshake messages and hands them to the record writer.
final class HandshakeOutput extends ByteArrayOutputStream {
    private final OutputRecord outputRecord;

    HandshakeOutput(OutputRecord outputRecord) {
        this.outputRecord = outputRecord;
    }

    void putInt8(int value) {
        write(value & 0xFF);
    }

    void putInt16(int value) {
        write((value >>> 8) & 0xFF);
        write(value & 0xFF);
    }

    /**
     * The high byte first, then the low two through putInt16; 0x012345 is written as 0x01 0x23
     * 0x45.
     */
    void putInt24(int value) {
        write((value >>> 16) & 0xFF);
        putInt16(value);
    }

    /**
     * A one-byte length prefix, then the bytes.
     */
    void putBytes8(byte[] bytes) {
        putInt8(bytes.length);
        write(bytes, 0, bytes.length);
    }

    void putBytes16(byte[] bytes) {
        putInt16(bytes.length);
        write(bytes, 0, bytes.length);
    }

    void putBytes24(byte[] bytes) {
        putInt24(bytes.length);
        write(bytes, 0, bytes.length);
    }

    @Override
    public void flush() throws IOException {
        // Writes buffered bytes only if there are any and resets so they are not sent twice; the
        // record is flushed either way.
        if (this.count != 0) {
            this.outputRecord.writeFragment(this.buf, 0, this.count);
            reset();
        }
        this.outputRecord.flush();
    }
}
