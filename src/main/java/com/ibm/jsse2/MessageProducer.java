package com.ibm.jsse2;

import java.io.IOException;

// Produces one handshake message and writes it to the handshake output.
interface MessageProducer {
    byte[] produce(ConnectionContext context, HandshakeType.HandshakeMessage message) throws IOException;
}
