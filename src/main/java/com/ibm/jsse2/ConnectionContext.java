package com.ibm.jsse2;

// What handshake consumers and producers are handed: a handshake in progress.
interface ConnectionContext {
}
