/*
 * Each handshake message knows its type, its body length and how to write its body. send writes
 * the 4-byte header and then the body, and the reading constructors parse a body from a
 * HandshakeInputStream. The put helpers write big-endian integers and length-prefixed vectors for
 * the subclasses. The ServerKeyExchange subclasses share the code that signs and checks the two
 * hello randoms followed by the parameter bytes. Messages keep a ProtocolVersion where TLS 1.2
 * changes the wire form, chiefly the signature-algorithm pair placed before a signature.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

// A handshake message, and the messages both sides send.
abstract class HandshakeMessage {
    abstract byte messageType();

    // the length of the message body
    abstract int messageLength();

    abstract void sendBody(OutputStream out) throws IOException;

    /**
     * The header comes first: one type byte, then the body length in 3 bytes. messageLength must
     * therefore equal exactly the bytes sendBody writes, or every later message is misframed.
     */
    void send(OutputStream out) throws IOException {
        out.write(messageType());
        putInt24(out, messageLength());
        sendBody(out);
    }

    void print(PrintStream out) throws IOException {
        out.println("*** " + getClass().getSimpleName() + ", length = " + messageLength());
    }

    static void putInt16(OutputStream out, int value) throws IOException {
        // OutputStream.write(int) keeps the low 8 bits, so 0x1234 goes out as 0x12 then 0x34;
        // putInt24 puts the top byte in front in the same way.
        out.write(value >> 8);
        out.write(value);
    }

    static void putInt24(OutputStream out, int value) throws IOException {
        out.write(value >> 16);
        putInt16(out, value);
    }

    static void putBytes8(OutputStream out, byte[] bytes) throws IOException {
        // The length takes a single byte and only its low 8 bits are written, so such vectors must
        // be at most 255 bytes.
        out.write(bytes.length);
        out.write(bytes);
    }

    static void putBytes16(OutputStream out, byte[] bytes) throws IOException {
        putInt16(out, bytes.length);
        out.write(bytes);
    }

    static void putBytes24(OutputStream out, byte[] bytes) throws IOException {
        putInt24(out, bytes.length);
        out.write(bytes);
    }

    static final class HelloRequest extends HandshakeMessage {
        HelloRequest() {
        }

        HelloRequest(HandshakeInputStream input) throws IOException {
        }

        @Override
        byte messageType() {
            return 0;
        }

        @Override
        int messageLength() {
            return 0;
        }

        @Override
        void sendBody(OutputStream out) {
        }
    }

    /**
     * The client's opening message. Its fields are package-visible so the handshaker can set or
     * read them directly. Only the null compression method is offered unless a received hello
     * supplies its own list.
     */
    static final class ClientHello extends HandshakeMessage {
        ProtocolVersion protocolVersion;

        RandomCookie random;

        SessionId sessionId;

        CipherSuiteList cipherSuites;

        private byte[] compressionMethods = {0};

        HelloExtensions extensions = new HelloExtensions();

        ClientHello(SecureRandom random, ProtocolVersion version, SessionId id, CipherSuiteList suites) {
            this.protocolVersion = version;
            this.random = new RandomCookie(random);
            this.sessionId = id;
            this.cipherSuites = suites;
        }

        ClientHello(HandshakeInputStream input, int length) throws IOException {
            // available() before and after the fixed fields gives the bytes consumed. Extensions
            // are parsed only when the stated body length goes beyond those fields, since a hello
            // may end after the compression methods.
            int start = input.available();
            protocolVersion = ProtocolVersion.valueOf(input.getInt16());
            random = new RandomCookie(input);
            sessionId = new SessionId(input.getBytes8());
            cipherSuites = new CipherSuiteList(input);
            compressionMethods = input.getBytes8();
            if (start - input.available() < length) {
                extensions = new HelloExtensions(input);
            }
        }

        void addSignatureAlgorithmsExtension(Collection<KeyExchangeSelector> algorithms) {
            extensions.add(new SupportedGroupsExt(algorithms));
        }

        void addSessionTicketExtension() {
            extensions.add(new SessionTicketMessage());
        }

        // server_name with one host_name entry
        void addServerNameExtension(String hostname) {
            // The data is a 2-byte list length (name plus 3), a type byte left at zero for
            // host_name, a 2-byte name length and the ASCII name. For a 4-byte name that is 00 07
            // 00 00 04 followed by the name, 9 bytes in all.
            byte[] name = hostname.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            byte[] data = new byte[5 + name.length];
            data[0] = (byte) ((name.length + 3) >> 8);
            data[1] = (byte) (name.length + 3);
            data[3] = (byte) (name.length >> 8);
            data[4] = (byte) name.length;
            System.arraycopy(name, 0, data, 5, name.length);
            extensions.add(new HelloExtensions.Raw(ExtensionType.EXT_SERVER_NAME, data));
        }

        @Override
        byte messageType() {
            return 1;
        }

        @Override
        int messageLength() {
            // 2 for the version, 32 for the random, the session id with its 1-byte length, the
            // suites at 2 bytes each with a 2-byte length, the methods with a 1-byte length, then
            // the extensions. With an empty session id, 10 suites and one method that is
            // 2+32+1+0+2+20+1+1 = 59 bytes before the extensions.
            return 2 + 32 + 1 + sessionId.length() + 2 + cipherSuites.size() * 2 + 1 + compressionMethods.length
                    + extensions.length();
        }

        @Override
        void sendBody(OutputStream out) throws IOException {
            putInt16(out, protocolVersion.value);
            out.write(random.randomBytes);
            putBytes8(out, sessionId.getId());
            cipherSuites.send(out);
            putBytes8(out, compressionMethods);
            extensions.send(out);
        }
    }

    /**
     * The server's choice of version, session, suite and compression. The no-argument form leaves
     * every field for the handshaker to fill before the message is sent.
     */
    static final class ServerHello extends HandshakeMessage {
        ProtocolVersion protocolVersion;

        RandomCookie random;

        SessionId sessionId;

        CipherSuite cipherSuite;

        byte compressionMethod;

        HelloExtensions extensions = new HelloExtensions();

        ServerHello() {
        }

        ServerHello(HandshakeInputStream input, int length) throws IOException {
            int start = input.available();
            protocolVersion = ProtocolVersion.valueOf(input.getInt16());
            random = new RandomCookie(input);
            sessionId = new SessionId(input.getBytes8());
            cipherSuite = CipherSuite.valueOf(input.getInt16());
            compressionMethod = (byte) input.getInt8();
            // As in ClientHello, the extension block is read only when the body length says bytes
            // remain after the compression method.
            if (start - input.available() < length) {
                extensions = new HelloExtensions(input);
            }
        }

        @Override
        byte messageType() {
            return 2;
        }

        @Override
        int messageLength() {
            // Like ClientHello's length, but with one suite (2 bytes) and one compression byte,
            // neither of them length-prefixed.
            return 2 + 32 + 1 + sessionId.length() + 2 + 1 + extensions.length();
        }

        @Override
        void sendBody(OutputStream out) throws IOException {
            putInt16(out, protocolVersion.value);
            out.write(random.randomBytes);
            putBytes8(out, sessionId.getId());
            putInt16(out, cipherSuite.id);
            out.write(compressionMethod);
            extensions.send(out);
        }
    }

    /**
     * A certificate chain, kept both as certificates and as their encoded bytes; the bytes are
     * what gets counted and sent, so nothing is encoded again at send time.
     */
    static final class CertificateMsg extends HandshakeMessage {
        private final X509Certificate[] chain;

        private final List<byte[]> encoded = new ArrayList<>();

        /**
         * Every certificate is encoded up front, and a failure to encode surfaces here as
         * IllegalArgumentException.
         */
        CertificateMsg(X509Certificate[] chain) {
            this.chain = chain;
            try {
                for (X509Certificate certificate : chain) {
                    encoded.add(certificate.getEncoded());
                }
            } catch (CertificateException e) {
                throw new IllegalArgumentException(e);
            }
        }

        CertificateMsg(HandshakeInputStream input) throws IOException {
            // The 3-byte list length is counted down by each entry's 3-byte length and bytes, and
            // the loop ends once it reaches zero or below. An entry longer than the bytes left
            // fails in getBytes24.
            int length = input.getInt24();
            List<X509Certificate> certificates = new ArrayList<>();
            try {
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                while (length > 0) {
                    byte[] certificate = input.getBytes24();
                    length -= 3 + certificate.length;
                    encoded.add(certificate);
                    // Each entry is parsed as one X.509 certificate, in received order; a parse
                    // failure becomes SSLProtocolException with the cause attached.
                    certificates.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certificate)));
                }
            } catch (CertificateException e) {
                throw (SSLProtocolException) new SSLProtocolException(e.getMessage()).initCause(e);
            }
            chain = certificates.toArray(new X509Certificate[0]);
        }

        X509Certificate[] getCertificateChain() {
            return chain.clone();
        }

        @Override
        byte messageType() {
            return 11;
        }

        @Override
        int messageLength() {
            // 3 bytes for the list length, then 3 plus the size of each entry: certificates of
            // 1000 and 800 bytes give 3 + 1003 + 803 = 1809.
            int length = 3;
            for (byte[] certificate : encoded) {
                length += 3 + certificate.length;
            }
            return length;
        }

        @Override
        void sendBody(OutputStream out) throws IOException {
            // The list length leaves out its own 3 bytes, so in that example 1806 is written.
            putInt24(out, messageLength() - 3);
            for (byte[] certificate : encoded) {
                putBytes24(out, certificate);
            }
        }
    }

    /**
     * Asks the client for a certificate. It lists the certificate types, from TLS 1.2 the
     * signature algorithms, and the encoded subject names of acceptable issuers.
     */
    static final class CertificateRequest extends HandshakeMessage {
        // the certificate types asked for: 1 RSA, 2 DSS, 64 ECDSA
        byte[] types;

        private final Collection<KeyExchangeSelector> algorithms;

        private final List<byte[]> authorities = new ArrayList<>();

        private final ProtocolVersion version;

        CertificateRequest(X509Certificate[] issuers, CipherSuite.KeyExchange keyExchange,
                Collection<KeyExchangeSelector> algorithms, ProtocolVersion version) {
            // ECDSA (64) is offered only when CryptoUtil reports EC support.
            this.types = CryptoUtil.isEcAvailable() ? new byte[] {1, 2, 64} : new byte[] {1, 2};
            this.algorithms = algorithms;
            this.version = version;
            for (X509Certificate issuer : issuers) {
                // Each issuer adds its subject name in encoded form; on the reading side
                // getAuthorities decodes them again.
                authorities.add(issuer.getSubjectX500Principal().getEncoded());
            }
        }

        CertificateRequest(HandshakeInputStream input, ProtocolVersion version) throws IOException {
            this.version = version;
            types = input.getBytes8();
            // Only TLS 1.2 and later carry the signature-algorithm list; for earlier versions
            // getSignatureAlgorithms gives null.
            algorithms = version.value >= ProtocolVersion.TLS12.value ? KeyExchangeSelector.read(input) : null;
            int length = input.getInt16();
            // The same counting as the certificate list, with 2-byte lengths: each name's length
            // and bytes are subtracted until nothing remains.
            while (length > 0) {
                byte[] authority = input.getBytes16();
                length -= 2 + authority.length;
                authorities.add(authority);
            }
        }

        Collection<KeyExchangeSelector> getSignatureAlgorithms() {
            return algorithms;
        }

        X500Principal[] getAuthorities() throws IOException {
            X500Principal[] principals = new X500Principal[authorities.size()];
            for (int i = 0; i < principals.length; i++) {
                try {
                    // A name that doesn't decode fails the whole request with SSLProtocolException
                    // rather than being skipped.
                    principals[i] = new X500Principal(authorities.get(i));
                } catch (IllegalArgumentException e) {
                    throw new SSLProtocolException(e.getMessage());
                }
            }
            return principals;
        }

        @Override
        byte messageType() {
            return 13;
        }

        @Override
        int messageLength() {
            // 1 length byte plus the types, 2 for the names' total, from TLS 1.2 another 2 plus 2
            // per algorithm, and 2 plus each name. For example, 3 types, 4 algorithms and one
            // 50-byte name give 1 + 3 + 2 + (2 + 8) + (2 + 50) = 68.
            int length = 1 + types.length + 2;
            if (version.value >= ProtocolVersion.TLS12.value) {
                length += 2 + 2 * algorithms.size();
            }
            for (byte[] authority : authorities) {
                length += 2 + authority.length;
            }
            return length;
        }

        @Override
        void sendBody(OutputStream out) throws IOException {
            putBytes8(out, types);
            if (version.value >= ProtocolVersion.TLS12.value) {
                putBytes16(out, KeyExchangeSelector.encode(algorithms));
            }
            // The names' total is counted again here to match what messageLength added; the 2-byte
            // prefix covers every name together with its own length.
            int length = 0;
            for (byte[] authority : authorities) {
                length += 2 + authority.length;
            }
            putInt16(out, length);
            for (byte[] authority : authorities) {
                putBytes16(out, authority);
            }
        }
    }

    /**
     * The client's proof that it holds its certificate's private key: a signature over the
     * handshake messages sent and received so far.
     */
    static final class CertificateVerify extends HandshakeMessage {
        private final ProtocolVersion version;

        // from TLS 1.2
        private KeyExchangeSelector algorithm;

        private final byte[] signature;

        CertificateVerify(ProtocolVersion version, HandshakeHash hash, PrivateKey key, SecretKey masterSecret,
                SecureRandom random, KeyExchangeSelector algorithm) throws GeneralSecurityException {
            this.version = version;
            this.algorithm = algorithm;
            Signature signer = newSignature(version, algorithm, key.getAlgorithm());
            signer.initSign(key, random);
            // All three inputs are passed, and update picks by version and key algorithm which of
            // them are signed.
            update(signer, key.getAlgorithm(), hash.getMD5(), hash.getSHA(), hash.getMessages());
            this.signature = signer.sign();
        }

        CertificateVerify(HandshakeInputStream input, Collection<KeyExchangeSelector> algorithms,
                ProtocolVersion version) throws IOException {
            this.version = version;
            if (version.value >= ProtocolVersion.TLS12.value) {
                // From TLS 1.2 the message starts with a hash byte and a signature byte, which
                // must name one of the algorithms offered. Before TLS 1.2, algorithm stays null
                // and the version alone picks the signature.
                algorithm = KeyExchangeSelector.valueOf(input.getInt8(), input.getInt8());
                if (!algorithms.contains(algorithm)) {
                    throw new SSLProtocolException("Unsupported signature algorithm: " + algorithm);
                }
            }
            signature = input.getBytes16();
        }

        boolean verify(ProtocolVersion version, HandshakeHash hash, PublicKey key, SecretKey masterSecret)
                throws GeneralSecurityException {
            return verify(version, hash.getMD5(), hash.getSHA(), hash.getMessages(), key, masterSecret);
        }

        // checks the signature against the handshake messages (and their MD5 and SHA-1 hashes)
        boolean verify(ProtocolVersion version, MessageDigest md5, MessageDigest sha, byte[] messages, PublicKey key,
                SecretKey masterSecret) throws GeneralSecurityException {
            Signature verifier = newSignature(version, algorithm, key.getAlgorithm());
            verifier.initVerify(key);
            update(verifier, key.getAlgorithm(), md5, sha, messages);
            return verifier.verify(signature);
        }

        private static Signature newSignature(ProtocolVersion version, KeyExchangeSelector algorithm, String keyAlgorithm)
                throws GeneralSecurityException {
            if (version.value >= ProtocolVersion.TLS12.value) {
                return Signature.getInstance(algorithm.getAlgorithmName());
            }
            // Before TLS 1.2 the hashes are computed here and signed as they are, so a NONEwith
            // form is used. An EC key maps to NONEwithECDSA; a DSA key gives NONEwithDSA.
            return Signature.getInstance(keyAlgorithm.equals("EC") ? "NONEwithECDSA" : "NONEwith" + keyAlgorithm);
        }

        // before TLS 1.2, RSA signs the MD5 and SHA-1 hashes, the others the SHA-1 hash
        private void update(Signature signature, String keyAlgorithm, MessageDigest md5, MessageDigest sha,
                byte[] messages) throws GeneralSecurityException {
            if (version.value >= ProtocolVersion.TLS12.value) {
                signature.update(messages);
            } else {
                // For RSA the 16-byte MD5 and the 20-byte SHA-1 digests go in as 36 bytes; other
                // keys sign the SHA-1 digest only. digest() finishes each MessageDigest, so each
                // one serves a single signature.
                if (keyAlgorithm.equals("RSA")) {
                    signature.update(md5.digest());
                }
                signature.update(sha.digest());
            }
        }

        @Override
        byte messageType() {
            return 15;
        }

        @Override
        int messageLength() {
            // 2 more bytes for the algorithm pair when one is set, then the signature with its
            // 2-byte length.
            return (algorithm != null ? 2 : 0) + 2 + signature.length;
        }

        @Override
        void sendBody(OutputStream out) throws IOException {
            if (version.value >= ProtocolVersion.TLS12.value) {
                algorithm.send(out);
            }
            putBytes16(out, signature);
        }
    }

    /**
     * The 12 bytes of verify data that close each side's handshake, derived from the master secret
     * and the hash of the messages before it.
     */
    static final class Finished extends HandshakeMessage {
        private final ProtocolVersion version;

        private final CipherSuite suite;

        private final byte[] verifyData;

        Finished(ProtocolVersion version, HandshakeInputStream input, CipherSuite suite) throws IOException {
            this.version = version;
            this.suite = suite;
            // Always 12 bytes; readFully throws SSLProtocolException if fewer remain.
            this.verifyData = new byte[12];
            input.readFully(verifyData);
        }

        // sender: 1 for the client's, 2 for the server's
        Finished(ProtocolVersion version, HandshakeHash hash, int sender, SecretKey masterSecret, CipherSuite suite) {
            this.version = version;
            this.suite = suite;
            this.verifyData = compute(hash, sender, masterSecret);
        }

        private byte[] compute(HandshakeHash hash, int sender, SecretKey masterSecret) {
            // Runs the suite's PRF over the master secret, with a label naming the sender and the
            // Finished hash as seed, and cuts the output to 12 bytes. Sender 1 gives the client
            // label; any other value gives the server label.
            return suite.prfAlg.compute(version, masterSecret.getEncoded(),
                    sender == 1 ? "client finished" : "server finished", hash.getFinishedHash(), 12);
        }

        boolean verify(HandshakeHash hash, int sender, SecretKey masterSecret) {
            // Recomputes from the current hash and compares. The hash must then hold the same
            // messages the sender hashed, which excludes this Finished itself.
            return MessageDigest.isEqual(verifyData, compute(hash, sender, masterSecret));
        }

        byte[] getVerifyData() {
            return verifyData.clone();
        }

        @Override
        byte messageType() {
            return 20;
        }

        @Override
        int messageLength() {
            return verifyData.length;
        }

        @Override
        void sendBody(OutputStream out) throws IOException {
            out.write(verifyData);
        }
    }

    static final class ServerHelloDone extends HandshakeMessage {
        ServerHelloDone() {
        }

        ServerHelloDone(HandshakeInputStream input) throws IOException {
        }

        @Override
        byte messageType() {
            return 14;
        }

        @Override
        int messageLength() {
            return 0;
        }

        @Override
        void sendBody(OutputStream out) {
        }
    }

    // A ServerKeyExchange: the server's key exchange parameters, signed unless anonymous.
    abstract static class ServerKeyExchange extends HandshakeMessage {
        // the signed parameters
        byte[] params;

        // from TLS 1.2
        KeyExchangeSelector algorithm;

        byte[] signature;

        // reads the signature, if key is given, and checks it over the randoms and the parameters
        void readSignature(HandshakeInputStream input, PublicKey key, byte[] clientRandom, byte[] serverRandom,
                Collection<KeyExchangeSelector> algorithms, ProtocolVersion version)
                throws IOException, GeneralSecurityException {
            // No key means an anonymous exchange: no signature is read, and algorithm and
            // signature stay null.
            if (key == null) {
                return;
            }
            // From TLS 1.2 a hash and signature pair comes first, and it must be one the caller
            // offered.
            if (version.value >= ProtocolVersion.TLS12.value) {
                algorithm = KeyExchangeSelector.valueOf(input.getInt8(), input.getInt8());
                if (!algorithms.contains(algorithm)) {
                    throw new SSLProtocolException("Unsupported signature algorithm: " + algorithm);
                }
            }
            signature = input.getBytes16();
            // The signature covers both randoms and params, so params must already hold the
            // received parameter bytes when this is called.
            Signature verifier = newSignature(algorithm, key.getAlgorithm());
            verifier.initVerify(key);
            update(verifier, key.getAlgorithm(), clientRandom, serverRandom);
            // A bad signature throws rather than returning false, so a constructor that calls this
            // fails outright.
            if (!verifier.verify(signature)) {
                throw new SSLProtocolException("Invalid signature on ServerKeyExchange");
            }
        }

        void sign(PrivateKey key, byte[] clientRandom, byte[] serverRandom, SecureRandom random,
                KeyExchangeSelector algorithm) throws GeneralSecurityException {
            this.algorithm = algorithm;
            Signature signer = newSignature(algorithm, key.getAlgorithm());
            signer.initSign(key, random);
            update(signer, key.getAlgorithm(), clientRandom, serverRandom);
            signature = signer.sign();
        }

        static Signature newSignature(KeyExchangeSelector algorithm, String keyAlgorithm)
                throws GeneralSecurityException {
            // With a TLS 1.2 algorithm its own name is used. Otherwise the key type picks the
            // legacy form: raw RSA over the hashes update supplies, or SHA-1 with DSA, or SHA-1
            // with ECDSA for any other key.
            if (algorithm != null) {
                return Signature.getInstance(algorithm.getAlgorithmName());
            }
            switch (keyAlgorithm) {
            case "RSA": return Signature.getInstance("NONEwithRSA");
            case "DSA": return Signature.getInstance("SHA1withDSA");
            default: return Signature.getInstance("SHA1withECDSA");
            }
        }

        // before TLS 1.2, RSA signs the MD5 and SHA-1 hashes of what is signed
        void update(Signature signature, String keyAlgorithm, byte[] clientRandom, byte[] serverRandom)
                throws GeneralSecurityException {
            // What is signed is the client random, the server random, then params: 32 + 32 bytes
            // plus the parameters for the usual 32-byte randoms.
            byte[] signed = CipherSuite.join(CipherSuite.join(clientRandom, serverRandom), params);
            // Only the legacy RSA path hashes here, because NONEwithRSA signs what it is given.
            // Every other path hands over the whole bytes to a signature that hashes them itself.
            if (algorithm == null && keyAlgorithm.equals("RSA")) {
                signature.update(MessageDigest.getInstance("MD5").digest(signed));
                signature.update(MessageDigest.getInstance("SHA-1").digest(signed));
            } else {
                signature.update(signed);
            }
        }

        // the values, each after its 2-byte length
        static byte[] vectors16(byte[]... values) {
            // Example: the values 05 and 01 00 01 give 00 01 05 00 03 01 00 01.
            byte[] joined = new byte[0];
            for (byte[] value : values) {
                joined = CipherSuite.join(joined,
                        CipherSuite.join(new byte[] {(byte) (value.length >> 8), (byte) value.length}, value));
            }
            return joined;
        }

        @Override
        byte messageType() {
            return 12;
        }

        @Override
        int messageLength() {
            // params go out as they are, already holding their own length prefixes; the signature
            // part counts only when there is one.
            return params.length + (signature == null ? 0 : (algorithm != null ? 2 : 0) + 2 + signature.length);
        }

        @Override
        void sendBody(OutputStream out) throws IOException {
            out.write(params);
            if (signature != null) {
                if (algorithm != null) {
                    algorithm.send(out);
                }
                putBytes16(out, signature);
            }
        }
    }

    // The server's ephemeral RSA key (RSA_EXPORT), signed with its certificate's key.
    static final class RsaClientKeyExchange extends ServerKeyExchange {
        private final RSAPublicKey ephemeralKey;

        /**
         * Reads modulus and exponent as unsigned values and keeps their exact bytes as params. The
         * signature is read but not checked here; verify must be called with the server's
         * certificate key.
         */
        RsaClientKeyExchange(HandshakeInputStream input, PublicKey serverKey) throws IOException, GeneralSecurityException {
            byte[] modulus = input.getBytes16();
            byte[] exponent = input.getBytes16();
            params = vectors16(modulus, exponent);
            ephemeralKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
                    .generatePublic(new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent)));
            signature = input.getBytes16();
        }

        RsaClientKeyExchange(PublicKey ephemeralKey, PrivateKey key, RandomCookie clientRandom,
                RandomCookie serverRandom, SecureRandom random) throws GeneralSecurityException {
            this.ephemeralKey = (RSAPublicKey) ephemeralKey;
            // Modulus and exponent are framed without leading zero bytes, then signed in the
            // legacy RSA form that the null algorithm selects.
            params = vectors16(CryptoUtil.trimZeroes(this.ephemeralKey.getModulus().toByteArray()),
                    CryptoUtil.trimZeroes(this.ephemeralKey.getPublicExponent().toByteArray()));
            sign(key, clientRandom.randomBytes, serverRandom.randomBytes, random, null);
        }

        boolean verify(PublicKey serverKey, RandomCookie clientRandom, RandomCookie serverRandom)
                throws GeneralSecurityException {
            // Always checks in the legacy form, matching how the sending constructor signs.
            Signature verifier = newSignature(null, "RSA");
            verifier.initVerify(serverKey);
            update(verifier, "RSA", clientRandom.randomBytes, serverRandom.randomBytes);
            return verifier.verify(signature);
        }

        PublicKey getEphemeralKey() {
            return ephemeralKey;
        }
    }

    // The server's Diffie-Hellman parameters and public value.
    static final class DhClientKeyExchange extends ServerKeyExchange {
        private final BigInteger modulus;

        private final BigInteger base;

        private final BigInteger publicValue;

        // anonymous
        DhClientKeyExchange(HandshakeInputStream input, ProtocolVersion version, boolean exportable)
                throws IOException, GeneralSecurityException {
            // No key is passed, so readSignature returns at once and no signature is expected.
            this(input, null, null, null, 0, null, version, exportable);
        }

        DhClientKeyExchange(HandshakeInputStream input, PublicKey serverKey, byte[] clientRandom, byte[] serverRandom,
                int length, Collection<KeyExchangeSelector> algorithms, ProtocolVersion version, boolean exportable)
                throws IOException, GeneralSecurityException {
            // p, g and Ys each come with a 2-byte length and are read as unsigned values; params
            // keeps the received bytes, so the signature is checked over exactly them.
            byte[] p = input.getBytes16();
            byte[] g = input.getBytes16();
            byte[] y = input.getBytes16();
            modulus = new BigInteger(1, p);
            base = new BigInteger(1, g);
            publicValue = new BigInteger(1, y);
            params = vectors16(p, g, y);
            readSignature(input, serverKey, clientRandom, serverRandom, algorithms, version);
        }

        DhClientKeyExchange(DhKeyAgreement dh, PrivateKey key, byte[] clientRandom, byte[] serverRandom,
                SecureRandom random, KeyExchangeSelector algorithm, ProtocolVersion version)
                throws GeneralSecurityException {
            // The parameters are built first, because sign covers params.
            this(dh, version);
            sign(key, clientRandom, serverRandom, random, algorithm);
        }

        // anonymous
        DhClientKeyExchange(DhKeyAgreement dh, ProtocolVersion version) {
            modulus = dh.getModulus();
            base = dh.getBase();
            publicValue = dh.getPublicValue();
            // Each value loses leading zero bytes before being framed. For example, a 1024-bit
            // modulus whose toByteArray gives 129 bytes with a zero sign byte goes out as 128
            // bytes.
            params = vectors16(CryptoUtil.trimZeroes(modulus.toByteArray()), CryptoUtil.trimZeroes(base.toByteArray()),
                    CryptoUtil.trimZeroes(publicValue.toByteArray()));
        }

        BigInteger getModulus() {
            return modulus;
        }

        BigInteger getBase() {
            return base;
        }

        BigInteger getServerPublicValue() {
            return publicValue;
        }
    }

    // The server's ephemeral ECDH public key on a named curve.
    static final class EcdhClientKeyExchange extends ServerKeyExchange {
        private final ECPublicKey publicKey;

        EcdhClientKeyExchange(HandshakeInputStream input, PublicKey serverKey, byte[] clientRandom,
                byte[] serverRandom, Collection<KeyExchangeSelector> algorithms, ProtocolVersion version)
                throws IOException, GeneralSecurityException {
            // Curve type 3 is checked only after all three fields are read; any other type, or a
            // curve without known parameters, fails with SSLProtocolException.
            int curveType = input.getInt8();
            int curveId = input.getInt16();
            byte[] point = input.getBytes8();
            if (curveType != 3 || !EcCurveSelector.isSupported(curveId)) {
                throw new SSLProtocolException("Unsupported curve: " + curveType + "/" + curveId);
            }
            ECParameterSpec spec = EcCurveSelector.getCurveSpec(curveId);
            publicKey = (ECPublicKey) KeyFactory.getInstance("EC")
                    .generatePublic(new ECPublicKeySpec(CryptoUtil.decodePoint(point, spec.getCurve()), spec));
            // params is rebuilt from the id and point as read, the same bytes as received, so the
            // signature check covers them.
            params = ecParams(curveId, point);
            readSignature(input, serverKey, clientRandom, serverRandom, algorithms, version);
        }

        EcdhClientKeyExchange(EcdhKeyAgreement ecdh, PrivateKey key, byte[] clientRandom, byte[] serverRandom,
                SecureRandom random, KeyExchangeSelector algorithm, ProtocolVersion version)
                throws GeneralSecurityException {
            publicKey = ecdh.getPublicKey();
            // The curve id is found by matching the key's curve, generator and order against the
            // named curves.
            params = ecParams(EcCurveSelector.getCurveIndex(publicKey.getParams()),
                    CryptoUtil.encodePoint(publicKey.getW(), publicKey.getParams().getCurve()));
            // With no private key the exchange is anonymous and left unsigned.
            if (key != null) {
                sign(key, clientRandom, serverRandom, random, algorithm);
            }
        }

        // a named curve's id and a point
        private static byte[] ecParams(int curveId, byte[] point) {
            // Type byte 3, a 2-byte id, a 1-byte point length, then the point. Curve 23 with a
            // 65-byte point gives 03 00 17 41 followed by the point, 69 bytes.
            return CipherSuite.join(new byte[] {3, (byte) (curveId >> 8), (byte) curveId, (byte) point.length}, point);
        }

        ECPublicKey getPublicKey() {
            return publicKey;
        }
    }
}
