// Stand-in for the Kerberos client key exchange (RFC 2712): Kerberos is a sign-in service
// that can't be had here, so every Kerberos key exchange is refused.
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.security.AccessControlContext;
import java.security.Principal;
import java.security.SecureRandom;

import javax.net.ssl.SSLHandshakeException;

final class KerberosKeyExchange extends HandshakeMessage {
    KerberosKeyExchange(String serverName, boolean isLoopback, AccessControlContext acc, ProtocolVersion version,
            SecureRandom random) throws IOException {
        throw new SSLHandshakeException("Kerberos is not available for " + serverName);
    }

    Principal getPeerPrincipal() {
        return null;
    }

    Principal getLocalPrincipal() {
        return null;
    }

    byte[] getPreMasterSecret() {
        return new byte[0];
    }

    @Override
    byte messageType() {
        return 16;
    }

    @Override
    int messageLength() {
        return 0;
    }

    @Override
    void sendBody(OutputStream out) {
    }
}
