package com.ibm.jsse2;

import java.security.PrivateKey;
import java.security.interfaces.ECPublicKey;

// SKELETON: elliptic curve Diffie-Hellman key exchange.
final class ECDHKeyExchange {
    private ECDHKeyExchange() {
    }

    static final class ECDHKeyShare implements KeyExchange.Params {
        final PrivateKey privateKey;
        final ECPublicKey publicKey;

        ECDHKeyShare(PrivateKey privateKey, ECPublicKey publicKey) {
            this.privateKey = privateKey;
            this.publicKey = publicKey;
        }
    }

    static final class ECKeyShareEntry implements HandshakeExtensionEntry {
        final ECPublicKey publicKey;
        final SupportedGroups.NamedGroup namedGroup;

        ECKeyShareEntry(ECPublicKey publicKey, SupportedGroups.NamedGroup namedGroup) {
            this.publicKey = publicKey;
            this.namedGroup = namedGroup;
        }
    }
}
