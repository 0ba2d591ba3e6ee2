// Stand-in for the outside hardware-token (PKCS#11) key class; nothing here creates one.
package com.ibm.pkcs11;

public class P11Key {
	private boolean destroyed;

	/** Destroys the key on its token; it cannot be used afterwards. */
	public void rm() {
		destroyed = true;
	}
}
