/*
 * Builds and reads the Certificate handshake message for both client and server. The producer
 * encodes the chain from X509Authentication's possession and records it in the handshake session.
 * The consumer decodes the peer's chain, checks its key algorithm, and asks the context's trust
 * manager. It then stores the chain and the peer's public key and registers the handshake messages
 * that may come next.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

// The Certificate handshake message (RFC 5246 7.4.2 and 7.4.6): this side's chain, and
// the peer's chain checked by the trust manager.
final class CertificateMessage {
    private CertificateMessage() {
    }

    // Both sides: the chosen chain; a client without one sends an empty list.
    static final MessageProducer producer = (context, message) -> {
        HandshakeBase hb = (HandshakeBase) context;
        X509Authentication.X509Possession possession = X509Authentication.possession(hb);
        // Only the server side treats a missing chain as an internal error.
        if (possession == null && !hb.protocolConfig.useClientMode) {
            throw hb.conContext.fatal(Alert.INTERNAL_ERROR, "No server certificate chosen");
        }
        // Each certificate goes in as its DER encoding behind a 24-bit length, and the whole list
        // is then wrapped in one more 24-bit length, the Certificate message layout.
        HandshakeOutput list = new HandshakeOutput(null);
        if (possession != null) {
            try {
                for (X509Certificate certificate : possession.popCerts) {
                    list.putBytes24(certificate.getEncoded());
                }
            } catch (CertificateException e) {
                throw hb.conContext.fatal(Alert.INTERNAL_ERROR, "Cannot encode the certificate", e);
            }
            // The session records local certificates and key only when a chain was actually sent.
            hb.handshakeSession.setLocalCertificates(possession.popCerts);
            hb.handshakeSession.setLocalPrivateKey(possession.privateKey);
        }
        HandshakeOutput body = new HandshakeOutput(null);
        body.putBytes24(list.toByteArray());
        ClientHello.send(hb, HandshakeType.CERTIFICATE, body);
        return null;
    };

    // Both sides: the peer's chain; a server may go on without one unless it needs it.
    static final MessageHandler consumer = (context, message) -> {
        HandshakeBase hb = (HandshakeBase) context;
        boolean server = !hb.protocolConfig.useClientMode;
        ByteBuffer list = ByteBuffer.wrap(HandshakeCodec.getBytes24(message));
        // The outer list must cover the body exactly; trailing bytes are a decode error.
        if (message.hasRemaining()) {
            throw hb.conContext.fatal(Alert.DECODE_ERROR, "Malformed Certificate message");
        }
        List<X509Certificate> certificates = new ArrayList<>();
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            while (list.hasRemaining()) {
                certificates.add((X509Certificate) factory.generateCertificate(
                        new ByteArrayInputStream(HandshakeCodec.getBytes24(list))));
            }
        } catch (CertificateException | ClassCastException e) {
            // A parse failure, or a certificate that is not X.509 and so fails the cast, ends the
            // handshake with bad_certificate.
            throw hb.conContext.fatal(Alert.BAD_CERTIFICATE, "Cannot parse the peer's certificate", e);
        }
        X509Certificate[] chain = certificates.toArray(new X509Certificate[0]);
        if (chain.length == 0) {
            if (!server) {
                throw hb.conContext.fatal(Alert.BAD_CERTIFICATE, "Empty server certificate chain");
            }
            // When client authentication is only requested, the server continues without a chain
            // and expects ClientKeyExchange next.
            if (hb.protocolConfig.clientAuthMode == ClientAuthMode.CLIENT_AUTH_REQUIRED) {
                throw hb.conContext.fatal(Alert.HANDSHAKE_FAILURE, "Empty client certificate chain");
            }
            hb.messageHandlers.put(HandshakeType.CLIENT_KEY_EXCHANGE.id, HandshakeType.CLIENT_KEY_EXCHANGE);
            return;
        }

        // A server chain is checked for the key exchange ("ECDHE_RSA"), a client chain
        // for its key's algorithm ("RSA", "EC").
        String keyAlgorithm = chain[0].getPublicKey().getAlgorithm();
        String authType = server ? keyAlgorithm : hb.cipherSuite.keyExchange.name().substring(2);
        // A client checking the server requires an EC key under ECDHE_ECDSA and an RSA key under
        // every other key exchange; a server accepts either algorithm from a client. Example: an
        // ECDHE_RSA suite with an EC server key is refused with unsupported_certificate.
        String expected = hb.cipherSuite.keyExchange == CipherSuiteUtil.KeyExchange.K_ECDHE_ECDSA ? "EC" : "RSA";
        if (server ? !keyAlgorithm.equals("RSA") && !keyAlgorithm.equals("EC") : !keyAlgorithm.equals(expected)) {
            throw hb.conContext.fatal(Alert.UNSUPPORTED_CERTIFICATE, "Unsupported certificate key: " + keyAlgorithm);
        }
        X509TrustManager trustManager = hb.context.trustManager;
        try {
            if (trustManager == null) {
                throw new CertificateException("No trust manager");
            } else if (trustManager instanceof X509ExtendedTrustManager) {
                X509ExtendedTrustManager extended = (X509ExtendedTrustManager) trustManager;
                if (server) {
                    extended.checkClientTrusted(chain, authType, hb.conContext.transport);
                } else {
                    extended.checkServerTrusted(chain, authType, hb.conContext.transport);
                }
            } else if (server) {
                trustManager.checkClientTrusted(chain, authType);
            } else {
                trustManager.checkServerTrusted(chain, authType);
            }
        } catch (CertificateException e) {
            // Every trust rejection becomes certificate_unknown, carrying the trust manager's
            // message.
            throw hb.conContext.fatal(Alert.CERTIFICATE_UNKNOWN, e.getMessage(), e);
        }
        if (server) {
            // Only a server runs the extra EC checks on the client's chain, and any exception from
            // them maps to bad_certificate.
            try {
                ((ServerHandshakeValidator) hb).validateEcCertificates(chain);
                ((ServerHandshakeValidator) hb).validateEcCertificateChain(chain);
            } catch (Exception e) {
                throw hb.conContext.fatal(Alert.BAD_CERTIFICATE, e.getMessage(), e);
            }
        }
        // Saves the end-entity public key as X509Credentials among the handshake entries.
        hb.handshakeExtensionEntries.add(new X509Authentication.X509Credentials(chain[0].getPublicKey()));
        hb.handshakeSession.setPeerCertificates(chain);

        // A server next expects ClientKeyExchange; a client registers ServerKeyExchange,
        // CertificateRequest and ServerHelloDone, any of which may follow the server's
        // Certificate.
        if (server) {
            hb.messageHandlers.put(HandshakeType.CLIENT_KEY_EXCHANGE.id, HandshakeType.CLIENT_KEY_EXCHANGE);
        } else {
            hb.messageHandlers.put(HandshakeType.SERVER_KEY_EXCHANGE.id, HandshakeType.SERVER_KEY_EXCHANGE);
            hb.messageHandlers.put(HandshakeType.CERTIFICATE_REQUEST.id, HandshakeType.CERTIFICATE_REQUEST);
            hb.messageHandlers.put(HandshakeType.SERVER_HELLO_DONE.id, HandshakeType.SERVER_HELLO_DONE);
        }
    };
}
