/*
 * Stateless static helpers that turn bytes into two-digit uppercase hex, drop the sign byte from a
 * BigInteger's encoding, prefix every line of a text, and read a boolean system property inside a
 * privileged action.
 */
package com.ibm.jsse2;

import java.math.BigInteger;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;

// Hex text, indentation and boolean system properties for the provider's messages.
final class HexEncoder {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexEncoder() {
    }

    static String encode(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0x0F undoes the sign extension of >>, so byte -1 gives "FF" and 0x0A
            // gives "0A".
            builder.append(DIGITS[(b >> 4) & 0x0F]).append(DIGITS[b & 0x0F]);
        }
        return builder.toString();
    }

    // The magnitude of a non-negative number, without the sign byte.
    static byte[] toByteArray(BigInteger value) {
        byte[] bytes = value.toByteArray();
        // For 255, toByteArray gives 00 FF and this returns FF; zero stays the single byte 00.
        return bytes.length > 1 && bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    static String indent(String text, String prefix) {
        // "a\nb" with prefix "  " becomes "  a\n  b"; a trailing newline leaves a trailing prefix.
        return prefix + text.replace("\n", "\n" + prefix);
    }

    static boolean getBoolean(String property, boolean defaultValue) {
        String value = AccessController.doPrivileged(
                (PrivilegedAction<String>) () -> System.getProperty(property));
        // A missing or empty value gives the default; otherwise the trimmed value is true only for
        // "true" in any case, so "yes" is false.
        if (value == null || value.length() == 0) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value.trim());
    }
}
