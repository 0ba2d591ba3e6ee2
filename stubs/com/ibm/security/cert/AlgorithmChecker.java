// Stand-in for the outside certificate-path checker that applies algorithm constraints to each certificate.
package com.ibm.security.cert;

import com.ibm.security.util.AlgorithmConstraints;
import com.ibm.security.util.CryptoPrimitive;

import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorException.BasicReason;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

public class AlgorithmChecker extends PKIXCertPathChecker {
	private static final Set<CryptoPrimitive> SIGNATURE = EnumSet.of(CryptoPrimitive.SIGNATURE);

	private final AlgorithmConstraints constraints;

	public AlgorithmChecker(AlgorithmConstraints constraints) {
		this.constraints = constraints;
	}

	@Override
	public void init(boolean forward) {
		// each certificate is checked on its own: nothing to reset
	}

	@Override
	public boolean isForwardCheckingSupported() {
		// Returns true here, whereas the JDK's AlgorithmChecker does not support forward checking
		// and returns false.
		return true;
	}

	@Override
	public Set<String> getSupportedExtensions() {
		return null;
	}

	/** Refuses the certificate if the constraints refuse its signature algorithm or its public key. */
	@Override
	public void check(Certificate cert, Collection<String> unresolvedCritExts) throws CertPathValidatorException {
		X509Certificate x509 = (X509Certificate) cert;
		if (!constraints.permits(SIGNATURE, x509.getSigAlgName(), null)) {
			throw new CertPathValidatorException("Signature algorithm not permitted: " + x509.getSigAlgName(),
					null, null, -1, BasicReason.ALGORITHM_CONSTRAINED);
		}
		if (!constraints.permits(SIGNATURE, x509.getPublicKey())) {
			throw new CertPathValidatorException("Public key not permitted: " + x509.getPublicKey().getAlgorithm(),
					null, null, -1, BasicReason.ALGORITHM_CONSTRAINED);
		}
	}
}
