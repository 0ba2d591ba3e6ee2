package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Checks the end-entity certificate of a validated chain for what its
 * variant (one of the CertificateValidator TYPE_* constants) asks of it.
 */
class EndEntityChecker {

	// extended key usages
	private static final String ANY_USAGE = "2.5.29.37.0";
	private static final String SERVER_AUTH = "1.3.6.1.5.5.7.3.1";
	private static final String CLIENT_AUTH = "1.3.6.1.5.5.7.3.2";

	// key usage bits
	private static final int DIGITAL_SIGNATURE = 0;
	private static final int KEY_ENCIPHERMENT = 2;
	private static final int KEY_AGREEMENT = 4;

	private final String variant;

	private EndEntityChecker(String variant) {
		this.variant = variant;
	}

	/**
	 * The type (collection or PKIX) asks nothing different of the end entity.
	 */
	static EndEntityChecker getInstance(String type, String variant) {
		return new EndEntityChecker(variant);
	}

	/**
	 * Every variant refuses critical extensions that are not understood;
	 * TLS servers and clients must also be allowed their use of the key.
	 * For a TLS server the parameter is the key exchange (auth type).
	 */
	void check(X509Certificate cert, Object parameter) throws CertificateException {
		if (cert.hasUnsupportedCriticalExtension()) {
			throw new ValidationException("Unsupported critical extension in end-entity certificate");
		}
		if (variant.equals(CertificateValidator.TYPE_D)) {
			return;	// generic: nothing more
		} else if (variant.equals(CertificateValidator.TYPE_E)) {
			checkUsage(cert, SERVER_AUTH, keyUsageFor(parameter));	// TLS server
		} else if (variant.equals(CertificateValidator.TYPE_F)) {
			checkUsage(cert, CLIENT_AUTH, DIGITAL_SIGNATURE);	// TLS client
		}
	}

	/*
	 * The key usage a TLS server key needs for the key exchange: RSA
	 * enciphers the premaster secret, static DH/ECDH agrees on it, the
	 * others sign.
	 */
	private static int keyUsageFor(Object authType) {
		String keyExchange = String.valueOf(authType);
		if (keyExchange.equals("RSA")) {
			return KEY_ENCIPHERMENT;
		} else if (keyExchange.startsWith("DH_") || keyExchange.startsWith("ECDH_")) {
			return KEY_AGREEMENT;
		}
		return DIGITAL_SIGNATURE;
	}

	private static void checkUsage(X509Certificate cert, String extendedUsage, int keyUsage)
			throws CertificateException {
		List<String> extended = cert.getExtendedKeyUsage();
		if (extended != null && !extended.contains(extendedUsage) && !extended.contains(ANY_USAGE)) {
			throw new ValidationException("Extended key usage does not permit " + extendedUsage);
		}
		boolean[] usage = cert.getKeyUsage();
		if (usage != null && (usage.length <= keyUsage || !usage[keyUsage])) {
			throw new ValidationException("Key usage does not permit key usage bit " + keyUsage);
		}
	}
}
