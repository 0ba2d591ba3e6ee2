// Stand-in for the outside algorithm-constraints interface: says whether an algorithm or key may be used.
package com.ibm.security.util;

import java.security.AlgorithmParameters;
import java.security.Key;
import java.util.Set;

public interface AlgorithmConstraints {

	boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters);

	boolean permits(Set<CryptoPrimitive> primitives, Key key);

	boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters);
}
