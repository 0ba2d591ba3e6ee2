/*
 * Computes the MAC of each record of one direction over its sequence number, a 5-byte header and
 * the content. NULL adds nothing: no overhead and an empty tag. Each protector keeps its own
 * sequence number.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;

// The record MAC of one direction of a connection.
class RecordProtector {
    /**
     * A null version is never read, because protect returns before using it.
     */
    static final RecordProtector NULL = new RecordProtector(null, null);

    private final Mac mac;

    private final ProtocolVersion version;

    /**
     * Advanced only by protect calls that are not simulated.
     */
    private final SequenceNumber sequence = new SequenceNumber();

    private RecordProtector(Mac mac, ProtocolVersion version) {
        this.mac = mac;
        this.version = version;
    }

    RecordProtector(CipherSuite.MacAlg algorithm, byte[] key, ProtocolVersion version) throws GeneralSecurityException {
        this(algorithm.newMac(key), version);
    }

    int getOverhead() {
        return mac == null ? 0 : mac.getMacLength();
    }

    // the MAC of a record's content; a simulated one leaves the sequence number as it was
    byte[] protect(byte contentType, byte[] buffer, int offset, int length, boolean simulated) {
        if (mac == null) {
            // No MAC, so nothing is added to the record.
            return new byte[0];
        }
        mac.update(sequence.getBytes());
        // Type, version, then the length as two big-endian bytes, e.g. 300 gives 0x01 and 0x2C.
        mac.update(new byte[] {contentType, version.major, version.minor, (byte) (length >> 8), (byte) length});
        mac.update(buffer, offset, length);
        if (!simulated) {
            // The sequence bytes are already in the MAC, so incrementing before doFinal does not
            // change this tag.
            sequence.increment();
        }
        // doFinal also resets the Mac, ready for the next record.
        return mac.doFinal();
    }
}
