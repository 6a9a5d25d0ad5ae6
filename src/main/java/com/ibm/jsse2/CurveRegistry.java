package com.ibm.jsse2;

// The Suite B rules for curves (RFC 6460): at the 128-bit level, P-256 or P-384 with
// TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256 or TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384; at the
// 192-bit level, P-384 with TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384. Without Suite B, any
// curve this side supports.
final class CurveRegistry {
    private static final int SECP256R1 = SupportedGroups.NamedGroup.SECP256_R1.id;
    private static final int SECP384R1 = SupportedGroups.NamedGroup.SECP384_R1.id;
    private static final int ECDHE_ECDSA_AES_128_GCM_SHA256 = 0xC02B;
    private static final int ECDHE_ECDSA_AES_256_GCM_SHA384 = 0xC02C;

    private CurveRegistry() {
    }

    static boolean isSupported(int curveId, CipherSuiteUtil suite) {
        switch (SecurityModes.suiteBMode()) {
            case 1:
                return (curveId == SECP256R1 || curveId == SECP384R1) && suite != null
                        && (suite.id == ECDHE_ECDSA_AES_128_GCM_SHA256 || suite.id == ECDHE_ECDSA_AES_256_GCM_SHA384);
            case 2:
                return curveId == SECP384R1 && suite != null && suite.id == ECDHE_ECDSA_AES_256_GCM_SHA384;
            default:
                SupportedGroups.NamedGroup group = SupportedGroups.NamedGroup.fromId(curveId);
                return group != null && group.oid != null && SupportedGroups.NamedGroupPolicy.isSupported(group);
        }
    }

    // A certificate up the chain is on the end entity's curve or on a stronger Suite B curve.
    static boolean matchesCurve(int curveId, int firstCurveId) {
        return curveId == firstCurveId || (firstCurveId == SECP256R1 && curveId == SECP384R1);
    }
}
