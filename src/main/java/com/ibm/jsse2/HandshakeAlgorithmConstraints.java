/*
 * Combines three layers of algorithm checks for one handshake, and every layer must permit an
 * algorithm. The first layer is the constraints set in the SSLParameters of the socket or engine.
 * The second is the peer's signature algorithm list, applied only to signatures. The third, only
 * when withDefaults is set, is the disabled-algorithm defaults. The TLS defaults are built once
 * when the class loads and are left out entirely when their property is empty. The certification
 * path defaults always apply to signatures under withDefaults.
 */
package com.ibm.jsse2;

import com.ibm.security.util.LegacyAlgorithmConstraints;

import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;

// The algorithm constraints of one handshake: those the socket's or engine's SSLParameters
// carry, the signature algorithms the peer supports (when known), and the defaults of the
// jdk.tls.disabledAlgorithms (when set) and, for signatures, jdk.certpath.disabledAlgorithms.
final class HandshakeAlgorithmConstraints implements AlgorithmConstraints {
    /**
     * Built once per class load, so a change to the property afterwards is not seen.
     */
    private static final AlgorithmConstraints tlsDefaults = tlsDefaults();
    private static final AlgorithmConstraints certPathDefaults =
            new LegacyAlgorithmConstraints("jdk.certpath.disabledAlgorithms", new SSLAlgorithmDecomposer());

    private static AlgorithmConstraints tlsDefaults() {
        // A null or blank value leaves tlsDefaults null, and permits then skips that check.
        String disabled = AccessController.doPrivileged(new SecurityPropertyAction());
        if (disabled == null || disabled.trim().length() == 0) {
            return null;
        }
        return new LegacyAlgorithmConstraints("jdk.tls.disabledAlgorithms", new SSLAlgorithmDecomposer());
    }

    private final AlgorithmConstraints userConstraints;
    private final String[] peerAlgorithms;
    private final boolean withDefaults;

    private HandshakeAlgorithmConstraints(AlgorithmConstraints userConstraints,
            String[] peerAlgorithms, boolean withDefaults) {
        this.userConstraints = userConstraints;
        this.peerAlgorithms = peerAlgorithms;
        this.withDefaults = withDefaults;
    }

    /**
     * A null socket means there are no user constraints; the engine overloads work the same way.
     */
    static AlgorithmConstraints create(SSLSocket socket, String[] peerAlgorithms, boolean withDefaults) {
        return new HandshakeAlgorithmConstraints(
                socket == null ? null : socket.getSSLParameters().getAlgorithmConstraints(),
                peerAlgorithms, withDefaults);
    }

    static AlgorithmConstraints create(SSLSocket socket, boolean withDefaults) {
        return create(socket, null, withDefaults);
    }

    static AlgorithmConstraints create(SSLEngine engine, String[] peerAlgorithms, boolean withDefaults) {
        return new HandshakeAlgorithmConstraints(
                engine == null ? null : engine.getSSLParameters().getAlgorithmConstraints(),
                peerAlgorithms, withDefaults);
    }

    static AlgorithmConstraints create(SSLEngine engine, boolean withDefaults) {
        return create(engine, null, withDefaults);
    }

    /**
     * Checks the user constraints, then the peer's list, then the defaults, and returns false at
     * the first layer that refuses.
     */
    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
        if (userConstraints != null && !userConstraints.permits(primitives, algorithm, parameters)) {
            return false;
        }
        // The peer list limits only signature uses; an algorithm used for anything else passes
        // this step.
        if (peerAlgorithms != null && primitives.contains(CryptoPrimitive.SIGNATURE)
                && !peerSupports(algorithm)) {
            return false;
        }
        if (withDefaults) {
            if (tlsDefaults != null && !tlsDefaults.permits(primitives, algorithm, parameters)) {
                return false;
            }
            if (primitives.contains(CryptoPrimitive.SIGNATURE)
                    && !certPathDefaults.permits(primitives, algorithm, parameters)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A key names no algorithm to look up in the peer list, so that layer is skipped here.
     */
    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
        if (userConstraints != null && !userConstraints.permits(primitives, key)) {
            return false;
        }
        if (withDefaults) {
            if (tlsDefaults != null && !tlsDefaults.permits(primitives, key)) {
                return false;
            }
            if (primitives.contains(CryptoPrimitive.SIGNATURE)
                    && !certPathDefaults.permits(primitives, key)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key,
            AlgorithmParameters parameters) {
        // Both the name check and the key check must pass.
        return permits(primitives, algorithm, parameters) && permits(primitives, key);
    }

    private boolean peerSupports(String algorithm) {
        // Case-insensitive match, so "sha256withrsa" matches "SHA256withRSA". An empty peer list
        // refuses every signature algorithm.
        for (String supported : peerAlgorithms) {
            if (supported.equalsIgnoreCase(algorithm)) {
                return true;
            }
        }
        return false;
    }
}
