/*
 * Carries a list of KeyExchangeSelector entries as a hello extension, built either from a
 * collection to send or by parsing received bytes. Parsing and data use the same layout: a
 * two-byte list length followed by two bytes per entry.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.Collection;

import javax.net.ssl.SSLProtocolException;

// The signature_algorithms extension.
final class SupportedGroupsExt extends HelloExtension {
    private final Collection<KeyExchangeSelector> algorithms;

    SupportedGroupsExt(Collection<KeyExchangeSelector> algorithms) {
        super(ExtensionType.EXT_SIGNATURE_ALGORITHMS);
        this.algorithms = algorithms;
    }

    SupportedGroupsExt(HandshakeInputStream input, int length) throws IOException {
        super(ExtensionType.EXT_SIGNATURE_ALGORITHMS);
        this.algorithms = KeyExchangeSelector.read(input);
        // The extension length must match the parsed list exactly. For example, three entries
        // require 2 + 6 = 8 bytes, and anything else is rejected as a protocol error.
        if (length != 2 + 2 * algorithms.size()) {
            throw new SSLProtocolException("Invalid " + type + " extension");
        }
    }

    Collection<KeyExchangeSelector> getSignatureAlgorithms() {
        return algorithms;
    }

    @Override
    byte[] data() {
        byte[] pairs = KeyExchangeSelector.encode(algorithms);
        // The list length is prefixed as two big-endian bytes; a six-byte list gets the prefix
        // 0x00 0x06.
        return CipherSuite.join(new byte[] {(byte) (pairs.length >> 8), (byte) pairs.length}, pairs);
    }
}
