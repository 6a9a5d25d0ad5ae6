/*
 * Checks handshake key rules against the ManagersPki keys. selectSigner must pick, for each of
 * three keys, the first scheme in the peer's list that the key can use, and produce a signature
 * that verifies; a list with no usable scheme gives null. NONEwithRSA signatures must verify from
 * an offset inside a larger array. A second test checks that NamedGroup.forParameters maps curve
 * and finite-field parameters back to their groups, that each group without an OID has a
 * safe-prime modulus of the size its name gives, and that an unnamed DH group maps to none.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.AlgorithmConstraints;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.List;
import java.util.Map;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

class KeyExchangeRulesTest {

    /**
     * Pairs the named private key from the mixed store with the given chain, as the key manager
     * would.
     */
    private static X509Authentication.X509Possession possession(String alias, X509Certificate[] chain) throws Exception {
        return new X509Authentication.X509Possession(
                (PrivateKey) ManagersPki.mixed.getKey(alias, ManagersPki.PASSWORD), chain);
    }

    // The signer is the first of the peer's schemes that fits the key's algorithm and size,
    // and what it signs verifies with the same scheme.
    @Test
    void selectSignerFollowsPeerOrderAndKey() throws Exception {
        ManagersPki.create();
        AlgorithmConstraints constraints = HandshakeAlgorithmConstraints.create((SSLSocket) null, true);
        // PSS with SHA-512 comes first, so any RSA key able to use it is expected to take it ahead
        // of PKCS#1 with SHA-256.
        List<SignatureScheme> peer = List.of(SignatureScheme.RSA_PSS_RSAE_SHA512,
                SignatureScheme.ECDSA_SECP384R1_SHA384, SignatureScheme.RSA_PKCS1_SHA256);
        Object[][] cases = {
            { "ec", ManagersPki.ec, SignatureScheme.ECDSA_SECP384R1_SHA384 },
            { "rsa", ManagersPki.rsa, SignatureScheme.RSA_PSS_RSAE_SHA512 },
            // 1024-bit modulus: too short for PSS with SHA-512
            { "weak", ManagersPki.weak, SignatureScheme.RSA_PKCS1_SHA256 },
        };
        byte[] data = "signed handshake data".getBytes("UTF-8");
        for (Object[] c : cases) {
            X509Certificate[] chain = (X509Certificate[]) c[1];
            // Each case runs selectSigner for TLS 1.2 against the same peer list and compares the
            // returned scheme with the expected one.
            Map.Entry<SignatureScheme, TlsSignature> signer = SignatureScheme.selectSigner(
                    constraints, peer, possession((String) c[0], chain), ProtocolVersion.TLS12);
            assertEquals(c[2], signer.getKey(), (String) c[0]);
            signer.getValue().updateBytes(data);
            byte[] signature = signer.getValue().sign();
            // Checks the signature with the end-entity certificate's public key under the chosen
            // scheme, so signer and verifier must agree on the scheme.
            TlsSignature verifier = signer.getKey().getVerifier(chain[0].getPublicKey());
            verifier.updateBytes(data);
            assertTrue(verifier.verify(signature), (String) c[0]);
        }
        // An RSA key against a peer that offers only an ECDSA scheme leaves no usable signer, so
        // the result is null.
        assertNull(SignatureScheme.selectSigner(constraints, List.of(SignatureScheme.ECDSA_SECP256R1_SHA256),
                possession("rsa", ManagersPki.rsa), ProtocolVersion.TLS12));

        // before TLS 1.2 an RSA key signs the MD5 and SHA-1 hashes together; verified in place in a message
        TlsSignature signer = new TlsSignature("NONEwithRSA");
        signer.initSign((PrivateKey) ManagersPki.mixed.getKey("rsa", ManagersPki.PASSWORD));
        signer.updateBytes(data);
        byte[] signature = signer.sign();
        // Two extra bytes ahead of the signature, so verifyRange must use both the offset and the
        // length it is given.
        byte[] message = new byte[signature.length + 2];
        System.arraycopy(signature, 0, message, 2, signature.length);
        TlsSignature verifier = new TlsSignature("NONEwithRSA");
        verifier.initVerify(ManagersPki.rsa[0].getPublicKey());
        verifier.updateBytes(data);
        assertTrue(verifier.verifyRange(message, 2, signature.length));
    }

    @Test
    void namedGroupsFromParameters() throws Exception {
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(new ECGenParameterSpec("secp384r1"));
        ECPublicKey ecKey = (ECPublicKey) ec.generateKeyPair().getPublic();
        // A freshly generated P-384 key's parameters must map to the SECP384_R1 group.
        assertEquals(SupportedGroups.NamedGroup.SECP384_R1, SupportedGroups.NamedGroup.forParameters(ecKey.getParams()));

        for (SupportedGroups.NamedGroup group : SupportedGroups.NamedGroup.values()) {
            // Groups with an OID are curves and are skipped; the rest are finite-field groups, and
            // the characters after the first five of each name must give the modulus bit length.
            if (group.oid != null) {
                continue;
            }
            DHParameterSpec params = group.getDHParameterSpec();
            BigInteger p = params.getP();
            assertEquals(Integer.parseInt(group.name.substring(5)), p.bitLength(), group.name);
            // RFC 7919 groups are safe primes (a Fermat test of p and (p - 1) / 2)
            BigInteger q = p.shiftRight(1);
            BigInteger three = BigInteger.valueOf(3);
            // A base-3 Fermat test: for a prime n, 3^(n-1) mod n is 1. Passing it for both p and q
            // marks p as a probable safe prime.
            assertTrue(three.modPow(p.subtract(BigInteger.ONE), p).equals(BigInteger.ONE)
                    && three.modPow(q.subtract(BigInteger.ONE), q).equals(BigInteger.ONE), group.name);
            // A spec with the group's modulus and generator 2 must map back to that same group.
            assertEquals(group, SupportedGroups.NamedGroup.forParameters(new DHParameterSpec(p, BigInteger.TWO)));
        }
        // Spot-checks the leading and trailing hex digits of the FFDHE-2048 modulus against fixed
        // text.
        String ffdhe2048 = SupportedGroups.NamedGroup.FFDHE_2048.getDHParameterSpec().getP().toString(16);
        assertTrue(ffdhe2048.startsWith("ffffffffffffffffadf85458a2bb4a9aafdc5620273d3cf1"), ffdhe2048);
        assertTrue(ffdhe2048.endsWith("886b423861285c97ffffffffffffffff"), ffdhe2048);

        // The JDK's own 2048-bit DH group is no named group
        KeyPairGenerator dh = KeyPairGenerator.getInstance("DH");
        dh.initialize(2048);
        DHPublicKey dhKey = (DHPublicKey) dh.generateKeyPair().getPublic();
        // forParameters must return null for parameters that match no named group.
        assertNull(SupportedGroups.NamedGroup.forParameters(dhKey.getParams()));
    }
}
