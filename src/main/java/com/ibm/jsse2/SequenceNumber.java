/*
 * Counts the records sent or received in one direction; getBytes writes the value big-endian, so
 * 258 gives six zero bytes followed by 0x01, 0x02.
 */
package com.ibm.jsse2;

// The 64-bit sequence number of the records sent or received in one direction.
final class SequenceNumber {
    private long value;

    byte[] getBytes() {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (value >>> (56 - 8 * i));
        }
        return bytes;
    }

    void increment() {
        value++;
    }
}
