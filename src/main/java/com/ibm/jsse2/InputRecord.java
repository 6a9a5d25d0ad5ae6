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

    final InputStream inputStream;
    private final Cipher2 conContext;
    private final byte[] header = new byte[5];
    private Connection connection = Connection.initial();
    // The type of the record read last.
    byte contentType;

    InputRecord(InputStream inputStream, Cipher2 conContext) {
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
        if (!readFully(this.header, true)) {
            return null;
        }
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
        byte[] fragment = new byte[length];
        readFully(fragment, false);
        if (SSLLogger.isOn && SSLLogger.isOn("ssl,record")) {
            SSLLogger.fine("READ: " + ContentType.valueOf(this.contentType).name + ", length = " + length);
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

    private boolean readFully(byte[] bytes, boolean atBoundary) throws IOException {
        int done = 0;
        while (done < bytes.length) {
            int n = this.inputStream.read(bytes, done, bytes.length - done);
            if (n < 0) {
                if (atBoundary && done == 0) {
                    return false;
                }
                throw new EOFException("Connection closed inside a record");
            }
            done += n;
        }
        return true;
    }
}
