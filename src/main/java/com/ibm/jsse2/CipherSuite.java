/*
 * Builds a fixed registry of cipher suites when the class loads, indexed by numeric id and by
 * name. Registration order is also the order of preference that availableSuites returns. Each
 * suite joins a key exchange, a bulk cipher whose availability is probed against the JCE once at
 * construction, a record MAC, and a PRF chosen from the MAC. The PRF produces the master secret
 * and key block for ConnectionState. Ids this code doesn't know become placeholder suites that are
 * never available, so a peer's list containing them still parses.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

// A cipher suite: key exchange, bulk cipher, record MAC and PRF.
final class CipherSuite {
    /**
     * LinkedHashMap keeps insertion order, which availableSuites relies on for preference.
     */
    private static final Map<Integer, CipherSuite> byId = new LinkedHashMap<>();

    private static final Map<String, CipherSuite> byName = new LinkedHashMap<>();

    static final BulkCipher NULL_BULK_CIPHER = new BulkCipher("NULL", 0, 0, false);

    private static final BulkCipher AES_128 = new BulkCipher("AES/CBC/NoPadding", 16, 16, true);

    private static final BulkCipher AES_256 = new BulkCipher("AES/CBC/NoPadding", 32, 16, true);

    private static final MacAlg M_NULL = new MacAlg("NULL", 0);

    private static final MacAlg M_SHA = new MacAlg("SHA-1", 20);

    private static final MacAlg M_SHA256 = new MacAlg("SHA-256", 32);

    private static final MacAlg M_SHA384 = new MacAlg("SHA-384", 48);

    // the signalling suite value of RFC 5746
    static final CipherSuite RENEGOTIATION_SCSV =
            add("TLS_EMPTY_RENEGOTIATION_INFO_SCSV", 0x00ff, null, NULL_BULK_CIPHER, M_NULL, false);

    static {
        // in order of preference
        add("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", 0xc024, KeyExchange.K_ECDHE_ECDSA, AES_256, M_SHA384, true);
        // All suites are AES in CBC mode; only the key exchange, key size and MAC vary.
        add("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", 0xc028, KeyExchange.K_ECDHE_RSA, AES_256, M_SHA384, true);
        add("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", 0xc023, KeyExchange.K_ECDHE_ECDSA, AES_128, M_SHA256, true);
        add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", 0xc027, KeyExchange.K_ECDHE_RSA, AES_128, M_SHA256, true);
        add("TLS_DHE_RSA_WITH_AES_256_CBC_SHA256", 0x006b, KeyExchange.K_DHE_RSA, AES_256, M_SHA256, true);
        add("TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", 0x0067, KeyExchange.K_DHE_RSA, AES_128, M_SHA256, true);
        // SHA-1 MAC suites pass false for tls12, so supports accepts them at any version, while
        // the SHA-256 and SHA-384 suites above need TLS12.
        add("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", 0xc00a, KeyExchange.K_ECDHE_ECDSA, AES_256, M_SHA, false);
        add("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", 0xc014, KeyExchange.K_ECDHE_RSA, AES_256, M_SHA, false);
        add("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", 0xc009, KeyExchange.K_ECDHE_ECDSA, AES_128, M_SHA, false);
        add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", 0xc013, KeyExchange.K_ECDHE_RSA, AES_128, M_SHA, false);
        add("TLS_DHE_RSA_WITH_AES_256_CBC_SHA", 0x0039, KeyExchange.K_DHE_RSA, AES_256, M_SHA, false);
        add("TLS_DHE_RSA_WITH_AES_128_CBC_SHA", 0x0033, KeyExchange.K_DHE_RSA, AES_128, M_SHA, false);
        // The RSA key exchange suites come after every ECDHE and DHE suite, so ephemeral key
        // exchange is preferred.
        add("TLS_RSA_WITH_AES_256_CBC_SHA256", 0x003d, KeyExchange.K_RSA, AES_256, M_SHA256, true);
        add("TLS_RSA_WITH_AES_128_CBC_SHA256", 0x003c, KeyExchange.K_RSA, AES_128, M_SHA256, true);
        add("TLS_RSA_WITH_AES_256_CBC_SHA", 0x0035, KeyExchange.K_RSA, AES_256, M_SHA, false);
        add("TLS_RSA_WITH_AES_128_CBC_SHA", 0x002f, KeyExchange.K_RSA, AES_128, M_SHA, false);
    }

    final String name;

    final int id;

    // null for the signalling suite
    final KeyExchange keyExchange;

    final BulkCipher cipher;

    // the record MAC
    final MacAlg hashAlg;

    final PRF prfAlg;

    final boolean exportable = false;

    // usable from TLS 1.2 only
    private final boolean tls12;

    private CipherSuite(String name, int id, KeyExchange keyExchange, BulkCipher cipher, MacAlg mac, boolean tls12) {
        this.name = name;
        this.id = id;
        this.keyExchange = keyExchange;
        this.cipher = cipher;
        this.hashAlg = mac;
        // The PRF follows the MAC: SHA-384 MAC suites get the SHA-384 PRF, and every other suite,
        // including the signalling and unknown ones, gets SHA-256.
        this.prfAlg = mac == M_SHA384 ? PRF.P_SHA384 : PRF.P_SHA256;
        this.tls12 = tls12;
    }

    /**
     * Registers the suite in both maps; a repeated id or name replaces the earlier value but keeps
     * its original place in iteration order.
     */
    private static CipherSuite add(String name, int id, KeyExchange keyExchange, BulkCipher cipher, MacAlg mac, boolean tls12) {
        CipherSuite suite = new CipherSuite(name, id, keyExchange, cipher, mac, tls12);
        byId.put(id, suite);
        byName.put(name, suite);
        return suite;
    }

    // the suite of this id; one this code doesn't know is never available
    static CipherSuite valueOf(int id) {
        CipherSuite suite = byId.get(id);
        // For an unknown id, a new placeholder is built on each call with a null key exchange, so
        // isAvailable is false. For example, 0x0a0b is named "Unknown 0x0a0b".
        return suite != null ? suite
                : new CipherSuite(String.format("Unknown 0x%04x", id), id, null, NULL_BULK_CIPHER, M_NULL, false);
    }

    static CipherSuite valueOf(String name) {
        CipherSuite suite = byName.get(name);
        // Unlike the id lookup, an unknown name throws instead of producing a placeholder.
        if (suite == null) {
            throw new IllegalArgumentException("Unsupported cipher suite: " + name);
        }
        return suite;
    }

    // every suite that can be used, in order of preference
    static Collection<CipherSuite> availableSuites() {
        Collection<CipherSuite> suites = new ArrayList<>();
        // Walks the suites in registration order and skips those the JCE can't run; the signalling
        // suite is always skipped because its key exchange is null.
        for (CipherSuite suite : byId.values()) {
            if (suite.isAvailable()) {
                suites.add(suite);
            }
        }
        return suites;
    }

    // whether the JCE can carry out this suite
    boolean isAvailable() {
        // A null key exchange, as in the signalling and unknown suites, is never available; EC
        // suites also need CryptoUtil's cached ECDH and EC key generation check.
        return keyExchange != null && cipher.allowed && (!keyExchange.ec || CryptoUtil.isEcAvailable());
    }

    boolean supports(ProtocolVersion version) {
        // Compares numeric version values. For example, a SHA-256 suite is rejected at any version
        // below TLS12, and a SHA-1 suite is accepted everywhere.
        return !tls12 || version.value >= ProtocolVersion.TLS12.value;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * The ec flag gates availability on CryptoUtil's EC check and makes CipherSuiteList.containsEC
     * true.
     */
    enum KeyExchange {
        K_RSA("RSA", false), K_RSA_FIPS("RSA", false), K_RSA_EXPORT("RSA_EXPORT", false),
        K_DH_ANON("DH_anon", false), K_DHE_DSS("DHE_DSS", false), K_DHE_RSA("DHE_RSA", false),
        K_DH_RSA("DH_RSA", false), K_DH_DSS("DH_DSS", false),
        K_ECDHE_ECDSA("ECDHE_ECDSA", true), K_ECDHE_RSA("ECDHE_RSA", true), K_ECDH_ANON("ECDH_anon", true),
        K_ECDH_ECDSA("ECDH_ECDSA", true), K_ECDH_RSA("ECDH_RSA", true),
        K_KRB5("KRB5", false), K_KRB5_EXPORT("KRB5_EXPORT", false);

        // the authentication type a trust manager is asked about
        final String name;

        final boolean ec;

        KeyExchange(String name, boolean ec) {
            this.name = name;
            this.ec = ec;
        }
    }

    /**
     * Describes a record cipher by its JCE transformation and by key and IV sizes in bytes;
     * ConnectionState cuts keys and IVs of these sizes from the key block.
     */
    static final class BulkCipher {
        final String transformation;

        final String algorithm;

        final int keySize;

        final int ivSize;

        final boolean blockCipher;

        // whether the JCE has this cipher at this key size
        final boolean allowed;

        BulkCipher(String transformation, int keySize, int ivSize, boolean blockCipher) {
            this.transformation = transformation;
            // The key algorithm is the text before the first slash, e.g. AES from
            // AES/CBC/NoPadding; for NULL it is the whole string.
            this.algorithm = transformation.split("/")[0];
            this.keySize = keySize;
            this.ivSize = ivSize;
            this.blockCipher = blockCipher;
            // A zero key size, as in the NULL cipher, counts as allowed without asking the JCE.
            this.allowed = keySize == 0 || isAllowed(transformation, keySize);
        }

        private static boolean isAllowed(String transformation, int keySize) {
            try {
                CryptoUtil.getCipher(transformation);
                // The JCE policy limit is in bits, so AES_256 needs a limit of at least 256;
                // failing to get the cipher at all also means not allowed.
                return Cipher.getMaxAllowedKeyLength(transformation) >= keySize * 8;
            } catch (GeneralSecurityException e) {
                return false;
            }
        }

        @Override
        public String toString() {
            // Prints the key size in bits, e.g. "AES/CBC/NoPadding 128".
            return transformation + " " + keySize * 8;
        }
    }

    static final class MacAlg {
        private final String name;

        /**
         * Length in bytes of each side's MAC key taken from the key block.
         */
        final int size;

        MacAlg(String name, int size) {
            this.name = name;
            this.size = size;
        }

        // the name of the MAC's hash
        String getName() {
            return name;
        }

        // a MAC of this algorithm under key
        Mac newMac(byte[] key) throws GeneralSecurityException {
            // The JCE name is the hash name without its hyphen, e.g. SHA-256 becomes HmacSHA256.
            Mac mac = Mac.getInstance("Hmac" + name.replace("-", ""));
            mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
            return mac;
        }
    }

    enum PRF {
        P_SHA256("SHA-256"), P_SHA384("SHA-384");

        private final String hashAlgorithm;

        PRF(String hashAlgorithm) {
            this.hashAlgorithm = hashAlgorithm;
        }

        String getHashAlgorithm() {
            return hashAlgorithm;
        }

        // the TLS pseudo-random function: this PRF's hash from TLS 1.2, MD5 and SHA-1 before
        byte[] compute(ProtocolVersion version, byte[] secret, String label, byte[] seed, int length) {
            // The PRF input is the ASCII label followed by the seed.
            byte[] labelSeed = join(label.getBytes(java.nio.charset.StandardCharsets.US_ASCII), seed);
            try {
                // From TLS12 on, a single P_hash runs with this PRF's own hash.
                if (version.value >= ProtocolVersion.TLS12.value) {
                    return expand("Hmac" + hashAlgorithm.replace("-", ""), secret, labelSeed, length);
                }
                // Before TLS12 the secret splits into halves that share the middle byte when the
                // length is odd. For 48 bytes the halves are bytes 0-23 and 24-47; for 5 bytes
                // they are 0-2 and 2-4. The MD5 and SHA-1 expansions are then XORed byte by byte.
                int half = (secret.length + 1) / 2;
                byte[] md5 = expand("HmacMD5", Arrays.copyOfRange(secret, 0, half), labelSeed, length);
                byte[] sha = expand("HmacSHA1", Arrays.copyOfRange(secret, secret.length - half, secret.length),
                        labelSeed, length);
                for (int i = 0; i < length; i++) {
                    md5[i] ^= sha[i];
                }
                return md5;
            } catch (GeneralSecurityException e) {
                // A missing HMAC algorithm becomes an unchecked exception, so callers such as
                // deriveKeys handle no checked exception here.
                throw new IllegalStateException(e);
            }
        }

        // P_hash of RFC 5246, section 5
        private static byte[] expand(String algorithm, byte[] secret, byte[] seed, int length)
                throws InvalidKeyException, java.security.NoSuchAlgorithmException {
            Mac mac = Mac.getInstance(algorithm);
            // SecretKeySpec rejects an empty key array, so an empty secret is replaced by a
            // one-byte array.
            mac.init(new SecretKeySpec(secret.length == 0 ? new byte[1] : secret, algorithm));
            byte[] output = new byte[length];
            byte[] a = seed;
            // Each round computes A(i) = HMAC(A(i-1)), with A(0) the seed, and then outputs
            // HMAC(A(i) + seed), relying on doFinal resetting the Mac. The last block is cut to
            // fit; for example, 104 bytes from SHA-256 take four rounds, the last giving 8 bytes.
            for (int done = 0; done < length; ) {
                a = mac.doFinal(a);
                mac.update(a);
                byte[] block = mac.doFinal(seed);
                int count = Math.min(block.length, length - done);
                System.arraycopy(block, 0, output, done, count);
                done += count;
            }
            return output;
        }
    }

    /**
     * Returns a new array holding first followed by second; neither input is changed.
     */
    static byte[] join(byte[] first, byte[] second) {
        byte[] joined = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }
}
