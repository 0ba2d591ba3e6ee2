/*
 * Names what the handshake needs next.
 */
package com.ibm.jsse2;

// What a Handshaker-based handshake needs next.
class ProtoSSLEngineResult {
    enum Status {
        OK, HS_NEED_TASK, HS_NEED_WRAP, HS_NEED_UNWRAP, HS_FINISHED
    }
}
