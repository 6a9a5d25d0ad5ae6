/*
 * Sends and receives the client's ephemeral public value, then turns the agreement into a
 * premaster secret. The client producer takes the server's parameters from the first usable EC or
 * DH entry, makes a matching key pair, sends the public part and derives keys. The server consumer
 * decodes the client value on the curve or group of its own ephemeral key, checks it, derives keys
 * with the same preMasterSecret routine, and arms the next expected message.
 */
package com.ibm.jsse2;

import com.ibm.security.util.KeyUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.security.CryptoPrimitive;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.EnumSet;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

// The ClientKeyExchange message of the ECDHE and DHE key exchanges: the client's ephemeral
// public value, an EC point<1..255> (RFC 8422 5.7) or dh_Yc<1..2^16-1> (RFC 5246 7.4.7.2).
final class ClientKeyExchange {
    private ClientKeyExchange() {
    }

    // Client: an ephemeral key on the server's group; the message; then the keys.
    static final MessageProducer producer = (context, message) -> {
        HandshakeContext chc = (HandshakeContext) context;
        // Entries of other kinds are skipped; only the first EC or DH entry is used, and the
        // method returns after it.
        for (HandshakeExtensionEntry entry : chc.handshakeExtensionEntries) {
            PublicKey peerKey;
            PrivateKey privateKey;
            HandshakeOutput body = new HandshakeOutput(null);
            try {
                if (entry instanceof ECDHKeyExchange.ECKeyShareEntry) {
                    peerKey = ((ECDHKeyExchange.ECKeyShareEntry) entry).publicKey;
                    ECDHKeyExchange.ECDHKeyShare share =
                            new ECDHKeyExchange.ECDHKeyShare(((ECPublicKey) peerKey).getParams());
                    privateKey = share.privateKey;
                    // EC points go in an 8-bit length vector, DH values in a 16-bit one, matching
                    // what the consumer reads.
                    body.putBytes8(CryptoFactory.encodeECPoint(share.publicKey.getW(),
                            share.publicKey.getParams().getCurve()));
                } else if (entry instanceof DhKeyExchange.DhCredentials) {
                    peerKey = ((DhKeyExchange.DhCredentials) entry).publicKey;
                    DhKeyExchange.DhPossession share = new DhKeyExchange.DhPossession(((DHPublicKey) peerKey).getParams());
                    privateKey = share.privateKey;
                    body.putBytes16(HexEncoder.toByteArray(share.publicKey.getY()));
                } else {
                    continue;
                }
            } catch (GeneralSecurityException e) {
                throw chc.conContext.fatal(Alert.HANDSHAKE_FAILURE, "Cannot create an ephemeral key on the server's group", e);
            }
            // The message is written before keys are derived from the local private key and the
            // server's public key.
            ClientHello.send(chc, HandshakeType.CLIENT_KEY_EXCHANGE, body);
            KeyDerivation.deriveKeys(chc, preMasterSecret(chc, privateKey, peerKey));
            return null;
        }
        // Reached only when no entry was an EC or DH parameter set.
        throw chc.conContext.fatal(Alert.UNEXPECTED_MESSAGE, "No server key exchange parameters");
    };

    // The agreed value: for DH with its leading zero bytes stripped (RFC 5246 8.1.2), for ECDH
    // the x-coordinate of the shared point at full field length (RFC 8422 5.10).
    private static SecretKey preMasterSecret(HandshakeBase hb, PrivateKey privateKey, PublicKey peerKey)
            throws IOException {
        boolean dh = peerKey instanceof DHPublicKey;
        try {
            KeyAgreement agreement = CryptoFactory.getKeyAgreement(dh ? "DH" : "ECDH");
            agreement.init(privateKey);
            agreement.doPhase(peerKey, true);
            byte[] secret = agreement.generateSecret();
            int start = 0;
            // Only DH strips leading zeros, and at least one byte is kept: 00 00 7A becomes 7A,
            // and an all-zero secret leaves a single 00.
            while (dh && start < secret.length - 1 && secret[start] == 0) {
                start++;
            }
            SecretKey key = new SecretKeySpec(secret, start, secret.length - start, "TlsPremasterSecret");
            // SecretKeySpec keeps its own copy, so the raw array can be zeroed.
            Arrays.fill(secret, (byte) 0);
            return key;
        } catch (GeneralSecurityException e) {
            throw hb.conContext.fatal(Alert.ILLEGAL_PARAMETER, "Key agreement failed", e);
        }
    }

    // Server: the client's public value on the group of the server's ephemeral key; then the
    // keys; then CertificateVerify when the client sent a certificate, else Finished.
    static final MessageHandler consumer = (context, message) -> {
        ServerHandshakeValidator shc = (ServerHandshakeValidator) context;
        // Holds the ephemeral key made for ServerKeyExchange; its type decides how the client
        // value is read.
        KeyExchange.Params share = shc.keyExchangeParams;
        boolean ellipticCurve = share instanceof ECDHKeyExchange.ECDHKeyShare;
        if (!ellipticCurve && !(share instanceof DhKeyExchange.DhPossession)) {
            throw shc.conContext.fatal(Alert.UNEXPECTED_MESSAGE, "No server key exchange parameters");
        }
        byte[] publicValue = ellipticCurve ? HandshakeCodec.getBytes8(message) : HandshakeCodec.getBytes16(message);
        // An empty value or any trailing byte is a decoding error.
        if (publicValue.length == 0 || message.hasRemaining()) {
            throw shc.conContext.fatal(Alert.DECODE_ERROR, "Invalid ClientKeyExchange message");
        }
        PrivateKey privateKey;
        PublicKey peerKey;
        try {
            if (ellipticCurve) {
                privateKey = ((ECDHKeyExchange.ECDHKeyShare) share).privateKey;
                ECParameterSpec params = ((ECDHKeyExchange.ECDHKeyShare) share).publicKey.getParams();
                // The point is decoded on the server key's curve, so a point meant for another
                // curve fails here.
                peerKey = CryptoFactory.getKeyFactory("EC").generatePublic(new ECPublicKeySpec(
                        CryptoFactory.decodeECPoint(publicValue, params.getCurve()), params));
            } else {
                privateKey = ((DhKeyExchange.DhPossession) share).privateKey;
                DHParameterSpec params = ((DhKeyExchange.DhPossession) share).publicKey.getParams();
                // The value is read as unsigned and checked against the server's p and g before a
                // key is built.
                DHPublicKeySpec spec = new DHPublicKeySpec(new BigInteger(1, publicValue), params.getP(), params.getG());
                KeyUtil.validate(spec);
                peerKey = CryptoFactory.getKeyFactory("DH").generatePublic(spec);
            }
        } catch (GeneralSecurityException | IOException e) {
            throw shc.conContext.fatal(Alert.ILLEGAL_PARAMETER, "Invalid client public value", e);
        }
        // Even a well-formed key must pass the configured algorithm constraints for key agreement.
        if (!shc.algorithmConstraints.permits(EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), peerKey)) {
            throw shc.conContext.fatal(Alert.INSUFFICIENT_SECURITY, "Client public key not permitted");
        }
        // Keys are derived before the next expected message is set, so CertificateVerify or
        // Finished can be checked against them.
        KeyDerivation.deriveKeys(shc, preMasterSecret(shc, privateKey, peerKey));
        HandshakeType next = X509Authentication.credentials(shc) != null
                ? HandshakeType.CERTIFICATE_VERIFY : HandshakeType.FINISHED;
        shc.messageHandlers.put(next.id, next);
    };
}
