/*
 * Tests SSLContextConfig, the provider's SSLContext implementation. It covers the default managers
 * picked when init gets nulls and the "Default" context built from the javax.net.ssl properties.
 * It also covers server socket settings: supported and enabled lists, client auth flags, client
 * mode, and a round trip through SSLParameters. The tests read the package-level keyManager and
 * trustManager fields directly.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.security.KeyManagementException;
import java.util.List;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIMatcher;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import org.junit.jupiter.api.Test;

// The SSL contexts, their socket factories and the server socket's settings.
class SSLContextConfigTest {
    /**
     * Passed straight to SSLContext.getInstance, which needs no registration with Security.
     */
    private static final Jsse2Provider PROVIDER = new Jsse2Provider();
    /**
     * The protocols a new server socket is expected to enable, newest first.
     */
    private static final String[] DEFAULT_PROTOCOLS = {"TLSv1.2", "TLSv1.1", "TLSv1"};
    private static final String[] TLS12 = {"TLSv1.2"};

    @Test
    void tlsContextWithNullsUsesDefaults() throws Exception {
        SSLContextConfig context = new SSLContextConfig();
        // Null managers and a null random are expected to be replaced by defaults.
        context.engineInit(null, null, null);
        assertTrue(context.keyManager instanceof KeyStoreKeyManager);
        // The default key manager is expected to offer no EC key.
        assertNull(context.keyManager.chooseServerAlias("EC", null, null));
        assertTrue(context.trustManager instanceof AlgorithmTrustManager);
        assertNotNull(context.getRandom());
    }

    @Test
    void defaultContextReadsTheProperties() throws Exception {
        // Needed here for the key and trust store files, since this class has no @BeforeAll.
        ManagersPki.create();
        String[] names = {"javax.net.ssl.keyStore", "javax.net.ssl.keyStorePassword", "javax.net.ssl.keyStoreType",
            "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};
        String[] values = {ManagersPki.rsaFile.toString(), "changeit", "PKCS12",
            ManagersPki.trustFile.toString(), "changeit", "PKCS12"};
        try {
            for (int i = 0; i < names.length; i++) {
                System.setProperty(names[i], values[i]);
            }
            // The constructor reads the properties, so they must be set before it runs.
            SSLContextConfig context = new SSLContextConfig.DefaultContext();
            assertNotNull(context.keyManager.getPrivateKey("rsa"));
            // The trust file holds only the CA, so it is the first accepted issuer.
            assertEquals(ManagersPki.ca, context.trustManager.getAcceptedIssuers()[0]);
            SSLContext ssl = SSLContext.getInstance("Default", PROVIDER);
            assertNotNull(ssl.getSocketFactory());
            // The "Default" context comes already initialised and is expected to refuse init.
            assertThrows(KeyManagementException.class, () -> ssl.init(null, null, null));
        } finally {
            for (String name : names) {
                System.clearProperty(name);
            }
        }
    }

    @Test
    void serverSocketSettingsReadBack() throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS", PROVIDER);
        ssl.init(null, null, null);
        SSLServerSocketFactory factory = ssl.getServerSocketFactory();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // other is left untouched, so it can show later what an unchanged socket does when its
        // mode changes.
        try (SSLServerSocket other = (SSLServerSocket) factory.createServerSocket(0, 5, loopback);
                SSLServerSocket server = (SSLServerSocket) factory.createServerSocket(0, 5, loopback)) {
            assertArrayEquals(ssl.getSupportedSSLParameters().getCipherSuites(), server.getSupportedCipherSuites());
            assertArrayEquals(ssl.getSupportedSSLParameters().getProtocols(), server.getSupportedProtocols());
            assertArrayEquals(DEFAULT_PROTOCOLS, server.getEnabledProtocols());

            String[] suites = {"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256"};
            server.setEnabledCipherSuites(suites);
            assertArrayEquals(suites, server.getEnabledCipherSuites());
            // An unknown suite name is refused, and the enabled list is expected to stay as it
            // was.
            assertThrows(IllegalArgumentException.class,
                    () -> server.setEnabledCipherSuites(new String[] {"TLS_NO_SUCH_SUITE"}));
            assertThrows(IllegalArgumentException.class, () -> server.setEnabledProtocols(null));
            // A null list and SSLv3 are both refused.
            assertThrows(IllegalArgumentException.class, () -> server.setEnabledProtocols(new String[] {"SSLv3"}));
            server.setEnabledProtocols(TLS12);
            assertArrayEquals(TLS12, server.getEnabledProtocols());

            server.setNeedClientAuth(true);
            // Need and want replace each other: setting one clears the other.
            assertTrue(server.getNeedClientAuth() && !server.getWantClientAuth());
            server.setWantClientAuth(true);
            assertTrue(server.getWantClientAuth() && !server.getNeedClientAuth());
            server.setEnableSessionCreation(false);
            assertFalse(server.getEnableSessionCreation());

            // Changed lists stay when the mode changes; default ones follow the mode.
            server.setUseClientMode(true);
            assertTrue(server.getUseClientMode());
            assertArrayEquals(TLS12, server.getEnabledProtocols());
            other.setUseClientMode(true);
            assertArrayEquals(DEFAULT_PROTOCOLS, other.getEnabledProtocols());

            SSLParameters params = server.getSSLParameters();
            assertArrayEquals(suites, params.getCipherSuites());
            assertTrue(params.getWantClientAuth());
            // Endpoint identification is off by default.
            assertNull(params.getEndpointIdentificationAlgorithm());
            params.setCipherSuites(new String[] {suites[0]});
            params.setNeedClientAuth(true);
            params.setEndpointIdentificationAlgorithm("HTTPS");
            params.setServerNames(List.of(new SNIHostName("example.test")));
            // The matcher takes a regular expression, so the dot is escaped.
            params.setSNIMatchers(List.<SNIMatcher>of(SNIHostName.createSNIMatcher("example\\.test")));
            server.setSSLParameters(params);
            SSLParameters read = server.getSSLParameters();
            assertArrayEquals(new String[] {suites[0]}, read.getCipherSuites());
            // params still holds the TLS12 protocols read back earlier, so they pass through
            // unchanged.
            assertArrayEquals(TLS12, read.getProtocols());
            assertTrue(read.getNeedClientAuth());
            assertEquals("HTTPS", read.getEndpointIdentificationAlgorithm());
            assertEquals(params.getServerNames(), read.getServerNames());
            assertEquals(1, read.getSNIMatchers().size());

            // Null suites and protocols leave the current ones.
            server.setSSLParameters(new SSLParameters());
            assertArrayEquals(new String[] {suites[0]}, server.getEnabledCipherSuites());
            assertArrayEquals(TLS12, server.getEnabledProtocols());
            assertFalse(server.getNeedClientAuth());
            // params still carries every earlier setting, and the one bad protocol is enough to
            // refuse the whole call.
            params.setProtocols(new String[] {"TLSv9"});
            assertThrows(IllegalArgumentException.class, () -> server.setSSLParameters(params));
        }
    }

}
