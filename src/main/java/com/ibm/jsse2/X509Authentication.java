package com.ibm.jsse2;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

// Certificate keys held by this side (from the key manager) and sent by the peer.
final class X509Authentication {
    private X509Authentication() {
    }

    static final class X509Possession implements SignatureSupport.Params {
        final PrivateKey privateKey;
        final X509Certificate[] popCerts;

        X509Possession(PrivateKey privateKey, X509Certificate[] popCerts) {
            this.privateKey = privateKey;
            this.popCerts = popCerts;
        }
    }

    static final class X509Credentials implements HandshakeExtensionEntry {
        final PublicKey publicKey;

        X509Credentials(PublicKey publicKey) {
            this.publicKey = publicKey;
        }
    }

    // The certificate key this side holds, or null.
    static X509Possession possession(HandshakeBase hb) {
        for (HandshakeExtension possession : hb.handshakeExtensions) {
            if (possession instanceof X509Possession) {
                return (X509Possession) possession;
            }
        }
        return null;
    }

    // The peer's certificate key, or null.
    static X509Credentials credentials(HandshakeBase hb) {
        for (HandshakeExtensionEntry entry : hb.handshakeExtensionEntries) {
            if (entry instanceof X509Credentials) {
                return (X509Credentials) entry;
            }
        }
        return null;
    }

    // The server's key and chain for a key type ("RSA", "EC"), or null when the key manager has none.
    static X509Possession createServerPossession(HandshakeBase hb, String keyType) {
        String alias = hb.context.keyManager.chooseServerAlias(keyType, null, hb.conContext.transport);
        PrivateKey privateKey = alias == null ? null : hb.context.keyManager.getPrivateKey(alias);
        X509Certificate[] chain = alias == null ? null : hb.context.keyManager.getCertificateChain(alias);
        if (privateKey == null || chain == null || chain.length == 0 || !keyType.equals(privateKey.getAlgorithm())) {
            if (SSLLogger.isOn && SSLLogger.isOn("ssl,handshake")) {
                SSLLogger.fine("No usable " + keyType + " key and certificate chain" + (alias != null ? " under " + alias : ""));
            }
            return null;
        }
        return new X509Possession(privateKey, chain);
    }
}
