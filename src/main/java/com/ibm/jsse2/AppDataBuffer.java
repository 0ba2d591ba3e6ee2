/*
 * Holds decrypted application data between a record's arrival and the caller's reads. append adds
 * bytes after those still unread, read drains from position, and contentTypeName names record
 * types for messages.
 */
package com.ibm.jsse2;

// Decrypted application data waiting to be read.
class AppDataBuffer {
    private byte[] data = new byte[0];

    private int position;

    boolean hasData() {
        return position < data.length;
    }

    int available() {
        return data.length - position;
    }

    int read(byte[] buffer, int offset, int length) {
        // Copies no more than is buffered; with nothing buffered it copies nothing and returns 0.
        int count = Math.min(length, available());
        System.arraycopy(data, position, buffer, offset, count);
        position += count;
        return count;
    }

    void append(byte[] buffer, int offset, int length) {
        // Drops the bytes already read by copying the unread rest and the new bytes into a fresh
        // array. For example, 30 bytes with 10 read plus 5 new gives a 25-byte array at position
        // 0.
        byte[] joined = new byte[available() + length];
        System.arraycopy(data, position, joined, 0, available());
        System.arraycopy(buffer, offset, joined, available(), length);
        data = joined;
        position = 0;
    }

    static String contentTypeName(byte contentType) {
        switch (contentType) {
        case 20: return "Change Cipher Spec";
        case 21: return "Alert";
        case 22: return "Handshake";
        case 23: return "Application Data";
        default: return "contentType = " + contentType;
        }
    }
}
