/*
 * Stand-in for an internal class of the runtime this code was written for,
 * written from its callers: curve names through the JDK's "EC"
 * AlgorithmParameters, and the uncompressed point form (X9.62, RFC 8422 5.4.1).
 */
package com.ibm.security.ec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.Arrays;

public final class ECParameters {

    private static final byte UNCOMPRESSED = 0x04;

    private ECParameters() {
    }

    /**
     * Returns the object identifier of a named curve (such as
     * "1.2.840.10045.3.1.7" for secp256r1), the form that
     * NamedCurve.getECParameterSpec accepts, or null when the curve is unknown.
     */
    public static String getCurveName(ECParameterSpec spec) {
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(spec);
            return params.getParameterSpec(ECGenParameterSpec.class).getName();
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** Decodes an uncompressed point, 0x04 || X || Y. */
    public static ECPoint decodePoint(byte[] data, EllipticCurve curve) throws IOException {
        int size = fieldSize(curve);
        if (data.length != 1 + 2 * size || data[0] != UNCOMPRESSED) {
            throw new IOException("Only uncompressed points of " + size + "-byte coordinates are supported");
        }
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(data, 1, 1 + size));
        BigInteger y = new BigInteger(1, Arrays.copyOfRange(data, 1 + size, data.length));
        return new ECPoint(x, y);
    }

    /** Encodes a point uncompressed, each coordinate padded to the field size. */
    public static byte[] encodePoint(ECPoint point, EllipticCurve curve) {
        int size = fieldSize(curve);
        byte[] encoded = new byte[1 + 2 * size];
        encoded[0] = UNCOMPRESSED;
        putCoordinate(point.getAffineX(), encoded, 1, size);
        putCoordinate(point.getAffineY(), encoded, 1 + size, size);
        return encoded;
    }

    private static int fieldSize(EllipticCurve curve) {
        return (curve.getField().getFieldSize() + 7) / 8;
    }

    private static void putCoordinate(BigInteger value, byte[] out, int offset, int size) {
        byte[] bytes = value.toByteArray();
        // toByteArray may add a leading sign byte; keep the low-order size bytes
        int length = Math.min(bytes.length, size);
        System.arraycopy(bytes, bytes.length - length, out, offset + size - length, length);
    }
}
