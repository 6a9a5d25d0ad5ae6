/*
 * Maps TLS alert description codes to enum constants and readable names; nameOf falls back to the
 * unsigned numeric code for a byte that no constant has.
 */
package com.ibm.jsse2;

// TLS alert descriptions (RFC 5246 section 7.2).
enum Alert {
    CLOSE_NOTIFY((byte) 0, "close_notify"),
    UNEXPECTED_MESSAGE((byte) 10, "unexpected_message"),
    BAD_RECORD_MAC((byte) 20, "bad_record_mac"),
    RECORD_OVERFLOW((byte) 22, "record_overflow"),
    HANDSHAKE_FAILURE((byte) 40, "handshake_failure"),
    BAD_CERTIFICATE((byte) 42, "bad_certificate"),
    UNSUPPORTED_CERTIFICATE((byte) 43, "unsupported_certificate"),
    CERTIFICATE_EXPIRED((byte) 45, "certificate_expired"),
    CERTIFICATE_UNKNOWN((byte) 46, "certificate_unknown"),
    ILLEGAL_PARAMETER((byte) 47, "illegal_parameter"),
    UNKNOWN_CA((byte) 48, "unknown_ca"),
    DECODE_ERROR((byte) 50, "decode_error"),
    DECRYPT_ERROR((byte) 51, "decrypt_error"),
    PROTOCOL_VERSION((byte) 70, "protocol_version"),
    INSUFFICIENT_SECURITY((byte) 71, "insufficient_security"),
    INTERNAL_ERROR((byte) 80, "internal_error"),
    USER_CANCELED((byte) 90, "user_canceled"),
    NO_RENEGOTIATION((byte) 100, "no_renegotiation"),
    UNSUPPORTED_EXTENSION((byte) 110, "unsupported_extension"),
    UNRECOGNIZED_NAME((byte) 112, "unrecognized_name");

    /**
     * The two alert level values of the TLS alert record.
     */
    static final byte LEVEL_WARNING = 1;
    static final byte LEVEL_FATAL = 2;

    final byte id;
    final String name;

    Alert(byte id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Linear search over the constants that returns null for a code none of them has, unlike the
     * generated valueOf(String), which throws.
     */
    static Alert valueOf(byte id) {
        for (Alert alert : values()) {
            if (alert.id == id) {
                return alert;
            }
        }
        return null;
    }

    static String nameOf(byte id) {
        Alert alert = valueOf(id);
        // The mask shows the byte as unsigned: (byte) 200 is stored as -56 and printed as "UNKNOWN
        // ALERT (200)".
        return alert != null ? alert.name : "UNKNOWN ALERT (" + (id & 0x0FF) + ")";
    }
}
