/*
 * Decides whether a peer's certificate chain is trusted for a TLS connection. Both constructors
 * fill the same trusted set and PKIXParameters. Every checkClientTrusted and checkServerTrusted
 * overload funnels into check, which runs validate, then KeyUsageUtil on the chain, then
 * checkIdentity on the end-entity certificate with the SNI or peer host name. The identity step
 * runs only when a socket or engine supplies SSLParameters that name an identification algorithm.
 * validate and checkIdentity report failure as CertificateException, while empty arguments throw
 * IllegalArgumentException.
 */
package com.ibm.jsse2;

import com.ibm.jsse2.util.CertificateHostnameVerifier;
import com.ibm.jsse2.util.KeyUsageUtil;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedTrustManager;

// The trust manager of both trust manager factories. A chain is validated by the JDK's PKIX
// CertPathValidator against the trusted certificates (revocation checking only where given
// PKIX parameters ask for it), then its end-entity certificate by the TLS usage rules for the
// auth type, then, when the connection's SSLParameters name the endpoint identification
// algorithm HTTPS (a wildcard in any label) or LDAPS (in the leftmost label only), against the
// peer's host name.
final class AlgorithmTrustManager extends X509ExtendedTrustManager {
    /**
     * Passed to KeyUsageUtil.checkChain and shown in the log; it does not pick the validator,
     * which is always PKIX.
     */
    private final String algorithm;
    /**
     * Insertion-ordered, so getAcceptedIssuers lists certificates in the order they were read;
     * validate cuts each chain at the first member found here.
     */
    private final Set<X509Certificate> trusted;
    // null when there is nothing to trust: every chain is refused.
    private final PKIXParameters parameters;

    /**
     * Takes the certificate of every alias, key entries included, since KeyStore.getCertificate
     * gives a key entry's first certificate; a null or empty store leaves parameters null.
     */
    AlgorithmTrustManager(String algorithm, KeyStore keyStore) throws KeyStoreException {
        this.algorithm = algorithm;
        Set<X509Certificate> certs = new LinkedHashSet<>();
        if (keyStore != null) {
            for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
                String alias = aliases.nextElement();
                Certificate cert = keyStore.getCertificate(alias);
                if (cert instanceof X509Certificate) {
                    certs.add((X509Certificate) cert);
                }
            }
        }
        this.trusted = certs;
        PKIXParameters params = null;
        if (!certs.isEmpty()) {
            Set<TrustAnchor> anchors = new HashSet<>();
            for (X509Certificate cert : certs) {
                // No name constraints on the anchors.
                anchors.add(new TrustAnchor(cert, null));
            }
            try {
                params = new PKIXParameters(anchors);
            } catch (GeneralSecurityException e) {
                throw new KeyStoreException(e);
            }
            // Parameters built from a key store never check revocation; the PKIXParameters
            // constructor keeps whatever the caller set.
            params.setRevocationEnabled(false);
        }
        this.parameters = params;
        if (SSLLogger.isOn && SSLLogger.isOn("trustmanager")) {
            SSLLogger.fine("Trusted certificates (" + algorithm + ")", certs.toArray());
        }
    }

    /**
     * Anchors given only as name and key still anchor PKIX validation, but they are not in
     * trusted, so getAcceptedIssuers omits them and validate never cuts a chain at them. The clone
     * keeps later changes to the caller's object from reaching this manager.
     */
    AlgorithmTrustManager(String algorithm, PKIXParameters parameters) {
        this.algorithm = algorithm;
        Set<X509Certificate> certs = new LinkedHashSet<>();
        for (TrustAnchor anchor : parameters.getTrustAnchors()) {
            if (anchor.getTrustedCert() != null) {
                certs.add(anchor.getTrustedCert());
            }
        }
        this.trusted = certs;
        this.parameters = (PKIXParameters) parameters.clone();
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // A fresh array on each call, so callers cannot alter trusted through it.
        return trusted.toArray(new X509Certificate[0]);
    }

    /**
     * The overloads without a socket or engine skip endpoint identification, since check then has
     * no SSLParameters to read.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        check(chain, authType, false, null, null);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        check(chain, authType, true, null, null);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException {
        check(chain, authType, false, socket, null);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException {
        check(chain, authType, true, socket, null);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
        check(chain, authType, false, null, engine);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
        check(chain, authType, true, null, engine);
    }

    // server: the chain is the server's (this side is the client).
    private void check(X509Certificate[] chain, String authType, boolean server, Socket socket,
            SSLEngine engine) throws CertificateException {
        // Thrown as IllegalArgumentException, per the X509TrustManager contract, rather than as
        // CertificateException.
        if (chain == null || chain.length == 0) {
            throw new IllegalArgumentException("Empty certificate chain");
        }
        if (authType == null || authType.length() == 0) {
            throw new IllegalArgumentException("Empty auth type");
        }
        // Validation comes first; includesAnchor tells the usage check whether the chain reached a
        // trusted certificate.
        boolean includesAnchor = validate(chain);
        KeyUsageUtil.checkChain(algorithm, chain, server, authType, includesAnchor);

        SSLParameters sslParameters = null;
        SSLSession session = null;
        List<SNIServerName> serverNames = Collections.emptyList();
        // An SSLSocket that is not connected counts as no socket, so no identification runs for
        // it.
        if (socket instanceof SSLSocket && socket.isConnected()) {
            SSLSocket sslSocket = (SSLSocket) socket;
            sslParameters = sslSocket.getSSLParameters();
            session = sslSocket.getHandshakeSession();
            serverNames = requestedServerNames(socket);
        } else if (engine != null) {
            sslParameters = engine.getSSLParameters();
            session = engine.getHandshakeSession();
            serverNames = requestedServerNames(engine);
        }
        String identification = sslParameters == null ? null
                : sslParameters.getEndpointIdentificationAlgorithm();
        // An empty algorithm name is treated like none.
        if (identification != null && identification.length() != 0) {
            // Identification needs the handshake session to find the peer host, so a missing
            // session is an error rather than a reason to skip the check.
            if (session == null) {
                throw new CertificateException("No handshake session");
            }
            String host = null;
            // When this side is the client, the first host name it asked for through SNI wins over
            // the session's peer host; for client chains only the peer host is used.
            if (server) {
                for (SNIServerName name : serverNames) {
                    if (name instanceof SNIHostName) {
                        host = ((SNIHostName) name).getAsciiName();
                        break;
                    }
                }
            }
            if (host == null) {
                host = session.getPeerHost();
            }
            // Only chain[0], the end-entity certificate, is matched against the host.
            checkIdentity(host, chain[0], identification);
        }
        if (SSLLogger.isOn && SSLLogger.isOn("trustmanager")) {
            SSLLogger.fine("Trusted " + (server ? "server" : "client") + " chain", (Object[]) chain);
        }
    }

    // Validates the chain up to its first trusted certificate; true if the chain contains one.
    private boolean validate(X509Certificate[] chain) throws CertificateException {
        if (parameters == null) {
            throw new CertificateException("No trusted certificates");
        }
        // Example: chain [leaf, intermediate, root] with root trusted gives path [leaf,
        // intermediate] and returns true. With nothing trusted the whole chain is the path, the
        // result is false, and the validator must find an anchor that issued the last certificate.
        List<X509Certificate> path = new ArrayList<>();
        for (X509Certificate cert : chain) {
            if (trusted.contains(cert)) {
                break;
            }
            path.add(cert);
        }
        // The leaf itself is trusted, so only its validity dates are checked and no path is built.
        if (path.isEmpty()) {
            chain[0].checkValidity();
            return true;
        }
        try {
            CertPathValidator.getInstance("PKIX").validate(
                    CertificateFactory.getInstance("X.509").generateCertPath(path), parameters);
        } catch (GeneralSecurityException e) {
            // Any PKIX failure, including an expired certificate in the path, becomes a
            // CertificateException with the cause kept.
            throw new CertificateException("Certificate chain not trusted: " + e.getMessage(), e);
        }
        return path.size() < chain.length;
    }

    private static void checkIdentity(String host, X509Certificate cert, String identification)
            throws CertificateException {
        byte type;
        // Case-insensitive, with a fixed locale so that "https" matches under any default locale,
        // such as Turkish.
        String name = identification.toUpperCase(Locale.ENGLISH);
        if (name.equals("HTTPS")) {
            type = CertificateHostnameVerifier.TYPE_STRICT;
        } else if (name.equals("LDAPS")) {
            type = CertificateHostnameVerifier.TYPE_WILDCARD;
        } else {
            throw new CertificateException("Unknown endpoint identification algorithm: " + identification);
        }
        if (host == null || host.length() == 0) {
            throw new CertificateException("No peer host name to identify the certificate by");
        }
        // An IPv6 literal in brackets is unwrapped: "[::1]" becomes "::1" before matching.
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        CertificateHostnameVerifier.forType(type).verify(host, cert);
    }

    static List<SNIServerName> requestedServerNames(Socket socket) {
        if (socket instanceof SSLSocket) {
            return requestedServerNames(((SSLSocket) socket).getHandshakeSession());
        }
        return Collections.emptyList();
    }

    static List<SNIServerName> requestedServerNames(SSLEngine engine) {
        return engine == null ? Collections.<SNIServerName>emptyList()
                : requestedServerNames(engine.getHandshakeSession());
    }

    /**
     * A null session, a session of another type, or one that throws UnsupportedOperationException
     * all yield an empty list.
     */
    private static List<SNIServerName> requestedServerNames(SSLSession session) {
        if (session instanceof ExtendedSSLSession) {
            try {
                return ((ExtendedSSLSession) session).getRequestedServerNames();
            } catch (UnsupportedOperationException e) {
                // a session of another provider that does not keep the names
            }
        }
        return Collections.emptyList();
    }
}
