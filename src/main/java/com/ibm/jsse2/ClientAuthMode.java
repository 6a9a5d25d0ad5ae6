package com.ibm.jsse2;

// Whether a server asks for the client's certificate.
enum ClientAuthMode {
    CLIENT_AUTH_NONE,
    CLIENT_AUTH_REQUESTED,
    CLIENT_AUTH_REQUIRED
}
