/*
 * Wraps a java.security.Signature and, for one algorithm name from its string table, runs it in a
 * combined-digest mode. In that mode, updates go to two MessageDigest objects instead of the
 * signature. sign and verify then feed the 36-byte concatenation of both digests into the
 * signature as its only input. A digestsReset flag tracks whether the digests hold data, so the
 * init methods reset them only when needed. Key initialisation goes through the standard Signature
 * API or through SharedSecrets when a parameter spec is supplied.
 */
package com.ibm.jsse2;

import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

import jdk.internal.access.SharedSecrets;

final class TlsSignature {
    /**
     * True only when the constructor matched the combined-digest algorithm name; it decides
     * whether updates reach the digests or the signature.
     */
    boolean useDigests = false;
    private MessageDigest md5;
    private MessageDigest sha;
    /**
     * True while both digests are known to be empty; cleared by every update and set again after a
     * reset or after computeTlsDigest.
     */
    private boolean digestsReset;
    private Signature signature;
    private static final String[] STRINGS;

    // The messages are packed as length-prefixed segments in two blocks, each with its own XOR key.
    static {
        String[] decoded = new String[16];
        // Two packed blocks are decoded with different first-segment lengths and keys; the second
        // fills the table from the index the first returns.
        int count = unpack("r\035FS\016d\n\001\022SR\0020^ \036\024)\001\022SR\0020^ \036\024U\r-_;\032XU\031!Or\035[NC7B5\025]R\004d\\;\017\\\034\002d\020r\020QEOd[ \024BU\007!Yh[\035\001\022SR\0020^ \036\024U\r-_;\032XU\031!Or\014]H\013dJr7r\030UR\r+_r\031Q\034\n*B&\022UP\n>N6[RS\021dX;\034ZU\r#\013%\022@TC%\013 \032ZX\014)\013!\024AN\000!\006r\035FS\016d", 6, 87, decoded, 0);
        unpack("\005\002Q\000\022-D:GFO\013xU+GFU\0234\r=\024D\014\0279Y*\024@A\024=*n\027ZI\t9C+GCE\006xV \003\010R\0366S!\n\010S\020-E-\002\004\000\017*X8\016LE\rb\027\013\000(fe\0101C&5{a\"n\004IN\0217Cn\005M\000\0266^:\016IL\026\"R*GNO\rxD'\000FI\021?\027n\027]B\0231Tn\014MYSxG<\010^I\033=EtG\r=\024D\014\0279Y*\024@A\024=\n\035\016ON\036,B<\002\010\034\035\016ON\0266Pn\014MY_5B=\023\010N\020,\027,\002\010N\n4[", 20, 75, decoded, count);
        STRINGS = decoded;
    }

    /**
     * Returns the next free index in out, so calls can be chained to fill one table.
     */
    private static int unpack(String packed, int segmentLength, int key, String[] out, int outIndex) {
        int offset = 0;

        while (true) {
            out[outIndex++] = unmask(packed.substring(offset, offset + segmentLength).toCharArray(), key);
            offset += segmentLength;
            if (offset >= packed.length()) {
                return outIndex;
            }
            segmentLength = packed.charAt(offset);
            offset++;
        }
    }

    private static String unmask(char[] chars, int key) {
        int[] mask = {5, 44, 99, 107, 52, 19, 124};
        int index = 0;

        do {
            chars[index] = (char) (chars[index] ^ (key ^ mask[index % 7]));
            index++;
        } while (index < chars.length);

        return new String(chars).intern();
    }

    TlsSignature(String algorithm) throws NoSuchAlgorithmException {
        // The signature object is obtained for every algorithm, including the combined-digest one.
        this.signature = CryptoFactory.getSignature(algorithm);

        // Only this one table entry enables digest mode; any other algorithm name signs its input
        // directly.
        if (algorithm.equals(STRINGS[10])) {
            this.useDigests = true;
            this.md5 = CryptoFactory.getPrimaryDigest();
            this.sha = CryptoFactory.getSecondaryDigest();
            this.digestsReset = true;
        }
    }

    /**
     * Swaps in caller-supplied digests without touching digestsReset, so a later init may skip
     * resetting digests that already hold data.
     */
    void setDigests(MessageDigest md5, MessageDigest sha) {
        this.md5 = md5;
        this.sha = sha;
    }

    private void resetDigests() {
        // Skipped when nothing has been added since the last reset or digest computation, avoiding
        // redundant resets.
        if (!this.digestsReset) {
            this.md5.reset();
            this.sha.reset();
            this.digestsReset = true;
        }
    }

    void initVerify(PublicKey key) throws InvalidKeyException {

        // The digests are not reset here, unlike the signing inits.
        this.signature.initVerify(key);

        // The cheap global flag is checked before the per-category lookup, so nothing is looked up
        // or built when logging is off.
        if (SSLLogger.isOn) {
            if (SSLLogger.isOn(STRINGS[8])) {
                SSLLogger.finest(STRINGS[4] + key.getAlgorithm() + STRINGS[12] + this.signature.getProvider());
            }
        }
    }

    void initVerifyWithSpec(PublicKey key, AlgorithmParameterSpec spec)
        throws ProviderException, InvalidAlgorithmParameterException, InvalidKeyException {
        // Initialises with key and parameters in one step through the SharedSecrets access object,
        // with no logging or rewrapping.
        SharedSecrets.getJavaSecuritySignatureAccess().initVerify(this.signature, key, spec);
    }

    void initSign(PrivateKey key) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException(STRINGS[7]);
        }

        // Resetting here keeps bytes hashed before this init out of the new signature.
        if (this.useDigests) {
            resetDigests();
        }

        // Provider failures are rethrown naming the algorithm and the provider.
        try {
            this.signature.initSign(key);

            if (SSLLogger.isOn) {
                if (SSLLogger.isOn(STRINGS[13])) {
                    SSLLogger.finest(STRINGS[2] + key.getAlgorithm() + STRINGS[3] + this.signature.getProvider());
                }
            }
        } catch (ProviderException e) {
            // The new exception names the signature algorithm and its provider and keeps the
            // original as the cause.
            throw new ProviderException(STRINGS[1] + this.signature.getAlgorithm() + STRINGS[0]
                + this.signature.getProvider().getName() + STRINGS[11], e);
        }

    }

    void initSignWithRandom(PrivateKey key, SecureRandom random) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException(STRINGS[7]);
        }

        if (this.useDigests) {
            resetDigests();
        }

        // Provider failures are rethrown naming the algorithm and the provider.
        try {
            this.signature.initSign(key, random);

            if (SSLLogger.isOn) {
                if (SSLLogger.isOn(STRINGS[8])) {
                    SSLLogger.finest(STRINGS[4] + key.getAlgorithm() + STRINGS[9] + this.signature.getProvider());
                }
            }
        } catch (ProviderException e) {
            throw new ProviderException(STRINGS[14] + this.signature.getAlgorithm() + STRINGS[6]
                + this.signature.getProvider().getName() + STRINGS[5], e);
        }

    }

    void initSignWithSpec(PrivateKey key, AlgorithmParameterSpec spec, SecureRandom random)
        throws ProviderException, InvalidAlgorithmParameterException, InvalidKeyException {
        if (key == null) {
            // The null-key message comes from a different table entry than the other init methods.
            throw new InvalidKeyException(STRINGS[15]);
        }

        if (this.useDigests) {
            resetDigests();
        }

        SharedSecrets.getJavaSecuritySignatureAccess().initSign(this.signature, key, spec, random);
    }

    void updateByte(byte value) throws SignatureException {

        if (this.useDigests) {
            // Any update marks the digests as holding data, so the next init will reset them.
            this.digestsReset = false;
            this.md5.update(value);
            this.sha.update(value);
        } else {
            this.signature.update(value);
        }

    }

    /**
     * Passes the whole array to updateRange, so it follows the same digest-mode rule.
     */
    void updateBytes(byte[] bytes) throws SignatureException {
        updateRange(bytes, 0, bytes.length);
    }

    void updateRange(byte[] bytes, int offset, int length) throws SignatureException {

        if (this.useDigests) {
            this.digestsReset = false;
            this.md5.update(bytes, offset, length);
            this.sha.update(bytes, offset, length);
        } else {
            this.signature.update(bytes, offset, length);
        }

    }

    private byte[] computeTlsDigest() throws DigestException {
        byte[] digest;

        if (this.useDigests) {
            // 16 bytes from the primary digest, then 20 from the secondary, give 36; a digest
            // whose output exceeds its slot raises DigestException.
            digest = new byte[36];
            this.md5.digest(digest, 0, 16);
            this.sha.digest(digest, 16, 20);
            // MessageDigest.digest with an output buffer also resets the digest, so the flag can
            // be set again without an explicit reset.
            this.digestsReset = true;
            return digest;
        }
        // Only reached outside digest mode; every caller checks useDigests first, so null is never
        // passed to the signature.
        return null;
    }

    byte[] sign() throws SignatureException {
        if (this.useDigests) {
            try {
                // Digest failures are turned into SignatureException with the original as cause,
                // so callers handle one exception type.
                this.signature.update(computeTlsDigest());
            } catch (GeneralSecurityException generalSecurityException) {
                SignatureException signatureException = new SignatureException();
                signatureException.initCause(generalSecurityException);
                throw signatureException;
            }
        }

        return this.signature.sign();
    }

    boolean verify(byte[] signatureBytes) throws SignatureException {
        if (this.useDigests) {
            try {
                this.signature.update(computeTlsDigest());
            } catch (GeneralSecurityException generalSecurityException) {
                SignatureException signatureException = new SignatureException();
                signatureException.initCause(generalSecurityException);
                throw signatureException;
            }

        }

        // Verifies over the whole array starting at 0; verifyRange takes an explicit offset and
        // length.
        return this.signature.verify(signatureBytes, 0, signatureBytes.length);
    }

    boolean verifyRange(byte[] signatureBytes, int offset, int length) throws SignatureException {
        if (this.useDigests) {
            try {
                this.signature.update(computeTlsDigest());
            } catch (GeneralSecurityException generalSecurityException) {
                SignatureException signatureException = new SignatureException();
                signatureException.initCause(generalSecurityException);
                throw signatureException;
            }
        }

        return this.signature.verify(signatureBytes, offset, length);
    }

    Signature getSignature() {
        // Updates made directly on the returned object bypass digest mode and the digestsReset
        // tracking.
        return this.signature;
    }

    Provider getProvider() {
        return this.signature.getProvider();
    }

    void setParameter(AlgorithmParameterSpec algorithmParameterSpec) throws InvalidAlgorithmParameterException {
        // Passed straight to the wrapped signature; digest mode is unaffected.
        this.signature.setParameter(algorithmParameterSpec);
    }
}
