/*
 * Keeps resumable sessions keyed by session id in insertion order and enforces both limits lazily:
 * put, getSession, getIds and both setters run trim, which walks from the oldest entry and drops
 * the surplus over the size limit first, then anything past the timeout. Every public method is
 * synchronized on the cache.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

// A session context: the sessions of one side of an SSLContext by id, oldest first.
// A session older than the timeout (seconds, 0 = none) is dropped; when the cache holds
// more sessions than its size (0 = no limit), the oldest goes.
final class SessionCache implements SSLSessionContext {
    /**
     * Insertion order makes iteration go oldest first; putting an existing id again replaces the
     * value without moving it.
     */
    private final Map<ByteArrayValue, SSLSessionImpl> sessions = new LinkedHashMap<>();
    /**
     * One day in seconds.
     */
    private int timeout = 86400;
    private int cacheSize = 20480;

    synchronized void put(SSLSessionImpl session) {
        session.setSessionContext(this);
        ByteArrayValue id = session.getSessionIdentifier();
        // A session with an empty id still gets this context but is never cached or found.
        if (id.length() == 0) {
            return;
        }
        this.sessions.put(id, session);
        trim();
    }

    synchronized void remove(ByteArrayValue id) {
        this.sessions.remove(id);
    }

    @Override
    public synchronized SSLSession getSession(byte[] sessionId) {
        if (sessionId == null) {
            throw new NullPointerException("Session id cannot be null");
        }
        trim();
        SSLSessionImpl session = this.sessions.get(new ByteArrayValue(sessionId));
        // A cached but invalidated session is reported as absent.
        return (session != null && session.isValid()) ? session : null;
    }

    @Override
    public synchronized Enumeration<byte[]> getIds() {
        trim();
        List<byte[]> ids = new ArrayList<>(this.sessions.size());
        for (ByteArrayValue id : this.sessions.keySet()) {
            ids.add(id.getBytes());
        }
        return Collections.enumeration(ids);
    }

    @Override
    public synchronized void setSessionTimeout(int seconds) {
        if (seconds < 0) {
            throw new IllegalArgumentException("Session timeout cannot be negative");
        }
        this.timeout = seconds;
        trim();
    }

    @Override
    public synchronized int getSessionTimeout() {
        return this.timeout;
    }

    @Override
    public synchronized void setSessionCacheSize(int size) {
        if (size < 0) {
            throw new IllegalArgumentException("Session cache size cannot be negative");
        }
        this.cacheSize = size;
        trim();
    }

    @Override
    public synchronized int getSessionCacheSize() {
        return this.cacheSize;
    }

    // Drops the expired sessions, then the oldest ones beyond the cache size.
    private void trim() {
        long now = System.currentTimeMillis();
        // The surplus is counted before any expired entry is removed: with size 2 and three
        // sessions, the oldest one goes even if a newer one is about to expire too.
        int excess = this.cacheSize == 0 ? 0 : this.sessions.size() - this.cacheSize;
        for (Iterator<SSLSessionImpl> i = this.sessions.values().iterator(); i.hasNext();) {
            SSLSessionImpl session = i.next();
            if (excess > 0) {
                excess--;
                i.remove();
            } else if (this.timeout != 0 && now - session.getCreationTime() >= this.timeout * 1000L) {
                i.remove();
            }
        }
    }
}
