package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;

// The engine that runs ClientHandshaker, made while tlsprovider.protoEngine is true, against
// the JDK's own server engine.
class ProtoSSLEngineTest extends AbstractEngineTest {
    private static SSLEngine client(SSLContext context) {
        System.setProperty("tlsprovider.protoEngine", "true");
        try {
            return assertInstanceOf(ProtoSSLEngine.class, context.createSSLEngine("localhost", 443));
        } finally {
            System.clearProperty("tlsprovider.protoEngine");
        }
    }

    @Test
    void handshakesAndExchangesDataForEachKeyExchange() throws Exception {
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

    @Test
    void resumesTheSessionOnASecondEngine() throws Exception {
        SSLContext context = SSLSocketImplTest.clientContext(keys);
        SSLEngine first = client(context);
        handshake(first, server(SUITE));
        SSLEngine second = client(context);
        handshake(second, server(SUITE));
        assertTrue(clientFinished);
        assertArrayEquals(first.getSession().getId(), second.getSession().getId());
    }

    @Test
    void renegotiatesOnASecondBeginHandshake() throws Exception {
        SSLEngine client = client(SSLSocketImplTest.clientContext(keys));
        SSLEngine server = server(SUITE);
        handshake(client, server);
        client.beginHandshake();
        pump(client, server);
        assertTrue(clientFinished);
        assertTrue(serverFinished);
        exchangeData(client, server);
    }
}
