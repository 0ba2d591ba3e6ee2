/*
 * Collects the X509 certificates that a key store holds, for use as trust anchors.
 */
package com.ibm.jsse2.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads the trusted certificates out of a key store.
 */
final class TrustStoreUtil {

	/**
	 * Returns the certificates of the trusted-certificate entries and the
	 * first certificate of each key entry.
	 */
	static Set<X509Certificate> getTrustedCerts(KeyStore ks) {
		// The set removes duplicates when one certificate appears under several aliases.
		Set<X509Certificate> certs = new HashSet<X509Certificate>();
		try {
			for (String alias : Collections.list(ks.aliases())) {
				Certificate cert = ks.getCertificate(alias);
				// A key entry contributes only the first certificate of its chain, and non-X509
				// certificates are skipped.
				if (cert instanceof X509Certificate) {
					certs.add((X509Certificate) cert);
				}
			}
		} catch (KeyStoreException e) {
			// Key store failures surface as an unchecked IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
		return certs;
	}
}
