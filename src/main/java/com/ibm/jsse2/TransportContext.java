/*
 * Runs the TLS record layer of one socket for the handshake and the application: readRecord is the
 * single inbound path, which consumes alerts and ChangeCipherSpec itself and hands back only
 * handshake or application data fragments. Handshake fragments are collected in handshakeData and
 * cut into whole messages by nextHandshakeMessage, for readHandshakeMessage during the handshake
 * and for read, which refuses all but HelloRequest afterwards. Failures go through fatal or
 * shutdown, which mark the connection closed, close the writer and socket and remember the first
 * reason for closedException. The two read paths share readLock; writes go straight to the record
 * writer.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

// The per-connection transport context: the record reader and writer of one socket,
// the handshake message reassembly, alerts, and the application data streams.
final class TransportContext {
    // Larger handshake messages are refused rather than buffered.
    private static final int MAX_HANDSHAKE_MESSAGE = 1 << 18;

    final JsseSocket transport;
    final SSLConnectionSettings settings;
    final ProtocolContext transcript = new ProtocolContext();
    final InputRecord inputRecord;
    final TlsRecordWriter outputRecord;
    /**
     * While non-null a handshake is in progress: failures become SSLHandshakeExceptions, a
     * ChangeCipherSpec is accepted only with its readConnection pending, and close_notify is an
     * error.
     */
    HandshakeBase handshaker;
    SSLSessionImpl conSession;

    private final Object readLock = new Object();
    // Handshake bytes received and not yet returned as whole messages.
    private ByteBuffer handshakeData;
    private ByteBuffer applicationData;
    /**
     * Set at end of input, on close_notify and on shutdown; readRecord then returns null.
     */
    private volatile boolean inboundDone;
    private volatile boolean closed;
    /**
     * Only the first non-null reason is kept.
     */
    private volatile SSLException closeReason;

    TransportContext(JsseSocket transport, InputStream input, OutputStream output) {
        this.transport = transport;
        this.settings = transport.settings;
        this.inputRecord = new InputRecord(input, this);
        this.outputRecord = new TlsRecordWriter(this.transcript, this);
        this.outputRecord.deliverTo(output);
    }

    // Returns the next whole handshake message, header included, after adding it to
    // the transcript.
    ByteBuffer readHandshakeMessage() throws IOException {
        synchronized (this.readLock) {
            while (true) {
                ByteBuffer message = nextHandshakeMessage();
                if (message != null) {
                    if (this.transcript.accepts(message.get(0))) {
                        // The message owns a fresh array starting at offset 0, so array() with
                        // remaining() covers exactly the message, header included.
                        this.transcript.update(message.array(), 0, message.remaining());
                    }
                    return message;
                }
                ByteBuffer fragment = readRecord();
                if (fragment == null) {
                    throw shutdown(new SSLHandshakeException("Remote host terminated the handshake"));
                }
                // readRecord returns only handshake or application data, so this catches
                // application data arriving mid-handshake.
                if (this.inputRecord.contentType != ContentType.HANDSHAKE.id) {
                    throw fatal(Alert.UNEXPECTED_MESSAGE, "Unexpected "
                            + ContentType.valueOf(this.inputRecord.contentType).name + " during the handshake");
                }
                addHandshakeData(fragment);
            }
        }
    }

    // Reads application data; -1 once the peer has closed the connection.
    int read(byte[] bytes, int offset, int length) throws IOException {
        // A zero-length request returns at once, without blocking for a record.
        if (length == 0) {
            return 0;
        }
        synchronized (this.readLock) {
            while (this.applicationData == null || !this.applicationData.hasRemaining()) {
                ByteBuffer fragment = readRecord();
                if (fragment == null) {
                    return -1;
                }
                if (this.inputRecord.contentType == ContentType.APPLICATION_DATA.id) {
                    this.applicationData = fragment;
                    continue;
                }
                // No renegotiation: a HelloRequest is ignored, anything else refused.
                addHandshakeData(fragment);
                ByteBuffer message;
                while ((message = nextHandshakeMessage()) != null) {
                    // A HelloRequest has an empty body, so it is exactly its 4-byte header; any
                    // other message, or a HelloRequest with content, is fatal.
                    if (message.get(0) != HandshakeType.HELLO_REQUEST.id || message.remaining() != 4) {
                        throw fatal(Alert.UNEXPECTED_MESSAGE, "Renegotiation is not supported");
                    }
                }
            }
            // At most one record's data is returned per call: asking for 100 bytes with 30 left in
            // the current record gives 30.
            int count = Math.min(length, this.applicationData.remaining());
            this.applicationData.get(bytes, offset, count);
            return count;
        }
    }

    int available() {
        ByteBuffer data = this.applicationData;
        // Counts only what remains of the current record, and nothing after close.
        return data == null || this.closed ? 0 : data.remaining();
    }

    void write(byte[] bytes, int offset, int length) throws IOException {
        if (this.closed) {
            throw closedException();
        }
        this.outputRecord.writeDirect(bytes, offset, length);
    }

    boolean isClosed() {
        return this.closed;
    }

    // Sends close_notify (once a handshake has begun) and closes the socket.
    void close() throws IOException {
        if (this.closed) {
            return;
        }
        // A connection that never began a handshake is closed without an alert.
        if (this.conSession != null || this.handshaker != null) {
            closeOutbound();
        }
        shutdown(null);
    }

    SSLException fatal(Alert alert, String message) {
        return fatal(alert, message, null);
    }

    // Sends the fatal alert, closes the connection and returns the exception to throw.
    SSLException fatal(Alert alert, String message, Throwable cause) {
        SSLException exception = failure(message);
        if (cause != null) {
            exception.initCause(cause);
        }
        // A connection already closed sends no alert and keeps its first close reason.
        if (this.closed) {
            return exception;
        }
        if (SSLLogger.isOn && SSLLogger.isOn("ssl")) {
            SSLLogger.fine("Fatal (" + alert.name + "): " + message
                    + (cause != null ? ": " + cause : ""));
        }
        try {
            // Before a version is negotiated the alert goes in a TLS 1.0 record.
            if (this.outputRecord.protocolVersion == ProtocolVersion.NONE) {
                this.outputRecord.setProtocolVersion(ProtocolVersion.TLS10);
            }
            this.outputRecord.writeAlert(Alert.LEVEL_FATAL, alert.id);
        } catch (IOException e) {
            // the peer may be gone already
        }
        // Returning the exception lets callers write throw fatal(...).
        return shutdown(exception);
    }

    // The next record of handshake or application data; alerts and ChangeCipherSpec are
    // handled here. Null once the inbound side is closed.
    private ByteBuffer readRecord() throws IOException {
        while (true) {
            if (this.closed) {
                throw closedException();
            }
            if (this.inboundDone) {
                return null;
            }
            ByteBuffer fragment;
            try {
                fragment = this.inputRecord.read();
            } catch (SocketTimeoutException e) {
                throw e;
            } catch (IOException e) {
                // Once closed, the error is passed on unchanged, without a second shutdown.
                if (this.closed) {
                    throw e;
                }
                SSLException lost = failure(this.handshaker != null
                        ? "Remote host terminated the handshake" : "Connection failed: " + e.getMessage());
                lost.initCause(e);
                throw shutdown(lost);
            }
            if (fragment == null) {
                this.inboundDone = true;
                return null;
            }
            byte type = this.inputRecord.contentType;
            if (type == ContentType.ALERT.id) {
                receiveAlert(fragment);
            } else if (type == ContentType.CHANGE_CIPHER_SPEC.id) {
                HandshakeBase hb = this.handshaker;
                // A valid ChangeCipherSpec is the single byte 1, arrives with no partial handshake
                // message buffered, and only while the handshaker has a new read state waiting.
                if (fragment.remaining() != 1 || fragment.get(0) != 1 || this.handshakeData != null
                        || hb == null || hb.readConnection == null) {
                    throw fatal(Alert.UNEXPECTED_MESSAGE, "Unexpected ChangeCipherSpec");
                }
                this.inputRecord.setConnection(hb.readConnection);
                // Clearing it makes a second ChangeCipherSpec in a row fatal.
                hb.readConnection = null;
            } else if (fragment.hasRemaining()) {
                return fragment;
            }
        }
    }

    private void receiveAlert(ByteBuffer fragment) throws IOException {
        // An alert is exactly level and description; an empty or longer alert record is a decode
        // error.
        if (fragment.remaining() != 2) {
            throw fatal(Alert.DECODE_ERROR, "Invalid alert record");
        }
        byte level = fragment.get();
        byte description = fragment.get();
        String name = Alert.nameOf(description);
        if (SSLLogger.isOn && SSLLogger.isOn("ssl")) {
            SSLLogger.fine("Received alert: level " + level + ", " + name);
        }
        // Only close_notify and fatal-level alerts change state; other warnings are logged and
        // readRecord keeps reading.
        if (description == Alert.CLOSE_NOTIFY.id) {
            this.inboundDone = true;
            if (this.handshaker != null) {
                throw shutdown(new SSLHandshakeException("Received close_notify during the handshake"));
            }
            // RFC 5246 7.2.1: answer with a close_notify of our own.
            closeOutbound();
        } else if (level == Alert.LEVEL_FATAL) {
            throw shutdown(failure("Received fatal alert: " + name));
        }
    }

    // A handshake's failures are SSLHandshakeExceptions.
    private SSLException failure(String message) {
        return this.handshaker != null ? new SSLHandshakeException(message) : new SSLException(message);
    }

    private void addHandshakeData(ByteBuffer fragment) {
        if (this.handshakeData == null) {
            this.handshakeData = fragment;
        } else {
            // Unread bytes and the new fragment are copied into one buffer: 3 bytes of a partial
            // header plus a 100-byte fragment give 103.
            ByteBuffer joined = ByteBuffer.allocate(this.handshakeData.remaining() + fragment.remaining());
            joined.put(this.handshakeData).put(fragment).flip();
            this.handshakeData = joined;
        }
    }

    private ByteBuffer nextHandshakeMessage() throws IOException {
        ByteBuffer data = this.handshakeData;
        if (data == null || data.remaining() < 4) {
            return null;
        }
        // The header is a type byte and a 24-bit length; the absolute getInt does not move the
        // position, and the mask keeps the length, so 0x0B000100 gives 256 and needs 260 bytes.
        int length = data.getInt(data.position()) & 0xFFFFFF;
        // The size is checked before waiting for the body, so a huge declared length fails at once
        // instead of being buffered.
        if (length > MAX_HANDSHAKE_MESSAGE) {
            throw fatal(Alert.HANDSHAKE_FAILURE, "Handshake message too large: " + length);
        }
        if (data.remaining() < 4 + length) {
            return null;
        }
        byte[] message = new byte[4 + length];
        data.get(message);
        // Dropping the empty buffer tells the ChangeCipherSpec check that no handshake message is
        // partly received.
        if (!data.hasRemaining()) {
            this.handshakeData = null;
        }
        return ByteBuffer.wrap(message);
    }

    private void closeOutbound() {
        // A writer that is already closed gets no second close_notify.
        if (!this.outputRecord.isClosed()) {
            try {
                this.outputRecord.writeAlert(Alert.LEVEL_WARNING, Alert.CLOSE_NOTIFY.id);
                this.outputRecord.close();
            } catch (IOException e) {
                // the peer may be gone already
            }
        }
    }

    private SSLException shutdown(SSLException reason) {
        // Both flags are set first, which stops further reads and writes even if closing the
        // socket fails.
        this.closed = true;
        this.inboundDone = true;
        if (this.closeReason == null) {
            this.closeReason = reason;
        }
        try {
            this.outputRecord.close();
            this.transport.closeSocket();
        } catch (IOException e) {
            // closing anyway
        }
        // May be null, as from close().
        return reason;
    }

    // For a use of the connection after it was closed: the reason it was, if any.
    IOException closedException() {
        SSLException reason = this.closeReason;
        // Without a recorded reason the caller sees a plain closed-socket error.
        return reason == null ? new SocketException("Socket is closed")
                : new SSLException("Connection has been shutdown: " + reason, reason);
    }
}
