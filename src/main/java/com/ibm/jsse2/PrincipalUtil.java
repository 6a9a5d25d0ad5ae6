package com.ibm.jsse2;

import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X500Name;

import java.io.IOException;
import java.security.Principal;

import javax.security.auth.x500.X500Principal;

// Host names carried by principals.
public final class PrincipalUtil {
    private PrincipalUtil() {
    }

    // The most specific common name of an X.500 principal, else the principal's name.
    public static String getHostName(Principal principal) {
        if (principal instanceof X500Principal) {
            try {
                X500Name name = new X500Name(((X500Principal) principal).getEncoded());
                DerValue commonName = name.findMostSpecificAttribute(X500Name.commonName_oid);
                if (commonName != null) {
                    return commonName.getAsString();
                }
            } catch (IOException e) {
                // no usable common name: fall back to the whole name
            }
        }
        return principal.getName();
    }
}
