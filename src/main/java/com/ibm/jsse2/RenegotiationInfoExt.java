/*
 * Carries the previous handshake's Finished verify data, written as one length byte followed by
 * the data. It is built from one or both sides' data, or parsed from a hello, where the declared
 * size is checked.
 */
package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.SSLProtocolException;

// The renegotiation_info extension of RFC 5746.
final class RenegotiationInfoExt extends HelloExtension {
    /**
     * No verify data; encodes as a single 0 byte, 5 bytes with the header.
     */
    static final RenegotiationInfoExt EMPTY = new RenegotiationInfoExt(new byte[0]);

    private final byte[] verifyData;

    /**
     * data() writes it as a single byte.
     */
    final int dataLength;

    // a client's: its last Finished verify data
    RenegotiationInfoExt(byte[] clientVerifyData) {
        this(clientVerifyData, new byte[0]);
    }

    // a server's: both sides' last Finished verify data
    RenegotiationInfoExt(byte[] clientVerifyData, byte[] serverVerifyData) {
        super(ExtensionType.EXT_RENEGOTIATION_INFO);
        // Client data first, then server data.
        this.verifyData = CipherSuite.join(clientVerifyData, serverVerifyData);
        this.dataLength = verifyData.length;
    }

    RenegotiationInfoExt(HandshakeInputStream input, int length) throws IOException {
        super(ExtensionType.EXT_RENEGOTIATION_INFO);
        // One length byte, then that many bytes.
        this.verifyData = input.getBytes8();
        this.dataLength = verifyData.length;
        // The extension's size must be the length byte plus the data, e.g. 25 for 24 bytes of
        // verify data.
        if (length != dataLength + 1) {
            throw new SSLProtocolException("Invalid " + type + " extension");
        }
    }

    byte[] getVerifyData() {
        // A copy, so callers cannot change the stored data.
        return verifyData.clone();
    }

    @Override
    byte[] data() {
        // E.g. 12 bytes of verify data give 13 bytes: 12, then the data.
        return CipherSuite.join(new byte[] {(byte) dataLength}, verifyData);
    }
}
