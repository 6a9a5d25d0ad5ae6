package com.ibm.jsse2;

// The protocol versions: TLS 1.0 to 1.2, and the SSL 2.0 hello format.
enum ProtocolVersion {
    TLS12(0x0303, "TLSv1.2"),
    TLS11(0x0302, "TLSv1.1"),
    TLS10(0x0301, "TLSv1"),
    SSL20Hello(0x0002, "SSLv2Hello"),
    NONE(-1, "NONE");

    final int id;
    final String name;
    final byte major;
    final byte minor;

    ProtocolVersion(int id, String name) {
        this.id = id;
        this.name = name;
        this.major = (byte) ((id >>> 8) & 0xFF);
        this.minor = (byte) (id & 0xFF);
    }

    static ProtocolVersion valueOf(int major, int minor) {
        int id = ((major & 0xFF) << 8) | (minor & 0xFF);
        for (ProtocolVersion version : values()) {
            if (version.id == id) {
                return version;
            }
        }
        return null;
    }

    static ProtocolVersion nameOf(String name) {
        for (ProtocolVersion version : values()) {
            if (version.name.equals(name) && version != NONE) {
                return version;
            }
        }
        return null;
    }

    boolean isTls13OrLater() {
        return this.id >= 0x0304;
    }

    // TLS 1.2 negotiates signature schemes; older versions sign with fixed hashes.
    boolean usesSignatureSchemes() {
        return this.id >= TLS12.id;
    }

    // From TLS 1.1 on, CBC records carry an explicit IV, so no 1/n-1 split is needed.
    boolean isModern() {
        return this.id >= TLS11.id;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
