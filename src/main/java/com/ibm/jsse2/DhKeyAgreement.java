/*
 * Makes one side's Diffie-Hellman key pair, either on a group given by modulus and base or on one
 * the JCE picks for a key size, and keeps that group for later. The public value goes into key
 * exchange messages. checkConstraints vets the peer's value, and getAgreedSecret turns it into a
 * TLS premaster secret key. A failure to make a pair surfaces as IllegalArgumentException; a
 * failure during agreement surfaces as SSLHandshakeException.
 */
package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmConstraints;
import com.ibm.security.util.CryptoPrimitive;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.EnumSet;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLHandshakeException;

// One side's ephemeral Diffie-Hellman key pair, and the secret it agrees on with the peer.
final class DhKeyAgreement {
    private final KeyPair keyPair;

    private final DHParameterSpec params;

    /**
     * For a group fixed from outside, such as parameters the peer announced.
     */
    DhKeyAgreement(BigInteger modulus, BigInteger base, SecureRandom random) {
        this(new DHParameterSpec(modulus, base), random);
    }

    // a key pair on the JCE's group of keySize bits
    DhKeyAgreement(int keySize, SecureRandom random) {
        this(generate(keySize, random));
    }

    /**
     * The pair is generated on exactly params, which are then kept as given.
     */
    private DhKeyAgreement(DHParameterSpec params, SecureRandom random) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
            generator.initialize(params, random);
            this.keyPair = generator.generateKeyPair();
            this.params = params;
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Cannot make a Diffie-Hellman key pair", e);
        }
    }

    /**
     * The group is read back from the generated public key, because the JCE chose it.
     */
    private DhKeyAgreement(KeyPair keyPair) {
        this.keyPair = keyPair;
        this.params = ((DHPublicKey) keyPair.getPublic()).getParams();
    }

    private static KeyPair generate(int keySize, SecureRandom random) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
            generator.initialize(keySize, random);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Cannot make a Diffie-Hellman key pair", e);
        }
    }

    BigInteger getModulus() {
        return params.getP();
    }

    BigInteger getBase() {
        return params.getG();
    }

    BigInteger getPublicValue() {
        return ((DHPublicKey) keyPair.getPublic()).getY();
    }

    // the premaster secret: the agreed value without leading zero bytes
    SecretKey getAgreedSecret(BigInteger peerPublicValue, boolean keyIsValidated) throws IOException {
        try {
            KeyAgreement agreement = KeyAgreement.getInstance("DH");
            agreement.init(keyPair.getPrivate());
            // The peer's value is made into a public key on this side's own group, so it must
            // belong to the same modulus and base.
            agreement.doPhase(peerKey(peerPublicValue), true);
            // trimZeroes is applied to the raw agreed value before it is wrapped as a
            // TlsPremasterSecret key.
            return new SecretKeySpec(CryptoUtil.trimZeroes(agreement.generateSecret()), "TlsPremasterSecret");
        } catch (GeneralSecurityException e) {
            // initCause returns Throwable, so the cast restores the exception type for the throw.
            throw (IOException) new SSLHandshakeException("Cannot agree on a secret").initCause(e);
        }
    }

    private PublicKey peerKey(BigInteger value) throws GeneralSecurityException {
        return KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(value, params.getP(), params.getG()));
    }

    // checks the peer's public value, and its group against the constraints
    void checkConstraints(AlgorithmConstraints constraints, BigInteger peerPublicValue) throws SSLHandshakeException {
        BigInteger p = params.getP();
        // Values of 1 or less, and of p−1 or more, are refused before any other work: with p = 23
        // only 2 to 21 pass.
        if (peerPublicValue.compareTo(BigInteger.ONE) <= 0 || peerPublicValue.compareTo(p.subtract(BigInteger.ONE)) >= 0) {
            throw new SSLHandshakeException("Invalid Diffie-Hellman public value");
        }
        try {
            // The peer's value is checked as a key-agreement public key on this side's group, so
            // the constraints can judge the key and its size.
            if (!constraints.permits(EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), peerKey(peerPublicValue))) {
                throw new SSLHandshakeException("Diffie-Hellman key does not comply with the algorithm constraints");
            }
        } catch (GeneralSecurityException e) {
            // A failure to build that key is reported as a handshake failure, keeping its message
            // and cause.
            throw (SSLHandshakeException) new SSLHandshakeException(e.getMessage()).initCause(e);
        }
    }
}
