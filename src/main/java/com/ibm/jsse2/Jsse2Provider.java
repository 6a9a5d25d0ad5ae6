/*
 * Registers, under the name JSSE2, the class names the Java security framework instantiates when
 * asked for these key manager, trust manager, SSL context and signature algorithms.
 */
package com.ibm.jsse2;

import java.security.Provider;

// The provider: registers this package's key and trust manager factories and SSL contexts.
public final class Jsse2Provider extends Provider {
    private static final long serialVersionUID = 1L;

    public Jsse2Provider() {
        super("JSSE2", "1.0", "JSSE2 provider (TLS 1.0 to 1.2; X.509 key and trust managers)");
        put("KeyManagerFactory.X509", "com.ibm.jsse2.BaseKeyManagerFactory$KeyStoreKeyManagerFactory");
        put("KeyManagerFactory.PKIX", "com.ibm.jsse2.BaseKeyManagerFactory$BuilderKeyManagerFactory");
        put("TrustManagerFactory.X509", "com.ibm.jsse2.BaseTrustManagerFactory$X509TrustManagerFactory");
        put("TrustManagerFactory.PKIX", "com.ibm.jsse2.BaseTrustManagerFactory$PKIXTrustManagerFactory");
        put("SSLContext.TLS", "com.ibm.jsse2.SSLContextConfig");
        // The three version names are aliases, so each resolves to the same class as "TLS".
        put("Alg.Alias.SSLContext.TLSv1", "TLS");
        put("Alg.Alias.SSLContext.TLSv1.1", "TLS");
        put("Alg.Alias.SSLContext.TLSv1.2", "TLS");
        // "Default" is the SSLContext algorithm that SSLContext.getDefault asks providers for.
        put("SSLContext.Default", "com.ibm.jsse2.SSLContextConfig$DefaultContext");
        put("Signature.TlsRsaSig", "com.ibm.jsse2.TlsRsaSignature");
    }
}
