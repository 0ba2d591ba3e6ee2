package com.ibm.jsse2;

// Suite B (RFC 6460) settings; nothing sets them here, so Suite B is off.
final class SuiteBConfig {
    // 1: 128-bit security (P-256 or P-384), 2: 192-bit security (P-384 only)
    static int suiteBMode;

    // 1 or 2: the curves of EC certificate keys must be supported
    static int ecCertCheckMode;
}
