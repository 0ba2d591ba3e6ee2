// Stand-in for the outside disabled-algorithms constraints: refuses the algorithms and small keys a list names.
package com.ibm.security.util;

import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DisabledAlgorithmConstraints implements AlgorithmConstraints {
	private static final Pattern KEY_SIZE = Pattern.compile("(\\S+)\\s+keySize\\s*<\\s*(\\d+)");

	protected final AlgorithmDecomposer decomposer;
	private final String[] disabledAlgorithms;
	private final Map<String, Integer> minKeySizes = new HashMap<>();

	/** Reads the list from the comma-separated security property of that name; nothing is disabled if it is unset. */
	public DisabledAlgorithmConstraints(String propertyName, AlgorithmDecomposer decomposer) {
		this(split(Security.getProperty(propertyName)), decomposer);
	}

	/** Entries are algorithm names or "ALG keySize < N"; other entries (with conditions) are not understood and left out. */
	public DisabledAlgorithmConstraints(String[] disabledAlgorithms, AlgorithmDecomposer decomposer) {
		this.decomposer = decomposer;
		List<String> names = new ArrayList<>();
		for (String entry : disabledAlgorithms == null ? new String[0] : disabledAlgorithms) {
			String trimmed = entry.trim();
			Matcher keySize = KEY_SIZE.matcher(trimmed);
			if (keySize.matches()) {
				minKeySizes.merge(keySize.group(1).toUpperCase(Locale.ENGLISH), Integer.valueOf(keySize.group(2)), Math::max);
			} else if (!trimmed.isEmpty() && !trimmed.contains(" ")) {
				names.add(trimmed);
			}
		}
		this.disabledAlgorithms = names.toArray(new String[0]);
	}

	private static String[] split(String property) {
		return property == null ? null : property.split(",");
	}

	/** Returns true when neither the algorithm nor any of its parts is in the list (ignoring case). */
	public boolean checkAlgorithm(String[] algorithms, String algorithm, AlgorithmDecomposer decomposer) {
		Set<String> parts = decomposer.decompose(algorithm);
		for (String disabled : algorithms) {
			if (disabled.equalsIgnoreCase(algorithm) || parts.stream().anyMatch(disabled::equalsIgnoreCase)) {
				return false;
			}
		}
		return true;
	}

	/** Checks the algorithm (unless empty), then the key's algorithm and size. */
	public boolean checkConstraints(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
		if (!algorithm.isEmpty() && !checkAlgorithm(disabledAlgorithms, algorithm, decomposer)) {
			return false;
		}
		if (key == null) {
			return true;
		}
		Integer minSize = minKeySizes.get(key.getAlgorithm().toUpperCase(Locale.ENGLISH));
		int size = KeyUtil.getKeySize(key);
		return checkAlgorithm(disabledAlgorithms, key.getAlgorithm(), decomposer)
				&& (minSize == null || size < 0 || size >= minSize);
	}

	@Override
	public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
		return checkAlgorithm(disabledAlgorithms, algorithm, decomposer);
	}

	@Override
	public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
		return checkConstraints(primitives, "", key, null);
	}

	@Override
	public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
		return checkConstraints(primitives, algorithm, key, parameters);
	}
}
