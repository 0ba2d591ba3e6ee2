/*
 * Builds the point formats extension offering only the uncompressed format, or reads the peer's
 * list. data() writes a 1-byte count followed by the formats.
 */
package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.SSLProtocolException;

// The ec_point_formats extension: this code sends and reads uncompressed points only.
final class EcPointFormatsExtension extends HelloExtension {
    static final EcPointFormatsExtension DEFAULT = new EcPointFormatsExtension();

    private final byte[] formats;

    EcPointFormatsExtension() {
        super(ExtensionType.EXT_EC_POINT_FORMATS);
        // Format 0 is uncompressed.
        this.formats = new byte[] {0};
    }

    EcPointFormatsExtension(HandshakeInputStream input, int length) throws IOException {
        super(ExtensionType.EXT_EC_POINT_FORMATS);
        this.formats = input.getBytes8();
        // length must be the 1-byte count plus the formats, or the extension is refused.
        if (length != formats.length + 1) {
            throw new SSLProtocolException("Invalid " + type + " extension");
        }
    }

    @Override
    byte[] data() {
        return CipherSuite.join(new byte[] {(byte) formats.length}, formats);
    }
}
