/*
 * Seals records with a writing Connection and checks each fragment against JCA code laid out the
 * way TLS frames it, then opens the same fragment with a reading Connection built from the same
 * keys. The GCM test checks that the explicit nonce carries the sequence number and that the
 * 13-byte record header is the additional data. The CBC test covers TLS 1.0's chained IV, TLS
 * 1.1's explicit IV, and the MAC and padding layout. Each cipher test ends by flipping one bit and
 * expecting BadPaddingException. A last test feeds InputRecord a stream that times out twice
 * inside one record and checks that the record still arrives whole.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

// Records sealed by Connection, opened both by Connection and by plain JCA code that
// follows RFC 5246 6.2.3 and RFC 5288, so that a slip on both sides alike shows.
class ConnectionTest {
    /**
     * Writer, reader and the plain JCA checks all share these keys, so a fragment sealed by one
     * opens with any of the others.
     */
    private static final SecretKeySpec KEY = new SecretKeySpec(new byte[16], "AES");
    /**
     * A 20-byte HMAC-SHA1 key for the CBC suite's SHA MAC; create passes no MAC key for AEAD
     * suites.
     */
    private static final SecretKeySpec MAC_KEY = new SecretKeySpec(new byte[20], "HmacSHA1");
    /**
     * One AES block long; create cuts it to the suite's fixed IV size, so the GCM suite takes only
     * its implicit nonce part.
     */
    private static final byte[] IV = new byte[16];

    /**
     * Builds a Connection for one direction; the IV is trimmed to cs.fixedIvSize and the MAC key
     * is dropped when the suite is AEAD.
     */
    private static Connection create(ProtocolVersion version, String suite, boolean write) throws Exception {
        CipherSuiteUtil cs = CipherSuiteUtil.nameOf(suite);
        return Connection.create(version, cs, write, KEY, Arrays.copyOf(IV, cs.fixedIvSize),
                cs.aead ? null : MAC_KEY);
    }

    // The record fragment Connection makes of the plaintext, the way OutputRecord calls it.
    private static byte[] seal(Connection connection, byte[] plaintext) {
        // Plaintext goes after the 5-byte record header and after whatever room Connection
        // reserves ahead of the data, such as an explicit nonce or IV.
        int offset = 5 + connection.extraHeaderSize();
        // calculatePacketSize gives the whole record size, header included, so the buffer holds
        // everything encrypt adds around the plaintext.
        byte[] buf = new byte[connection.calculatePacketSize(plaintext.length, 5)];
        System.arraycopy(plaintext, 0, buf, offset, plaintext.length);
        // 23 is the TLS application data content type; the returned length counts the bytes after
        // the header, which the check below requires to fill the buffer exactly.
        int length = connection.encrypt((byte) 23, ByteBuffer.wrap(buf, offset, plaintext.length));
        assertEquals(buf.length, 5 + length);
        // Drops the header, leaving the fragment as it goes on the wire.
        return Arrays.copyOfRange(buf, 5, buf.length);
    }

    private static byte[] open(Connection connection, byte[] fragment) throws Exception {
        // Decrypts a copy, so decrypt cannot change the caller's array; the returned buffer's
        // remaining bytes are the plaintext alone.
        ByteBuffer plain = connection.decrypt((byte) 23, ByteBuffer.wrap(fragment.clone()));
        byte[] bytes = new byte[plain.remaining()];
        plain.get(bytes);
        return bytes;
    }

    /**
     * The 13 bytes TLS feeds to the CBC MAC and uses as GCM additional data: 8-byte sequence
     * number, content type, version and plaintext length. For example, seq 1, TLS 1.2 and 101
     * bytes give 0000000000000001 17 0303 0065.
     */
    private static byte[] header(long seq, ProtocolVersion version, int length) {
        return ByteBuffer.allocate(13).putLong(seq).put((byte) 23).put(version.major).put(version.minor)
                .putShort((short) length).array();
    }

    /**
     * Bytes vary with position, so an offset slip changes the data; for example byte 37 is 259 mod
     * 256 = 3.
     */
    private static byte[] data(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (i * 7);
        }
        return bytes;
    }

    @Test
    void gcmRecords() throws Exception {
        Connection writer = create(ProtocolVersion.TLS12, "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", true);
        Connection reader = create(ProtocolVersion.TLS12, "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", false);
        // Three records of 100, 101 and 102 bytes, so the sequence number and the header length
        // both change from record to record.
        for (long seq = 0; seq < 3; seq++) {
            byte[] plaintext = data(100 + (int) seq);
            byte[] fragment = seal(writer, plaintext);
            // RFC 5288 nonce: a 4-byte implicit part from the fixed IV, then the 8-byte explicit
            // part that leads the fragment.
            byte[] nonce = new byte[12];
            System.arraycopy(fragment, 0, nonce, 4, 8);
            // The explicit part is the record's sequence number: 0, then 1, then 2.
            assertEquals(seq, ByteBuffer.wrap(nonce, 4, 8).getLong());
            Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
            gcm.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(128, nonce));
            gcm.updateAAD(header(seq, ProtocolVersion.TLS12, plaintext.length));
            // Ciphertext and its 16-byte tag follow the 8 explicit bytes.
            assertArrayEquals(plaintext, gcm.doFinal(fragment, 8, fragment.length - 8));
            assertArrayEquals(plaintext, open(reader, fragment));
        }
        byte[] fragment = seal(writer, data(10));
        // Flipping a bit of the tag must fail authentication, which GCM reports as
        // AEADBadTagException, a subclass of BadPaddingException.
        fragment[fragment.length - 1] ^= 1;
        assertThrows(BadPaddingException.class, () -> open(reader, fragment));
    }

    @Test
    void cbcRecords() throws Exception {
        for (ProtocolVersion version : new ProtocolVersion[] {ProtocolVersion.TLS10, ProtocolVersion.TLS11}) {
            Connection writer = create(version, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", true);
            Connection reader = create(version, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", false);
            // TLS 1.1 puts a 16-byte IV ahead of each record's ciphertext. TLS 1.0 sends none and
            // chains from the previous record's last ciphertext block.
            int explicit = version == ProtocolVersion.TLS11 ? 16 : 0;
            // The first TLS 1.0 record chains from the IV that was handed to create.
            byte[] chained = IV;
            for (long seq = 0; seq < 3; seq++) {
                byte[] plaintext = data(31 + (int) seq);
                byte[] fragment = seal(writer, plaintext);
                Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
                byte[] iv = explicit == 0 ? chained : Arrays.copyOf(fragment, 16);
                cbc.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(iv));
                // NoPadding leaves the TLS padding in place, so its length byte can be read below.
                byte[] decrypted = cbc.doFinal(fragment, explicit, fragment.length - explicit);
                // The last ciphertext block becomes the IV for the next TLS 1.0 record.
                chained = Arrays.copyOfRange(fragment, fragment.length - 16, fragment.length);
                // The final byte is the padding length. For 31 bytes of plaintext, 20 of MAC and 1
                // length byte, minimal padding fills 52 up to 64, so it is 12.
                int padding = decrypted[decrypted.length - 1];
                assertEquals(plaintext.length + 20 + padding + 1, decrypted.length);
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(MAC_KEY);
                mac.update(header(seq, version, plaintext.length));
                mac.update(plaintext);
                assertArrayEquals(mac.doFinal(),
                        Arrays.copyOfRange(decrypted, plaintext.length, plaintext.length + 20));
                assertArrayEquals(plaintext, Arrays.copyOf(decrypted, plaintext.length));
                assertArrayEquals(plaintext, open(reader, fragment));
            }
            byte[] fragment = seal(writer, data(10));
            // Flips a bit in the first ciphertext block after any explicit IV. That garbles the
            // plaintext, so the record no longer checks and reading it must fail.
            fragment[explicit + 3] ^= 1;
            assertThrows(BadPaddingException.class, () -> open(reader, fragment));
        }
    }

    // A read timeout inside a record's header or fragment loses none of its bytes.
    @Test
    void recordReadResumesAfterTimeout() throws Exception {
        // Application data, version bytes 3 3, a length of 3, then the fragment 'abc'.
        byte[] record = {23, 3, 3, 0, 3, 'a', 'b', 'c'};
        InputStream trickle = new InputStream() {
            // One stall before byte 2, inside the header, and one before byte 6, inside the
            // fragment; remove makes each stall fire only once.
            private final Set<Integer> stalls = new HashSet<>(Set.of(2, 6));
            private int next;

            @Override
            public int read() throws SocketTimeoutException {
                if (this.stalls.remove(this.next)) {
                    throw new SocketTimeoutException();
                }
                return this.next < record.length ? record[this.next++] : -1;
            }

            // one byte a call, so that a stall reaches the reader
            @Override
            public int read(byte[] bytes, int offset, int length) throws SocketTimeoutException {
                int b = read();
                if (b >= 0) {
                    bytes[offset] = (byte) b;
                }
                return b < 0 ? -1 : 1;
            }
        };
        InputRecord input = new InputRecord(trickle, null);
        // The first read times out inside the header and the second inside the fragment. The third
        // must return all three fragment bytes, so bytes read before each timeout were kept.
        assertThrows(SocketTimeoutException.class, input::read);
        assertThrows(SocketTimeoutException.class, input::read);
        assertEquals(ByteBuffer.wrap(record, 5, 3), input.read());
        assertEquals(23, input.contentType);
        // With the stream at its end, read gives null rather than a record.
        assertNull(input.read());
    }
}
