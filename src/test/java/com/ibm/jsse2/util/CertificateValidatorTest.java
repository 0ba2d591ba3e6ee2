/*
 * Checks CertificateValidator's collection type, built from a trusted key store or a set of
 * certificates, against chains made by TestCerts. A good chain is accepted and returned as given,
 * and a lone leaf is completed from the trusted certificate. Chains are refused when they end at
 * an untrusted or impostor CA, when an issuer is no CA, when they have expired at the validation
 * date, when constraints refuse them, or when the leaf has an unknown critical extension. The CA
 * and the validator are made once and shared by all tests.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jsse2.TestCerts;
import com.ibm.security.util.AlgorithmDecomposer;
import com.ibm.security.util.DisabledAlgorithmConstraints;

import java.security.KeyStore;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CertificateValidatorTest {
	private static KeyStore ca;
	private static X509Certificate caCert;
	private static X509Certificate[] chain;	// [leaf, ca]
	private static CertificateValidator validator;

	@BeforeAll
	static void makeCerts() throws Exception {
		ca = TestCerts.selfSigned("ca", "CN=Test CA");
		caCert = (X509Certificate) ca.getCertificate("ca");
		// signedBy yields [leaf, ca], with the leaf signed by this CA's key.
		chain = chain(TestCerts.signedBy(ca, "ca", "leaf", "CN=leaf"), "leaf");
		validator = CertificateValidator.getInstance(CertificateValidator.COLLECTION_TYPE,
				CertificateValidator.TYPE_D, ca);
	}

	private static X509Certificate[] chain(KeyStore ks, String alias) throws Exception {
		// copyOf with X509Certificate[].class turns the store's Certificate[] into a typed array;
		// an element that is not an X509Certificate would make it throw.
		return Arrays.copyOf(ks.getCertificateChain(alias), ks.getCertificateChain(alias).length, X509Certificate[].class);
	}

	@Test
	void validatesChainEndingInOrSignedByTrustedCertificate() throws Exception {
		assertTrue(validator instanceof CollectionValidator);
		assertArrayEquals(chain, validator.validate(chain));
		CertificateValidator fromCollection = CertificateValidator.getInstance(
				CertificateValidator.COLLECTION_TYPE, CertificateValidator.TYPE_D, Set.of(caCert));
		assertTrue(fromCollection instanceof CollectionValidator);
		// Given the leaf alone, the validator adds the trusted CA certificate and returns the full
		// two-element chain.
		assertArrayEquals(chain, fromCollection.validate(new X509Certificate[] {chain[0]}));
	}

	@Test
	void refusesChainNotReachingTrustedCertificate() throws Exception {
		X509Certificate[] other = chain(TestCerts.selfSigned("other", "CN=other"), "other");
		assertThrows(ValidationException.class, () -> validator.validate(other));
		// a CA of the same name but another key: neither signs the leaf
		KeyStore impostor = TestCerts.selfSigned("ca", "CN=Test CA");
		X509Certificate[] forged = chain(TestCerts.signedBy(impostor, "ca", "leaf", "CN=leaf"), "leaf");
		assertThrows(ValidationException.class, () -> validator.validate(new X509Certificate[] {forged[0]}));
		// The real leaf is paired with the impostor CA: the names line up, but the leaf's
		// signature does not verify under that key.
		X509Certificate[] broken = {chain[0], forged[1]};
		assertThrows(ValidationException.class, () -> validator.validate(broken));
	}

	@Test
	void refusesAnIssuerThatIsNoCa() throws Exception {
		KeyStore leaf = TestCerts.signedBy(ca, "ca", "leaf", "CN=leaf");
		// The chain is [below, leaf, ca], so leaf acts as the issuer of below.
		X509Certificate[] below = chain(TestCerts.signedBy(leaf, "leaf", "below", "CN=below"), "below");
		assertThrows(ValidationException.class, () -> validator.validate(below));
	}

	@Test
	@SuppressWarnings("deprecation")
	void refusesCertificateExpiredAtValidationDate() {
		CertificateValidator later = CertificateValidator.getInstance(CertificateValidator.COLLECTION_TYPE,
				CertificateValidator.TYPE_D, Set.of(caCert));
		// 3650L * 24 * 3600 * 1000 = 315,360,000,000 ms, about ten years ahead; the L keeps the
		// product in long, since it overflows int. A separate validator is used so the shared one
		// keeps the current date.
		later.setDate(new Date(System.currentTimeMillis() + 3650L * 24 * 3600 * 1000));
		assertThrows(CertificateExpiredException.class, () -> later.validate(chain));
	}

	@Test
	void refusesChainThatConstraintsRefuse() {
		DisabledAlgorithmConstraints noSha256 = new DisabledAlgorithmConstraints(new String[] {"SHA256"},
				new AlgorithmDecomposer());
		// Only the constraints argument is given; the test expects the chain's signature algorithm
		// to involve SHA256, which the decomposer exposes to the disabled list.
		assertThrows(ValidationException.class, () -> validator.validate(chain, null, noSha256, null));
	}

	@Test
	void refusesEndEntityWithUnsupportedCriticalExtension() throws Exception {
		// The -ext argument reaches gencert, so this certificate carries an extension marked
		// critical under an identifier the validator does not know.
		X509Certificate[] odd = chain(TestCerts.signedBy(ca, "ca", "odd", "CN=odd", "-ext", "1.2.3.4:critical=0500"), "odd");
		assertThrows(ValidationException.class, () -> validator.validate(odd));
	}

	@Test
	void unknownTypeIsRefused() {
		assertThrows(IllegalArgumentException.class,
				() -> CertificateValidator.getInstance("unknown", CertificateValidator.TYPE_D, Set.of(caCert)));
	}
}
