package com.ibm.jsse2;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.crypto.spec.DHParameterSpec;

// Named groups (RFC 8422 section 5.1.1, RFC 7919): the elliptic curves of the ECDHE suites
// and the finite field groups of the DHE suites, in this side's order of preference.
final class SupportedGroups {
    private SupportedGroups() {
    }

    enum NamedGroup {
        SECP256_R1(23, "secp256r1", "1.2.840.10045.3.1.7", 0),
        SECP384_R1(24, "secp384r1", "1.3.132.0.34", 0),
        SECP521_R1(25, "secp521r1", "1.3.132.0.35", 0),
        FFDHE_2048(256, "ffdhe2048", null, 560316),
        FFDHE_3072(257, "ffdhe3072", null, 2625351),
        FFDHE_4096(258, "ffdhe4096", null, 5736041),
        FFDHE_6144(259, "ffdhe6144", null, 15705020),
        FFDHE_8192(260, "ffdhe8192", null, 10965728);

        final int id;
        final String name;
        final String oid;
        // RFC 7919 appendix A: the offset X that makes the group's prime a safe prime.
        private final int primeOffset;
        private DHParameterSpec dhParams;

        NamedGroup(int id, String name, String oid, int primeOffset) {
            this.id = id;
            this.name = name;
            this.oid = oid;
            this.primeOffset = primeOffset;
        }

        static NamedGroup fromId(int id) {
            for (NamedGroup group : values()) {
                if (group.id == id) {
                    return group;
                }
            }
            return null;
        }

        // The group whose parameters these are, or null when they are no named group.
        static NamedGroup forParameters(AlgorithmParameterSpec params) {
            if (params instanceof ECParameterSpec) {
                String oid = CryptoFactory.getCurveName((ECParameterSpec) params);
                for (NamedGroup group : values()) {
                    if (group.oid != null && group.oid.equals(oid)) {
                        return group;
                    }
                }
            } else if (params instanceof DHParameterSpec) {
                DHParameterSpec dh = (DHParameterSpec) params;
                for (NamedGroup group : values()) {
                    if (group.oid == null && group.getDHParameterSpec().getP().equals(dh.getP())
                            && group.getDHParameterSpec().getG().equals(dh.getG())) {
                        return group;
                    }
                }
            }
            return null;
        }

        // The finite field group's prime, p = 2^b - 2^(b-64) + (floor(2^(b-130) e) + X) * 2^64 - 1
        // (RFC 7919 appendix A), with generator 2; e is summed to b + 64 bits.
        synchronized DHParameterSpec getDHParameterSpec() {
            if (this.dhParams == null && this.oid == null) {
                int bits = Integer.parseInt(this.name.substring(5));
                int scale = bits + 64;
                BigInteger e = BigInteger.ZERO;
                BigInteger term = BigInteger.ONE.shiftLeft(scale);
                for (int k = 1; term.signum() > 0; k++) {
                    e = e.add(term);
                    term = term.divide(BigInteger.valueOf(k));
                }
                BigInteger middle = e.shiftRight(scale - (bits - 130)).add(BigInteger.valueOf(this.primeOffset));
                BigInteger p = BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE.shiftLeft(bits - 64))
                        .add(middle.shiftLeft(64)).subtract(BigInteger.ONE);
                this.dhParams = new DHParameterSpec(p, BigInteger.TWO);
            }
            return this.dhParams;
        }
    }

    static final class NamedGroupPolicy {
        private static List<NamedGroup> supported;

        private NamedGroupPolicy() {
        }

        static boolean isSupported(NamedGroup group) {
            return getSupportedGroups().contains(group);
        }

        // The groups the crypto providers can work with, for the supported_groups extension.
        static synchronized List<NamedGroup> getSupportedGroups() {
            if (supported == null) {
                List<NamedGroup> groups = new ArrayList<>();
                for (NamedGroup group : NamedGroup.values()) {
                    if (group.oid != null ? CryptoFactory.isValidCurve(group.name)
                            : CryptoFactory.isNamedCurveSupported(group.name)) {
                        groups.add(group);
                    }
                }
                supported = Collections.unmodifiableList(groups);
                if (SSLLogger.isOn && SSLLogger.isOn("ssl,handshake")) {
                    SSLLogger.fine("Supported named groups: " + supported);
                }
            }
            return supported;
        }

        // The first of the peer's groups of the wanted kind (elliptic curve or finite field)
        // that this side supports and that the check (when given) accepts; null when none is.
        static NamedGroup getPreferredGroup(List<NamedGroup> peerGroups, boolean ellipticCurve,
                Predicate<NamedGroup> check) {
            for (NamedGroup group : peerGroups) {
                if ((group.oid != null) == ellipticCurve && isSupported(group)
                        && (check == null || check.test(group))) {
                    return group;
                }
            }
            return null;
        }
    }
}
