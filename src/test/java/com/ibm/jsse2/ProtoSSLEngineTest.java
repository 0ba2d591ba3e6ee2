/*
 * Runs ProtoSSLEngine, the client engine picked by a system property, through the shared engine
 * scenarios: full handshakes for two suites, refusal of an untrusted certificate, host name
 * checking, an optional client certificate request, resumption at the current and an earlier
 * version, and renegotiation. Each test builds a fresh client through client() and pairs it with a
 * server engine from the base class. It then relies on the base's handshake, pump and exchangeData
 * to move records and to set the finished flags that are asserted.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;

import org.junit.jupiter.api.Test;

// The engine that runs ClientHandshaker, made while tlsprovider.protoEngine is true, against
// the JDK's own server engine.
class ProtoSSLEngineTest extends AbstractEngineTest {
    private static SSLEngine client(SSLContext context) {
        return client(context, "localhost");
    }

    private static SSLEngine client(SSLContext context, String host) {
        // The property is set only for the createSSLEngine call and is cleared in finally, even
        // when the assertion fails, so engines made elsewhere get the default class;
        // assertInstanceOf both checks that the property took effect and returns the engine
        // already typed.
        System.setProperty("tlsprovider.protoEngine", "true");
        try {
            return assertInstanceOf(ProtoSSLEngine.class, context.createSSLEngine(host, 443));
        } finally {
            System.clearProperty("tlsprovider.protoEngine");
        }
    }

    @Test
    void handshakesAndExchangesDataForEachKeyExchange() throws Exception {
        // Each pass calls clientContext again, so each gets a new context and session cache, and
        // the second handshake is full rather than a resumption of the first.
        for (String suite : new String[] {SUITE, "TLS_RSA_WITH_AES_128_CBC_SHA"}) {
            SSLEngine client = client(SSLSocketImplTest.clientContext(keys));
            SSLEngine server = server(suite);
            handshake(client, server);
            assertTrue(clientFinished);
            assertEquals(suite, client.getSession().getCipherSuite());
            exchangeData(client, server);
        }
    }

    @Test
    void refusesAnUntrustedServer() throws Exception {
        SSLEngine client = client(SSLSocketImplTest.clientContext(TestCerts.selfSigned("other", "CN=other")));
        assertThrows(SSLHandshakeException.class, () -> handshake(client, server(SUITE)));
    }

    // the server's certificate names localhost alone
    @Test
    void checksTheServersNameWhenAskedTo() throws Exception {
        for (String host : new String[] {"localhost", "otherhost"}) {
            // No connection is ever made, so otherhost need not resolve; the host only feeds the
            // HTTPS name check against the certificate.
            SSLEngine client = client(SSLSocketImplTest.clientContext(keys), host);
            SSLParameters parameters = client.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            client.setSSLParameters(parameters);
            if (host.equals("localhost")) {
                handshake(client, server(SUITE));
                assertTrue(clientFinished);
            } else {
                assertThrows(SSLHandshakeException.class, () -> handshake(client, server(SUITE)));
            }
        }
    }

    // a server that asks for a certificate the client doesn't have
    @Test
    void answersACertificateRequest() throws Exception {
        SSLEngine client = client(SSLSocketImplTest.clientContext(keys));
        SSLEngine server = server(SUITE);
        // Unlike needClientAuth, wantClientAuth lets the handshake go on when the client sends no
        // certificate, so both sides must still finish and carry data.
        server.setWantClientAuth(true);
        handshake(client, server);
        assertTrue(clientFinished);
        exchangeData(client, server);
    }

    @Test
    void resumesTheSessionOnASecondEngine() throws Exception {
        resume(ProtoSSLEngineTest::client, SUITE);
    }

    // the session is offered at its own version, which the server resumes
    @Test
    void resumesASessionOfAnEarlierVersion() throws Exception {
        SSLEngine second = resume(ProtoSSLEngineTest::client, SUITE_TLS11, "TLSv1.1");
        assertEquals("TLSv1.1", second.getSession().getProtocol());
    }

    @Test
    void renegotiatesOnASecondBeginHandshake() throws Exception {
        SSLEngine client = client(SSLSocketImplTest.clientContext(keys));
        SSLEngine server = server(SUITE);
        handshake(client, server);
        // A second beginHandshake on an engine already past its first handshake starts a
        // renegotiation, which pump drives to completion on both sides.
        client.beginHandshake();
        pump(client, server);
        assertTrue(clientFinished);
        assertTrue(serverFinished);
        exchangeData(client, server);
    }
}
