/*
 * Holds an immutable byte array that is either copied from a caller or filled from a SecureRandom,
 * and builds its error text from a masked string table at class load. Callers get defensive
 * copies, a hex string form, and content-based equality and hashing. checkLength rejects values
 * longer than 32 bytes with an SSLProtocolException.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.SSLProtocolException;

final class ByteArrayValue {
    /**
     * Upper bound enforced by checkLength; a value of 33 bytes or more is rejected.
     */
    private static final int MAX_LENGTH = 32;
    private final byte[] bytes;
    private static final String[] STRINGS;

    // The messages are packed as length-prefixed segments, each XOR-masked.
    static {
        // The first segment has a fixed length of 7; each later segment is preceded by one char
        // whose code is that segment's length.
        String packed = "toN-\026s^\030\007hD*\032o\031tDsy\032sW bXy\037o\0313-\037";
        // Sized for exactly two segments, which fill STRINGS[0] and STRINGS[1].
        String[] decoded = new String[2];
        int count = 0;
        int offset = 0;
        int segmentLength = 7;

        while (true) {
            decoded[count++] = unmask(packed.substring(offset, offset + segmentLength).toCharArray());
            offset += segmentLength;
            if (offset >= packed.length()) {
                break;
            }
            // After a segment ends at offset 7, the char at offset 7 gives the next length, and
            // reading resumes at offset 8.
            segmentLength = packed.charAt(offset);
            offset++;
        }
        STRINGS = decoded;
    }

    private static String unmask(char[] chars) {
        // Each char is XORed with 122 combined with a mask entry chosen by position modulo 7, so
        // the chars at positions 0, 7 and 14 share one mask entry.
        int[] mask = {46, 119, 77, 35, 9, 122, 13};
        int index = 0;

        do {
            chars[index] = (char) (chars[index] ^ (122 ^ mask[index % 7]));
            index++;
        } while (index < chars.length);

        // The result is interned, so equal decoded texts share one String instance.
        return new String(chars).intern();
    }

    /**
     * Falls back to an empty array when randomness is not requested or no source is given, so
     * length() is 0 and toString() returns "".
     */
    ByteArrayValue(boolean doRandom, SecureRandom source) {
        if ((doRandom) && (source != null)) {
            this.bytes = new SecureRandomBytes(source).randomBytes;
        } else {
            this.bytes = new byte[0];
        }
    }

    ByteArrayValue(byte[] bytes) {
        // The caller's array is cloned, so later changes to it do not alter this value.
        this.bytes = bytes.clone();
    }

    int length() {
        return this.bytes.length;
    }

    byte[] getBytes() {
        // A fresh copy is returned on each call, which keeps the held array unchanged by callers.
        return this.bytes.clone();
    }

    @Override
    public String toString() {
        // An empty array is not passed to HexEncoder; the empty string is returned directly.
        if (this.bytes.length != 0) {
            return HexEncoder.encode(this.bytes);
        }

        return "";
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.bytes);
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }

        if ((object instanceof ByteArrayValue)) {
            ByteArrayValue other = (ByteArrayValue) object;

            // MessageDigest.isEqual compares the whole contents rather than returning at the first
            // differing byte, and two empty arrays compare equal.
            return MessageDigest.isEqual(this.bytes, other.bytes);
        }

        return false;
    }

    void checkLength(int maxData) throws SSLProtocolException {
        // The message is built as the second table string, then the actual length, then the first
        // table string.
        if (this.bytes.length > MAX_LENGTH) {
            throw new SSLProtocolException(STRINGS[1] + this.bytes.length + STRINGS[0]);
        }
    }
}
