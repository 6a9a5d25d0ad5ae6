/*
 * Signs or verifies with a raw RSA Signature over the concatenated outputs of two digests that are
 * fed every update in parallel. Init resets both digests, each update feeds both, and sign or
 * verify finishes them, first digest then second, into the raw signature.
 */
package com.ibm.jsse2;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

// The RSA signature of TLS 1.0 and 1.1 ServerKeyExchange messages (RFC 2246 7.4.3):
// PKCS #1 v1.5 over the MD5 and SHA-1 hashes of the data, without a DigestInfo.
// Registered as Signature "TlsRsaSig", the name DhKeyExchangeMessages asks for.
public final class TlsRsaSignature extends SignatureSpi {
    private final MessageDigest md5;
    private final MessageDigest sha;
    private final Signature rawSignature;

    public TlsRsaSignature() throws NoSuchAlgorithmException {
        this.md5 = CryptoFactory.getPrimaryDigest();
        this.sha = CryptoFactory.getSecondaryDigest();
        // NONEwithRSA applies PKCS #1 padding to the given bytes without hashing or wrapping them,
        // which is what the concatenated digests need.
        this.rawSignature = CryptoFactory.getSignature("NONEwithRSA");
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        this.rawSignature.initVerify(publicKey);
        // Resetting drops data left from an unfinished earlier use, so the digests cover only what
        // follows this init.
        this.md5.reset();
        this.sha.reset();
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        this.rawSignature.initSign(privateKey);
        this.md5.reset();
        this.sha.reset();
    }

    @Override
    protected void engineUpdate(byte b) {
        this.md5.update(b);
        this.sha.update(b);
    }

    @Override
    protected void engineUpdate(byte[] bytes, int offset, int length) {
        this.md5.update(bytes, offset, length);
        this.sha.update(bytes, offset, length);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        // Order matters: the first digest's output precedes the second's, 16 + 20 = 36 bytes for
        // MD5 and SHA-1; digest() also resets each digest for the next message.
        this.rawSignature.update(this.md5.digest());
        this.rawSignature.update(this.sha.digest());
        return this.rawSignature.sign();
    }

    @Override
    protected boolean engineVerify(byte[] signature) throws SignatureException {
        this.rawSignature.update(this.md5.digest());
        this.rawSignature.update(this.sha.digest());
        return this.rawSignature.verify(signature);
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) {
        // The scheme takes no parameters, so both parameter calls refuse.
        throw new InvalidParameterException("No parameters");
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) {
        throw new InvalidParameterException("No parameters");
    }
}
