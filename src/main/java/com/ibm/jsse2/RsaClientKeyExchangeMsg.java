/*
 * The RSA key exchange message from both sides. The client makes a 48-byte premaster secret that
 * starts with the offered version and encrypts it with the server's public key. The server
 * decrypts it and, if decryption fails or the result is not 48 bytes starting with that version,
 * uses a random secret of the same shape. Either way preMaster is set, and the message body is the
 * ciphertext with a 16-bit length.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLProtocolException;

// The client's RSA key exchange: the premaster secret encrypted with the server's key.
final class RsaClientKeyExchangeMsg extends HandshakeMessage {
    /**
     * PKCS #1 v1.5 padding, as RSA key exchange uses.
     */
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    SecretKey preMaster;

    private final byte[] encrypted;

    // clientVersion: the version offered in the ClientHello, which the premaster secret begins with
    RsaClientKeyExchangeMsg(ProtocolVersion version, ProtocolVersion clientVersion, SecureRandom random, PublicKey key)
            throws IOException {
        // 46 random bytes follow the two version bytes.
        byte[] secret = new byte[48];
        random.nextBytes(secret);
        secret[0] = clientVersion.major;
        secret[1] = clientVersion.minor;
        preMaster = new SecretKeySpec(secret, "TlsRsaPremasterSecret");
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The generator also supplies the padding bytes.
            cipher.init(Cipher.ENCRYPT_MODE, key, random);
            encrypted = cipher.doFinal(secret);
        } catch (GeneralSecurityException e) {
            throw (SSLProtocolException) new SSLProtocolException("Cannot encrypt the premaster secret").initCause(e);
        }
    }

    // as the server reads it; a secret that doesn't decrypt well is replaced by a random one (RFC 5246, 7.4.7.1)
    RsaClientKeyExchangeMsg(ProtocolVersion version, ProtocolVersion clientVersion, SecureRandom random,
            HandshakeInputStream input, int length, PrivateKey key) throws IOException {
        encrypted = input.getBytes16();
        // The fallback is made before decryption, whether or not it is used.
        byte[] fallback = new byte[48];
        random.nextBytes(fallback);
        fallback[0] = clientVersion.major;
        fallback[1] = clientVersion.minor;
        byte[] secret;
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key);
            secret = cipher.doFinal(encrypted);
        } catch (GeneralSecurityException e) {
            // No exception escapes; the handshake goes on with a secret the client does not share.
            secret = fallback;
        }
        // E.g. with TLS12 offered, 48 bytes starting 03 03 are kept and ones starting 03 01 are
        // replaced.
        if (secret.length != 48 || secret[0] != clientVersion.major || secret[1] != clientVersion.minor) {
            secret = fallback;
        }
        preMaster = new SecretKeySpec(secret, "TlsRsaPremasterSecret");
    }

    @Override
    byte messageType() {
        // 16 is the client_key_exchange type.
        return 16;
    }

    @Override
    int messageLength() {
        // E.g. a 2048-bit key gives 256 bytes of ciphertext, so 258.
        return 2 + encrypted.length;
    }

    @Override
    void sendBody(OutputStream out) throws IOException {
        putBytes16(out, encrypted);
    }
}
