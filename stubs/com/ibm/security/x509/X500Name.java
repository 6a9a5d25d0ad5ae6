/*
 * Stand-in for an internal class of the runtime this code was written for,
 * written from its callers: a distinguished name read through the JDK's
 * X500Principal and its RFC 2253 form.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

public class X500Name {

    public static final String commonName_oid = "2.5.4.3";

    // the keywords RFC 2253 names print in place of these identifiers
    private static final Map<String, String> KEYWORDS = Map.of(commonName_oid, "CN");

    private final List<Rdn> rdns;

    public X500Name(byte[] encodedDN) throws IOException {
        try {
            rdns = new LdapName(new X500Principal(encodedDN).getName(X500Principal.RFC2253)).getRdns();
        } catch (IllegalArgumentException | InvalidNameException e) {
            throw new IOException("Invalid distinguished name", e);
        }
    }

    /**
     * Returns the value of the most specific attribute of this type (the
     * last in encoded order), or null when the name has none.
     */
    public DerValue findMostSpecificAttribute(String oid) {
        String keyword = KEYWORDS.getOrDefault(oid, oid);
        // getRdns lists the RDNs in encoded order
        for (int i = rdns.size() - 1; i >= 0; i--) {
            try {
                NamingEnumeration<? extends Attribute> attributes = rdns.get(i).toAttributes().getAll();
                while (attributes.hasMore()) {
                    Attribute attribute = attributes.next();
                    if (attribute.getID().equalsIgnoreCase(keyword) || attribute.getID().equals(oid)) {
                        return new DerValue(attribute.get());
                    }
                }
            } catch (NamingException e) {
                return null;
            }
        }
        return null;
    }
}
