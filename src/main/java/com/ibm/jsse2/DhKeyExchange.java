package com.ibm.jsse2;

import java.security.PrivateKey;

import javax.crypto.interfaces.DHPublicKey;

// SKELETON: finite field Diffie-Hellman key exchange.
final class DhKeyExchange {
    private DhKeyExchange() {
    }

    static final class DhPossession implements KeyExchange.Params {
        final PrivateKey privateKey;
        final DHPublicKey publicKey;

        DhPossession(PrivateKey privateKey, DHPublicKey publicKey) {
            this.privateKey = privateKey;
            this.publicKey = publicKey;
        }
    }

    static final class DhCredentials implements HandshakeExtensionEntry {
        final DHPublicKey publicKey;
        final SupportedGroups.NamedGroup namedGroup;

        DhCredentials(DHPublicKey publicKey, SupportedGroups.NamedGroup namedGroup) {
            this.publicKey = publicKey;
            this.namedGroup = namedGroup;
        }
    }
}
