/*
 * Stand-in for an internal class of the runtime this code was written for,
 * written from its callers: looks a named curve up through the JDK's "EC"
 * AlgorithmParameters.
 */
package com.ibm.security.ec;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

public final class NamedCurve {

    private NamedCurve() {
    }

    /**
     * Returns the parameters of the curve with this standard name (such as
     * "secp256r1") or object identifier (such as "1.2.840.10045.3.1.7"),
     * or null when the curve is unknown.
     */
    public static ECParameterSpec getECParameterSpec(String nameOrOid) {
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(new ECGenParameterSpec(nameOrOid));
            return params.getParameterSpec(ECParameterSpec.class);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
