/*
 * Carries the client's Diffie-Hellman public value in a ClientKeyExchange message (type 16). The
 * value is either built from a BigInteger to send or read as a vector with a 2-byte length. The
 * no-argument form sends an empty body.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

// The client's Diffie-Hellman public value; empty where the certificate holds it.
final class DhClientKeyExchangeMsg extends HandshakeMessage {
    private final byte[] publicValue;

    DhClientKeyExchangeMsg() {
        this.publicValue = null;
    }

    DhClientKeyExchangeMsg(BigInteger publicValue) {
        // trimZeroes is applied to the two's-complement encoding, whose first byte may be a zero
        // sign byte, before the value is kept.
        this.publicValue = CryptoUtil.trimZeroes(publicValue.toByteArray());
    }

    DhClientKeyExchangeMsg(HandshakeInputStream input) throws IOException {
        this.publicValue = input.getBytes16();
    }

    BigInteger getClientPublicValue() {
        return new BigInteger(1, publicValue);
    }

    @Override
    byte messageType() {
        return 16;
    }

    @Override
    int messageLength() {
        // 2 bytes of length plus the value, e.g. 130 for a 128-byte value; 0 when there is no
        // value.
        return publicValue == null ? 0 : 2 + publicValue.length;
    }

    @Override
    void sendBody(OutputStream out) throws IOException {
        if (publicValue != null) {
            putBytes16(out, publicValue);
        }
    }
}
