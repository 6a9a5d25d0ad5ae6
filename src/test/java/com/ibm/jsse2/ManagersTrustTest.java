/*
 * Tests the JSSE2 trust manager factories and the hostname verifier against the certificates from
 * ManagersPki. Factories are initialised from key stores, from CertPathTrustManagerParameters,
 * from the javax.net.ssl trust store properties and from the JDK's default store. The resulting
 * trust managers must then accept good chains and refuse ones that are untrusted, expired, misused
 * or carry an unknown critical extension. assertRefused wraps each check that is expected to throw
 * CertificateException.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jsse2.util.CertificateHostnameVerifier;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ManagersTrustTest {
    @BeforeAll
    static void pki() throws Exception {
        ManagersPki.create();
    }

    /**
     * With a null store, the factory falls back to the trust store properties or the JDK default.
     */
    static X509ExtendedTrustManager trustManager(String algorithm, KeyStore store) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(algorithm, "JSSE2");
        factory.init(store);
        return (X509ExtendedTrustManager) factory.getTrustManagers()[0];
    }

    /**
     * Always uses the "PKIX" factory, the only one these tests feed with parameter objects.
     */
    private static X509ExtendedTrustManager trustManager(ManagerFactoryParameters parameters) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX", "JSSE2");
        factory.init(parameters);
        return (X509ExtendedTrustManager) factory.getTrustManagers()[0];
    }

    @Test
    void trustFactories() throws Exception {
        X509Certificate[] ca = { ManagersPki.ca };
        assertThrows(IllegalStateException.class, TrustManagerFactory.getInstance("X509", "JSSE2")::getTrustManagers);
        // The accepted issuers are the store's trusted certificates, which here is only the CA.
        assertArrayEquals(ca, trustManager("X509", ManagersPki.trust).getAcceptedIssuers());
        assertArrayEquals(ca, trustManager("PKIX", ManagersPki.trust).getAcceptedIssuers());
        // PKIXParameters enable revocation checking by default. The null target selector leaves
        // the end certificate unconstrained.
        PKIXBuilderParameters builderParameters = new PKIXBuilderParameters(ManagersPki.trust, null);
        X509ExtendedTrustManager revoking = trustManager(new CertPathTrustManagerParameters(builderParameters));
        assertArrayEquals(ca, revoking.getAcceptedIssuers());
        // revocation is checked as the parameters ask, and these certificates name no CRL or OCSP server
        assertRefused(() -> revoking.checkServerTrusted(ManagersPki.rsa, "ECDHE_RSA"));
        // The revoking manager was already built. A new manager made from the changed parameters
        // is expected to accept the same chain.
        builderParameters.setRevocationEnabled(false);
        trustManager(new CertPathTrustManagerParameters(builderParameters)).checkServerTrusted(ManagersPki.rsa, "ECDHE_RSA");

        // Plain PKIXParameters, rather than the PKIXBuilderParameters subclass, are expected to be
        // refused.
        ManagerFactoryParameters pkixOnly = new CertPathTrustManagerParameters(new PKIXParameters(ManagersPki.trust));
        assertThrows(InvalidAlgorithmParameterException.class, () -> trustManager(pkixOnly));
        assertThrows(InvalidAlgorithmParameterException.class, () -> trustManager(new ManagerFactoryParameters() { }));
        // The "X509" factory refuses cert path parameters altogether.
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> TrustManagerFactory.getInstance("X509", "JSSE2").init(pkixOnly));

        System.setProperty("javax.net.ssl.trustStore", ManagersPki.trustFile.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        try {
            // With a null store, the factory reads the trust store file set just above, which
            // holds only the CA.
            assertArrayEquals(ca, trustManager("X509", null).getAcceptedIssuers());
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
        }
        // the JDK's cacerts
        assertTrue(trustManager("PKIX", null).getAcceptedIssuers().length > 10);
    }

    @Test
    void trustChecks() throws Exception {
        X509ExtendedTrustManager manager = trustManager("X509", ManagersPki.trust);
        // The second argument names the key exchange, which decides what key and key usage the
        // leaf must have.
        manager.checkServerTrusted(ManagersPki.rsa, "ECDHE_RSA");
        // A null engine or socket is expected to give the plain chain check, with no handshake
        // data.
        manager.checkServerTrusted(ManagersPki.rsa, "RSA", (SSLEngine) null);
        manager.checkServerTrusted(ManagersPki.ec, "ECDHE_ECDSA", (java.net.Socket) null);
        manager.checkClientTrusted(ManagersPki.client, "RSA");
        // A chain made of the trusted CA alone is expected to be accepted.
        manager.checkServerTrusted(new X509Certificate[] { ManagersPki.ca }, "ECDHE_RSA");

        // This store trusts only the impostor, so the real CA's leaf has no anchor.
        assertRefused(() -> trustManager("X509", ManagersPki.otherTrust).checkServerTrusted(ManagersPki.rsa, "ECDHE_RSA"));
        assertRefused(() -> manager.checkServerTrusted(ManagersPki.expired, "ECDHE_RSA"));
        // The impostor carries the CA's name but is not in the trust store.
        assertRefused(() -> manager.checkServerTrusted(ManagersPki.impostor, "ECDHE_RSA"));
        // The impostor's subject matches the leaf's issuer name, but its key did not sign the
        // leaf.
        assertRefused(() -> manager.checkServerTrusted(
                new X509Certificate[] { ManagersPki.rsa[0], ManagersPki.impostor[0] }, "ECDHE_RSA"));
        // key usage and extended key usage
        assertRefused(() -> manager.checkServerTrusted(ManagersPki.ec, "RSA"));
        // The client certificate's extended key usage is clientAuth only, so it cannot serve as a
        // server.
        assertRefused(() -> manager.checkServerTrusted(ManagersPki.client, "ECDHE_RSA"));
        // The rsa leaf's extended key usage is serverAuth only.
        assertRefused(() -> manager.checkClientTrusted(ManagersPki.rsa, "RSA"));
        // a trusted certificate with a critical extension that no rule handles
        KeyStore oddTrust = ManagersPki.store();
        oddTrust.setCertificateEntry("odd", ManagersPki.odd[0]);
        // Even when trusted directly, the certificate fails on its critical extension.
        assertRefused(() -> trustManager("X509", oddTrust).checkServerTrusted(ManagersPki.odd, "ECDHE_RSA"));
    }

    @Test
    void hostnames() throws Exception {
        CertificateHostnameVerifier https = CertificateHostnameVerifier.forType(CertificateHostnameVerifier.TYPE_STRICT);
        CertificateHostnameVerifier ldaps = CertificateHostnameVerifier.forType(CertificateHostnameVerifier.TYPE_WILDCARD);
        X509Certificate server = ManagersPki.rsa[0];
        // One name and one address match, through the dns and ip entries of the SAN.
        https.verify("localhost", server);
        https.verify("127.0.0.1", server);
        // The wildcard type is expected to compare names without regard to case.
        ldaps.verify("LOCALHOST", server);
        assertRefused(() -> https.verify("example.org", server));
        // An address must match the ip entry exactly; a neighbouring address fails.
        assertRefused(() -> https.verify("127.0.0.2", server));
        https.verify("a.example.test", ManagersPki.wild[0]);
        ldaps.verify("a.example.test", ManagersPki.wild[0]);
        // The wildcard stands for one label only, so two labels before example.test fail, as does
        // the bare domain.
        assertRefused(() -> https.verify("a.b.example.test", ManagersPki.wild[0]));
        assertRefused(() -> https.verify("example.test", ManagersPki.wild[0]));

        // a trust manager asked to identify the peer needs the handshake's session
        SSLEngine engine = SSLContext.getDefault().createSSLEngine("localhost", 443);
        SSLParameters parameters = engine.getSSLParameters();
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        engine.setSSLParameters(parameters);
        assertRefused(() -> trustManager("X509", ManagersPki.trust).checkServerTrusted(ManagersPki.rsa, "ECDHE_RSA", engine));
    }

    /**
     * Plays the role of an Executable for checks that throw checked exceptions.
     */
    interface Check {
        void run() throws Exception;
    }

    static void assertRefused(Check check) {
        assertThrows(CertificateException.class, check::run);
    }
}
