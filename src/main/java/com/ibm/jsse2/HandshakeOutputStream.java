/*
 * Buffers handshake bytes in one OutputRecord and hands that record to the connection when it
 * fills or on flush. Each integer writer checks the remaining capacity first and flushes when the
 * value would not fit, so a 2, 3 or 4-byte integer is never split across records. Byte arrays, by
 * contrast, are copied in chunks across as many records as needed. The length-prefixed writers put
 * a big-endian length of one, two or three bytes before the data and write a zero length for null.
 * A failed flush closes the connection before rethrowing.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

public class HandshakeOutputStream extends OutputStream {
    /**
     * Receives each full record through writeRecord and is closed when that fails.
     */
    private SSLSocketContext connection;

    /**
     * The constructor sets its version, negotiated version and sink before any write.
     */
    OutputRecord record = new OutputRecord((byte) 22);

    HandshakeOutputStream(ProtocolVersion version, ProtocolVersion negotiatedVersion, RecordSink sink, SSLSocketContext connection) {
        this.record.setVersion(version);
        this.record.setNegotiatedVersion(negotiatedVersion);
        this.record.setSink(sink);
        this.connection = connection;
    }

    /**
     * Calls flushBuffer on the record only; it does not call the connection.
     */
    void doHashes() {
        this.record.flushBuffer();
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        // Copies as much as fits, then flushes when the record is full (count 0); this relies on
        // flush leaving room, or count stays 0. Example: 10 bytes with 4 free writes 4, flushes,
        // then writes the other 6.
        for (; length > 0; ) {
            int count;
            if ((count = Math.min(length, this.record.remainingCapacity())) == 0) {
                this.flush();
            } else {
                this.record.write(buffer, offset, count);
                offset += count;
                length -= count;
            }
        }

    }

    @Override
    public void write(int value) throws IOException {
        if (this.record.remainingCapacity() < 1) {
            this.flush();
        }

        this.record.write(value);
    }

    @Override
    public void flush() throws IOException {
        try {
            // The caller gets the original exception, and the connection is closed first.
            this.connection.writeRecord(this.record);
        } catch (IOException e) {
            this.connection.closeInternal(true);
            throw e;
        }
    }

    void writeByte(int value) throws IOException {
        this.write(value);
    }

    void writeShort(int value) throws IOException {
        if (this.record.remainingCapacity() < 2) {
            this.flush();
        }

        // High byte first: 0x0102 is written as 0x01 then 0x02.
        this.record.write(value >> 8);
        this.record.write(value);
    }

    void writeInt24(int value) throws IOException {
        if (this.record.remainingCapacity() < 3) {
            this.flush();
        }

        // Example: 0x010203 is written as 0x01, 0x02, 0x03.
        this.record.write(value >> 16);
        this.record.write(value >> 8);
        this.record.write(value);
    }

    void writeInt(int value) throws IOException {
        if (this.record.remainingCapacity() < 4) {
            this.flush();
        }

        // Four bytes, high byte first, all in one record thanks to the capacity check above.
        this.record.write(value >> 24);
        this.record.write(value >> 16);
        this.record.write(value >> 8);
        this.record.write(value);
    }

    void writeBytes8(byte[] bytes) throws IOException {
        // Null writes one zero byte, the same bytes as an empty array, whose write loop runs zero
        // times.
        if (bytes == null) {
            this.writeByte(0);
        } else {
            this.writeByte(bytes.length);
            this.write(bytes, 0, bytes.length);
        }
    }

    public void writeBytes16(byte[] bytes) throws IOException {
        if (bytes == null) {
            this.writeShort(0);
        } else {
            this.writeShort(bytes.length);
            this.write(bytes, 0, bytes.length);
        }
    }

    void writeBytes24(byte[] bytes) throws IOException {
        if (bytes == null) {
            this.writeInt24(0);
        } else {
            this.writeInt24(bytes.length);
            this.write(bytes, 0, bytes.length);
        }
    }
}
