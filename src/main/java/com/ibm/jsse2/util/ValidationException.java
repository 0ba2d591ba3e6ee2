/*
 * Reports validation failures as a CertificateException, so callers that catch that type also
 * catch these.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;

/**
 * Thrown when a certificate chain cannot be validated.
 */
public class ValidationException extends CertificateException {

	private static final long serialVersionUID = 1L;

	/**
	 * The message used when no trusted certificate anchors the chain.
	 */
	static final String DEFAULT_MESSAGE = "Certificate chain not trusted";

	public ValidationException(String message) {
		super(message);
	}

	public ValidationException(String message, Throwable cause) {
		super(message, cause);
	}
}
