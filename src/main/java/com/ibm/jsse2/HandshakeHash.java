/*
 * Keeps the bytes of every handshake message written to it and makes hashes from them on demand.
 * It gives fresh MD5 and SHA-1 digests for the CertificateVerify message, and the Finished hash,
 * whose form depends on the version set by protocolDetermined. Before TLS 1.2 that hash is MD5 and
 * SHA-1 joined; from TLS 1.2 it uses the algorithm given to setFinishedAlg, which must be called
 * first.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

// The handshake messages sent and received, for the Finished and CertificateVerify
// messages: they are kept whole, so every hash of them can be had.
final class HandshakeHash implements RecordSink {
    private final java.io.ByteArrayOutputStream messages = new java.io.ByteArrayOutputStream();

    private ProtocolVersion version = ProtocolVersion.DEFAULT;

    // from TLS 1.2, the hash of the Finished messages
    private String finishedAlg;

    @Override
    public void write(byte[] buffer, int offset, int length) {
        messages.write(buffer, offset, length);
    }

    @Override
    public void flush() {
        // Discards every message kept so far; later hashes cover only what is written afterwards.
        messages.reset();
    }

    void protocolDetermined(ProtocolVersion version) {
        this.version = version;
    }

    void setFinishedAlg(String algorithm) {
        finishedAlg = algorithm;
    }

    // The hash the CertificateVerify message uses (null for none), and the hashes it may
    // use: as the messages are kept whole, every hash can be had then; nothing to prepare.
    void setCertificateVerifyAlg(String algorithm) {
    }

    void restrictCertificateVerifyAlgs(Set<String> algorithms) {
    }

    byte[] getMessages() {
        return messages.toByteArray();
    }

    MessageDigest getMD5() {
        return digest("MD5");
    }

    MessageDigest getSHA() {
        return digest("SHA-1");
    }

    // what the Finished messages sign
    byte[] getFinishedHash() {
        if (version.value >= ProtocolVersion.TLS12.value) {
            return digest(finishedAlg).digest();
        }
        // MD5's 16 bytes then SHA-1's 20, 36 bytes in all.
        return CipherSuite.join(getMD5().digest(), getSHA().digest());
    }

    private MessageDigest digest(String algorithm) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            // Each call hashes all the messages kept so far into a new digest, so callers get
            // independent digests that they may finish or update.
            digest.update(getMessages());
            return digest;
        } catch (NoSuchAlgorithmException e) {
            // A missing digest algorithm is turned into an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
