package com.ibm.jsse2;

// The server's signing key and certificates.
final class SignatureSupport {
    private SignatureSupport() {
    }

    interface Params extends HandshakeExtension {
    }
}
