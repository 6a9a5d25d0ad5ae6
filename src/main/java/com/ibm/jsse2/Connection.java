/*
 * Protects the records of one direction of a connection. A connection made by initial() passes
 * data through unchanged. One made by create() seals each record in place, with AES-GCM or with
 * AES-CBC plus an HMAC computed before encryption. encrypt() and decrypt() work on the backing
 * array of the caller's buffer, so the buffer must leave room before the fragment for the explicit
 * IV or nonce and, for encryption, room after it for the tag or the MAC and padding. Every call to
 * either method advances the shared Authenticator, and the sequence number it hands out feeds both
 * the GCM nonce and the MAC and additional-data header.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.CipherSuiteUtil.CBC_BLOCK_SIZE;
import static com.ibm.jsse2.CipherSuiteUtil.GCM_EXPLICIT_NONCE_SIZE;
import static com.ibm.jsse2.CipherSuiteUtil.GCM_TAG_SIZE;
import static com.ibm.jsse2.CipherSuiteUtil.RECORD_HEADER_SIZE;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

// The cipher state of one direction of a connection: the null cipher before the
// first ChangeCipherSpec, then AES-GCM (RFC 5288) or AES-CBC with HMAC (RFC 5246 6.2.3).
final class Connection {
    /**
     * Sequence numbers of this direction. encrypt and decrypt take one per record before the
     * null-cipher check, so records sent in the clear are counted too.
     */
    final Authenticator authenticator = new Authenticator();
    final ProtocolVersion version;
    private final CipherSuiteUtil suite;
    private final SecretKey key;
    // GCM: the implicit nonce part; CBC in TLS 1.0: the IV of the next record.
    private byte[] iv;
    private Cipher cipher;
    private Mac mac;

    private Connection(ProtocolVersion version, CipherSuiteUtil suite, SecretKey key,
            byte[] iv, Cipher cipher, Mac mac) {
        this.version = version;
        this.suite = suite;
        this.key = key;
        this.iv = iv;
        this.cipher = cipher;
        this.mac = mac;
    }

    /**
     * Version NONE and the C_NULL suite, so isNullCipher() is true and no key, IV, cipher or MAC
     * is needed.
     */
    static Connection initial() {
        return new Connection(ProtocolVersion.NONE, CipherSuiteUtil.C_NULL, null, null, null, null);
    }

    /**
     * GCM authenticates by itself and gets no Mac. CBC gets a Mac keyed with macKey. fixedIv must
     * not be null; it is cloned so that the CBC chaining in encrypt and decrypt, which replaces
     * this.iv, never touches the caller's array.
     */
    static Connection create(ProtocolVersion version, CipherSuiteUtil suite, boolean forEncryption,
            SecretKey key, byte[] fixedIv, SecretKey macKey) throws GeneralSecurityException {
        Mac mac = null;
        Cipher cipher;
        if (suite.aead) {
            cipher = CryptoFactory.getCipher("AES/GCM/NoPadding");
        } else {
            cipher = CryptoFactory.getCipher("AES/CBC/NoPadding");
            mac = CryptoFactory.getMac(suite.macAlgorithm);
            mac.init(macKey);
        }
        return new Connection(version, suite, key, fixedIv.clone(), cipher, mac);
    }

    boolean isNullCipher() {
        return this.suite == CipherSuiteUtil.C_NULL;
    }

    boolean isBlockCipher() {
        return !isNullCipher() && !this.suite.aead;
    }

    // The explicit IV (TLS 1.1+ CBC) or nonce (GCM) in front of each fragment.
    int extraHeaderSize() {
        return this.suite.explicitSize(this.version);
    }

    // As CipherSuiteUtil counts them, with the caller's record header size.
    int calculatePacketSize(int fragmentSize, int headerSize) {
        // The suite's count includes a standard record header; subtracting RECORD_HEADER_SIZE and
        // adding headerSize gives the size with the caller's own header.
        return this.suite.calculatePacketSize(fragmentSize, this.version) - RECORD_HEADER_SIZE + headerSize;
    }

    int fragmentSize(int packetSize, int headerSize) {
        // The inverse of calculatePacketSize: the caller's header is swapped for a standard one
        // before the suite counts the fragment.
        return this.suite.calculateFragmentSize(packetSize - headerSize + RECORD_HEADER_SIZE, this.version);
    }

    // Encrypts the plaintext between position and limit in place, writing the explicit
    // IV or nonce just before position; returns the length of the record fragment.
    int encrypt(byte contentType, ByteBuffer buffer) {
        int start = buffer.position();
        int length = buffer.remaining();
        byte[] sequence = this.authenticator.next();
        if (isNullCipher()) {
            return length;
        }
        checkUsable();
        byte[] array = buffer.array();
        // Absolute index of the plaintext in the backing array; the explicit IV or nonce goes into
        // the extraHeaderSize() bytes just before it.
        int offset = buffer.arrayOffset() + start;
        try {
            int end;
            if (this.suite.aead) {
                // The nonce is the implicit iv followed by the sequence number, so no two records
                // under one key share a nonce while the sequence keeps rising.
                this.cipher.init(Cipher.ENCRYPT_MODE, this.key,
                        new GCMParameterSpec(GCM_TAG_SIZE * 8, nonce(sequence)));
                this.cipher.updateAAD(header(sequence, contentType, length));
                // The ciphertext plus tag overwrites the plaintext; doFinal returns their combined
                // length.
                end = offset + this.cipher.doFinal(array, offset, length, array, offset);
                // The sequence number is also sent as the explicit nonce, so the record reads
                // nonce, ciphertext, tag.
                System.arraycopy(sequence, 0, array, offset - GCM_EXPLICIT_NONCE_SIZE, GCM_EXPLICIT_NONCE_SIZE);
            } else {
                // MAC over the header and the plaintext, written straight after the plaintext,
                // before any encryption.
                this.mac.update(header(sequence, contentType, length));
                this.mac.update(array, offset, length);
                this.mac.doFinal(array, offset + length);
                end = offset + length + this.suite.macSize;
                // Pads to a whole number of blocks, each padding byte and the length byte holding
                // the padding value. With 20 bytes of data and a 20-byte MAC: 15 - 40 % 16 = 7, so
                // 8 bytes of 7 are written and 48 bytes are encrypted.
                int padding = CBC_BLOCK_SIZE - 1 - (end - offset) % CBC_BLOCK_SIZE;
                for (int i = 0; i <= padding; i++) {
                    array[end++] = (byte) padding;
                }
                byte[] recordIv = this.iv;
                // From TLS 1.1 on, each record gets a fresh random IV, sent in the clear in front
                // of the fragment. TLS 1.0 uses the last ciphertext block of the previous record
                // instead.
                if (this.version.isModern()) {
                    recordIv = new byte[CBC_BLOCK_SIZE];
                    CryptoFactory.getSecureRandom().nextBytes(recordIv);
                    System.arraycopy(recordIv, 0, array, offset - CBC_BLOCK_SIZE, CBC_BLOCK_SIZE);
                }
                this.cipher.init(Cipher.ENCRYPT_MODE, this.key, new IvParameterSpec(recordIv));
                this.cipher.doFinal(array, offset, end - offset, array, offset);
                // Keeps the last ciphertext block, which is the IV of the next record under TLS
                // 1.0.
                this.iv = Arrays.copyOfRange(array, end - CBC_BLOCK_SIZE, end);
            }
            // Makes the buffer span from the explicit IV or nonce to the end of the padding or
            // tag, so remaining() is the fragment length.
            buffer.limit(end - buffer.arrayOffset());
            buffer.position(start - extraHeaderSize());
            return buffer.remaining();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Record encryption failed", e);
        }
    }

    // Decrypts and checks one record fragment in place; returns the plaintext.
    ByteBuffer decrypt(byte contentType, ByteBuffer fragment) throws GeneralSecurityException {
        // Taken before the null-cipher check, just as in encrypt, so both sides count records
        // alike.
        byte[] sequence = this.authenticator.next();
        if (isNullCipher()) {
            return fragment;
        }
        checkUsable();
        byte[] array = fragment.array();
        int offset = fragment.arrayOffset() + fragment.position();
        int length = fragment.remaining();
        // The ciphertext starts after the explicit IV or nonce.
        int start = offset + extraHeaderSize();
        int cipherLength = length - extraHeaderSize();
        if (this.suite.aead) {
            if (cipherLength < GCM_TAG_SIZE) {
                throw new BadPaddingException("Record too short for its tag");
            }
            byte[] nonce = nonce(Arrays.copyOfRange(array, offset, start));
            this.cipher.init(Cipher.DECRYPT_MODE, this.key, new GCMParameterSpec(GCM_TAG_SIZE * 8, nonce));
            // The additional data carries the plaintext length, which is the ciphertext length
            // without the tag. A mismatched tag makes doFinal throw AEADBadTagException, a
            // BadPaddingException.
            this.cipher.updateAAD(header(sequence, contentType, cipherLength - GCM_TAG_SIZE));
            int plainLength = this.cipher.doFinal(array, start, cipherLength, array, start);
            // slice() puts the plaintext at position zero of the returned buffer, which shares the
            // array with the fragment.
            return ByteBuffer.wrap(array, start, plainLength).slice();
        }
        int macSize = this.suite.macSize;
        // The ciphertext must be whole blocks, at least one of them, and hold the MAC plus the
        // padding-length byte.
        if (cipherLength < CBC_BLOCK_SIZE || cipherLength % CBC_BLOCK_SIZE != 0
                || cipherLength < macSize + 1) {
            throw new BadPaddingException("Invalid record length: " + length);
        }
        byte[] recordIv = this.version.isModern()
                ? Arrays.copyOfRange(array, offset, start) : this.iv;
        int end = start + cipherLength;
        // Saved before the in-place decryption overwrites the last ciphertext block; it is the
        // next record's IV under TLS 1.0.
        this.iv = Arrays.copyOfRange(array, end - CBC_BLOCK_SIZE, end);
        this.cipher.init(Cipher.DECRYPT_MODE, this.key, new IvParameterSpec(recordIv));
        this.cipher.doFinal(array, start, cipherLength, array, start);
        // Check the padding; on a bad one the MAC is still computed, over no padding,
        // so that both faults take alike time and give alike errors.
        int padding = array[end - 1] & 0xFF;
        // The padding, its length byte and the MAC must fit in the ciphertext; 48 bytes with a
        // 20-byte MAC allow a padding value of up to 27.
        boolean goodPadding = padding + 1 + macSize <= cipherLength;
        for (int i = 1; goodPadding && i <= padding; i++) {
            goodPadding = array[end - 1 - i] == (byte) padding;
        }
        // With 48 bytes, a 20-byte MAC and padding 7: 48 - 20 - 8 = 20 bytes of plaintext. On bad
        // padding, only the MAC is removed.
        int plainLength = cipherLength - macSize - (goodPadding ? padding + 1 : 0);
        this.mac.update(header(sequence, contentType, plainLength));
        this.mac.update(array, start, plainLength);
        byte[] expected = this.mac.doFinal();
        byte[] received = Arrays.copyOfRange(array, start + plainLength, start + plainLength + macSize);
        // Compares with MessageDigest.isEqual and throws one exception for either fault.
        if (!MessageDigest.isEqual(expected, received) || !goodPadding) {
            throw new BadPaddingException("Invalid record MAC or padding");
        }
        return ByteBuffer.wrap(array, start, plainLength).slice();
    }

    /**
     * Drops the cipher state; any later encrypt or decrypt that is not on a null cipher then fails
     * in checkUsable.
     */
    void dispose() {
        this.cipher = null;
        this.mac = null;
        this.iv = null;
    }

    private void checkUsable() {
        if (this.cipher == null) {
            throw new IllegalStateException("Record cipher already disposed");
        }
    }

    private byte[] nonce(byte[] explicit) {
        // Implicit part first, then the first GCM_EXPLICIT_NONCE_SIZE bytes of the explicit part.
        byte[] nonce = new byte[this.iv.length + GCM_EXPLICIT_NONCE_SIZE];
        System.arraycopy(this.iv, 0, nonce, 0, this.iv.length);
        System.arraycopy(explicit, 0, nonce, this.iv.length, GCM_EXPLICIT_NONCE_SIZE);
        return nonce;
    }

    // seq_num || type || version || length: the MAC prefix and the GCM additional data.
    private byte[] header(byte[] sequence, byte contentType, int length) {
        // 8 bytes of sequence, then type, major version, minor version and a big-endian length; a
        // length of 300 gives 0x01 0x2C.
        byte[] header = new byte[13];
        System.arraycopy(sequence, 0, header, 0, 8);
        header[8] = contentType;
        header[9] = this.version.major;
        header[10] = this.version.minor;
        header[11] = (byte) (length >>> 8);
        header[12] = (byte) length;
        return header;
    }

    // The record sequence numbers of one direction.
    static final class Authenticator {
        private long sequence;

        // The sequence number of the next record.
        byte[] sequenceNumber() {
            // The counter as 8 big-endian bytes; a sequence of 1 gives seven zero bytes and then
            // 0x01.
            return ByteBuffer.allocate(8).putLong(this.sequence).array();
        }

        boolean isSequenceExhausted() {
            // True when all 64 bits are set, the last value before the increment in next() wraps
            // to zero; next() itself does not check this.
            return this.sequence == -1L;
        }

        byte[] next() {
            // Returns the number before the increment, so the first record gets zero.
            byte[] current = sequenceNumber();
            this.sequence++;
            return current;
        }
    }
}
