package com.ibm.jsse2;

// What an encryption of buffers produced: the record's sequence number.
final class EncryptionResult {
    final long sequenceNumber;

    EncryptionResult(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
}
