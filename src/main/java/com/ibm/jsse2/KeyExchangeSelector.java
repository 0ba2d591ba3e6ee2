/*
 * Keeps a fixed preference table of signature and hash pairs and works with lists of them as they
 * appear on the wire. read decodes the peer's pairs, getSupportedAlgorithms keeps the ones in the
 * table that the constraints permit, getPreferableAlgorithm picks the first one usable with a
 * key's algorithm, and encode writes pairs back. The hash and signature codes double as indexes
 * into HASHES and SIGNATURES.
 */
package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmConstraints;
import com.ibm.security.util.CryptoPrimitive;

import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLProtocolException;

// A TLS 1.2 signature and hash algorithm pair, as signature_algorithms lists it.
final class KeyExchangeSelector {
    /**
     * Indexed by the wire hash code; index 0 has no name.
     */
    private static final String[] HASHES = {null, "MD5", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512"};

    private static final String[] SIGNATURES = {null, "RSA", "DSA", "ECDSA"};

    // the pairs supported, in order of preference
    private static final List<KeyExchangeSelector> supported = new ArrayList<>();

    static {
        // Yields, in order, SHA512withRSA, SHA512withECDSA, SHA384withRSA, SHA384withECDSA,
        // SHA256withRSA, SHA256withECDSA, then RSA, DSA and ECDSA for SHA224 and SHA1; DSA only
        // with hash codes up to 4, and MD5 never.
        for (int hash = 6; hash >= 2; hash--) {
            for (int signature = 1; signature <= 3; signature++) {
                if (signature != 2 || hash <= 4) {
                    supported.add(new KeyExchangeSelector(hash, signature));
                }
            }
        }
    }

    /**
     * A wire code, 0 to 255 when read.
     */
    final int hash;

    final int signature;

    private KeyExchangeSelector(int hash, int signature) {
        this.hash = hash;
        this.signature = signature;
    }

    /**
     * Returns the table's instance for a known pair, else a new one; equals compares values, so
     * both kinds behave the same.
     */
    static KeyExchangeSelector valueOf(int hash, int signature) {
        for (KeyExchangeSelector algorithm : supported) {
            if (algorithm.hash == hash && algorithm.signature == signature) {
                return algorithm;
            }
        }
        return new KeyExchangeSelector(hash, signature);
    }

    // e.g. SHA256withRSA; null for a pair this code doesn't know
    String getAlgorithmName() {
        // Null when either code is 0 or beyond its array, e.g. hash 8.
        if (hash >= HASHES.length || signature >= SIGNATURES.length || hash == 0 || signature == 0) {
            return null;
        }
        return HASHES[hash] + "with" + SIGNATURES[signature];
    }

    // the supported pairs the constraints permit
    static Collection<KeyExchangeSelector> getSupportedAlgorithms(AlgorithmConstraints constraints) {
        return getSupportedAlgorithms(constraints, supported);
    }

    // the pairs of algorithms that are supported and permitted
    static Collection<KeyExchangeSelector> getSupportedAlgorithms(AlgorithmConstraints constraints,
            Collection<KeyExchangeSelector> algorithms) {
        Collection<KeyExchangeSelector> permitted = new ArrayList<>();
        for (KeyExchangeSelector algorithm : algorithms) {
            // Keeps the input's order, e.g. the peer's preference; pairs outside the table never
            // reach the constraints.
            if (supported.contains(algorithm) && constraints.permits(
                    EnumSet.of(CryptoPrimitive.SIGNATURE), algorithm.getAlgorithmName(), null)) {
                permitted.add(algorithm);
            }
        }
        return permitted;
    }

    // the first of the algorithms that signs with a key of keyAlgorithm
    static KeyExchangeSelector getPreferableAlgorithm(Collection<KeyExchangeSelector> algorithms, String keyAlgorithm,
            PrivateKey key) {
        // A key algorithm of "EC" matches ECDSA pairs; other names must equal a signature name,
        // ignoring case.
        String wanted = "EC".equalsIgnoreCase(keyAlgorithm) ? "ECDSA" : keyAlgorithm;
        for (KeyExchangeSelector algorithm : algorithms) {
            // The name check stops a signature code with no entry from indexing SIGNATURES.
            if (algorithm.getAlgorithmName() != null && SIGNATURES[algorithm.signature].equalsIgnoreCase(wanted)) {
                return algorithm;
            }
        }
        return null;
    }

    // the standard name of the algorithm's hash, e.g. SHA-256
    static String getHashAlgorithmName(KeyExchangeSelector algorithm) {
        // E.g. SHA256 gives SHA-256 and SHA1 gives SHA-1; MD5 stays as it is. The hash code must
        // be 1 to 6.
        String name = HASHES[algorithm.hash];
        return name.equals("MD5") ? name : "SHA-" + name.substring(3);
    }

    static Set<String> getHashAlgorithmNames(Collection<KeyExchangeSelector> algorithms) {
        // Keeps first-seen order and drops duplicates, e.g. SHA256withRSA and SHA256withECDSA
        // yield one SHA-256.
        Set<String> names = new LinkedHashSet<>();
        for (KeyExchangeSelector algorithm : algorithms) {
            names.add(getHashAlgorithmName(algorithm));
        }
        return names;
    }

    static Collection<KeyExchangeSelector> read(HandshakeInputStream input) throws IOException {
        // The pairs come as one 16-bit-length byte list; an odd count can't form pairs.
        byte[] pairs = input.getBytes16();
        if (pairs.length % 2 != 0) {
            throw new SSLProtocolException("Invalid signature algorithm list");
        }
        Collection<KeyExchangeSelector> algorithms = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) {
            // Masking turns signed bytes into 0 to 255.
            algorithms.add(valueOf(pairs[i] & 0xff, pairs[i + 1] & 0xff));
        }
        return algorithms;
    }

    static byte[] encode(Collection<KeyExchangeSelector> algorithms) {
        // Writes no length prefix; the caller adds one.
        byte[] pairs = new byte[algorithms.size() * 2];
        int i = 0;
        for (KeyExchangeSelector algorithm : algorithms) {
            pairs[i++] = (byte) algorithm.hash;
            pairs[i++] = (byte) algorithm.signature;
        }
        return pairs;
    }

    void send(OutputStream out) throws IOException {
        // OutputStream.write keeps only the low 8 bits of each code.
        out.write(hash);
        out.write(signature);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof KeyExchangeSelector && ((KeyExchangeSelector) other).hash == hash
                && ((KeyExchangeSelector) other).signature == signature;
    }

    @Override
    public int hashCode() {
        // Agrees with equals and is distinct for all codes 0 to 255.
        return hash << 8 | signature;
    }

    @Override
    public String toString() {
        return String.valueOf(getAlgorithmName());
    }
}
