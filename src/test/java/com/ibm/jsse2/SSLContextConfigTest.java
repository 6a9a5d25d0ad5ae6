package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIMatcher;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Issue 5: the SSL contexts, their socket factories and the server socket's settings.
class SSLContextConfigTest {
    private static final Jsse2Provider PROVIDER = new Jsse2Provider();
    private static final String[] DEFAULT_PROTOCOLS = {"TLSv1.2", "TLSv1.1", "TLSv1"};
    private static final String[] TLS12 = {"TLSv1.2"};
    private static Path store;
    private static KeyStore keyStore;

    @BeforeAll
    static void keyStore() throws Exception {
        Path dir = Files.createTempDirectory("context");
        store = dir.resolve("server.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit")
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes());
        assertEquals(0, keytool.waitFor(), output);
        keyStore = KeyStore.getInstance(store.toFile(), "changeit".toCharArray());
    }

    private static SSLContextConfig context(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws Exception {
        SSLContextConfig context = new SSLContextConfig();
        context.engineInit(km, tm, random);
        return context;
    }

    @Test
    void tlsContextTakesTheGivenManagers() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509", PROVIDER);
        kmf.init(keyStore, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", PROVIDER);
        tmf.init(keyStore);
        SecureRandom random = new SecureRandom();
        SSLContextConfig context = context(kmf.getKeyManagers(), tmf.getTrustManagers(), random);
        assertSame(kmf.getKeyManagers()[0], context.keyManager);
        assertSame(tmf.getTrustManagers()[0], context.trustManager);
        assertSame(random, context.getRandom());
        assertEquals("server", context.keyManager.chooseServerAlias("EC", null, null));

        // A key manager that is not an extended one is adapted.
        X509KeyManager plain = (X509KeyManager) kmf.getKeyManagers()[0];
        X509KeyManager wrapper = (X509KeyManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {X509KeyManager.class}, (proxy, method, args) -> method.invoke(plain, args));
        context = context(new KeyManager[] {wrapper}, null, null);
        assertEquals("server", context.keyManager.chooseServerAlias("EC", null, null));

        SSLContext tls = SSLContext.getInstance("TLS", PROVIDER);
        assertThrows(IllegalStateException.class, tls::getSocketFactory);
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        assertNotNull(tls.getServerSocketFactory());
        assertThrows(UnsupportedOperationException.class, tls::createSSLEngine);
    }

    @Test
    void tlsContextWithNullsUsesDefaults() throws Exception {
        SSLContextConfig context = context(null, null, null);
        assertTrue(context.keyManager instanceof KeyStoreKeyManager);
        assertNull(context.keyManager.chooseServerAlias("EC", null, null));
        assertTrue(context.trustManager instanceof AlgorithmTrustManager);
        assertNotNull(context.getRandom());
    }

    @Test
    void defaultContextReadsTheProperties() throws Exception {
        String[] names = {"javax.net.ssl.keyStore", "javax.net.ssl.keyStorePassword", "javax.net.ssl.keyStoreType",
            "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};
        String[] values = {store.toString(), "changeit", "PKCS12", store.toString(), "changeit", "PKCS12"};
        try {
            for (int i = 0; i < names.length; i++) {
                System.setProperty(names[i], values[i]);
            }
            SSLContextConfig context = new SSLContextConfig.DefaultContext();
            assertNotNull(context.keyManager.getPrivateKey("server"));
            assertEquals(keyStore.getCertificate("server"), context.trustManager.getAcceptedIssuers()[0]);
            SSLContext ssl = SSLContext.getInstance("Default", PROVIDER);
            assertNotNull(ssl.getSocketFactory());
            assertThrows(KeyManagementException.class, () -> ssl.init(null, null, null));
        } finally {
            for (String name : names) {
                System.clearProperty(name);
            }
        }
    }

    @Test
    void protocolsSuitesAndSessionContexts() throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS", PROVIDER);
        ssl.init(null, null, null);
        SSLParameters supported = ssl.getSupportedSSLParameters();
        SSLParameters defaults = ssl.getDefaultSSLParameters();
        assertArrayEquals(new String[] {"TLSv1.2", "TLSv1.1", "TLSv1", "SSLv2Hello"}, supported.getProtocols());
        assertArrayEquals(DEFAULT_PROTOCOLS, defaults.getProtocols());
        assertEquals(12, supported.getCipherSuites().length);
        assertArrayEquals(supported.getCipherSuites(), defaults.getCipherSuites());
        assertArrayEquals(supported.getCipherSuites(), ssl.getSocketFactory().getDefaultCipherSuites());
        assertNotSame(ssl.getClientSessionContext(), ssl.getServerSessionContext());
        assertEquals(86400, ssl.getServerSessionContext().getSessionTimeout());
    }

    private static SSLSessionImpl session(int id) {
        return new SSLSessionImpl(new SSLSessionImpl(), new ByteArrayValue(new byte[] {(byte) id}));
    }

    @Test
    void sessionCacheEvictsAndExpires() throws Exception {
        SessionCache cache = new SessionCache();
        cache.setSessionCacheSize(2);
        SSLSessionImpl first = session(1);
        SSLSessionImpl second = session(2);
        cache.put(first);
        cache.put(second);
        cache.put(session(3));
        assertSame(cache, second.getSessionContext());
        assertNull(cache.getSession(new byte[] {1}));
        assertSame(second, cache.getSession(new byte[] {2}));
        second.invalidate();
        assertEquals(List.of(3), Collections.list(cache.getIds()).stream().map(id -> (int) id[0]).toList());
        assertThrows(IllegalArgumentException.class, () -> cache.setSessionTimeout(-1));
        cache.setSessionTimeout(1);
        Thread.sleep(1100);
        assertFalse(cache.getIds().hasMoreElements());
    }

    @Test
    void serverSocketSettingsReadBack() throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS", PROVIDER);
        ssl.init(null, null, null);
        SSLServerSocketFactory factory = ssl.getServerSocketFactory();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (SSLServerSocket s1 = (SSLServerSocket) factory.createServerSocket();
                SSLServerSocket s2 = (SSLServerSocket) factory.createServerSocket(0);
                SSLServerSocket s3 = (SSLServerSocket) factory.createServerSocket(0, 5);
                SSLServerSocket server = (SSLServerSocket) factory.createServerSocket(0, 5, loopback)) {
            assertFalse(s1.isBound());
            assertTrue(s2.isBound() && s3.isBound());
            assertEquals(loopback, server.getInetAddress());
            assertArrayEquals(ssl.getSupportedSSLParameters().getCipherSuites(), server.getSupportedCipherSuites());
            assertArrayEquals(ssl.getSupportedSSLParameters().getProtocols(), server.getSupportedProtocols());
            assertArrayEquals(DEFAULT_PROTOCOLS, server.getEnabledProtocols());

            String[] suites = {"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256"};
            server.setEnabledCipherSuites(suites);
            assertArrayEquals(suites, server.getEnabledCipherSuites());
            assertThrows(IllegalArgumentException.class,
                    () -> server.setEnabledCipherSuites(new String[] {"TLS_NO_SUCH_SUITE"}));
            assertThrows(IllegalArgumentException.class, () -> server.setEnabledProtocols(null));
            assertThrows(IllegalArgumentException.class, () -> server.setEnabledProtocols(new String[] {"SSLv3"}));
            server.setEnabledProtocols(TLS12);
            assertArrayEquals(TLS12, server.getEnabledProtocols());

            server.setNeedClientAuth(true);
            assertTrue(server.getNeedClientAuth() && !server.getWantClientAuth());
            server.setWantClientAuth(true);
            assertTrue(server.getWantClientAuth() && !server.getNeedClientAuth());
            server.setEnableSessionCreation(false);
            assertFalse(server.getEnableSessionCreation());

            // Changed lists stay when the mode changes; default ones follow the mode.
            server.setUseClientMode(true);
            assertTrue(server.getUseClientMode());
            assertArrayEquals(TLS12, server.getEnabledProtocols());
            s2.setUseClientMode(true);
            assertTrue(s2.getUseClientMode());
            assertArrayEquals(DEFAULT_PROTOCOLS, s2.getEnabledProtocols());

            SSLParameters params = server.getSSLParameters();
            assertArrayEquals(suites, params.getCipherSuites());
            assertTrue(params.getWantClientAuth());
            assertNull(params.getEndpointIdentificationAlgorithm());
            params.setCipherSuites(new String[] {suites[0]});
            params.setNeedClientAuth(true);
            params.setEndpointIdentificationAlgorithm("HTTPS");
            params.setServerNames(List.of(new SNIHostName("example.test")));
            params.setSNIMatchers(List.<SNIMatcher>of(SNIHostName.createSNIMatcher("example\\.test")));
            server.setSSLParameters(params);
            SSLParameters read = server.getSSLParameters();
            assertArrayEquals(new String[] {suites[0]}, read.getCipherSuites());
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
            params.setProtocols(new String[] {"TLSv9"});
            assertThrows(IllegalArgumentException.class, () -> server.setSSLParameters(params));
        }
    }

    @Test
    void clientSocketFromTheFactory() throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS", PROVIDER);
        ssl.init(null, null, null);
        try (Socket socket = ssl.getSocketFactory().createSocket()) {
            assertTrue(socket instanceof JsseSocket);
            assertFalse(socket.isConnected());
            assertTrue(((SSLSocket) socket).getUseClientMode());
        }
    }
}
