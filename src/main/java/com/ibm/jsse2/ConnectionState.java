/*
 * Keeps the record layer of a connection across its handshakes. A handshaker derives the master
 * secret and pending keys through deriveMasterSecret and deriveKeys. sendChangeCipherSpec and
 * changeReadCiphers then switch each direction to those keys separately. readRecord unprotects
 * each incoming record and routes it by content type. Every fatal path sends an alert, closes the
 * connection and throws, and the exception is a handshake exception only before the first session
 * exists.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

// What one connection keeps across its handshakes: its session, the protection of its
// records, the verify data of its last handshake, and the alerts it sends.
abstract class ConnectionState extends SSLSocketContext {
    private final SessionParams params;

    private final String peerHost;

    private final int peerPort;

    // the version of the records written
    ProtocolVersion version = ProtocolVersion.INITIAL;

    // the session of the last handshake completed, null before the first
    volatile SSLSessionImpl session;

    /**
     * Both directions start with the null cipher and MAC and are replaced only by a
     * ChangeCipherSpec.
     */
    private SslRecordCipher readCipher = SslRecordCipher.nullCipher;

    private SslRecordCipher writeCipher = SslRecordCipher.nullCipher;

    private RecordProtector readMac = RecordProtector.NULL;

    private RecordProtector writeMac = RecordProtector.NULL;

    // derived in a handshake, taken into use by ChangeCipherSpec
    private SslRecordCipher pendingReadCipher;

    /**
     * Cleared once taken into use, while the pending MACs stay set.
     */
    private SslRecordCipher pendingWriteCipher;

    private RecordProtector pendingReadMac;

    private RecordProtector pendingWriteMac;

    private byte[] peerFingerprint;

    /**
     * Empty until a handshake stores them, so a renegotiation_info check before that expects empty
     * data.
     */
    private byte[] clientVerifyData = new byte[0];

    private byte[] serverVerifyData = new byte[0];

    private boolean secureRenegotiation;

    ConnectionState(SSLContextImpl context, SessionParams params, String peerHost, int peerPort) {
        super(context);
        this.params = params;
        this.peerHost = peerHost;
        this.peerPort = peerPort;
    }

    String getPeerHost() {
        return peerHost;
    }

    int getPeerPort() {
        return peerPort;
    }

    String getIdentificationAlgorithm() {
        return params.identificationAlgorithm;
    }

    // the engine whose connection this is; null on a socket
    SSLEngine getEngine() {
        return null;
    }

    void fatal(byte alert, String message) throws IOException {
        fatalDetail(alert, message, null);
    }

    void fatalCause(byte alert, Throwable cause) throws IOException {
        fatalDetail(alert, cause.getMessage(), cause);
    }

    // sends a fatal alert, closes the connection and throws
    void fatalDetail(byte alert, String message, Throwable cause) throws IOException {
        // The alert is sent on a best-effort basis; the connection is closed and the exception
        // thrown whether or not the alert went out.
        try {
            sendAlert((byte) 2, alert);
        } catch (IOException e) {
            // the peer may be gone already
        }
        closeInternal(false);
        // Before the first handshake completes the failure is an SSLHandshakeException; afterwards
        // it is a plain SSLException.
        SSLException e = session == null ? new SSLHandshakeException(message) : new SSLException(message);
        throw (SSLException) e.initCause(cause);
    }

    void warning(byte alert) throws IOException {
        // Level 1 marks a warning; fatalDetail and alertFailure send level 2.
        sendAlert((byte) 1, alert);
    }

    void sendAlert(byte level, byte description) throws IOException {
        // Content type 21 is an alert record, whose body is two bytes: level, then description.
        OutputRecord record = new OutputRecord((byte) 21);
        record.setVersion(version);
        record.write(level);
        record.write(description);
        writeRecord(record);
    }

    // the longest record body accepted
    static final int MAX_RECORD = 16384 + 2048;

    void checkRecordLength(int length) throws IOException {
        // For example, 18432 bytes pass, while 18433 get record_overflow (22).
        if (length > MAX_RECORD) {
            fatal((byte) 22, "Record too long: " + length);
        }
    }

    // sends the fatal alert for a failure that was not alerted on yet
    void alertFailure(Exception failure) {
        try {
            // A protocol error gets unexpected_message (10) and anything else handshake_failure
            // (40); send failures are ignored.
            sendAlert((byte) 2, (byte) (failure instanceof SSLProtocolException ? 10 : 40));
        } catch (IOException e) {
            // the peer may be gone already
        }
    }

    // MACs and encrypts a record about to be written
    void protect(OutputRecord record) throws IOException {
        // The MAC is computed first and encrypted together with the content, matching unprotect,
        // which decrypts before checking the MAC.
        record.encryptRecord(writeMac);
        record.applyCipher(writeCipher);
    }

    // decrypts a record received and checks its MAC; returns the length of its content
    int unprotect(byte contentType, byte[] buffer, int offset, int length) throws IOException {
        int macLength = readMac.getOverhead();
        // Rejects a record too short for the cipher and MAC before decrypting it.
        if (!readCipher.hasEnoughData(macLength, length)) {
            fatal((byte) 20, "Record too short");
        }
        try {
            // Subtracting the MAC length from decrypt's result gives the content length; a padding
            // failure is reported as bad_record_mac (20), like a MAC mismatch.
            length = readCipher.decrypt(buffer, offset, length, macLength, contentType) - macLength;
        } catch (BadPaddingException e) {
            fatalCause((byte) 20, e);
        }
        if (length < 0) {
            fatal((byte) 20, "Record too short");
        }
        byte[] mac = readMac.protect(contentType, buffer, offset, length, false);
        // Compares the computed MAC with the bytes right after the content using
        // MessageDigest.isEqual, which does not stop at the first difference.
        if (!MessageDigest.isEqual(mac, Arrays.copyOfRange(buffer, offset + length, offset + length + macLength))) {
            fatal((byte) 20, "Invalid record MAC");
        }
        return length;
    }

    // Decrypts a record received and handles it by its type. Returns the length of the
    // application data it holds, at the start of buffer, or -1 for the peer's close_notify.
    int readRecord(byte contentType, byte[] buffer, int length, AbstractHandshaker handshaker) throws IOException {
        length = unprotect(contentType, buffer, 0, length);
        switch (contentType) {
        case 22:
            // Handshake records yield no application data, so 0 is returned either way.
            if (handshaker == null) {
                // a HelloRequest to an engine closed for output, or to a socket reading application
                // data, which it can't (SSLInputStream can't load)
                warning((byte) 100);
            } else {
                handshaker.processRecord(buffer, 0, length);
            }
            return 0;
        case 20:
            // A ChangeCipherSpec must be exactly one byte of value 1 and must come while a
            // handshake is running.
            if (handshaker == null || length != 1 || buffer[0] != 1) {
                fatal((byte) 10, "Unexpected ChangeCipherSpec");
            }
            handshaker.changeReadCiphers();
            return 0;
        case 21:
            // An alert must be exactly two bytes: buffer[0] is its level and buffer[1] its
            // description.
            if (length != 2) {
                fatal((byte) 50, "Invalid alert");
            }
            // close_notify (0) ends reading at any level, before the level is checked.
            if (buffer[1] == 0) {
                return -1;
            }
            // A fatal alert closes the connection without sending an alert back, lets the
            // handshaker record it, then throws; other warnings are ignored.
            if (buffer[0] == 2) {
                closeInternal(false);
                if (handshaker != null) {
                    handshaker.reportFatalAlert(buffer[1]);
                }
                throw new SSLException("Received fatal alert: " + Alerts.alertDescription(buffer[1]));
            }
            return 0;
        case 23:
            // application data may come during a renegotiation, not before the first handshake ends
            if (handshaker != null && session == null) {
                fatal((byte) 10, "Unexpected application data");
            }
            return length;
        default:
            // Types other than 20 to 23 are fatal; the return is not reached because fatalDetail
            // here always throws.
            fatal((byte) 10, "Unexpected record type: " + contentType);
            return 0;
        }
    }

    // sends ChangeCipherSpec, and protects the records written from now on with the new keys
    void sendChangeCipherSpec() throws IOException {
        OutputRecord record = new OutputRecord((byte) 20);
        record.setVersion(version);
        // The body is the single byte 1, which readRecord checks on the receiving side.
        record.write(1);
        writeRecord(record);
        // Closes the old cipher before switching, so every record written after this one uses the
        // pending cipher and MAC.
        writeCipher.close();
        writeCipher = pendingWriteCipher;
        writeMac = pendingWriteMac;
        pendingWriteCipher = null;
    }

    // on renegotiation: a hello's renegotiation_info must hold the last verify data, the
    // client's alone in a ClientHello, both sides' in a ServerHello
    void verifyRenegotiationInfo(HelloExtensions extensions, boolean fromServer) throws IOException {
        RenegotiationInfoExt info = (RenegotiationInfoExt) extensions.get(ExtensionType.EXT_RENEGOTIATION_INFO);
        // With 12-byte verify data on each side, a ServerHello must carry 24 bytes, the client's
        // then the server's, while a ClientHello carries 12.
        byte[] expected = fromServer ? CipherSuite.join(clientVerifyData, serverVerifyData) : clientVerifyData;
        // A missing extension fails the same way as a mismatch, with handshake_failure (40).
        if (info == null || !MessageDigest.isEqual(info.getVerifyData(), expected)) {
            fatal((byte) 40, "Invalid secure renegotiation");
        }
    }

    // the master secret of a premaster secret
    static SecretKey deriveMasterSecret(SecretKey preMasterSecret, CipherSuite suite, ProtocolVersion version,
            RandomCookie clientRandom, RandomCookie serverRandom) {
        // Runs the PRF over the premaster secret to give 48 bytes, with the label "master secret"
        // and the client random before the server random.
        return new SecretKeySpec(suite.prfAlg.compute(version, preMasterSecret.getEncoded(), "master secret",
                CipherSuite.join(clientRandom.randomBytes, serverRandom.randomBytes), 48), "TlsMasterSecret");
    }

    // derives the keys of the pending ciphers and MACs from the master secret
    void deriveKeys(SecretKey masterSecret, CipherSuite suite, ProtocolVersion version, RandomCookie clientRandom,
            RandomCookie serverRandom, boolean isClient, SecureRandom random) {
        CipherSuite.BulkCipher cipher = suite.cipher;
        int macSize = suite.hashAlg.size;
        // The key block seed puts the server random first, the reverse of the master secret seed.
        // Its length covers both sides; for example, AES_128 with SHA-256 needs 2*(32+16+16) = 128
        // bytes.
        byte[] block = suite.prfAlg.compute(version, masterSecret.getEncoded(), "key expansion",
                CipherSuite.join(serverRandom.randomBytes, clientRandom.randomBytes),
                2 * (macSize + cipher.keySize + cipher.ivSize));
        int[] at = {0};
        // The block is sliced in order: client MAC key, server MAC key, client key, server key,
        // client IV, server IV; at[0] advances through them.
        byte[] clientMac = take(block, at, macSize);
        byte[] serverMac = take(block, at, macSize);
        byte[] clientKey = take(block, at, cipher.keySize);
        byte[] serverKey = take(block, at, cipher.keySize);
        byte[] clientIv = take(block, at, cipher.ivSize);
        byte[] serverIv = take(block, at, cipher.ivSize);
        try {
            // A client writes with the client keys and reads with the server's; a server does the
            // reverse.
            pendingWriteCipher = newCipher(version, cipher, isClient ? clientKey : serverKey,
                    isClient ? clientIv : serverIv, random, true);
            pendingReadCipher = newCipher(version, cipher, isClient ? serverKey : clientKey,
                    isClient ? serverIv : clientIv, random, false);
            pendingWriteMac = new RecordProtector(suite.hashAlg, isClient ? clientMac : serverMac, version);
            pendingReadMac = new RecordProtector(suite.hashAlg, isClient ? serverMac : clientMac, version);
        } catch (GeneralSecurityException e) {
            // A JCE failure while building the ciphers becomes an unchecked ProviderException.
            throw new ProviderException("Cannot set up the record ciphers", e);
        }
    }

    private static byte[] take(byte[] block, int[] at, int length) {
        // Advances the shared offset first, then copies the slice just passed; at 32 with length
        // 16 it copies bytes 32-47 and leaves the offset at 48.
        at[0] += length;
        return Arrays.copyOfRange(block, at[0] - length, at[0]);
    }

    private static SslRecordCipher newCipher(ProtocolVersion version, CipherSuite.BulkCipher cipher, byte[] key,
            byte[] iv, SecureRandom random, boolean encrypt) throws GeneralSecurityException {
        // A cipher with no IV, such as NULL, gets null rather than an empty IvParameterSpec.
        return SslRecordCipher.getInstance(version, cipher, new SecretKeySpec(key, cipher.algorithm),
                iv.length == 0 ? null : new IvParameterSpec(iv), random, encrypt);
    }

    void changeReadCiphers() throws IOException {
        // A ChangeCipherSpec without keys derived since the last read switch is unexpected_message
        // (10).
        if (pendingReadCipher == null) {
            fatal((byte) 10, "Unexpected ChangeCipherSpec");
        }
        readCipher.close();
        readCipher = pendingReadCipher;
        readMac = pendingReadMac;
        pendingReadCipher = null;
    }

    byte[] getPeerFingerprint() {
        return peerFingerprint;
    }

    void setPeerFingerprint(byte[] fingerprint) {
        this.peerFingerprint = fingerprint;
    }

    boolean isSecureRenegotiation() {
        return secureRenegotiation;
    }

    void setSecureRenegotiation(boolean secure) {
        this.secureRenegotiation = secure;
    }

    byte[] getClientVerifyData() {
        return clientVerifyData;
    }

    void setClientVerifyData(byte[] data) {
        this.clientVerifyData = data;
    }

    byte[] getServerVerifyData() {
        return serverVerifyData;
    }

    void setServerVerifyData(byte[] data) {
        this.serverVerifyData = data;
    }
}
