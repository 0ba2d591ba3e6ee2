/*
 * Holds the 32 random bytes exchanged in the hellos.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.SecureRandom;

// The 32 random bytes of a ClientHello or a ServerHello.
final class RandomCookie {
    final byte[] randomBytes = new byte[32];

    RandomCookie(SecureRandom random) {
        // Filled entirely from the generator given.
        random.nextBytes(randomBytes);
    }

    RandomCookie(HandshakeInputStream input) throws IOException {
        // readFully takes exactly 32 bytes.
        input.readFully(randomBytes);
    }
}
