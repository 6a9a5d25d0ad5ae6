package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;

// Consumes the body of one received handshake message.
interface MessageHandler {
    void consume(ConnectionContext context, ByteBuffer message) throws IOException;
}
