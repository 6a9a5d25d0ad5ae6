package com.ibm.jsse2;

// The server's ephemeral key exchange parameters.
final class KeyExchange {
    private KeyExchange() {
    }

    interface Params extends HandshakeExtension {
    }
}
