package com.ibm.jsse2;

import java.io.InputStream;

// SKELETON: the reading side of the record layer.
final class InputRecord {
    final InputStream inputStream;

    InputRecord(InputStream inputStream) {
        this.inputStream = inputStream;
    }
}
