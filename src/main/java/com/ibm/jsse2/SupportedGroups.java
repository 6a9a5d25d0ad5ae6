package com.ibm.jsse2;

import java.security.spec.AlgorithmParameterSpec;

// SKELETON: named groups (RFC 8422, RFC 7919).
final class SupportedGroups {
    private SupportedGroups() {
    }

    enum NamedGroup {
        SECP256_R1(23, "secp256r1", "1.2.840.10045.3.1.7");

        final int id;
        final String name;
        final String oid;

        NamedGroup(int id, String name, String oid) {
            this.id = id;
            this.name = name;
            this.oid = oid;
        }

        static NamedGroup fromId(int id) { throw new UnsupportedOperationException("skeleton"); }
        static NamedGroup forParameters(AlgorithmParameterSpec params) { throw new UnsupportedOperationException("skeleton"); }
    }

    static final class NamedGroupPolicy {
        private NamedGroupPolicy() {
        }

        static boolean isSupported(NamedGroup group) { throw new UnsupportedOperationException("skeleton"); }
    }
}
