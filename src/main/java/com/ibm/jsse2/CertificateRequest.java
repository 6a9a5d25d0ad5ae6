/*
 * Lets a server ask the client for a certificate and lets the client pick one. The producer writes
 * fixed certificate types, its own signature schemes under TLS 1.2, and the subject names of the
 * trust manager's accepted issuers. The consumer parses these, narrows the key types to those the
 * shared schemes can sign, and asks the key manager for a chain and key, kept as an
 * X509Possession.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.X509KeyManager;
import javax.security.auth.x500.X500Principal;

// The CertificateRequest handshake message (RFC 5246 7.4.4, RFC 4346 7.4.4): the
// certificate types rsa_sign and ecdsa_sign, the signature schemes (TLS 1.2) and the
// names of the CAs the trust manager accepts.
final class CertificateRequest {
    /**
     * Wire codes of the rsa_sign and ecdsa_sign certificate types.
     */
    private static final int RSA_SIGN = 1;
    private static final int ECDSA_SIGN = 64;

    private CertificateRequest() {
    }

    static final MessageProducer producer = (context, message) -> {
        ServerHandshakeValidator shc = (ServerHandshakeValidator) context;
        HandshakeOutput body = new HandshakeOutput(null);
        body.putBytes8(new byte[] {RSA_SIGN, ECDSA_SIGN});
        if (shc.negotiatedProtocol.usesSignatureSchemes()) {
            List<Integer> ids = new ArrayList<>();
            for (SignatureScheme scheme : shc.localSignatureSchemes) {
                ids.add(scheme.id);
            }
            // TLS 1.2 adds the supported signature scheme list between the types and the authority
            // names.
            body.writeBytes(ClientHello.ids(ids));
        }
        HandshakeOutput authorities = new HandshakeOutput(null);
        // Without a trust manager the authority list is sent empty; otherwise it holds one DER
        // subject name per accepted issuer, each with a 16-bit length.
        if (shc.context.trustManager != null) {
            for (X509Certificate issuer : shc.context.trustManager.getAcceptedIssuers()) {
                authorities.putBytes16(issuer.getSubjectX500Principal().getEncoded());
            }
        }
        body.putBytes16(authorities.toByteArray());
        ClientHello.send(shc, HandshakeType.CERTIFICATE_REQUEST, body);
        return null;
    };

    // Client side: chooses the certificate key to answer with (none when the key
    // manager has no fitting one).
    static final MessageHandler consumer = (context, message) -> {
        HandshakeContext chc = (HandshakeContext) context;
        byte[] types = HandshakeCodec.getBytes8(message);
        List<SignatureScheme> schemes = null;
        if (chc.negotiatedProtocol.usesSignatureSchemes()) {
            schemes = ClientHello.readSchemes(message);
            // The session gets the server's list before that list is narrowed to schemes this side
            // also supports.
            chc.handshakeSession.setPeerSignatureSchemes(schemes);
            schemes.retainAll(chc.localSignatureSchemes);
            chc.peerSignatureSchemes = schemes;
        }
        ByteBuffer names = ByteBuffer.wrap(HandshakeCodec.getBytes16(message));
        if (message.hasRemaining()) {
            throw chc.conContext.fatal(Alert.DECODE_ERROR, "Malformed CertificateRequest message");
        }
        List<X500Principal> issuers = new ArrayList<>();
        while (names.hasRemaining()) {
            byte[] name = HandshakeCodec.getBytes16(names);
            try {
                issuers.add(new X500Principal(name));
            } catch (IllegalArgumentException e) {
                throw chc.conContext.fatal(Alert.DECODE_ERROR, "Malformed certificate authority name", e);
            }
        }
        List<String> keyTypes = new ArrayList<>();
        // Example: types {1, 64} with only RSA schemes in common give keyTypes ["RSA"]; unknown
        // type codes are dropped and duplicates are kept once.
        for (byte type : types) {
            String keyType = type == RSA_SIGN ? "RSA" : type == ECDSA_SIGN ? "EC" : null;
            // TLS 1.2: only a key that one of the server's signature schemes fits
            boolean signable = schemes == null;
            for (int i = 0; !signable && i < schemes.size(); i++) {
                signable = schemes.get(i).keyAlgorithm.equals(keyType);
            }
            if (keyType != null && signable && !keyTypes.contains(keyType)) {
                keyTypes.add(keyType);
            }
        }
        // Set before the key choice, so it holds even when no key fits.
        chc.certificateRequested = true;

        X509KeyManager keyManager = chc.context.keyManager;
        // No usable key type means no alias at all, and an empty issuer list is passed to the key
        // manager as null.
        String alias = keyTypes.isEmpty() ? null : keyManager.chooseClientAlias(keyTypes.toArray(new String[0]),
                issuers.isEmpty() ? null : issuers.toArray(new X500Principal[0]), chc.conContext.transport);
        PrivateKey key = alias == null ? null : keyManager.getPrivateKey(alias);
        X509Certificate[] chain = alias == null ? null : keyManager.getCertificateChain(alias);
        // A key without a non-empty chain counts as no key.
        if (key != null && chain != null && chain.length != 0) {
            chc.handshakeExtensions.add(new X509Authentication.X509Possession(key, chain));
        } else if (SSLLogger.isOn && SSLLogger.isOn("ssl,handshake")) {
            SSLLogger.fine("No client certificate for key types " + keyTypes);
        }
    };
}
