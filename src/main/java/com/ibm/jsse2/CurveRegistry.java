package com.ibm.jsse2;

// SKELETON: the Suite B curve rules.
final class CurveRegistry {
    static boolean isSupported(int curveId, CipherSuiteUtil suite) { throw new UnsupportedOperationException("skeleton"); }
    static boolean matchesCurve(int curveId, int firstCurveId) { throw new UnsupportedOperationException("skeleton"); }
}
