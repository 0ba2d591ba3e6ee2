/*
 * Reduces a Kerberos service principal name to its host part and leaves every other name
 * unchanged.
 */
package com.ibm.jsse2;

import java.security.Principal;

import javax.security.auth.kerberos.KerberosPrincipal;

/**
 * Tells which host a principal stands for.
 */
public final class PrincipalUtil {

	private PrincipalUtil() {
	}

	/**
	 * Returns the host of a Kerberos service principal (service/host@REALM),
	 * else the principal's name.
	 */
	public static String getName(Principal principal) {
		String name = principal.getName();
		int slash = name.indexOf('/');
		int at = name.lastIndexOf('@');
		// E.g. svc/node1@REALM gives node1; the host runs from the first slash to the last '@',
		// and names without that shape are returned whole.
		if (principal instanceof KerberosPrincipal && slash >= 0 && at > slash) {
			return name.substring(slash + 1, at);
		}
		return name;
	}
}
