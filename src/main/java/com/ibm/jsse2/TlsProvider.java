/*
 * Registers SSLContext implementations under their standard algorithm names, so that
 * SSLContext.getInstance with this provider selects the matching class. TLS and TLSv1.2 map to the
 * same class.
 */
package com.ibm.jsse2;

import java.security.Provider;

// The provider: SSLContext for TLS, TLSv1, TLSv1.1 and TLSv1.2.
public final class TlsProvider extends Provider {
    private static final long serialVersionUID = 1L;

    public TlsProvider() {
        super("TlsProvider", "1.0", "TLS client (SSLContext TLS, TLSv1, TLSv1.1, TLSv1.2)");
        put("SSLContext.TLS", SSLContextImpl.TLS12Context.class.getName());
        put("SSLContext.TLSv1", SSLContextImpl.TLS10Context.class.getName());
        put("SSLContext.TLSv1.1", SSLContextImpl.TLS11Context.class.getName());
        put("SSLContext.TLSv1.2", SSLContextImpl.TLS12Context.class.getName());
    }
}
