// Stand-in for the outside algorithm decomposer: splits a name such as "SHA256withRSA" into its parts.
package com.ibm.security.util;

import java.util.HashSet;
import java.util.Set;

public class AlgorithmDecomposer {

	/**
	 * Returns the parts of the algorithm name, split at "with", "and" and "/"
	 * (e.g. SHA256withRSAandMGF1 gives SHA256, RSA and MGF1).
	 */
	public Set<String> decompose(String algorithm) {
		Set<String> parts = new HashSet<>();
		// No SHA1/SHA-1 aliases are added, unlike the JDK decomposer.
		for (String part : algorithm.split("(?i)with|and|/")) {
			if (!part.isEmpty()) {
				parts.add(part);
			}
		}
		return parts;
	}
}
