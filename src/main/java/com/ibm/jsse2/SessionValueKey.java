/*
 * Makes a session value name a map key scoped to the access control context current when the key
 * is built, so one name stored from two contexts yields two separate entries.
 */
package com.ibm.jsse2;

import java.security.AccessController;

// A session value's name, bound to the access control context that stored it.
final class SessionValueKey {
    private final String name;
    private final Object context;

    SessionValueKey(String name) {
        this.name = name;
        this.context = currentContext();
    }

    @SuppressWarnings("removal")
    static Object currentContext() {
        return AccessController.getContext();
    }

    String getName() {
        return this.name;
    }

    Object getContext() {
        return this.context;
    }

    @Override
    public int hashCode() {
        // Combines both parts, matching equals, which requires name and context to be equal.
        return this.name.hashCode() ^ this.context.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof SessionValueKey)) {
            return false;
        }
        SessionValueKey other = (SessionValueKey) object;
        return this.name.equals(other.name) && this.context.equals(other.context);
    }
}
