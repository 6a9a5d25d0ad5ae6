/*
 * Lets one key manager serve several KeyStore.Builders. The constructor copies each builder's
 * private key entries into a KeyStoreKeyManager of their own, kept at the builder's index. The
 * choose methods try those managers in builder order and prefix the winning alias with the index.
 * The get methods strip that prefix with managerOf to route back to the right manager.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

// A key manager over the key stores of KeyStore.Builders. Each builder's store is read once,
// every key entry with the protection that the builder gives for its alias, into a
// KeyStoreKeyManager that makes the choices; an alias is the builder's index, a dot, and the
// alias in that store ("0.server"). A builder that fails is logged and left out.
final class BuilderKeyManager extends X509ExtendedKeyManager {
    /**
     * Index i holds the manager for builder i, or null when that builder failed, so alias prefixes
     * stay aligned with builder positions.
     */
    private final List<KeyStoreKeyManager> managers = new ArrayList<>();

    BuilderKeyManager(KeyStore.Builder builder) {
        this(Collections.singletonList(builder));
    }

    BuilderKeyManager(List<KeyStore.Builder> builders) {
        for (int i = 0; i < builders.size(); i++) {
            KeyStoreKeyManager manager = null;
            try {
                manager = load(builders.get(i));
            } catch (Exception e) {
                if (SSLLogger.isOn && SSLLogger.isOn("keymanager")) {
                    SSLLogger.warning("Key store of builder " + i + " not read", e);
                }
            }
            // Added even when null, so a failed builder does not shift the indexes of later
            // builders.
            managers.add(manager);
        }
    }

    // The private key entries are copied into a store of their own under one password.
    private static KeyStoreKeyManager load(KeyStore.Builder builder) throws Exception {
        KeyStore keyStore = builder.getKeyStore();
        // An in-memory PKCS12 store under one empty password, so entries from builders with
        // differing per-alias protection can be read by a manager that takes a single password.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        KeyStore.PasswordProtection password = new KeyStore.PasswordProtection(new char[0]);
        for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
            String alias = aliases.nextElement();
            // Only private key entries are copied; secret key and trusted certificate entries are
            // left out.
            if (keyStore.isKeyEntry(alias)) {
                // The builder supplies the protection for each alias; a failure here aborts this
                // builder's whole store, which the constructor then logs and leaves out.
                KeyStore.Entry entry = keyStore.getEntry(alias, builder.getProtectionParameter(alias));
                if (entry instanceof KeyStore.PrivateKeyEntry) {
                    keys.setEntry(alias, entry, password);
                }
            }
        }
        // The manager receives the same empty password it needs to recover each copied key.
        return new KeyStoreKeyManager(keys, password.getPassword());
    }

    // The manager an alias belongs to, or null.
    private KeyStoreKeyManager managerOf(String alias) {
        // Example: "1.my.key" has its first dot at 1, giving index 1 and inner alias "my.key".
        // "server", ".x", "a.b", and "7.x" with fewer than eight builders all give null.
        int dot = alias == null ? -1 : alias.indexOf('.');
        if (dot <= 0) {
            return null;
        }
        try {
            int index = Integer.parseInt(alias.substring(0, dot));
            return index < managers.size() ? managers.get(index) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        KeyStoreKeyManager manager = managerOf(alias);
        // The inner alias is everything after the first dot, matching how managerOf split it.
        return manager == null ? null : manager.getCertificateChain(alias.substring(alias.indexOf('.') + 1));
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        KeyStoreKeyManager manager = managerOf(alias);
        return manager == null ? null : manager.getPrivateKey(alias.substring(alias.indexOf('.') + 1));
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return chooseClient(keyType, issuers, socket, null);
    }

    @Override
    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
        return chooseClient(keyType, issuers, null, engine);
    }

    // The key types in the caller's order of preference, and within one type the builders in order.
    private String chooseClient(String[] keyType, Principal[] issuers, Socket socket, SSLEngine engine) {
        // Passing one key type at a time makes type preference outrank builder order: for {"EC",
        // "RSA"}, an EC key in builder 1 beats an RSA key in builder 0, giving "1.<alias>".
        if (keyType == null) {
            return null;
        }
        for (String type : keyType) {
            String[] one = { type };
            for (int i = 0; i < managers.size(); i++) {
                KeyStoreKeyManager manager = managers.get(i);
                if (manager != null) {
                    String alias = engine == null ? manager.chooseClientAlias(one, issuers, socket)
                            : manager.chooseEngineClientAlias(one, issuers, engine);
                    if (alias != null) {
                        return i + "." + alias;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return chooseServer(keyType, issuers, socket, null);
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        return chooseServer(keyType, issuers, null, engine);
    }

    /**
     * The first builder, in index order, with a fitting key wins; failed builders are skipped.
     */
    private String chooseServer(String keyType, Principal[] issuers, Socket socket, SSLEngine engine) {
        for (int i = 0; i < managers.size(); i++) {
            KeyStoreKeyManager manager = managers.get(i);
            if (manager != null) {
                String alias = engine == null ? manager.chooseServerAlias(keyType, issuers, socket)
                        : manager.chooseEngineServerAlias(keyType, issuers, engine);
                if (alias != null) {
                    return i + "." + alias;
                }
            }
        }
        return null;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return getAliases(keyType, issuers, false);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return getAliases(keyType, issuers, true);
    }

    private String[] getAliases(String keyType, Principal[] issuers, boolean server) {
        List<String> all = new ArrayList<>();
        for (int i = 0; i < managers.size(); i++) {
            KeyStoreKeyManager manager = managers.get(i);
            String[] aliases = manager == null ? null : server ? manager.getServerAliases(keyType, issuers)
                    : manager.getClientAliases(keyType, issuers);
            if (aliases != null) {
                for (String alias : aliases) {
                    all.add(i + "." + alias);
                }
            }
        }
        // Returns null, not an empty array, when no builder has a matching alias.
        return all.isEmpty() ? null : all.toArray(new String[0]);
    }
}
