/*
 * Holds the private and public key one side uses for ECDH: either ephemeral on a curve or named
 * curve, or fixed from a certificate and its private key. getAgreedSecret takes the peer's key, or
 * its encoded point decoded on this side's curve, and makes a TLS premaster secret key from it. A
 * failure to make keys becomes IllegalArgumentException; a failure to agree becomes
 * SSLHandshakeException.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPublicKeySpec;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLHandshakeException;

// One side's ECDH key pair, and the secret it agrees on with the peer.
final class EcdhKeyAgreement {
    private final PrivateKey privateKey;

    private final ECPublicKey publicKey;

    // an ephemeral key pair on the curve of params
    EcdhKeyAgreement(ECParameterSpec params, SecureRandom random) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(params, random);
            KeyPair pair = generator.generateKeyPair();
            this.privateKey = pair.getPrivate();
            this.publicKey = (ECPublicKey) pair.getPublic();
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Cannot make an EC key pair", e);
        }
    }

    // an ephemeral key pair on a named curve
    EcdhKeyAgreement(int curveId, SecureRandom random) {
        this(EcCurveSelector.getCurveSpec(curveId), random);
    }

    // a fixed key pair, from a certificate and its private key
    EcdhKeyAgreement(PrivateKey privateKey, PublicKey publicKey) {
        this.privateKey = privateKey;
        this.publicKey = (ECPublicKey) publicKey;
    }

    ECPublicKey getPublicKey() {
        return publicKey;
    }

    SecretKey getAgreedSecret(PublicKey peerPublicKey) throws IOException {
        try {
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(privateKey);
            agreement.doPhase(peerPublicKey, true);
            // The raw shared value is kept as it comes, with no trimming, unlike the
            // Diffie-Hellman secret.
            return new SecretKeySpec(agreement.generateSecret(), "TlsPremasterSecret");
        } catch (GeneralSecurityException e) {
            throw (IOException) new SSLHandshakeException("Cannot agree on a secret").initCause(e);
        }
    }

    // the secret agreed with the peer's encoded point
    SecretKey getAgreedSecret(byte[] peerEncodedPoint) throws IOException {
        // The peer's point is decoded on this side's own curve, so both keys must be on the same
        // curve.
        ECParameterSpec params = publicKey.getParams();
        try {
            // Errors in decoding the point or building the key are reported as an invalid point,
            // with the cause kept.
            return getAgreedSecret(KeyFactory.getInstance("EC").generatePublic(
                    new ECPublicKeySpec(CryptoUtil.decodePoint(peerEncodedPoint, params.getCurve()), params)));
        } catch (GeneralSecurityException e) {
            throw (IOException) new SSLHandshakeException("Invalid EC point").initCause(e);
        }
    }
}
