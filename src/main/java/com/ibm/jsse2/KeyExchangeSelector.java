package com.ibm.jsse2;

import java.util.Map;

// SKELETON: the handshake messages of each key exchange.
final class KeyExchangeSelector {
    static KeyExchangeSelector select(CipherSuiteUtil.KeyExchange keyExchange, ProtocolVersion version) { throw new UnsupportedOperationException("skeleton"); }
    Map.Entry<Byte, MessageHandler>[] getHandlers(HandshakeBase context) { throw new UnsupportedOperationException("skeleton"); }
    Map.Entry<Byte, MessageProducer>[] getProducers(HandshakeBase context) { throw new UnsupportedOperationException("skeleton"); }
}
