/*
 * Reads big-endian integers and length-prefixed byte arrays from the position of a ByteBuffer,
 * advancing it. Each read first checks that enough bytes remain and throws SSLProtocolException
 * otherwise. The constant holds the switch for splitting CBC records.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLProtocolException;

// Reading of handshake fields, and the CBC 1/n-1 record split switch.
interface HandshakeCodec {
    // jsse.enableCBCProtection: split the first application data record of a
    // CBC connection before TLS 1.1.
    boolean splitEnabled = HexEncoder.getBoolean("jsse.enableCBCProtection", true);

    static int getInt8(ByteBuffer buffer) throws IOException {
        check(buffer, 1);
        return buffer.get() & 0xFF;
    }

    static int getInt16(ByteBuffer buffer) throws IOException {
        check(buffer, 2);
        // Big-endian: the bytes 0x01 0x2C give 300.
        return ((buffer.get() & 0xFF) << 8) | (buffer.get() & 0xFF);
    }

    static int getInt24(ByteBuffer buffer) throws IOException {
        check(buffer, 3);
        return ((buffer.get() & 0xFF) << 16) | ((buffer.get() & 0xFF) << 8) | (buffer.get() & 0xFF);
    }

    /**
     * A one-byte length, then that many bytes; the 16- and 24-bit forms use wider lengths.
     */
    static byte[] getBytes8(ByteBuffer buffer) throws IOException {
        return getBytes(buffer, getInt8(buffer));
    }

    static byte[] getBytes16(ByteBuffer buffer) throws IOException {
        return getBytes(buffer, getInt16(buffer));
    }

    static byte[] getBytes24(ByteBuffer buffer) throws IOException {
        return getBytes(buffer, getInt24(buffer));
    }

    static byte[] getBytes(ByteBuffer buffer, int length) throws IOException {
        // Checking before allocating makes a truncated message raise SSLProtocolException rather
        // than BufferUnderflowException.
        check(buffer, length);
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return bytes;
    }

    private static void check(ByteBuffer buffer, int length) throws IOException {
        if (buffer.remaining() < length) {
            throw new SSLProtocolException("Insufficient data: " + length + " bytes needed, "
                    + buffer.remaining() + " left");
        }
    }
}
