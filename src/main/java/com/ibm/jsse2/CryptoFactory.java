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

    private static final String[] decodedStrings;

    static {
        // Two packed tables of masked chunks; the first uses key 17, the second key 113
        String[] strings = new String[73];
        int[] mask = {98, 11, 25, 124, 9, 35, 80};
        int count = unpack("", 29, 17, mask, strings, 0);
        unpack("", 17, 113, mask, strings, count);
        decodedStrings = strings;
    }

    private static Boolean cachedValue;

    private CryptoFactory() {
    }

    static boolean isSupported() {
        return true;
    }

    static boolean isNamedCurveSupported(String name) {
        // The key size follows a five-character prefix
        return ProviderTable.isKeySizeSupported(Integer.valueOf(Integer.parseInt(name.substring(5))));
    }

    static boolean isKeySizeSupported(Integer keySize) {
        return ProviderTable.isKeySizeSupported(keySize);
    }

    static String getProviderForKeySize(Integer keySize) {
        return ProviderTable.getProviderName(keySize);
    }

    static boolean isProviderEnabled() {
        return Flags.enabled;
    }

    static Cipher getCipher(String algorithm) throws NoSuchAlgorithmException {
        Cipher cipher;

        try {
            if (ProviderConfig.isEnabled()) {
                cipher = Cipher.getInstance(algorithm, ProviderConfig.getProvider());
            } else {
                cipher = Cipher.getInstance(algorithm);
            }
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(
                    decodedStrings[65] + ProviderConfig.getProvider() + decodedStrings[4] + algorithm + " ", e);
        } catch (NoSuchPaddingException e) {
            throw new NoSuchAlgorithmException(e);
        }

        if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[18])) {
            SSLLogger.fine(decodedStrings[26] + algorithm + decodedStrings[52]);
        }

        return cipher;
    }

    static Cipher getCipherDefault(String algorithm) throws NoSuchAlgorithmException {
        Cipher cipher;

        try {
            if (ProviderConfig.isEnabled()) {
                cipher = Cipher.getInstance(algorithm, ProviderConfig.getProvider());
            } else {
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

    private static KeyGenerator getKeyGeneratorFromProviders(String algorithm) {
        if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[18])) {
            SSLLogger.fine(decodedStrings[39] + algorithm + "");
        }

        KeyGenerator generator = null;
        Provider[] providers = Security.getProviders();
        int index = 0;

        while (index < providers.length) {
            String name = providers[index].getName();
            if (!decodedStrings[10].equalsIgnoreCase(name) && !decodedStrings[46]
                    .equalsIgnoreCase(name) && !decodedStrings[47]
                                .equalsIgnoreCase(name) &&
                            !decodedStrings[22].equalsIgnoreCase(name)) {
                ++index;
            } else {
                try {
                    return KeyGenerator.getInstance(algorithm, name);
                } catch (Exception e) {
                    ++index;
                }
            }
        }

        return generator;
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

    static KeyPairGenerator getKeyPairGeneratorForSize(String algorithm, int keySize)
            throws NoSuchAlgorithmException {
        String providerName = null;
        try {
            providerName = getProviderForKeySize(Integer.valueOf(keySize));
            return KeyPairGenerator.getInstance(algorithm, providerName);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(
                    decodedStrings[65] + providerName + decodedStrings[14] + algorithm + " ", e);
        }
    }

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
            throw new RuntimeException(
                    decodedStrings[65] + ProviderConfig.getProvider() + decodedStrings[3] + algorithm + " ", e);
        }

        if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[18])) {
            SSLLogger.fine(decodedStrings[53] + algorithm + decodedStrings[2] + factory.getProvider());
        }

        return factory;
    }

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

    static MessageDigest getPrimaryDigest() {
        return getMessageDigest(decodedStrings[7]);
    }

    static MessageDigest getSecondaryDigest() {
        return getMessageDigest(decodedStrings[36]);
    }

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
        if (key instanceof RSAPublicKey) {
            rsaKey = (RSAPublicKey)key;
            return new RSAPublicKeySpec(rsaKey.getModulus(), rsaKey.getPublicExponent());
        } else {
            KeyFactory factory = null;

            try {
                if (ProviderConfig.isEnabled()) {
                    factory = KeyFactory.getInstance(decodedStrings[32], ProviderConfig.getProvider());
                } else {
                    factory = KeyFactory.getInstance(decodedStrings[50]);
                }

                if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[18])) {
                    SSLLogger.fine(decodedStrings[19] + factory.getProvider());
                }

                return factory.getKeySpec(key, RSAPublicKeySpec.class);
            } catch (NoSuchProviderException e) {
                throw new RuntimeException(
                        decodedStrings[65] + ProviderConfig.getProvider() + decodedStrings[41], e);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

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
            SSLLogger.fine(decodedStrings[0] + random.getAlgorithm() + decodedStrings[2] + random
                    .getProvider());
        }

        return random;
    }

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
        int position = -1;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int offset = 0;
            do {
                chars[offset] = (char) (chars[offset] ^ (key ^ mask[offset % 7]));
                offset++;
            } while (offset < chars.length);
            out[index++] = new String(chars).intern();
            position += chunkLength;
            if (position >= packed.length()) {
                return index;
            }
            chunkLength = packed.charAt(position);
        }
    }

    private static class ProviderTable {

        private static Map<Integer, String> providersByKeySize;

        static {
            // Two packed tables of masked chunks; the first uses key 13, the second key 14
            String[] decodedStrings = new String[16];
            int[] mask = {36, 109, 25, 100, 84, 112, 123};
            int count = unpack("", 13, 13, mask, decodedStrings, 0);
            unpack("", 13, 14, mask, decodedStrings, count);

            providersByKeySize = new HashMap();
            Integer[] keySizes = new Integer[] {
            };
            KeyPairGenerator generator = null;

            for (int index = 0; index < keySizes.length; ++index) {
                String providerName = null;

                try {
                    if (ProviderConfig.isEnabled()) {
                        generator = KeyPairGenerator.getInstance(decodedStrings[14], ProviderConfig.getProvider());
                        generator.initialize(keySizes[index].intValue());
                        providerName = generator.getProvider().getName();
                    } else {
                        generator = KeyPairGenerator.getInstance(decodedStrings[0]);
                        generator.initialize(keySizes[index].intValue());
                        providerName = generator.getProvider().getName();
                    }
                } catch (NoSuchAlgorithmException e) {
                    throw new RuntimeException(decodedStrings[5], e);
                } catch (InvalidParameterException e) {
                    if (ProviderConfig.isEnabled()) {
                        providerName = null;
                    } else if (CryptoFactory.isProviderEnabled()) {
                        providerName = decodedStrings[8];
                    } else {
                        providerName = null;
                    }
                } catch (NoSuchProviderException e) {
                    providerName = null;
                } catch (RuntimeException e) {
                    if (System.getProperty(
                                decodedStrings[9]).contains(
                            decodedStrings[4])) {
                        if (e.getClass().getName().equals(decodedStrings[12])) {
                            if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[10])) {
                                SSLLogger.fine(decodedStrings[11] + keySizes[index]);
                            }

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

                providersByKeySize.put(keySizes[index], providerName);
            }

            providersByKeySize = Collections.unmodifiableMap(providersByKeySize);
        }

        static boolean isKeySizeSupported(Integer keySize) {
            return providersByKeySize.get(keySize) != null;
        }

        static String getProviderName(Integer keySize) {
            return providersByKeySize.get(keySize);
        }
    }

    static String lastProvider;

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

    static final boolean bcEnabled = HexEncoder.getBoolean(decodedStrings[57], true);

    private static class Flags {

        private static final boolean enabled = true;
    }
}
