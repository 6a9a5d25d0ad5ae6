package com.ibm.jsse2;

import java.security.AccessController;
import java.security.PrivilegedAction;

// The JCE provider that CryptoFactory takes its primitives from, when the system property
// com.ibm.jsse2.cryptoProvider names one; otherwise the usual provider lookup applies.
final class ProviderConfig {
    private static final String provider = AccessController.doPrivileged(
            (PrivilegedAction<String>) () -> System.getProperty("com.ibm.jsse2.cryptoProvider"));

    private ProviderConfig() {
    }

    static boolean isEnabled() {
        return provider != null && provider.trim().length() != 0;
    }

    static String getProvider() {
        return isEnabled() ? provider.trim() : null;
    }
}
