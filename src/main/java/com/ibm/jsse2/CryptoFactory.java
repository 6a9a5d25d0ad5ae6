/*
 * Supplies cryptographic engine objects (ciphers, signatures, key generators, key agreements,
 * MACs, key factories, digests and random generators) and decides, for each request, which
 * security provider serves it. Most factory methods follow one shape. When ProviderConfig reports
 * itself enabled, they ask the provider it names; otherwise they use the platform's provider
 * search or a fixed provider name. They then wrap provider-lookup failures in unchecked exceptions
 * and log the chosen object when SSLLogger allows it. Algorithm names, provider names and message
 * fragments come from a string table filled by a static initializer, which must run before any
 * other static field reads it. A nested ProviderTable probes once, on first use, which provider
 * can generate keys at each of five sizes, and the size-specific methods look providers up there.
 */
package com.ibm.jsse2;

import com.ibm.security.ec.ECParameters;
import com.ibm.security.ec.NamedCurve;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.RSAPublicKeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;

final class CryptoFactory {

    /**
     * Holds the 73 unpacked strings that the lookups, logs and error messages in this class index
     * into. Indices are fixed by the order in which chunks appear in the two packed literals, so
     * reordering either literal shifts every later index.
     */
    private static final String[] decodedStrings;

    static {
        // Two packed tables of masked chunks; the first uses key 17, the second key 113
        String[] strings = new String[73];
        // The same seven-entry mask serves both literals. Each character is combined with the
        // entry at its position modulo 7, so character 9 of a chunk uses mask[2].
        int[] mask = {98, 11, 25, 124, 9, 35, 80};
        // The first call fills slots from 0 and returns the next free slot, where the second call
        // starts. The two literals together must fill the slots read later, and any extra chunk
        // would overflow the 73-slot array.
        int count = unpack("&ia\003\177\022\022\026y}\037}` \035~g\0008S-\024uz\004lZ,S\024&ia\003\177\022\014\026i{\014\177W\005\032}m\036l\022\017S|z\002u\0221\001u~\004|W3S\020S|g\0378y$\n\\i\016l]3\n:\014S|g\0378q(\003rm\0378\006 of'[w\0250hm\014lW%SQm\024_W/\026hi\031w@a\003>^=\0032_[\0026Y\006 of'[w\n;wi\016Kz\000A/>\022S|g\0378y$\n]m\003}@ \007uzM\r&ia\003\177\022\002\032j`\010j\022\026S|g\0378y$\nJi\004ju$\035\177z\014l]3S\016>\177{\036yU$7so\010kFa\017S|g\0378a(\024ti\031m@$S\021&ia\003\177\022\n\026cN\014{F.\001c(\025\000idApS/\027i`\014sWm\005\177z\017wA$#&ia\003\177\022\023 [(&}K\007\022y|\002jKa\025hg\0008B3\034la\t}@a\017S|z\002u\0221\001u~\004|W3S\0026Y\003 OF\023&ia\003\177\022\n\026cO\010vW3\022ng\0378\022S|g\0378y$\n[o\037}W,\026t|M\r \177k\030jW\023\022tl\002u\022\0170hm\014lW%SYa\035pW3S\017S|z\002u\0221\001u~\004|W3S\r \177k\030jW\023\022tl\002u\022\025\000idApS/\027i`\014sWm\005\177z\017wA$\tS|g\0378\177 \020:\0047HJ*\003!II\007 RI@*\007w\023&ia\003\177\022\n\026cI\njW$\036\177f\0318\0212_[B_q\014\\Tg=yV%\032to\005 RI@)\0046YL%\026S|g\0378y$\nJi\004ju$\035\177z\014l]3S6?ug\006q\\&SoxMy\022\n\026cO\010vW3\022ng\0378S,\034toMlZ$SPL&8B3\034la\t}@2S|g\0378\tSsf\036lS/\020\177\027S|g\0378F)\026:Z>Y\022\n\026cN\014{F.\001c\0059I[(*\022S|g\0378y$\n]m\003}@ \007uzM", 29, 17, mask, strings, 0);
        unpack("3\023\033-\026=U3\033\036l\021>@q\026\r\0173\034\032b\025rQa\025\036d\0347S3\t@\017\006]3\021r\"K\005@\017\006H;\002V9\010[\027\tn+\032`\"\003A))\0203\034\007\177X\031Dj<\tn\014=SjZ\t3\023\006~\0143Op\037\021F\t\001c\037rjv\003.l\033&Na\003H\0213\023\033-\026=U3\t\035}\010=Sg\037\014\004W(*J\013@\017\006Y\024!\020!*\032k\030y\t\033hV7Or\030\004h;\020bC\010\007y\0351Uz\025\006\032F\t\001c\037r`\177\035\007\177\021&I~*\t\177\031?Dg\037\032~X\002V9\022P\010\rl\0147E3)\001j\0263Uf\010\r-\0223\034\007\177X\031Dj;\017\177\0357Lv\024\034-\016^\037\033~\0315DW\023\017h\013&\001\031P\010\rl\0147E31\rt(3Ha=\rc\035 @g\025\032-\0313\034\007\177X\023Mt\025\032d\014:LC\033\032l\0257Uv\010\033-\024P\033\006c\027&\001f\t\r-\010 Ne\023\014h\nr\024P\033\006c\027&\001f\t\r-\010 Ne\023\014h\nr\014P\010\rl\0147E37\tnX\0143\034\007\177X\021Hc\022\r\177X\007@2) Kj\025\r@2)?MdVz\016\000_+\023\002W2\010@2)<(\000oT", 17, 113, mask, strings, count);
        decodedStrings = strings;
    }

    private static Boolean cachedValue;

    /**
     * Everything here is static; the private constructor keeps the class from being instantiated.
     */
    private CryptoFactory() {
    }

    /**
     * Returns true unconditionally, without probing any provider.
     */
    static boolean isSupported() {
        return true;
    }

    /**
     * Parses everything after the fifth character as a decimal key size and asks ProviderTable
     * whether a provider was recorded for it. For example, a name ending in 3072 succeeds only if
     * the 3072-bit probe found a provider. A name shorter than five characters throws
     * StringIndexOutOfBoundsException, and a non-numeric tail throws NumberFormatException, rather
     * than returning false.
     */
    static boolean isNamedCurveSupported(String name) {
        // The key size follows a five-character prefix
        return ProviderTable.isKeySizeSupported(Integer.valueOf(Integer.parseInt(name.substring(5))));
    }

    /**
     * Touching ProviderTable here or in the next method triggers its one-time probe. A size other
     * than 2048, 3072, 4096, 6144 or 8192 is absent from its map and reads as unsupported.
     */
    static boolean isKeySizeSupported(Integer keySize) {
        return ProviderTable.isKeySizeSupported(keySize);
    }

    /**
     * Returns null for any size without a recorded provider; the methods ending in ForSize pass
     * this value straight to getInstance.
     */
    static String getProviderForKeySize(Integer keySize) {
        return ProviderTable.getProviderName(keySize);
    }

    /**
     * Reads Flags.enabled, a compile-time constant true, so this returns true and the
     * ProviderTable branches that test it take the enabled path.
     */
    static boolean isProviderEnabled() {
        return Flags.enabled;
    }

    static Cipher getCipher(String algorithm) throws NoSuchAlgorithmException {
        Cipher cipher;

        try {
            if (ProviderConfig.isEnabled()) {
                // With ProviderConfig enabled, only its named provider is asked; a missing
                // provider becomes a RuntimeException below rather than a fall-back to other
                // providers.
                cipher = Cipher.getInstance(algorithm, ProviderConfig.getProvider());
            } else {
                // The default lookup walks the installed providers in preference order and takes
                // the first that supports the transformation.
                cipher = Cipher.getInstance(algorithm);
            }
        } catch (NoSuchProviderException e) {
            // A missing configured provider is treated as a setup error and rethrown unchecked,
            // with the provider and algorithm in the message, so callers catching
            // NoSuchAlgorithmException don't see it.
            throw new RuntimeException(
                    decodedStrings[65] + ProviderConfig.getProvider() + decodedStrings[4] + algorithm + " ", e);
        } catch (NoSuchPaddingException e) {
            // Folding the padding failure into NoSuchAlgorithmException leaves callers a single
            // checked exception to handle.
            throw new NoSuchAlgorithmException(e);
        }

        // The static isOn flag is tested first, so the category check and string concatenation are
        // skipped entirely when logging is off.
        if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[18])) {
            SSLLogger.fine(decodedStrings[26] + algorithm + decodedStrings[52]);
        }

        return cipher;
    }

    /**
     * Same as getCipher, except that the disabled branch names one fixed provider from the table
     * instead of searching, and the log records which provider actually served the cipher.
     */
    static Cipher getCipherDefault(String algorithm) throws NoSuchAlgorithmException {
        Cipher cipher;

        try {
            if (ProviderConfig.isEnabled()) {
                cipher = Cipher.getInstance(algorithm, ProviderConfig.getProvider());
            } else {
                // Even with ProviderConfig disabled, if this fixed provider is absent the failure
                // surfaces as the RuntimeException below.
                cipher = Cipher.getInstance(algorithm, decodedStrings[5]);
            }
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(
                    decodedStrings[65] + ProviderConfig.getProvider() + decodedStrings[68] + algorithm + " ", e);
        } catch (NoSuchPaddingException e) {
            throw new NoSuchAlgorithmException(e);
        }

        if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[18])) {
            SSLLogger.fine(decodedStrings[13] + algorithm + decodedStrings[2] + cipher.getProvider());
        }

        return cipher;
    }

    /**
     * Signature lookup in the shared shape; there is no padding exception here, so only the
     * provider failure needs wrapping.
     */
    static Signature getSignature(String algorithm) throws NoSuchAlgorithmException {
        Signature signature;

        try {
            if (ProviderConfig.isEnabled()) {
                signature = Signature.getInstance(algorithm, ProviderConfig.getProvider());
            } else {
                signature = Signature.getInstance(algorithm);
            }
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(
                    decodedStrings[65] + ProviderConfig.getProvider() + decodedStrings[16] + algorithm + " ", e);
        }

        if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[18])) {
            SSLLogger.fine(decodedStrings[60] + algorithm + decodedStrings[40]);
        }

        return signature;
    }

    /**
     * Walks Security.getProviders(), which lists installed providers in preference order, and
     * tries only those whose name equals one of four table entries, ignoring case. The first
     * matching provider that builds the generator wins. If none match or all fail,
     * NoSuchAlgorithmException is thrown, and with no providers installed that happens at once.
     */
    private static KeyGenerator getKeyGeneratorFromProviders(String algorithm) throws NoSuchAlgorithmException {
        if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[18])) {
            SSLLogger.fine(decodedStrings[39] + algorithm + "");
        }

        Provider[] providers = Security.getProviders();
        int index = 0;

        while (index < providers.length) {
            String name = providers[index].getName();
            if (!decodedStrings[10].equalsIgnoreCase(name) && !decodedStrings[46]
                    .equalsIgnoreCase(name) && !decodedStrings[47]
                                .equalsIgnoreCase(name) &&
                            !decodedStrings[22].equalsIgnoreCase(name)) {
                // Providers whose names match none of the four entries are passed over without
                // being asked.
                ++index;
            } else {
                try {
                    return KeyGenerator.getInstance(algorithm, name);
                } catch (Exception e) {
                    // Catching every exception means a runtime failure in one matching provider
                    // doesn't stop the search of later ones.
                    ++index;
                }
            }
        }

        throw new NoSuchAlgorithmException(algorithm + " KeyGenerator not available from the preferred providers");
    }

    static KeyGenerator getKeyGenerator(String algorithm) throws NoSuchAlgorithmException {
        KeyGenerator generator;
        try {
            if (ProviderConfig.isEnabled()) {
                generator = KeyGenerator.getInstance(algorithm, ProviderConfig.getProvider());
                if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[18])) {
                    SSLLogger.fine(decodedStrings[6] + algorithm + decodedStrings[52]);
                }
            } else if (algorithm.equalsIgnoreCase(decodedStrings[56])) {
                generator = getKeyGeneratorFromProviders(algorithm);
            } else {
                generator = KeyGenerator.getInstance(algorithm);
            }
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(
                    decodedStrings[65] + ProviderConfig.getProvider() + decodedStrings[43] + algorithm + " ", e);
        }

        if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[18])) {
            SSLLogger.fine(decodedStrings[6] + algorithm + decodedStrings[52]);
        }

        return generator;
    }

    /**
     * Unlike getKeyGenerator, every algorithm goes through the preferred-provider walk when
     * ProviderConfig is disabled. An algorithm offered only by other providers therefore fails
     * here with NoSuchAlgorithmException.
     */
    static KeyGenerator getKeyGeneratorForProvider(String algorithm) throws NoSuchAlgorithmException {
        KeyGenerator generator;
        try {
            if (ProviderConfig.isEnabled()) {
                generator = KeyGenerator.getInstance(algorithm, ProviderConfig.getProvider());
            } else {
                generator = getKeyGeneratorFromProviders(algorithm);
            }
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(
                    decodedStrings[65] + ProviderConfig.getProvider() + decodedStrings[12] + algorithm + " ", e);
        }

        if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[18])) {
            SSLLogger.fine(decodedStrings[23] + algorithm + decodedStrings[2] + generator.getProvider());
        }

        return generator;
    }

    /**
     * Key pair generator lookup in the shared shape; isValidCurve also relies on it for its probe.
     */
    static KeyPairGenerator getKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException {
        KeyPairGenerator generator;
        try {
            if (ProviderConfig.isEnabled()) {
                generator = KeyPairGenerator.getInstance(algorithm, ProviderConfig.getProvider());
            } else {
                generator = KeyPairGenerator.getInstance(algorithm);
            }
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(
                    decodedStrings[65] + ProviderConfig.getProvider() + decodedStrings[38] + algorithm + " ", e);
        }

        if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[18])) {
            SSLLogger.fine(decodedStrings[63] + algorithm + decodedStrings[52]);
        }

        return generator;
    }

    /**
     * Ignores ProviderConfig and uses the provider ProviderTable recorded for keySize. For
     * example, 4096 gets whichever provider succeeded in initializing a 4096-bit generator during
     * the probe.
     */
    static KeyPairGenerator getKeyPairGeneratorForSize(String algorithm, int keySize)
            throws NoSuchAlgorithmException {
        // Declared outside the try so the catch can name the provider in its message.
        String providerName = null;
        try {
            providerName = getProviderForKeySize(Integer.valueOf(keySize));
            // For a size with no recorded provider, providerName is null, and the JCA
            // getInstance(String, String) rejects a null provider name with
            // IllegalArgumentException, which is not caught here.
            return KeyPairGenerator.getInstance(algorithm, providerName);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(
                    decodedStrings[65] + providerName + decodedStrings[14] + algorithm + " ", e);
        }
    }

    /**
     * Key agreement lookup in the shared shape; the log also records which provider served the
     * request.
     */
    static KeyAgreement getKeyAgreement(String algorithm) throws NoSuchAlgorithmException {
        KeyAgreement agreement;
        try {
            if (ProviderConfig.isEnabled()) {
                agreement = KeyAgreement.getInstance(algorithm, ProviderConfig.getProvider());
            } else {
                agreement = KeyAgreement.getInstance(algorithm);
            }
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(
                    decodedStrings[65] + ProviderConfig.getProvider() + decodedStrings[24] + algorithm + " ", e);
        }

        if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[18])) {
            SSLLogger.fine(decodedStrings[34] + algorithm + decodedStrings[2] + agreement.getProvider());
        }

        return agreement;
    }

    /**
     * Chooses the provider by key size, exactly as getKeyPairGeneratorForSize does, with the same
     * IllegalArgumentException for sizes that have no recorded provider.
     */
    static KeyAgreement getKeyAgreementForSize(String algorithm, int keySize)
            throws NoSuchAlgorithmException {
        String providerName = null;
        try {
            providerName = getProviderForKeySize(Integer.valueOf(keySize));
            return KeyAgreement.getInstance(algorithm, providerName);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(
                    decodedStrings[65] + providerName + decodedStrings[61] + algorithm + " ", e);
        }
    }

    /**
     * MAC lookup in the shared shape.
     */
    static Mac getMac(String algorithm) throws NoSuchAlgorithmException {
        Mac mac;
        try {
            if (ProviderConfig.isEnabled()) {
                mac = Mac.getInstance(algorithm, ProviderConfig.getProvider());
            } else {
                mac = Mac.getInstance(algorithm);
            }
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(
                    decodedStrings[65] + ProviderConfig.getProvider() + decodedStrings[30] + algorithm + " ", e);
        }

        if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[18])) {
            SSLLogger.fine(decodedStrings[67] + algorithm + decodedStrings[52]);
        }

        return mac;
    }

    /**
     * Key factory lookup in the shared shape, logging the provider that answered.
     */
    static KeyFactory getKeyFactory(String algorithm) throws NoSuchAlgorithmException {
        KeyFactory factory;
        try {
            if (ProviderConfig.isEnabled()) {
                factory = KeyFactory.getInstance(algorithm, ProviderConfig.getProvider());
            } else {
                factory = KeyFactory.getInstance(algorithm);
            }
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(
                    decodedStrings[65] + ProviderConfig.getProvider() + decodedStrings[51] + algorithm + " ", e);
        }

        if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[18])) {
            SSLLogger.fine(decodedStrings[17] + algorithm + decodedStrings[2] + factory.getProvider());
        }

        return factory;
    }

    static KeyFactory getKeyFactoryForSize(String algorithm, int keySize)
            throws NoSuchAlgorithmException {
        KeyFactory factory;
        try {
            factory = KeyFactory.getInstance(algorithm, getProviderForKeySize(Integer.valueOf(keySize)));
        } catch (NoSuchProviderException e) {
            // The catch looks the provider up a second time for its message. The map is read-only
            // after the probe, so both lookups return the same name.
            throw new RuntimeException(
                    decodedStrings[65] + getProviderForKeySize(Integer.valueOf(keySize)) + decodedStrings[3] + algorithm + " ", e);
        }

        if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[18])) {
            SSLLogger.fine(decodedStrings[53] + algorithm + decodedStrings[2] + factory.getProvider());
        }

        return factory;
    }

    /**
     * Differs from the other lookups only in the table entries used for the error prefix, log
     * category and log text.
     */
    static AlgorithmParameters getAlgorithmParameters(String algorithm) throws NoSuchAlgorithmException {
        AlgorithmParameters parameters;

        try {
            if (ProviderConfig.isEnabled()) {
                parameters = AlgorithmParameters.getInstance(algorithm, ProviderConfig.getProvider());
            } else {
                parameters = AlgorithmParameters.getInstance(algorithm);
            }
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(
                    decodedStrings[66] + ProviderConfig.getProvider() + decodedStrings[64] + algorithm + " ", e);
        }

        if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[29])) {
            SSLLogger.fine(decodedStrings[58] + algorithm + decodedStrings[45] + parameters.getProvider());
        }

        return parameters;
    }

    /**
     * Each of these two wrappers requests a fixed digest algorithm, named by table entry 7 and
     * entry 36 respectively.
     */
    static MessageDigest getPrimaryDigest() {
        return getMessageDigest(decodedStrings[7]);
    }

    static MessageDigest getSecondaryDigest() {
        return getMessageDigest(decodedStrings[36]);
    }

    /**
     * Declares no checked exception. Both an unknown algorithm and a missing provider become
     * RuntimeException, so callers must treat digest availability as a precondition.
     */
    static MessageDigest getMessageDigest(String algorithm) {
        MessageDigest digest;
        try {
            if (ProviderConfig.isEnabled()) {
                digest = MessageDigest.getInstance(algorithm, ProviderConfig.getProvider());
            } else {
                digest = MessageDigest.getInstance(algorithm);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(decodedStrings[15] + algorithm + decodedStrings[54], e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(
                    decodedStrings[62] + algorithm + decodedStrings[20] + ProviderConfig.getProvider() + decodedStrings[44],
                    e);
        }

        if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[18])) {
            SSLLogger.fine(decodedStrings[1] + algorithm + decodedStrings[2] + digest.getProvider());
        }

        return digest;
    }

    /**
     * Returns the RSA modulus length in bits, so a key with a 2048-bit modulus gives 2048. Keys
     * that are not RSAPublicKey instances are converted through getRsaKeySpec, which throws
     * RuntimeException when the conversion fails.
     */
    static int getKeySize(PublicKey key) {
        int size;
        if (key instanceof RSAPublicKey) {
            size = ((RSAPublicKey)key).getModulus().bitLength();
        } else {
            size = getRsaKeySpec(key).getModulus().bitLength();
        }

        return size;
    }

    static RSAPublicKeySpec getRsaKeySpec(PublicKey key) {
        RSAPublicKey rsaKey;
        // An RSAPublicKey is turned into a spec directly from its modulus and exponent; any other
        // key is handed to a KeyFactory for conversion.
        if (key instanceof RSAPublicKey) {
            rsaKey = (RSAPublicKey)key;
            return new RSAPublicKeySpec(rsaKey.getModulus(), rsaKey.getPublicExponent());
        } else {
            KeyFactory factory = null;

            try {
                if (ProviderConfig.isEnabled()) {
                    // The configured provider is asked for the algorithm in entry 32, while the
                    // default search uses entry 50.
                    factory = KeyFactory.getInstance(decodedStrings[32], ProviderConfig.getProvider());
                } else {
                    factory = KeyFactory.getInstance(decodedStrings[50]);
                }

                if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[18])) {
                    SSLLogger.fine(decodedStrings[19] + factory.getProvider());
                }

                // getKeySpec throws InvalidKeySpecException when the factory can't express the key
                // as an RSAPublicKeySpec; that failure reaches the generic catch below.
                return factory.getKeySpec(key, RSAPublicKeySpec.class);
            } catch (NoSuchProviderException e) {
                // Caught before the generic handler so that a missing configured provider gets its
                // own message.
                throw new RuntimeException(
                        decodedStrings[65] + ProviderConfig.getProvider() + decodedStrings[41], e);
            } catch (Exception e) {
                // Any other failure, including an unsupported key type, is wrapped unchecked with
                // its cause kept.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * This and the next three methods delegate to NamedCurve and ECParameters, so curve handling
     * is reached through this factory like the other primitives; decodeECPoint passes
     * ECParameters' IOException through.
     */
    static ECParameterSpec getNamedCurveSpec(String name) {
        return NamedCurve.getECParameterSpec(name);
    }

    static String getCurveName(ECParameterSpec spec) {
        return ECParameters.getCurveName(spec);
    }

    static ECPoint decodeECPoint(byte[] data, EllipticCurve curve) throws IOException {
        return ECParameters.decodePoint(data, curve);
    }

    static byte[] encodeECPoint(ECPoint point, EllipticCurve curve) {
        return ECParameters.encodePoint(point, curve);
    }

    static SecureRandom getSecureRandom() {
        SecureRandom random;
        // Entry 55 is used for the default lookup and in both error messages, while the
        // configured-provider branch requests entry 72. Each call builds a new SecureRandom.
        String algorithm = decodedStrings[55];

        try {
            if (ProviderConfig.isEnabled()) {
                random = SecureRandom.getInstance(decodedStrings[72], ProviderConfig.getProvider());
            } else {
                random = SecureRandom.getInstance(algorithm);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(decodedStrings[28] + algorithm + decodedStrings[44], e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(
                    decodedStrings[25] + algorithm + decodedStrings[27] + ProviderConfig.getProvider() + decodedStrings[44],
                    e);
        }

        if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[18])) {
            // Logs random.getAlgorithm(), which reports the algorithm actually obtained rather
            // than the name requested.
            SSLLogger.fine(decodedStrings[0] + random.getAlgorithm() + decodedStrings[2] + random
                    .getProvider());
        }

        return random;
    }

    /**
     * Probes a curve name by initializing a fresh key pair generator (table entry 21) with an
     * ECGenParameterSpec for it, returning true on success. Any exception yields false: an unknown
     * curve, a missing algorithm or provider, or a RuntimeException from the lookups. The
     * generator is discarded, so each call costs a generator and a SecureRandom.
     */
    static boolean isValidCurve(String name) {
        try {
            KeyPairGenerator generator = getKeyPairGenerator(decodedStrings[21]);
            ECGenParameterSpec spec = new ECGenParameterSpec(name);
            generator.initialize(spec, getSecureRandom());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Splits {@code packed} into chunks, each preceded by its length, unmasks every chunk
     * and stores it in {@code out} starting at {@code index}; returns the next free index.
     */
    private static int unpack(String packed, int firstLength, int key, int[] mask, String[] out, int index) {
        int chunkLength = firstLength;
        // Starts one before the first chunk, so the increment at the top of the loop lands on 0
        // for the first chunk and later steps over each length character.
        int position = -1;
        while (true) {
            position++;
            // Example: with firstLength 3 over a six-character string, this takes characters 0 to
            // 2, reads the length at 3 (say 2), then takes characters 4 to 5.
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int offset = 0;
            // A do-while reads chars[0] before testing, so a zero-length chunk would throw
            // ArrayIndexOutOfBoundsException; every chunk must hold at least one character.
            do {
                // offset restarts at 0 for every chunk, so each chunk's first character uses
                // mask[0].
                chars[offset] = (char) (chars[offset] ^ (key ^ mask[offset % 7]));
                offset++;
            } while (offset < chars.length);
            // intern() makes equal strings share one instance.
            out[index++] = new String(chars).intern();
            position += chunkLength;
            // Stopping once the position reaches the end after a chunk means a length character is
            // never unmasked as data.
            if (position >= packed.length()) {
                return index;
            }
            // The length is the raw character value, so a chunk can run up to 65535 characters.
            chunkLength = packed.charAt(position);
        }
    }

    /**
     * Built once, when a static method is first called, and maps each probed key size to the name
     * of the provider that could initialize a key pair generator at that size, or to null. If the
     * probe throws, class initialization fails with ExceptionInInitializerError, and later calls
     * fail with NoClassDefFoundError.
     */
    private static class ProviderTable {

        /**
         * Null values mean unsupported; the map is wrapped read-only once filled.
         */
        private static Map<Integer, String> providersByKeySize;

        static {
            // Two packed tables of masked chunks; the first uses key 13, the second key 14
            String[] decodedStrings = new String[16];
            int[] mask = {36, 109, 25, 100, 84, 112, 123};
            int count = unpack("m\tr\0170\030>L\014x\0048\023\r\005@q\021:\030\006]\t{\007c]A}\010qI)\017\031_\tp\014+]\004L\006a\032<\031V]\010}\032y\026\023P@g\000#\030M\t\024|\014y\033\027E\014v\010:\026VY\022{\0370\031\023[@}\032y\010\005L\004\rG\017`I*\010\006Y\017f\035<\031\004ZS-Y.g\0174-0\033\020@\005\\\0145\021\033H\0164\"<\004&H\tf.<\023\023[\001`\006+]\037Z@u\0378\024\032H\002x\014@}\010qI)\017\031_\tp\014+]\023Q\003q\031-\024\031G@}\032y\023\031]@uI2\030\017\t\023}\023<]\004L\006a\0328\021M\t\t`I0\016V[\005`\001+\022\001G\025Z\023xE1\034\030M\023|\0102\030Z_\005f\0136\016\023\006z\025z#\0328\007F\023:\010+\036\036\025Z\023xE1\034\030M\023|\0102\030Z_\005f\0136\016\023Ey\022{\0370\031\023[@q\021:\030\006]\t{\007y\n\036@\014qI*\030\002]\tz\016y\010\006\t\0014-\021]\035L\0314\0318\024\004\t\007q\007<\017\027]\017fI?\022\004\t\023}\023<]\037C\001b\010w\016\023J\025f\000-\004Xy\022{\0370\031\023[%l\n<\r\002@\017z\006z\025z#\0328", 13, 13, mask, decodedStrings, 0);
            unpack("n\nq\0143\033=O\017{\007;\020\032a\006nJ)\027\017OCe\017<\013\006K\0177\007;\n\026B\006sPz", 13, 14, mask, decodedStrings, count);

            providersByKeySize = new HashMap();
            // Only these five sizes are probed; any other size is absent from the map and behaves
            // like a null entry.
            Integer[] keySizes = new Integer[] {
                Integer.valueOf(2048), Integer.valueOf(3072), Integer.valueOf(4096), Integer.valueOf(6144), Integer.valueOf(8192)
            };
            KeyPairGenerator generator = null;

            for (int index = 0; index < keySizes.length; ++index) {
                String providerName = null;

                try {
                    if (ProviderConfig.isEnabled()) {
                        generator = KeyPairGenerator.getInstance(decodedStrings[14], ProviderConfig.getProvider());
                        // initialize throws InvalidParameterException when the provider rejects
                        // the size. The generator is not kept; only its provider's name is.
                        generator.initialize(keySizes[index].intValue());
                        providerName = generator.getProvider().getName();
                    } else {
                        // The default search picks the first provider supporting the algorithm in
                        // entry 0, so that provider's limits decide the result for each size.
                        generator = KeyPairGenerator.getInstance(decodedStrings[0]);
                        generator.initialize(keySizes[index].intValue());
                        providerName = generator.getProvider().getName();
                    }
                } catch (NoSuchAlgorithmException e) {
                    // An unknown algorithm aborts the whole class initialization instead of
                    // marking sizes unsupported.
                    throw new RuntimeException(decodedStrings[5], e);
                } catch (InvalidParameterException e) {
                    // A rejected size is recorded as unsupported under a configured provider.
                    // Otherwise, because isProviderEnabled returns true, the fixed name in entry 8
                    // is recorded instead.
                    if (ProviderConfig.isEnabled()) {
                        providerName = null;
                    } else if (CryptoFactory.isProviderEnabled()) {
                        providerName = decodedStrings[8];
                    } else {
                        providerName = null;
                    }
                } catch (NoSuchProviderException e) {
                    // A missing configured provider marks only this size unsupported, and the loop
                    // continues with the next size.
                    providerName = null;
                } catch (RuntimeException e) {
                    // Another runtime failure is absorbed only when a system property contains
                    // entry 4, the exception's class name equals entry 12 and its text contains
                    // entry 3; then the size maps to entry 13. Any other combination rethrows and
                    // fails class initialization.
                    if (System.getProperty(
                                decodedStrings[9]).contains(
                            decodedStrings[4])) {
                        if (e.getClass().getName().equals(decodedStrings[12])) {
                            if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[10])) {
                                SSLLogger.fine(decodedStrings[11] + keySizes[index]);
                            }

                            // toString includes the class name as well as the message, so the
                            // search covers both.
                            String message = e.toString();
                            boolean matched = message.indexOf(decodedStrings[3]) != -1;
                            if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[7])) {
                                SSLLogger.fine(decodedStrings[15] + matched + decodedStrings[1] + message);
                            }

                            if (matched) {
                                if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[7])) {
                                    SSLLogger.fine(decodedStrings[2]);
                                }

                                if (CryptoFactory.isProviderEnabled()) {
                                    providerName = decodedStrings[13];
                                } else {
                                    providerName = null;
                                }
                            } else {
                                if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[7])) {
                                    SSLLogger.fine(decodedStrings[6]);
                                }

                                throw e;
                            }
                        } else {
                            throw e;
                        }
                    } else {
                        throw e;
                    }
                }

                // Every size that isn't rethrown becomes a key, possibly with a null value.
                providersByKeySize.put(keySizes[index], providerName);
            }

            // Wrapped read-only so later callers can't alter the probe results.
            providersByKeySize = Collections.unmodifiableMap(providersByKeySize);
        }

        /**
         * A recorded null and a size never probed both give false; for example, 1024 isn't a key.
         */
        static boolean isKeySizeSupported(Integer keySize) {
            return providersByKeySize.get(keySize) != null;
        }

        static String getProviderName(Integer keySize) {
            return providersByKeySize.get(keySize);
        }
    }

    static String lastProvider;

    /**
     * These fields are initialized in text order after the top static block, so they see the
     * filled table. Moving that block below them would leave decodedStrings null and make class
     * initialization fail with NullPointerException.
     */
    static final String providerName = decodedStrings[42];
    static final String digestName = decodedStrings[69];
    static final String keyGenAlgorithm = decodedStrings[8];
    static final String cipherAlgorithm = decodedStrings[35];
    static final String keyAgreementAlgorithm = decodedStrings[37];
    static final String signatureAlgorithm = decodedStrings[70];
    static final String keyPairAlgorithm = decodedStrings[71];
    static final String hmacAlgorithm = decodedStrings[11];
    static final String ellipticCurveAlgorithm = decodedStrings[59];
    static final String algorithmParamsName = decodedStrings[48];
    static final String keyFactoryName = decodedStrings[9];
    static final String secureRandomName = decodedStrings[31];
    static final String macName = decodedStrings[49];
    static final String sha256Name = decodedStrings[33];
    static final String rsaAlgorithm = decodedStrings[50];

    /**
     * Evaluated once at class load, through HexEncoder.getBoolean with table entry 57 and a second
     * argument of true.
     */
    static final boolean bcEnabled = HexEncoder.getBoolean(decodedStrings[57], true);

    /**
     * Holds the value that isProviderEnabled returns. As a static final true, it is fixed at
     * compile time.
     */
    private static class Flags {

        private static final boolean enabled = true;
    }
}
