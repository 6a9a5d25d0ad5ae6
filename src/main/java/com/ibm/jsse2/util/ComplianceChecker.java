package com.ibm.jsse2.util;

import com.ibm.security.ec.NamedCurve;
import com.ibm.security.util.AlgorithmDecomposer;
import com.ibm.security.util.LegacyAlgorithmConstraints;

import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import javax.crypto.interfaces.DHPublicKey;

// Whether every certificate of a chain keeps to a NIST SP 800-131A or an RFC 6460 Suite B level.
//   SP800_131_STRICT: RSA, DSA and DH keys of 2048 bits or more, EC keys of 224 bits or more,
//                     signatures over SHA-224 or a stronger hash (no MD5, no SHA-1).
//   SP800_131_TRANS:  the transition rules: RSA, DSA and DH keys of 1024 bits or more, EC keys
//                     of 160 bits or more, SHA-1 or a stronger hash (no MD2, no MD5).
//   SUITEB_128:       EC keys on P-256 or P-384, signed with SHA256withECDSA or SHA384withECDSA.
//   SUITEB_192:       EC keys on P-384, signed with SHA384withECDSA.
// With constraints, every key and signature algorithm of the chain must also be permitted, and
// at every level none may be one that jdk.certpath.disabledAlgorithms lists.
public final class ComplianceChecker {
    public enum Level { SP800_131_STRICT, SP800_131_TRANS, SUITEB_128, SUITEB_192 }

    private static final Set<CryptoPrimitive> SIGNATURE =
            Collections.unmodifiableSet(EnumSet.of(CryptoPrimitive.SIGNATURE));

    private static final AlgorithmConstraints certPathConstraints = certPathConstraints();

    private static final ECParameterSpec P256 = NamedCurve.getECParameterSpec("secp256r1");
    private static final ECParameterSpec P384 = NamedCurve.getECParameterSpec("secp384r1");

    private ComplianceChecker() {
    }

    public static boolean complies(X509Certificate[] chain, Level level, AlgorithmConstraints constraints) {
        for (X509Certificate cert : chain) {
            PublicKey key = cert.getPublicKey();
            String sigAlg = cert.getSigAlgName();
            if (!permits(constraints, sigAlg, key) || !permits(certPathConstraints, sigAlg, key)) {
                return false;
            }
            String hash = hashOf(cert);
            boolean ok;
            switch (level) {
                case SP800_131_STRICT:
                    ok = keySize(key) >= (key instanceof ECPublicKey ? 224 : 2048)
                            && hash.matches("SHA(224|256|384|512|3-).*");
                    break;
                case SP800_131_TRANS:
                    ok = keySize(key) >= (key instanceof ECPublicKey ? 160 : 1024)
                            && hash.matches("SHA(1|224|256|384|512|3-).*");
                    break;
                case SUITEB_128:
                    ok = (onCurve(key, P256) || onCurve(key, P384))
                            && (sigAlg.equalsIgnoreCase("SHA256withECDSA")
                                || sigAlg.equalsIgnoreCase("SHA384withECDSA"));
                    break;
                default:
                    ok = onCurve(key, P384) && sigAlg.equalsIgnoreCase("SHA384withECDSA");
                    break;
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static boolean permits(AlgorithmConstraints constraints, String sigAlg, PublicKey key) {
        return constraints == null
                || (constraints.permits(SIGNATURE, sigAlg, null) && constraints.permits(SIGNATURE, key));
    }

    private static AlgorithmConstraints certPathConstraints() {
        String disabled = AccessController.doPrivileged(new SecurityPropertyAction());
        if (disabled == null || disabled.trim().length() == 0) {
            return null;
        }
        return new LegacyAlgorithmConstraints("jdk.certpath.disabledAlgorithms", new AlgorithmDecomposer());
    }

    private static int keySize(PublicKey key) {
        if (key instanceof RSAPublicKey) {
            return ((RSAPublicKey) key).getModulus().bitLength();
        } else if (key instanceof DSAPublicKey) {
            return ((DSAPublicKey) key).getParams().getP().bitLength();
        } else if (key instanceof DHPublicKey) {
            return ((DHPublicKey) key).getParams().getP().bitLength();
        } else if (key instanceof ECPublicKey) {
            return ((ECPublicKey) key).getParams().getOrder().bitLength();
        }
        return 0;
    }

    // The hash of the certificate's signature, as "SHA256", "SHA1", "MD5", "SHA3-256"...
    private static String hashOf(X509Certificate cert) {
        String name = cert.getSigAlgName().toUpperCase(Locale.ENGLISH);
        if (name.equals("RSASSA-PSS")) {
            try {
                AlgorithmParameters params = AlgorithmParameters.getInstance("RSASSA-PSS");
                params.init(cert.getSigAlgParams());
                name = params.getParameterSpec(PSSParameterSpec.class).getDigestAlgorithm()
                        .toUpperCase(Locale.ENGLISH);
            } catch (GeneralSecurityException | java.io.IOException | RuntimeException e) {
                return "";
            }
        } else {
            int with = name.indexOf("WITH");
            name = with < 0 ? "" : name.substring(0, with);
        }
        return name.startsWith("SHA-") ? "SHA" + name.substring(4) : name;
    }

    private static boolean onCurve(PublicKey key, ECParameterSpec curve) {
        if (!(key instanceof ECPublicKey) || curve == null) {
            return false;
        }
        ECParameterSpec params = ((ECPublicKey) key).getParams();
        return params.getCurve().equals(curve.getCurve())
                && params.getOrder().equals(curve.getOrder())
                && params.getGenerator().equals(curve.getGenerator());
    }
}
