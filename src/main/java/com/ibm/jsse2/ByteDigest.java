/*
 * Reads big-endian bytes as a number: {1, 2} gives 258, and only the last eight bytes survive.
 */
package com.ibm.jsse2;

// Big-endian byte arrays as numbers.
final class ByteDigest {
    private ByteDigest() {
    }

    static long toLong(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }
}
