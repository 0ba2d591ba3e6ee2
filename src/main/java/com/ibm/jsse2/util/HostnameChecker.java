package com.ibm.jsse2.util;

import com.ibm.jsse2.PrincipalUtil;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X500Name;

import java.io.IOException;
import java.net.IDN;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.security.auth.x500.X500Principal;

import sun.net.util.IPAddressUtil;

@SuppressWarnings("unchecked")
public class HostnameChecker {

	/**
	 * Ways for the verify() caller to match the hostname against a pattern
	 * from the certificate. STRICT matches the hostname token by token
	 * against the pattern. LOOSE matches only the leading part of the
	 * hostname that way and requires the rest to be equal.
	 */
	 public static final byte STRICT_TYPE   =  1;
	private static final HostnameChecker STRICT_CHECKER
	    = new HostnameChecker(STRICT_TYPE);

	 public static final byte LOOSE_TYPE    =  2;
	private static final HostnameChecker LOOSE_CHECKER
	    = new HostnameChecker(LOOSE_TYPE);

	// SubjectAltName type value for DNS
	private static final int ALTNAME_DNS = 2;

	// SubjectAltName type value for IP
	private static final int ALTNAME_IP = 7;

	// what kind of checking do we do?
	private final byte checkType;

	/**
	 *  Hidden constructor, use factory method instead.
	 */
	private HostnameChecker(byte checkType) {
		this.checkType = checkType;
	}

	/**
	 * Factory method to obtain the HostnameChecker for the given type.
	 */
	public static HostnameChecker of(byte checkType) {
		if (checkType == STRICT_TYPE) {
			return STRICT_CHECKER;
		} else if (checkType == LOOSE_TYPE) {
			return LOOSE_CHECKER;
		} else {
			throw new IllegalArgumentException(MESSAGES[3] + checkType);
		}
	}

	public void verify(String hostname, X509Certificate cert) throws CertificateException {
		if (isIpLiteral(hostname)) {
			matchIpAddressSan(hostname, cert);
		} else {
			matchHostname(hostname, cert);
		}
	}

	public static boolean matchesPrincipal(String hostname, Principal principal) {
		return hostname.equalsIgnoreCase(principalName(principal));
	}
	
	public static String principalName(Principal p) {
		return PrincipalUtil.getName(p);
	}
	
	//determines if the value is an IPv4/IPv6 address literal
	private static boolean isIpLiteral(String addr) {
		return IPAddressUtil.isIPv4LiteralAddress(addr)
		|| IPAddressUtil.isIPv6LiteralAddress(addr);
	}

	//subjectAltNames ip address must match the actual ip address of the endpoint
	private static void matchIpAddressSan(String hostname, X509Certificate cert) 
	throws CertificateException{
		Collection entries = cert.getSubjectAlternativeNames();
		if(null == entries) {
			throw new CertificateException(MESSAGES[2]);
		}
		for (Iterator it = entries.iterator(); it.hasNext();) {
			List entry = (List)it.next();
			int type = ((Integer)entry.get(0)).intValue();
			if ((type == ALTNAME_IP) && hostname.equalsIgnoreCase((String)entry.get(1))) {
				return;
			}
		}
		throw new CertificateException(MESSAGES[0] + hostname + MESSAGES[1]);
	}

	private void validateHostname(String hostname) throws IllegalArgumentException {
		if (null == hostname) {
			throw new NullPointerException(MESSAGES[6]);
		}

		// Convert to the ASCII form before checking it.
		String hostName = IDN.toASCII(hostname, IDN.USE_STD3_ASCII_RULES);
		if (hostName.isEmpty()) {
			throw new IllegalArgumentException(MESSAGES[5]);
		}
		if (hostName.endsWith("")) {
			throw new IllegalArgumentException(MESSAGES[4]);
		}
	}

	/*
	 * Match the hostname against the DNS entries of the subjectAltNames
	 * extension, or against the most specific CN if there are none.
	 */
	private void matchHostname(String hostname, X509Certificate cert) throws CertificateException {

		// verify that hostname is valid
		try {
			validateHostname(hostname);
		} catch (IllegalArgumentException iae) {
			String errMsg = MESSAGES[8] + hostname;
			throw new CertificateException(errMsg, iae);
		}

		/*
		 * Check that the cert is authorized.
		 * 1. If any DNS names are present in the subject alt names extension,
		 *    then check the hostname against those names.
		 * 2. Otherwise, check the hostname against the most specific (lowest)
		 *    CN attribute of the certificate.
		 */
		boolean foundDNS = false;
		Collection subjAltNames = cert.getSubjectAlternativeNames();
		if (subjAltNames != null) {
			for (Iterator it = subjAltNames.iterator(); it.hasNext();) {
				List nextEntry = (List)it.next();
				int subjAltNameType = ((Integer)nextEntry.get(0)).intValue();
				if (subjAltNameType == ALTNAME_DNS) {
					foundDNS = true;
					String altNameFromCert = (String)nextEntry.get(1);
					if (matchPattern(hostname, altNameFromCert)) {
						return;
					}
				}
			}
		}

		/*
		 * If DNS subjectAltNames exist, the hostname must match one of them;
		 * there is no fallback to the CN.
		 */
		if (foundDNS) {
			String errMsg = MESSAGES[10] + hostname + MESSAGES[7];
			throw new CertificateException(errMsg);
		}
		X500Name x500Name = getSubjectName(cert);
		DerValue derValue = x500Name.findMostSpecificAttribute(X500Name.commonName_oid);

		if (derValue != null) {
			try {
				if (matchPattern(hostname, derValue.getAsString())) {
					return;
				}
			} catch (IOException ioe) {
				// ignore, as we cannot extract name
			}
		}

		String errMsg = MESSAGES[9] + hostname + MESSAGES[1];
		throw new CertificateException(errMsg);
	}

	public static X500Name getSubjectName(X509Certificate cert) 
	throws CertificateParsingException {
		try {
			Principal dn = cert.getSubjectDN();
			if(dn instanceof X500Name) {
				return (X500Name)dn;
			} else {
				X500Principal p = cert.getSubjectX500Principal();
				return new X500Name(p.getEncoded());
			}
		} catch (IOException e) {
			throw (CertificateParsingException)
				(new CertificateParsingException().initCause(e));
		}
	}

	private boolean matchPattern(String hostname, String pattern) {
		/*
		 * Validate that pattern contains a valid hostname once each '*'
		 * is replaced by a valid hostname character.
		 */
		try {
			validateHostname(pattern.replace('*', 'x'));
		} catch (IllegalArgumentException iae) {
			return false;
		}

		if (checkType == STRICT_TYPE) {
			return matchDomainLabels(hostname, pattern);
		} else if (checkType == LOOSE_TYPE) {
			return matchWildcardLabel(hostname, pattern);
		} else {
			// unknown check type.
			return false;
		}
	}

	/*
	 * Match the hostname against the pattern token by token, ignoring case.
	 * Both must have the same number of tokens.
	 */
	private static boolean matchDomainLabels(String hostname, String pattern) {

		hostname = hostname.toLowerCase(Locale.ENGLISH);
		pattern = pattern.toLowerCase(Locale.ENGLISH);
		StringTokenizer hLabels = new StringTokenizer(hostname, "");
		StringTokenizer pLabels = new StringTokenizer(pattern, "");

		//Number of path segments must be equal
		int hSize = hLabels.countTokens();
		int pSize = pLabels.countTokens();

		if(hSize != pSize) {
			return false;
		}

		while(hLabels.hasMoreTokens()) {
			String hToken = hLabels.nextToken();
			String pToken = pLabels.nextToken();
			if(!matchWildcardSegments(hToken, pToken)) {
				return false;
			}
		}
		return true;

	}

	/*
	 * Match a single hostname token against a pattern token.
	 */
	private static boolean matchWildcardSegments(String h, String p) {
		if (p.indexOf("") == -1) {
			return h.equals(p);
		}
		String beforeCurrent = "";
		String afterCurrent = p;
		int index = -1;
		boolean isFirstSegment = true;
		while((index = afterCurrent.indexOf("")) != -1) {
			beforeCurrent = afterCurrent.substring(0, index);
			afterCurrent = afterCurrent.substring(index + 1);
			int beforeCurrentIndex = h.indexOf(beforeCurrent);
			if(beforeCurrentIndex != -1 &&  (!isFirstSegment ||  beforeCurrentIndex == 0)) {
				h = h.substring(beforeCurrentIndex + beforeCurrent.length());
			} else {
				return false;
			}
			isFirstSegment = false;
		}

		return h.endsWith(afterCurrent);
	}


	/*
	 * Match the leading part of the hostname against the leading part of the
	 * pattern and require the remaining parts to be equal, ignoring case.
	 */
	private static boolean matchWildcardLabel (String hostname, String pattern) {

		hostname = hostname.toLowerCase(Locale.ENGLISH);
		pattern = pattern.toLowerCase(Locale.ENGLISH);

		int wcIndex = pattern.indexOf("");
		int firstExtdomainIndex = hostname.indexOf("");
		if(wcIndex == -1) {
			wcIndex = pattern.length();
		}

		if(firstExtdomainIndex == -1) {
			firstExtdomainIndex = hostname.length();
		}

		//match the leading parts
		if(matchWildcardSegments(hostname.substring(0, firstExtdomainIndex),
				pattern.substring(0, wcIndex))) {
			//the remaining parts must be equal
			String patternRest = pattern.substring(wcIndex);
			return patternRest.equals(hostname.substring(firstExtdomainIndex));
		}
		return false;
	}

	// Messages for the exceptions thrown above.
	private static final String[] MESSAGES;
	static {
		String[] table = new String[] {"", "", "", "", "", "", "", "", "", "", ""};

		MESSAGES = table;
	}
}
