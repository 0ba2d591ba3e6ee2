/*
 * Drives the provider's SSLEngine client against a JDK server engine through the whole lifecycle:
 * a TLS 1.2 handshake, data both ways, an orderly close, renegotiation started by either side, and
 * session resumption. The remaining tests each inject one fault and expect a given exception: an
 * untrusted certificate, a suite refused by the application's constraints, a name check the trust
 * manager can't make, a corrupted record, a hand-built server flight without its Certificate, and
 * a fatal alert. The buffers toServer and toClient, the keys store, the suite constants and the
 * helpers come from the shared base class.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

// The provider's client engine against the JDK's own server engine, buffers pumped between them.
class SSLEngineImplTest extends AbstractEngineTest {
    @Test
    void handshakesExchangesDataAndCloses() throws Exception {
        SSLEngine client = SSLSocketImplTest.clientContext(keys).createSSLEngine("localhost", 443);
        SSLEngine server = server(SUITE);
        handshake(client, server);
        assertTrue(clientFinished);
        assertEquals(SUITE, client.getSession().getCipherSuite());
        assertEquals("TLSv1.2", client.getSession().getProtocol());
        exchangeData(client, server);

        // closeOutbound queues a close_notify. The next wrap, with nothing to send, emits it and
        // reports CLOSED, and the server's unwrap of that record then closes its inbound side. The
        // 1 << 15 = 32768-byte destination is larger than the 16384-byte TLS record plaintext
        // limit, so unwrap never stops for lack of room.
        client.closeOutbound();
        assertEquals(SSLEngineResult.Status.CLOSED, client.wrap(ByteBuffer.allocate(0), toServer).getStatus());
        assertTrue(client.isOutboundDone());
        assertEquals(SSLEngineResult.Status.CLOSED, unwrap(server, toServer, ByteBuffer.allocate(1 << 15)).getStatus());
        assertTrue(server.isInboundDone());
    }

    // a second beginHandshake, on an invalidated session: a full handshake and a new session
    @Test
    void renegotiatesOnASecondBeginHandshake() throws Exception {
        SSLEngine client = SSLSocketImplTest.clientContext(keys).createSSLEngine("localhost", 443);
        SSLEngine server = server(SUITE);
        handshake(client, server);
        exchangeData(client, server);
        byte[] first = client.getSession().getId();
        // Invalidating the session keeps the client from offering it for resumption, so the
        // renegotiation must be a full handshake and the assertion below sees a different session
        // id.
        client.getSession().invalidate();
        client.beginHandshake();
        // data the server sent as the client began still arrives
        byte[] data = {1, 2, 3};
        assertArrayEquals(data, send(server, client, toClient, data));
        pump(client, server);
        assertTrue(clientFinished);
        assertTrue(serverFinished);
        assertFalse(Arrays.equals(first, client.getSession().getId()));
        exchangeData(client, server);
    }

    // the server's beginHandshake sends a HelloRequest: the client answers it with a new handshake
    @Test
    void renegotiatesOnTheServersHelloRequest() throws Exception {
        SSLEngine client = SSLSocketImplTest.clientContext(keys).createSSLEngine("localhost", 443);
        SSLEngine server = server(SUITE);
        handshake(client, server);
        // Only the server calls beginHandshake here; the client's side starts from what pump
        // delivers to it, with no call from the test.
        server.beginHandshake();
        pump(client, server);
        assertTrue(clientFinished);
        assertTrue(serverFinished);
        exchangeData(client, server);
    }

    @Test
    void refusesAnUntrustedServer() throws Exception {
        SSLEngine client = SSLSocketImplTest.clientContext(TestCerts.selfSigned("other", "CN=other"))
                .createSSLEngine("localhost", 443);
        assertThrows(SSLHandshakeException.class, () -> handshake(client, server(SUITE)));
    }

    // a resumed handshake ends with the client's Finished, on the wrap that sends it
    @Test
    void resumesASessionAndFinishesOnItsLastWrap() throws Exception {
        resume(context -> context.createSSLEngine("localhost", 443), SUITE);
    }

    // the session is offered at its own version, which the server resumes
    @Test
    void resumesASessionOfAnEarlierVersion() throws Exception {
        SSLEngine second = resume(context -> context.createSSLEngine("localhost", 443), SUITE_TLS11, "TLSv1.1");
        assertEquals("TLSv1.1", second.getSession().getProtocol());
    }

    // constraints set in SSLParameters: a suite they refuse is not offered
    @Test
    void keepsToTheApplicationsAlgorithmConstraints() throws Exception {
        SSLEngine client = SSLSocketImplTest.clientContext(keys).createSSLEngine("localhost", 443);
        SSLParameters parameters = client.getSSLParameters();
        // The constraint refuses any algorithm whose name contains ECDHE and accepts every key;
        // the four-argument form defers to the three-argument one. The server offers SUITE and
        // SUITE_TLS11, and the asserted result shows the client kept SUITE out of its offer.
        parameters.setAlgorithmConstraints(new AlgorithmConstraints() {
            @Override
            public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters params) {
                return !algorithm.contains("ECDHE");
            }

            @Override
            public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
                return true;
            }

            @Override
            public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key,
                    AlgorithmParameters params) {
                return permits(primitives, algorithm, params);
            }
        });
        client.setSSLParameters(parameters);
        handshake(client, server(SUITE, SUITE_TLS11));
        assertEquals(SUITE_TLS11, client.getSession().getCipherSuite());
    }

    // the application's own trust manager, a plain X509TrustManager, can't check the server's name
    @Test
    void refusesANameCheckThatAPlainTrustManagerCantMake() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(keys);
        X509TrustManager pkix = (X509TrustManager) tmf.getTrustManagers()[0];
        // Every call is forwarded to the PKIX manager, so the chain itself would pass; only the
        // plain interface differs, and it gives the manager no engine or host to check against.
        X509TrustManager plain = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                pkix.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                pkix.checkServerTrusted(chain, authType);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return pkix.getAcceptedIssuers();
            }
        };
        // The context has no key managers, so the client has no certificate of its own to offer.
        SSLContext context = SSLContext.getInstance("TLSv1.2", new TlsProvider());
        context.init(null, new TrustManager[] {plain}, null);
        SSLEngine client = context.createSSLEngine("localhost", 443);
        SSLParameters parameters = client.getSSLParameters();
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        client.setSSLParameters(parameters);
        assertThrows(SSLHandshakeException.class, () -> handshake(client, server(SUITE)));
    }

    @Test
    void refusesATamperedRecord() throws Exception {
        SSLEngine client = SSLSocketImplTest.clientContext(keys).createSSLEngine("localhost", 443);
        SSLEngine server = server(SUITE);
        handshake(client, server);
        // After the server wraps 100 zero bytes, toClient's position is just past the record it
        // wrote, so position - 1 is that record's last byte. Flipping its lowest bit, with the
        // position unchanged, makes the record fail its integrity check when the client unwraps
        // it.
        server.wrap(ByteBuffer.wrap(new byte[100]), toClient);
        toClient.put(toClient.position() - 1, (byte) (toClient.get(toClient.position() - 1) ^ 1));
        assertThrows(SSLException.class, () -> unwrap(client, toClient, ByteBuffer.allocate(1 << 15)));
    }

    // a server that sends no Certificate and an unsigned ServerKeyExchange
    @Test
    void refusesAServerThatSkipsItsCertificate() throws Exception {
        SSLEngine client = SSLSocketImplTest.clientContext(keys).createSSLEngine("localhost", 443);
        // This wrap only makes the client put its ClientHello into toServer, which no server
        // reads; the client is now waiting for the server's first flight, which is built by hand
        // below.
        client.wrap(ByteBuffer.allocate(0), toServer);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        ECPublicKey key = (ECPublicKey) generator.generateKeyPair().getPublic();
        byte[] point = CryptoUtil.encodePoint(key.getW(), key.getParams().getCurve());
        ByteBuffer record = ByteBuffer.allocate(200).put(new byte[] {22, 3, 3, 0, 0});
        record.put(new byte[] {2, 0, 0, 38, 3, 3}).put(new byte[32]).put(new byte[] {0, (byte) 0xc0, 0x27, 0});
        // The ServerKeyExchange length is point.length + 4: the four bytes written before the
        // point plus the point itself.
        record.put(new byte[] {12, 0, 0, (byte) (point.length + 4), 3, 0, 23, (byte) point.length}).put(point);
        // The record header was written with a zero length. putShort at offset 3 now patches it to
        // record.position() - 5, the bytes after the five-byte header, and flip readies the buffer
        // for unwrap.
        record.put(new byte[] {14, 0, 0, 0}).putShort(3, (short) (record.position() - 5)).flip();
        // A server flight with no Certificate must surface as SSLProtocolException from this
        // single unwrap.
        assertThrows(SSLProtocolException.class, () -> client.unwrap(record, ByteBuffer.allocate(1 << 15)));
    }

    @Test
    void reportsTheServersFatalAlert() throws Exception {
        SSLEngine client = SSLSocketImplTest.clientContext(keys).createSSLEngine("localhost", 443);
        // The client is limited to one suite, which the server, enabled only for SUITE, does not
        // share.
        client.setEnabledCipherSuites(new String[] {"TLS_RSA_WITH_AES_128_CBC_SHA"});
        SSLEngine server = server(SUITE);
        client.wrap(ByteBuffer.allocate(0), toServer);
        step(server, toServer, toClient);
        // no suite in common: the server fails, then sends its alert
        assertThrows(SSLHandshakeException.class, () -> step(server, toServer, toClient));
        // Only the server's next wrap after its failure emits the alert, and the client's unwrap
        // of it reports the alert as SSLProtocolException.
        server.wrap(ByteBuffer.allocate(0), toClient);
        assertThrows(SSLProtocolException.class, () -> unwrap(client, toClient, ByteBuffer.allocate(1 << 15)));
    }
}
