/*
 * Tests the provider's SSLSocket client against a JDK SunJSSE TLS 1.2 server on a loopback port. A
 * background thread accepts connections and reads each one until the client closes it. It posts
 * the bytes, or the exception that ended the connection, to received, while a handshake listener
 * releases one permit per completed handshake. Tests poll the queue and the semaphore with
 * timeouts to check what really arrived. Each test starts its own server with the suites it needs,
 * and stopServer closes it afterwards, which also ends the thread.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The provider's client socket against the JDK's own TLS server on loopback.
class SSLSocketImplTest {
    /**
     * Made once for the class: the server presents its key, and clients are built to trust the
     * same store.
     */
    static KeyStore serverKeys;

    private SSLServerSocket server;

    // what each connection the server accepted sent, or the exception it ended in
    private final BlockingQueue<Object> received = new ArrayBlockingQueue<>(10);

    // a permit for each handshake the server completed
    private final Semaphore handshakes = new Semaphore(0);

    @BeforeAll
    static void makeKeys() throws Exception {
        serverKeys = TestCerts.selfSigned("server", "CN=localhost", "-ext", "san=ip:127.0.0.1");
    }

    // a JDK TLS 1.2 server with the given key, offering the given suites
    static SSLContext jdkContext(KeyStore keys) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(keys, TestCerts.PASSWORD);
        // Asking by provider name makes the server always the JDK's own implementation, never the
        // provider under test.
        SSLContext context = SSLContext.getInstance("TLSv1.2", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // the provider's context, trusting the certificates of trusted
    static SSLContext clientContext(KeyStore trusted) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(trusted);
        // Passing a TlsProvider instance instead of a name selects the provider under test without
        // registering it.
        SSLContext context = SSLContext.getInstance("TLSv1.2", new TlsProvider());
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }

    private void startServer(String... suites) throws Exception {
        // the thread keeps its own server: a test may start the next before this one's accept ends
        SSLServerSocket listening = (SSLServerSocket) jdkContext(serverKeys).getServerSocketFactory()
                .createServerSocket(0);
        listening.setEnabledCipherSuites(suites);
        server = listening;
        Thread thread = new Thread(() -> {
            while (true) {
                // Each accepted connection is read to end of stream, which comes when the client
                // closes, so one queue entry holds everything that connection sent.
                try (SSLSocket socket = (SSLSocket) listening.accept()) {
                    socket.addHandshakeCompletedListener(event -> handshakes.release());
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    InputStream in = socket.getInputStream();
                    for (int b; (b = in.read()) >= 0; ) {
                        bytes.write(b);
                    }
                    received.add(bytes.toByteArray());
                } catch (Exception e) {
                    // Closing the listening socket makes accept throw, and that case ends the
                    // thread quietly; any other failure is posted for the test to see.
                    if (listening.isClosed()) {
                        return;
                    }
                    received.add(e);
                }
            }
        });
        // As a daemon, a thread still blocked in accept cannot keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    @AfterEach
    void stopServer() throws Exception {
        server.close();
    }

    private SSLSocket connect(SSLContext context) throws Exception {
        return connect(context, "127.0.0.1");
    }

    private SSLSocket connect(SSLContext context, String host) throws Exception {
        return (SSLSocket) context.getSocketFactory().createSocket(host, server.getLocalPort());
    }

    @Test
    void handshakesAndSendsDataForEachKeyExchange() throws Exception {
        String[] suites = {"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", "TLS_RSA_WITH_AES_128_CBC_SHA"};
        for (String suite : suites) {
            startServer(suite);
            // 40000 bytes span several TLS records of at most 16384 plaintext bytes each, and seed
            // 1 gives the same data on every run.
            byte[] data = new byte[40000];
            new java.util.Random(1).nextBytes(data);
            try (SSLSocket socket = connect(clientContext(serverKeys))) {
                socket.startHandshake();
                SSLSession session = socket.getSession();
                assertEquals(suite, session.getCipherSuite());
                assertEquals("TLSv1.2", session.getProtocol());
                assertEquals(serverKeys.getCertificate("server"), session.getPeerCertificates()[0]);
                socket.getOutputStream().write(data);
            }
            // Closing the socket ends the server's read loop, after which the bytes are posted;
            // poll returns null after 10 seconds if nothing came, and the comparison then fails.
            assertArrayEquals(data, (byte[]) received.poll(10, TimeUnit.SECONDS));
            // Closing here stops this suite's server before the next startServer replaces the
            // field, since stopServer only reaches the last one.
            server.close();
        }
    }

    @Test
    void refusesAnUntrustedServer() throws Exception {
        startServer("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256");
        KeyStore other = TestCerts.selfSigned("other", "CN=other");
        try (SSLSocket socket = connect(clientContext(other))) {
            assertThrows(SSLHandshakeException.class, socket::startHandshake);
        }
    }

    // the server's certificate names 127.0.0.1 alone
    @Test
    void checksTheServersIdentityWhenAsked() throws Exception {
        startServer("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256");
        SSLContext context = clientContext(serverKeys);
        // The server socket listens on every local address, so both hosts reach it and only the
        // name the client checks differs.
        for (String host : new String[] {"127.0.0.1", "127.0.0.2"}) {
            try (SSLSocket socket = connect(context, host)) {
                SSLParameters parameters = socket.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                socket.setSSLParameters(parameters);
                if (host.equals("127.0.0.1")) {
                    socket.startHandshake();
                } else {
                    assertThrows(SSLHandshakeException.class, socket::startHandshake);
                }
            }
        }
    }

    @Test
    void resumesTheSessionOnASecondConnection() throws Exception {
        startServer("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256");
        // Both connections use one context, so the second can find the first's session in that
        // context's client cache.
        SSLContext context = clientContext(serverKeys);
        byte[][] ids = new byte[2][];
        for (int i = 0; i < 2; i++) {
            try (SSLSocket socket = connect(context)) {
                // getSession runs the handshake first if none has happened yet.
                ids[i] = socket.getSession().getId();
                socket.getOutputStream().write(i);
            }
            // Waiting for the server to post this connection's byte also ensures that connection
            // is done before the next one starts.
            assertArrayEquals(new byte[] {(byte) i}, (byte[]) received.poll(10, TimeUnit.SECONDS));
        }
        // A full handshake gives a 32-byte id, and the second connection reusing it shows the
        // session was resumed rather than replaced.
        assertEquals(32, ids[0].length);
        assertArrayEquals(ids[0], ids[1]);
    }

    @Test
    void renegotiatesOnASecondStartHandshake() throws Exception {
        startServer("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256");
        try (SSLSocket socket = connect(clientContext(serverKeys))) {
            socket.startHandshake();
            socket.getOutputStream().write(1);
            // The second startHandshake on a live connection renegotiates. Both writes travel on
            // one connection, so the server posts them together as {1, 2}, and the listener fires
            // once per handshake, hence two permits.
            socket.startHandshake();
            socket.getOutputStream().write(2);
        }
        assertArrayEquals(new byte[] {1, 2}, (byte[]) received.poll(10, TimeUnit.SECONDS));
        assertTrue(handshakes.tryAcquire(2, 10, TimeUnit.SECONDS));
    }
}
