/*
 * Stand-in for an internal class of the runtime this code was written for,
 * written from its callers: the range check of a peer's Diffie-Hellman public value.
 */
package com.ibm.security.util;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import javax.crypto.spec.DHPublicKeySpec;

public final class KeyUtil {

    private KeyUtil() {
    }

    /** Checks that the public value y satisfies 1 < y < p - 1. */
    public static void validate(DHPublicKeySpec spec) throws InvalidKeyException {
        BigInteger y = spec.getY();
        BigInteger p = spec.getP();
        if (y.compareTo(BigInteger.ONE) <= 0) {
            throw new InvalidKeyException("Diffie-Hellman public value is too small");
        }
        if (y.compareTo(p.subtract(BigInteger.ONE)) >= 0) {
            throw new InvalidKeyException("Diffie-Hellman public value is too large");
        }
    }
}
