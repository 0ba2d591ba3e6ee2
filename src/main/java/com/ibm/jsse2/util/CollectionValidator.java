/*
 * Validates a certificate chain against a fixed collection of trusted certificates instead of full
 * path building. doValidate walks the chain from the end entity upward and checks validity dates,
 * algorithm constraints, issuer signatures and CA status. It stops at the first trusted
 * certificate, or otherwise appends a trusted signer of the last certificate, and fails if neither
 * exists.
 */
package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;
import com.ibm.security.util.AlgorithmConstraints;

import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

/**
 * A simple validator: trusts a chain that reaches, or is signed by, one of
 * a collection of trusted certificates.
 */
final class CollectionValidator extends CertificateValidator {
	private final Collection<X509Certificate> trustedCerts;

	/**
	 * The raw collection is assumed to hold only X509Certificate elements.
	 */
	@SuppressWarnings("unchecked")
	CollectionValidator(String variant, Collection trustedCerts) {
		super(COLLECTION_TYPE, variant);
		this.trustedCerts = trustedCerts;
	}

	@Override
	public Collection getTrustedCertificates() {
		return trustedCerts;
	}

	/*
	 * Walks the chain in issuer order up to the first trusted certificate,
	 * checking each certificate before it: its validity, the constraints and
	 * its signature by the next one, which must be a CA unless it is trusted. If none is trusted, the last certificate
	 * must be signed by a trusted one, which then ends the returned chain.
	 */
	@Override
	X509Certificate[] doValidate(X509Certificate[] chain, Collection<X509Certificate> collection,
			AlgorithmConstraints constraints, Object params) throws CertificateException {
		if (chain == null || chain.length == 0) {
			throw new ValidationException("Empty certificate chain");
		}
		// Uses the date set on the validator if one is present, otherwise the current time.
		Date when = date != null ? date : new Date();
		AlgorithmChecker checker = constraints == null ? null : new AlgorithmChecker(constraints);
		for (int i = 0; i < chain.length; i++) {
			if (trustedCerts.contains(chain[i])) {
				// The returned chain ends at the trusted certificate. For example, in a
				// three-certificate chain whose middle element is trusted, elements 0 and 1 are
				// returned and element 2 is never checked.
				return Arrays.copyOf(chain, i + 1);
			}
			// Expired or not-yet-valid certificates raise their own CertificateException subtypes,
			// which propagate unwrapped.
			chain[i].checkValidity(when);
			if (checker != null) {
				try {
					checker.check(chain[i], Collections.<String>emptySet());
				} catch (CertPathValidatorException e) {
					throw new ValidationException(e.getMessage(), e);
				}
			}
			if (i + 1 < chain.length && !signedBy(chain[i], chain[i + 1])) {
				throw new ValidationException("Certificate " + i + " of the chain is not signed by the next one");
			}
			// A negative basic-constraints value means the certificate is not a CA. A trusted
			// issuer is exempt because the next iteration accepts it anyway.
			if (i + 1 < chain.length && !trustedCerts.contains(chain[i + 1]) && chain[i + 1].getBasicConstraints() < 0) {
				throw new ValidationException("Certificate " + (i + 1) + " of the chain is not a CA");
			}
		}
		// No certificate in the chain was trusted, so the only remaining path is a trusted
		// certificate that signed the last element. That anchor is appended, making the result one
		// element longer than the input.
		X509Certificate last = chain[chain.length - 1];
		for (X509Certificate trusted : trustedCerts) {
			if (signedBy(last, trusted)) {
				X509Certificate[] validated = Arrays.copyOf(chain, chain.length + 1);
				validated[chain.length] = trusted;
				return validated;
			}
		}
		throw new ValidationException(ValidationException.DEFAULT_MESSAGE);
	}

	private static boolean signedBy(X509Certificate cert, X509Certificate issuer) {
		// The cheap name comparison runs first, so the signature is only verified against a
		// plausible issuer.
		if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
			return false;
		}
		try {
			cert.verify(issuer.getPublicKey());
			return true;
		} catch (GeneralSecurityException e) {
			// Any verification failure counts as not signed, so callers report their own message.
			return false;
		}
	}
}
