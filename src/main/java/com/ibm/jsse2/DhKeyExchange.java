package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

// Finite field Diffie-Hellman key exchange (DHE_RSA).
final class DhKeyExchange {
    private DhKeyExchange() {
    }

    // An ephemeral key pair on a group.
    static final class DhPossession implements KeyExchange.Params {
        final PrivateKey privateKey;
        final DHPublicKey publicKey;

        DhPossession(DHParameterSpec params) throws GeneralSecurityException {
            KeyPairGenerator generator = CryptoFactory.getKeyPairGenerator("DH");
            generator.initialize(params);
            KeyPair keyPair = generator.generateKeyPair();
            this.privateKey = keyPair.getPrivate();
            this.publicKey = (DHPublicKey) keyPair.getPublic();
        }
    }

    // The peer's ephemeral public key, and its named group (null for unnamed parameters).
    static final class DhCredentials implements HandshakeExtensionEntry {
        final DHPublicKey publicKey;
        final SupportedGroups.NamedGroup namedGroup;

        DhCredentials(DHPublicKey publicKey, SupportedGroups.NamedGroup namedGroup) {
            this.publicKey = publicKey;
            this.namedGroup = namedGroup;
        }
    }
}
