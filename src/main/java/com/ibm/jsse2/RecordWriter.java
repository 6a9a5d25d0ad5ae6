package com.ibm.jsse2;

import java.io.IOException;

// The writing side of the record layer: records are flushed, and the writer closed.
interface RecordWriter {
    void flush() throws IOException;

    void close() throws IOException;
}
