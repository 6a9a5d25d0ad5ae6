/*
 * Stand-in for an internal class of the runtime this code was written for,
 * written from its callers: refuses the algorithms that a security property lists.
 */
package com.ibm.security.util;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.Security;
import java.util.Set;
import java.util.TreeSet;

public class LegacyAlgorithmConstraints implements AlgorithmConstraints {

    private final Set<String> refused = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private final AlgorithmDecomposer decomposer;

    /**
     * Reads the comma-separated algorithm list of the named security property.
     * Entries carrying a condition (such as "DH keySize < 1024") restrict only
     * some uses of an algorithm, which this class does not judge: they refuse nothing.
     */
    public LegacyAlgorithmConstraints(String securityPropertyName, AlgorithmDecomposer decomposer) {
        this.decomposer = decomposer;
        String value = Security.getProperty(securityPropertyName);
        if (value == null) {
            return;
        }
        for (String entry : value.split(",")) {
            entry = entry.trim();
            if (!entry.isEmpty() && !entry.matches(".*\\s.*")) {
                refused.add(entry);
            }
        }
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
        if (algorithm == null || algorithm.isEmpty()) {
            throw new IllegalArgumentException("No algorithm name given");
        }
        if (refused.contains(algorithm)) {
            return false;
        }
        for (String part : decomposer.decompose(algorithm)) {
            if (refused.contains(part)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
        if (key == null) {
            throw new IllegalArgumentException("No key given");
        }
        return permits(primitives, key.getAlgorithm(), null);
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
        return permits(primitives, algorithm, parameters) && permits(primitives, key);
    }
}
