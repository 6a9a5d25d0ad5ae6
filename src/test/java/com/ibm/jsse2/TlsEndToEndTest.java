/*
 * Runs real TLS handshakes over the loopback interface. This provider's client and server are
 * paired with the JDK's and with each other. echo builds one server and one client from the given
 * contexts, sends SIZE random bytes, and expects them back. The tests then compare the protocol,
 * cipher suite, certificates, client authentication, refusals and session details on both sides.
 * ours and jdk build contexts from a key store and a trust store, and client returns the socket
 * setup for protocol, suite and host identification.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Security;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

// This provider's TLS server and client against the JDK's, and against each other.
class TlsEndToEndTest {
    static {
        // The JDK refuses TLS 1.0 and 1.1 unless this is changed before its TLS classes initialise.
        String disabled = Security.getProperty("jdk.tls.disabledAlgorithms");
        // For example, "SSLv3, TLSv1, TLSv1.1, RC4" becomes "SSLv3, RC4". The \b keeps a name such
        // as "DTLSv1.0" intact, since no word boundary lies between D and T.
        Security.setProperty("jdk.tls.disabledAlgorithms", disabled.replaceAll("\\bTLSv1(\\.1)?\\s*,", ""));
    }

    /**
     * More than one TLS record can carry, which is at most 16384 bytes of plaintext, so the echo
     * spans several records.
     */
    private static final int SIZE = 40000;
    private static final String[] ALL = {"TLSv1", "TLSv1.1", "TLSv1.2"};

    @BeforeAll
    static void pki() throws Exception {
        ManagersPki.create();
    }

    /**
     * Both factories are always initialised. When keys is null, the context is given null key
     * managers.
     */
    private static SSLContext context(SSLContext context, KeyManagerFactory keyFactory, TrustManagerFactory trustFactory,
            KeyStore keys, KeyStore trusted) throws Exception {
        keyFactory.init(keys, ManagersPki.PASSWORD);
        trustFactory.init(trusted);
        context.init(keys == null ? null : keyFactory.getKeyManagers(), trustFactory.getTrustManagers(), null);
        return context;
    }

    private static SSLContext ours(KeyStore keys, KeyStore trusted) throws Exception {
        return context(SSLContext.getInstance("TLS", "JSSE2"), KeyManagerFactory.getInstance("X509", "JSSE2"),
                TrustManagerFactory.getInstance("PKIX", "JSSE2"), keys, trusted);
    }

    // The JDK's own: this provider is added last.
    private static SSLContext jdk(KeyStore keys, KeyStore trusted) throws Exception {
        // getInstance without a provider picks the first registered one, which is the JDK's
        // because JSSE2 was appended.
        return context(SSLContext.getInstance("TLS"), KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()),
                TrustManagerFactory.getInstance("PKIX"), keys, trusted);
    }

    // Echoes SIZE random bytes from the client through the server; returns the client's
    // and the server's session.
    private static SSLSession[] echo(SSLContext server, Consumer<SSLServerSocket> serverSetup,
            SSLContext client, String host, Consumer<SSLSocket> clientSetup) throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Port 0 takes any free port. A backlog of 1 is enough for the single connection.
        try (SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0, 1, loopback)) {
            // The setup runs before accept, so it shapes the accepted socket.
            serverSetup.accept(listener);
            // The server side runs on another thread, because accept and the handshake block until
            // the client connects. It reads exactly SIZE bytes, writes them back, and returns its
            // session.
            CompletableFuture<SSLSession> served = CompletableFuture.supplyAsync(() -> {
                try (SSLSocket socket = (SSLSocket) listener.accept()) {
                    socket.setSoTimeout(20000);
                    byte[] data = socket.getInputStream().readNBytes(SIZE);
                    socket.getOutputStream().write(data);
                    socket.getOutputStream().flush();
                    return socket.getSession();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            Socket plain = new Socket(loopback, listener.getLocalPort());
            try (SSLSocket socket = (SSLSocket) client.getSocketFactory().createSocket(plain, host, plain.getPort(), true)) {
                // The setup must run before startHandshake for its settings to take effect.
                clientSetup.accept(socket);
                socket.setSoTimeout(20000);
                socket.startHandshake();
                byte[] data = new byte[SIZE];
                new Random().nextBytes(data);
                socket.getOutputStream().write(data);
                socket.getOutputStream().flush();
                assertArrayEquals(data, socket.getInputStream().readNBytes(SIZE));
                // get waits for the server thread, and a failure there surfaces as an
                // ExecutionException.
                return new SSLSession[] {socket.getSession(), served.get(20, TimeUnit.SECONDS)};
            }
        }
    }

    /**
     * protocol is a space-separated list, and null keeps the defaults. Exactly one suite is
     * offered. A null identification turns hostname checking off.
     */
    private static Consumer<SSLSocket> client(String protocol, String suite, String identification) {
        return socket -> {
            if (protocol != null) {
                socket.setEnabledProtocols(protocol.split(" "));
            }
            socket.setEnabledCipherSuites(new String[] {suite});
            SSLParameters parameters = socket.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm(identification);
            socket.setSSLParameters(parameters);
        };
    }

    // The alert, when named, must show in the SSLException; else the peer may have closed first.
    private static void refused(String alert, Executable handshake) {
        // With no alert named, any IOException counts, since either side may have failed first.
        Class<? extends IOException> type = alert == null ? IOException.class : SSLException.class;
        IOException e = assertThrows(type, handshake);
        // String.valueOf turns a null message into "null", so contains is never called on null.
        assertTrue(alert == null || String.valueOf(e.getMessage()).contains(alert), e.toString());
    }

    private static void check(SSLSession[] sessions, String protocol, String suite) throws Exception {
        for (SSLSession session : sessions) {
            assertEquals(protocol, session.getProtocol());
            assertEquals(suite, session.getCipherSuite());
        }
        // The client's view of the server certificate must match the one the server reports
        // sending.
        assertEquals(sessions[1].getLocalCertificates()[0], sessions[0].getPeerCertificates()[0]);
        // ECDSA suites must pick the ec leaf, and every other suite the rsa leaf.
        assertEquals((suite.contains("ECDSA") ? ManagersPki.ec : ManagersPki.rsa)[0], sessions[0].getPeerCertificates()[0]);
    }

    @ParameterizedTest
    @CsvSource({
        "TLSv1.2, TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
        "TLSv1.2, TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
        "TLSv1.2, TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
        "TLSv1.2, TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
        "TLSv1.1, TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
        "TLSv1.1, TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
        "TLSv1, TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
        "TLSv1, TLS_DHE_RSA_WITH_AES_128_CBC_SHA"})
    void jdkClientToOurServer(String protocol, String suite) throws Exception {
        // The server enables all three protocols, so the client's single choice decides the
        // outcome.
        SSLSession[] sessions = echo(ours(ManagersPki.server, ManagersPki.trust), l -> l.setEnabledProtocols(ALL),
                jdk(null, ManagersPki.trust), "localhost", client(protocol, suite, "HTTPS"));
        check(sessions, protocol, suite);
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void ourServerNeedsClientAuth(boolean withCertificate) throws Exception {
        SSLContext server = ours(ManagersPki.server, ManagersPki.trust);
        SSLContext client = jdk(withCertificate ? ManagersPki.clientStore : null, ManagersPki.trust);
        Consumer<SSLServerSocket> need = l -> l.setNeedClientAuth(true);
        if (!withCertificate) {
            // Without a certificate the handshake fails, and either side may report it first.
            refused(null, () -> echo(server, need, client, "localhost", s -> { }));
            return;
        }
        SSLSession[] sessions = echo(server, need, client, "localhost", s -> { });
        assertEquals(ManagersPki.client[0], sessions[1].getPeerCertificates()[0]);
        assertEquals(ManagersPki.client[0], sessions[0].getLocalCertificates()[0]);
        // The server session must be cached under its own id.
        assertEquals(sessions[1], server.getServerSessionContext().getSession(sessions[1].getId()));
    }

    @Test
    void ourServerRefusesClients() {
        // The client offers only a suite that the server is expected not to accept, so the JDK
        // client's error must name handshake_failure.
        refused("handshake_failure", () -> echo(ours(ManagersPki.server, ManagersPki.trust), l -> { },
                jdk(null, ManagersPki.trust), "localhost", client(null, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", null)));
        // The server allows only TLSv1.2 and the client offers only TLSv1.1.
        refused("protocol_version", () -> echo(ours(ManagersPki.server, ManagersPki.trust),
                l -> l.setEnabledProtocols(new String[] {"TLSv1.2"}), jdk(null, ManagersPki.trust), "localhost",
                client("TLSv1.1", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", null)));
    }

    @ParameterizedTest
    @CsvSource({
        "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384, false",
        "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, false",
        "TLS_DHE_RSA_WITH_AES_128_CBC_SHA, false",
        "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA, true",
        "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384, true"})
    void ourClientToJdkServer(String suite, boolean clientAuth) throws Exception {
        // Only the rows marked true require and supply a client certificate.
        SSLSession[] sessions = echo(jdk(ManagersPki.server, ManagersPki.trust), l -> l.setNeedClientAuth(clientAuth),
                ours(clientAuth ? ManagersPki.clientStore : null, ManagersPki.trust), "localhost",
                client(null, suite, "HTTPS"));
        // No protocol is forced, and TLSv1.2 is the protocol expected to be agreed.
        check(sessions, "TLSv1.2", suite);
        if (clientAuth) {
            assertEquals(ManagersPki.client[0], sessions[1].getPeerCertificates()[0]);
        }
    }

    @Test
    void ourClientRefusesServers() throws Exception {
        SSLContext server = jdk(ManagersPki.server, ManagersPki.trust);
        String suite = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";
        // This client trusts only the impostor, so the server's chain has no anchor.
        refused(null, () -> echo(server, l -> { }, ours(null, ManagersPki.otherTrust), "localhost",
                client(null, suite, null)));
        // The chain is trusted, but the name checked is one the certificate does not hold.
        refused(null, () -> echo(server, l -> { }, ours(null, ManagersPki.trust), "wrong.example",
                client(null, suite, "HTTPS")));
    }

    @ParameterizedTest
    @CsvSource({"TLSv1.1, TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", "TLSv1, TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA"})
    void ourClientToOurServer(String protocol, String suite) throws Exception {
        // Both sides are this provider, with mutual authentication required.
        SSLSession[] sessions = echo(ours(ManagersPki.server, ManagersPki.trust), l -> l.setNeedClientAuth(true),
                ours(ManagersPki.clientStore, ManagersPki.trust), "localhost", client(protocol, suite, "HTTPS"));
        check(sessions, protocol, suite);
        assertEquals(ManagersPki.client[0], sessions[1].getPeerCertificates()[0]);
    }

    @Test
    void sessions() throws Exception {
        CompletableFuture<SSLSession> completed = new CompletableFuture<>();
        SSLSession[] sessions = echo(ours(ManagersPki.server, ManagersPki.trust), l -> { },
                ours(null, ManagersPki.trust), "localhost", s -> {
                    SSLParameters parameters = s.getSSLParameters();
                    parameters.setServerNames(List.of(new SNIHostName("localhost")));
                    s.setSSLParameters(parameters);
                    s.addHandshakeCompletedListener(e -> completed.complete(e.getSession()));
                });
        // The listener must see the same session the socket returns.
        assertEquals(sessions[0], completed.get(5, TimeUnit.SECONDS));
        SSLSessionImpl served = (SSLSessionImpl) sessions[1];
        assertEquals(List.of(new SNIHostName("localhost")), served.getRequestedServerNames());
        // Both sides are expected to have agreed on the extended master secret.
        assertTrue(served.extendedMasterSecret && ((SSLSessionImpl) sessions[0]).extendedMasterSecret);
        assertEquals(served.getLocalPrincipal(), sessions[0].getPeerPrincipal());
    }

    @Test
    void acceptedSocketInClientMode() throws Exception {
        // The roles are swapped: our accepted socket acts as the TLS client, and the JDK's
        // connecting socket acts as the server with the server keys.
        SSLSession[] sessions = echo(ours(null, ManagersPki.trust), l -> l.setUseClientMode(true),
                jdk(ManagersPki.server, ManagersPki.trust), "localhost", s -> s.setUseClientMode(false));
        assertEquals("TLSv1.2", sessions[1].getProtocol());
        // sessions[1] belongs to our client-mode socket, so its peer certificate is the one the
        // JDK side sends.
        assertEquals(sessions[0].getLocalCertificates()[0], sessions[1].getPeerCertificates()[0]);
    }

    @Test
    void ourClientSendsSslV2Hello() throws Exception {
        // no supported_groups in an SSL 2.0 hello: with its default suites the client offers no ECDHE
        String[] protocols = {"SSLv2Hello", "TLSv1.2"};
        // Both sides allow SSLv2Hello. The client's suite is not fixed, so check compares whatever
        // the client agreed.
        SSLSession[] sessions = echo(jdk(ManagersPki.server, ManagersPki.trust), l -> l.setEnabledProtocols(protocols),
                ours(null, ManagersPki.trust), "localhost", s -> s.setEnabledProtocols(protocols));
        check(sessions, "TLSv1.2", sessions[0].getCipherSuite());
        // A DHE_RSA suite is expected, because the client offers no ECDHE.
        assertTrue(sessions[0].getCipherSuite().startsWith("TLS_DHE_RSA_"));
    }
}
