/*
 * Plugs the ClientHandshaker into SSLEngineImpl by overriding how each handshaker is made and how
 * its status is reported.
 */
package com.ibm.jsse2;

import javax.net.ssl.SSLEngineResult.HandshakeStatus;

// A TLS client engine, as SSLEngineImpl, that runs the Handshaker-based ClientHandshaker.
// Its tasks are never delegated: their keys in the handshaker are all "", so they would
// overwrite one another.
final class ProtoSSLEngine extends SSLEngineImpl {
    ProtoSSLEngine(SSLContextImpl context, String host, int port) {
        super(context, host, port);
    }

    @Override
    AbstractHandshaker newHandshaker(boolean renegotiating) {
        // A new handshaker for every handshake, initial or renegotiating, capped at the version in
        // params.
        return new ClientHandshaker(state, params, state, params.maxVersion, false, renegotiating);
    }

    // the handshaker's own status; FINISHED ends a resumed handshake once its last record is
    // delivered, while the engine tells the end of a full one from the server's Finished
    @Override
    HandshakeStatus handshakeStatus(AbstractHandshaker handshaker) {
        // The cast holds only for handshakers made by newHandshaker; OK and HS_NEED_UNWRAP both
        // fall to NEED_UNWRAP.
        switch (((ClientHandshaker) handshaker).getHandshakeStatus()) {
        case HS_NEED_TASK:
            return HandshakeStatus.NEED_TASK;
        case HS_NEED_WRAP:
            return HandshakeStatus.NEED_WRAP;
        case HS_FINISHED:
            return HandshakeStatus.FINISHED;
        default:
            return HandshakeStatus.NEED_UNWRAP;
        }
    }
}
