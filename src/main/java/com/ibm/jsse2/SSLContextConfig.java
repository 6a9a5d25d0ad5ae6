/*
 * Holds the key manager, trust manager and random source that init fills in, and hands itself to
 * the socket factories it creates. Sockets built by those factories read the managers, the random
 * source, the session caches and the default protocol and suite lists back from it. Because the
 * factories check the random source, init has to run before either factory can be obtained. The
 * session contexts, by contrast, exist from construction. DefaultContext runs init in its
 * constructor and refuses any later engineInit.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

// The SSLContextSpi of this provider: the key and trust managers, the random source, the
// protocols and cipher suites, the session caches and the socket factories.
// TLSv1, TLSv1.1 and TLSv1.2 are enabled by default on both sides (the handshake's algorithm
// constraints apply to algorithms and keys, not to versions). SSLv2Hello is supported (a
// client may send its ClientHello in that format) but not enabled by default.
public class SSLContextConfig extends SSLContextSpi {
    /**
     * Ordered from highest to lowest. The supported list adds SSL20Hello to the default list, so
     * the SSL 2.0 hello format has to be enabled explicitly.
     */
    private static final List<ProtocolVersion> SUPPORTED_PROTOCOLS = Collections.unmodifiableList(Arrays.asList(
            ProtocolVersion.TLS12, ProtocolVersion.TLS11, ProtocolVersion.TLS10, ProtocolVersion.SSL20Hello));
    private static final List<ProtocolVersion> DEFAULT_PROTOCOLS = Collections.unmodifiableList(Arrays.asList(
            ProtocolVersion.TLS12, ProtocolVersion.TLS11, ProtocolVersion.TLS10));

    /**
     * Null until init runs. After a successful init both fields are non-null, because init
     * substitutes built-in managers when the caller supplies none.
     */
    X509KeyManager keyManager;
    X509TrustManager trustManager;
    /**
     * Client and server sessions are kept apart. Each cache is the SSLSessionContext returned for
     * its side, even before init.
     */
    SessionCache clientCache = new SessionCache();
    SessionCache serverCache = new SessionCache();
    // Set by init: null until the context is initialized.
    private SecureRandom random;

    SecureRandom getRandom() {
        return this.random;
    }

    List<CipherSuiteUtil> getSupportedCipherSuites() {
        return CipherSuiteUtil.SUPPORTED;
    }

    List<ProtocolVersion> getSupportedProtocols() {
        return SUPPORTED_PROTOCOLS;
    }

    /**
     * The server flag is ignored, so both sides get the same list. SSLConnectionSettings passes
     * !clientMode here.
     */
    List<ProtocolVersion> getDefaultProtocols(boolean server) {
        return DEFAULT_PROTOCOLS;
    }

    /**
     * List equality, so the same versions in a different order do not count as the default. For
     * example, [TLS12, TLS10, TLS11] is not the default.
     */
    boolean isDefaultProtocols(List<ProtocolVersion> protocols) {
        return DEFAULT_PROTOCOLS.equals(protocols);
    }

    List<CipherSuiteUtil> getDefaultCipherSuites(boolean server) {
        return CipherSuiteUtil.SUPPORTED;
    }

    boolean isDefaultCipherSuites(List<CipherSuiteUtil> suites) {
        return CipherSuiteUtil.SUPPORTED.equals(suites);
    }

    @Override
    protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException {
        init(km, tm, random);
    }

    /**
     * Takes the first X509KeyManager and the first X509TrustManager in each array and ignores the
     * rest. For km = {other, a, b}, a is chosen. A null array or no match falls back to a
     * KeyStoreKeyManager built from nulls and to the first manager of a PKIX trust manager factory
     * given a null KeyStore. Failures there surface as KeyManagementException. The fields are
     * assigned only after both managers are resolved, so a failed init leaves the earlier state in
     * place. The method is final so that DefaultContext can call it even though it overrides
     * engineInit.
     */
    final void init(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException {
        X509KeyManager chosenKeyManager = null;
        // The loop condition stops at the first match and also guards against a null array.
        for (int i = 0; km != null && i < km.length && chosenKeyManager == null; i++) {
            if (km[i] instanceof X509KeyManager) {
                chosenKeyManager = (X509KeyManager) km[i];
            }
        }
        X509TrustManager chosenTrustManager = null;
        for (int i = 0; tm != null && i < tm.length && chosenTrustManager == null; i++) {
            if (tm[i] instanceof X509TrustManager) {
                chosenTrustManager = (X509TrustManager) tm[i];
            }
        }
        try {
            if (chosenKeyManager == null) {
                chosenKeyManager = new KeyStoreKeyManager(null, null);
            }
            if (chosenTrustManager == null) {
                BaseTrustManagerFactory factory = new BaseTrustManagerFactory.PKIXTrustManagerFactory();
                factory.engineInit((KeyStore) null);
                chosenTrustManager = (X509TrustManager) factory.engineGetTrustManagers()[0];
            }
        } catch (GeneralSecurityException e) {
            throw new KeyManagementException(e);
        }
        this.keyManager = chosenKeyManager;
        this.trustManager = chosenTrustManager;
        // A null random falls back to CryptoFactory's source. The random source is set last, and
        // checkInitialized treats a non-null value as proof that init completed.
        this.random = random != null ? random : CryptoFactory.getSecureRandom();
        // Testing the static flag first skips both the option parsing and the string concatenation
        // when debugging is off.
        if (SSLLogger.isOn && SSLLogger.isOn("ssl,sslctx")) {
            SSLLogger.fine("SSLContext initialized: key manager " + this.keyManager
                    + ", trust manager " + this.trustManager);
        }
    }

    /**
     * Guards only the factory getters. The session contexts and the default or supported
     * parameters work without init.
     */
    private void checkInitialized() {
        if (this.random == null) {
            throw new IllegalStateException("SSLContext is not initialized");
        }
    }

    @Override
    protected SSLSocketFactory engineGetSocketFactory() {
        checkInitialized();
        return new JsseSocketFactory(this);
    }

    @Override
    protected SSLServerSocketFactory engineGetServerSocketFactory() {
        checkInitialized();
        return new JsseServerSocketFactory(this);
    }

    /**
     * This context builds socket-based connections only. Both engine variants throw
     * UnsupportedOperationException.
     */
    @Override
    protected SSLEngine engineCreateSSLEngine() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected SSLEngine engineCreateSSLEngine(String host, int port) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected SSLSessionContext engineGetServerSessionContext() {
        return this.serverCache;
    }

    @Override
    protected SSLSessionContext engineGetClientSessionContext() {
        return this.clientCache;
    }

    @Override
    protected SSLParameters engineGetDefaultSSLParameters() {
        // Uses the client-side lists. They are the same as the server's, since the server flag is
        // ignored.
        return new SSLParameters(CipherSuiteUtil.toNames(getDefaultCipherSuites(false)),
                ProtocolListUtil.toNames(getDefaultProtocols(false)));
    }

    @Override
    protected SSLParameters engineGetSupportedSSLParameters() {
        return new SSLParameters(CipherSuiteUtil.toNames(getSupportedCipherSuites()),
                ProtocolListUtil.toNames(getSupportedProtocols()));
    }

    // The "Default" context: set up from the javax.net.ssl.* key and trust store properties.
    public static final class DefaultContext extends SSLContextConfig {
        public DefaultContext() throws Exception {
            // Key managers come from the factory's default setup. The null trust managers and null
            // random take init's fallbacks.
            init(BaseKeyManagerFactory.createKeyManagers(), null, null);
        }

        @Override
        protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random)
                throws KeyManagementException {
            // The constructor has already initialized this context, so an application cannot
            // re-initialize it.
            throw new KeyManagementException("Default context is initialized automatically");
        }
    }

    /**
     * Every socket it creates gets this factory's context, from which the socket takes its
     * settings and credentials.
     */
    private static final class JsseSocketFactory extends SSLSocketFactory {
        private final SSLContextConfig context;

        JsseSocketFactory(SSLContextConfig context) {
            this.context = context;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return CipherSuiteUtil.toNames(this.context.getDefaultCipherSuites(false));
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return CipherSuiteUtil.toNames(this.context.getSupportedCipherSuites());
        }

        @Override
        public Socket createSocket() throws IOException {
            return new JsseSocket(this.context);
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return new JsseSocket(this.context, host, port);
        }

        @Override
        public Socket createSocket(InetAddress address, int port) throws IOException {
            return new JsseSocket(this.context, address, port);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
                throws IOException {
            return new JsseSocket(this.context, host, port, localAddress, localPort);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
                throws IOException {
            return new JsseSocket(this.context, address, port, localAddress, localPort);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // Layers TLS over an already-connected socket. autoClose is passed through to the new
            // socket.
            return new JsseSocket(this.context, socket, host, port, autoClose);
        }
    }

    private static final class JsseServerSocketFactory extends SSLServerSocketFactory {
        private final SSLContextConfig context;

        JsseServerSocketFactory(SSLContextConfig context) {
            this.context = context;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return CipherSuiteUtil.toNames(this.context.getDefaultCipherSuites(true));
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return CipherSuiteUtil.toNames(this.context.getSupportedCipherSuites());
        }

        @Override
        public ServerSocket createServerSocket() throws IOException {
            return new JsseServerSocket(this.context);
        }

        // A backlog of 0 or less means the ServerSocket default.
        @Override
        public ServerSocket createServerSocket(int port) throws IOException {
            // Passes 0 so that the ServerSocket default backlog is used.
            return new JsseServerSocket(this.context, port, 0);
        }

        @Override
        public ServerSocket createServerSocket(int port, int backlog) throws IOException {
            return new JsseServerSocket(this.context, port, backlog);
        }

        @Override
        public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
            return new JsseServerSocket(this.context, port, backlog, address);
        }
    }
}
