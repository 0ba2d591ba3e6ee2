package com.ibm.jsse2;

// Provider-wide settings of the Handshaker-based handshakers; nothing sets them here.
final class JsseConfig {
    // 1 or 2: the ClientHello lists the cipher suites in the table's order
    static int suiteOrderMode;
}
