/*
 * Stand-in for an internal class of the runtime this code was written for,
 * written from its callers: splits an algorithm name into the algorithms it is made of.
 */
package com.ibm.security.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class AlgorithmDecomposer {

    /**
     * Splits names such as "SHA256withRSA", "SHA256withRSAandMGF1" or
     * "AES/GCM/NoPadding" into their parts; a SHA digest is given in both
     * spellings ("SHA256" and "SHA-256").
     */
    public Set<String> decompose(String algorithm) {
        Set<String> parts = new HashSet<>();
        if (algorithm == null || algorithm.isEmpty()) {
            return parts;
        }
        for (String transform : algorithm.split("/")) {
            for (String part : transform.split("(?i)with|and")) {
                if (!part.isEmpty()) {
                    parts.add(part);
                }
            }
        }
        for (String part : new ArrayList<>(parts)) {
            if (part.matches("(?i)sha\\d+")) {
                parts.add("SHA-" + part.substring(3));
            } else if (part.matches("(?i)sha-\\d+")) {
                parts.add("SHA" + part.substring(4));
            }
        }
        return parts;
    }
}
