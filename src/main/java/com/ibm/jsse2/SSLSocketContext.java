/*
 * Lets connection code reach its SSLContextImpl's random source, managers, ephemeral key manager
 * and session caches. It reads the context's fields on every call, so a later engineInit is seen
 * too. Subclasses say where protected records go and how the connection closes.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.SecureRandom;

import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

// A connection's view of its SSLContext, and where the connection's records go.
abstract class SSLSocketContext {
    private final SSLContextImpl context;

    SSLSocketContext(SSLContextImpl context) {
        this.context = context;
    }

    SecureRandom getSecureRandom() {
        return context.random;
    }

    X509ExtendedKeyManager getX509KeyManager() {
        return context.keyManager;
    }

    X509TrustManager getX509TrustManager() {
        return context.trustManager;
    }

    EphemeralKeyManager getEphemeralKeyManager() {
        return context.ephemeralKeyManager;
    }

    SSLSessionContext engineGetClientSessionContext() {
        return context.engineGetClientSessionContext();
    }

    SSLSessionContext engineGetServerSessionContext() {
        return context.engineGetServerSessionContext();
    }

    // protects and sends a record on the connection
    abstract void writeRecord(OutputRecord record) throws IOException;

    /**
     * graceful asks for a close_notify before the connection is closed.
     */
    abstract void closeInternal(boolean graceful);
}
