/*
 * Records what a client handshake agreed on: protocol version, cipher suite, session id, master
 * secret, certificates and principals, plus the application's named values. The handshake fills
 * most fields through package-private setters after construction, and the public SSLSession
 * methods then read them, copying certificate arrays. Validity and resumability are one test,
 * isRejoinable. It needs a non-empty id, no call to invalidate, and a suite that is still
 * available.
 */
package com.ibm.jsse2;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;

// A TLS session: what a handshake agreed on, and what a later one may resume.
final class SSLSessionImpl implements SSLSession {
    // the session of a connection that has none
    static final SSLSessionImpl nullSession = new SSLSessionImpl(ProtocolVersion.DEFAULT, CipherSuite.valueOf(0), null,
            new SessionId(new byte[0]), null, -1, false);

    private final ProtocolVersion protocolVersion;

    private CipherSuite suite;

    private final Collection<KeyExchangeSelector> localSupportedSignAlgs;

    private Collection<KeyExchangeSelector> peerSupportedSignAlgs;

    private final SessionId sessionId;

    private final String host;

    private final int port;

    private final boolean usesTicket;

    private SecretKey masterSecret;

    private X509Certificate[] peerCerts;

    private X509Certificate[] localCerts;

    private PrivateKey localPrivateKey;

    private Principal peerPrincipal;

    private Principal localPrincipal;

    /**
     * Wall-clock milliseconds at construction. lastAccessedTime starts equal to it and changes
     * only through setLastAccessedTime.
     */
    private final long creationTime = System.currentTimeMillis();

    private long lastAccessedTime = creationTime;

    /**
     * Set by invalidate and never cleared.
     */
    private boolean invalidated;

    /**
     * Null until setContext is called; until then getSessionContext returns null.
     */
    private SessionCache context;

    /**
     * A ConcurrentHashMap, so a null name or value passed to putValue throws NullPointerException.
     */
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    SSLSessionImpl(ProtocolVersion version, CipherSuite suite, Collection<KeyExchangeSelector> algorithms, SessionId id,
            String host, int port, boolean usesTicket) {
        // algorithms becomes localSupportedSignAlgs; peerSupportedSignAlgs stays null until
        // setPeerSupportedSignatureAlgorithms is called.
        this.protocolVersion = version;
        this.suite = suite;
        this.localSupportedSignAlgs = algorithms;
        this.sessionId = id;
        this.host = host;
        this.port = port;
        this.usesTicket = usesTicket;
    }

    // a server's new session, under a new random id
    SSLSessionImpl(ProtocolVersion version, CipherSuite suite, Collection<KeyExchangeSelector> algorithms,
            SecureRandom random, String host, int port, boolean usesTicket) {
        this(version, suite, algorithms, new SessionId(random), host, port, usesTicket);
    }

    SessionId getSessionId() {
        return sessionId;
    }

    CipherSuite getSuite() {
        return suite;
    }

    void setSuite(CipherSuite suite) {
        this.suite = suite;
    }

    ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    // the compression method: none
    byte getCompression() {
        return 0;
    }

    SecretKey getMasterSecret() {
        return masterSecret;
    }

    void setMasterSecret(SecretKey masterSecret) {
        this.masterSecret = masterSecret;
    }

    void setPeerCertificates(X509Certificate[] chain) {
        this.peerCerts = chain;
    }

    void setLocalCertificates(X509Certificate[] chain) {
        this.localCerts = chain;
    }

    void setLocalPrivateKey(PrivateKey key) {
        this.localPrivateKey = key;
    }

    void setPeerSupportedSignatureAlgorithms(Collection<KeyExchangeSelector> algorithms) {
        this.peerSupportedSignAlgs = algorithms;
    }

    void setLastAccessedTime(long time) {
        this.lastAccessedTime = time;
    }

    void setPeerPrincipal(Principal principal) {
        this.peerPrincipal = principal;
    }

    void setLocalPrincipal(Principal principal) {
        this.localPrincipal = principal;
    }

    void setContext(SessionCache context) {
        this.context = context;
    }

    // whether a later handshake may resume this session
    boolean isRejoinable() {
        // isValid returns this same test, so for nullSession, whose id is empty, it is always
        // false.
        return sessionId.length() != 0 && !invalidated && suite.isAvailable();
    }

    boolean usesSessionTicket() {
        return usesTicket;
    }

    @Override
    public byte[] getId() {
        return sessionId.getId();
    }

    @Override
    public SSLSessionContext getSessionContext() {
        return context;
    }

    @Override
    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    @Override
    public void invalidate() {
        // Only sets the flag, which isValid and isRejoinable read from then on.
        invalidated = true;
    }

    @Override
    public boolean isValid() {
        return isRejoinable();
    }

    @Override
    public void putValue(String name, Object value) {
        // Replacing a value unbinds the old one before the new one is bound. Putting the same
        // listener object again under its name makes it receive valueUnbound and then valueBound.
        Object old = values.put(name, value);
        if (old instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) old).valueUnbound(new SSLSessionBindingEvent(this, name));
        }
        if (value instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) value).valueBound(new SSLSessionBindingEvent(this, name));
        }
    }

    @Override
    public Object getValue(String name) {
        return values.get(name);
    }

    @Override
    public void removeValue(String name) {
        Object old = values.remove(name);
        if (old instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) old).valueUnbound(new SSLSessionBindingEvent(this, name));
        }
    }

    @Override
    public String[] getValueNames() {
        // A snapshot of the names at the time of the call.
        return values.keySet().toArray(new String[0]);
    }

    @Override
    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        if (peerCerts == null) {
            throw new SSLPeerUnverifiedException("peer not authenticated");
        }
        // The array is cloned, so callers can't reorder the stored chain, but the certificate
        // objects themselves are shared.
        return peerCerts.clone();
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return localCerts == null ? null : localCerts.clone();
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        if (peerCerts != null) {
            // The subject of element 0 of the chain takes precedence over any principal set with
            // setPeerPrincipal.
            return peerCerts[0].getSubjectX500Principal();
        }
        if (peerPrincipal == null) {
            throw new SSLPeerUnverifiedException("peer not authenticated");
        }
        return peerPrincipal;
    }

    @Override
    public Principal getLocalPrincipal() {
        // Null when neither local certificates nor a local principal were set.
        return localCerts != null ? localCerts[0].getSubjectX500Principal() : localPrincipal;
    }

    @Override
    public String getCipherSuite() {
        return suite.name;
    }

    @Override
    public String getProtocol() {
        return protocolVersion.toString();
    }

    @Override
    public String getPeerHost() {
        return host;
    }

    @Override
    public int getPeerPort() {
        return port;
    }

    // a record of the most data, with its header, explicit IV, MAC and padding
    @Override
    public int getPacketBufferSize() {
        // 5 + 16 + 16384 + 48 + 256 = 16709 bytes.
        return 5 + 16 + 16384 + 48 + 256;
    }

    @Override
    public int getApplicationBufferSize() {
        // 16384 bytes, 2^14, the largest plaintext a TLS record may carry. The engine caps each
        // wrap and each unwrap space check at this size.
        return 16384;
    }

    @Override
    public String toString() {
        return "[Session, " + suite + "]";
    }
}
