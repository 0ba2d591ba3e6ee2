/*
 * Holds the handshake state and steps shared by client and server subclasses, bound to exactly one
 * of a socket or an engine. Every handshake message passes through handshakeHash, because both the
 * input stream and the output stream are built around it, so both Finished messages see one
 * transcript. Alerts, version changes, cipher changes and key derivation are passed on to the
 * ConnectionState cs, which is also the sslContext. A handshake runs as follows: kickstart sends
 * the first hello, setVersion and setCipherSuite record what was negotiated, calculateKeys needs
 * both randoms, the suite and a session, and sendChangeCipherAndFinish closes each side's flight.
 */
package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmConstraints;

import java.io.IOException;
import java.net.InetAddress;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.util.Collection;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;

// The handshake of an SSLSocketImpl or SSLEngineImpl: the state and the steps that the
// client and server sides share.
abstract class Handshaker2 extends AbstractHandshaker {
    /**
     * Checked against null before each print; when non-null, kickstart and
     * sendChangeCipherAndFinish print the outgoing message to System.out.
     */
    static final Debug DEBUG = Debug.getInstance("handshake");

    // whether a renegotiation must keep the peer's certificate
    static boolean strictRenegotiation;

    /**
     * The same object as cs, since the private constructor assigns cs to both; used here only for
     * its SecureRandom when connection keys are derived.
     */
    final SSLSocketContext sslContext;

    /**
     * Null when the handshake runs on an engine; then getLocalPort gives -1 and isLoopback gives
     * false.
     */
    final SSLSocketImpl conn;

    /**
     * Null when the handshake runs on a socket; when non-null, the last Finished also commits the
     * handshake on the output stream.
     */
    final SSLEngineImpl engine;

    private final ConnectionState cs;

    private final SessionParams params;

    private final boolean isClient;

    /**
     * Starts at the INITIAL record version; setVersion moves its record to the negotiated one.
     */
    final RecordOutputStream output;

    final HandshakeHash handshakeHash = new HandshakeHash();

    /**
     * Built from the socket or engine; filters both the active cipher suites and the local
     * signature algorithms.
     */
    final AlgorithmConstraints algorithmConstraints;

    /**
     * Starts as the highest version offered and becomes the negotiated one through setVersion;
     * isNegotiableSuite and calculateKeys read it.
     */
    ProtocolVersion version;

    /**
     * Null until setCipherSuite, which also sets keyExchange; key derivation needs it set.
     */
    CipherSuite cipherSuite;

    CipherSuite.KeyExchange keyExchange;

    /**
     * Both randoms must be set before calculateKeys or calculateConnectionKeys.
     */
    RandomCookie clientRandom;

    RandomCookie serverRandom;

    // the type of the last message handled, -1 before the first
    int state = -1;

    // 1 or 3: refuse a peer without secure renegotiation; 3: and refuse to renegotiate
    int unsafeRenegotiationMode;

    int renegotiationMode;

    boolean resumingSession;

    /**
     * Fixed at construction: true when cs held no session yet, so a renegotiation on the same
     * connection sees false.
     */
    final boolean isInitialHandshake;

    /**
     * Copied from params once, so later changes to params do not reach a handshake already under
     * way.
     */
    final boolean enableNewSession;

    boolean sessionTicketEnabled;

    boolean sessionTicketSent;

    boolean allowMissingSessionTicket = true;

    boolean allowSessionIdResumption = true;

    /**
     * Set only by changeReadCiphers and never cleared here.
     */
    private boolean changeCipherSpecReceived;

    /**
     * Null until getLocalSupportedSignAlgs first fills it; computed once per handshaker.
     */
    private Collection<KeyExchangeSelector> localSupportedSignAlgs;

    /**
     * Null until setPeerSupportedSignAlgs, so its getter can return null.
     */
    private Collection<KeyExchangeSelector> peerSupportedSignAlgs;

    private CipherSuiteList activeSuites;

    /**
     * Captured when the handshaker is made, so it reflects the code that created it rather than
     * any thread that later runs its steps.
     */
    @SuppressWarnings("removal")
    private final AccessControlContext accessControlContext = AccessController.getContext();

    // needCertVerify: whether the peer's certificate is checked; doClientAuth is the server's to use
    Handshaker2(SSLSocketImpl socket, SessionParams params, ConnectionState cs, boolean needCertVerify,
            boolean isClient, ProtocolVersion maxVersion, boolean doClientAuth) {
        // Passes a null engine, with constraints built from the socket.
        this(socket, null, params, cs, isClient, maxVersion, new CompositeSslConstraints(socket, true));
    }

    Handshaker2(SSLEngineImpl engine, SessionParams params, ConnectionState cs, boolean needCertVerify,
            boolean isClient, ProtocolVersion maxVersion, boolean doClientAuth) {
        // Passes a null socket, with constraints built from the engine.
        this(null, engine, params, cs, isClient, maxVersion, new CompositeSslConstraints(engine, true));
    }

    /**
     * Exactly one of socket and engine is non-null; it decides which sink the RecordOutputStream
     * writes to.
     */
    private Handshaker2(SSLSocketImpl socket, SSLEngineImpl engine, SessionParams params, ConnectionState cs,
            boolean isClient, ProtocolVersion maxVersion, AlgorithmConstraints constraints) {
        this.conn = socket;
        this.engine = engine;
        this.sslContext = cs;
        this.cs = cs;
        this.params = params;
        this.isClient = isClient;
        this.version = maxVersion;
        this.algorithmConstraints = constraints;
        this.isInitialHandshake = cs.session == null;
        this.enableNewSession = params.enableNewSession;
        // Incoming handshake bytes are hashed into the same handshakeHash as outgoing ones.
        this.input = new HandshakeInputStream(handshakeHash);
        this.output = socket != null
                ? new RecordOutputStream(ProtocolVersion.INITIAL, maxVersion, handshakeHash, socket)
                : new RecordOutputStream(ProtocolVersion.INITIAL, maxVersion, handshakeHash, engine);
    }

    /**
     * Called by kickstart; it builds the first message this side sends.
     */
    abstract HandshakeMessage createClientHello() throws SSLException;

    @Override
    boolean isDone() {
        // Finished has handshake type 20, so the handshake counts as done once the last message
        // handled is a Finished.
        return state == 20;
    }

    @Override
    void fatalAlert(byte alert, String message) throws IOException {
        // All alerts are raised through cs, which handles the connection's alert and close logic.
        cs.fatal(alert, message);
    }

    void fatalAlertForException(byte alert, Exception cause) throws IOException {
        cs.fatalCause(alert, cause);
    }

    void fatalAlertWithCause(byte alert, String message, Throwable cause) throws IOException {
        cs.fatalDetail(alert, message, cause);
    }

    void warningAlert(byte alert) throws IOException {
        cs.warning(alert);
    }

    void throwSSLException(String message, GeneralSecurityException cause) throws IOException {
        // Always throws, keeping the security cause attached.
        throw (SSLException) new SSLException(message).initCause(cause);
    }

    @Override
    void changeReadCiphers() throws IOException {
        // The flag is set only after cs switches ciphers; if that call throws, it stays false.
        cs.changeReadCiphers();
        changeCipherSpecReceived = true;
    }

    boolean receivedChangeCipherSpec() {
        return changeCipherSpecReceived;
    }

    @Override
    void kickstart() throws IOException {
        // state is updated only after the hello has been sent and flushed, so a failed send leaves
        // it at its earlier value.
        HandshakeMessage hello = createClientHello();
        if (DEBUG != null) {
            hello.print(System.out);
        }
        hello.send(output);
        output.flush();
        state = hello.messageType();
    }

    boolean isNegotiableVersion(ProtocolVersion version) {
        return params.allows(version);
    }

    void setVersion(ProtocolVersion version) {
        // The handshaker, the output record and cs are updated together so that later records and
        // key derivation all use one version.
        this.version = version;
        output.record.setVersion(version);
        cs.version = version;
    }

    boolean isNegotiableSuite(CipherSuite suite) {
        // Depends on the current version, so results change after setVersion; a suite must be
        // active, available and support that version.
        return getActiveCipherSuites().contains(suite) && suite.isAvailable() && suite.supports(version);
    }

    void setCipherSuite(CipherSuite suite) {
        this.cipherSuite = suite;
        this.keyExchange = suite.keyExchange;
    }

    // on renegotiation: the peer's renegotiation_info must hold both sides' last verify data
    void verifySecureRenegotiation(HandshakeMessage.ServerHello hello) throws IOException {
        cs.verifyRenegotiationInfo(hello.extensions, true);
    }

    AccessControlContext getAccessControlContext() {
        return accessControlContext;
    }

    // derives the connection keys from the session's master secret
    void calculateConnectionKeys(SecretKey masterSecret) {
        // Uses the negotiated suite, the version field, both randoms and this side's role.
        cs.deriveKeys(masterSecret, cipherSuite, version, clientRandom, serverRandom, isClient,
                sslContext.getSecureRandom());
    }

    // derives the master secret from the premaster secret, then the connection keys
    void calculateKeys(SecretKey preMasterSecret, ProtocolVersion version) {
        // The master secret is derived under the version field, then stored in the session before
        // the connection keys are made from it.
        SecretKey masterSecret = ConnectionState.deriveMasterSecret(preMasterSecret, cipherSuite, this.version,
                clientRandom, serverRandom);
        // session comes from setHandshakeSession, which must have been called first.
        session.setMasterSecret(masterSecret);
        calculateConnectionKeys(masterSecret);
    }

    void setHandshakeSession(SSLSessionImpl session) {
        this.session = session;
    }

    Collection<KeyExchangeSelector> getLocalSupportedSignAlgs() {
        // Computed from the constraints on first call and reused afterwards.
        if (localSupportedSignAlgs == null) {
            localSupportedSignAlgs = KeyExchangeSelector.getSupportedAlgorithms(algorithmConstraints);
        }
        return localSupportedSignAlgs;
    }

    Collection<KeyExchangeSelector> getPeerSupportedSignAlgs() {
        return peerSupportedSignAlgs;
    }

    void setPeerSupportedSignAlgs(Collection<KeyExchangeSelector> algorithms) {
        this.peerSupportedSignAlgs = algorithms;
    }

    // sends ChangeCipherSpec, then Finished under the new keys; last: the handshake ends with it
    void sendChangeCipherAndFinish(HandshakeMessage.Finished finished, boolean last) throws IOException {
        // Flushes pending handshake messages first, so they leave under the old keys, ahead of
        // ChangeCipherSpec.
        output.flush();
        // From here the write side uses the new keys, so the Finished that follows is protected by
        // them.
        cs.sendChangeCipherSpec();
        if (DEBUG != null) {
            finished.print(System.out);
        }
        finished.send(output);
        // Only the engine path commits the handshake, and only for the flight that ends it.
        if (last && engine != null) {
            output.commitHandshake();
        }
        output.flush();
    }

    CipherSuiteList getActiveCipherSuites() {
        if (activeSuites == null) {
            // Filled from params and the constraints on first call, then reused.
            activeSuites = params.activeSuites(algorithmConstraints);
        }
        return activeSuites;
    }

    String getEndpointIdentificationAlgorithm() {
        return cs.getIdentificationAlgorithm();
    }

    String getHost() {
        return cs.getPeerHost();
    }

    // the host name as the application gave it
    String getRawHostname() {
        return cs.getPeerHost();
    }

    int getPort() {
        return cs.getPeerPort();
    }

    int getLocalPort() {
        // An engine has no socket, so it reports -1.
        return conn != null ? conn.getLocalPort() : -1;
    }

    boolean isLoopback() {
        // False for an engine or when the socket has no address.
        InetAddress address = conn != null ? conn.getInetAddress() : null;
        return address != null && address.isLoopbackAddress();
    }
}
