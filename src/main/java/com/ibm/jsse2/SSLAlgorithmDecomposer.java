package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmDecomposer;

import java.util.HashSet;
import java.util.Set;

// Splits algorithm names as the disabledAlgorithms security properties name their parts; cipher
// suite names too: TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 gives the key exchange (ECDHE_RSA,
// ECDHE, RSA), the bulk cipher (AES_128_GCM, AES, GCM) and the hash (SHA256, HmacSHA256).
class SSLAlgorithmDecomposer extends AlgorithmDecomposer {

    @Override
    public Set<String> decompose(String algorithm) {
        if (algorithm == null || !(algorithm.startsWith("TLS_") || algorithm.startsWith("SSL_"))) {
            return super.decompose(algorithm);
        }
        Set<String> parts = new HashSet<>();
        String rest = algorithm.substring(4);
        int with = rest.indexOf("_WITH_");
        if (with >= 0) {
            // key exchange and authentication: ECDHE_RSA, DH_anon, RSA_EXPORT...
            String keyExchange = rest.substring(0, with);
            parts.add(keyExchange);
            addTokens(parts, keyExchange);
            rest = rest.substring(with + 6);
        }
        int last = rest.lastIndexOf('_');
        if (last < 0) {
            parts.add(rest);
            return parts;
        }
        String cipher = rest.substring(0, last);
        String mac = rest.substring(last + 1);
        parts.add(cipher);
        addTokens(parts, cipher);
        if (cipher.startsWith("3DES")) {
            parts.add("DESede");
        }
        if (mac.equals("SHA")) {
            mac = "SHA1";
        }
        parts.add(mac);
        if (!mac.equals("NULL")) {
            parts.add("Hmac" + mac);
            parts.addAll(super.decompose(mac));
        }
        return parts;
    }

    // The named parts of an underscore-separated name; key sizes alone are left out.
    private static void addTokens(Set<String> parts, String name) {
        for (String token : name.split("_")) {
            if (!token.isEmpty() && !token.matches("\\d+")) {
                parts.add(token);
            }
        }
    }
}
