/*
 * Tests the JSSE2 key manager factories against the stores from ManagersPki. It covers the "X509"
 * factory fed a KeyStore or the javax.net.ssl key store properties, and the "PKIX" factory fed a
 * list of KeyStore.Builder objects. It also checks alias choice by key type, signing algorithm and
 * issuer, and alias filtering by the provider's compliance system properties. Each test relies on
 * ManagersPki.create having run in @BeforeAll. Any test that sets system properties clears them in
 * a finally block so later tests see the defaults.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyStoreBuilderParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ManagersKeyTest {
    @BeforeAll
    static void pki() throws Exception {
        ManagersPki.create();
    }

    /**
     * Every entry in the given store must be protected by ManagersPki.PASSWORD, because that one
     * password is handed to init. Only the first manager is returned, cast to the extended
     * interface the tests call into.
     */
    static X509ExtendedKeyManager keyManager(String algorithm, KeyStore store) throws Exception {
        KeyManagerFactory factory = KeyManagerFactory.getInstance(algorithm, "JSSE2");
        factory.init(store, ManagersPki.PASSWORD);
        return (X509ExtendedKeyManager) factory.getKeyManagers()[0];
    }

    /**
     * The resulting builder answers every alias with the same password, which suits stores made by
     * ManagersPki.
     */
    private static KeyStore.Builder builder(KeyStore store) {
        return KeyStore.Builder.newInstance(store, new KeyStore.PasswordProtection(ManagersPki.PASSWORD));
    }

    @Test
    void keyStoreFactory() throws Exception {
        KeyManagerFactory factory = KeyManagerFactory.getInstance("X509", "JSSE2");
        // A factory that has not been initialised is expected to refuse to hand out managers.
        assertThrows(IllegalStateException.class, factory::getKeyManagers);
        // A parameter type the factory does not know is refused.
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> factory.init(new ManagerFactoryParameters() { }));
        X509ExtendedKeyManager manager = keyManager("X509", ManagersPki.server);
        // The server store holds one RSA and one EC entry, so each key type picks out exactly one
        // alias.
        assertEquals("rsa", manager.chooseServerAlias("RSA", null, null));
        assertEquals("ec", manager.chooseServerAlias("EC", null, null));

        // The properties must be in place before init(null, null), because the factory reads them
        // at that call.
        System.setProperty("javax.net.ssl.keyStore", ManagersPki.rsaFile.toString());
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        System.setProperty("javax.net.ssl.keyStoreType", "PKCS12");
        try {
            KeyManagerFactory fromProperties = KeyManagerFactory.getInstance("X509", "JSSE2");
            // A null store and a null password make the factory fall back to the javax.net.ssl
            // properties set above.
            fromProperties.init(null, null);
            X509ExtendedKeyManager defaults = (X509ExtendedKeyManager) fromProperties.getKeyManagers()[0];
            assertEquals("rsa", defaults.chooseServerAlias("RSA", null, null));

            // A key store path naming a file that does not exist must make init fail, rather than
            // yield a manager with no keys.
            System.setProperty("javax.net.ssl.keyStore", ManagersPki.dir.resolve("missing.p12").toString());
            assertThrows(KeyStoreException.class, () -> KeyManagerFactory.getInstance("X509", "JSSE2").init(null, null));
        } finally {
            System.clearProperty("javax.net.ssl.keyStore");
            System.clearProperty("javax.net.ssl.keyStorePassword");
            System.clearProperty("javax.net.ssl.keyStoreType");
        }
    }

    @Test
    void builderFactory() throws Exception {
        KeyManagerFactory factory = KeyManagerFactory.getInstance("PKIX", "JSSE2");
        // each key entry under its own password, which the builder gives by alias
        KeyStore twoPasswords = ManagersPki.store();
        // The keys are taken out under the shared password and stored again under a password equal
        // to the alias, so "rsa" is unlocked with "rsa" and "ec" with "ec".
        twoPasswords.setKeyEntry("rsa", ManagersPki.server.getKey("rsa", ManagersPki.PASSWORD), "rsa".toCharArray(), ManagersPki.rsa);
        twoPasswords.setKeyEntry("ec", ManagersPki.server.getKey("ec", ManagersPki.PASSWORD), "ec".toCharArray(), ManagersPki.ec);
        KeyStore.Builder byAlias = new KeyStore.Builder() {
            @Override
            public KeyStore getKeyStore() {
                return twoPasswords;
            }

            @Override
            public KeyStore.ProtectionParameter getProtectionParameter(String alias) {
                // The password is derived from the alias. A builder giving one password for all
                // entries could unlock at most one of the two keys.
                return new KeyStore.PasswordProtection(alias.toCharArray());
            }
        };
        // The position in this list becomes the alias prefix: 0 for byAlias and 1 for the client
        // store.
        factory.init(new KeyStoreBuilderParameters(Arrays.asList(byAlias, builder(ManagersPki.clientStore))));
        X509ExtendedKeyManager manager = (X509ExtendedKeyManager) factory.getKeyManagers()[0];
        // A builder-based manager reports aliases as the builder's index, a dot, then the store
        // alias, so "rsa" in the first builder becomes "0.rsa".
        assertEquals("0.rsa", manager.chooseServerAlias("RSA", null, null));
        assertEquals("0.ec", manager.chooseServerAlias("EC", null, null));
        List<String> aliases = Arrays.asList(manager.getClientAliases("RSA", null));
        // The client alias list spans both builders, so RSA keys come from index 0 and index 1.
        assertTrue(aliases.containsAll(List.of("0.rsa", "1.client")), aliases.toString());
        assertArrayEquals(ManagersPki.client, manager.getCertificateChain("1.client"));
        assertEquals("RSA", manager.getPrivateKey("1.client").getAlgorithm());
        // Index 2 names no builder in a list of two, so no key is found.
        assertNull(manager.getPrivateKey("2.client"));

        // The PKIX factory also accepts a plain KeyStore, which it treats as a single builder with
        // prefix 0.
        assertEquals("0.ec", keyManager("PKIX", ManagersPki.server).chooseServerAlias("EC", null, null));
        // Even after a successful init, unknown parameters are still refused.
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> factory.init(new ManagerFactoryParameters() { }));
    }

    @Test
    void aliasChoice() throws Exception {
        // An issuer list naming the test CA, against a list naming a subject that issued nothing.
        Principal[] ca = { ManagersPki.ca.getSubjectX500Principal() };
        Principal[] nobody = { new X500Principal("CN=Nobody") };
        X509ExtendedKeyManager manager = keyManager("X509", ManagersPki.server);
        // "EC_RSA" asks for an EC key whose certificate is signed with RSA. The ec leaf is signed
        // by the RSA CA, so it matches. "EC_EC" wants an EC signer and finds none.
        assertEquals("ec", manager.chooseServerAlias("EC_RSA", null, null));
        assertNull(manager.chooseServerAlias("EC_EC", null, null));
        assertEquals("rsa", manager.chooseServerAlias("RSA", ca, null));
        // An issuer list that names none of the chains' issuers leaves no alias.
        assertNull(manager.chooseServerAlias("RSA", nobody, null));
        assertEquals("ec", manager.chooseEngineServerAlias("EC", ca, null));
        // The client key types are tried in order. The store has no DSA key, so the RSA entry is
        // chosen.
        assertEquals("rsa", manager.chooseEngineClientAlias(new String[] { "DSA", "RSA" }, null, null));
        assertEquals("ec", manager.chooseClientAlias(new String[] { "EC" }, ca, null));
        assertArrayEquals(ManagersPki.ec, manager.getCertificateChain("ec"));
        assertEquals("EC", manager.getPrivateKey("ec").getAlgorithm());
        // The server store holds exactly one RSA key.
        assertEquals(List.of("rsa"), Arrays.asList(manager.getServerAliases("RSA", null)));
    }

    @Test
    void complianceModes() throws Exception {
        // The mixed store holds two RSA keys: rsa with 2048 bits and weak with 1024 bits.
        X509ExtendedKeyManager manager = keyManager("X509", ManagersPki.mixed);
        try {
            // The manager was built before this property was set, so the test expects the property
            // to be read at each alias lookup. The "strict" value drops the 1024-bit key.
            System.setProperty("com.ibm.jsse2.sp800-131", "strict");
            assertEquals(List.of("rsa"), Arrays.asList(manager.getServerAliases("RSA", null)));
            System.setProperty("com.ibm.jsse2.sp800-131", "transition");
            // The "transition" value keeps both RSA keys.
            assertEquals(2, manager.getServerAliases("RSA", null).length);
            // The sp800-131 property is cleared first so that only the Suite B rule applies to the
            // next lookup.
            System.clearProperty("com.ibm.jsse2.sp800-131");
            System.setProperty("com.ibm.jsse2.suiteb", "128");
            // the EC key is on P-256, but the CA signed it with RSA
            assertNull(manager.getServerAliases("EC", null));
        } finally {
            System.clearProperty("com.ibm.jsse2.sp800-131");
            System.clearProperty("com.ibm.jsse2.suiteb");
        }
        // With both properties cleared, the full lists come back: two RSA aliases and one EC
        // alias.
        assertEquals(2, manager.getServerAliases("RSA", null).length);
        assertEquals(1, manager.getServerAliases("EC", null).length);
    }
}
