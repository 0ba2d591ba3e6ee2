/*
 * Reads an extension block into typed extension objects, keeps them in arrival order and writes
 * them back in that order. Known types are parsed by their own classes; any other type is kept as
 * Raw bytes, so it is still written back. length() and send agree that an empty list takes no
 * bytes at all, not even a length prefix.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

// The extensions of a ClientHello or ServerHello.
final class HelloExtensions {
    /**
     * Arrival order is kept and duplicate types are allowed; get returns the first.
     */
    private final List<HelloExtension> extensions = new ArrayList<>();

    HelloExtensions() {
    }

    /**
     * The block's total length is decremented by each extension's 4-byte header plus its size; the
     * loop relies on each parser consuming exactly size bytes.
     */
    HelloExtensions(HandshakeInputStream input) throws IOException {
        int length = input.getInt16();
        while (length > 0) {
            ExtensionType type = ExtensionType.get(input.getInt16());
            int size = input.getInt16();
            // E.g. a block of 10 with a first extension of size 2 leaves 4, enough for one more
            // empty extension.
            length -= 4 + size;
            if (type == ExtensionType.EXT_RENEGOTIATION_INFO) {
                add(new RenegotiationInfoExt(input, size));
            } else if (type == ExtensionType.EXT_ELLIPTIC_CURVES) {
                add(new EcCurveSelector(input, size));
            } else if (type == ExtensionType.EXT_EC_POINT_FORMATS) {
                add(new EcPointFormatsExtension(input, size));
            } else if (type == ExtensionType.EXT_SIGNATURE_ALGORITHMS) {
                add(new SupportedGroupsExt(input, size));
            } else if (type == ExtensionType.EXT_SESSION_TICKET) {
                add(new SessionTicketMessage(input, size));
            } else {
                // Unknown types keep their bytes, read in full.
                byte[] data = new byte[size];
                input.readFully(data);
                add(new Raw(type, data));
            }
        }
        // An extension that claims more than remains drives length below zero and ends the loop,
        // e.g. 5 left and size 4 gives -3, rejected here after its bytes were read.
        if (length != 0) {
            throw new SSLProtocolException("Invalid extensions length");
        }
    }

    HelloExtension get(ExtensionType type) {
        for (HelloExtension extension : extensions) {
            // Compares types by identity and returns the first match, or null when none is
            // present.
            if (extension.type == type) {
                return extension;
            }
        }
        return null;
    }

    void add(HelloExtension extension) {
        extensions.add(extension);
    }

    List<HelloExtension> list() {
        // The live list, so changes made through it affect what is sent.
        return extensions;
    }

    // the length on the wire: none at all when there are no extensions
    int length() {
        // E.g. one extension with 4 data bytes gives 2 + 8 = 10.
        int length = extensions.isEmpty() ? 0 : 2;
        for (HelloExtension extension : extensions) {
            length += extension.length();
        }
        return length;
    }

    void send(OutputStream out) throws IOException {
        // Writes nothing for an empty list, matching length() of 0.
        if (extensions.isEmpty()) {
            return;
        }
        // The prefix counts the extensions only, not its own 2 bytes.
        HandshakeMessage.putInt16(out, length() - 2);
        for (HelloExtension extension : extensions) {
            // Any stream that is not a RecordOutputStream must be a HandshakeOutputStream, or the
            // cast fails.
            if (out instanceof RecordOutputStream) {
                extension.send((RecordOutputStream) out);
            } else {
                extension.sendTo((HandshakeOutputStream) out);
            }
        }
    }

    @Override
    public String toString() {
        return extensions.toString();
    }

    // an extension kept as its bytes
    static final class Raw extends HelloExtension {
        /**
         * Kept as given; data() returns this same array.
         */
        private final byte[] data;

        Raw(ExtensionType type, byte[] data) {
            super(type);
            this.data = data;
        }

        @Override
        byte[] data() {
            return data;
        }
    }
}
