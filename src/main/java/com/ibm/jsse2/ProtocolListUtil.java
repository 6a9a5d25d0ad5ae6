package com.ibm.jsse2;

import java.util.List;

// SKELETON: protocol version lists and names.
final class ProtocolListUtil {
    private ProtocolListUtil() {
    }

    static String[] toNames(List<ProtocolVersion> versions) { throw new UnsupportedOperationException("skeleton"); }
    static List<ProtocolVersion> fromNames(String[] names) { throw new UnsupportedOperationException("skeleton"); }
    static boolean supportsSignatureAlgorithms(String protocol) { throw new UnsupportedOperationException("skeleton"); }
}
