/*
 * Holds the handshake state and steps that the client and server sides share, and leaves message
 * parsing, alerts and statuses to subclasses. Incoming messages go from processMessage to the
 * subclass's processHandshakeMessage, and kickstart sends the first message through finishFlight.
 * The negotiated version, cipher suite and both randoms collect in fields until setMasterSecret
 * turns a master secret into connection keys, so setCipherSuite and the randoms must be set before
 * that call. Queued work sits in pending, is handed out one task at a time by getDelegatedTask,
 * and is checked by name with isTaskDone.
 */
package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmConstraints;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

// The handshake of a connection driven step by step (the ProtoSSLEngine way), whose work
// may be handed out as delegated tasks: the state and the steps both sides share.
abstract class Handshaker extends AbstractHandshaker {
    static final Debug debugStream = Debug.getInstance("handshake");

    // whether the peer's certificate must stay the same in a renegotiation
    static boolean fingerprintCheck;

    /**
     * Supplies the secure random used in key derivation and is passed to the output stream.
     */
    final SSLSocketContext context;

    final ConnectionState connection;

    final SessionParams params;

    /**
     * A single hash object that both the input and output streams built in the constructor
     * receive.
     */
    final HandshakeHash handshakeOut = new HandshakeHash();

    final HandshakeOutputStream outStream;

    /**
     * Built once over the connection's engine; it limits which suites getSupportedSuites offers
     * and which algorithms getAlgorithms returns.
     */
    final AlgorithmConstraints algorithms;

    private final boolean isClient;

    /**
     * Starts at the highest version the params allow and changes only through setVersion, which
     * keeps the record layer and the connection on the same value.
     */
    ProtocolVersion protocolVersion;

    /**
     * Set together with sessionCipher by setCipherSuite, holding only that suite's key exchange.
     */
    CipherSuite.KeyExchange cipherSuite;

    CipherSuite sessionCipher;

    RandomCookie clientRandom;

    RandomCookie serverRandom;

    // the delegated tasks, by name
    final Map<String, DelegatedTask> pending = new LinkedHashMap<>();

    // the type of the last message handled, -1 before the first
    int lastMessageType = -1;

    // where the handshake stands: the message sent, or the delegated steps; -1 before the first
    int state = -1;

    // 1 or 3: refuse a peer without secure renegotiation
    int renegotiationInfo;

    // 1: allow an insecure renegotiation, 3: refuse any renegotiation
    int secureRenegotiation;

    // whether the work is handed out as delegated tasks
    boolean delegated;

    boolean resumed;

    boolean newSessionAllowed;

    /**
     * Null until setIssuers stores the peer's list.
     */
    private Collection<KeyExchangeSelector> peerSignatureAlgorithms;

    // needCertVerify: whether the peer's certificate is checked
    Handshaker(SSLSocketContext context, SessionParams params, ConnectionState connection, boolean needCertVerify,
            boolean isClient) {
        this.context = context;
        this.params = params;
        this.connection = connection;
        this.algorithms = new CompositeSslConstraints((ProtoSSLEngine) connection.getEngine(), true);
        this.isClient = isClient;
        this.protocolVersion = params.maxVersion;
        this.newSessionAllowed = params.enableNewSession;
        // The input stream is given the same handshakeOut as the output stream, so both directions
        // feed one hash.
        this.input = new HandshakeInputStream(handshakeOut);
        // Output starts at ProtocolVersion.INITIAL with the params' maximum as its limit;
        // setVersion later moves its record to the agreed version.
        this.outStream = new HandshakeOutputStream(ProtocolVersion.INITIAL, params.maxVersion, handshakeOut, context);
    }

    abstract void processHandshakeMessage(byte type, int length) throws IOException;

    // the status once the delegated tasks have run
    abstract ProtoSSLEngineResult.Status getNextStatusWhenNeedTask() throws IOException;

    // the message that starts a handshake
    abstract HandshakeMessage createHandshakeMessage() throws SSLException;

    abstract void processAlert(byte alert) throws SSLProtocolException;

    abstract ProtoSSLEngineResult.Status getHandshakeStatus() throws IOException;

    @Override
    void kickstart() throws IOException {
        finishFlight();
    }

    @Override
    void processMessage(byte type, int length) throws IOException {
        processHandshakeMessage(type, length);
    }

    @Override
    void changeReadCiphers() throws IOException {
        connection.changeReadCiphers();
    }

    @Override
    void reportFatalAlert(byte alert) throws SSLProtocolException {
        processAlert(alert);
    }

    @Override
    void fatalAlert(byte alert, String message) throws IOException {
        connection.fatal(alert, message);
    }

    @Override
    boolean isDone() {
        // The handshake counts as done only once the last message type recorded is 20, which
        // stateName calls finished.
        return lastMessageType == 20;
    }

    void failHandshake(String message, GeneralSecurityException cause) throws IOException {
        // 40 is the TLS handshake_failure alert; the cause is passed along with the message.
        connection.fatalDetail((byte) 40, message, cause);
    }

    // the signature algorithms this side supports
    Collection<KeyExchangeSelector> getAlgorithms() {
        return KeyExchangeSelector.getSupportedAlgorithms(algorithms);
    }

    Collection<KeyExchangeSelector> getPeerSignatureAlgorithms() {
        return peerSignatureAlgorithms;
    }

    // the signature algorithms the peer supports
    void setIssuers(Collection<KeyExchangeSelector> algorithms) {
        this.peerSignatureAlgorithms = algorithms;
    }

    // sends the message that starts a handshake
    void finishFlight() throws IOException {
        HandshakeMessage message = createHandshakeMessage();
        message.send(outStream);
        // If send or flush throws, lastMessageType and state keep their earlier values.
        outStream.flush();
        lastMessageType = message.messageType();
        // the handshake stands at the message sent, waiting for the answer
        state = lastMessageType;
    }

    boolean isVersionSupported(ProtocolVersion version) {
        return params.allows(version);
    }

    void setVersion(ProtocolVersion version) {
        this.protocolVersion = version;
        // All three copies must change together, or records would be written under a version other
        // than the one the handshake and connection use.
        outStream.record.setVersion(version);
        connection.version = version;
    }

    boolean isSuiteSupported(CipherSuite suite) {
        return isSuiteSupported(suite, protocolVersion);
    }

    boolean isSuiteSupported(CipherSuite suite, ProtocolVersion version) {
        // All three checks must pass: a suite in the active list that is unavailable, or that does
        // not support the given version, returns false.
        return getSupportedSuites().contains(suite) && suite.isAvailable() && suite.supports(version);
    }

    void setCipherSuite(CipherSuite suite) {
        this.sessionCipher = suite;
        this.cipherSuite = suite.keyExchange;
    }

    // on renegotiation: the hello's renegotiation_info must hold the last verify data
    void processResume(HandshakeMessage hello) throws IOException {
        if (hello instanceof HandshakeMessage.ServerHello) {
            // The flag tells verifyRenegotiationInfo which side's hello it is checking: true for a
            // ServerHello, false otherwise.
            connection.verifyRenegotiationInfo(((HandshakeMessage.ServerHello) hello).extensions, true);
        } else {
            connection.verifyRenegotiationInfo(((HandshakeMessage.ClientHello) hello).extensions, false);
        }
    }

    // takes the session's master secret, and derives the connection keys from it
    void setMasterSecret(SecretKey masterSecret) {
        // The master secret is stored on the session first; key derivation then reads
        // sessionCipher, protocolVersion and both randoms, so those must already be set.
        session.setMasterSecret(masterSecret);
        connection.deriveKeys(masterSecret, sessionCipher, protocolVersion, clientRandom, serverRandom, isClient,
                context.getSecureRandom());
    }

    void deriveMasterSecret(SecretKey preMasterSecret, ProtocolVersion version) {
        setMasterSecret(ConnectionState.deriveMasterSecret(preMasterSecret, sessionCipher, protocolVersion,
                clientRandom, serverRandom));
    }

    // sends ChangeCipherSpec, then Finished under the new keys; last: the handshake ends with it
    void processFinished(HandshakeMessage.Finished finished, boolean last) throws IOException {
        // Flushing first sends any buffered handshake messages before ChangeCipherSpec, so only
        // Finished follows the switch to the new keys.
        outStream.flush();
        connection.sendChangeCipherSpec();
        finished.send(outStream);
        outStream.flush();
    }

    CipherSuiteList getSupportedSuites() {
        // Recomputed on every call from the params and the constraints, so nothing is cached
        // between calls.
        return params.activeSuites(algorithms);
    }

    boolean isTaskDone(String name) {
        DelegatedTask task = pending.get(name);
        // A name with no task counts as done, as does any task whose state is no longer 0.
        return task == null || task.getState() != 0;
    }

    // whether handshake bytes wait to be handled
    boolean hasPendingUnwrap() {
        // Checks only the handshake input stream for unread bytes.
        return input.available() > 0;
    }

    // a delegated task still to run, or null
    Runnable getDelegatedTask() {
        // LinkedHashMap keeps insertion order, so the earliest added task still at state 0 is
        // returned first; tasks that are not Runnable are skipped.
        for (DelegatedTask task : pending.values()) {
            if (task.getState() == 0 && task instanceof Runnable) {
                return (Runnable) task;
            }
        }
        return null;
    }

    // the name of the message type a state stands at
    String stateName(int state) {
        switch (state) {
        case -1: return "start";
        case 0: return "hello_request";
        case 1: return "client_hello";
        case 2: return "server_hello";
        case 11: return "certificate";
        case 12: return "server_key_exchange";
        case 13: return "certificate_request";
        case 14: return "server_hello_done";
        case 15: return "certificate_verify";
        case 16: return "client_key_exchange";
        case 19: return "change_cipher_spec";
        case 20: return "finished";
        // Any other value is shown as its number, for example 17 gives "17".
        default: return String.valueOf(state);
        }
    }

    // derives the connection keys from a session's master secret
    class MasterSecretTask extends DelegatedTask implements Runnable {
        private final SecretKey masterSecret;

        MasterSecretTask(SecretKey masterSecret) {
            this.masterSecret = masterSecret;
        }

        @Override
        public void run() {
            // Runs only while the state reads 0 and then moves it to 1, so a second run does
            // nothing.
            if (state == 0) {
                setMasterSecret(masterSecret);
                state = 1;
            }
        }
    }
}
