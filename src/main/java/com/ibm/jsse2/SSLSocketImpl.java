/*
 * Implements a client SSLSocket that connects in its constructor and handshakes lazily. The first
 * write, fillAppBuffer or getSession runs handshake, which reads records under readLock until
 * ClientHandshaker2 reports done. Outgoing records pass through writeRecord, synchronized on the
 * socket, after ConnectionState protects them. Incoming records are read one at a time by
 * readRecord and handed to state, and any application data is collected into an AppDataBuffer.
 * Failures pass through handleException, which alerts the peer, closes the socket and rethrows;
 * closeInternal is the single path that marks the socket closed.
 */
package com.ibm.jsse2;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

// A TLS client socket: runs ClientHandshaker2 on its connection, and protects the
// records it writes and reads.
final class SSLSocketImpl extends SSLSocket {
    private final SessionParams params;

    private final ConnectionState state;

    private final InputStream rawIn;

    private final OutputStream rawOut;

    /**
     * One stream object for the socket's whole life; getOutputStream always returns it.
     */
    private final OutputStream appOut = new AppOutputStream();

    // held while reading, and for the whole of a handshake; writes lock the socket
    private final Object readLock = new Object();

    /**
     * Non-null only while a handshake runs; volatile so getHandshakeSession can read it without
     * taking readLock.
     */
    private volatile ClientHandshaker2 handshaker;

    /**
     * Set on close_notify, on end of input or on any close; fillAppBuffer stops reading once it is
     * true.
     */
    private volatile boolean inputClosed;

    private volatile boolean closed;

    /**
     * Copy-on-write, so listeners can be added or removed while handshake iterates over them.
     */
    private final List<HandshakeCompletedListener> listeners = new CopyOnWriteArrayList<>();

    SSLSocketImpl(SSLContextImpl context, String host, InetSocketAddress remote, InetSocketAddress local)
            throws IOException {
        this.params = context.newParams();
        this.state = new ConnectionState(context, params, host, remote.getPort()) {
            @Override
            void writeRecord(OutputRecord record) throws IOException {
                SSLSocketImpl.this.writeRecord(record);
            }

            @Override
            void closeInternal(boolean graceful) {
                SSLSocketImpl.this.closeInternal(graceful);
            }
        };
        // Binding must come before connect; the handshake does not start here.
        if (local != null) {
            bind(local);
        }
        connect(remote);
        // Buffered so the small header reads in readFully don't each reach the network, and so
        // getPendingAppBytes can count bytes already pulled in.
        this.rawIn = new BufferedInputStream(super.getInputStream());
        this.rawOut = super.getOutputStream();
    }

    // on an established connection: renegotiates
    @Override
    public void startHandshake() throws IOException {
        handshake(true);
    }

    // runs the first handshake, or with renegotiate a new one on an established connection
    private void handshake(boolean renegotiate) throws IOException {
        synchronized (readLock) {
            // Once a session exists, a lazy call ends here. A second thread that waited on
            // readLock during the first handshake also returns at once.
            if (state.session != null && !renegotiate) {
                return;
            }
            if (closed) {
                throw new SocketException("Socket is closed");
            }
            handshaker = new ClientHandshaker2(this, params, state, params.maxVersion, false, state.session != null);
            try {
                handshaker.kickstart();
                // readRecord(null) makes any application data that arrives mid-handshake fatal.
                while (!handshaker.isDone()) {
                    readRecord(null);
                }
            } catch (Exception e) {
                // handleException always throws, so a failed handshake never reaches the lines
                // below.
                handleException(e);
            }
            state.session = handshaker.session;
            handshaker = null;
        }
        // Listeners run on the calling thread after readLock is released, so other readers are not
        // held up by them.
        HandshakeCompletedEvent event = new HandshakeCompletedEvent(this, state.session);
        for (HandshakeCompletedListener listener : listeners) {
            listener.handshakeCompleted(event);
        }
    }

    // reads one record and handles it; its application data goes to appData
    private void readRecord(AppDataBuffer appData) throws IOException {
        byte[] body = null;
        int length = -1;
        // A stream that ends before any header byte reads as null, leaving length at -1, so it is
        // treated like close_notify.
        byte[] header = readFully(new byte[5], true);
        if (header != null) {
            // Bytes 3 and 4 hold the big-endian body length: 0x01 0x00 gives 256.
            length = ((header[3] & 0xff) << 8) | (header[4] & 0xff);
            state.checkRecordLength(length);
            body = readFully(new byte[length], false);
            // From here length is what state returns: the count of application data bytes at the
            // front of body, zero when there is none, and negative for close_notify.
            length = state.readRecord(header[0], body, length, handshaker);
        }
        // the end of the input, or the peer's close_notify
        if (length < 0) {
            inputClosed = true;
            closeInternal(true);
            if (handshaker != null) {
                // An early close is an error only during a handshake; otherwise it just ends the
                // input.
                throw new SSLHandshakeException("Remote host closed connection during handshake");
            }
        } else if (length > 0) {
            // within a renegotiation, the socket has nowhere to keep application data
            if (appData == null) {
                state.fatal((byte) 10, "Unexpected application data");
            }
            appData.append(body, 0, length);
        }
    }

    // null if the stream ends before the first byte and that is allowed
    private byte[] readFully(byte[] buffer, boolean endAllowed) throws IOException {
        // Loops because read may return fewer bytes than asked. A stream that ends partway through
        // always throws EOFException, even in the header once one byte has arrived.
        for (int done = 0; done < buffer.length; ) {
            int count = rawIn.read(buffer, done, buffer.length - done);
            if (count < 0) {
                if (done == 0 && endAllowed) {
                    return null;
                }
                throw new EOFException("Connection closed in the middle of a record");
            }
            done += count;
        }
        return buffer;
    }

    synchronized void writeRecord(OutputRecord record) throws IOException {
        if (record.isEmpty()) {
            return;
        }
        // A closed socket rejects every record, which is why closeInternal sends close_notify
        // before it sets closed.
        if (closed) {
            throw new SocketException("Socket is closed");
        }
        state.protect(record);
        record.writeRecord(rawOut, false, null);
    }

    synchronized void closeInternal(boolean graceful) {
        // Repeated closes return at once, so close_notify is sent at most once.
        if (closed) {
            return;
        }
        try {
            if (graceful) {
                state.warning((byte) 0);
            }
        } catch (IOException e) {
            // the peer may be gone already
        } finally {
            // Runs even when close_notify fails, so the socket always ends up marked closed and
            // the underlying socket released.
            closed = true;
            inputClosed = true;
            try {
                super.close();
            } catch (IOException e) {
                // nothing more to release
            }
        }
    }

    boolean isInputClosed() {
        return inputClosed;
    }

    // the bytes received and not yet read as records
    int getPendingAppBytes() {
        try {
            // Counts bytes in the buffer and in the underlying stream; they may still hold
            // handshake or alert records, not only application data.
            return rawIn.available();
        } catch (IOException e) {
            return 0;
        }
    }

    // reads records until application data or the end of the input arrives
    void fillAppBuffer(AppDataBuffer buffer) throws IOException {
        // Runs the first handshake if none has finished, then reads under readLock so that reads
        // from several threads don't interleave records.
        handshake(false);
        synchronized (readLock) {
            // Also returns when input has closed, so an empty buffer on return means the input has
            // ended.
            while (!buffer.hasData() && !inputClosed) {
                readRecord(buffer);
            }
        }
    }

    // closes the connection after a failure, with an alert unless one was sent; rethrows
    void handleException(Exception e) throws IOException {
        if (!closed) {
            // A closed socket gets no alert, because writeRecord would refuse it. Closing with
            // graceful false skips close_notify after the failure alert.
            state.alertFailure(e);
            closeInternal(false);
        }
        if (e instanceof IOException) {
            throw (IOException) e;
        }
        // Anything else, including runtime exceptions from the handshaker, becomes an SSLException
        // with the original as its cause.
        throw (SSLException) new SSLException(e.toString()).initCause(e);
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

    // the stream of the received application data; its class can't load (its strings are empty)
    @Override
    public InputStream getInputStream() throws IOException {
        return new SSLInputStream(this);
    }

    @Override
    public OutputStream getOutputStream() {
        return appOut;
    }

    @Override
    public void close() {
        closeInternal(true);
    }

    @Override
    public SSLSession getSession() {
        try {
            // Runs the first handshake if needed; a failure yields nullSession rather than an
            // exception.
            handshake(false);
        } catch (IOException e) {
            return SSLSessionImpl.nullSession;
        }
        return state.session;
    }

    @Override
    public SSLSession getHandshakeSession() {
        // The field is read once into a local, since another thread may clear it between the test
        // and the use.
        ClientHandshaker2 current = handshaker;
        return current == null ? null : current.session;
    }

    @Override
    public SSLParameters getSSLParameters() {
        SSLParameters parameters = super.getSSLParameters();
        // Settings land in params, which is shared with state and later handshakers, so they apply
        // from the next handshake.
        parameters.setEndpointIdentificationAlgorithm(params.identificationAlgorithm);
        parameters.setAlgorithmConstraints(params.algorithmConstraints);
        return parameters;
    }

    @Override
    public void setSSLParameters(SSLParameters parameters) {
        super.setSSLParameters(parameters);
        params.identificationAlgorithm = parameters.getEndpointIdentificationAlgorithm();
        params.algorithmConstraints = parameters.getAlgorithmConstraints();
    }

    @Override
    public String[] getSupportedCipherSuites() {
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

    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        // Removing a listener that was never added, or removing it twice, throws.
        if (!listeners.remove(listener)) {
            throw new IllegalArgumentException("Listener not registered");
        }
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

    // the application data written, sent in records
    private final class AppOutputStream extends OutputStream {
        @Override
        public void write(int b) throws IOException {
            // Each single-byte write becomes its own record.
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            // Runs the first handshake if needed, even for a zero-length write, which then sends
            // nothing.
            handshake(false);
            while (length > 0) {
                OutputRecord record = new OutputRecord((byte) 23);
                record.setVersion(state.version);
                // Splits the data into records of at most remainingCapacity() bytes. If that is
                // 16384, 40000 bytes go out as 16384, 16384 and 7232.
                int count = Math.min(length, record.remainingCapacity());
                record.write(buffer, offset, count);
                // Each record is protected and sent before the next is filled, taking the socket's
                // lock once per record, so writes from two threads may interleave between records.
                writeRecord(record);
                offset += count;
                length -= count;
            }
        }
    }
}
