/*
 * Runs real TLS handshakes over loopback between JDK SSL sockets. Each side's context uses this
 * provider's X509 key manager and PKIX trust manager, built from ManagersPki stores. handshake
 * starts a server that requires client authentication, sends one byte each way, then waits for the
 * server task. The test expects success for matching hosts, a wildcard certificate judged by each
 * identification algorithm, and failures with a CertificateException cause for a wrong host or an
 * untrusted server.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The JDK's own TLS, on both sides, with this provider's key and trust managers.
class ManagersHandshakeTest {
    @BeforeAll
    static void pki() throws Exception {
        // Builds the keystores once, before any test reads ManagersPki.
        ManagersPki.create();
    }

    private static SSLContext context(KeyStore keys, KeyStore trusted) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        // One key manager and one trust manager per context; a null SecureRandom makes SSLContext
        // use its default.
        context.init(new KeyManager[] { ManagersKeyTest.keyManager("X509", keys) },
                new TrustManager[] { ManagersTrustTest.trustManager("PKIX", trusted) }, null);
        return context;
    }

    // A handshake with client authentication; the client names the host and its identification algorithm.
    private static void handshake(SSLContext server, SSLContext client, String host, String identification)
            throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Port 0 takes any free port on the loopback address; a backlog of 1 covers the single
        // client of each handshake.
        try (SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0, 1, loopback)) {
            // Requiring client authentication also puts the client's key manager and the server's
            // trust manager through the handshake.
            listener.setNeedClientAuth(true);
            // The server runs on another thread because accept and its handshake block while the
            // client connects.
            CompletableFuture<Void> served = CompletableFuture.runAsync(() -> {
                try (SSLSocket socket = (SSLSocket) listener.accept()) {
                    socket.setSoTimeout(10000);
                    // Writing drives the server's handshake; the read then waits for the client's
                    // byte, so the socket is not closed before the client has read.
                    socket.getOutputStream().write(1);
                    socket.getInputStream().read();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            // The plain socket reaches the loopback address while TLS is layered over it with the
            // host name to check, so the checked name can differ from the address reached. Passing
            // true closes the plain socket together with the TLS one.
            Socket plain = new Socket(loopback, listener.getLocalPort());
            try (SSLSocket socket = (SSLSocket) client.getSocketFactory().createSocket(plain, host, plain.getPort(), true)) {
                SSLParameters parameters = socket.getSSLParameters();
                // A null algorithm turns endpoint identification off, so only trust in the chain
                // is checked.
                parameters.setEndpointIdentificationAlgorithm(identification);
                socket.setSSLParameters(parameters);
                // The timeout makes a stalled handshake fail after 10 seconds.
                socket.setSoTimeout(10000);
                socket.startHandshake();
                assertEquals(1, socket.getInputStream().read());
                socket.getOutputStream().write(2);
            }
            // Rethrows any server-side failure wrapped in an ExecutionException, before the
            // listener closes.
            served.get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void jdkPeers() throws Exception {
        SSLContext server = context(ManagersPki.server, ManagersPki.trust);
        SSLContext client = context(ManagersPki.clientStore, ManagersPki.trust);
        handshake(server, client, "127.0.0.1", "HTTPS");
        handshake(server, client, "localhost", "LDAPS");
        // CN=www.*.example.test: HTTPS takes a wildcard in any label, LDAPS in the leftmost alone
        SSLContext middle = context(ManagersPki.middleStore, ManagersPki.trust);
        handshake(middle, client, "www.a.example.test", "HTTPS");
        SSLException leftmostOnly = assertThrows(SSLException.class,
                () -> handshake(middle, client, "www.a.example.test", "LDAPS"));
        assertInstanceOf(CertificateException.class, leftmostOnly.getCause());
        // A host name the server certificate does not fit makes the client's trust manager refuse
        // it, and the cause is a CertificateException.
        SSLException wrongHost = assertThrows(SSLException.class, () -> handshake(server, client, "wrong.example", "HTTPS"));
        assertInstanceOf(CertificateException.class, wrongHost.getCause());
        SSLContext lost = context(ManagersPki.clientStore, ManagersPki.otherTrust);
        // A client that trusts a different store cannot validate the server's chain;
        // identification is off, so only trust decides the result.
        SSLException untrusted = assertThrows(SSLException.class, () -> handshake(server, lost, "127.0.0.1", null));
        assertInstanceOf(CertificateException.class, untrusted.getCause());
    }
}
