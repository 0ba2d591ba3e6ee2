/*
 * Provides one shared checker for every validator type and variant. Its only check rejects an
 * end-entity certificate that carries unrecognized critical extensions.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Checks the end-entity certificate of a validated chain. The variants
 * (the CertificateValidator TYPE_* names) are all "", so all of them ask
 * the same, generic check.
 */
class EndEntityChecker {
	private static final EndEntityChecker GENERIC = new EndEntityChecker();

	private EndEntityChecker() {
	}

	/**
	 * The type (collection or PKIX) asks nothing different of the end entity.
	 */
	static EndEntityChecker getInstance(String type, String variant) {
		// Both arguments are ignored, and every caller receives the same stateless instance.
		return GENERIC;
	}

	/**
	 * Refuses critical extensions that are not understood.
	 */
	void check(X509Certificate cert, Object parameter) throws CertificateException {
		if (cert.hasUnsupportedCriticalExtension()) {
			throw new ValidationException("Unsupported critical extension in end-entity certificate");
		}
	}
}
