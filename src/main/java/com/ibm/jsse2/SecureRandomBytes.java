package com.ibm.jsse2;

import java.security.SecureRandom;

// The 32-byte random of a ClientHello or ServerHello.
final class SecureRandomBytes {
    final byte[] randomBytes;

    SecureRandomBytes(SecureRandom random) {
        this.randomBytes = new byte[32];
        random.nextBytes(this.randomBytes);
    }

    SecureRandomBytes(byte[] randomBytes) {
        this.randomBytes = randomBytes;
    }
}
