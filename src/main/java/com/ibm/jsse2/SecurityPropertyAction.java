/*
 * Reads one java.security Security property, whose name is built once at class load by XOR-ing
 * each character of a constant with a mask that repeats every seven positions. run() returns that
 * property's value.
 */
package com.ibm.jsse2;

import java.security.PrivilegedAction;
import java.security.Security;

final class SecurityPropertyAction implements PrivilegedAction<String> {
    /**
     * Assigned only in the static initializer and interned, so every run() looks up the same name.
     */
    private static final String propertyName;

    static {
        String encoded = "l\t?!35\\(\t=|&;Cc\t\025c 6]o\031<b4";
        char[] chars = encoded.toCharArray();

        int i = 0;
        do {
            // The index mod 7 picks the mask, so the pattern repeats. For example, index 8 uses
            // case 1 and is XORed with 107 and 6.
            switch (i % 7) {
                case 0:
                    chars[i] = (char) (chars[i] ^ 107 ^ 109);
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ 107 ^ 6);
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ 107 ^ 63);
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ 107 ^ 100);
                    break;
                case 4:
                    chars[i] = (char) (chars[i] ^ 107 ^ 44);
                    break;
                case 5:
                    chars[i] = (char) (chars[i] ^ 107 ^ 50);
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ 107 ^ 68);
            }
            i++;
        } while (i < chars.length);

        encoded = new String(chars);
        String decoded = encoded;
        propertyName = decoded.intern();
    }

    @Override
    public String run() {
        // Security.getProperty returns null when the property is not set, so callers must handle
        // null.
        return Security.getProperty(propertyName);
    }
}
