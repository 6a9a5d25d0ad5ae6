package com.ibm.jsse2;

// What an encryption of buffers produced (OutputRecord's SSLEngine path, which nothing drives).
final class EncryptionResult {
}
