package com.ibm.jsse2;

import java.util.Enumeration;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

// SKELETON: a session context.
final class SessionCache implements SSLSessionContext {
    void remove(ByteArrayValue id) { throw new UnsupportedOperationException("skeleton"); }
    @Override public SSLSession getSession(byte[] sessionId) { throw new UnsupportedOperationException("skeleton"); }
    @Override public Enumeration<byte[]> getIds() { throw new UnsupportedOperationException("skeleton"); }
    @Override public void setSessionTimeout(int seconds) { throw new UnsupportedOperationException("skeleton"); }
    @Override public int getSessionTimeout() { throw new UnsupportedOperationException("skeleton"); }
    @Override public void setSessionCacheSize(int size) { throw new UnsupportedOperationException("skeleton"); }
    @Override public int getSessionCacheSize() { throw new UnsupportedOperationException("skeleton"); }
}
