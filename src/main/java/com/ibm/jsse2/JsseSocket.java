/*
 * Runs TLS over a plain socket, either its own or a layered one, through a TransportContext. That
 * context exists only once the socket is connected, which happens in connect, in acceptCompleted
 * or in the layering constructor. The application streams run the handshake lazily and then hand
 * data to the context. startHandshake holds handshakeLock while it builds a client or server
 * handshaker from the per-socket settings, maps each failure to an alert and stores the session.
 * The synchronized setters change only those settings, which the next handshake reads.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import sun.net.util.IPAddressUtil;

// This provider's SSLSocket: a client socket, a socket a JsseServerSocket accepted, or
// a client layered over a connected socket.
final class JsseSocket extends SSLSocket {
    final SSLContextConfig sslContext;
    final SSLConnectionSettings settings;
    TransportContext context;
    /**
     * When non-null, this is the connected socket that carries the TLS bytes; this socket's own
     * connection stays unused, and address, port and timeout calls go to it.
     */
    private final Socket layered;
    /**
     * Decides whether closeSocket also closes the layered socket.
     */
    private final boolean autoClose;
    private String peerHost;
    /**
     * Serializes startHandshake, so that at most one handshake runs and later callers find the
     * stored session.
     */
    private final Object handshakeLock = new Object();
    /**
     * Copy-on-write lets startHandshake iterate while listeners are added or removed.
     */
    private final List<HandshakeCompletedListener> listeners = new CopyOnWriteArrayList<>();
    private final InputStream appInput = new AppInputStream();
    private final OutputStream appOutput = new AppOutputStream();

    // An accepted socket, with a copy of the server socket's settings.
    JsseSocket(SSLContextConfig sslContext, SSLConnectionSettings settings) {
        // The context stays null until JsseServerSocket calls acceptCompleted.
        this(sslContext, new SSLConnectionSettings(settings), null, null, false);
    }

    JsseSocket(SSLContextConfig sslContext) {
        // Unconnected; the context is created by a later connect.
        this(sslContext, new SSLConnectionSettings(sslContext, true), null, null, false);
    }

    JsseSocket(SSLContextConfig sslContext, String host, int port) throws IOException {
        this(sslContext, host, port, null, 0);
    }

    JsseSocket(SSLContextConfig sslContext, InetAddress address, int port) throws IOException {
        this(sslContext, address, port, null, 0);
    }

    JsseSocket(SSLContextConfig sslContext, String host, int port, InetAddress localAddress, int localPort)
            throws IOException {
        this(sslContext, new SSLConnectionSettings(sslContext, true), host, null, false);
        // When the host is null, InetAddress.getByName(null) gives the loopback address; the
        // peerHost already set by the private constructor keeps connect from overwriting it.
        connect(host != null ? new InetSocketAddress(host, port)
                : new InetSocketAddress(InetAddress.getByName(null), port), localAddress, localPort);
    }

    JsseSocket(SSLContextConfig sslContext, InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        // peerHost is still null here, so connect takes it from the endpoint's host string.
        this(sslContext, new SSLConnectionSettings(sslContext, true), null, null, false);
        connect(new InetSocketAddress(address, port), localAddress, localPort);
    }

    JsseSocket(SSLContextConfig sslContext, Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        this(sslContext, new SSLConnectionSettings(sslContext, true), host, socket, autoClose);
        // This socket never connects itself; the TLS context wraps the layered socket's streams
        // directly.
        if (!socket.isConnected()) {
            throw new SocketException("Underlying socket is not connected");
        }
        // Without a host name the peer is known only by its address literal; setHost is skipped,
        // so no server_name is derived.
        if (host == null) {
            this.peerHost = socket.getInetAddress().getHostAddress();
        }
        this.context = new TransportContext(this, socket.getInputStream(), socket.getOutputStream());
    }

    private JsseSocket(SSLContextConfig sslContext, SSLConnectionSettings settings, String host,
            Socket layered, boolean autoClose) {
        this.sslContext = sslContext;
        this.settings = settings;
        this.layered = layered;
        this.autoClose = autoClose;
        // Only a given host goes through setHost; otherwise peerHost is set later from the
        // endpoint or the accepted address.
        if (host != null) {
            setHost(host);
        }
    }

    // The peer's name: for sessions, endpoint identification and, unless it is an IP
    // address, the server_name a client sends.
    private void setHost(String host) {
        this.peerHost = host;
        // Only a client that has no explicit server names gets one derived, and only from a name
        // that is not an IPv4 or IPv6 literal.
        if (this.settings.useClientMode && this.settings.serverNames.isEmpty()
                && !IPAddressUtil.isIPv4LiteralAddress(host) && !IPAddressUtil.isIPv6LiteralAddress(host)) {
            try {
                this.settings.serverNames = List.of(new SNIHostName(host));
            } catch (IllegalArgumentException e) {
                // SNIHostName rejects a string that is not a valid host name; the handshake then
                // goes ahead without server_name.
                if (SSLLogger.isOn && SSLLogger.isOn("ssl")) {
                    SSLLogger.fine("No server_name for host " + host);
                }
            }
        }
    }

    private void connect(SocketAddress endpoint, InetAddress localAddress, int localPort) throws IOException {
        // Binds only when a local address or port was given; otherwise the system picks both
        // during connect.
        if (localAddress != null || localPort != 0) {
            bind(new InetSocketAddress(localAddress, localPort));
        }
        // Socket.connect(endpoint) calls connect(endpoint, 0), which lands in the override below.
        connect(endpoint);
    }

    @Override
    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        // A second connect is refused, since it would replace the context of a connection already
        // in use.
        if (this.layered != null || this.context != null) {
            throw new SocketException("Already connected");
        }
        super.connect(endpoint, timeout);
        if (this.peerHost == null && endpoint instanceof InetSocketAddress) {
            setHost(((InetSocketAddress) endpoint).getHostString());
        }
        // The context must get the plain socket streams from super, because this class's
        // getInputStream and getOutputStream return the TLS application streams.
        this.context = new TransportContext(this, super.getInputStream(), super.getOutputStream());
    }

    // Called by JsseServerSocket.accept once implAccept has connected this socket.
    void acceptCompleted() throws IOException {
        // An accepted peer is named by its address literal, and no server_name is derived.
        this.peerHost = getInetAddress().getHostAddress();
        this.context = new TransportContext(this, super.getInputStream(), super.getOutputStream());
    }

    String getPeerHost() {
        return this.peerHost;
    }

    int getPeerPort() {
        return getPort();
    }

    @Override
    public void startHandshake() throws IOException {
        TransportContext c = connected();
        SSLSessionImpl session;
        synchronized (this.handshakeLock) {
            // Calls after a completed handshake return at once, as does a thread that waited on
            // the lock while another thread finished it.
            if (c.conSession != null) {
                return;
            }
            if (c.isClosed()) {
                throw c.closedException();
            }
            // The mode is read here, so setUseClientMode only takes effect before this point.
            HandshakeBase hb = this.settings.useClientMode
                    ? new HandshakeContext(this.sslContext, c) : new ServerHandshakeValidator(this.sslContext, c);
            // Published so getHandshakeSession can see the session during the handshake and
            // setUseClientMode refuses changes; the finally block clears it on every path.
            c.handshaker = hb;
            try {
                hb.runHandshake();
                if (!hb.handshakeDone || hb.handshakeSession == null) {
                    throw c.fatal(Alert.INTERNAL_ERROR, "Handshake not completed");
                }
            } catch (SSLProtocolException e) {
                throw c.isClosed() ? e : c.fatal(Alert.DECODE_ERROR, e.getMessage(), e);
            } catch (SocketException e) {
                c.close();
                throw e;
            } catch (IOException e) {
                throw c.isClosed() ? e : c.fatal(Alert.HANDSHAKE_FAILURE, e.getMessage(), e);
            } catch (RuntimeException e) {
                // A runtime failure inside the handshaker becomes internal_error, so the peer is
                // still told and the connection torn down.
                throw c.fatal(Alert.INTERNAL_ERROR, "Handshake failed: " + e, e);
            } finally {
                c.handshaker = null;
            }
            session = hb.handshakeSession;
            // The session is stored only on success, so a failed handshake leaves conSession null.
            c.conSession = session;
        }
        // Listeners are called outside handshakeLock, on the thread that ran the handshake;
        // threads that found the session already set notify no one.
        if (!this.listeners.isEmpty()) {
            HandshakeCompletedEvent event = new HandshakeCompletedEvent(this, session);
            for (HandshakeCompletedListener listener : this.listeners) {
                listener.handshakeCompleted(event);
            }
        }
    }

    private TransportContext connected() throws SocketException {
        TransportContext c = this.context;
        if (c == null) {
            throw new SocketException("Socket is not connected");
        }
        return c;
    }

    private void handshakeIfNeeded() throws IOException {
        if (connected().conSession == null) {
            startHandshake();
        }
    }

    @Override
    public SSLSession getSession() {
        TransportContext c = this.context;
        // Tries to handshake only when connected, not yet done and not closed; a failure is logged
        // and swallowed, because getSession throws no checked exception.
        if (c != null && c.conSession == null && !c.isClosed()) {
            try {
                startHandshake();
            } catch (IOException e) {
                if (SSLLogger.isOn && SSLLogger.isOn("ssl,handshake")) {
                    SSLLogger.fine("Handshake failed: " + e);
                }
            }
        }
        SSLSessionImpl session = c != null ? c.conSession : null;
        // Never null: without a session (unconnected, failed or closed) the caller gets a fresh
        // SSLSessionImpl.
        return session != null ? session : new SSLSessionImpl();
    }

    @Override
    public SSLSession getHandshakeSession() {
        TransportContext c = this.context;
        HandshakeBase hb = c != null ? c.handshaker : null;
        // Non-null only while startHandshake runs, because the handshaker is cleared in its
        // finally block.
        return hb != null ? hb.handshakeSession : null;
    }

    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        // Duplicates are kept, so a listener added twice is notified twice; remove takes one
        // occurrence.
        this.listeners.add(listener);
    }

    @Override
    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        if (!this.listeners.remove(listener)) {
            throw new IllegalArgumentException("listener not registered");
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Unlike a plain socket this returns the same stream object each time; it throws when not
        // connected or closed.
        connected();
        if (isClosed()) {
            throw new SocketException("Socket is closed");
        }
        return this.appInput;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        connected();
        if (isClosed()) {
            throw new SocketException("Socket is closed");
        }
        return this.appOutput;
    }

    @Override
    public void close() throws IOException {
        // Once connected, closing goes through the context, which calls closeSocket when the TLS
        // side is done; before that, only the plain socket is closed.
        TransportContext c = this.context;
        if (c != null) {
            c.close();
        } else {
            super.close();
        }
    }

    // Closes the transport under this socket (TransportContext calls it once the TLS side is done).
    void closeSocket() throws IOException {
        // The layered socket is closed only when autoClose was set; this socket's own resources
        // are always released.
        if (this.layered != null && this.autoClose) {
            this.layered.close();
        }
        super.close();
    }

    @Override
    public boolean isConnected() {
        return this.layered != null ? this.layered.isConnected() : super.isConnected();
    }

    @Override
    public InetAddress getInetAddress() {
        return this.layered != null ? this.layered.getInetAddress() : super.getInetAddress();
    }

    @Override
    public int getPort() {
        return this.layered != null ? this.layered.getPort() : super.getPort();
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        if (this.layered != null) {
            this.layered.setSoTimeout(timeout);
        } else {
            super.setSoTimeout(timeout);
        }
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return this.layered != null ? this.layered.getSoTimeout() : super.getSoTimeout();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return CipherSuiteUtil.toNames(this.sslContext.getSupportedCipherSuites());
    }

    @Override
    public synchronized String[] getEnabledCipherSuites() {
        return CipherSuiteUtil.toNames(this.settings.enabledCipherSuites);
    }

    @Override
    public synchronized void setEnabledCipherSuites(String[] suites) {
        // Changes only this socket's settings; a handshake already done keeps its suite.
        this.settings.enabledCipherSuites = CipherSuiteUtil.fromNames(suites);
    }

    @Override
    public String[] getSupportedProtocols() {
        return ProtocolListUtil.toNames(this.sslContext.getSupportedProtocols());
    }

    @Override
    public synchronized String[] getEnabledProtocols() {
        return ProtocolListUtil.toNames(this.settings.enabledProtocols);
    }

    @Override
    public synchronized void setEnabledProtocols(String[] protocols) {
        // Null is refused here before any conversion.
        if (protocols == null) {
            throw new IllegalArgumentException("Protocols cannot be null");
        }
        this.settings.enabledProtocols = ProtocolListUtil.fromNames(protocols);
    }

    @Override
    public synchronized void setUseClientMode(boolean mode) {
        TransportContext c = this.context;
        // Once a handshaker exists or a session is stored, the mode is fixed.
        if (c != null && (c.handshaker != null || c.conSession != null)) {
            throw new IllegalArgumentException("Cannot change mode after the handshake has begun");
        }
        if (this.settings.useClientMode != mode) {
            // Lists still equal to the context's defaults are swapped for the defaults the context
            // returns for !mode; lists the application set are kept as they are.
            if (this.sslContext.isDefaultProtocols(this.settings.enabledProtocols)) {
                this.settings.enabledProtocols = this.sslContext.getDefaultProtocols(!mode);
            }
            if (this.sslContext.isDefaultCipherSuites(this.settings.enabledCipherSuites)) {
                this.settings.enabledCipherSuites = this.sslContext.getDefaultCipherSuites(!mode);
            }
            this.settings.clientModeChanged();
        }
    }

    @Override
    public synchronized boolean getUseClientMode() {
        return this.settings.useClientMode;
    }

    @Override
    public synchronized void setNeedClientAuth(boolean need) {
        // Need and want share one field: setWantClientAuth(true) followed by
        // setNeedClientAuth(false) leaves CLIENT_AUTH_NONE, so getWantClientAuth is then false.
        this.settings.clientAuthMode = need ? ClientAuthMode.CLIENT_AUTH_REQUIRED : ClientAuthMode.CLIENT_AUTH_NONE;
    }

    @Override
    public synchronized boolean getNeedClientAuth() {
        return this.settings.clientAuthMode == ClientAuthMode.CLIENT_AUTH_REQUIRED;
    }

    @Override
    public synchronized void setWantClientAuth(boolean want) {
        this.settings.clientAuthMode = want ? ClientAuthMode.CLIENT_AUTH_REQUESTED : ClientAuthMode.CLIENT_AUTH_NONE;
    }

    @Override
    public synchronized boolean getWantClientAuth() {
        return this.settings.clientAuthMode == ClientAuthMode.CLIENT_AUTH_REQUESTED;
    }

    @Override
    public synchronized void setEnableSessionCreation(boolean flag) {
        this.settings.enableSessionCreation = flag;
    }

    @Override
    public synchronized boolean getEnableSessionCreation() {
        return this.settings.enableSessionCreation;
    }

    @Override
    public synchronized SSLParameters getSSLParameters() {
        return this.settings.getSSLParameters();
    }

    @Override
    public synchronized void setSSLParameters(SSLParameters params) {
        this.settings.setSSLParameters(params);
    }

    // Application data in; the first read runs the handshake.
    private final class AppInputStream extends InputStream {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            // The & 0xFF maps the byte to 0..255, so a data byte 0xFF returns 255 and is not
            // mistaken for the end of the stream (-1).
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] bytes, int offset, int length) throws IOException {
            // Bad bounds throw before any network I/O or handshake.
            Objects.checkFromIndexSize(offset, length, bytes.length);
            handshakeIfNeeded();
            return JsseSocket.this.context.read(bytes, offset, length);
        }

        @Override
        public int available() {
            // Reports what the context already holds and never starts a handshake.
            return JsseSocket.this.context.available();
        }

        @Override
        public void close() throws IOException {
            // Closing either application stream closes the whole socket.
            JsseSocket.this.close();
        }
    }

    // Application data out; the first write runs the handshake.
    private final class AppOutputStream extends OutputStream {
        @Override
        public void write(int b) throws IOException {
            // Only the low eight bits of b are written.
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            // Bad bounds throw before any handshake or write.
            Objects.checkFromIndexSize(offset, length, bytes.length);
            handshakeIfNeeded();
            JsseSocket.this.context.write(bytes, offset, length);
        }

        @Override
        public void close() throws IOException {
            JsseSocket.this.close();
        }
    }
}
