/*
 * Wraps the JCE lookups the provider relies on, turning checked failures into false, null or an
 * unchecked exception as each caller needs. EC support is probed once when the class loads and
 * cached. Named-curve parameters are looked up on every call. encodePoint and decodePoint convert
 * between ECPoint and the curve's fixed-length uncompressed encoding.
 */
package com.ibm.jsse2;

import com.ibm.security.util.KeyUtil;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;

// The JCE services the provider uses.
final class CryptoUtil {
    /**
     * Computed once in a static final field, so a provider added after class load does not change
     * it.
     */
    private static final boolean ecAvailable = ecAvailable();

    static Cipher getCipher(String transformation) throws NoSuchAlgorithmException {
        try {
            return Cipher.getInstance(transformation);
        } catch (NoSuchPaddingException e) {
            // Rethrown as NoSuchAlgorithmException so callers catch one type; BulkCipher.isAllowed
            // treats either failure as not allowed.
            throw new NoSuchAlgorithmException(e);
        }
    }

    static SecureRandom getSecureRandom() {
        return new SecureRandom();
    }

    // the digest that identifies a peer's certificate from one handshake to the next
    static MessageDigest getFingerprintDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static int getKeySize(PublicKey key) {
        return KeyUtil.getKeySize(key);
    }

    static boolean isEcAvailable() {
        return ecAvailable;
    }

    private static boolean ecAvailable() {
        try {
            // Both ECDH key agreement and EC key pair generation must exist for EC suites to be
            // available.
            KeyAgreement.getInstance("ECDH");
            KeyPairGenerator.getInstance("EC");
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    static boolean isCurveAvailable(String name) {
        return getECParameterSpec(name) != null;
    }

    // the parameters of a named curve, or null where the JCE doesn't know it
    static ECParameterSpec getECParameterSpec(String name) {
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec(name));
            return parameters.getParameterSpec(ECParameterSpec.class);
        } catch (GeneralSecurityException e) {
            // Any failure, including an unknown curve name, gives null, which isCurveAvailable
            // turns into false.
            return null;
        }
    }

    // the uncompressed encoding of a point
    static byte[] encodePoint(ECPoint point, EllipticCurve curve) {
        // Field size in bytes, rounded up: 256 bits give 32, and 521 give 66, for an encoding of 1
        // + 2*66 = 133 bytes.
        int size = (curve.getField().getFieldSize() + 7) / 8;
        byte[] encoded = new byte[1 + 2 * size];
        encoded[0] = 4;
        // toByteArray may add a leading sign byte; trimming it lets each coordinate be
        // right-aligned in its slot, leaving leading zeroes before shorter values.
        byte[] x = trimZeroes(point.getAffineX().toByteArray());
        byte[] y = trimZeroes(point.getAffineY().toByteArray());
        System.arraycopy(x, 0, encoded, 1 + size - x.length, x.length);
        System.arraycopy(y, 0, encoded, encoded.length - y.length, y.length);
        return encoded;
    }

    static ECPoint decodePoint(byte[] encoded, EllipticCurve curve) throws java.io.IOException {
        int size = (curve.getField().getFieldSize() + 7) / 8;
        // Only the uncompressed form of exactly the curve's length is accepted, and both
        // coordinates are read as unsigned.
        if (encoded.length != 1 + 2 * size || encoded[0] != 4) {
            throw new java.io.IOException("Only uncompressed points are supported");
        }
        return new ECPoint(new BigInteger(1, Arrays.copyOfRange(encoded, 1, 1 + size)),
                new BigInteger(1, Arrays.copyOfRange(encoded, 1 + size, encoded.length)));
    }

    // the bytes of a number without leading zero bytes, as TLS sends them
    static byte[] trimZeroes(byte[] bytes) {
        int start = 0;
        // Stops one byte short of the end so a zero keeps one byte: {0,0} becomes {0}, and {0,1,2}
        // becomes {1,2}.
        while (start < bytes.length - 1 && bytes[start] == 0) {
            start++;
        }
        return Arrays.copyOfRange(bytes, start, bytes.length);
    }
}
