/*
 * Turns an alert description byte into the name used in error messages, such as the exception
 * thrown for a received fatal alert.
 */
package com.ibm.jsse2;

// The names of the alert descriptions.
final class Alerts {
    /**
     * Returns a name for every byte and never null.
     */
    static String alertDescription(byte alert) {
        switch (alert) {
        case 0: return "close_notify";
        case 10: return "unexpected_message";
        case 20: return "bad_record_mac";
        case 21: return "decryption_failed";
        case 22: return "record_overflow";
        case 30: return "decompression_failure";
        case 40: return "handshake_failure";
        case 41: return "no_certificate";
        case 42: return "bad_certificate";
        case 43: return "unsupported_certificate";
        case 44: return "certificate_revoked";
        case 45: return "certificate_expired";
        case 46: return "certificate_unknown";
        case 47: return "illegal_parameter";
        case 48: return "unknown_ca";
        case 49: return "access_denied";
        case 50: return "decode_error";
        case 51: return "decrypt_error";
        case 60: return "export_restriction";
        case 70: return "protocol_version";
        case 71: return "insufficient_security";
        case 80: return "internal_error";
        case 90: return "user_canceled";
        case 100: return "no_renegotiation";
        case 110: return "unsupported_extension";
        // Unnamed bytes print unsigned, so 0xff shows as 255 rather than -1.
        default: return "<UNKNOWN ALERT: " + (alert & 0xff) + ">";
        }
    }
}
