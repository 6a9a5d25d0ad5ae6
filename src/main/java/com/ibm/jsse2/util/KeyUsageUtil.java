package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

// The TLS usage rules for certificates: the Netscape certificate type extension, and the
// entry to CertificateChecker for the trust managers.
public final class KeyUsageUtil {
    // Netscape certificate type extension (a BIT STRING).
    private static final String NETSCAPE_CERT_TYPE = "2.16.840.1.113730.1.1";

    // Its bits, by position.
    private static final String[] usageNames = {
        "ssl_client", "ssl_server", "s_mime", "object_signing",
        null, "ssl_ca", "s_mime_ca", "object_signing_ca"
    };

    // CertificateChecker variants for the two sides of a TLS connection.
    private static final String serverVariant = "tls server";
    private static final String clientVariant = "tls client";

    private KeyUsageUtil() {
    }

    // Applies the TLS key usage rules to the end-entity certificate of a validated chain:
    // a server's certificate for the key exchange authType, or a client's certificate.
    public static void checkChain(String trustLabel, X509Certificate[] chain, boolean server,
            String authType, boolean includesAnchor) throws CertificateException {
        CertificateChecker checker = CertificateChecker.createChecker(trustLabel,
                server ? serverVariant : clientVariant);
        checker.check(chain, authType, includesAnchor);
    }

    // True if the certificate has no Netscape certificate type, or has the named type set.
    public static boolean checkKeyUsage(X509Certificate cert, String usage) {
        byte[] extension = cert.getExtensionValue(NETSCAPE_CERT_TYPE);
        if (extension == null) {
            return true;
        }
        int bit = -1;
        for (int i = 0; i < usageNames.length; i++) {
            if (usageNames[i] != null && usageNames[i].equals(usage)) {
                bit = i;
            }
        }
        if (bit < 0) {
            return false;
        }
        try {
            // OCTET STRING { BIT STRING { unused bits, bytes... } }
            byte[] bits = contents(extension, 0x04);
            bits = contents(bits, 0x03);
            int index = 1 + bit / 8;
            return index < bits.length && (bits[index] & (0x80 >> (bit % 8))) != 0;
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            return false;
        }
    }

    // The contents of a DER value with the given tag.
    private static byte[] contents(byte[] der, int tag) {
        if ((der[0] & 0xFF) != tag) {
            throw new IllegalArgumentException("Unexpected DER tag " + der[0]);
        }
        int length = der[1] & 0xFF;
        int offset = 2;
        if (length > 0x80) {
            int count = length & 0x7F;
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (der[offset++] & 0xFF);
            }
        } else if (length == 0x80) {
            throw new IllegalArgumentException("Indefinite DER length");
        }
        if (offset + length > der.length) {
            throw new IllegalArgumentException("Truncated DER value");
        }
        byte[] out = new byte[length];
        System.arraycopy(der, offset, out, 0, length);
        return out;
    }
}
