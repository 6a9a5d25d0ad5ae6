package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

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

    // The pre-master secret: the agreed value with its leading zero bytes stripped (RFC 5246 8.1.2).
    static SecretKey computePreMasterSecret(PrivateKey privateKey, PublicKey peerKey) throws GeneralSecurityException {
        KeyAgreement agreement = CryptoFactory.getKeyAgreement("DH");
        agreement.init(privateKey);
        agreement.doPhase(peerKey, true);
        byte[] secret = agreement.generateSecret();
        int start = 0;
        while (start < secret.length - 1 && secret[start] == 0) {
            start++;
        }
        byte[] stripped = Arrays.copyOfRange(secret, start, secret.length);
        Arrays.fill(secret, (byte) 0);
        return new SecretKeySpec(stripped, "TlsPremasterSecret");
    }
}
