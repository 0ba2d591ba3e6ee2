/*
 * Validates an X.509 certificate chain against a fixed set of trusted certificates through the
 * PKIX CertPathValidator and CertPathBuilder APIs, and returns the accepted path with its anchor
 * certificate appended. Each constructor fills trustedCertificates, the PKIXBuilderParameters and
 * keysBySubject, an index of trusted public keys by subject. doValidate only reads these, writing
 * per-call settings into a clone, and lastPathLength is the only field changed after construction.
 * doValidate walks the chain from the leaf until it meets a trusted certificate or key, then hands
 * a prefix or the whole chain to validatePath, or falls back to buildPath. Both helpers apply the
 * inherited date, wrap GeneralSecurityException in ValidationException and finish through
 * pathWithAnchor.
 */
package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;
import com.ibm.security.util.AlgorithmConstraints;

import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.action.GetBooleanAction;

/**
 * Internal helper class that validates certificate chains using PKIX.
 */
public final class PKIXChainValidator extends CertificateValidator {
	/**
	 * Read once from the system property named by strings[15]; GetBooleanAction yields true only
	 * when that property is set to "true", ignoring case.
	 */
	private static final boolean revocationEnabled;
	private static final boolean defaultEnabled = true;
	/**
	 * Used as the membership test for trusted certificates in doValidate; the first constructor
	 * keeps a Set argument as given and copies any other collection.
	 */
	private final Set<X509Certificate> trustedCertificates;
	private final PKIXBuilderParameters params;
	/**
	 * Stays -1 until validatePath runs; buildPath never updates it.
	 */
	private int lastPathLength = -1;
	
	/*
	 * a map from subject DN to List of public keys
	 * that occur on the trusted certificates. Used to determine if a chain
	 * terminates in a certificate with a public key that is trusted 
	 */
	private final Map<X500Principal, List<PublicKey>> keysBySubject;
	private final CertificateFactory certFactory;
	private final boolean verifySignatures;
	private static final String[] strings;

	static {
		// XOR-decodes the string table
		String[] values = new String[16];
		String[] encoded = {
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", ""
		};
		// Each character is XORed with a key chosen by its position modulo 5, for example position
		// 7 gives 7 % 5 = 2 and key 82, so the five keys repeat along the string.
		for (int index = 0; index < values.length; index++) {
			char[] chars = encoded[index].toCharArray();
			int length = chars.length;
			int pos = 0;
			while (pos < length) {
				int key;
				switch (pos % 5) {
				case 0:
					key = 98;
					break;
				case 1:
					key = 51;
					break;
				case 2:
					key = 82;
					break;
				case 3:
					key = 116;
					break;
				default:
					key = 74;
				}
				chars[pos] = (char) (chars[pos] ^ key);
				pos++;
			}
			// Interning makes equal decoded values share one instance, which the identity
			// comparisons in configureRevocation depend on.
			values[index] = new String(chars).intern();
		}
		strings = values;
		revocationEnabled = AccessController.doPrivileged(new GetBooleanAction(strings[15]));
	}
	
	PKIXChainValidator(final String variant, final Collection<X509Certificate> trustedCerts) {
		super(strings[3], variant);
		if (trustedCerts instanceof Set) {
            trustedCertificates = (Set<X509Certificate>) trustedCerts;
        }
        else {
            trustedCertificates = new HashSet<X509Certificate>(trustedCerts);
        }
		
		// Every trusted certificate becomes an anchor with no name constraints.
		final Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
        for (final X509Certificate cert : trustedCerts) {
            anchors.add(new TrustAnchor(cert, null));
        }
        try {
            // PKIXBuilderParameters rejects an empty anchor set, so an empty trustedCerts
            // collection ends construction with a RuntimeException.
            params = new PKIXBuilderParameters(anchors, null);
        }
        catch (InvalidAlgorithmParameterException iape) {
            throw new RuntimeException(strings[13] + iape.toString(), iape);
        }
        
        // Must run after params is assigned because it writes the revocation flag into it.
        configureRevocation(variant);
		
		// build map of trusted public keys for each certificate subject
        keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
        for (X509Certificate cert : trustedCerts) {
            X500Principal subject = cert.getSubjectX500Principal();
            List<PublicKey> keys;
            // Certificates that share a subject pile their keys into one list, and duplicates are
            // kept.
            if (keysBySubject.containsKey(subject)) {
                keys = keysBySubject.get(subject);
            }
            else {
                keys = new ArrayList<PublicKey>();
                keysBySubject.put(subject, keys);
            }
            keys.add(cert.getPublicKey());
        }

        try {
            // A missing factory type or provider is wrapped in an unchecked exception, so the
            // validator cannot be built without its CertificateFactory.
            certFactory = CertificateFactory.getInstance(strings[9], strings[11]);
        } catch (CertificateException e) {
            throw new RuntimeException(strings[8], e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[10], e);
        }
        // Signature checks in anyKeyVerifies and the untrusted-root branch of doValidate depend on
        // this, which uses equals rather than identity.
        verifySignatures = variant.equals(strings[7]);
   	}
	
	PKIXChainValidator(final String variant, final PKIXBuilderParameters parameters) {
		super(strings[3], variant);
		trustedCertificates = new HashSet<X509Certificate>();
		// Anchors built from a bare public key have no certificate and are skipped here, so they
		// appear in neither trustedCertificates nor keysBySubject.
		Set<TrustAnchor> anchors = parameters.getTrustAnchors();
        for (final TrustAnchor anchor : anchors) {
            X509Certificate xc = anchor.getTrustedCert();
            if (xc != null) {
                trustedCertificates.add(xc);
            }
        }
        // The caller's parameters are stored as given and configureRevocation is not called, so
        // their revocation setting stays as supplied.
        params = parameters;


		// build map of trusted public keys for each certificate subject
        keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
        for (X509Certificate cert : trustedCertificates) {
            X500Principal subject = cert.getSubjectX500Principal();
            List<PublicKey> keys;
            if (keysBySubject.containsKey(subject)) {
                keys = keysBySubject.get(subject);
            }
            else {
                keys = new ArrayList<PublicKey>();
                keysBySubject.put(subject, keys);
            }
            keys.add(cert.getPublicKey());
        }

        try {
            certFactory = CertificateFactory.getInstance(strings[9], strings[11]);
        }
        catch (CertificateException e) {
            throw new RuntimeException(strings[8], e);
        }
        catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[10], e);
        }
        verifySignatures = variant.equals(strings[7]);
	}
	
	@Override
	public Collection getTrustedCertificates() {
		return trustedCertificates;
	}
	
	public int getLastPathLength() {
		return lastPathLength;
	}
	
	private void configureRevocation(String variant) {
		// Revocation follows the system property only when the variant is the very same instance
		// as strings[4] or strings[5]; every other variant turns it off.
		if ((variant == strings[4]) || (variant == strings[5])) {
			params.setRevocationEnabled(revocationEnabled);
		} else {
			params.setRevocationEnabled(false);
		}
	}
	
	public PKIXBuilderParameters getParams() {
		return this.params;
	}
	
	@Override
	X509Certificate[] doValidate(X509Certificate[] chain,
			Collection<X509Certificate> otherCerts,
			AlgorithmConstraints constraints, Object parameter)
					throws CertificateException {
		// An absent or empty chain is rejected before any PKIX work.
		if (chain == null || chain.length == 0) {
			throw new CertificateException(strings[6]);
		}
		// All later additions (checker, anchors, target selector, cert store, date) go into this
		// copy, so they do not build up on the shared params across calls.
		PKIXBuilderParameters myParams = (PKIXBuilderParameters) params.clone();
		if (constraints != null) {
			myParams.addCertPathChecker(new AlgorithmChecker(constraints));
		}
		// Walk the chain until a trusted certificate or a trusted key is found.
		X509Certificate[] checkChain = chain;
		X500Principal orig = null;
		// After each step orig holds the issuer of the certificate just checked, so the next
		// subject must equal it for the chain to be in issuer order.
		for (int i = 0; i < chain.length; i++, orig = checkChain[i - 1].getIssuerX500Principal()) {
			X509Certificate cert = checkChain[i];
			X500Principal subject = cert.getSubjectX500Principal();
			if (i != 0 && ! subject.equals(orig)) {
				// chain is not in issuer order; build a path instead
				return buildPath(chain, otherCerts, myParams);
			}
			
			// a trusted certificate or key ends the chain; only the part
			// before it is validated
			if (trustedCertificates.contains(cert) || (keysBySubject.containsKey(subject) && keysBySubject.get(subject).contains(cert.getPublicKey()))) {
				
				// A leaf that is itself trusted is returned alone without any path validation.
				if (i == 0) {
					return new X509Certificate[]{chain[0]};
				}
				// Only the certificates below the trusted one are validated against the full
				// anchor set; for a chain of 3 whose third entry is trusted, i is 2 and
				// chain[0..1] is validated.
				X509Certificate[] checkChainArray3 = new X509Certificate[i];
				System.arraycopy(checkChain, 0, checkChainArray3, 0, i);
				return validatePath(checkChainArray3, myParams);
			}
		}
		// chain[chain.length - 1] isn't in our db of trusted certs.
        // if chain[chain.length - 1]'s issuer is in our db, validate the whole chain.
        X509Certificate finalcert = checkChain[checkChain.length - 1];
        X500Principal finalcertIssuer = finalcert.getIssuerX500Principal();
        X500Principal finalcertSubject = finalcert.getSubjectX500Principal();
        // A self-issued final certificate is excluded here, since its issuer index entry would be
        // itself.
        if (keysBySubject.containsKey(finalcertIssuer) && ! finalcertIssuer.equals(finalcertSubject)) {

            // With signature checks off, a matching issuer subject alone is enough to validate the
            // whole chain.
            if (anyKeyVerifies(keysBySubject.get(finalcertIssuer), finalcert)) {
                return validatePath(checkChain, myParams);
            }
        }

        // This branch never returns a chain: after the call, the default ValidationException is
        // thrown, and a failing validatePath raises its own exception first.
        if (verifySignatures) {
             if (checkChain.length > 1) {
                X509Certificate[] newChain = new X509Certificate[checkChain.length - 1];
                System.arraycopy(checkChain, 0, newChain, 0,
                            newChain.length);
                try {
                    // For a chain of 3, the first two certificates are validated with chain[2] as
                    // the only anchor.
                    myParams.setTrustAnchors(Collections.singleton(new TrustAnchor(
                            checkChain[checkChain.length - 1], null)));
                } catch (InvalidAlgorithmParameterException e) {
                    // should never happen
                    throw new CertificateException(e);
                }
                validatePath(newChain, myParams);
            }
            throw new ValidationException(ValidationException.DEFAULT_MESSAGE);
        } else {
            // if we're not verifying signatures, try to build a new chain
            // with our trusted certificates
            return buildPath(checkChain, otherCerts, myParams);
        }
	}
	
	/*
     * Internal method that returns whether the specified key verifies the
     * specified certificate.
     */
    private boolean anyKeyVerifies(List<PublicKey> keys, X509Certificate cert) {
        // Each trusted key for the issuer is tried in turn and the first that verifies the
        // signature ends the search; an empty list gives false.
        if (verifySignatures) {
            for (PublicKey key : keys) {
                try {
                    cert.verify(key);

                    // if we get to this point, the certificate was verified
                    // successfully against one of the trusted keys
                    return true;
                }
                catch (Exception notVerified) {
                }
            }

            // certificate not verified
            return false;
        }
        else {
            // Without signature checks any list, even an empty one, counts as verified.
            return true; // indicating verification successful
        }
    }
    
    /*
     * Returns the certificates of the supplied CertPath followed by the
     * certificate of the TrustAnchor.
     */
    private static X509Certificate[] pathWithAnchor(CertPath path, TrustAnchor anchor)
            throws CertificateException {
        List<? extends Certificate> newPath = path.getCertificates();
        // One slot more than the path: toArray fills the first n entries and the anchor
        // certificate fills the last, so a path of 2 gives an array of 3.
        X509Certificate[] newPathArray = new X509Certificate[newPath.size() + 1];
        newPath.toArray(newPathArray);

        X509Certificate finalCert = anchor.getTrustedCert();
        if (finalCert == null) {
            // An anchor made only from a public key has no certificate to append, so the result is
            // rejected.
            throw new ValidationException(strings[12]);
        }
        newPathArray[newPathArray.length - 1] = finalCert;
        return newPathArray;
    }
    
    /*
     * Configures the PKIX parameter's date, if set.
     */
    private void applyDate(PKIXBuilderParameters params2) {
        if (date != null) {
            params2.setDate(date);
        }
    }
    
    /*
     * Internal method to validate the specified certificate with the
     * specified parameter settings.
     */
    private X509Certificate[] validatePath(X509Certificate[] certs, PKIXBuilderParameters params2) throws CertificateException {
        try {
            applyDate(params2);
            // Provider and algorithm come from the decoded table, so both must be available at run
            // time or the call fails as a ValidationException.
            CertPathValidator validator = CertPathValidator.getInstance(strings[3], strings[1]);
            CertPath path = certFactory.generateCertPath(Arrays.asList(certs));
            // Set before validate runs, so a failing validation still records the attempted
            // length.
            lastPathLength = certs.length;
            PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) validator.validate(path, params2);
            TrustAnchor anchor =result.getTrustAnchor();
            return pathWithAnchor(path, anchor);
        } catch (GeneralSecurityException e) {
            throw new ValidationException(strings[14] + e.toString(), e);
        }
    }
    
    /*
     * Internal method to build a certificate path for the specified
     * certificate.
     */
    private X509Certificate[] buildPath(X509Certificate[] certs, Collection<X509Certificate> otherCerts, PKIXBuilderParameters params2) throws CertificateException {
        PKIXCertPathBuilderResult result;
        try {
            applyDate(params2);

            X509CertSelector selector = new X509CertSelector();
            // The leaf certificate is the target the builder must reach from an anchor.
            selector.setCertificate(certs[0]);
            params2.setTargetCertConstraints(selector);

            Collection<X509Certificate> certStore = new ArrayList<X509Certificate>();
            // The supplied chain and any extra certificates become the only candidates the builder
            // can draw intermediates from, besides stores already in the parameters.
            certStore.addAll(Arrays.asList(certs));

            if (otherCerts != null) {
                certStore.addAll(otherCerts);
            }

            CollectionCertStoreParameters c =
                new CollectionCertStoreParameters(certStore);
            params2.addCertStore(CertStore.getInstance(strings[0], c, strings[1]));
            CertPathBuilder builder = CertPathBuilder.getInstance(strings[3], strings[1]);
            result = (PKIXCertPathBuilderResult) builder.build(params2);
            TrustAnchor anchor = result.getTrustAnchor();
            return pathWithAnchor(result.getCertPath(), anchor);
        }
        catch (GeneralSecurityException e) {
            // Builder failures, including no path to any anchor, come back as ValidationException
            // with the cause attached.
            throw new ValidationException(strings[2] + e.toString(), e);
        }
    }
}
