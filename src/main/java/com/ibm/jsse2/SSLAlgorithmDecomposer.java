/*
 * Breaks a TLS or SSL suite name into the parts a constraint can name; any other name goes to the
 * base decomposer.
 */
package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmDecomposer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Decomposes TLS cipher-suite names (e.g. TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256)
 * into their key exchange (ECDHE_RSA, ECDHE, RSA), cipher (AES_128_CBC, AES)
 * and MAC (SHA256); other names go to the base decomposer.
 */
class SSLAlgorithmDecomposer extends AlgorithmDecomposer {
	// name only the key exchange parts, which concern the X.509 certificate keys
	private final boolean onlyX509;

	SSLAlgorithmDecomposer() {
		this(false);
	}

	SSLAlgorithmDecomposer(boolean onlyX509) {
		this.onlyX509 = onlyX509;
	}

	@Override
	public Set<String> decompose(String algorithm) {
		int with = algorithm.indexOf("_WITH_");
		// Needs both a TLS_ or SSL_ prefix and _WITH_.
		if (with < 0 || !(algorithm.startsWith("TLS_") || algorithm.startsWith("SSL_"))) {
			return super.decompose(algorithm);
		}
		// E.g. TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256 gives ECDHE_RSA, which is split and also kept
		// whole.
		String keyExchange = algorithm.substring(4, with);
		Set<String> parts = new HashSet<>(Arrays.asList(keyExchange.split("_")));
		parts.add(keyExchange);
		if (!onlyX509) {
			// Skips the 6 characters of _WITH_.
			String cipher = algorithm.substring(with + 6);
			// E.g. AES_128_CBC_SHA256 gives the MAC SHA256 and the cipher AES_128_CBC.
			int mac = cipher.lastIndexOf('_');
			// A cipher part with no underscore is added whole, with no MAC.
			if (mac > 0) {
				parts.add(cipher.substring(mac + 1));
				cipher = cipher.substring(0, mac);
			}
			parts.add(cipher);
			// The first token, e.g. AES or 3DES.
			parts.add(cipher.split("_")[0]);
		}
		return parts;
	}
}
