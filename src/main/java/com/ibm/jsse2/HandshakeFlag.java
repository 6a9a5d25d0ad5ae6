package com.ibm.jsse2;

// Extensions negotiated in the hello messages, as keys of HandshakeBase.extensions.
enum HandshakeFlag {
    CH_SERVER_NAME,
    CH_SUPPORTED_GROUPS,
    CH_SIGNATURE_ALGORITHMS,
    CH_EXTENDED_MASTER_SECRET,
    CH_RENEGOTIATION_INFO,
    SH_EXTENDED_MASTER_SECRET,
    SH_RENEGOTIATION_INFO
}
