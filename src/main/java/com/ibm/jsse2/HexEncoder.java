package com.ibm.jsse2;

import java.math.BigInteger;
import java.security.AccessController;
import java.security.PrivilegedAction;

// Hex text, indentation and boolean system properties for the provider's messages.
final class HexEncoder {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexEncoder() {
    }

    static String encode(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(DIGITS[(b >> 4) & 0x0F]).append(DIGITS[b & 0x0F]);
        }
        return builder.toString();
    }

    // The magnitude of a non-negative number, without the sign byte.
    static byte[] toByteArray(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            byte[] trimmed = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, trimmed, 0, trimmed.length);
            return trimmed;
        }
        return bytes;
    }

    static String indent(String text, String prefix) {
        StringBuilder builder = new StringBuilder();
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i != 0) {
                builder.append('\n');
            }
            builder.append(prefix).append(lines[i]);
        }
        return builder.toString();
    }

    static boolean getBoolean(String property, boolean defaultValue) {
        String value = AccessController.doPrivileged(
                (PrivilegedAction<String>) () -> System.getProperty(property));
        if (value == null || value.length() == 0) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value.trim());
    }
}
