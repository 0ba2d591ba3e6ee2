/*
 * Makes and caches one RSA key pair of each kind, export and non-export, so later handshakes reuse
 * the same pair.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

// The ephemeral RSA key pairs a server signs into an RSA ServerKeyExchange, made once each.
final class EphemeralKeyManager {
    /**
     * Slot 0 holds the export pair, slot 1 the other.
     */
    private final KeyPair[] keyPairs = new KeyPair[2];

    // a 512-bit key pair for export suites, else a 1024-bit one; null if none can be made
    synchronized KeyPair getRSAKeyPair(boolean export, SecureRandom random) {
        int index = export ? 0 : 1;
        // The method is synchronized, so concurrent callers make each pair once; only the first
        // caller's random is used.
        if (keyPairs[index] == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(export ? 512 : 1024, random);
                keyPairs[index] = generator.generateKeyPair();
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                // On failure the slot stays empty and null is returned, so a later call tries
                // again.
                return null;
            }
        }
        return keyPairs[index];
    }
}
