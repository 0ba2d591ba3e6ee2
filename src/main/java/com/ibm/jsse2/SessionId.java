/*
 * Wraps session id bytes as a value object with content-based equals and hashCode, so a freshly
 * wrapped byte array finds its entry in a map. The bytes are copied on the way in and on the way
 * out, so no holder can change a key in place.
 */
package com.ibm.jsse2;

import java.security.SecureRandom;
import java.util.Arrays;

// The identifier of a session, as sent in the hello messages.
final class SessionId {
    private final byte[] id;

    SessionId(byte[] id) {
        this.id = id.clone();
    }

    SessionId(SecureRandom random) {
        // Thirty-two bytes is the largest session id the hello messages carry.
        this.id = new byte[32];
        random.nextBytes(id);
    }

    byte[] getId() {
        return id.clone();
    }

    int length() {
        return id.length;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SessionId && Arrays.equals(id, ((SessionId) other).id);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(id);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("{");
        for (byte b : id) {
            // The mask yields 0 to 255, so each byte becomes exactly two hex digits, for example
            // {0x0a, 0xff} prints as {0aff}.
            text.append(String.format("%02x", b & 0xff));
        }
        return text.append('}').toString();
    }
}
