/*
 * Looks up the Subject bound to a given access control context.
 */
package com.ibm.jsse2;

import java.security.AccessControlContext;

import javax.security.auth.Subject;

// Finds the Kerberos credentials of the calling code.
final class KerberosHelper {
    @SuppressWarnings("removal")
    static Subject getClientSubject(AccessControlContext context) {
        // Subject.getSubject returns null when no Subject is bound to the context.
        return Subject.getSubject(context);
    }
}
