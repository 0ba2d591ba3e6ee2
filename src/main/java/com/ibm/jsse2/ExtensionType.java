/*
 * Names the hello extension types this code handles as shared constants, and maps a wire id to its
 * type.
 */
package com.ibm.jsse2;

// The type of a hello extension.
final class ExtensionType {
    static final ExtensionType EXT_SERVER_NAME = new ExtensionType(0, "server_name");

    static final ExtensionType EXT_ELLIPTIC_CURVES = new ExtensionType(10, "elliptic_curves");

    static final ExtensionType EXT_EC_POINT_FORMATS = new ExtensionType(11, "ec_point_formats");

    static final ExtensionType EXT_SIGNATURE_ALGORITHMS = new ExtensionType(13, "signature_algorithms");

    static final ExtensionType EXT_SESSION_TICKET = new ExtensionType(35, "SessionTicket");

    static final ExtensionType EXT_RENEGOTIATION_INFO = new ExtensionType(0xff01, "renegotiation_info");

    /**
     * The list get searches; a constant added above must be listed here too, or get won't find it.
     */
    private static final ExtensionType[] KNOWN = {EXT_SERVER_NAME, EXT_ELLIPTIC_CURVES, EXT_EC_POINT_FORMATS,
            EXT_SIGNATURE_ALGORITHMS, EXT_SESSION_TICKET, EXT_RENEGOTIATION_INFO};

    final int id;

    private final String name;

    private ExtensionType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    static ExtensionType get(int id) {
        for (ExtensionType type : KNOWN) {
            if (type.id == id) {
                return type;
            }
        }
        // Each call makes a new instance for an unknown id, named after it (id 16 gives type_16).
        // Compare types by id: only the known ones are shared and can be compared with ==.
        return new ExtensionType(id, "type_" + id);
    }

    @Override
    public String toString() {
        return name;
    }
}
