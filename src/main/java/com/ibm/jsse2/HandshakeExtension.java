package com.ibm.jsse2;

// Something this side holds for the handshake: a signing key, an ephemeral key pair.
interface HandshakeExtension {
}
