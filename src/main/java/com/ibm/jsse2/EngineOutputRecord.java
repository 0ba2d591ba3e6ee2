/*
 * A record of an SSLEngineImpl's output; its commitHandshake tells the engine the handshake is
 * finished.
 */
package com.ibm.jsse2;

// A handshake record of an SSLEngineImpl, which can mark the end of the handshake.
final class EngineOutputRecord extends OutputRecord {
    private final SSLEngineImpl engine;

    EngineOutputRecord(byte contentType, SSLEngineImpl engine) {
        super(contentType);
        this.engine = engine;
    }

    // the handshake ends once this record's messages are delivered
    void commitHandshake() {
        engine.commitHandshake();
    }
}
