package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

// The reading side of the record layer: one TLS record at a time, decrypted with the
// cipher state the last ChangeCipherSpec took into use.
final class InputRecord {
    // RFC 5246 6.2.3: a TLSCiphertext fragment may not exceed 2^14 + 2048 bytes.
    private static final int MAX_FRAGMENT = 16384 + 2048;

    private final InputStream inputStream;
    private final TransportContext conContext;
    private final byte[] header = new byte[CipherSuiteUtil.RECORD_HEADER_SIZE];
    // The record being read once its header is in, and the bytes of the header or the
    // fragment read so far: a read timeout (the socket stays usable) loses none.
    private byte[] fragment;
    private int filled;
    private Connection connection = Connection.initial();
    // The type of the record read last.
    byte contentType;

    InputRecord(InputStream inputStream, TransportContext conContext) {
        this.inputStream = inputStream;
        this.conContext = conContext;
    }

    void setConnection(Connection connection) {
        this.connection.dispose();
        this.connection = connection;
    }

    // Reads the next record and returns its plaintext, or null at the end of the stream
    // before a record starts.
    ByteBuffer read() throws IOException {
        if (this.fragment == null) {
            if (!fill(this.header)) {
                return null;
            }
            this.fragment = new byte[checkHeader()];
        }
        fill(this.fragment);
        byte[] fragment = this.fragment;
        this.fragment = null;
        if (SSLLogger.isOn && SSLLogger.isOn("ssl,record")) {
            SSLLogger.fine("READ: " + ContentType.valueOf(this.contentType).name + ", length = " + fragment.length);
        }
        ByteBuffer plaintext;
        try {
            plaintext = this.connection.decrypt(this.contentType, ByteBuffer.wrap(fragment));
        } catch (GeneralSecurityException e) {
            throw this.conContext.fatal(Alert.BAD_RECORD_MAC, "Bad record MAC", e);
        }
        if (plaintext.remaining() > 16384) {
            throw this.conContext.fatal(Alert.RECORD_OVERFLOW, "Plaintext too large: " + plaintext.remaining());
        }
        return plaintext;
    }

    // Checks the record header (RFC 5246 6.2.1) and returns the fragment length.
    private int checkHeader() throws IOException {
        this.contentType = this.header[0];
        int length = ((this.header[3] & 0xFF) << 8) | (this.header[4] & 0xFF);
        if (ContentType.valueOf(this.contentType) == null || this.header[1] != 3) {
            throw this.conContext.fatal(Alert.UNEXPECTED_MESSAGE,
                    "Unsupported record: type " + this.contentType + ", version "
                    + this.header[1] + "." + this.header[2]);
        }
        // Before the first ChangeCipherSpec any TLS record version passes; from then on
        // the records must carry the negotiated one.
        if (!this.connection.isNullCipher() && (this.header[1] != this.connection.version.major
                || this.header[2] != this.connection.version.minor)) {
            throw this.conContext.fatal(Alert.PROTOCOL_VERSION,
                    "Unexpected record version " + this.header[1] + "." + this.header[2]);
        }
        if (length > MAX_FRAGMENT) {
            throw this.conContext.fatal(Alert.RECORD_OVERFLOW, "Record too large: " + length);
        }
        return length;
    }

    // Reads the rest of the header or fragment; false at the end of the stream before a record.
    private boolean fill(byte[] bytes) throws IOException {
        while (this.filled < bytes.length) {
            int n = this.inputStream.read(bytes, this.filled, bytes.length - this.filled);
            if (n < 0) {
                if (bytes == this.header && this.filled == 0) {
                    return false;
                }
                throw new EOFException("Connection closed inside a record");
            }
            this.filled += n;
        }
        this.filled = 0;
        return true;
    }
}
