/*
 * Keeps negotiated sessions so that later handshakes can resume them, indexed both by session id
 * and, for sessions with a peer host, by a "host:port" key. put stores a session under both keys
 * and then trims the oldest entries. Both lookups go through live, which evicts a session that can
 * no longer be rejoined or has outlived the timeout and returns null instead. Every method that
 * touches the two maps is synchronized on the cache, so the maps always change together.
 */
package com.ibm.jsse2;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

// The sessions a context keeps for resumption: by id, and a client's by peer.
class SessionCache implements SSLSessionContext {
    /**
     * Insertion-ordered, so iteration starts at the earliest stored id; trim relies on this.
     * Storing an id that is already present replaces the value but keeps its original place.
     */
    private final Map<SessionId, SSLSessionImpl> byId = new LinkedHashMap<>();

    /**
     * Holds only the latest session per peer, because a later put for the same host and port
     * overwrites the key.
     */
    private final Map<String, SSLSessionImpl> byPeer = new HashMap<>();

    // in seconds; 0 for no limit
    private int timeout = 86400;

    // 0 for no limit
    private int cacheSize;

    // the session to resume with a server
    synchronized SSLSessionImpl get(String host, int port) {
        // Sessions with a null peer host are never indexed here, so such a lookup finds nothing.
        return live(byPeer.get(host + ":" + port));
    }

    // the session a client asks a server to resume
    synchronized SSLSessionImpl get(byte[] sessionId) {
        return live(byId.get(new SessionId(sessionId)));
    }

    /**
     * Expiry is checked lazily at lookup time rather than by a sweep. The long multiplier keeps
     * large timeouts from overflowing int. For example, with the default 86400 s, a session
     * created 86,400,001 ms ago is removed.
     */
    private SSLSessionImpl live(SSLSessionImpl session) {
        if (session != null && (!session.isRejoinable()
                || timeout > 0 && System.currentTimeMillis() - session.getCreationTime() > timeout * 1000L)) {
            remove(session);
            return null;
        }
        return session;
    }

    synchronized void put(SSLSessionImpl session) {
        session.setContext(this);
        byId.put(session.getSessionId(), session);
        if (session.getPeerHost() != null) {
            byPeer.put(session.getPeerHost() + ":" + session.getPeerPort(), session);
        }
        trim();
    }

    private void remove(SSLSessionImpl session) {
        byId.remove(session.getSessionId());
        // Removes the peer entry by value, because the peer key of an older session may already
        // point to a newer one.
        byPeer.values().remove(session);
    }

    // drops the oldest sessions past the cache size
    private void trim() {
        // The loop only runs while a limit is set and exceeded. For example, with a size of 2 and
        // three stored ids, one pass drops the first inserted id from both maps.
        for (Iterator<SSLSessionImpl> it = byId.values().iterator(); cacheSize > 0 && byId.size() > cacheSize; ) {
            SSLSessionImpl oldest = it.next();
            it.remove();
            byPeer.values().remove(oldest);
        }
    }

    @Override
    public SSLSession getSession(byte[] sessionId) {
        // Goes through the synchronized get, so an expired session is evicted here as well.
        return get(sessionId);
    }

    @Override
    public synchronized Enumeration<byte[]> getIds() {
        // Returns a snapshot of cloned ids, so the caller can iterate and modify it without
        // touching the cache.
        Vector<byte[]> ids = new Vector<>();
        for (SessionId id : byId.keySet()) {
            ids.add(id.getId());
        }
        return Collections.enumeration(ids);
    }

    @Override
    public synchronized void setSessionTimeout(int seconds) {
        if (seconds < 0) {
            throw new IllegalArgumentException();
        }
        timeout = seconds;
    }

    @Override
    public int getSessionTimeout() {
        return timeout;
    }

    @Override
    public synchronized void setSessionCacheSize(int size) {
        if (size < 0) {
            throw new IllegalArgumentException();
        }
        cacheSize = size;
        // Shrinking the limit evicts at once rather than waiting for the next put.
        trim();
    }

    @Override
    public int getSessionCacheSize() {
        return cacheSize;
    }
}
