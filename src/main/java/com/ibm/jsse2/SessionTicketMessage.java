/*
 * Models a hello extension of type EXT_SESSION_TICKET that carries no data. Parsing accepts only a
 * zero-length body and throws SSLProtocolException otherwise. Sending to a RecordOutputStream
 * writes the type id and a zero length, four bytes in all, which is what length() reports. sendTo
 * on a HandshakeOutputStream writes nothing.
 */
package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.SSLProtocolException;

final class SessionTicketMessage extends HelloExtension {
    private static final String[] strings;

    SessionTicketMessage() {
        super(ExtensionType.EXT_SESSION_TICKET);
    }

    SessionTicketMessage(HandshakeInputStream input, int length) throws IOException {
        super(ExtensionType.EXT_SESSION_TICKET);
        // The input stream is not read; the length alone decides, and any non-zero length is
        // rejected with the type in the message.
        if (length != 0) {
            throw new SSLProtocolException(strings[0] + this.type + strings[1]);
        }
    }

    @Override
    int length() {
        // Two bytes of type id plus two bytes of zero length, matching send.
        return 4;
    }

    @Override
    void sendTo(HandshakeOutputStream out) throws IOException {
    }

    @Override
    void send(RecordOutputStream out) throws IOException {
        // Type id, then a zero body length, each as a big-endian short.
        out.writeShort(this.type.id);
        out.writeShort(0);
    }

    @Override
    public String toString() {
        return strings[2] + this.type;
    }

    // Decodes a masked string constant.
    private static String unmask(String masked) {
        // XORs each character with a key chosen by index % 5. Example: index 4 gives key 90.
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
            case 0:
                key = 1;
                break;
            case 1:
                key = 97;
                break;
            case 2:
                key = 102;
                break;
            case 3:
                key = 37;
                break;
            default:
                key = 90;
            }

            chars[index] = (char) (chars[index] ^ key);
        }

        return new String(chars).intern();
    }

    static {
        // strings[0] and strings[1] frame the bad-length message, and strings[2] prefixes
        // toString.
        strings = new String[]{unmask(""), unmask(""), unmask("")};
    }
}
