/*
 * Holds one client TLS context. engineInit fills in the key and trust managers and the random
 * source. newParams then gives each new socket or engine its negotiation settings, capped at the
 * maximum version passed in by the nested subclass. A null random field marks a context that has
 * not been initialized, so engineInit must run before any socket factory or engine is used.
 * Sockets and engines keep a reference to this object and reach its managers, random source and
 * session caches through it.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

// The SSLContext of the provider: its managers, its randomness and its session caches;
// it hands out client sockets and engines.
public class SSLContextImpl extends SSLContextSpi {
    /**
     * The highest version a connection from this context may offer; it is fixed by which nested
     * subclass is instantiated.
     */
    private final ProtocolVersion maxVersion;

    X509ExtendedKeyManager keyManager;

    ExtendedTrustManager trustManager;

    /**
     * Stays null until engineInit runs; newParams uses that to reject a context that has not been
     * initialized.
     */
    SecureRandom random;

    final EphemeralKeyManager ephemeralKeyManager = new EphemeralKeyManager();

    private final SessionCache clientCache = new SessionCache();

    private final SessionCache serverCache = new SessionCache();

    SSLContextImpl(ProtocolVersion maxVersion) {
        this.maxVersion = maxVersion;
    }

    @Override
    protected void engineInit(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random)
            throws KeyManagementException {
        try {
            // A null array asks for the platform's default managers. An empty array is not null,
            // so it skips this branch and then fails in first for lack of a matching manager.
            if (keyManagers == null) {
                KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                factory.init(null, null);
                keyManagers = factory.getKeyManagers();
            }
            if (trustManagers == null) {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the default trust manager factory use its default trust
                // source.
                factory.init((KeyStore) null);
                trustManagers = factory.getTrustManagers();
            }
        } catch (GeneralSecurityException e) {
            throw new KeyManagementException(e);
        }
        this.keyManager = first(X509ExtendedKeyManager.class, keyManagers);
        // Only the first X509TrustManager in the array is used, and it is stored wrapped in
        // ExtendedTrustManager.
        this.trustManager = new ExtendedTrustManager(first(X509TrustManager.class, trustManagers));
        this.random = random != null ? random : CryptoUtil.getSecureRandom();
    }

    /**
     * Returns the first element, in array order, that is an instance of type. Throws
     * KeyManagementException when no element fits, which includes an empty array.
     */
    private static <T> T first(Class<T> type, Object[] managers) throws KeyManagementException {
        for (Object manager : managers) {
            if (type.isInstance(manager)) {
                return type.cast(manager);
            }
        }
        throw new KeyManagementException("No " + type.getSimpleName() + " given");
    }

    // what a new connection may negotiate
    SessionParams newParams() {
        if (random == null) {
            throw new IllegalStateException("SSLContext is not initialized");
        }
        return new SessionParams(maxVersion);
    }

    @Override
    protected SSLSocketFactory engineGetSocketFactory() {
        // Called only for its check, so an uninitialized context fails when the factory is
        // requested rather than at the first createSocket.
        newParams();
        return new SocketFactory();
    }

    // the server side can't be had: its handshaker can't load
    @Override
    protected SSLServerSocketFactory engineGetServerSocketFactory() {
        throw new UnsupportedOperationException("Server sockets are not supported");
    }

    @Override
    protected SSLEngine engineCreateSSLEngine() {
        return engineCreateSSLEngine(null, -1);
    }

    @Override
    protected SSLEngine engineCreateSSLEngine(String host, int port) {
        // SSLEngineImpl's constructor calls newParams, so on that path an uninitialized context
        // fails here too.
        return JsseConfig.protoEngine() ? new ProtoSSLEngine(this, host, port) : new SSLEngineImpl(this, host, port);
    }

    @Override
    protected SSLSessionContext engineGetServerSessionContext() {
        return serverCache;
    }

    @Override
    protected SSLSessionContext engineGetClientSessionContext() {
        return clientCache;
    }

    public static final class TLS10Context extends SSLContextImpl {
        public TLS10Context() {
            super(ProtocolVersion.TLS10);
        }
    }

    public static final class TLS11Context extends SSLContextImpl {
        public TLS11Context() {
            super(ProtocolVersion.TLS11);
        }
    }

    public static final class TLS12Context extends SSLContextImpl {
        public TLS12Context() {
            super(ProtocolVersion.TLS12);
        }
    }

    private final class SocketFactory extends SSLSocketFactory {
        @Override
        public String[] getDefaultCipherSuites() {
            // Fresh params are built just to read their suite list, so the default and supported
            // lists are always equal.
            return newParams().suites.toStringArray();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return getDefaultCipherSuites();
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return new SSLSocketImpl(SSLContextImpl.this, host, new InetSocketAddress(host, port), null);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return new SSLSocketImpl(SSLContextImpl.this, host, new InetSocketAddress(host, port),
                    new InetSocketAddress(localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            // The textual address becomes the host name given to the socket, so the connection's
            // host is an IP string here.
            return new SSLSocketImpl(SSLContextImpl.this, host.getHostAddress(), new InetSocketAddress(host, port),
                    null);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
                throws IOException {
            return new SSLSocketImpl(SSLContextImpl.this, address.getHostAddress(),
                    new InetSocketAddress(address, port), new InetSocketAddress(localAddress, localPort));
        }

        // a socket over another connected one
        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            throw new SocketException("Layered sockets are not supported");
        }
    }
}
