package com.ibm.jsse2;

import java.security.AccessController;
import java.security.PrivilegedAction;

// The modes that narrow which certificates the key managers offer, read from system properties
// each time they are asked so that a change takes effect for the next handshake:
//   com.ibm.jsse2.sp800-131                  "strict" or "transition": NIST SP 800-131A
//   com.ibm.jsse2.suiteb                     "128" or "192": RFC 6460 Suite B
//   com.ibm.jsse2.checkCertificateSignatures "false" turns off the check of certificate
//                                            signature algorithms against the constraints
final class SecurityModes {
    private SecurityModes() {
    }

    // 0: off, 1: strict, 2: transition.
    static int sp800131Mode() {
        return mode("com.ibm.jsse2.sp800-131", "strict", "transition");
    }

    // 0: off, 1: 128-bit security level, 2: 192-bit security level.
    static int suiteBMode() {
        return mode("com.ibm.jsse2.suiteb", "128", "192");
    }

    static boolean checkCertificateSignatures() {
        return HexEncoder.getBoolean("com.ibm.jsse2.checkCertificateSignatures", true);
    }

    private static int mode(String property, String first, String second) {
        String value = AccessController.doPrivileged(
                (PrivilegedAction<String>) () -> System.getProperty(property));
        if (value == null) {
            return 0;
        }
        value = value.trim();
        if (value.equalsIgnoreCase(first)) {
            return 1;
        } else if (value.equalsIgnoreCase(second)) {
            return 2;
        }
        return 0;
    }
}
