/*
 * Implements the client side of SSLEngine on top of ConnectionState, which protects and reads
 * records, and a handshaker created on demand. Both wrap and unwrap call startHandshake first, so
 * the first call of either starts the handshake. Protected records collect in outbound and leave
 * only through deliver, which may also finish a handshake once its last records are handed out.
 * unwrap consumes exactly one whole record per call and may finish the handshake itself when
 * nothing waits to be sent. Every exception passes through fail, which closes both directions.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;

// A TLS client engine: runs ClientHandshaker2 (a ProtoSSLEngine: ClientHandshaker) on the
// buffers given to wrap and unwrap. Its records wait in outbound until wrap hands them out;
// every step of the handshake runs within wrap or unwrap, so no task is ever delegated.
class SSLEngineImpl extends SSLEngine {
    // what a record adds to its data at most: header, explicit IV, MAC and padding
    private static final int OVERHEAD = 5 + 16 + 48 + 16;

    final SessionParams params;

    final ConnectionState state;

    private final ByteArrayOutputStream outbound = new ByteArrayOutputStream();

    private AbstractHandshaker handshaker;

    // the handshake ends with the delivery of what outbound holds
    private boolean handshakeCommitted;

    private boolean inboundDone;

    private boolean outboundDone;

    private boolean closeNotifyReceived;

    SSLEngineImpl(SSLContextImpl context, String host, int port) {
        super(host, port);
        this.params = context.newParams();
        // The anonymous state sends its records into this engine's outbound buffer and its closes
        // into closeInternal, so state never writes to a network itself.
        this.state = new ConnectionState(context, params, host, port) {
            @Override
            void writeRecord(OutputRecord record) throws IOException {
                SSLEngineImpl.this.writeRecord(record);
            }

            @Override
            void closeInternal(boolean graceful) {
                SSLEngineImpl.this.closeInternal(graceful);
            }

            @Override
            SSLEngine getEngine() {
                return SSLEngineImpl.this;
            }
        };
    }

    synchronized void writeRecord(OutputRecord record) throws IOException {
        // Empty records are dropped rather than protected, so they add nothing to outbound.
        if (!record.isEmpty()) {
            state.protect(record);
            record.writeRecord(outbound, false, null);
        }
    }

    synchronized void commitHandshake() {
        handshakeCommitted = true;
    }

    synchronized void closeInternal(boolean graceful) {
        if (graceful) {
            // closeOutbound must run before outboundDone is set, because it does nothing once that
            // flag is true; that order lets a graceful close still queue close_notify.
            closeOutbound();
        }
        inboundDone = true;
        outboundDone = true;
    }

    // on an established connection: renegotiates
    @Override
    public synchronized void beginHandshake() throws SSLException {
        startHandshake(true);
    }

    // starts the first handshake, or with renegotiate a new one on an established connection
    private void startHandshake(boolean renegotiate) throws SSLException {
        // This guard means the startHandshake(false) calls in wrap and unwrap start only the first
        // handshake; later ones need beginHandshake or a server HelloRequest.
        if (handshaker != null || state.session != null && !renegotiate || outboundDone) {
            return;
        }
        // A session already present means the new handshaker renegotiates.
        handshaker = newHandshaker(state.session != null);
        try {
            handshaker.kickstart();
        } catch (IOException | RuntimeException e) {
            throw fail(e);
        }
    }

    @Override
    public synchronized SSLEngineResult wrap(ByteBuffer[] srcs, int offset, int length, ByteBuffer dst)
            throws SSLException {
        startHandshake(false);
        // New application data is taken only when no earlier record waits and no handshake runs.
        // Otherwise the call just hands out what outbound holds and consumes nothing.
        if (outbound.size() == 0 && !outboundDone && handshaker == null) {
            // At most one record's worth of data is taken per call: 40000 bytes spread across srcs
            // give count 16384. state.session is set here, because startHandshake would otherwise
            // have left a handshaker.
            int count = Math.min(remaining(srcs, offset, length), state.session.getApplicationBufferSize());
            // OVERHEAD is 5 + 16 + 48 + 16 = 85 bytes, so sending 1000 bytes needs 1085 free in
            // dst and count 16384 needs 16469. With count 0 no space is demanded.
            if (count > 0 && dst.remaining() < count + OVERHEAD) {
                return new SSLEngineResult(Status.BUFFER_OVERFLOW, getHandshakeStatus(), 0, 0);
            }
            OutputRecord record = new OutputRecord((byte) 23);
            record.setVersion(state.version);
            // Bytes are taken from srcs in order, each buffer's position advancing by what it
            // gave, until record.size() reaches count + 5.
            for (int i = offset; i < offset + length && record.size() < count + 5; i++) {
                int take = Math.min(srcs[i].remaining(), count + 5 - record.size());
                byte[] data = new byte[take];
                srcs[i].get(data);
                record.write(data, 0, take);
            }
            try {
                writeRecord(record);
            } catch (IOException | RuntimeException e) {
                throw fail(e);
            }
            // count is reported as consumed even when deliver answers BUFFER_OVERFLOW. The data is
            // then already in outbound, and the next wrap hands it out.
            return deliver(dst, count);
        }
        return deliver(dst, 0);
    }

    // the handshaker of a new handshake, renegotiating on an established connection
    AbstractHandshaker newHandshaker(boolean renegotiating) {
        // Always a ClientHandshaker2, built on this engine's shared params and state.
        return new ClientHandshaker2(this, params, state, params.maxVersion, false, renegotiating);
    }

    // the status while a handshake runs and no record waits: as each step runs within wrap
    // or unwrap, the handshake waits for the peer
    HandshakeStatus handshakeStatus(AbstractHandshaker handshaker) {
        return HandshakeStatus.NEED_UNWRAP;
    }

    // hands out the records waiting in outbound
    private SSLEngineResult deliver(ByteBuffer dst, int consumed) {
        int produced = outbound.size();
        // Either all of outbound goes out or none of it does; a short dst leaves it intact for a
        // retry with a larger buffer.
        if (dst.remaining() < produced) {
            return new SSLEngineResult(Status.BUFFER_OVERFLOW, getHandshakeStatus(), consumed, 0);
        }
        dst.put(outbound.toByteArray());
        outbound.reset();
        HandshakeStatus status = getHandshakeStatus();
        // The status is read after outbound is emptied, so NEED_WRAP no longer hides the
        // handshake's state.
        if (handshakeCommitted || status == HandshakeStatus.FINISHED) {
            status = finishHandshake();
        }
        // Outbound is empty at this point, so CLOSED is reported whenever outboundDone is set,
        // including on the call that hands out close_notify.
        return new SSLEngineResult(isOutboundDone() ? Status.CLOSED : Status.OK, status, consumed, produced);
    }

    @Override
    public synchronized SSLEngineResult unwrap(ByteBuffer src, ByteBuffer[] dsts, int offset, int length)
            throws SSLException {
        startHandshake(false);
        if (inboundDone) {
            return new SSLEngineResult(Status.CLOSED, getHandshakeStatus(), 0, 0);
        }
        // The five bytes are the record header: type, two version bytes and a two-byte length.
        if (src.remaining() < 5) {
            return new SSLEngineResult(Status.BUFFER_UNDERFLOW, getHandshakeStatus(), 0, 0);
        }
        byte type = src.get(src.position());
        // The length is big-endian in header bytes 3 and 4, so bytes 0x40 0x00 give 16384. src is
        // only peeked here; its position moves once the whole record is known to be present.
        int recordLength = ((src.get(src.position() + 3) & 0xff) << 8) | (src.get(src.position() + 4) & 0xff);
        int count;
        try {
            state.checkRecordLength(recordLength);
            if (src.remaining() < 5 + recordLength) {
                return new SSLEngineResult(Status.BUFFER_UNDERFLOW, getHandshakeStatus(), 0, 0);
            }
            // the data of a record is no longer than the record, nor than a record's data may be
            if (type == 23 && remaining(dsts, offset, length)
                    < Math.min(recordLength, getSession().getApplicationBufferSize())) {
                return new SSLEngineResult(Status.BUFFER_OVERFLOW, getHandshakeStatus(), 0, 0);
            }
            byte[] body = new byte[recordLength];
            src.position(src.position() + 5);
            src.get(body);
            // after the handshake, the server's HelloRequest: a renegotiating handshaker answers it
            if (type == 22 && handshaker == null && !outboundDone) {
                // A null handshaker here implies a session exists, since startHandshake at the top
                // of unwrap would otherwise have created one.
                handshaker = newHandshaker(true);
            }
            // A positive count is the number of application data bytes left at the front of body;
            // a negative count is the peer's close_notify.
            count = state.readRecord(type, body, recordLength, handshaker);
            if (count > 0) {
                // Spreads the data over dsts starting at offset. For example, 300 bytes into
                // buffers with 100 and 500 free put 100 in the first and 200 in the second.
                for (int i = offset, done = 0; done < count; i++) {
                    int put = Math.min(dsts[i].remaining(), count - done);
                    dsts[i].put(body, done, put);
                    done += put;
                }
            }
        } catch (IOException | RuntimeException e) {
            throw fail(e);
        }
        if (count < 0) {
            closeNotifyReceived = true;
            // The graceful close answers with this side's close_notify, which the next wrap
            // delivers.
            closeInternal(true);
            return new SSLEngineResult(Status.CLOSED, getHandshakeStatus(), 5 + recordLength, 0);
        }
        HandshakeStatus status = getHandshakeStatus();
        // If records still wait in outbound, the handshake is not finished here, and
        // getHandshakeStatus reports NEED_WRAP.
        if (handshaker != null && handshaker.isDone() && outbound.size() == 0) {
            status = finishHandshake();
        }
        return new SSLEngineResult(Status.OK, status, 5 + recordLength, count);
    }

    private HandshakeStatus finishHandshake() {
        // The handshaker's session becomes the connection's only now; until then getSession keeps
        // returning the previous session or nullSession.
        state.session = handshaker.session;
        handshaker = null;
        handshakeCommitted = false;
        return HandshakeStatus.FINISHED;
    }

    /**
     * Sums remaining() over buffers offset through offset + length - 1; buffers with 10, 0 and 5
     * left give 15.
     */
    private static int remaining(ByteBuffer[] buffers, int offset, int length) {
        int remaining = 0;
        for (int i = offset; i < offset + length; i++) {
            remaining += buffers[i].remaining();
        }
        return remaining;
    }

    // closes the engine after a failure, with an alert for wrap to deliver unless one was sent
    private SSLException fail(Exception e) {
        if (!outboundDone) {
            state.alertFailure(e);
        }
        inboundDone = true;
        outboundDone = true;
        // An SSLException passes through unchanged; anything else is wrapped with its text and
        // kept as the cause.
        return e instanceof SSLException ? (SSLException) e : new SSLException(e.toString(), e);
    }

    @Override
    public SSLParameters getSSLParameters() {
        SSLParameters parameters = super.getSSLParameters();
        parameters.setEndpointIdentificationAlgorithm(params.identificationAlgorithm);
        parameters.setAlgorithmConstraints(params.algorithmConstraints);
        return parameters;
    }

    @Override
    public void setSSLParameters(SSLParameters parameters) {
        super.setSSLParameters(parameters);
        // params is shared with state and with every later handshaker, so these settings take
        // effect from the next handshake.
        params.identificationAlgorithm = parameters.getEndpointIdentificationAlgorithm();
        params.algorithmConstraints = parameters.getAlgorithmConstraints();
    }

    @Override
    public Runnable getDelegatedTask() {
        return null;
    }

    @Override
    public synchronized void closeInbound() throws SSLException {
        inboundDone = true;
        // On an established connection without the peer's close_notify, this side's close_notify
        // is still queued before the exception. With no session yet, the inbound side closes
        // quietly.
        if (!closeNotifyReceived && state.session != null) {
            closeOutbound();
            throw new SSLException("Inbound closed before the peer's close_notify");
        }
    }

    @Override
    public synchronized boolean isInboundDone() {
        return inboundDone;
    }

    // sends close_notify
    @Override
    public synchronized void closeOutbound() {
        if (!outboundDone) {
            outboundDone = true;
            try {
                // outboundDone is set before this call, so a repeated or reentrant closeOutbound
                // queues nothing more.
                state.warning((byte) 0);
            } catch (IOException e) {
                // nothing is sent: the engine is closed all the same
            }
        }
    }

    @Override
    public synchronized boolean isOutboundDone() {
        return outboundDone && outbound.size() == 0;
    }

    @Override
    public synchronized HandshakeStatus getHandshakeStatus() {
        if (outbound.size() > 0) {
            return HandshakeStatus.NEED_WRAP;
        }
        // Once inbound is done a handshaker no longer counts, so a failed engine reports
        // NOT_HANDSHAKING after outbound is drained.
        return handshaker != null && !inboundDone ? handshakeStatus(handshaker) : HandshakeStatus.NOT_HANDSHAKING;
    }

    @Override
    public synchronized SSLSession getSession() {
        // Before the first handshake finishes this is nullSession, never null.
        return state.session != null ? state.session : SSLSessionImpl.nullSession;
    }

    @Override
    public synchronized SSLSession getHandshakeSession() {
        return handshaker == null ? null : handshaker.session;
    }

    byte[] getServerCertificateHash() {
        return state.getPeerFingerprint();
    }

    void setServerCertificateHash(byte[] hash) {
        state.setPeerFingerprint(hash);
    }

    void setSecureRenegotiation(boolean secure) {
        state.setSecureRenegotiation(secure);
    }

    boolean isSecureRenegotiation() {
        return state.isSecureRenegotiation();
    }

    void setServerVerifyData(byte[] data) {
        state.setServerVerifyData(data);
    }

    void setClientVerifyData(byte[] data) {
        state.setClientVerifyData(data);
    }

    byte[] getClientVerifyData() {
        return state.getClientVerifyData();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        // The supported list is every available suite. The enabled list reflects params, which
        // setEnabledCipherSuites replaces outright.
        return new CipherSuiteList(CipherSuite.availableSuites()).toStringArray();
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return params.suites.toStringArray();
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        params.suites = new CipherSuiteList(suites);
    }

    @Override
    public String[] getSupportedProtocols() {
        return ProtocolVersion.names(ProtocolVersion.TLS10, ProtocolVersion.TLS12);
    }

    @Override
    public String[] getEnabledProtocols() {
        return ProtocolVersion.names(params.minVersion, params.maxVersion);
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
        params.setEnabledProtocols(protocols);
    }

    // the server side can't be had: its handshaker can't load
    @Override
    public void setUseClientMode(boolean mode) {
        if (!mode) {
            throw new IllegalArgumentException("Server mode is not supported");
        }
    }

    @Override
    public boolean getUseClientMode() {
        return true;
    }

    // client authentication is the server's to ask for
    @Override
    public void setNeedClientAuth(boolean need) {
    }

    @Override
    public boolean getNeedClientAuth() {
        return false;
    }

    @Override
    public void setWantClientAuth(boolean want) {
    }

    @Override
    public boolean getWantClientAuth() {
        return false;
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
        params.enableNewSession = flag;
    }

    @Override
    public boolean getEnableSessionCreation() {
        return params.enableNewSession;
    }
}
