/*
 * Drives a provider's client SSLEngine against a JDK server engine in memory, with no sockets. The
 * key store and server context are built once per test class. Two buffers act as the wire in each
 * direction and stay in write mode between calls. handshake starts both engines and then calls
 * pump, which alternates step on each side until neither is handshaking and records whether each
 * reported FINISHED. resume and exchangeData build on this to check session reuse and the transfer
 * of application data.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.function.Function;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;

import org.junit.jupiter.api.BeforeAll;

// A provider's client engine against the JDK's own server engine, buffers pumped between them.
abstract class AbstractEngineTest {
    static final String SUITE = "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256";

    // a suite of TLS 1.1 as well
    static final String SUITE_TLS11 = "TLS_RSA_WITH_AES_128_CBC_SHA";

    static KeyStore keys;

    private static SSLContext serverContext;

    /**
     * Carries records that the client wraps and the server unwraps.
     */
    final ByteBuffer toServer = ByteBuffer.allocate(1 << 16);

    /**
     * Carries records that the server wraps and the client unwraps.
     */
    final ByteBuffer toClient = ByteBuffer.allocate(1 << 16);

    // whether the client and the server engine reported the end of their handshake
    boolean clientFinished;

    boolean serverFinished;

    @BeforeAll
    static void makeKeys() throws Exception {
        keys = TestCerts.selfSigned("server", "CN=localhost");
        serverContext = SSLSocketImplTest.jdkContext(keys);
    }

    static SSLEngine server(String... suites) {
        SSLEngine server = serverContext.createSSLEngine();
        server.setUseClientMode(false);
        server.setEnabledCipherSuites(suites);
        return server;
    }

    void handshake(SSLEngine client, SSLEngine server) throws SSLException {
        client.beginHandshake();
        server.beginHandshake();
        pump(client, server);
    }

    // a second engine of one context resumes the session of the first, whose protocols may be
    // limited to those given; the second engine
    SSLEngine resume(Function<SSLContext, SSLEngine> client, String suite, String... firstProtocols)
            throws Exception {
        // Both engines come from one context, so the second can find the session the first cached.
        SSLContext context = SSLSocketImplTest.clientContext(keys);
        SSLEngine first = client.apply(context);
        if (firstProtocols.length > 0) {
            first.setEnabledProtocols(firstProtocols);
        }
        handshake(first, server(suite));
        SSLEngine second = client.apply(context);
        handshake(second, server(suite));
        assertTrue(clientFinished);
        // Matching session ids show that the second handshake resumed the first session rather
        // than creating a new one.
        assertArrayEquals(first.getSession().getId(), second.getSession().getId());
        return second;
    }

    // pumps records between the engines until neither is handshaking
    void pump(SSLEngine client, SSLEngine server) throws SSLException {
        clientFinished = false;
        serverFinished = false;
        // The 100-iteration bound makes a stalled handshake stop instead of hanging, leaving the
        // finished flags for the caller to assert on.
        for (int i = 0; i < 100 && (client.getHandshakeStatus() != HandshakeStatus.NOT_HANDSHAKING
                || server.getHandshakeStatus() != HandshakeStatus.NOT_HANDSHAKING); i++) {
            if (step(client, toClient, toServer).getHandshakeStatus() == HandshakeStatus.FINISHED) {
                // the end of the handshake, once all the client wrote was delivered
                assertEquals(HandshakeStatus.NOT_HANDSHAKING, client.getHandshakeStatus());
                clientFinished = true;
            }
            // The or-assignment keeps the flag true once the server has reported FINISHED.
            serverFinished |= step(server, toServer, toClient).getHandshakeStatus() == HandshakeStatus.FINISHED;
        }
    }

    // data both ways: what each side received is what the other sent
    void exchangeData(SSLEngine client, SSLEngine server) throws SSLException {
        byte[] request = "request from the client".getBytes();
        // A 3000-byte response is larger than the request but still fits in one record and in the
        // receive buffer.
        byte[] response = new byte[3000];
        Arrays.fill(response, (byte) 7);
        assertArrayEquals(request, send(client, server, toServer, request));
        assertArrayEquals(response, send(server, client, toClient, response));
    }

    // the engine's next handshake step: its tasks, then wrap into out or unwrap from in
    static SSLEngineResult step(SSLEngine engine, ByteBuffer in, ByteBuffer out) throws SSLException {
        Runnable task;
        // Delegated tasks must run first, because until they finish the engine can neither wrap
        // nor unwrap.
        while ((task = engine.getDelegatedTask()) != null) {
            task.run();
        }
        if (engine.getHandshakeStatus() == HandshakeStatus.NEED_WRAP) {
            // Wrapping an empty source produces only handshake records.
            return engine.wrap(ByteBuffer.allocate(0), out);
        }
        return unwrap(engine, in, ByteBuffer.allocate(1 << 15));
    }

    static SSLEngineResult unwrap(SSLEngine engine, ByteBuffer in, ByteBuffer app) throws SSLException {
        // flip exposes the written bytes for reading, and compact in the finally block keeps any
        // partial record and returns the buffer to write mode, even if unwrap throws.
        in.flip();
        try {
            return engine.unwrap(in, app);
        } finally {
            in.compact();
        }
    }

    // sends data from one engine to the other; what arrived
    static byte[] send(SSLEngine from, SSLEngine to, ByteBuffer wire, byte[] data) throws SSLException {
        // A single wrap and unwrap is enough because each payload fits in one record.
        from.wrap(ByteBuffer.wrap(data), wire);
        ByteBuffer app = ByteBuffer.allocate(1 << 15);
        unwrap(to, wire, app);
        // Only the bytes that unwrap produced are returned, which is the content up to the app
        // buffer's position.
        return Arrays.copyOf(app.array(), app.position());
    }
}
