/*
 * Fixed instances for the known versions, looked up by wire value or by name. Known wire values
 * always map to the constants, so they can be compared by identity; an unknown value gets a fresh
 * instance named from its bytes.
 */
package com.ibm.jsse2;

// A protocol version, as it is written on the wire.
final class ProtocolVersion {
    // the version a V2-format ClientHello is sent under
    static final ProtocolVersion EXPECTED = new ProtocolVersion(0x0002, "SSLv2Hello");

    /**
     * 0x0301 splits into major 3, minor 1.
     */
    static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301, "TLSv1");

    static final ProtocolVersion TLS11 = new ProtocolVersion(0x0302, "TLSv1.1");

    static final ProtocolVersion TLS12 = new ProtocolVersion(0x0303, "TLSv1.2");

    // the record version of the first ClientHello
    static final ProtocolVersion INITIAL = TLS10;

    // the highest version, offered unless set otherwise
    static final ProtocolVersion DEFAULT = TLS12;

    /**
     * Ascending order, which names relies on; EXPECTED is not listed, so valueOf finds it by
     * neither value nor name.
     */
    private static final ProtocolVersion[] ALL = {TLS10, TLS11, TLS12};

    final byte major;

    final byte minor;

    final int value;

    private final String name;

    private ProtocolVersion(int value, String name) {
        this.value = value;
        // High byte is major, low byte is minor, e.g. 0x0303 gives 3 and 3.
        this.major = (byte) (value >> 8);
        this.minor = (byte) value;
        this.name = name;
    }

    static ProtocolVersion valueOf(int value) {
        for (ProtocolVersion version : ALL) {
            if (version.value == value) {
                return version;
            }
        }
        // E.g. 0x0304 gives "Unknown-3.4", a new object on each call that matches no constant.
        return new ProtocolVersion(value, "Unknown-" + (value >> 8) + "." + (value & 0xff));
    }

    static ProtocolVersion valueOf(String name) {
        for (ProtocolVersion version : ALL) {
            if (version.name.equals(name)) {
                return version;
            }
        }
        // Names must match exactly, e.g. "TLSv1.2".
        throw new IllegalArgumentException("Unsupported protocol: " + name);
    }

    // the known versions from min to max
    static String[] names(ProtocolVersion min, ProtocolVersion max) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (ProtocolVersion version : ALL) {
            // Inclusive on both ends, e.g. TLS11 to TLS12 gives TLSv1.1 and TLSv1.2; a min above
            // max gives none.
            if (version.value >= min.value && version.value <= max.value) {
                names.add(version.name);
            }
        }
        return names.toArray(new String[0]);
    }

    @Override
    public String toString() {
        return name;
    }
}
