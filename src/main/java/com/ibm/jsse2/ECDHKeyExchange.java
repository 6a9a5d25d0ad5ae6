package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;

// Elliptic curve Diffie-Hellman key exchange (ECDHE_ECDSA, ECDHE_RSA).
final class ECDHKeyExchange {
    private ECDHKeyExchange() {
    }

    // An ephemeral key pair on a named curve (an ECGenParameterSpec or an ECParameterSpec).
    static final class ECDHKeyShare implements KeyExchange.Params {
        final PrivateKey privateKey;
        final ECPublicKey publicKey;

        ECDHKeyShare(AlgorithmParameterSpec params) throws GeneralSecurityException {
            KeyPairGenerator generator = CryptoFactory.getKeyPairGenerator("EC");
            generator.initialize(params);
            KeyPair keyPair = generator.generateKeyPair();
            this.privateKey = keyPair.getPrivate();
            this.publicKey = (ECPublicKey) keyPair.getPublic();
        }
    }

    // The peer's ephemeral public key and its curve.
    static final class ECKeyShareEntry implements HandshakeExtensionEntry {
        final ECPublicKey publicKey;
        final SupportedGroups.NamedGroup namedGroup;

        ECKeyShareEntry(ECPublicKey publicKey, SupportedGroups.NamedGroup namedGroup) {
            this.publicKey = publicKey;
            this.namedGroup = namedGroup;
        }
    }
}
