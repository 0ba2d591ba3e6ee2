/*
 * Carries the client's ECDH public point in a ClientKeyExchange message (type 16). When sending,
 * the point is encoded from a public key on its curve; when receiving, it is read as a vector with
 * a 1-byte length.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;

// The client's ECDH public key, as an uncompressed point.
final class EcdhClientKeyExchangeMsg extends HandshakeMessage {
    private final byte[] point;

    EcdhClientKeyExchangeMsg(PublicKey publicKey) {
        ECPublicKey key = (ECPublicKey) publicKey;
        this.point = CryptoUtil.encodePoint(key.getW(), key.getParams().getCurve());
    }

    EcdhClientKeyExchangeMsg(HandshakeInputStream input) throws IOException {
        this.point = input.getBytes8();
    }

    byte[] getEncodedPoint() {
        return point.clone();
    }

    @Override
    byte messageType() {
        return 16;
    }

    @Override
    int messageLength() {
        // One length byte plus the point, e.g. 66 for a 65-byte point.
        return 1 + point.length;
    }

    @Override
    void sendBody(OutputStream out) throws IOException {
        putBytes8(out, point);
    }
}
