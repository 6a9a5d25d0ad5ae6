/*
 * Lists the signature schemes this side can use, each with its wire id, the JCA algorithm that
 * implements it, the key algorithm it needs and, for the RSASSA-PSS ones, a PSS parameter set.
 * getSupportedSchemes filters them by provider availability and constraints for what this side
 * offers. selectSigner walks the peer's list to find one it can sign with and returns a ready
 * signer, while getVerifier builds the matching verifier for a received signature.
 */
package com.ibm.jsse2;

import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// TLS 1.2 signature schemes (RFC 5246 7.4.1.4.1, RFC 8446 4.2.3), in this side's order of preference.
enum SignatureScheme {
    ECDSA_SECP256R1_SHA256(0x0403, "ecdsa_secp256r1_sha256", "SHA256withECDSA", "EC", null),
    ECDSA_SECP384R1_SHA384(0x0503, "ecdsa_secp384r1_sha384", "SHA384withECDSA", "EC", null),
    ECDSA_SECP521R1_SHA512(0x0603, "ecdsa_secp521r1_sha512", "SHA512withECDSA", "EC", null),
    RSA_PSS_RSAE_SHA256(0x0804, "rsa_pss_rsae_sha256", "RSASSA-PSS", "RSA", "SHA-256"),
    RSA_PSS_RSAE_SHA384(0x0805, "rsa_pss_rsae_sha384", "RSASSA-PSS", "RSA", "SHA-384"),
    RSA_PSS_RSAE_SHA512(0x0806, "rsa_pss_rsae_sha512", "RSASSA-PSS", "RSA", "SHA-512"),
    RSA_PKCS1_SHA256(0x0401, "rsa_pkcs1_sha256", "SHA256withRSA", "RSA", null),
    RSA_PKCS1_SHA384(0x0501, "rsa_pkcs1_sha384", "SHA384withRSA", "RSA", null),
    RSA_PKCS1_SHA512(0x0601, "rsa_pkcs1_sha512", "SHA512withRSA", "RSA", null),
    ECDSA_SHA1(0x0203, "ecdsa_sha1", "SHA1withECDSA", "EC", null),
    RSA_PKCS1_SHA1(0x0201, "rsa_pkcs1_sha1", "SHA1withRSA", "RSA", null);

    /**
     * The primitive set handed to both constraints checks.
     */
    private static final Set<CryptoPrimitive> SIGNATURE_PRIMITIVES =
            Collections.unmodifiableSet(EnumSet.of(CryptoPrimitive.SIGNATURE));

    final int id;
    final String name;
    final String algorithm;
    final String keyAlgorithm;
    // RSASSA-PSS: salt as long as the hash, MGF1 with the same hash.
    private final PSSParameterSpec pssSpec;

    SignatureScheme(int id, String name, String algorithm, String keyAlgorithm, String pssHash) {
        this.id = id;
        this.name = name;
        this.algorithm = algorithm;
        this.keyAlgorithm = keyAlgorithm;
        // The salt length comes from the digest name: "SHA-256".substring(4) is "256", so 256 / 8
        // = 32 bytes; the last argument is the trailer field.
        this.pssSpec = pssHash == null ? null : new PSSParameterSpec(pssHash, "MGF1",
                new MGF1ParameterSpec(pssHash), Integer.parseInt(pssHash.substring(4)) / 8, 1);
    }

    /**
     * Linear search over the constants; an unknown id gives null rather than an exception, so
     * callers can skip schemes they do not know.
     */
    static SignatureScheme valueOf(int id) {
        for (SignatureScheme scheme : values()) {
            if (scheme.id == id) {
                return scheme;
            }
        }
        return null;
    }

    static int sizeInRecord() {
        return 2;
    }

    // The schemes the crypto providers offer and the constraints permit.
    static List<SignatureScheme> getSupportedSchemes(AlgorithmConstraints constraints) {
        List<SignatureScheme> schemes = new ArrayList<>();
        // Enum order is kept, so the list stays in this side's preference order.
        for (SignatureScheme scheme : values()) {
            if (scheme.isAvailable() && (constraints == null
                    || constraints.permits(SIGNATURE_PRIMITIVES, scheme.algorithm, null))) {
                schemes.add(scheme);
            }
        }
        return schemes;
    }

    static String[] toAlgorithmNames(Collection<SignatureScheme> schemes) {
        // The set drops repeats in order: the three PSS schemes share the name RSASSA-PSS and
        // contribute it once.
        Set<String> names = new LinkedHashSet<>();
        for (SignatureScheme scheme : schemes) {
            names.add(scheme.algorithm);
        }
        return names.toArray(new String[0]);
    }

    // The first of the peer's schemes that suits the key and is available and permitted,
    // with a signature ready to sign with it; null when there is none.
    static Map.Entry<SignatureScheme, TlsSignature> selectSigner(AlgorithmConstraints constraints,
            Collection<SignatureScheme> peerSchemes, X509Authentication.X509Possession possession,
            ProtocolVersion version) {
        // Versions without signature schemes, or no key to sign with, give no signer.
        if (!version.usesSignatureSchemes() || possession == null) {
            return null;
        }
        // The first certificate's public key is the one measured by fitsKey and checked by the
        // constraints.
        PublicKey publicKey = possession.popCerts[0].getPublicKey();
        for (SignatureScheme scheme : peerSchemes) {
            // A scheme is skipped when its key type differs from the private key's, the RSA key is
            // too short for its PSS hash, or the constraints refuse it for this key.
            if (!scheme.keyAlgorithm.equals(possession.privateKey.getAlgorithm()) || !scheme.fitsKey(publicKey)
                    || (constraints != null && !constraints.permits(SIGNATURE_PRIMITIVES, scheme.algorithm, publicKey, null))) {
                continue;
            }
            try {
                TlsSignature signer = new TlsSignature(scheme.algorithm);
                if (scheme.pssSpec != null) {
                    signer.initSignWithSpec(possession.privateKey, scheme.pssSpec, null);
                } else {
                    signer.initSign(possession.privateKey);
                }
                return new AbstractMap.SimpleImmutableEntry<>(scheme, signer);
            } catch (GeneralSecurityException | RuntimeException e) {
                if (SSLLogger.isOn && SSLLogger.isOn("ssl,handshake")) {
                    SSLLogger.fine("Cannot sign with " + scheme.name + ": " + e);
                }
            }
        }
        return null;
    }

    TlsSignature getVerifier(PublicKey key) throws NoSuchAlgorithmException, InvalidKeyException,
            InvalidAlgorithmParameterException {
        if (!this.keyAlgorithm.equals(key.getAlgorithm())) {
            throw new InvalidKeyException(this.name + " does not apply to a " + key.getAlgorithm() + " key");
        }
        TlsSignature verifier = new TlsSignature(this.algorithm);
        if (this.pssSpec != null) {
            verifier.initVerifyWithSpec(key, this.pssSpec);
        } else {
            verifier.initVerify(key);
        }
        return verifier;
    }

    private boolean isAvailable() {
        // Availability is whether CryptoFactory can produce a Signature for the algorithm at all;
        // only NoSuchAlgorithmException counts as unavailable.
        try {
            CryptoFactory.getSignature(this.algorithm);
            return true;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    // An RSASSA-PSS encoding needs a modulus of at least 2 * hash length + 2 bytes (RFC 8017 9.1.1).
    private boolean fitsKey(PublicKey key) {
        if (this.pssSpec == null) {
            return true;
        }
        // The salt length equals the hash length by construction, so it serves as the hash length.
        int hashLength = this.pssSpec.getSaltLength();
        // Bits are rounded up to bytes: a 1024-bit key gives 128 bytes, below the 2 * 64 + 2 = 130
        // that SHA-512 needs, so rsa_pss_rsae_sha512 is refused for it while SHA-256 (66) fits.
        return (CryptoFactory.getKeySize(key) + 7) / 8 >= 2 * hashLength + 2;
    }
}
