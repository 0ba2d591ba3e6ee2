/*
 * Builds PKCS12 key stores for tests by running the JDK's keytool in a child process on files in a
 * temporary directory. Each result is loaded into memory so the directory can be removed.
 * selfSigned makes one key with a self-signed certificate. signedBy starts from such a key, has
 * keytool issue a certificate for it with the issuer's key and installs the new chain, so calls
 * can be nested to build chains of any depth.
 */
package com.ibm.jsse2;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Makes test key stores (PKCS12, password {@link #PASSWORD}) with the JDK's keytool.
 */
public final class TestCerts {
	/**
	 * Serves as both store password and key password; every keytool run gets it, and getKey reads
	 * keys back with it.
	 */
	public static final char[] PASSWORD = "testpass".toCharArray();

	private TestCerts() {
	}

	/** An RSA 2048 key entry with a self-signed certificate; keytoolExt are extra -genkeypair args. */
	public static KeyStore selfSigned(String alias, String dname, String... keytoolExt) throws Exception {
		Path dir = Files.createTempDirectory("testcerts");
		try {
			Path store = dir.resolve("keys.p12");
			keytool(keytoolExt, "-genkeypair", "-keystore", store.toString(), "-alias", alias, "-dname", dname,
					"-keyalg", "RSA", "-keysize", "2048");
			// The store is read fully into memory before finally deletes the directory and its
			// file.
			return load(store);
		} finally {
			delete(dir);
		}
	}

	/**
	 * An RSA 2048 key entry whose chain is [a certificate signed by the issuer's key,
	 * the issuer's chain...]; keytoolExt are extra -gencert args.
	 */
	public static KeyStore signedBy(KeyStore issuer, String issuerAlias, String alias, String dname,
			String... keytoolExt) throws Exception {
		Path dir = Files.createTempDirectory("testcerts");
		try {
			// The subject's key comes from a fresh self-signed store, and keytoolExt is not passed
			// here, so extensions land only on the issued certificate.
			KeyStore store = selfSigned(alias, dname);
			Path keys = dir.resolve("keys.p12");
			Path issuerKeys = dir.resolve("issuer.p12");
			Path request = dir.resolve("request.pem");
			Path cert = dir.resolve("cert.pem");
			try (OutputStream out = Files.newOutputStream(keys)) {
				store.store(out, PASSWORD);
			}
			try (OutputStream out = Files.newOutputStream(issuerKeys)) {
				issuer.store(out, PASSWORD);
			}
			// The request carries the subject's public key, and gencert signs it with the issuer's
			// private key into cert.pem.
			keytool(new String[0], "-certreq", "-keystore", keys.toString(), "-alias", alias, "-file", request.toString());
			keytool(keytoolExt, "-gencert", "-keystore", issuerKeys.toString(), "-alias", issuerAlias,
					"-infile", request.toString(), "-outfile", cert.toString());
			// The chain is the new certificate followed by the issuer's own chain. For an issuer
			// made by selfSigned that is [subject, issuer], and one more level of signedBy gives
			// three certificates.
			List<Certificate> chain = new ArrayList<>(Arrays.asList(issuer.getCertificateChain(issuerAlias)));
			try (InputStream in = Files.newInputStream(cert)) {
				chain.add(0, CertificateFactory.getInstance("X.509").generateCertificate(in));
			}
			// setKeyEntry replaces the self-signed chain under the same alias and keeps the same
			// key.
			store.setKeyEntry(alias, store.getKey(alias, PASSWORD), PASSWORD, chain.toArray(new Certificate[0]));
			return store;
		} finally {
			delete(dir);
		}
	}

	private static void keytool(String[] extra, String... args) throws Exception {
		List<String> command = new ArrayList<>();
		command.add(System.getProperty("java.home") + "/bin/keytool");
		command.addAll(Arrays.asList(args));
		// The extra arguments follow the command's own, and the store type and password always
		// come last.
		command.addAll(Arrays.asList(extra));
		command.addAll(Arrays.asList("-storetype", "PKCS12", "-storepass", new String(PASSWORD)));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// All output, merged with errors, is read before waitFor so keytool cannot stall on a full
		// pipe; a nonzero exit raises IllegalStateException with the command and that output.
		String output = new String(process.getInputStream().readAllBytes());
		if (process.waitFor() != 0) {
			throw new IllegalStateException(String.join(" ", command) + ": " + output);
		}
	}

	private static KeyStore load(Path store) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(store)) {
			keys.load(in, PASSWORD);
		}
		return keys;
	}

	private static void delete(Path dir) throws Exception {
		// Only files were written into dir, so deleting its entries one level deep empties it for
		// the final delete.
		try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
			for (Path file : files) {
				Files.delete(file);
			}
		}
		Files.delete(dir);
	}
}
