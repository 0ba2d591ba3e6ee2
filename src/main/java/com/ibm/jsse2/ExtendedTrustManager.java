/*
 * Wraps any X509TrustManager as an X509ExtendedTrustManager. The plain checks pass straight
 * through. The socket and engine forms pass the connection on when the wrapped manager is
 * extended, and otherwise fall back to the plain checks. For server certificates on that fallback
 * path, a requested endpoint identification can't be done by the plain manager, so the check fails
 * rather than skipping it.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

// The trust manager the handshakers use: the application's, or the JDK's default one.
final class ExtendedTrustManager extends X509ExtendedTrustManager {
    private final X509TrustManager trustManager;

    ExtendedTrustManager(X509TrustManager trustManager) {
        this.trustManager = trustManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }

    // an extended trust manager checks the connection's parameters too, such as its
    // endpoint identification; a plain one the certificates alone, so a server's
    // certificates are refused when an endpoint identification is asked for
    private static void refuseIdentification(SSLParameters parameters) throws CertificateException {
        String algorithm = parameters.getEndpointIdentificationAlgorithm();
        if (algorithm != null && !algorithm.isEmpty()) {
            throw new CertificateException("A plain X509TrustManager can't check the endpoint identification");
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        // An extended manager gets the socket, so it can use the connection's parameters; a plain
        // one sees the certificates only.
        if (trustManager instanceof X509ExtendedTrustManager) {
            ((X509ExtendedTrustManager) trustManager).checkClientTrusted(chain, authType, socket);
        } else {
            checkClientTrusted(chain, authType);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        if (trustManager instanceof X509ExtendedTrustManager) {
            ((X509ExtendedTrustManager) trustManager).checkServerTrusted(chain, authType, socket);
        } else {
            // Parameters can be read only from an SSLSocket; any other socket, or null, goes
            // straight to the plain check.
            if (socket instanceof SSLSocket) {
                refuseIdentification(((SSLSocket) socket).getSSLParameters());
            }
            // Reached only when no endpoint identification was asked for.
            checkServerTrusted(chain, authType);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
        if (trustManager instanceof X509ExtendedTrustManager) {
            ((X509ExtendedTrustManager) trustManager).checkClientTrusted(chain, authType, engine);
        } else {
            checkClientTrusted(chain, authType);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
        if (trustManager instanceof X509ExtendedTrustManager) {
            ((X509ExtendedTrustManager) trustManager).checkServerTrusted(chain, authType, engine);
        } else {
            // With a null engine there are no parameters to consult, so only the plain check runs.
            if (engine != null) {
                refuseIdentification(engine.getSSLParameters());
            }
            checkServerTrusted(chain, authType);
        }
    }
}
