package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;

// The key exchanges of the suites: the server's key type, the ephemeral key, and the
// ServerKeyExchange consumer and producer of each.
final class KeyExchangeSelector {
    private static final KeyExchangeSelector ECDHE_ECDSA = new KeyExchangeSelector("EC", true);
    private static final KeyExchangeSelector ECDHE_RSA = new KeyExchangeSelector("RSA", true);
    private static final KeyExchangeSelector DHE_RSA = new KeyExchangeSelector("RSA", false);

    private final String keyType;
    private final boolean ellipticCurve;

    private KeyExchangeSelector(String keyType, boolean ellipticCurve) {
        this.keyType = keyType;
        this.ellipticCurve = ellipticCurve;
    }

    static KeyExchangeSelector select(CipherSuiteUtil.KeyExchange keyExchange, ProtocolVersion version) {
        if (keyExchange == null || version == null || version.isTls13OrLater()) {
            return null;
        }
        switch (keyExchange) {
            case K_ECDHE_ECDSA:
                return ECDHE_ECDSA;
            case K_ECDHE_RSA:
                return ECDHE_RSA;
            case K_DHE_RSA:
                return DHE_RSA;
            default:
                return null;
        }
    }

    @SuppressWarnings("unchecked")
    Map.Entry<Byte, MessageHandler>[] getHandlers(HandshakeBase context) {
        return new Map.Entry[] { new AbstractMap.SimpleImmutableEntry<>(HandshakeType.SERVER_KEY_EXCHANGE.id,
                this.ellipticCurve ? ECDHEServerKeyExchange.serverKeyExchangeConsumer : DhKeyExchangeMessages.consumer) };
    }

    @SuppressWarnings("unchecked")
    Map.Entry<Byte, MessageProducer>[] getProducers(HandshakeBase context) {
        return new Map.Entry[] { new AbstractMap.SimpleImmutableEntry<>(HandshakeType.SERVER_KEY_EXCHANGE.id,
                this.ellipticCurve ? ECDHEServerKeyExchange.serverKeyExchangeProducer : DhKeyExchangeMessages.producer) };
    }

    // Chooses the server's certificate key (with the Suite B checks) and creates the ephemeral
    // key on a group both sides support; false when this suite cannot be used. shc.cipherSuite
    // must be the suite being tried.
    boolean createPossessions(ServerHandshakeValidator shc) {
        X509Authentication.X509Possession possession = X509Authentication.createServerPossession(shc, this.keyType);
        if (possession == null) {
            return false;
        }
        X509Certificate[] chain = possession.popCerts;
        try {
            shc.validateEcCertificates(chain);
            shc.validateEcCertificateChain(chain);
        } catch (Exception e) {
            if (SSLLogger.isOn && SSLLogger.isOn("ssl,handshake")) {
                SSLLogger.fine("Certificate refused for " + shc.cipherSuite.name + ": " + e.getMessage());
            }
            return false;
        }
        // RFC 8422 5.1: an ECDSA certificate key must be on a curve the client named
        if (chain[0].getPublicKey() instanceof ECPublicKey && !shc.peerNamedGroups.isEmpty()
                && !shc.peerNamedGroups.contains(SupportedGroups.NamedGroup.forParameters(
                        ((ECPublicKey) chain[0].getPublicKey()).getParams()))) {
            if (SSLLogger.isOn && SSLLogger.isOn("ssl,handshake")) {
                SSLLogger.fine("The certificate's curve is not among the client's groups for " + shc.cipherSuite.name);
            }
            return false;
        }
        KeyExchange.Params share;
        try {
            share = this.ellipticCurve ? createECDHKeyShare(shc) : createDhPossession(shc);
        } catch (GeneralSecurityException e) {
            if (SSLLogger.isOn && SSLLogger.isOn("ssl,handshake")) {
                SSLLogger.fine("Cannot create an ephemeral key for " + shc.cipherSuite.name + ": " + e);
            }
            return false;
        }
        if (share == null) {
            return false;
        }
        shc.handshakeExtensions.add(possession);
        shc.handshakeExtensions.add(share);
        shc.signatureParams = possession;
        shc.keyExchangeParams = share;
        return true;
    }

    // A curve of the client's supported_groups (secp256r1 when it sent none) that this side
    // supports and Suite B allows with the suite.
    private static KeyExchange.Params createECDHKeyShare(ServerHandshakeValidator shc) throws GeneralSecurityException {
        List<SupportedGroups.NamedGroup> peerGroups = shc.peerNamedGroups;
        if (peerGroups.isEmpty()) {
            peerGroups = List.of(SupportedGroups.NamedGroup.SECP256_R1);
        }
        SupportedGroups.NamedGroup group = SupportedGroups.NamedGroupPolicy.getPreferredGroup(peerGroups, true,
                g -> CurveRegistry.isSupported(g.id, shc.cipherSuite));
        if (group == null) {
            if (SSLLogger.isOn && SSLLogger.isOn("ssl,handshake")) {
                SSLLogger.fine("No common curve for " + shc.cipherSuite.name);
            }
            return null;
        }
        return new ECDHKeyExchange.ECDHKeyShare(new ECGenParameterSpec(group.name));
    }

    // A finite field group of the client's supported_groups that this side supports; the
    // 2048-bit group when the client named none (RFC 7919 section 4: when it named only
    // groups this side lacks, no DHE suite).
    private static KeyExchange.Params createDhPossession(ServerHandshakeValidator shc) throws GeneralSecurityException {
        SupportedGroups.NamedGroup group = SupportedGroups.NamedGroupPolicy.getPreferredGroup(shc.peerNamedGroups, false, null);
        if (group == null) {
            for (SupportedGroups.NamedGroup peerGroup : shc.peerNamedGroups) {
                if (peerGroup.oid == null) {
                    if (SSLLogger.isOn && SSLLogger.isOn("ssl,handshake")) {
                        SSLLogger.fine("No common finite field group for " + shc.cipherSuite.name);
                    }
                    return null;
                }
            }
            group = SupportedGroups.NamedGroup.FFDHE_2048;
        }
        return new DhKeyExchange.DhPossession(group.getDHParameterSpec());
    }
}
