/*
 * Gives a connection one interface to a handshake. The connection passes the handshake bytes of
 * each record to processRecord, which splits them into messages and hands each whole one to the
 * subclass's processMessage. The connection also routes the peer's ChangeCipherSpec and fatal
 * alerts to the matching hooks. Subclasses read message bodies from the shared input stream.
 */
package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.SSLProtocolException;

// A handshake as its connection's records and its engine reach it, in both handshaker
// families: Handshaker2 (ClientHandshaker2) and Handshaker (ClientHandshaker).
abstract class AbstractHandshaker {
    /**
     * Buffers handshake bytes across records, so a message split over several records is handled
     * only once it is complete.
     */
    HandshakeInputStream input;

    SSLSessionImpl session;

    // sends the first message
    abstract void kickstart() throws IOException;

    abstract void processMessage(byte type, int length) throws IOException;

    // the peer's ChangeCipherSpec: its records are protected from now on
    abstract void changeReadCiphers() throws IOException;

    // the peer sent a fatal alert
    abstract void reportFatalAlert(byte alert) throws SSLProtocolException;

    abstract void fatalAlert(byte alert, String message) throws IOException;

    // whether the peer's Finished was handled
    abstract boolean isDone();

    // handles the handshake bytes of a record: each message as soon as it is whole
    void processRecord(byte[] buffer, int offset, int length) throws IOException {
        input.incomingRecord(buffer, offset, length);
        // Each message starts with a four-byte header: a one-byte type and a three-byte length.
        while (input.available() >= 4) {
            input.mark(4);
            byte type = (byte) input.getInt8();
            int messageLength = input.getInt24();
            // An incomplete body rewinds to the header, and the next record's bytes complete it.
            // For example, a header saying 300 with 120 bytes available consumes nothing.
            if (input.available() < messageLength) {
                input.reset();
                return;
            }
            int before = input.available();
            processMessage(type, messageLength);
            // processMessage must consume exactly the announced length; any other count is a
            // decode_error (50).
            if (before - input.available() != messageLength) {
                fatalAlert((byte) 50, "Invalid length of handshake message " + type);
            }
            // a HelloRequest is left out of the hash
            if (type == 0) {
                input.ignoreNow();
            } else {
                input.digestNow();
            }
        }
    }
}
