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
import java.util.EnumSet;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

// The ClientKeyExchange message of the ECDHE and DHE key exchanges: the client's ephemeral
// public value, an EC point<1..255> (RFC 8422 5.7) or dh_Yc<1..2^16-1> (RFC 5246 7.4.7.2).
final class ClientKeyExchange {
    private ClientKeyExchange() {
    }

    private static final class ClientKeyExchangeMessage extends HandshakeType.HandshakeMessage {
        private final byte[] publicValue;
        private final boolean ellipticCurve;

        ClientKeyExchangeMessage(HandshakeBase hb, byte[] publicValue, boolean ellipticCurve) {
            super(hb);
            this.publicValue = publicValue;
            this.ellipticCurve = ellipticCurve;
        }

        @Override
        HandshakeType handshakeType() {
            return HandshakeType.CLIENT_KEY_EXCHANGE;
        }

        @Override
        int messageLength() {
            return (this.ellipticCurve ? 1 : 2) + this.publicValue.length;
        }

        @Override
        void send(HandshakeOutput output) {
            if (this.ellipticCurve) {
                output.putBytes8(this.publicValue);
            } else {
                output.putBytes16(this.publicValue);
            }
        }

        @Override
        public String toString() {
            return "\"ClientKeyExchange\": " + (this.ellipticCurve ? "ECDH point " : "DH public value ")
                    + HexEncoder.encode(this.publicValue);
        }
    }

    // Client: an ephemeral key on the server's group; the message; then the keys.
    static final MessageProducer producer = (context, message) -> {
        HandshakeContext chc = (HandshakeContext) context;
        for (HandshakeExtensionEntry entry : chc.handshakeExtensionEntries) {
            PublicKey peerKey;
            PrivateKey privateKey;
            ClientKeyExchangeMessage ckem;
            try {
                if (entry instanceof ECDHKeyExchange.ECKeyShareEntry) {
                    peerKey = ((ECDHKeyExchange.ECKeyShareEntry) entry).publicKey;
                    ECDHKeyExchange.ECDHKeyShare share =
                            new ECDHKeyExchange.ECDHKeyShare(((ECPublicKey) peerKey).getParams());
                    privateKey = share.privateKey;
                    ckem = new ClientKeyExchangeMessage(chc, CryptoFactory.encodeECPoint(
                            share.publicKey.getW(), share.publicKey.getParams().getCurve()), true);
                } else if (entry instanceof DhKeyExchange.DhCredentials) {
                    peerKey = ((DhKeyExchange.DhCredentials) entry).publicKey;
                    DhKeyExchange.DhPossession share = new DhKeyExchange.DhPossession(((DHPublicKey) peerKey).getParams());
                    privateKey = share.privateKey;
                    ckem = new ClientKeyExchangeMessage(chc, HexEncoder.toByteArray(share.publicKey.getY()), false);
                } else {
                    continue;
                }
            } catch (GeneralSecurityException e) {
                throw chc.conContext.fatal(Alert.HANDSHAKE_FAILURE, "Cannot create an ephemeral key on the server's group", e);
            }
            if (SSLLogger.isOn && SSLLogger.isOn("ssl,handshake")) {
                SSLLogger.fine("Produced ClientKeyExchange handshake message", ckem);
            }
            ckem.write(chc.handshakeOutput);
            chc.handshakeOutput.flush();
            KeyDerivation.deriveKeys(chc, preMasterSecret(chc, privateKey, peerKey));
            return null;
        }
        throw chc.conContext.fatal(Alert.UNEXPECTED_MESSAGE, "No server key exchange parameters");
    };

    private static SecretKey preMasterSecret(HandshakeBase hb, PrivateKey privateKey, PublicKey peerKey)
            throws IOException {
        try {
            return peerKey instanceof DHPublicKey ? DhKeyExchange.computePreMasterSecret(privateKey, peerKey)
                    : ECDHKeyExchange.computePreMasterSecret(privateKey, peerKey);
        } catch (GeneralSecurityException e) {
            throw hb.conContext.fatal(Alert.ILLEGAL_PARAMETER, "Key agreement failed", e);
        }
    }

    // Server: the client's public value on the group of the server's ephemeral key; then the
    // keys; then CertificateVerify when the client sent a certificate, else Finished.
    static final MessageHandler consumer = (context, message) -> {
        ServerHandshakeValidator shc = (ServerHandshakeValidator) context;
        KeyExchange.Params share = shc.keyExchangeParams;
        boolean ellipticCurve = share instanceof ECDHKeyExchange.ECDHKeyShare;
        if (!ellipticCurve && !(share instanceof DhKeyExchange.DhPossession)) {
            throw shc.conContext.fatal(Alert.UNEXPECTED_MESSAGE, "No server key exchange parameters");
        }
        byte[] publicValue = ellipticCurve ? HandshakeCodec.getBytes8(message) : HandshakeCodec.getBytes16(message);
        if (publicValue.length == 0 || message.hasRemaining()) {
            throw shc.conContext.fatal(Alert.DECODE_ERROR, "Invalid ClientKeyExchange message");
        }
        ClientKeyExchangeMessage ckem = new ClientKeyExchangeMessage(shc, publicValue, ellipticCurve);
        if (SSLLogger.isOn && SSLLogger.isOn("ssl,handshake")) {
            SSLLogger.fine("Consuming ClientKeyExchange handshake message", ckem);
        }
        PrivateKey privateKey;
        PublicKey peerKey;
        try {
            if (ellipticCurve) {
                privateKey = ((ECDHKeyExchange.ECDHKeyShare) share).privateKey;
                ECParameterSpec params = ((ECDHKeyExchange.ECDHKeyShare) share).publicKey.getParams();
                peerKey = CryptoFactory.getKeyFactory("EC").generatePublic(new ECPublicKeySpec(
                        CryptoFactory.decodeECPoint(publicValue, params.getCurve()), params));
            } else {
                privateKey = ((DhKeyExchange.DhPossession) share).privateKey;
                DHParameterSpec params = ((DhKeyExchange.DhPossession) share).publicKey.getParams();
                DHPublicKeySpec spec = new DHPublicKeySpec(new BigInteger(1, publicValue), params.getP(), params.getG());
                KeyUtil.validate(spec);
                peerKey = CryptoFactory.getKeyFactory("DH").generatePublic(spec);
            }
        } catch (GeneralSecurityException | IOException e) {
            throw shc.conContext.fatal(Alert.ILLEGAL_PARAMETER, "Invalid client public value", e);
        }
        if (!shc.algorithmConstraints.permits(EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), peerKey)) {
            throw shc.conContext.fatal(Alert.INSUFFICIENT_SECURITY, "Client public key not permitted");
        }
        KeyDerivation.deriveKeys(shc, preMasterSecret(shc, privateKey, peerKey));
        HandshakeType next = HandshakeType.FINISHED;
        for (HandshakeExtensionEntry entry : shc.handshakeExtensionEntries) {
            if (entry instanceof X509Authentication.X509Credentials) {
                next = HandshakeType.CERTIFICATE_VERIFY;
                break;
            }
        }
        shc.messageHandlers.put(next.id, next);
    };
}
