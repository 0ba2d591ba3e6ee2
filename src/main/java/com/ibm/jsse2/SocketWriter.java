/*
 * Receives handshake bytes from an OutputRecord before they are sent.
 */
package com.ibm.jsse2;

import java.io.IOException;

// Where an OutputRecord hands the handshake bytes it is about to send.
interface SocketWriter {
    void write(byte[] buffer, int offset, int length);

    // starts over, as when the first ClientHello is rewritten in V2 format
    void flush() throws IOException;
}
