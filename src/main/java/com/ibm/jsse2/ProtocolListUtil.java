/*
 * Converts between lists of ProtocolVersion and the standard protocol names that SSLParameters and
 * the socket factories use. Name lookup goes through ProtocolVersion.nameOf, so every check on
 * names happens in one place.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Protocol version lists and their standard names.
final class ProtocolListUtil {
    private ProtocolListUtil() {
    }

    static String[] toNames(List<ProtocolVersion> versions) {
        String[] names = new String[versions.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = versions.get(i).name;
        }
        return names;
    }

    /**
     * Rejects a null array and any unknown name, including "NONE" and a null element. Repeated
     * names keep only their first position, so {"TLSv1.2","TLSv1","TLSv1.2"} gives [TLS12, TLS10].
     * The result cannot be modified.
     */
    static List<ProtocolVersion> fromNames(String[] names) {
        if (names == null) {
            throw new IllegalArgumentException("Protocols cannot be null");
        }
        List<ProtocolVersion> versions = new ArrayList<>(names.length);
        for (String name : names) {
            ProtocolVersion version = ProtocolVersion.nameOf(name);
            if (version == null) {
                throw new IllegalArgumentException("Unsupported protocol: " + name);
            }
            if (!versions.contains(version)) {
                versions.add(version);
            }
        }
        return Collections.unmodifiableList(versions);
    }

    // Whether a session of this protocol negotiated signature algorithms (TLS 1.2).
    static boolean supportsSignatureAlgorithms(String protocol) {
        // An unknown or null name gives false, and so does SSLv2Hello (id 0x0002 is below TLS
        // 1.2).
        ProtocolVersion version = ProtocolVersion.nameOf(protocol);
        return version != null && version.usesSignatureSchemes();
    }
}
