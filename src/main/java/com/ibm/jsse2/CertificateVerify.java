/*
 * Signs and checks the CertificateVerify message. The client producer signs the transcript with
 * the private key of its X509Possession, choosing a scheme from the list that the
 * CertificateRequest consumer narrowed. The server consumer checks the signature with the public
 * key of the peer's X509Credentials, then registers Finished. legacySignature serves both sides
 * before TLS 1.2.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Map;

// The CertificateVerify message (RFC 5246 7.4.8): the client's signature over the handshake
// messages so far. TLS 1.2 names its signature scheme; before it, RSA keys sign the MD5 and
// SHA-1 hashes together and EC keys sign with SHA-1.
final class CertificateVerify {
    private CertificateVerify() {
    }

    // The signature of versions before TLS 1.2, for the key's algorithm.
    private static TlsSignature legacySignature(Key key) throws GeneralSecurityException {
        // The signature is initialised for verifying when given a public key and for signing
        // otherwise; a key of any algorithm but RSA or EC is refused.
        TlsSignature signature;
        if ("RSA".equals(key.getAlgorithm())) {
            signature = new TlsSignature("NONEwithRSA");
        } else if ("EC".equals(key.getAlgorithm())) {
            signature = new TlsSignature("SHA1withECDSA");
        } else {
            throw new GeneralSecurityException("Unsupported key algorithm: " + key.getAlgorithm());
        }
        if (key instanceof PublicKey) {
            signature.initVerify((PublicKey) key);
        } else {
            signature.initSign((PrivateKey) key);
        }
        return signature;
    }

    // Client: signs with the key of the certificate it sent, if any.
    static final MessageProducer producer = (context, message) -> {
        HandshakeBase chc = (HandshakeBase) context;
        X509Authentication.X509Possession possession = X509Authentication.possession(chc);
        // No client certificate was chosen, so nothing is sent.
        if (possession == null) {
            return null;
        }
        HandshakeOutput body = new HandshakeOutput(null);
        TlsSignature signer;
        if (chc.negotiatedProtocol.usesSignatureSchemes()) {
            // The scheme comes from peerSignatureSchemes, which the CertificateRequest consumer
            // narrowed to schemes both sides support.
            Map.Entry<SignatureScheme, TlsSignature> entry = SignatureScheme.selectSigner(chc.algorithmConstraints,
                    chc.peerSignatureSchemes, possession, chc.negotiatedProtocol);
            if (entry == null) {
                throw chc.conContext.fatal(Alert.HANDSHAKE_FAILURE, "No signature scheme of the server's for the "
                        + possession.privateKey.getAlgorithm() + " key");
            }
            // TLS 1.2 puts the two-byte scheme id ahead of the signature, which has a 16-bit
            // length.
            body.putInt16(entry.getKey().id);
            signer = entry.getValue();
        } else {
            try {
                signer = legacySignature(possession.privateKey);
            } catch (GeneralSecurityException e) {
                throw chc.conContext.fatal(Alert.HANDSHAKE_FAILURE, "Cannot sign CertificateVerify", e);
            }
        }
        // A signing failure here, like a failed signer setup above, ends the handshake with
        // handshake_failure.
        try {
            signer.updateBytes(chc.transcript.toByteArray(true));
            body.putBytes16(signer.sign());
        } catch (SignatureException e) {
            throw chc.conContext.fatal(Alert.HANDSHAKE_FAILURE, "Cannot sign CertificateVerify", e);
        }
        ClientHello.send(chc, HandshakeType.CERTIFICATE_VERIFY, body);
        return null;
    };

    // Server: verifies the signature with the client certificate's key, over the transcript
    // without this message; then Finished.
    static final MessageHandler consumer = (context, message) -> {
        HandshakeBase shc = (HandshakeBase) context;
        X509Authentication.X509Credentials credentials = X509Authentication.credentials(shc);
        // A CertificateVerify with no client key recorded cannot be checked, so it is refused as
        // unexpected.
        if (credentials == null) {
            throw shc.conContext.fatal(Alert.UNEXPECTED_MESSAGE, "Unexpected CertificateVerify handshake message");
        }
        SignatureScheme scheme = null;
        if (shc.negotiatedProtocol.usesSignatureSchemes()) {
            int schemeId = HandshakeCodec.getInt16(message);
            scheme = SignatureScheme.valueOf(schemeId);
            // The client's scheme must be known and must be one that this server listed locally.
            if (scheme == null || !shc.localSignatureSchemes.contains(scheme)) {
                throw shc.conContext.fatal(Alert.HANDSHAKE_FAILURE, "Unsupported signature scheme: " + schemeId);
            }
        }
        byte[] signature = HandshakeCodec.getBytes16(message);
        // Bytes after the signature make the message malformed.
        if (message.hasRemaining()) {
            throw shc.conContext.fatal(Alert.DECODE_ERROR, "Invalid CertificateVerify message");
        }
        TlsSignature verifier;
        try {
            // TLS 1.2 verifies with the named scheme; earlier versions pick the legacy signature
            // from the key's algorithm.
            verifier = scheme != null ? scheme.getVerifier(credentials.publicKey) : legacySignature(credentials.publicKey);
        } catch (GeneralSecurityException e) {
            throw shc.conContext.fatal(Alert.HANDSHAKE_FAILURE, "Cannot verify CertificateVerify with the "
                    + credentials.publicKey.getAlgorithm() + " key", e);
        }
        try {
            verifier.updateBytes(shc.transcript.toByteArray(false));
            // A false result and a SignatureException both end the handshake with decrypt_error.
            if (!verifier.verify(signature)) {
                throw shc.conContext.fatal(Alert.DECRYPT_ERROR, "Invalid CertificateVerify signature");
            }
        } catch (SignatureException e) {
            throw shc.conContext.fatal(Alert.DECRYPT_ERROR, "Invalid CertificateVerify signature", e);
        }
        // Finished is registered only after the signature checks out.
        shc.messageHandlers.put(HandshakeType.FINISHED.id, HandshakeType.FINISHED);
    };
}
