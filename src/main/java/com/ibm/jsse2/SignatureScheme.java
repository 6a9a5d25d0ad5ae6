package com.ibm.jsse2;

import java.security.AlgorithmConstraints;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Collection;
import java.util.List;
import java.util.Map;

// SKELETON: TLS 1.2 signature schemes (RFC 5246 7.4.1.4.1, RFC 8446 4.2.3).
enum SignatureScheme {
    ECDSA_SECP256R1_SHA256(0x0403, "ecdsa_secp256r1_sha256", "SHA256withECDSA", "EC");

    final int id;
    final String name;
    final String algorithm;
    final String keyAlgorithm;

    SignatureScheme(int id, String name, String algorithm, String keyAlgorithm) {
        this.id = id;
        this.name = name;
        this.algorithm = algorithm;
        this.keyAlgorithm = keyAlgorithm;
    }

    static SignatureScheme valueOf(int id) { throw new UnsupportedOperationException("skeleton"); }
    static int sizeInRecord() { return 2; }
    static List<SignatureScheme> getSupportedSchemes(AlgorithmConstraints constraints) { throw new UnsupportedOperationException("skeleton"); }
    static String[] toAlgorithmNames(Collection<SignatureScheme> schemes) { throw new UnsupportedOperationException("skeleton"); }
    static Map.Entry<SignatureScheme, TlsSignature> selectSigner(AlgorithmConstraints constraints,
            Collection<SignatureScheme> peerSchemes, X509Authentication.X509Possession possession,
            ProtocolVersion version) { throw new UnsupportedOperationException("skeleton"); }
    TlsSignature getVerifier(PublicKey key) throws NoSuchAlgorithmException, InvalidKeyException,
            InvalidAlgorithmParameterException { throw new UnsupportedOperationException("skeleton"); }
}
