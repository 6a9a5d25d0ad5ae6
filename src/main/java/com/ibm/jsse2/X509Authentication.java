package com.ibm.jsse2;

import java.security.Principal;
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
        final X509Certificate[] popCerts;

        X509Credentials(PublicKey publicKey, X509Certificate[] popCerts) {
            this.publicKey = publicKey;
            this.popCerts = popCerts;
        }
    }

    // The server's key and chain for a key type ("RSA", "EC"), or null when the key manager has none.
    static X509Possession createServerPossession(HandshakeBase hb, String keyType) {
        String alias = hb.context.keyManager.chooseServerAlias(keyType, null, hb.conContext.transport);
        return createPossession(hb, alias, keyType);
    }

    // The client's key and chain for one of the requested key types and issuers, or null.
    static X509Possession createClientPossession(HandshakeBase hb, String[] keyTypes, Principal[] issuers) {
        String alias = hb.context.keyManager.chooseClientAlias(keyTypes, issuers, hb.conContext.transport);
        return createPossession(hb, alias, null);
    }

    private static X509Possession createPossession(HandshakeBase hb, String alias, String keyType) {
        if (alias == null) {
            if (SSLLogger.isOn && SSLLogger.isOn("ssl,handshake")) {
                SSLLogger.fine("No key for the key type(s) " + (keyType != null ? keyType : "requested"));
            }
            return null;
        }
        PrivateKey privateKey = hb.context.keyManager.getPrivateKey(alias);
        X509Certificate[] chain = hb.context.keyManager.getCertificateChain(alias);
        if (privateKey == null || chain == null || chain.length == 0
                || (keyType != null && !keyType.equals(privateKey.getAlgorithm()))) {
            if (SSLLogger.isOn && SSLLogger.isOn("ssl,handshake")) {
                SSLLogger.fine("No usable key and certificate chain under the alias " + alias);
            }
            return null;
        }
        return new X509Possession(privateKey, chain);
    }
}
