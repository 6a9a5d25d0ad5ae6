package com.ibm.jsse2;

import java.util.List;

// SKELETON: the cipher suites this provider knows.
final class CipherSuiteUtil {
    static final CipherSuiteUtil C_NULL = new CipherSuiteUtil("SSL_NULL_WITH_NULL_NULL", 0, KeyExchange.K_NULL);

    final String name;
    final int id;
    final KeyExchange keyExchange;

    private CipherSuiteUtil(String name, int id, KeyExchange keyExchange) {
        this.name = name;
        this.id = id;
        this.keyExchange = keyExchange;
    }

    static String[] toNames(List<CipherSuiteUtil> suites) { throw new UnsupportedOperationException("skeleton"); }
    static List<CipherSuiteUtil> fromNames(String[] names) { throw new UnsupportedOperationException("skeleton"); }
    int calculatePacketSize(int fragmentSize, ProtocolVersion version) { throw new UnsupportedOperationException("skeleton"); }
    int calculateFragmentSize(int packetSize, ProtocolVersion version) { throw new UnsupportedOperationException("skeleton"); }

    enum KeyExchange {
        K_NULL, K_DHE_RSA, K_ECDHE_RSA, K_ECDHE_ECDSA, K_KRB5, K_KRB5_EXPORT
    }
}
