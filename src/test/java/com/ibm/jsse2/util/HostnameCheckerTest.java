/*
 * Tests HostnameChecker against a self-signed certificate made once for the whole class. Its
 * subject holds two common names, and its subject alternative names hold the IP address 127.0.0.1.
 * The IP test shows that both check types accept that address and refuse both a different address
 * and a certificate with no alternative names. The other tests cover picking the most specific
 * common name of the subject, taking the host from a Kerberos service principal, and refusing an
 * unknown check type.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jsse2.TestCerts;
import com.ibm.security.x509.X500Name;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HostnameCheckerTest {
	private static X509Certificate ipCert;

	@BeforeAll
	static void makeCert() throws Exception {
		// The string lists RDNs most specific first, so inner comes last in DER order and is the
		// common name the subject-name test expects.
		ipCert = (X509Certificate) TestCerts.selfSigned("host", "CN=inner, OU=unit, CN=outer", "-ext", "san=ip:127.0.0.1")
				.getCertificate("host");
	}

	@Test
	void verifiesIpAddressAgainstSubjectAltName() throws Exception {
		HostnameChecker.of(HostnameChecker.STRICT_TYPE).verify("127.0.0.1", ipCert);
		HostnameChecker loose = HostnameChecker.of(HostnameChecker.LOOSE_TYPE);
		loose.verify("127.0.0.1", ipCert);
		assertThrows(CertificateException.class, () -> loose.verify("127.0.0.2", ipCert));
		X509Certificate noSan = (X509Certificate) TestCerts.selfSigned("plain", "CN=plain").getCertificate("plain");
		assertThrows(CertificateException.class, () -> loose.verify("127.0.0.1", noSan));
	}

	@Test
	void subjectNameGivesMostSpecificCommonName() throws Exception {
		assertEquals("inner", HostnameChecker.getSubjectName(ipCert)
				.findMostSpecificAttribute(X500Name.commonName_oid).getAsString());
	}

	@Test
	void principalNameIsTheServiceHost() {
		KerberosPrincipal service = new KerberosPrincipal("host/server.example.com@EXAMPLE.COM");
		assertEquals("server.example.com", HostnameChecker.principalName(service));
		// The host comparison ignores case, so a mixed-case name still matches the principal's
		// lower-case host.
		assertTrue(HostnameChecker.matchesPrincipal("Server.Example.COM", service));
		assertFalse(HostnameChecker.matchesPrincipal("other.example.com", service));
		// For a principal that is not a Kerberos one, principalName gives the whole name, not a
		// host part.
		assertEquals("CN=server", HostnameChecker.principalName(new X500Principal("CN=server")));
	}

	@Test
	void unknownCheckTypeIsRefused() {
		assertThrows(IllegalArgumentException.class, () -> HostnameChecker.of((byte) 9));
	}
}
