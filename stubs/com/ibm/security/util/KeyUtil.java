// Stand-in for the outside key utility: tells the size of a key.
package com.ibm.security.util;

import java.security.Key;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import javax.crypto.interfaces.DHKey;

public class KeyUtil {

	/** Returns the size in bits of an RSA, DSA, EC or DH key, or -1 if unknown. */
	public static int getKeySize(Key key) {
		if (key instanceof RSAKey) {
			return ((RSAKey) key).getModulus().bitLength();
		} else if (key instanceof DSAKey && ((DSAKey) key).getParams() != null) {
			return ((DSAKey) key).getParams().getP().bitLength();
		} else if (key instanceof ECKey) {
			return ((ECKey) key).getParams().getOrder().bitLength();
		} else if (key instanceof DHKey) {
			return ((DHKey) key).getParams().getP().bitLength();
		}
		// Secret keys give -1 here, whereas the JDK's KeyUtil counts the bits of their RAW
		// encoding.
		return -1;
	}
}
