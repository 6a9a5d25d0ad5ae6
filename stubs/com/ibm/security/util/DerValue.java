/*
 * Stand-in for an internal class of the runtime this code was written for,
 * written from its callers: an attribute value of a distinguished name, held
 * as the string the JDK decoded, or as raw bytes when it is not a string.
 */
package com.ibm.security.util;

import java.io.IOException;

public class DerValue {

    private final Object value;

    /** Takes a String, or the encoded bytes of a value that is not a string. */
    public DerValue(Object value) {
        this.value = value;
    }

    /** Returns the value as a string; throws when it is not a string type. */
    public String getAsString() throws IOException {
        if (value instanceof String) {
            return (String) value;
        }
        throw new IOException("Attribute value is not a string");
    }
}
