package com.ibm.jsse2;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

// SKELETON: certificate keys held by this side and sent by the peer.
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
}
