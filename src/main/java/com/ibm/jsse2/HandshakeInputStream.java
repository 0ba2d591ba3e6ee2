/*
 * Buffers the handshake bytes of incoming records and lets the handshaker read message fields from
 * them. mark and reset let it go back and re-read a message that isn't complete yet. Bytes that
 * have been read go into the hash only when digestNow is called, or are passed over with
 * ignoreNow. incomingRecord drops only bytes that are read, hashed and behind the mark.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.SSLProtocolException;

// The handshake bytes received, read message by message and hashed once read.
final class HandshakeInputStream extends InputStream {
    private final RecordSink hash;

    private byte[] buffer = new byte[0];

    private int position;

    private int marked;

    // the end of the bytes hashed so far
    private int hashed;

    HandshakeInputStream(RecordSink hash) {
        this.hash = hash;
    }

    // appends the handshake bytes of a record, dropping those read and hashed
    void incomingRecord(byte[] bytes, int offset, int length) {
        // Only bytes behind all three offsets are dropped, so neither a reset nor a pending digest
        // loses data. For example, with 10 bytes buffered, position 10, marked 4 and hashed 10, 4
        // bytes go; a 6-byte record then leaves 12 bytes with position 6, marked 0 and hashed 6.
        int drop = Math.min(marked, Math.min(position, hashed));
        byte[] joined = new byte[buffer.length - drop + length];
        System.arraycopy(buffer, drop, joined, 0, buffer.length - drop);
        System.arraycopy(bytes, offset, joined, buffer.length - drop, length);
        buffer = joined;
        position -= drop;
        marked -= drop;
        hashed -= drop;
    }

    @Override
    public int available() {
        return buffer.length - position;
    }

    @Override
    public int read() {
        return position < buffer.length ? buffer[position++] & 0xff : -1;
    }

    @Override
    public int read(byte[] bytes, int offset, int length) {
        if (available() == 0) {
            // An empty buffer gives -1 (end of data), except for a zero-length read, which gives
            // 0.
            return length == 0 ? 0 : -1;
        }
        int count = Math.min(length, available());
        System.arraycopy(buffer, position, bytes, offset, count);
        position += count;
        return count;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public void mark(int limit) {
        // limit is not used: incomingRecord never drops bytes at or after the mark.
        marked = position;
    }

    @Override
    public void reset() {
        position = marked;
    }

    // hashes the bytes read since the last time
    void digestNow() {
        // Hashes the bytes from hashed up to position; position must not have been reset behind
        // hashed, or the length would be negative.
        hash.write(buffer, hashed, position - hashed);
        hashed = position;
    }

    // leaves the bytes read since the last digest out of the hash
    void ignoreNow() {
        hashed = position;
    }

    void readFully(byte[] bytes) throws IOException {
        need(bytes.length);
        read(bytes, 0, bytes.length);
    }

    int getInt8() throws IOException {
        need(1);
        return read();
    }

    int getInt16() throws IOException {
        // Java evaluates left to right, so the high byte is read first: bytes 01 02 give 258.
        return (getInt8() << 8) | getInt8();
    }

    int getInt24() throws IOException {
        return (getInt8() << 16) | getInt16();
    }

    byte[] getBytes8() throws IOException {
        return getBytes(getInt8());
    }

    byte[] getBytes16() throws IOException {
        return getBytes(getInt16());
    }

    byte[] getBytes24() throws IOException {
        return getBytes(getInt24());
    }

    private byte[] getBytes(int length) throws IOException {
        byte[] bytes = new byte[length];
        readFully(bytes);
        return bytes;
    }

    private void need(int length) throws SSLProtocolException {
        // A short read throws, so a truncated message fails instead of yielding partial data.
        if (available() < length) {
            throw new SSLProtocolException("Handshake message is too short");
        }
    }
}
