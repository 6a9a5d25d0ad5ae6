/*
 * Reads javax.net.debug once, when the class loads, so changing the property later has no effect.
 * Callers test the static isOn flag, then isOn(options) for their categories, and only then build
 * a message. Each message goes to System.err as one entry tagged with level and thread, and
 * byte-like parameters are written as hex.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Locale;

// Debug output of the provider, switched on by the javax.net.debug system property.
final class SSLLogger {
    private static final String property = AccessController.doPrivileged(
            (PrivilegedAction<String>) () -> System.getProperty("javax.net.debug"));

    static final boolean isOn = property != null && property.length() != 0;

    private SSLLogger() {
    }

    // Each comma-separated option must be named in the property, unless it names "all".
    static boolean isOn(String options) {
        if (!isOn) {
            return false;
        }
        String value = property.toLowerCase(Locale.ENGLISH);
        if (value.contains("all")) {
            return true;
        }
        for (String option : options.split(",")) {
            if (!value.contains(option.trim().toLowerCase(Locale.ENGLISH))) {
                return false;
            }
        }
        return true;
    }

    static void fine(String message, Object... params) {
        log("FINE", message, params);
    }

    static void finest(String message, Object... params) {
        log("FINEST", message, params);
    }

    static void warning(String message, Object... params) {
        log("WARNING", message, params);
    }

    private static void log(String level, String message, Object... params) {
        StringBuilder builder = new StringBuilder();
        // Produces a header such as javax.net.ssl|FINE|main|message, followed by one line per
        // parameter.
        builder.append("javax.net.ssl|").append(level).append('|')
               .append(Thread.currentThread().getName()).append('|').append(message);
        for (Object param : params) {
            builder.append('\n').append(format(param));
        }
        System.err.println(builder);
    }

    private static String format(Object param) {
        if (param instanceof byte[]) {
            return HexEncoder.encode((byte[]) param);
        }
        if (param instanceof ByteBuffer) {
            // Works on a duplicate, so the caller's buffer keeps its position. Only the remaining
            // bytes are printed.
            ByteBuffer buffer = ((ByteBuffer) param).duplicate();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            return HexEncoder.encode(bytes);
        }
        if (param instanceof ByteArrayInputStream) {
            // readAllBytes consumes the stream, so the caller's stream is left at its end.
            return HexEncoder.encode(((ByteArrayInputStream) param).readAllBytes());
        }
        return String.valueOf(param);
    }
}
