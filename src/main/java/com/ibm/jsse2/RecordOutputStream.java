/*
 * Does the same buffering as HandshakeOutputStream, but sends the finished record either to a
 * socket or to an engine, depending on which constructor ran. The engine form holds an
 * EngineOutputRecord, which flush and commitHandshake cast back to. On the socket path a failed
 * write closes the socket before rethrowing; on the engine path the IOException propagates as is.
 * The integer and length-prefixed writers lay out big-endian values as in HandshakeOutputStream.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

public class RecordOutputStream extends OutputStream {
    /**
     * Only one of socket and engine is set, by whichever constructor ran; flush tests socket to
     * choose the path.
     */
    private SSLSocketImpl socket;

    private SSLEngineImpl engine;

    /**
     * An EngineOutputRecord in the engine form and a plain OutputRecord in the socket form.
     */
    OutputRecord record;

    RecordOutputStream(ProtocolVersion version, ProtocolVersion negotiatedVersion, RecordSink sink, SSLSocketImpl socket) {
        this.socket = socket;
        this.record = new OutputRecord((byte) 22);
        // The record must exist before initLayers, which configures it.
        this.initLayers(version, negotiatedVersion, sink);
    }

    RecordOutputStream(ProtocolVersion version, ProtocolVersion negotiatedVersion, RecordSink sink, SSLEngineImpl engine) {
        this.engine = engine;
        this.record = new EngineOutputRecord((byte) 22,
                engine);
        this.initLayers(version, negotiatedVersion, sink);
    }

    /**
     * Shared by both constructors: sets version, negotiated version and sink on the record.
     */
    private void initLayers(ProtocolVersion version, ProtocolVersion negotiatedVersion, RecordSink sink) {
        this.record.setVersion(version);
        this.record.setNegotiatedVersion(negotiatedVersion);
        this.record.setSink(sink);
    }

    void doHashes() {
        this.record.flushBuffer();
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        // Chunked copy: when the record is full, count is 0 and flush runs. Example: 10 bytes with
        // 3 free writes 3, flushes, then writes 7.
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
        // Socket path: a failure closes the socket and then rethrows the same exception.
        if (this.socket != null) {
            try {
                this.socket.writeRecord(this.record);
            } catch (IOException e) {
                this.socket.closeInternal(true);
                throw e;
            }
        } else {
            // The cast matches the record made by the engine constructor.
            this.engine.writeRecord((EngineOutputRecord) this.record);
        }

    }

    void commitHandshake() {
        // The assertion runs only with assertions enabled; on the socket form the cast below
        // throws ClassCastException.
        assert this.socket == null;

        ((EngineOutputRecord) this.record).commitHandshake();
    }

    void writeByte(int value) throws IOException {
        this.record.write(value);
    }

    void writeShort(int value) throws IOException {
        // Flushes first if two bytes do not fit, so the value stays in one record; 0x0102 is
        // written as 0x01 then 0x02.
        if (this.record.remainingCapacity() < 2) {
            this.flush();
        }

        this.record.write(value >> 8);
        this.record.write(value);
    }

    void writeInt24(int value) throws IOException {
        // Example: 0x010203 is written as 0x01, 0x02, 0x03 in one record.
        if (this.record.remainingCapacity() < 3) {
            this.flush();
        }

        this.record.write(value >> 16);
        this.record.write(value >> 8);
        this.record.write(value);
    }

    void writeInt(int value) throws IOException {
        if (this.record.remainingCapacity() < 4) {
            this.flush();
        }

        this.record.write(value >> 24);
        this.record.write(value >> 16);
        this.record.write(value >> 8);
        this.record.write(value);
    }

    void writeBytes8(byte[] bytes) throws IOException {
        // Null writes one zero byte, the same bytes as an empty array.
        if (bytes == null) {
            this.writeByte(0);
        } else {
            this.writeByte(bytes.length);
            this.write(bytes, 0, bytes.length);
        }
    }

    public void writeBytes16(byte[] bytes) throws IOException {
        // A two-byte length, or zero for null, followed by the data.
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
