/*
 * Holds provider-wide switches: a static ordering mode and a system property that selects the
 * engine kind.
 */
package com.ibm.jsse2;

// Provider-wide settings of the Handshaker-based handshakers.
final class JsseConfig {
    // 1 or 2: the ClientHello lists the cipher suites in the table's order; nothing sets it
    static int suiteOrderMode;

    // whether SSLContextImpl makes ProtoSSLEngines, read as each engine is made
    static boolean protoEngine() {
        // Boolean.getBoolean reads the system property on each call and is true only for "true",
        // in any case.
        return Boolean.getBoolean("tlsprovider.protoEngine");
    }
}
