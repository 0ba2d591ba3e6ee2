/*
 * Validates X.509 certificate chains through a subclass picked by a type string, then checks the
 * end-entity certificate. The static getInstance methods return a CollectionValidator or a
 * PKIXChainValidator. They take the trusted roots from a KeyStore, from a collection, or from PKIX
 * builder parameters. Every validate overload fills its missing arguments with null and calls the
 * four-argument validate. That method runs the subclass's doValidate and hands the first
 * certificate of the result to the EndEntityChecker.
 */
package com.ibm.jsse2.util;

import com.ibm.security.util.AlgorithmConstraints;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

public abstract class CertificateValidator {

	final String name;
	final EndEntityChecker checker;
	
	/**
	 * The checker is built from both type and variance, but name keeps only the variance.
	 */
	CertificateValidator(String type, String variance) {
		this.name = variance;
		this.checker = EndEntityChecker.getInstance(type, variance);
	}
	
	static final X509Certificate[] EMPTY_CHAIN = new X509Certificate[0];

    public static final String COLLECTION_TYPE = "";
    
	public static final String PKIX_TYPE = "";
	
	public static final String TYPE_F = "";

	public static final String TYPE_G = "";

	public static final String TYPE_H = "";

	public static final String TYPE_E = "";

	public static final String TYPE_J = "";
	
	public static final String TYPE_D = "";
	
	public static final String TYPE_I = "";

	/**
	 * Reads the trusted certificates out of the key store with TrustStoreUtil, then chooses the
	 * subclass as the collection overload does.
	 */
	public static CertificateValidator getInstance(String type, String variance,
			KeyStore ks) {
		return CertificateValidator.getInstance(type, variance, TrustStoreUtil.getTrustedCerts(ks));
	}

	/**
	 * Any type other than the two recognised constants throws IllegalArgumentException, with the
	 * type appended to the message.
	 */
	public static CertificateValidator getInstance(String type, String variance, Collection rootCerts) {
		if(type.equals(COLLECTION_TYPE)) {
			return new CollectionValidator(variance, rootCerts);
		} else if (type.equals(PKIX_TYPE)) {
 			return new PKIXChainValidator(variance, rootCerts);
		} else {
			throw new IllegalArgumentException(MESSAGES[1] + type);
		}
	}

	/**
	 * Builder parameters suit only the PKIX validator, so any other type is rejected.
	 */
	public static CertificateValidator getInstance(String type,
			String variance, PKIXBuilderParameters params) {
		if(!type.equals(PKIX_TYPE)) {
			throw new IllegalArgumentException(MESSAGES[0]);
		}
			
		return new PKIXChainValidator(variance, params);
	}

	public final X509Certificate[] validate(X509Certificate[] chain) throws CertificateException {
		return this.validate(chain, null, null);
	}
	
	public final X509Certificate[] validate(X509Certificate[] chain,
			Collection col) throws CertificateException {
		return this.validate(chain, col, null);
	}
	
	/**
	 * The algorithm constraints are passed as null on this path.
	 */
	public final X509Certificate[] validate(X509Certificate[] chain,
			Collection col, Object params) throws CertificateException {
		return this.validate(chain, col, null, params);
	}
 	
 	public final X509Certificate[] validate(X509Certificate[] chain,
 			Collection<X509Certificate> collection,
 			AlgorithmConstraints constraints, Object params)
 			throws CertificateException {
 		X509Certificate[] rc = this.doValidate(chain, collection, constraints, params);
 		// A result of length 0 or 1 skips the end-entity check, while a two-certificate chain
 		// checks rc[0].
 		if(rc.length > 1) {
 			checker.check(rc[0], params);	// check the end-entity certificate
 		}
 		return rc;
	}

 	abstract X509Certificate[] doValidate(X509Certificate[] chain,
 			Collection<X509Certificate> collection,
 			AlgorithmConstraints constraints, Object params)
 			throws CertificateException;
	
	/**
	 * Volatile, so a date set by one thread is visible to threads that validate.
	 */
	@Deprecated volatile Date date;
	@Deprecated public void setDate(Date date) {
		this.date = date;
	}

	public abstract Collection getTrustedCertificates();

	// Messages for the exceptions thrown above.
	private static final String[] MESSAGES;
	static {
		String[] table = new String[] {"", ""};
		MESSAGES = table;
	}
}
