package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// The cipher suites this provider knows, in its order of preference: ECDHE_ECDSA before
// ECDHE_RSA before DHE_RSA; within each, AES-GCM before AES-CBC and 256-bit before 128-bit keys.
// Ids are those of the IANA TLS cipher suite registry.
final class CipherSuiteUtil {
    static final int RECORD_HEADER_SIZE = 5;
    static final int GCM_EXPLICIT_NONCE_SIZE = 8;
    static final int GCM_TAG_SIZE = 16;
    static final int CBC_BLOCK_SIZE = 16;

    static final CipherSuiteUtil C_NULL = new CipherSuiteUtil("SSL_NULL_WITH_NULL_NULL", 0,
            KeyExchange.K_NULL, false, 0, null, null);

    static final List<CipherSuiteUtil> SUPPORTED = Collections.unmodifiableList(Arrays.asList(
            gcm("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", 0xC02C, KeyExchange.K_ECDHE_ECDSA, 32),
            gcm("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", 0xC02B, KeyExchange.K_ECDHE_ECDSA, 16),
            cbc("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", 0xC00A, KeyExchange.K_ECDHE_ECDSA, 32),
            cbc("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", 0xC009, KeyExchange.K_ECDHE_ECDSA, 16),
            gcm("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", 0xC030, KeyExchange.K_ECDHE_RSA, 32),
            gcm("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", 0xC02F, KeyExchange.K_ECDHE_RSA, 16),
            cbc("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", 0xC014, KeyExchange.K_ECDHE_RSA, 32),
            cbc("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", 0xC013, KeyExchange.K_ECDHE_RSA, 16),
            gcm("TLS_DHE_RSA_WITH_AES_256_GCM_SHA384", 0x009F, KeyExchange.K_DHE_RSA, 32),
            gcm("TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", 0x009E, KeyExchange.K_DHE_RSA, 16),
            cbc("TLS_DHE_RSA_WITH_AES_256_CBC_SHA", 0x0039, KeyExchange.K_DHE_RSA, 32),
            cbc("TLS_DHE_RSA_WITH_AES_128_CBC_SHA", 0x0033, KeyExchange.K_DHE_RSA, 16)));

    final String name;
    final int id;
    final KeyExchange keyExchange;
    // AES-GCM (TLS 1.2 only); otherwise AES-CBC with an HMAC, or no cipher at all.
    final boolean aead;
    // Bytes of the bulk cipher key.
    final int keySize;
    // GCM: the implicit part of the nonce; CBC: the IV (one cipher block; a key block
    // yields it in TLS 1.0 only, later versions send an explicit IV in each record).
    final int fixedIvSize;
    final String macAlgorithm;
    final int macSize;
    // Hash of the TLS 1.2 PRF and of the Finished message.
    final String prfHash;

    private CipherSuiteUtil(String name, int id, KeyExchange keyExchange, boolean aead, int keySize,
            String macAlgorithm, String prfHash) {
        this.name = name;
        this.id = id;
        this.keyExchange = keyExchange;
        this.aead = aead;
        this.keySize = keySize;
        this.fixedIvSize = keySize == 0 ? 0 : (aead ? 4 : CBC_BLOCK_SIZE);
        this.macAlgorithm = macAlgorithm;
        this.macSize = macAlgorithm == null ? 0 : 20;
        this.prfHash = prfHash;
    }

    private static CipherSuiteUtil gcm(String name, int id, KeyExchange keyExchange, int keySize) {
        return new CipherSuiteUtil(name, id, keyExchange, true, keySize, null,
                name.endsWith("SHA384") ? "SHA-384" : "SHA-256");
    }

    private static CipherSuiteUtil cbc(String name, int id, KeyExchange keyExchange, int keySize) {
        return new CipherSuiteUtil(name, id, keyExchange, false, keySize, "HmacSHA1", "SHA-256");
    }

    boolean supports(ProtocolVersion version) {
        return !this.aead || version.usesSignatureSchemes();
    }

    static CipherSuiteUtil valueOf(int id) {
        for (CipherSuiteUtil suite : SUPPORTED) {
            if (suite.id == id) {
                return suite;
            }
        }
        return null;
    }

    static CipherSuiteUtil nameOf(String name) {
        for (CipherSuiteUtil suite : SUPPORTED) {
            if (suite.name.equals(name)) {
                return suite;
            }
        }
        return null;
    }

    static String[] toNames(List<CipherSuiteUtil> suites) {
        String[] names = new String[suites.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = suites.get(i).name;
        }
        return names;
    }

    static List<CipherSuiteUtil> fromNames(String[] names) {
        if (names == null) {
            throw new IllegalArgumentException("Cipher suites cannot be null");
        }
        List<CipherSuiteUtil> suites = new ArrayList<>(names.length);
        for (String name : names) {
            CipherSuiteUtil suite = nameOf(name);
            if (suite == null) {
                throw new IllegalArgumentException("Unsupported cipher suite: " + name);
            }
            if (!suites.contains(suite)) {
                suites.add(suite);
            }
        }
        return Collections.unmodifiableList(suites);
    }

    // The explicit IV (TLS 1.1+ CBC) or nonce (GCM) sent in each record.
    int explicitSize(ProtocolVersion version) {
        if (this.aead) {
            return GCM_EXPLICIT_NONCE_SIZE;
        }
        return (this.keySize != 0 && version.isModern()) ? CBC_BLOCK_SIZE : 0;
    }

    // The record size for a plaintext fragment: header, explicit IV or nonce, the fragment,
    // and the tag, or the MAC with at least one byte of padding up to a whole cipher block.
    int calculatePacketSize(int fragmentSize, ProtocolVersion version) {
        int body = fragmentSize;
        if (this.aead) {
            body += GCM_TAG_SIZE;
        } else if (this.keySize != 0) {
            body = ((body + this.macSize) / CBC_BLOCK_SIZE + 1) * CBC_BLOCK_SIZE;
        }
        return RECORD_HEADER_SIZE + explicitSize(version) + body;
    }

    // The largest plaintext fragment that fits in a record of the given size.
    int calculateFragmentSize(int packetSize, ProtocolVersion version) {
        int body = packetSize - RECORD_HEADER_SIZE - explicitSize(version);
        if (this.aead) {
            body -= GCM_TAG_SIZE;
        } else if (this.keySize != 0) {
            body = body / CBC_BLOCK_SIZE * CBC_BLOCK_SIZE - 1 - this.macSize;
        }
        return Math.max(body, 0);
    }

    @Override
    public String toString() {
        return this.name;
    }

    enum KeyExchange {
        K_NULL, K_DHE_RSA, K_ECDHE_RSA, K_ECDHE_ECDSA, K_KRB5, K_KRB5_EXPORT
    }
}
