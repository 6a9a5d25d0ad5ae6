/*
 * Maps the TLS record content type bytes to named constants.
 */
package com.ibm.jsse2;

// TLS record content types.
enum ContentType {
    CHANGE_CIPHER_SPEC((byte) 20, "change_cipher_spec"),
    ALERT((byte) 21, "alert"),
    HANDSHAKE((byte) 22, "handshake"),
    APPLICATION_DATA((byte) 23, "application_data");

    final byte id;
    final String name;

    ContentType(byte id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Linear search over the four constants; any other byte, such as 24, gives null.
     */
    static ContentType valueOf(byte id) {
        for (ContentType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }
}
