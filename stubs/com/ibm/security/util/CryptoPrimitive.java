// Stand-in for the outside enum of cryptographic primitives an algorithm is used for.
package com.ibm.security.util;

public enum CryptoPrimitive {
	SIGNATURE,
	KEY_AGREEMENT
}
