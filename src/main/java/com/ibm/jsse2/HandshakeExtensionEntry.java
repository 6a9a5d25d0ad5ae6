package com.ibm.jsse2;

// Something the peer sent for the handshake: its certificate key, its ephemeral public key.
interface HandshakeExtensionEntry {
}
