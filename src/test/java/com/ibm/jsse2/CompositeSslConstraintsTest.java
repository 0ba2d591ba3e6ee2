/*
 * Checks that CompositeSslConstraints defers to the constraints it wraps. When it is built from a
 * socket and a list of names, it permits only those names, and the socket's own constraints still
 * have a say. It also fixes the argument checks: an empty algorithm name or an empty primitive set
 * throws IllegalArgumentException, both for a composite and for the shared unrestricted instance.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.util.AlgorithmConstraints;
import com.ibm.security.util.CryptoPrimitive;
import com.ibm.security.util.DisabledAlgorithmConstraints;

import java.security.Key;
import java.security.KeyPairGenerator;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;

class CompositeSslConstraintsTest {
	private static final Set<CryptoPrimitive> AGREEMENT = EnumSet.of(CryptoPrimitive.KEY_AGREEMENT);

	@Test
	void honoursTheConstraintsItWraps() {
		// RC4 is disabled through the SSL decomposer, so a whole suite name is refused when any
		// part of it is RC4; the AES suite has no such part and passes.
		CompositeSslConstraints noRc4 = new CompositeSslConstraints(
				new DisabledAlgorithmConstraints(new String[] {"RC4"}, new SSLAlgorithmDecomposer()));
		assertFalse(noRc4.permits(AGREEMENT, "TLS_ECDHE_RSA_WITH_RC4_128_SHA", null));
		assertTrue(noRc4.permits(AGREEMENT, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", null));
	}

	@Test
	void permitsOnlyTheAllowedNames() throws Exception {
		try (SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket()) {
			// The socket is never connected and only supplies its constraints. The list check
			// ignores case, as the lowercase sha256withrsa shows, and SHA1withRSA fails because it
			// is not listed.
			CompositeSslConstraints allowed = new CompositeSslConstraints(socket,
					new String[] {"SHA256withRSA", "RSA"}, true);
			assertTrue(allowed.permits(AGREEMENT, "sha256withrsa", null));
			// the socket's own constraints see the key as well
			Key key = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
			assertTrue(allowed.permits(AGREEMENT, "RSA", key, null));
			assertFalse(allowed.permits(AGREEMENT, "SHA1withRSA", null));
		}
	}

	@Test
	void emptyArgumentsAreRefused() throws Exception {
		try (SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket()) {
			CompositeSslConstraints allowed = new CompositeSslConstraints(socket, new String[] {"RSA"}, true);
			assertThrows(IllegalArgumentException.class, () -> allowed.permits(AGREEMENT, "", null));
			assertThrows(IllegalArgumentException.class, () -> allowed.permits(AGREEMENT, "", null, null));
			assertThrows(IllegalArgumentException.class, () -> allowed.permits(Collections.emptySet(), "RSA", null));
		}
		// The shared unrestricted instance still checks its arguments, so permitting everything
		// does not extend to empty input.
		AlgorithmConstraints unrestricted = CompositeSslConstraints.unrestricted;
		assertThrows(IllegalArgumentException.class, () -> unrestricted.permits(Collections.emptySet(), "RSA", null));
		assertThrows(IllegalArgumentException.class, () -> unrestricted.permits(AGREEMENT, "", null, null));
	}
}
