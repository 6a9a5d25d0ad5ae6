/*
 * Derives the TLS secrets from state held in the handshake object: its session, transcript, random
 * values, cipher suite and protocol. deriveKeys turns the pre-master secret into the master
 * secret, stores it in the handshake and session, and builds the read and write Connection objects
 * from the key block. verifyData depends on masterSecret, so it may only run after deriveKeys.
 * Both go through prf, which picks the hash construction from the negotiated protocol, and prf
 * builds on pHash.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

// The TLS pseudo-random function and what it derives: the master secret, the key
// block of the record ciphers and the verify_data of the Finished messages
// (RFC 2246 section 5, RFC 5246 sections 5, 6.3, 7.4.9 and 8.1, RFC 7627).
final class KeyDerivation {
    private KeyDerivation() {
    }

    // Derives the master secret from the pre-master secret, then the read and write
    // ciphers; the ChangeCipherSpec messages take them into use.
    static void deriveKeys(HandshakeBase hb, SecretKey preMasterSecret) throws IOException {
        byte[] preMaster = preMasterSecret.getEncoded();
        byte[] master;
        // With the extended master secret, a hash of the handshake transcript replaces the two
        // random values as the seed, which binds the 48-byte master secret to this handshake.
        if (hb.handshakeSession.extendedMasterSecret) {
            byte[] sessionHash = transcriptHash(hb, hb.transcript.toByteArray(true));
            master = prf(hb, preMaster, "extended master secret", sessionHash, 48);
        } else {
            master = prf(hb, preMaster, "master secret",
                    concat(hb.clientRandom.randomBytes, hb.serverRandom.randomBytes), 48);
        }
        // Clears this copy of the pre-master bytes once it has been used.
        Arrays.fill(preMaster, (byte) 0);
        hb.masterSecret = new SecretKeySpec(master, "TlsMasterSecret");
        hb.handshakeSession.setMasterSecret(hb.masterSecret);

        CipherSuiteUtil suite = hb.cipherSuite;
        int macSize = suite.macSize;
        // The seed puts the server random first, the reverse of the master secret. The length
        // covers both sides: a suite with a 20-byte MAC, a 16-byte key and no fixed IV needs
        // 2*(20+16+0) = 72 bytes.
        byte[] block = prf(hb, master, "key expansion",
                concat(hb.serverRandom.randomBytes, hb.clientRandom.randomBytes),
                2 * (macSize + suite.keySize + suite.fixedIvSize));
        // Slices are taken in the order client MAC, server MAC, client key, server key, client IV,
        // server IV; each copyOfRange advances offset past its slice.
        int offset = 0;
        byte[] clientMac = Arrays.copyOfRange(block, offset, offset += macSize);
        byte[] serverMac = Arrays.copyOfRange(block, offset, offset += macSize);
        byte[] clientKey = Arrays.copyOfRange(block, offset, offset += suite.keySize);
        byte[] serverKey = Arrays.copyOfRange(block, offset, offset += suite.keySize);
        byte[] clientIv = Arrays.copyOfRange(block, offset, offset += suite.fixedIvSize);
        byte[] serverIv = Arrays.copyOfRange(block, offset, offset + suite.fixedIvSize);
        // The slices are copies, so the block can be wiped.
        Arrays.fill(block, (byte) 0);

        Connection client;
        Connection server;
        try {
            // A suite without a MAC passes null rather than an empty key, since SecretKeySpec
            // rejects an empty key.
            client = Connection.create(hb.negotiatedProtocol, suite, hb.protocolConfig.useClientMode,
                    new SecretKeySpec(clientKey, "AES"), clientIv,
                    macSize == 0 ? null : new SecretKeySpec(clientMac, suite.macAlgorithm));
            server = Connection.create(hb.negotiatedProtocol, suite, !hb.protocolConfig.useClientMode,
                    new SecretKeySpec(serverKey, "AES"), serverIv,
                    macSize == 0 ? null : new SecretKeySpec(serverMac, suite.macAlgorithm));
        } catch (GeneralSecurityException e) {
            throw hb.conContext.fatal(Alert.INTERNAL_ERROR, "Cannot create the record ciphers", e);
        }
        // Each side writes with its own keys and reads with its peer's, so client and server swap
        // them.
        hb.writeConnection = hb.protocolConfig.useClientMode ? client : server;
        hb.readConnection = hb.protocolConfig.useClientMode ? server : client;
        if (SSLLogger.isOn && SSLLogger.isOn("ssl,handshake")) {
            SSLLogger.fine("Derived the record keys of " + suite.name
                    + (hb.handshakeSession.extendedMasterSecret ? " from an extended master secret" : ""));
        }
    }

    // The verify_data of a Finished message over the given handshake messages.
    static byte[] verifyData(HandshakeBase hb, boolean fromClient, byte[] messages) throws IOException {
        byte[] master = hb.masterSecret.getEncoded();
        // verify_data is 12 bytes; the label names the side that sends the Finished message.
        return prf(hb, master, fromClient ? "client finished" : "server finished",
                transcriptHash(hb, messages), 12);
    }

    // MD5 || SHA-1 before TLS 1.2, the suite's PRF hash in TLS 1.2.
    private static byte[] transcriptHash(HandshakeBase hb, byte[] messages) {
        if (hb.negotiatedProtocol.usesSignatureSchemes()) {
            return CryptoFactory.getMessageDigest(hb.cipherSuite.prfHash).digest(messages);
        }
        // 16 MD5 bytes followed by 20 SHA-1 bytes, 36 in all.
        return concat(CryptoFactory.getMessageDigest("MD5").digest(messages),
                CryptoFactory.getMessageDigest("SHA-1").digest(messages));
    }

    // PRF(secret, label, seed): P_MD5 xor P_SHA1 over the two halves of the secret
    // before TLS 1.2, P_<hash> of the suite in TLS 1.2.
    static byte[] prf(HandshakeBase hb, byte[] secret, String label, byte[] seed, int length)
            throws IOException {
        byte[] labelSeed = concat(label.getBytes(StandardCharsets.US_ASCII), seed);
        try {
            if (hb.negotiatedProtocol.usesSignatureSchemes()) {
                // A hash name such as "SHA-256" becomes the MAC name "HmacSHA256".
                String hash = hb.cipherSuite.prfHash.replace("-", "");
                return pHash("Hmac" + hash, secret, labelSeed, length);
            }
            // The halves round up, so with an odd length they share the middle byte: for 47 bytes,
            // MD5 gets bytes 0..23 and SHA-1 gets bytes 23..46; for 48 bytes each gets 24.
            int half = (secret.length + 1) / 2;
            byte[] md5 = pHash("HmacMD5", Arrays.copyOfRange(secret, 0, half), labelSeed, length);
            byte[] sha1 = pHash("HmacSHA1", Arrays.copyOfRange(secret, secret.length - half, secret.length),
                    labelSeed, length);
            // Both outputs are exactly length bytes long, so the XOR covers every byte.
            for (int i = 0; i < length; i++) {
                md5[i] ^= sha1[i];
            }
            return md5;
        } catch (GeneralSecurityException e) {
            throw hb.conContext.fatal(Alert.INTERNAL_ERROR, "Cannot compute the TLS PRF", e);
        }
    }

    // P_hash(secret, seed) = HMAC(secret, A(1) + seed) + HMAC(secret, A(2) + seed) + ...,
    // A(0) = seed, A(i) = HMAC(secret, A(i-1)).
    private static byte[] pHash(String algorithm, byte[] secret, byte[] seed, int length)
            throws GeneralSecurityException {
        Mac mac = CryptoFactory.getMac(algorithm);
        mac.init(new SecretKeySpec(secret, algorithm));
        byte[] output = new byte[length];
        byte[] a = seed;
        // Each round computes A(i) from A(i-1), then HMAC(A(i) + seed). doFinal resets the Mac
        // between the two steps. With SHA-256 (32 bytes) and a length of 104, four rounds run and
        // the last contributes 8 bytes.
        for (int offset = 0; offset < length; ) {
            a = mac.doFinal(a);
            mac.update(a);
            byte[] chunk = mac.doFinal(seed);
            int n = Math.min(chunk.length, length - offset);
            System.arraycopy(chunk, 0, output, offset, n);
            offset += n;
        }
        return output;
    }

    static byte[] concat(byte[] first, byte[] second) {
        // Returns a new array holding first followed by second; neither input is changed.
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
