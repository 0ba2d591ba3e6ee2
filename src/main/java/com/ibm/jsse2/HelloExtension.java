/*
 * Base of a hello extension: a type and its data, written as a 2-byte type id followed by the data
 * with a 16-bit length. Subclasses override data(); length() and both send methods build on it, so
 * they stay consistent.
 */
package com.ibm.jsse2;

import java.io.IOException;

// An extension of a ClientHello or ServerHello.
abstract class HelloExtension {
    final ExtensionType type;

    HelloExtension(ExtensionType type) {
        this.type = type;
    }

    // the extension's data, after its type and length
    byte[] data() {
        // Default of no data: the extension is just a type and a zero length, 4 bytes in all.
        return new byte[0];
    }

    // the extension's length on the wire
    int length() {
        // 2 bytes of type and 2 of length, e.g. 3 data bytes give 7.
        return 4 + data().length;
    }

    /**
     * Same layout as send, written to a handshake stream.
     */
    void sendTo(HandshakeOutputStream out) throws IOException {
        out.writeShort(type.id);
        out.writeBytes16(data());
    }

    void send(RecordOutputStream out) throws IOException {
        out.writeShort(type.id);
        out.writeBytes16(data());
    }

    @Override
    public String toString() {
        return type.toString();
    }
}
