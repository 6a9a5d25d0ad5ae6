package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

abstract class OutputRecord extends ByteArrayOutputStream
        implements HandshakeCodec, Closeable {
    volatile boolean closed;
    boolean firstMessage;
    int maxPacketSize;
    boolean firstApplicationRecord;
    private int maxPayloadSize;
    TransportContext conContext;
    Connection connection;
    final ProtocolContext transcript;
    ProtocolVersion protocolVersion;
    ProtocolVersion recordVersion;

    final ReentrantLock lock = new ReentrantLock();
    private static final byte[] template;

    OutputRecord(final ProtocolContext transcript,
            final Connection connection) {
        this.firstApplicationRecord = true;
        this.connection = connection;
        this.firstMessage = true;
        this.maxPayloadSize = 16384;
        this.transcript = transcript;
    }

    void setProtocolVersion(final ProtocolVersion protocolVersion) {
        this.lock.lock();
        try {
            this.protocolVersion = protocolVersion;
        } finally {
            this.lock.unlock();
        }
    }

    void setRecordVersion(final ProtocolVersion recordVersion) {
        this.lock.lock();
        try {
            this.recordVersion = recordVersion;
        } finally {
            this.lock.unlock();
        }
    }

    boolean isEncrypting() {
        return false;
    }

    boolean isOutboundClosed() {
        this.lock.lock();
        try {
            return this.connection.authenticator != null
                    && this.connection.authenticator.isSequenceExhausted();
        } finally {
            this.lock.unlock();
        }
    }

    abstract void writeAlert(final byte level,
            final byte description) throws IOException;

    abstract void writeFragment(final byte[] source,
            final int offset,
            final int length) throws IOException;

    abstract void flushPending() throws IOException;

    void resetState() {
        throw new UnsupportedOperationException();
    }

    EncryptionResult encryptBuffers(final ByteBuffer[] sources,
            final int offset,
            final int length,
            final ByteBuffer[] destinations,
            final int dstOffset,
            final int dstLength) throws IOException {
        throw new UnsupportedOperationException();
    }

    void flushBuffer() throws IOException {
        throw new UnsupportedOperationException();
    }

    void writeDirect(final byte[] source,
            final int offset,
            final int length) throws IOException {
        throw new UnsupportedOperationException();
    }

    void deliverTo(final OutputStream outputStream) {
        throw new UnsupportedOperationException();
    }

    void setConnection(final Connection connection,
            final boolean flushFirst) throws IOException {
        this.lock.lock();
        try {
            if (this.isClosed()) {
                if (SSLLogger.isOn && SSLLogger.isOn(strings[4])) {
                    SSLLogger.warning(strings[2]);
                }
            } else {
                if (flushFirst) {
                    this.flushPending();
                }
                this.resetState();
                this.connection = connection;
                this.firstApplicationRecord = true;
            }
        } finally {
            this.lock.unlock();
        }
    }

    void sendMessage(final Connection connection,
            final byte requestUpdate) throws IOException {
        this.lock.lock();
        try {
            if (this.isClosed()) {
                if (SSLLogger.isOn && SSLLogger.isOn(strings[0])) {
                    SSLLogger.warning(strings[3]);
                }
            } else {
                final byte[] message = OutputRecord.template.clone();
                message[message.length - 1] = requestUpdate;
                this.writeFragment(message, 0, message.length);
                this.flush();
                this.resetState();
                this.connection = connection;
                this.firstApplicationRecord = true;
            }
        } finally {
            this.lock.unlock();
        }
    }

    void setMaxPacketSize(final int maxPacketSize) {
        this.lock.lock();
        try {
            this.maxPacketSize = maxPacketSize;
        } finally {
            this.lock.unlock();
        }
    }

    void setMaxPayloadSize(final int maxPayloadSize) {
        this.lock.lock();
        try {
            this.maxPayloadSize = maxPayloadSize;
        } finally {
            this.lock.unlock();
        }
    }

    int getMaxPacketSize() {
        this.lock.lock();
        try {
            return this.maxPacketSize;
        } finally {
            this.lock.unlock();
        }
    }

    void onHandshakeDone() {
    }

    @Override
    public void close() throws IOException {
        this.lock.lock();
        try {
            if (!this.closed) {
                this.closed = true;
                this.connection.dispose();
            }
        } finally {
            this.lock.unlock();
        }
    }

    boolean isClosed() {
        return this.closed;
    }

    int computeMaxPayload(int min) {
        if (this.maxPayloadSize > 0) {
            min = Math.min(min, this.maxPayloadSize);
        }
        return this.protocolVersion.isTls13OrLater()
                ? (min - OutputRecord.Padding.paddingBytes.length - 1)
                : min;
    }

    static long encodeRecord(final Connection connection,
            final byte contentType,
            final ByteBuffer byteBuffer,
            final int headerOffset,
            final int dstLimit,
            final int headerSize,
            final ProtocolVersion protocolVersion) {
        return (protocolVersion.isTls13OrLater()
                ? encodeTls13Record(connection,
                        contentType,
                        byteBuffer,
                        headerOffset,
                        dstLimit,
                        headerSize,
                        protocolVersion)
                : encodeTlsRecord(connection, contentType, byteBuffer, headerOffset, dstLimit, headerSize,
                        protocolVersion));
    }

    private static long encodeUnsupported(final Connection connection,
            final byte contentType,
            final ByteBuffer byteBuffer,
            final int headerOffset,
            final int dstLimit,
            final int headerSize,
            final ProtocolVersion protocolVersion) {
        throw new UnsupportedOperationException(strings[1]);
    }

    private static long encodeDtlsRecord(final Connection connection,
            final byte contentType,
            final ByteBuffer byteBuffer,
            final int headerOffset,
            final int dstLimit,
            final int headerSize,
            final ProtocolVersion protocolVersion) {
        final byte[] sequence = connection.authenticator.sequenceNumber();
        connection.encrypt(contentType, byteBuffer);
        final int fragmentLength = byteBuffer.limit() - headerOffset - headerSize;
        byteBuffer.put(headerOffset, contentType);
        byteBuffer.put(headerOffset + 1, protocolVersion.major);
        byteBuffer.put(headerOffset + 2, protocolVersion.minor);
        byteBuffer.put(headerOffset + 3, sequence[0]);
        byteBuffer.put(headerOffset + 4, sequence[1]);
        byteBuffer.put(headerOffset + 5, sequence[2]);
        byteBuffer.put(headerOffset + 6, sequence[3]);
        byteBuffer.put(headerOffset + 7, sequence[4]);
        byteBuffer.put(headerOffset + 8, sequence[5]);
        byteBuffer.put(headerOffset + 9, sequence[6]);
        byteBuffer.put(headerOffset + 10, sequence[7]);
        byteBuffer.put(headerOffset + 11, (byte) (fragmentLength >> 8));
        byteBuffer.put(headerOffset + 12, (byte) fragmentLength);
        byteBuffer.position(byteBuffer.limit());
        return ByteDigest.toLong(sequence);
    }

    private static long encodeTls13Record(final Connection connection,
            byte contentType,
            final ByteBuffer byteBuffer,
            final int headerOffset,
            final int dstLimit,
            final int headerSize,
            final ProtocolVersion protocolVersion) {
        if (!connection.isNullCipher()) {
            final int limit = byteBuffer.limit();
            final int position = byteBuffer.position();
            byteBuffer.position(limit);
            byteBuffer.limit(limit + 1 + OutputRecord.Padding.paddingBytes.length);
            byteBuffer.put(contentType);
            byteBuffer.put(OutputRecord.Padding.paddingBytes);
            byteBuffer.position(position);
        }
        ProtocolVersion headerVersion = protocolVersion;
        if (connection.isNullCipher()) {
            if (protocolVersion.isTls13OrLater()) {
                headerVersion = ProtocolVersion.TLS12;
            }
        } else {
            headerVersion = ProtocolVersion.TLS12;
            contentType = ContentType.APPLICATION_DATA.id;
        }
        final byte[] sequence = connection.authenticator.sequenceNumber();
        connection.encrypt(contentType, byteBuffer);
        final int fragmentLength = byteBuffer.limit() - headerOffset - headerSize;
        byteBuffer.put(headerOffset, contentType);
        byteBuffer.put(headerOffset + 1, headerVersion.major);
        byteBuffer.put(headerOffset + 2, headerVersion.minor);
        byteBuffer.put(headerOffset + 3, (byte) (fragmentLength >> 8));
        byteBuffer.put(headerOffset + 4, (byte) fragmentLength);
        byteBuffer.position(byteBuffer.limit());
        return ByteDigest.toLong(sequence);
    }

    private static long encodeTlsRecord(final Connection connection,
            final byte contentType,
            final ByteBuffer byteBuffer,
            final int headerOffset,
            final int dstLimit,
            final int headerSize,
            final ProtocolVersion protocolVersion) {
        final byte[] sequence = connection.authenticator.sequenceNumber();
        connection.encrypt(contentType, byteBuffer);
        final int fragmentLength = byteBuffer.limit() - headerOffset - headerSize;
        byteBuffer.put(headerOffset, contentType);
        byteBuffer.put(headerOffset + 1, protocolVersion.major);
        byteBuffer.put(headerOffset + 2, protocolVersion.minor);
        byteBuffer.put(headerOffset + 3, (byte) (fragmentLength >> 8));
        byteBuffer.put(headerOffset + 4, (byte) fragmentLength);
        byteBuffer.position(byteBuffer.limit());
        return ByteDigest.toLong(sequence);
    }

    long encodeBufferedRecord(final Connection connection,
            final byte contentType,
            final int headerSize) {
        return this.protocolVersion.isTls13OrLater()
                ? this.encodeBufferedTls13(connection, contentType, headerSize)
                : this.encodeBufferedLegacy(connection, contentType, headerSize);
    }

    private long encodeBufferedTls13(final Connection connection,
            byte contentType,
            final int headerSize) {
        if (!connection.isNullCipher()) {
            this.write(contentType);
            this.write(OutputRecord.Padding.paddingBytes, 0, OutputRecord.Padding.paddingBytes.length);
        }
        final byte[] sequence = connection.authenticator.sequenceNumber();
        final int fragmentLength = this.count - headerSize;
        final int packetSize = connection.calculatePacketSize(fragmentLength, headerSize);
        if (packetSize > this.buf.length) {
            final byte[] grown = new byte[packetSize];
            System.arraycopy(this.buf, 0, grown, 0, this.count);
            this.buf = grown;
        }
        ProtocolVersion protocolVersion = this.protocolVersion;
        if (connection.isNullCipher()) {
            protocolVersion = ProtocolVersion.TLS12;
        } else {
            protocolVersion = ProtocolVersion.TLS12;
            contentType = ContentType.APPLICATION_DATA.id;
        }
        this.count = headerSize + connection.encrypt(contentType,
                ByteBuffer.wrap(this.buf, headerSize, fragmentLength));
        final int recordLength = this.count - headerSize;
        this.buf[0] = contentType;
        this.buf[1] = protocolVersion.major;
        this.buf[2] = protocolVersion.minor;
        this.buf[3] = (byte) ((recordLength >> 8) & 0xFF);
        this.buf[4] = (byte) (recordLength & 0xFF);
        return ByteDigest.toLong(sequence);
    }

    private long encodeBufferedLegacy(final Connection connection,
            final byte contentType,
            final int headerSize) {
        final byte[] sequence = connection.authenticator.sequenceNumber();
        final int fragmentOffset = headerSize + this.connection.extraHeaderSize();
        final int fragmentLength = this.count - fragmentOffset;
        final int packetSize = connection.calculatePacketSize(fragmentLength, headerSize);
        if (packetSize > this.buf.length) {
            final byte[] grown = new byte[packetSize];
            System.arraycopy(this.buf, 0, grown, 0, this.count);
            this.buf = grown;
        }
        this.count = headerSize + connection.encrypt(contentType,
                ByteBuffer.wrap(this.buf, fragmentOffset, fragmentLength));
        final int recordLength = this.count - headerSize;
        this.buf[0] = contentType;
        this.buf[1] = this.protocolVersion.major;
        this.buf[2] = this.protocolVersion.minor;
        this.buf[3] = (byte) ((recordLength >> 8) & 0xFF);
        this.buf[4] = (byte) (recordLength & 0xFF);
        return ByteDigest.toLong(sequence);
    }

    // Converts a client hello body into an SSLv2-format client hello record.
    static ByteBuffer encodeV2ClientHello(final byte[] record,
            final int offset,
            final int length) throws IOException {
        final int sessionIdOffset = offset + 34;
        final int suitesOffset = sessionIdOffset + 1 + record[sessionIdOffset];
        final int suiteCount = (((record[suitesOffset] & 0xFF) << 8) + (record[suitesOffset + 1] & 0xFF)) / 2;
        final ByteBuffer v2Hello = ByteBuffer.wrap(new byte[11 + suiteCount * 6 + 3 + 32]);
        int readIndex = suitesOffset + 2;
        int v2SuitesLength = 0;
        v2Hello.position(11);
        int hasScsv = 0;
        for (int i = 0; i < suiteCount; ++i) {
            final byte high = record[readIndex++];
            final byte low = record[readIndex++];
            v2SuitesLength += putCipherSuite(v2Hello, high, low);
            if (hasScsv == 0 && high == 0 && low == -1) {
                hasScsv = 1;
            }
        }
        if (hasScsv == 0) {
            v2SuitesLength += putCipherSuite(v2Hello, (byte) 0, (byte) (-1));
        }
        v2Hello.put(record, offset + 2, 32);
        final int recordLength = v2Hello.position() - 2;
        v2Hello.position(0);
        v2Hello.put((byte) (0x80 | ((recordLength >>> 8) & 0xFF)));
        v2Hello.put((byte) (recordLength & 0xFF));
        v2Hello.put(HandshakeType.CLIENT_HELLO.id);
        v2Hello.put(record[offset]);
        v2Hello.put(record[offset + 1]);
        v2Hello.put((byte) (v2SuitesLength >>> 8));
        v2Hello.put((byte) (v2SuitesLength & 0xFF));
        v2Hello.put((byte) 0);
        v2Hello.put((byte) 0);
        v2Hello.put((byte) 0);
        v2Hello.put((byte) 32);
        v2Hello.position(0);
        v2Hello.limit(recordLength + 2);
        return v2Hello;
    }

    private static int putCipherSuite(final ByteBuffer byteBuffer,
            final byte high,
            final byte low) {
        byteBuffer.put((byte) 0);
        byteBuffer.put(high);
        byteBuffer.put(low);
        if ((low & 0xFF) > 10 || OutputRecord.v2SuiteFirstByte[low] == -1) {
            return 3;
        }
        byteBuffer.put((byte) OutputRecord.v2SuiteFirstByte[low]);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) OutputRecord.v2SuiteLastByte[low]);
        return 6;
    }

    private static final String[] strings;
    private static final int[] v2SuiteFirstByte;
    private static final int[] v2SuiteLastByte;

    private static final class Padding {
        private static final byte[] paddingBytes = new byte[16];
    }

    // Decodes the string table: length-prefixed chunks, each XOR-masked with a per-part key.
    static {
        final String[] decoded = new String[5];
        int index = 0;
        String encoded = "\025?nB2$kmxn{\005#pzxp\177\037)p><s{\025llq,<{\010/mz=<l\003/ml<o>\t*\"j0umF<pq,s}\t \"h=nm\017#l";
        int length = "\025?nB2$kmxn{\005#pzxp\177\037)p><s{\025llq,<{\010/mz=<l\003/ml<o>\t*\"j0umF<pq,s}\t \"h=nm\017#l".length();
        char chunkLength = '\u0003';
        int position = -1;
        int key = 125;
        boolean secondPart = false;
        while (true) {
            position++;
            final char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int i = 0;
            do {
                final int mask;
                switch (i % 7) {
                    case 0:
                        mask = 27;
                        break;
                    case 1:
                        mask = 49;
                        break;
                    case 2:
                        mask = 127;
                        break;
                    case 3:
                        mask = 99;
                        break;
                    case 4:
                        mask = 37;
                        break;
                    case 5:
                        mask = 97;
                        break;
                    default:
                        mask = 99;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
                i++;
            } while (i < chars.length);
            decoded[index++] = new String(chars).intern();
            if ((position += chunkLength) < length) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "ti!1j8~Iy6.m(~O\177b=t3-Chy~l4;\006b')8+,Ox'~{5.Ni0~q/~Hc6~h)*\006e,*w|+Ui:ti!1j8~Iy6.m(~O\177b=t3-Chy~l4;\006G''M,:Gx'~u9-Um%;85-\006b-*8/;Hx\nU\177.rj9=I~&";
            length = "ti!1j8~Iy6.m(~O\177b=t3-Chy~l4;\006b')8+,Ox'~{5.Ni0~q/~Hc6~h)*\006e,*w|+Ui:ti!1j8~Iy6.m(~O\177b=t3-Chy~l4;\006G''M,:Gx'~u9-Um%;85-\006b-*8/;Hx\nU\177.rj9=I~&".length();
            chunkLength = 'A';
            position = -1;
            key = 61;
            secondPart = true;
        }
        strings = decoded;
        v2SuiteFirstByte = new int[] { -1, -1, -1, 2, 1, -1, 4, 5, -1, 6, 7 };
        v2SuiteLastByte = new int[] { -1, -1, -1, 128, 128, -1, 128, 128, -1, 64, 192 };
        template = new byte[] { 24, 0, 0, 1, 0 };
    }
}
