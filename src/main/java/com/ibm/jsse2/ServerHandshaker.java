/*
 * Runs the server side of an SSL/TLS handshake. processHandshakeMessage checks message order and
 * dispatches each client message. handleClientHello answers a ClientHello with ServerHello,
 * Certificate, ServerKeyExchange, an optional CertificateRequest and ServerHelloDone, and later
 * handlers derive the master secret and check CertificateVerify and Finished. In delegated mode
 * slow steps are queued as DelegatedTask objects in the inherited pending map, the numeric state
 * field records where the flight stopped, and getNextStatusWhenNeedTask and getHandshakeStatus
 * resume from there. Checks that need a master secret not yet derived wait in deferredChecks, and
 * all text and map keys come from the ob table built by the static initializer.
 */
package com.ibm.jsse2;

import com.ibm.security.util.KeyUtil;

import java.io.IOException;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

import sun.security.action.GetPropertyAction;

/**
 * Server side of the SSL/TLS handshake.
 */
final class ServerHandshaker extends Handshaker {

	/**
	 * Certificate chain and private key picked by setupPrivateKeyAndChain for the chosen suite.
	 * trySetCipherSuite nulls both before each candidate, so a rejected suite leaves nothing
	 * stale. Once an ephemeral RSA ServerKeyExchange has been built, privateKey is replaced by
	 * ephemeralPrivateKey, so the RSA ClientKeyExchange is later opened with the ephemeral key.
	 */
	private X509Certificate[] certChain;
	private PrivateKey privateKey;

	/**
	 * Set only by the second pass of trySetCipherSuite for RSA suites; it makes the RSA branch of
	 * the ServerKeyExchange switch send ephemeralPublicKey.
	 */
	private boolean useEphemeralRsaKey = false;
	// set once a client certificate chain has been accepted, cleared by CertificateVerify
	private boolean needClientVerify = false;
	/**
	 * Ephemeral RSA pair from setupEphemeralRsaKeys; reset to null before each cipher suite
	 * candidate.
	 */
	private PrivateKey ephemeralPrivateKey;
	private PublicKey ephemeralPublicKey;

	// client authentication mode: 0 none, 1 requested, 2 required
	private byte clientAuthMode;

	/**
	 * Key agreements built during suite selection. The same object supplies the server's public
	 * value for the ServerKeyExchange and later computes the shared secret from the client's
	 * ClientKeyExchange, so it must live from one message to the next.
	 */
	private DhKeyAgreement dhKeyAgreement;
	private EcdhKeyAgreement ecdhKeyAgreement;

	/**
	 * Client's elliptic curves extension from the ClientHello, or null when absent; it limits the
	 * ephemeral curve choice and, in setupPrivateKeyAndChain, the curve an EC certificate may use.
	 */
	private EcCurveSelector ecExtension;
	/**
	 * Starts at -1 and is handed to EcCurveSelector.getSupportedCurve when Suite B mode is on and
	 * the client sent a curves extension.
	 */
	protected int selectedCurve = -1;
	/**
	 * Signature algorithm for the ServerKeyExchange at TLS 1.2 and later, chosen in
	 * trySetCipherSuite; a null result there rejects the candidate suite.
	 */
	KeyExchangeSelector preferableSignatureAlgorithm;
	/**
	 * Version from the ClientHello, kept apart from the negotiated version because RSA
	 * ClientKeyExchange parsing and master secret derivation are given this value.
	 */
	private ProtocolVersion clientRequestedVersion;
	// results of deferred checks, keyed by name
	private HashMap deferredChecks = new HashMap<>();

	final boolean hb = true;
	final boolean ib = false;
	/**
	 * True for a handshake on an already-established connection: handleClientHello then applies
	 * the renegotiation rules, and handleCertificate compares the client certificate fingerprint
	 * instead of recording it.
	 */
	private boolean isRenegotiating;

	/**
	 * DH key size policy, fixed once by the static initializer from a system property. At most one
	 * flag is set, and customDhKeySize stays -1 unless the property held 1024 or 2048.
	 * setupEphemeralDhKeys reads these only for non-export suites.
	 */
	private static boolean useMatchedDhKeySize;
	private static boolean useLegacyDhKeySize;
	private static int customDhKeySize;
	KeyExchangeSelector nb_2;
	/**
	 * 93-entry string table filled by the static initializer. Its entries serve as alert text,
	 * debug switch names, key manager key types and keys into the pending and deferredChecks maps,
	 * so a key must use the same index where it is written and where it is read.
	 */
	private static final String[] ob;

	/**
	 * clientAuth is the mode byte (0 none, 1 requested, 2 required); the superclass only learns
	 * whether it is non-zero.
	 */
	ServerHandshaker(SSLSocketContext sslContext, SessionParams sessionParams, ConnectionState connectionState, byte clientAuth, boolean renegotiation) {
		super(sslContext, sessionParams, connectionState, clientAuth != 0, false);
		clientAuthMode = clientAuth;
		this.isRenegotiating = renegotiation;
	}

	/**
	 * A change affects only later messages: whether a client Certificate is allowed, whether a
	 * CertificateRequest is sent, whether alert 41 is tolerated and whether Finished demands a
	 * verified peer.
	 */
	void setClientAuthMode(byte clientAuth) {
		clientAuthMode = clientAuth;
	}

	/**
	 * Handles one incoming handshake message of the given type and length read from input, then
	 * advances lastMessageType, the highest type accepted so far, which drives the order check.
	 */
	@Override
	void processHandshakeMessage(byte type, int length) throws IOException {
		// Types must rise, except that anything may follow a ClientKeyExchange (16) and a
		// CertificateVerify (15) always passes. Example: after ClientHello (1) and Certificate
		// (11), a second Certificate fails because 11 >= 11.
		if (this.lastMessageType >= type && this.lastMessageType != 16 && type != 15) {
			throw new SSLProtocolException(ob[14] + this.lastMessageType + ob[11] + type);
		}

		switch (type) {
		case 1: {
			HandshakeMessage.ClientHello hello = null;
			try {
				hello = new HandshakeMessage.ClientHello(input, length);
			} catch (SSLProtocolException e) {
				// A malformed ClientHello is answered with fatal alert 50 (decode_error).
				connection.fatal((byte) 50, e.getMessage());
			}
			handleClientHello(hello);
			break;
		}

		case 11:
			// A client Certificate is legal only when client authentication was asked for;
			// otherwise alert 10 ends the handshake.
			if (clientAuthMode == 0) {
				connection.fatal((byte) 10, ob[18]);
			}
			handleCertificate(new HandshakeMessage.CertificateMsg(input));
			break;

		case 15: {
			// CertificateVerify is parsed against the signature algorithms this side supports and
			// the negotiated version.
			Collection algorithms = KeyExchangeSelector.getSupportedAlgorithms(this.algorithms);
			handleCertificateVerify(new HandshakeMessage.CertificateVerify(input, algorithms, protocolVersion));
			break;
		}

		case 16: {
			SecretKey key;
			// The premaster secret comes from the message matching the negotiated key exchange,
			// and each branch leaves it in key for the derivation below.
			switch (cipherSuite) {
			case K_RSA:
			case K_RSA_EXPORT:
				key = handleRsaKeyExchange(new RsaClientKeyExchangeMsg(protocolVersion, clientRequestedVersion, CryptoUtil.getSecureRandom(), input, length, privateKey));
				break;

			case K_DHE_RSA:
			case K_DHE_DSS:
			case K_DH_ANON:
				key = handleDhKeyExchange(new DhClientKeyExchangeMsg(input));
				// In delegated mode a DhMasterSecretTask is queued under ob[15];
				// handleCertificateVerify tests that key to decide whether to defer its check.
				if (delegated) {
					DhMasterSecretTask task = new DhMasterSecretTask(key, clientRequestedVersion);
					pending.put(ob[15], task);
					if (Debug.isOn(ob[12])) {
						Debug.println(Debug.TRACE, ob[19]);
					}
				}
				break;

			case K_ECDH_RSA:
			case K_ECDH_ECDSA:
			case K_ECDHE_RSA:
			case K_ECDHE_ECDSA:
			case K_ECDH_ANON:
				key = handleEcdhKeyExchange(new EcdhClientKeyExchangeMsg(input));
				// Same as the DH branch, with the task stored under ob[16].
				if (delegated) {
					EcdhMasterSecretTask task = new EcdhMasterSecretTask(key, clientRequestedVersion);
					pending.put(ob[16], task);
					if (Debug.isOn(ob[12])) {
						Debug.println(Debug.TRACE, ob[13]);
					}
				}
				break;

			// Kerberos and any other key exchange have no ClientKeyExchange handling here and end
			// in SSLProtocolException.
			default:
				throw new SSLProtocolException(ob[20] + cipherSuite);
			}

			// The master secret is derived with the ClientHello version, not the negotiated one.
			deriveMasterSecret(key, clientRequestedVersion);
			break;
		}

		case 20:
			handleFinished(new HandshakeMessage.Finished(protocolVersion, input, sessionCipher));
			break;

		default:
			throw new SSLProtocolException(ob[17] + type);
		}

		// A CertificateVerify that arrives before any ClientKeyExchange moves lastMessageType to
		// 17, so a later ClientKeyExchange (16) fails the order check. After a ClientKeyExchange
		// the value stays 16 on a CertificateVerify, because 16 < 15 is false.
		if (this.lastMessageType < type) {
			if (type == 15) {
				this.lastMessageType = type + 2;
			} else {
				this.lastMessageType = type;
			}
		}
	}

	/**
	 * Answers a ClientHello: negotiates the version, applies the renegotiation-indication rules,
	 * tries to resume a cached session or else selects a suite and creates a session, then writes
	 * the server flight. In delegated mode it returns early after queuing a task and setting
	 * state, and getNextStatusWhenNeedTask writes the rest.
	 */
	private void handleClientHello(HandshakeMessage.ClientHello hello) throws IOException {
		if (debugStream != null && Debug.isOn(ob[4])) {
			hello.print(System.out);
		}
		input.digestNow();

		HandshakeMessage.ServerHello serverHello = new HandshakeMessage.ServerHello();

		clientRequestedVersion = hello.protocolVersion;
		// Versions below the configured minimum are refused and versions above the maximum are
		// capped. Example with minimum TLS 1.0 and maximum TLS 1.2: a TLS 1.1 hello runs at 1.1, a
		// TLS 1.3 hello runs at 1.2, and an SSL 3.0 hello fails.
		if (clientRequestedVersion.value < this.params.minVersion.value) {
			throw new SSLHandshakeException(ob[83] + clientRequestedVersion + ob[73]);
		}

		ProtocolVersion version;
		if (clientRequestedVersion.value <= this.params.maxVersion.value) {
			version = clientRequestedVersion;
		} else {
			version = this.params.maxVersion;
		}
		setVersion(version);
		serverHello.protocolVersion = protocolVersion;

		// Both randoms are kept on the handshaker because the ServerKeyExchange builders below are
		// given them.
		clientRandom = hello.random;
		serverRandom = new RandomCookie(context.getSecureRandom());
		serverHello.random = serverRandom;

		boolean secure;
		// First handshake on the connection: a client that signals renegotiation support gets an
		// empty renegotiation_info extension back. A client that does not is refused with alert 40
		// unless the inherited renegotiationInfo setting is 0 or 1.
		if (!isRenegotiating) {
			secure = checkRenegotiationInfo(hello);
			connection.setSecureRenegotiation(secure);

			if (secure) {
				serverHello.extensions.add(RenegotiationInfoExt.EMPTY);
			} else if (renegotiationInfo != 0 && renegotiationInfo != 1) {
				if (debugStream != null && Debug.isOn(ob[4])) {
					System.out.println(ob[85]);
				}
				connection.fatal((byte) 40, ob[78]);
			} else if (debugStream != null && Debug.isOn(ob[4])) {
				System.out.println(ob[66]);
			}
		} else {
			// secureRenegotiation 3 refuses every renegotiation. TLS 1.0 and later first send
			// warning alert 100 (no_renegotiation), which SSL 3.0 lacks, so there only the fatal
			// alert is sent.
			if (secureRenegotiation == 3) {
				if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
					connection.warning((byte) 100);
					connection.fatal((byte) 40, ob[69]);
				} else {
					connection.fatal((byte) 40, ob[69]);
				}
			}
			// Under secure renegotiation the client must not send the SCSV again, and the reply's
			// extension carries both verify data values from the previous handshake.
			secure = connection.isSecureRenegotiation();
			if (secure) {
				if (hello.cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV)) {
					if (debugStream != null && Debug.isOn(ob[4])) {
						System.out.println(ob[88]);
					}
					connection.fatal((byte) 40, ob[88]);
				}

				processResume((HandshakeMessage) hello);
				serverHello.extensions.add(new RenegotiationInfoExt(connection.getClientVerifyData(), connection.getServerVerifyData()));
			} else if (secureRenegotiation != 0) {
				if (hello.cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV) || hello.extensions.get(ExtensionType.EXT_RENEGOTIATION_INFO) != null) {
					connection.fatal((byte) 40, ob[82]);
				}
				if (debugStream != null && Debug.isOn(ob[4])) {
					System.out.println(ob[72]);
				}
			} else {
				// secureRenegotiation 0 forbids legacy renegotiation altogether.
				if (debugStream != null && Debug.isOn(ob[4])) {
					System.out.println(ob[65]);
				}
				if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
					connection.warning((byte) 100);
					connection.fatal((byte) 40, ob[84]);
				} else {
					connection.fatal((byte) 40, ob[84]);
				}
			}
		}

		// The field is reset before lookup; the local session below shadows it until resumption is
		// confirmed and it is copied back. A ClientHello with an empty session id skips the cache.
		session = null;
		if (hello.sessionId.length() != 0) {
			SSLSessionImpl session = ((SessionCache) context.engineGetServerSessionContext()).get(hello.sessionId.getId());

			if (session == null) {
				resumed = false;
				if (isRenegotiating && !secure) {
					if (debugStream != null && Debug.isOn(ob[4])) {
						System.out.println(ob[76]);
					}
					checkInsecureRenegotiation();
				}
			}

			// During insecure renegotiation only the connection's current session may be resumed;
			// any other id forces a full handshake, subject to checkInsecureRenegotiation.
			SessionId sessionId = connection.session.getSessionId();

			if (!hello.sessionId.equals(sessionId) && isRenegotiating && !secure) {
				session = null;
				resumed = false;
				if (debugStream != null && Debug.isOn(ob[4])) {
					System.out.println(ob[68]);
				}
				checkInsecureRenegotiation();
			}

			if (session != null) {
				// Resumption needs all of these: a rejoinable cached session, the same protocol
				// version, a verified peer when client authentication is required
				// (getPeerPrincipal throws otherwise), and a suite still supported and offered by
				// the client. Failing any one falls back to a full handshake without an alert.
				resumed = session.isRejoinable();

				if (resumed && session.getProtocolVersion() != protocolVersion) {
					if (isRenegotiating && !secure && debugStream != null && Debug.isOn(ob[4])) {
						System.out.println(ob[87]);
					}
					resumed = false;
				}
				if (resumed && clientAuthMode == 2) {
					try {
						session.getPeerPrincipal();
					} catch (SSLPeerUnverifiedException e) {
						if (isRenegotiating && !secure && debugStream != null && Debug.isOn(ob[4])) {
							System.out.println(ob[81]);
						}
						resumed = false;
					}
				}
				if (resumed) {
					CipherSuite suite = session.getSuite();
					if (isSuiteSupported(suite) && hello.cipherSuites.contains(suite)) {
						if (isRenegotiating && !secure) {
							if (debugStream != null && Debug.isOn(ob[4])) {
								System.out.println(ob[64]);
							}
							checkInsecureResumption();
						}
						// Resuming reuses the cached suite directly and bypasses
						// chooseCipherSuite.
						setCipherSuite(suite);
					} else {
						if (isRenegotiating && !secure && debugStream != null && Debug.isOn(ob[4])) {
							System.out.println(ob[71]);
						}
						resumed = false;
					}
				}
				if (resumed) {
					this.session = session;
					if (debugStream != null && (Debug.isOn(ob[4]) || Debug.isOn(ob[40]))) {
						System.out.println(ob[75] + this.session);
					}
				} else if (isRenegotiating && !secure) {
					if (debugStream != null && Debug.isOn(ob[4])) {
						System.out.println(ob[67]);
					}
					checkInsecureRenegotiation();
				}
			}
		} else if (isRenegotiating && !secure) {
			if (debugStream != null && Debug.isOn(ob[4])) {
				System.out.println(ob[86]);
			}
			checkInsecureRenegotiation();
		}

		// A full handshake is refused outright when newSessionAllowed is false.
		if (session == null) {
			if (!newSessionAllowed) {
				throw new SSLException(ob[80]);
			}

			ecExtension = (EcCurveSelector) hello.extensions.get(ExtensionType.EXT_ELLIPTIC_CURVES);

			// At TLS 1.2 a signature_algorithms extension that is empty, or shares nothing with
			// the local algorithms, ends the handshake; an absent extension is accepted.
			if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
				SupportedGroupsExt signatureAlgorithms = (SupportedGroupsExt) hello.extensions.get(ExtensionType.EXT_SIGNATURE_ALGORITHMS);
				if (signatureAlgorithms != null) {
					Collection requested = signatureAlgorithms.getSignatureAlgorithms();
					if (requested == null || requested.isEmpty()) {
						throw new SSLHandshakeException(ob[70]);
					}
					Collection supported = KeyExchangeSelector.getSupportedAlgorithms(algorithms, requested);
					if (supported.isEmpty()) {
						throw new SSLHandshakeException(ob[89]);
					}
					setIssuers(supported);
				}
			}
			// Delegated mode stops here: ServerHelloTask will pick the suite and create the
			// session, and state 2 tells getNextStatusWhenNeedTask to send the ServerHello once
			// that task is done.
			if (delegated) {
				ServerHelloTask task = new ServerHelloTask(hello, serverHello, version);
				pending.put(ob[35], task);
				state = 2;
				if (Debug.isOn(ob[12])) {
					Debug.println(Debug.TRACE, ob[74]);
				}
				return;
			}

			chooseCipherSuite(hello, version);
			// The new session records the negotiated version, the suite, the local signature
			// algorithms and the peer's host and port, and then the chosen suite and private key.
			session = new SSLSessionImpl(protocolVersion, sessionCipher, KeyExchangeSelector.getSupportedAlgorithms(algorithms), context.getSecureRandom(),
					connection.getPeerHost(), connection.getPeerPort(), false);
			session.setSuite(sessionCipher);
			session.setLocalPrivateKey(privateKey);
		}

		// ServerHello echoes the chosen suite, the session id (the cached one when resuming) and
		// the session's compression method.
		serverHello.cipherSuite = sessionCipher;
		serverHello.sessionId = session.getSessionId();
		serverHello.compressionMethod = session.getCompression();
		if (debugStream != null && Debug.isOn(ob[4])) {
			serverHello.print(System.out);
			System.out.println(ob[25] + session.getSuite());
		}
		serverHello.send(outStream);

		// On resumption no certificate or key exchange follows: the server's Finished comes right
		// after ServerHello, and sendFinished(false) leaves the client's Finished still expected.
		if (resumed) {
			// In delegated mode a task under ob[21] installs the cached master secret, and state 3
			// leads getNextStatusWhenNeedTask to send Finished once it has run.
			if (delegated) {
				Handshaker.MasterSecretTask task = new Handshaker.MasterSecretTask(session.getMasterSecret());
				pending.put(ob[21], task);
				state = 3;
				if (Debug.isOn(ob[12])) {
					Debug.println(Debug.TRACE, ob[79]);
				}
				return;
			}
			setMasterSecret(session.getMasterSecret());
			sendFinished(false);
			return;
		}

		// Every suite except anonymous DH and ECDH must send a certificate chain, and anonymous
		// ones must not have one; a mismatch raises RuntimeException rather than an alert.
		if (cipherSuite != CipherSuite.KeyExchange.K_DH_ANON && cipherSuite != CipherSuite.KeyExchange.K_ECDH_ANON) {
			if (certChain == null) {
				throw new RuntimeException(ob[26]);
			}
			HandshakeMessage.CertificateMsg certificateMsg = new HandshakeMessage.CertificateMsg(certChain);
			session.setLocalCertificates(certChain);
			if (debugStream != null && Debug.isOn(ob[4])) {
				certificateMsg.print(System.out);
			}
			certificateMsg.send(outStream);
		} else if (certChain != null) {
			throw new RuntimeException(ob[23]);
		}

		HandshakeMessage.ServerKeyExchange keyExchange;
		// RSA sends a ServerKeyExchange only with an ephemeral key; export RSA omits it when no
		// ephemeral key is used and the certificate key is at most 512 bits. DHE and ECDHE send
		// signed parameters, anonymous DH sends unsigned ones, and static ECDH and Kerberos send
		// none.
		switch (cipherSuite) {
		case K_RSA:
		case K_RSA_FIPS:
			if (!useEphemeralRsaKey) {
				keyExchange = null;
				break;
			}
			try {
				keyExchange = new HandshakeMessage.RsaClientKeyExchange(ephemeralPublicKey, privateKey, clientRandom, serverRandom, context.getSecureRandom());
				// After signing with the certificate key, privateKey switches to the ephemeral key
				// so the client's RSA ClientKeyExchange is opened with the matching private key.
				privateKey = ephemeralPrivateKey;
				break;
			} catch (GeneralSecurityException e) {
				// A signing failure goes to failHandshake; keyExchange stays null, so nothing is
				// sent.
				failHandshake(ob[33], e);
				keyExchange = null;
				break;
			}

		case K_RSA_EXPORT:
			if (!useEphemeralRsaKey && CryptoUtil.getKeySize(certChain[0].getPublicKey()) <= 512) {
				keyExchange = null;
				break;
			}
			try {
				keyExchange = new HandshakeMessage.RsaClientKeyExchange(ephemeralPublicKey, privateKey, clientRandom, serverRandom, context.getSecureRandom());
				privateKey = ephemeralPrivateKey;
				break;
			} catch (GeneralSecurityException e) {
				failHandshake(ob[33], e);
				keyExchange = null;
				break;
			}

		case K_DHE_RSA:
		case K_DHE_DSS:
			try {
				keyExchange = new HandshakeMessage.DhClientKeyExchange(dhKeyAgreement, privateKey, clientRandom.randomBytes, serverRandom.randomBytes, context.getSecureRandom(), preferableSignatureAlgorithm, protocolVersion);
				break;
			} catch (GeneralSecurityException e) {
				failHandshake(ob[29], e);
				keyExchange = null;
				break;
			}

		case K_DH_ANON:
			keyExchange = new HandshakeMessage.DhClientKeyExchange(dhKeyAgreement, protocolVersion);
			break;

		case K_ECDH_RSA:
		case K_ECDH_ECDSA:
			keyExchange = null;
			break;

		case K_ECDHE_RSA:
		case K_ECDHE_ECDSA:
		case K_ECDH_ANON:
			try {
				keyExchange = new HandshakeMessage.EcdhClientKeyExchange(ecdhKeyAgreement, privateKey, clientRandom.randomBytes, serverRandom.randomBytes, context.getSecureRandom(), preferableSignatureAlgorithm, protocolVersion);
				break;
			} catch (GeneralSecurityException e) {
				failHandshake(ob[24], e);
				keyExchange = null;
				break;
			}

		case K_KRB5:
		case K_KRB5_EXPORT:
			keyExchange = null;
			break;

		default:
			throw new RuntimeException(ob[36] + cipherSuite);
		}

		if (keyExchange != null) {
			if (debugStream != null && Debug.isOn(ob[4])) {
				keyExchange.print(System.out);
			}
			keyExchange.send(outStream);
		}

		// A CertificateRequest is sent only when client authentication is on and the suite
		// authenticates the server with a certificate.
		if (clientAuthMode != 0 && cipherSuite != CipherSuite.KeyExchange.K_DH_ANON && cipherSuite != CipherSuite.KeyExchange.K_ECDH_ANON && cipherSuite != CipherSuite.KeyExchange.K_KRB5
				&& cipherSuite != CipherSuite.KeyExchange.K_KRB5_EXPORT) {
			Collection algorithms = null;
			// At TLS 1.2 the request lists the local signature algorithms. Their hash names limit
			// which digests the handshake hash keeps for checking the client's CertificateVerify,
			// and an empty list or hash set ends the handshake.
			if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
				algorithms = getAlgorithms();
				if (algorithms.isEmpty()) {
					throw new SSLHandshakeException(ob[77]);
				}
				Set hashAlgorithms = KeyExchangeSelector.getHashAlgorithmNames(algorithms);
				if (hashAlgorithms.isEmpty()) {
					throw new SSLHandshakeException(ob[77]);
				}
				this.handshakeOut.restrictCertificateVerifyAlgs(hashAlgorithms);
			}
			X509Certificate[] acceptedIssuers = context.getX509TrustManager().getAcceptedIssuers();
			HandshakeMessage.CertificateRequest request = new HandshakeMessage.CertificateRequest(acceptedIssuers, cipherSuite, algorithms, protocolVersion);
			if (debugStream != null && Debug.isOn(ob[4])) {
				request.print(System.out);
			}
			request.send(outStream);
		} else if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
			this.handshakeOut.setCertificateVerifyAlg(null);
		}

		HandshakeMessage.ServerHelloDone helloDone = new HandshakeMessage.ServerHelloDone();
		if (debugStream != null && Debug.isOn(ob[4])) {
			helloDone.print(System.out);
		}
		helloDone.send(outStream);

		// The whole flight up to ServerHelloDone is flushed at once; the client's replies then
		// arrive through processHandshakeMessage.
		outStream.flush();
	}

	/**
	 * Walks the client's suites in the client's order and stops at the first that
	 * trySetCipherSuite accepts. The first pass allows every key exchange; the second retries RSA,
	 * export RSA and anonymous DH with ephemeral keys. Example: a client offering an ECDHE_ECDSA
	 * suite and then an RSA suite to a server holding only an RSA key gets the RSA suite in the
	 * first pass. Anonymous DH is skipped when client authentication is required.
	 */
	private void chooseCipherSuite(HandshakeMessage.ClientHello hello, ProtocolVersion version) throws IOException {
		// the first pass uses every key exchange, the second only the fallback ones
		boolean firstPass = true;
		for (int pass = 0; pass <= 1; pass++) {
			Iterator suites = hello.cipherSuites.iterator();
			while (suites.hasNext()) {
				CipherSuite suite = (CipherSuite) suites.next();
				if (isSuiteSupported(suite, version) && (clientAuthMode != 2 || suite.keyExchange != CipherSuite.KeyExchange.K_DH_ANON) && trySetCipherSuite(suite, firstPass, version)) {
					return;
				}
			}
			firstPass = false;
		}

		// No suite passed either pass, so the handshake ends with alert 40.
		connection.fatal((byte) 40, ob[55]);
	}

	/**
	 * Returns true after installing the suite and the keys it needs, or false so the caller tries
	 * the next suite; a resumed handshake accepts at once.
	 */
	boolean trySetCipherSuite(CipherSuite suite, boolean firstPass, ProtocolVersion version) throws IOException {
		if (debugStream != null && Debug.isOn(ob[4])) {
			debugStream.println(ob[1]);
		}
		if (resumed) {
			return true;
		}

		if (!suite.isAvailable()) {
			return false;
		}
		CipherSuite.KeyExchange keyExchange = suite.keyExchange;
		// Clears key material from the previous candidate so a rejected suite never leaves a
		// chain, key or agreement behind.
		privateKey = null;
		certChain = null;
		dhKeyAgreement = null;
		ephemeralPrivateKey = null;
		ephemeralPublicKey = null;
		// The peer's signature algorithms are used when known, otherwise the local ones.
		Collection algorithms = getPeerSignatureAlgorithms() != null ? getPeerSignatureAlgorithms() : getAlgorithms();

		if (firstPass) {
			if (debugStream != null && Debug.isOn(ob[4])) {
				debugStream.println(ob[9]);
			}
			switch (keyExchange) {
			case K_RSA:
			case K_RSA_EXPORT:
			case K_DHE_RSA:
			case K_ECDHE_RSA:
				// RSA key transport needs no signature algorithm, but DHE_RSA and ECDHE_RSA at TLS
				// 1.2 need one that the peer accepts for key type ob[6].
				if (keyExchange != CipherSuite.KeyExchange.K_RSA && keyExchange != CipherSuite.KeyExchange.K_RSA_EXPORT
						&& protocolVersion.value >= ProtocolVersion.TLS12.value) {
					preferableSignatureAlgorithm = KeyExchangeSelector.getPreferableAlgorithm(algorithms, ob[6], privateKey);
					if (preferableSignatureAlgorithm == null) {
						return false;
					}
				}
				if (!setupPrivateKeyAndChain(ob[6])) {
					return false;
				}
				// DHE_RSA sizes its DH group from the RSA key (see setupEphemeralDhKeys);
				// ECDHE_RSA fails when no curve can be agreed.
				if (keyExchange == CipherSuite.KeyExchange.K_DHE_RSA) {
					setupEphemeralDhKeys(suite.exportable, privateKey);
				} else if (keyExchange == CipherSuite.KeyExchange.K_ECDHE_RSA && !setupEphemeralEcdhKeys()) {
					return false;
				}
				break;
			// DHE_DSS follows the same steps with key type ob[2].
			case K_DHE_DSS:
				if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
					preferableSignatureAlgorithm = KeyExchangeSelector.getPreferableAlgorithm(algorithms, ob[2], privateKey);
					if (preferableSignatureAlgorithm == null) {
						if (debugStream != null && Debug.isOn(ob[4])) {
							System.out.println(ob[10] + suite);
						}
						return false;
					}
				}
				if (!setupPrivateKeyAndChain(ob[2])) {
					return false;
				}
				setupEphemeralDhKeys(suite.exportable, privateKey);
				break;
			// Anonymous DH needs no certificate; with no key given, matched sizing falls back to
			// 1024 bits.
			case K_DH_ANON:
				setupEphemeralDhKeys(suite.exportable, null);
				break;
			// Static ECDH uses key type ob[7] at TLS 1.2 and ob[8] before it, and builds the
			// agreement from the certificate's own EC key instead of an ephemeral pair.
			case K_ECDH_RSA:
				if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
					if (!setupPrivateKeyAndChain(ob[7])) {
						return false;
					}
				} else if (!setupPrivateKeyAndChain(ob[8])) {
					return false;
				}
				setupStaticEcdhKeys();
				break;
			// ECDH_ECDSA differs only in using key type ob[3] below TLS 1.2.
			case K_ECDH_ECDSA:
				if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
					if (!setupPrivateKeyAndChain(ob[7])) {
						return false;
					}
				} else if (!setupPrivateKeyAndChain(ob[3])) {
					return false;
				}
				setupStaticEcdhKeys();
				break;
			// ECDHE_ECDSA needs an EC certificate, then a signature algorithm at TLS 1.2, then an
			// agreed ephemeral curve; any missing piece rejects the suite.
			case K_ECDHE_ECDSA:
				if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
					if (!setupPrivateKeyAndChain(ob[7])) {
						return false;
					}
				} else if (!setupPrivateKeyAndChain(ob[3])) {
					return false;
				}

				if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
					preferableSignatureAlgorithm = KeyExchangeSelector.getPreferableAlgorithm(algorithms, ob[0], privateKey);
					if (preferableSignatureAlgorithm == null) {
						if (debugStream != null && Debug.isOn(ob[4])) {
							System.out.println(ob[10] + suite);
						}
						return false;
					}
				}
				if (!setupEphemeralEcdhKeys()) {
					return false;
				}
				break;
			// Anonymous ECDH needs only an ephemeral curve.
			case K_ECDH_ANON:
				if (!setupEphemeralEcdhKeys()) {
					return false;
				}
				break;
			default:
				throw new RuntimeException(ob[5] + suite);
			}
		} else {
			// In the second pass only RSA, export RSA and anonymous DH get another try.
			if (keyExchange != CipherSuite.KeyExchange.K_RSA && keyExchange != CipherSuite.KeyExchange.K_RSA_EXPORT && keyExchange != CipherSuite.KeyExchange.K_DH_ANON) {
				return false;
			}
			if (keyExchange == CipherSuite.KeyExchange.K_DH_ANON) {
				setupEphemeralDhKeys(suite.exportable, null);
			} else {
				// RSA suites now need a certificate key plus an ephemeral RSA pair, and
				// useEphemeralRsaKey makes the server send that pair's public key in a
				// ServerKeyExchange.
				if (!setupPrivateKeyAndChain(ob[2])) {
					return false;
				}
				if (!setupEphemeralRsaKeys(suite.exportable)) {
					return false;
				}
				useEphemeralRsaKey = true;
			}
		}

		// The accepted suite is recorded through the inherited setCipherSuite before returning
		// true.
		setCipherSuite(suite);
		return true;
	}

	/**
	 * Fetches an RSA pair from the context's ephemeral key manager, export-sized when asked; a
	 * null pair rejects the suite.
	 */
	private boolean setupEphemeralRsaKeys(boolean export) {
		KeyPair pair = context.getEphemeralKeyManager().getRSAKeyPair(export, context.getSecureRandom());
		if (pair == null) {
			return false;
		}

		ephemeralPublicKey = pair.getPublic();
		ephemeralPrivateKey = pair.getPrivate();
		return true;
	}

	/**
	 * Export suites always use 512 bits. Otherwise legacy mode gives 1024; matched mode gives 1024
	 * for a key of at most 1024 bits and 2048 above that (a 3072-bit RSA key gives 2048, a null
	 * key keeps 1024); a custom size of 1024 or 2048 is used as is; with no policy the size is
	 * 1024.
	 */
	private void setupEphemeralDhKeys(boolean export, Key key) {
		int keySize = export ? 512 : 1024;

		if (!export) {
			if (useLegacyDhKeySize) {
				keySize = 1024;
			} else if (useMatchedDhKeySize) {
				if (key != null) {
					keySize = KeyUtil.getKeySize(key) <= 1024 ? 1024 : 2048;
				}
			} else if (customDhKeySize > 0) {
				keySize = customDhKeySize;
			}
		}

		dhKeyAgreement = new DhKeyAgreement(keySize, context.getSecureRandom());
	}

	/**
	 * Chooses an ephemeral curve and creates the ECDH agreement, returning false when none fits.
	 * With the client's curve list, Suite B mode at TLS 1.2 asks getSupportedCurve; otherwise the
	 * client's curves are walked in order, skipping unsupported or unavailable ones. Without the
	 * list, TLS 1.2 Suite B modes 1 and 2 ask for curve ids 23 and 24, and in all other cases
	 * getDefaultCurve decides.
	 */
	private boolean setupEphemeralEcdhKeys() {
		int curve = -1;
		if (ecExtension != null) {
			if (protocolVersion.value >= ProtocolVersion.TLS12.value && SuiteBConfig.suiteBMode != 0) {
				curve = EcCurveSelector.getSupportedCurve(selectedCurve, algorithms);
			} else {
				for (int candidate : ecExtension.getCurveIds()) {
					if (EcCurveSelector.isSupported(candidate) && CryptoUtil.isCurveAvailable(EcCurveSelector.getCurveName(candidate))) {
						// Below TLS 1.2 the first usable client curve only triggers
						// getPreferredCurve, which makes the final choice. At TLS 1.2 a candidate
						// must also pass isCurveSupported and isCurveAllowed for the local
						// algorithms, or the walk moves on.
						if (protocolVersion.value < ProtocolVersion.TLS12.value) {
							curve = ecExtension.getPreferredCurve(algorithms);
							break;
						}
						if (EcCurveSelector.isCurveSupported(candidate, algorithms) && EcCurveSelector.isCurveAllowed(candidate, algorithms)) {
							curve = candidate;
							break;
						}
					}
				}
			}
		} else if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
			if (SuiteBConfig.suiteBMode == 1) {
				curve = EcCurveSelector.getSupportedCurve(23, algorithms);
			} else if (SuiteBConfig.suiteBMode == 2) {
				curve = EcCurveSelector.getSupportedCurve(24, algorithms);
			} else {
				curve = EcCurveSelector.getDefaultCurve(algorithms);
			}
		} else {
			curve = EcCurveSelector.getDefaultCurve(algorithms);
		}

		// A negative result means no curve, and the suite is rejected.
		if (curve < 0) {
			return false;
		}
		ecdhKeyAgreement = new EcdhKeyAgreement(curve, context.getSecureRandom());
		return true;
	}

	/**
	 * Pairs the certificate's private key with its public key, so it is valid only after
	 * setupPrivateKeyAndChain has succeeded.
	 */
	private void setupStaticEcdhKeys() {
		ecdhKeyAgreement = new EcdhKeyAgreement(privateKey, certChain[0].getPublicKey());
	}

	/**
	 * Asks the key manager for an alias of keyType and loads its key and chain. The key and the
	 * chain must both exist, and the private key and leaf public key must both have the expected
	 * algorithm. Fields change only on success, so false leaves them as trySetCipherSuite reset
	 * them.
	 */
	private boolean setupPrivateKeyAndChain(String keyType) {
		X509ExtendedKeyManager manager = context.getX509KeyManager();
		String alias = manager.chooseServerAlias(keyType, null, null);
		if (alias == null) {
			return false;
		}
		PrivateKey privateKey = manager.getPrivateKey(alias);
		if (privateKey == null) {
			return false;
		}
		X509Certificate[] certificateChain = manager.getCertificateChain(alias);
		if (certificateChain != null && certificateChain.length != 0) {
			String algorithm = keyType.split("")[0];
			PublicKey publicKey = certificateChain[0].getPublicKey();

			if (privateKey.getAlgorithm().equals(algorithm) && publicKey.getAlgorithm().equals(algorithm)) {
				if (algorithm.equals(ob[7])) {
					// An EC leaf key must be an ECPublicKey on a supported curve and, when the
					// client sent a curves extension, on one of the curves it listed.
					if (!(publicKey instanceof ECPublicKey)) {
						return false;
					}
					int curve = EcCurveSelector.getCurveIndex(((ECPublicKey) publicKey).getParams());
					if (!EcCurveSelector.isSupported(curve)) {
						return false;
					}
					if (ecExtension != null && !ecExtension.contains(curve)) {
						return false;
					}
				}

				this.privateKey = privateKey;
				certChain = certificateChain;
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Computes the shared DH secret from the client's public value, using the agreement set up
	 * during suite selection.
	 */
	private SecretKey handleDhKeyExchange(DhClientKeyExchangeMsg keyExchange) throws IOException {
		if (debugStream != null && Debug.isOn(ob[4])) {
			keyExchange.print(System.out);
		}

		return dhKeyAgreement.getAgreedSecret(keyExchange.getClientPublicValue(), false);
	}

	/**
	 * Computes the shared ECDH secret from the client's encoded point.
	 */
	private SecretKey handleEcdhKeyExchange(EcdhClientKeyExchangeMsg keyExchange) throws IOException {
		if (debugStream != null && Debug.isOn(ob[4])) {
			keyExchange.print(System.out);
		}

		return ecdhKeyAgreement.getAgreedSecret(keyExchange.getEncodedPoint());
	}

	/**
	 * Checks the client's CertificateVerify with the public key of the first peer certificate
	 * stored by handleCertificate. A bad signature gives alert 42, and a GeneralSecurityException
	 * gives alert 42 with detail. needClientVerify is cleared at the end, which handleFinished
	 * relies on.
	 */
	private void handleCertificateVerify(HandshakeMessage.CertificateVerify verify) throws IOException {
		if (debugStream != null && Debug.isOn(ob[4])) {
			verify.print(System.out);
		}
		try {
			PublicKey publicKey = session.getPeerCertificates()[0].getPublicKey();

			// Synchronous mode checks at once against the running handshake hash and the session's
			// master secret.
			if (!delegated) {
				if (!verify.verify(protocolVersion, this.handshakeOut, publicKey, session.getMasterSecret())) {
					connection.fatal((byte) 42, ob[32]);
				}
			} else if (!isTaskDone(ob[15]) || !isTaskDone(ob[16])) {
				// the master secret is not ready yet, check later
				CertificateVerifyCheck check = new CertificateVerifyCheck(verify, this.handshakeOut, publicKey);
				// The check object takes its snapshot now, before later handshake messages alter
				// the hash. getHandshakeStatus or getNextStatusWhenNeedTask runs it later and
				// removes it.
				deferredChecks.put(ob[28], check);
				if (Debug.isOn(ob[12])) {
					Debug.println(Debug.TRACE, ob[38]);
				}
			} else if (!verify.verify(protocolVersion, this.handshakeOut, publicKey, session.getMasterSecret())) {
				connection.fatal((byte) 42, ob[32]);
			}
		} catch (GeneralSecurityException e) {
			connection.fatalDetail((byte) 42, ob[37], e);
		}
		needClientVerify = false;
	}

	/**
	 * Verifies the client's Finished and completes the handshake. When client authentication is
	 * required, the session must have a verified peer, because getPeerPrincipal throws otherwise.
	 * A client certificate without a CertificateVerify ends the handshake with alert 40.
	 */
	private void handleFinished(HandshakeMessage.Finished finished) throws IOException {
		if (debugStream != null && Debug.isOn(ob[4])) {
			finished.print(System.out);
		}
		if (clientAuthMode == 2) {
			session.getPeerPrincipal();
		}
		if (needClientVerify) {
			connection.fatal((byte) 40, ob[39]);
		}

		// With the master secret known the check runs now, and the client's verify data is stored
		// for later renegotiation_info extensions.
		if (session.getMasterSecret() != null) {
			boolean verified;
			if (this.protocolVersion.value != ProtocolVersion.TLS12.value) {
				verified = finished.verify(handshakeOut, 1, session.getMasterSecret());
			} else {
				String ignored = sessionCipher.hashAlg.getName();
				verified = finished.verify(handshakeOut, 1, session.getMasterSecret());
			}

			connection.setClientVerifyData(finished.getVerifyData());

			if (!verified) {
				connection.fatal((byte) 40, ob[31]);
			}

			// Delegated mode returns here. State 20 ends a resumed handshake, whose server
			// Finished already went out; state 19 makes getNextStatusWhenNeedTask send the server
			// Finished.
			if (delegated) {
				if (resumed) {
					state = 20;
					session.setLastAccessedTime(System.currentTimeMillis());
				} else {
					state = 19;
				}
				return;
			}
		} else {
			// With no master secret yet, delegated mode parks a FinishedCheck under ob[27] and
			// moves to state 19; synchronous mode cannot check and fails.
			if (delegated) {
				FinishedCheck check = new FinishedCheck(finished);
				deferredChecks.put(ob[27], check);
				state = 19;
				if (Debug.isOn(ob[12])) {
					Debug.println(Debug.TRACE, ob[41]);
				}
				return;
			}
			connection.fatal((byte) 40, ob[31]);
		}

		// A full handshake answers the client's Finished with the server's; a resumed one sent its
		// Finished earlier.
		if (!resumed) {
			input.digestNow();
			sendFinished(true);
		}

		// Rejoinable sessions from a full handshake go into the server session cache so a later
		// ClientHello can resume them; resumed sessions came from that cache.
		session.setLastAccessedTime(System.currentTimeMillis());
		if (!resumed && session.isRejoinable()) {
			((SessionCache) context.engineGetServerSessionContext()).put(session);
			if (debugStream != null && Debug.isOn(ob[40])) {
				System.out.println(ob[34] + session);
			}
		} else if (!resumed && debugStream != null && Debug.isOn(ob[40])) {
			System.out.println(ob[30] + session);
		}
	}

	/**
	 * Flushes queued output, builds Finished over the handshake hash and master secret, and saves
	 * the server verify data for renegotiation before handing it to processFinished. When complete
	 * is true, lastMessageType becomes 20, so any further handshake message fails the order check
	 * in processHandshakeMessage.
	 */
	private void sendFinished(boolean complete) throws IOException {
		outStream.flush();
		HandshakeMessage.Finished finished;
		if (this.protocolVersion.value != ProtocolVersion.TLS12.value) {
			finished = new HandshakeMessage.Finished(this.protocolVersion, handshakeOut, 2, session.getMasterSecret(), sessionCipher);
		} else {
			String ignored = sessionCipher.hashAlg.getName();
			finished = new HandshakeMessage.Finished(this.protocolVersion, handshakeOut, 2, session.getMasterSecret(), sessionCipher);
		}
		connection.setServerVerifyData(finished.getVerifyData());
		processFinished(finished, complete);

		if (complete) {
			lastMessageType = 20;
		}
	}

	/**
	 * On the server side a renegotiation begins with a HelloRequest.
	 */
	@Override
	HandshakeMessage createHandshakeMessage() {
		return new HandshakeMessage.HelloRequest();
	}

	/**
	 * Alert 41 (no_certificate) is tolerated only while client authentication is merely requested;
	 * every other alert during the handshake becomes an SSLProtocolException.
	 */
	@Override
	void processAlert(byte alert) throws SSLProtocolException {
		String description = Alerts.alertDescription(alert);

		if (debugStream != null && Debug.isOn(ob[4])) {
			System.out.println(ob[53] + description);
		}

		if (alert == 41 && clientAuthMode == 1) {
			return;
		}
		throw new SSLProtocolException(ob[54] + description);
	}

	/**
	 * The RSA message already holds the premaster secret from when it was built, and it is
	 * returned as is.
	 */
	private SecretKey handleRsaKeyExchange(RsaClientKeyExchangeMsg keyExchange) throws IOException {
		if (debugStream != null && Debug.isOn(ob[4])) {
			keyExchange.print(System.out);
		}

		return keyExchange.preMaster;
	}

	/**
	 * Enforces the client authentication mode, records or compares the fingerprint of the first
	 * certificate, and checks trust, either now or in a CertVerifyTask in delegated mode. It then
	 * stores the chain in the session and sets needClientVerify, so handleFinished demands a
	 * CertificateVerify.
	 */
	private void handleCertificate(HandshakeMessage.CertificateMsg certificateMsg) throws IOException {
		if (debugStream != null && Debug.isOn(ob[4])) {
			certificateMsg.print(System.out);
		}
		X509Certificate[] certificates = certificateMsg.getCertificateChain();

		// An empty chain is allowed only in requested mode, and it returns early, so
		// needClientVerify stays false. During renegotiation, a client with a recorded fingerprint
		// may not drop its certificate; on a first handshake the recorded fingerprint is cleared.
		if (certificates.length == 0) {
			if (clientAuthMode == 1) {
				if (fingerprintCheck) {
					if (isRenegotiating) {
						if (connection.getPeerFingerprint() != null) {
							connection.fatal((byte) 40, ob[49]);
						}
					} else {
						connection.setPeerFingerprint(null);
					}
				}
				return;
			}
			connection.fatal((byte) 40, ob[46]);
		}

		// The fingerprint is a digest of the first certificate's encoding. A first handshake
		// records it; a renegotiation must present the same certificate, compared with
		// MessageDigest.isEqual, or the handshake fails.
		if (fingerprintCheck) {
			MessageDigest digest = CryptoUtil.getFingerprintDigest();
			byte[] fingerprint = null;
			try {
				fingerprint = digest.digest(certificates[0].getEncoded());
			} catch (CertificateEncodingException e) {
				connection.fatal((byte) 40, ob[43]);
			}

			if (isRenegotiating) {
				if (connection.getPeerFingerprint() == null || !MessageDigest.isEqual(connection.getPeerFingerprint(), fingerprint)) {
					connection.fatal((byte) 40, ob[51]);
				}
			} else {
				connection.setPeerFingerprint(fingerprint);
			}
		}

		// Delegated mode queues the trust check as a CertVerifyTask under ob[47], while the
		// certificates still go into the session right away.
		if (delegated) {
			CertVerifyTask task = new CertVerifyTask(certificates);
			pending.put(ob[47], task);
			if (Debug.isOn(ob[12])) {
				Debug.println(Debug.TRACE, ob[44]);
			}
		} else {
			X509TrustManager manager = context.getX509TrustManager();
			try {
				PublicKey publicKey = certificates[0].getPublicKey();
				String algorithm = publicKey.getAlgorithm();
				String authType;
				// The auth type handed to the trust manager follows the type of the leaf
				// certificate's key.
				if (publicKey instanceof RSAPublicKey) {
					authType = ob[6];
				} else if (publicKey instanceof DSAPublicKey) {
					authType = ob[2];
				} else if (algorithm.equals(ob[7])) {
					authType = ob[7];
				} else {
					authType = ob[52];
				}

				String requirement = connection.getIdentificationAlgorithm();

				// The trust manager gets a clone of the chain, so it cannot change the array
				// stored in the session. With a plain X509TrustManager, a set identification
				// algorithm raises RuntimeException.
				if (manager instanceof ExtendedTrustManager) {
					((ExtendedTrustManager) manager).checkClientTrusted(
							certificates != null ? (X509Certificate[]) certificates.clone() : certificates, authType);
				} else {
					if (requirement != null) {
						throw new RuntimeException(ob[48]);
					}
					manager.checkClientTrusted(
							certificates != null ? (X509Certificate[]) certificates.clone() : certificates, authType);
				}
			} catch (CertificateException e) {
				// Trust failures map to alerts by message text: ob[45] or ob[42] give 45, ob[50]
				// gives 44, and anything else gives 46.
				String message = e.getMessage();
				if (message != null) {
					if (message.contains(ob[45]) || message.contains(ob[42])) {
						connection.fatalCause((byte) 45, e);
					}
					if (message.contains(ob[50])) {
						connection.fatalCause((byte) 44, e);
					}
				}
				connection.fatalCause((byte) 46, e);
			}
		}
		needClientVerify = true;
		session.setPeerCertificates(certificates);
	}

	/**
	 * Resumes the server flight in delegated mode, keyed by state. State 2 sends ServerHello once
	 * ServerHelloTask is done, 11 goes to the Certificate and ServerKeyExchange block, 12 goes to
	 * CertificateRequest and ServerHelloDone, and 3 and 18 lead to the resumed-session Finished.
	 * State 19 runs the deferred checks and sends the server Finished, and any other state returns
	 * null.
	 */
	@Override
	ProtoSSLEngineResult.Status getNextStatusWhenNeedTask() throws IOException {
		ProtoSSLEngineResult.Status status = null;
		certificateRequest: {
			certificate: {
				// Breaking out of certificate continues at the Certificate block, breaking out of
				// certificateRequest continues at the CertificateRequest block, and a plain break
				// leaves the switch for the resumed Finished code.
				switch (state) {
				case 2:
					if (isTaskDone(ob[35])) {
						// The suite and session exist only after ServerHelloTask has run, so the
						// ServerHello is completed here rather than in handleClientHello.
						HandshakeMessage.ServerHello serverHello = ((ServerHelloTask) pending.get(ob[35])).getServerHello();
						serverHello.cipherSuite = sessionCipher;
						serverHello.sessionId = session.getSessionId();
						serverHello.compressionMethod = session.getCompression();
						if (Debug.isOn(ob[12])) {
							serverHello.print(System.out);
							Debug.println(Debug.TRACE, ob[25] + session.getSuite());
						}
						serverHello.send(outStream);
						state = 11;
						break certificate;
					}
					return ProtoSSLEngineResult.Status.HS_NEED_TASK;

				case 3:
					// On resumption the ServerHello is flushed, and state 18 waits for the master
					// secret task before Finished is sent.
					outStream.flush();
					state = 18;
					if (isTaskDone(ob[21])) {
						return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
					}
					return ProtoSSLEngineResult.Status.HS_NEED_TASK;

				case 11:
					break certificate;

				case 12:
					break certificateRequest;

				case 14:
					if (getDelegatedTask() != null) {
						break;
					}
					return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;

				case 18:
					break;

				case 19: {
					// A resumed handshake is complete on the server's side, so only more input is
					// needed.
					if (resumed) {
						return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
					}
					if (getDelegatedTask() != null) {
						return ProtoSSLEngineResult.Status.HS_NEED_TASK;
					}
					// Deferred checks run in message order, CertificateVerify before Finished, and
					// each is removed after its single run.
					Object verifyCheck = deferredChecks.get(ob[28]);
					if (verifyCheck != null) {
						boolean verified = ((CertificateVerifyCheck) verifyCheck).verify();
						deferredChecks.remove(ob[28]);
						if (!verified) {
							connection.fatal((byte) 42, ob[32]);
						}
					}
					Object finishedCheck = deferredChecks.get(ob[27]);
					if (finishedCheck != null) {
						boolean verified = ((FinishedCheck) finishedCheck).verify();
						deferredChecks.remove(ob[27]);
						if (!verified) {
							connection.fatal((byte) 40, ob[31]);
						}
					}

					// Mirrors the end of handleFinished: send the server Finished, cache a new
					// rejoinable session, and finish in state 20.
					input.digestNow();
					sendFinished(false);

					session.setLastAccessedTime(System.currentTimeMillis());
					if (!resumed && session.isRejoinable()) {
						((SessionCache) context.engineGetServerSessionContext()).put(session);
						if (Debug.isOn(ob[12])) {
							Debug.println(Debug.TRACE, ob[34] + session);
						}
					} else if (!resumed && Debug.isOn(ob[12])) {
						Debug.println(Debug.TRACE, ob[30] + session);
					}
					status = ProtoSSLEngineResult.Status.HS_FINISHED;
					state = 20;
					return status;
				}

				default:
					return status;
				}

				// resumed session: send the Finished message once its task is done
				if (((DelegatedTask) pending.get(ob[21])).getState() == 0) {
					return ProtoSSLEngineResult.Status.HS_NEED_TASK;
				}
				sendFinished(true);
				status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				state = 19;
				return status;
			}

			// Same Certificate and ServerKeyExchange logic as in handleClientHello, including the
			// switch of privateKey to the ephemeral RSA key; state 12 then records that the flight
			// has reached the CertificateRequest step.
			if (cipherSuite != CipherSuite.KeyExchange.K_DH_ANON && cipherSuite != CipherSuite.KeyExchange.K_ECDH_ANON) {
				if (certChain == null) {
					throw new RuntimeException(ob[26]);
				}
				HandshakeMessage.CertificateMsg certificateMsg = new HandshakeMessage.CertificateMsg(certChain);
				session.setLocalCertificates(certChain);
				if (Debug.isOn(ob[12])) {
					Debug.print(Debug.TRACE, "");
					certificateMsg.print(System.out);
				}
				certificateMsg.send(outStream);
			} else if (certChain != null) {
				throw new RuntimeException(ob[23]);
			}

			HandshakeMessage.ServerKeyExchange keyExchange;
			switch (cipherSuite) {
			case K_RSA:
			case K_RSA_FIPS:
				if (!useEphemeralRsaKey) {
					keyExchange = null;
					break;
				}
				try {
					keyExchange = new HandshakeMessage.RsaClientKeyExchange(ephemeralPublicKey, privateKey, clientRandom, serverRandom, context.getSecureRandom());
					privateKey = ephemeralPrivateKey;
					break;
				} catch (GeneralSecurityException e) {
					failHandshake(ob[33], e);
					keyExchange = null;
					break;
				}

			case K_RSA_EXPORT:
				if (!useEphemeralRsaKey && CryptoUtil.getKeySize(certChain[0].getPublicKey()) <= 512) {
					keyExchange = null;
					break;
				}
				try {
					keyExchange = new HandshakeMessage.RsaClientKeyExchange(ephemeralPublicKey, privateKey, clientRandom, serverRandom, context.getSecureRandom());
					privateKey = ephemeralPrivateKey;
					break;
				} catch (GeneralSecurityException e) {
					failHandshake(ob[33], e);
					keyExchange = null;
					break;
				}

			case K_DHE_RSA:
			case K_DHE_DSS:
				try {
					keyExchange = new HandshakeMessage.DhClientKeyExchange(dhKeyAgreement, privateKey, clientRandom.randomBytes, serverRandom.randomBytes, context.getSecureRandom(), preferableSignatureAlgorithm, this.protocolVersion);
					break;
				} catch (GeneralSecurityException e) {
					failHandshake(ob[29], e);
					keyExchange = null;
					break;
				}

			case K_DH_ANON:
				keyExchange = new HandshakeMessage.DhClientKeyExchange(dhKeyAgreement, this.protocolVersion);
				break;

			case K_ECDH_RSA:
			case K_ECDH_ECDSA:
				keyExchange = null;
				break;

			case K_ECDHE_RSA:
			case K_ECDHE_ECDSA:
			case K_ECDH_ANON:
				try {
					keyExchange = new HandshakeMessage.EcdhClientKeyExchange(ecdhKeyAgreement, privateKey, clientRandom.randomBytes, serverRandom.randomBytes, context.getSecureRandom(), preferableSignatureAlgorithm, this.protocolVersion);
					break;
				} catch (GeneralSecurityException e) {
					failHandshake(ob[24], e);
					keyExchange = null;
					break;
				}

			case K_KRB5:
			case K_KRB5_EXPORT:
				keyExchange = null;
				break;

			default:
				throw new RuntimeException(ob[36] + cipherSuite);
			}
			if (keyExchange != null) {
				if (debugStream != null && Debug.isOn(ob[4])) {
					keyExchange.print(System.out);
				}
				keyExchange.send(outStream);
			}
			state = 12;
		}

		if (clientAuthMode != 0 && cipherSuite != CipherSuite.KeyExchange.K_DH_ANON) {
			// The CertificateRequest needs the issuers fetched by AcceptedIssuersTask, and until
			// that task reports state 1 the caller must run delegated tasks.
			DelegatedTask issuersTask = (DelegatedTask) pending.get(ob[22]);
			if (issuersTask.getState() != 1) {
				return ProtoSSLEngineResult.Status.HS_NEED_TASK;
			}
			Collection algorithms = KeyExchangeSelector.getSupportedAlgorithms(this.algorithms);
			HandshakeMessage.CertificateRequest request = new HandshakeMessage.CertificateRequest(((AcceptedIssuersTask) issuersTask).getAcceptedIssuers(), cipherSuite, algorithms, this.protocolVersion);
			if (Debug.isOn(ob[12])) {
				Debug.print(Debug.TRACE, "");
				request.print(System.out);
			}
			request.send(outStream);
		}

		HandshakeMessage.ServerHelloDone helloDone = new HandshakeMessage.ServerHelloDone();
		if (Debug.isOn(ob[12])) {
			Debug.print(Debug.TRACE, "");
			helloDone.print(System.out);
		}
		helloDone.send(outStream);
		outStream.flush();
		// State 14 waits for the client's flight.
		state = 14;
		status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		return status;
	}

	/**
	 * Reports what the engine must do next. Unread handshake input comes first; otherwise a
	 * pending delegated task means HS_NEED_TASK, and states with output still to send mean
	 * HS_NEED_WRAP. In state 14 after a CertificateVerify the deferred CertificateVerify check
	 * runs here, and in state 19 the deferred Finished check runs.
	 */
	@Override
	ProtoSSLEngineResult.Status getHandshakeStatus() throws IOException {
		ProtoSSLEngineResult.Status status;
		if (hasPendingUnwrap()) {
			status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		} else {
			switch (state) {
			case -1:
				status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;

			case 2:
			case 11:
			case 12:
				if (getDelegatedTask() != null) {
					status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
					break;
				}
				status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;

			case 3:
				status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;

			case 14:
				if (getDelegatedTask() != null) {
					status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
					break;
				}
				// After ClientHello, Certificate or ClientKeyExchange more client input is due;
				// any other last type yields HS_NEED_WRAP.
				switch (lastMessageType) {
				case 1:
				case 11:
				case 16:
					status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
					break;

				case 15: {
					Object verifyCheck = deferredChecks.get(ob[28]);
					if (verifyCheck != null) {
						boolean verified = ((CertificateVerifyCheck) verifyCheck).verify();
						deferredChecks.remove(ob[28]);
						if (!verified) {
							connection.fatal((byte) 42, ob[32]);
						}
					}
					status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
					break;
				}

				default:
					status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
					break;
				}
				break;

			case 18:
				if (getDelegatedTask() != null) {
					status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
					break;
				}
				status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;

			case 19: {
				if (getDelegatedTask() != null) {
					status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
					break;
				}
				// A resumed handshake still waits for the client's Finished.
				if (resumed) {
					status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
					break;
				}
				Object finishedCheck = deferredChecks.get(ob[27]);
				if (finishedCheck != null) {
					boolean verified = ((FinishedCheck) finishedCheck).verify();
					deferredChecks.remove(ob[27]);
					if (!verified) {
						connection.fatal((byte) 40, ob[31]);
					}
				}
				status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;
			}

			case 20:
				status = ProtoSSLEngineResult.Status.HS_FINISHED;
				break;

			default:
				status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
				break;
			}
		}

		if (Debug.isOn(ob[12])) {
			Debug.println(Debug.TRACE, ob[62] + status + ob[63] + stateName(state));
		}

		return status;
	}

	/**
	 * Legacy renegotiation is permitted only when secureRenegotiation is 1. Any other value gives
	 * warning 100 (TLS 1.0 and later) and then fatal alert 40.
	 */
	private void checkInsecureRenegotiation() throws IOException {
		if (secureRenegotiation == 1) {
			if (debugStream != null && Debug.isOn(ob[4])) {
				System.out.println(ob[61]);
			}
		} else {
			if (debugStream != null && Debug.isOn(ob[4])) {
				System.out.println(ob[60]);
			}
			if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
				connection.warning((byte) 100);
				connection.fatal((byte) 40, ob[59]);
			} else {
				connection.fatal((byte) 40, ob[59]);
			}
		}
	}

	/**
	 * Resuming a session over legacy renegotiation is permitted when secureRenegotiation is 1 or
	 * 2, and any other value refuses it the same way as checkInsecureRenegotiation.
	 */
	private void checkInsecureResumption() throws IOException {
		if (secureRenegotiation != 1 && secureRenegotiation != 2) {
			if (debugStream != null && Debug.isOn(ob[4])) {
				System.out.println(ob[58]);
			}
			if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
				connection.warning((byte) 100);
				connection.fatal((byte) 40, ob[59]);
			} else {
				connection.fatal((byte) 40, ob[59]);
			}
		} else if (debugStream != null && Debug.isOn(ob[4])) {
			System.out.println(ob[57]);
		}
	}

	/**
	 * On a first ClientHello, either the SCSV suite or an empty renegotiation_info extension
	 * counts as support. A non-empty extension is fatal, since there is no earlier verify data to
	 * match, and with neither signal the result is false.
	 */
	private boolean checkRenegotiationInfo(HandshakeMessage.ClientHello hello) throws IOException {
		boolean secure = false;

		if (hello.cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV)) {
			secure = true;
		}

		RenegotiationInfoExt renegotiationInfo = (RenegotiationInfoExt) hello.extensions.get(ExtensionType.EXT_RENEGOTIATION_INFO);

		if (renegotiationInfo == null) {
			return secure;
		}
		if (renegotiationInfo.dataLength == 0) {
			secure = true;
		} else {
			if (debugStream != null && Debug.isOn(ob[4])) {
				System.out.println(ob[56]);
			}
			connection.fatal((byte) 40, ob[56]);
		}

		return secure;
	}

	// first step of decoding the masked string table
	private static char[] z(String value) {
		// A one-character string has its character XORed with 0x2d, and strings of any other
		// length come back as their character array unchanged; the loop body runs at most once.
		char[] chars = value.toCharArray();
		char[] current = chars;
		int length;
		char[] result;
		do {
			length = current.length;
			result = chars;
			if (length >= 2 || length == 0) {
				return result;
			}
			chars = result;
			current = result;
		} while (length == 0);
		result = chars;
		current[0] ^= 0x2d;
		return result;
	}

	// second step of decoding the masked string table
	private static String z(char[] chars) {
		// XORs every character with a mask picked by its position modulo 5 from the cycle 46, 25,
		// 123, 104, 45, then interns the result; position 7, for example, uses 123. Each table
		// entry passes through z(String) first and then this step.
		int length = chars.length;
		int position = 0;
		int limit = length;
		char[] buffer = chars;
		int ready;
		if (length == 1) {
			ready = 0;
		} else {
			ready = 1;
		}
		while (true) {
			if (ready != 0) {
				if (limit <= position) {
					return new String(buffer).intern();
				}
				ready = 0;
				continue;
			}
			char[] target = buffer;
			int slot = position;
			while (true) {
				char c = target[slot];
				int mask;
				switch (position % 5) {
				case 0:
					mask = 46;
					break;
				case 1:
					mask = 25;
					break;
				case 2:
					mask = 123;
					break;
				case 3:
					mask = 104;
					break;
				default:
					mask = 45;
					break;
				}
				target[slot] = (char) (c ^ mask);
				position++;
				if (limit != 0) {
					ready = 1;
					break;
				}
				target = buffer;
				slot = limit;
			}
		}
	}

	// deferred CertificateVerify check
	class CertificateVerifyCheck {
		/**
		 * CertificateVerify message plus a snapshot of the handshake hash taken when it arrived,
		 * kept until the master secret exists.
		 */
		private HandshakeMessage.CertificateVerify certificateVerify;
		private MessageDigest md5;
		private MessageDigest sha;
		private byte[] messages;
		private PublicKey e;
		static final String f;

		static {
			// Unmasks the string for f with the same loop as z(char[]) but its own mask cycle.
			char[] chars = "".toCharArray();
			int length = chars.length;
			int position = 0;
			int limit = length;
			char[] buffer = chars;
			int ready;
			if (length == 1) {
				ready = 0;
			} else {
				ready = 1;
			}
			while (true) {
				if (ready == 0) {
					char[] target = buffer;
					int slot = position;
					while (true) {
						char c = target[slot];
						int mask;
						switch (position % 5) {
						case 0:
							mask = 47;
							break;
						case 1:
							mask = 82;
							break;
						case 2:
							mask = 106;
							break;
						case 3:
							mask = 78;
							break;
						default:
							mask = 14;
							break;
						}
						target[slot] = (char) (c ^ mask);
						position++;
						if (limit != 0) {
							break;
						}
						target = buffer;
						slot = limit;
					}
					ready = 1;
					continue;
				}
				if (limit <= position) {
					f = new String(buffer).intern();
					break;
				}
				ready = 0;
			}
		}

		/**
		 * The message bytes are copied into a new array, so the check sees the messages as they
		 * stood when CertificateVerify arrived; the digest objects are kept as handshakeHash
		 * returned them.
		 */
		CertificateVerifyCheck(HandshakeMessage.CertificateVerify verify, HandshakeHash handshakeHash, PublicKey peerKey) {
			this.certificateVerify = verify;
			this.e = peerKey;
			md5 = handshakeHash.getMD5();
			sha = handshakeHash.getSHA();
			byte[] hash = handshakeHash.getMessages();
			if (hash != null) {
				messages = new byte[handshakeHash.getMessages().length];
				System.arraycopy(handshakeHash.getMessages(), 0, messages, 0, hash.length);
			}
		}

		/**
		 * Reads the session's master secret at call time, so this must run after derivation; a
		 * GeneralSecurityException counts as a failed check.
		 */
		boolean verify() {
			try {
				return certificateVerify.verify(ServerHandshaker.this.protocolVersion, md5, sha, messages, this.e, ServerHandshaker.this.session.getMasterSecret());
			} catch (GeneralSecurityException e) {
				return false;
			}
		}
	}

	// deferred Finished check
	class FinishedCheck {
		/**
		 * Client Finished held until the master secret exists.
		 */
		private HandshakeMessage.Finished finished;
		static final String b;

		static {
			// Same unmasking loop with a different mask cycle, filling b.
			char[] chars = "".toCharArray();
			int length = chars.length;
			int position = 0;
			int limit = length;
			char[] buffer = chars;
			int ready;
			if (length == 1) {
				ready = 0;
			} else {
				ready = 1;
			}
			while (true) {
				if (ready == 0) {
					char[] target = buffer;
					int slot = position;
					while (true) {
						char c = target[slot];
						int mask;
						switch (position % 5) {
						case 0:
							mask = 124;
							break;
						case 1:
							mask = 40;
							break;
						case 2:
							mask = 12;
							break;
						case 3:
							mask = 99;
							break;
						default:
							mask = 96;
							break;
						}
						target[slot] = (char) (c ^ mask);
						position++;
						if (limit != 0) {
							break;
						}
						target = buffer;
						slot = limit;
					}
					ready = 1;
					continue;
				}
				if (limit <= position) {
					b = new String(buffer).intern();
					break;
				}
				ready = 0;
			}
		}

		FinishedCheck(HandshakeMessage.Finished finished) {
			this.finished = finished;
		}

		/**
		 * Stores the client's verify data before checking, as handleFinished does, then verifies
		 * against the handshake hash and the session's master secret.
		 */
		boolean verify() {
			ServerHandshaker.this.connection.setClientVerifyData(finished.getVerifyData());
			return finished.verify(ServerHandshaker.this.handshakeOut, 1, ServerHandshaker.this.session.getMasterSecret());
		}
	}

	// computes the master secret from a DH premaster secret
	class DhMasterSecretTask extends DelegatedTask implements Runnable {
		/**
		 * Premaster secret and version passed to the constructor.
		 */
		SecretKey f;
		ProtocolVersion g;
		static final String h;

		static {
			// Same unmasking loop with its own mask cycle, filling h.
			char[] chars = "".toCharArray();
			int length = chars.length;
			int position = 0;
			int limit = length;
			char[] buffer = chars;
			int ready;
			if (length == 1) {
				ready = 0;
			} else {
				ready = 1;
			}
			while (true) {
				if (ready == 0) {
					char[] target = buffer;
					int slot = position;
					while (true) {
						char c = target[slot];
						int mask;
						switch (position % 5) {
						case 0:
							mask = 64;
							break;
						case 1:
							mask = 97;
							break;
						case 2:
							mask = 108;
							break;
						case 3:
							mask = 15;
							break;
						default:
							mask = 43;
							break;
						}
						target[slot] = (char) (c ^ mask);
						position++;
						if (limit != 0) {
							break;
						}
						target = buffer;
						slot = limit;
					}
					ready = 1;
					continue;
				}
				if (limit <= position) {
					h = new String(buffer).intern();
					break;
				}
				ready = 0;
			}
		}

		public DhMasterSecretTask(SecretKey secret, ProtocolVersion version) {
			this.f = secret;
			this.g = version;
		}

		@Override
		public void run() {
			// Runs once: from state 0 it derives the master secret with the outer
			// clientRequestedVersion and moves to state 1.
			if (state == 0) {
				ServerHandshaker.this.deriveMasterSecret(f, ServerHandshaker.this.clientRequestedVersion);
				state = 1;
			}
		}
	}

	// computes the master secret from an ECDH premaster secret
	class EcdhMasterSecretTask extends DelegatedTask implements Runnable {
		/**
		 * ECDH counterpart of DhMasterSecretTask, queued under ob[16].
		 */
		SecretKey f;
		ProtocolVersion g;
		static final String h;

		static {
			// Same unmasking loop with its own mask cycle, filling h.
			char[] chars = "".toCharArray();
			int length = chars.length;
			int position = 0;
			int limit = length;
			char[] buffer = chars;
			int ready;
			if (length == 1) {
				ready = 0;
			} else {
				ready = 1;
			}
			while (true) {
				if (ready == 0) {
					char[] target = buffer;
					int slot = position;
					while (true) {
						char c = target[slot];
						int mask;
						switch (position % 5) {
						case 0:
							mask = 104;
							break;
						case 1:
							mask = 8;
							break;
						case 2:
							mask = 43;
							break;
						case 3:
							mask = 74;
							break;
						default:
							mask = 57;
							break;
						}
						target[slot] = (char) (c ^ mask);
						position++;
						if (limit != 0) {
							break;
						}
						target = buffer;
						slot = limit;
					}
					ready = 1;
					continue;
				}
				if (limit <= position) {
					h = new String(buffer).intern();
					break;
				}
				ready = 0;
			}
		}

		public EcdhMasterSecretTask(SecretKey secret, ProtocolVersion version) {
			this.f = secret;
			this.g = version;
		}

		@Override
		public void run() {
			// Same single-run derivation as DhMasterSecretTask.run.
			if (state == 0) {
				ServerHandshaker.this.deriveMasterSecret(f, ServerHandshaker.this.clientRequestedVersion);
				state = 1;
			}
		}
	}

	// fetches the accepted issuers for the CertificateRequest
	class AcceptedIssuersTask extends DelegatedTask implements Runnable {
		/**
		 * Issuers fetched from the trust manager by run and read back when the CertificateRequest
		 * is built.
		 */
		private X509Certificate[] acceptedIssuers;
		static final String g;

		static {
			// Same unmasking loop with its own mask cycle, filling g.
			char[] chars = "".toCharArray();
			int length = chars.length;
			int position = 0;
			int limit = length;
			char[] buffer = chars;
			int ready;
			if (length == 1) {
				ready = 0;
			} else {
				ready = 1;
			}
			while (true) {
				if (ready == 0) {
					char[] target = buffer;
					int slot = position;
					while (true) {
						char c = target[slot];
						int mask;
						switch (position % 5) {
						case 0:
							mask = 98;
							break;
						case 1:
							mask = 114;
							break;
						case 2:
							mask = 13;
							break;
						case 3:
							mask = 63;
							break;
						default:
							mask = 11;
							break;
						}
						target[slot] = (char) (c ^ mask);
						position++;
						if (limit != 0) {
							break;
						}
						target = buffer;
						slot = limit;
					}
					ready = 1;
					continue;
				}
				if (limit <= position) {
					g = new String(buffer).intern();
					break;
				}
				ready = 0;
			}
		}

		@Override
		public void run() {
			// Queries the trust manager only once; state 1 lets getNextStatusWhenNeedTask build
			// the CertificateRequest.
			if (state == 0) {
				acceptedIssuers = ServerHandshaker.this.context.getX509TrustManager().getAcceptedIssuers();
				state = 1;
			}
		}

		public X509Certificate[] getAcceptedIssuers() {
			return acceptedIssuers;
		}
	}

	// checks the client certificate chain with the trust manager
	class CertVerifyTask extends DelegatedTask implements Runnable {
		/**
		 * Client certificate chain checked by run.
		 */
		private X509Certificate[] f;
		static final String g;
		private static final String[] z;

		static {
			// Unmasks eight strings in a chain of steps. Step 6 fills g, step -1 fills z[0], and
			// steps 0 to 5 fill z[1] to z[6], with each branch setting the index and step for the
			// next entry.
			String[] strings = new String[7];
			String[] target = strings;
			int index = 0;
			String encoded = "";
			int step = 6;
			String label = null;
			String[] table = null;
			decoding: while (true) {
				int current = step;
				char[] chars = encoded.toCharArray();
				int length = chars.length;
				int position = 0;
				int limit = length;
				char[] buffer = chars;
				int ready;
				if (length == 1) {
					ready = 0;
				} else {
					ready = 1;
				}
				while (true) {
					if (ready == 0) {
						char[] masked = buffer;
						int slot = position;
						while (true) {
							char c = masked[slot];
							int mask;
							switch (position % 5) {
							case 0:
								mask = 104;
								break;
							case 1:
								mask = 80;
								break;
							case 2:
								mask = 70;
								break;
							case 3:
								mask = 87;
								break;
							default:
								mask = 114;
								break;
							}
							masked[slot] = (char) (c ^ mask);
							position++;
							if (limit != 0) {
								break;
							}
							masked = buffer;
							slot = limit;
						}
						ready = 1;
						continue;
					}
					if (limit <= position) {
						String decoded = new String(buffer).intern();
						switch (current) {
						case 0:
							target[index] = decoded;
							target = strings;
							index = 2;
							encoded = "";
							step = 1;
							continue decoding;
						case 1:
							target[index] = decoded;
							target = strings;
							index = 3;
							encoded = "";
							step = 2;
							continue decoding;
						case 2:
							target[index] = decoded;
							target = strings;
							index = 4;
							encoded = "";
							step = 3;
							continue decoding;
						case 3:
							target[index] = decoded;
							target = strings;
							index = 5;
							encoded = "";
							step = 4;
							continue decoding;
						case 4:
							target[index] = decoded;
							target = strings;
							index = 6;
							encoded = "";
							step = 5;
							continue decoding;
						case 5:
							target[index] = decoded;
							table = strings;
							break decoding;
						case 6:
							label = decoded;
							encoded = "";
							step = -1;
							continue decoding;
						default:
							target[index] = decoded;
							target = strings;
							index = 1;
							encoded = "";
							step = 0;
							continue decoding;
						}
					}
					ready = 0;
				}
			}
			g = label;
			z = table;
		}

		public CertVerifyTask(X509Certificate[] chain) {
			this.f = chain;
		}

		@Override
		public void run() {
			// Checks the chain once with the trust manager, choosing the auth type from the leaf
			// key. Success moves to state 1. A CertificateException is mapped to an alert as in
			// handleCertificate, an IOException from sending that alert is dropped, and the task
			// ends in state 2 with failure wrapping the exception.
			if (state == 0) {
				X509TrustManager manager = ServerHandshaker.this.context.getX509TrustManager();
				try {
					PublicKey publicKey = f[0].getPublicKey();
					String authType;
					if (publicKey instanceof RSAPublicKey) {
						authType = z[6];
					} else if (publicKey instanceof DSAPublicKey) {
						authType = z[2];
					} else {
						authType = z[4];
					}

					manager.checkClientTrusted(f, authType);
					state = 1;
				} catch (CertificateException e) {
					if (Debug.isOn(z[0])) {
						Debug.println(Debug.TRACE, e.toString());
					}
					try {
						String message = e.getMessage();
						if (message != null) {
							if (message.contains(z[3]) || message.contains(z[5])) {
								ServerHandshaker.this.connection.fatalCause((byte) 45, e);
							}
							if (message.contains(z[1])) {
								ServerHandshaker.this.connection.fatalCause((byte) 44, e);
							}
						}
						ServerHandshaker.this.connection.fatalCause((byte) 46, e);
					} catch (IOException alertFailure) {
					}
					state = 2;
					this.failure = (IOException) new IOException(e.getMessage()).initCause(e);
				}
			}
		}
	}

	// chooses the cipher suite and creates the session for a new handshake
	class ServerHelloTask extends DelegatedTask implements Runnable {
		/**
		 * ClientHello, the ServerHello being built and the negotiated version, held until run
		 * selects the suite.
		 */
		private HandshakeMessage.ClientHello clientHello;
		private HandshakeMessage.ServerHello serverHello;
		private ProtocolVersion version;
		static final String i;
		private static final String z;

		static {
			// Unmasks two strings: the first becomes z, the key under which run queues the
			// AcceptedIssuersTask, and the second becomes i.
			String encoded = "";
			int step = -1;
			String label = null;
			String issuersKey = null;
			decoding: while (true) {
				int current = step;
				char[] chars = encoded.toCharArray();
				int length = chars.length;
				int position = 0;
				int limit = length;
				char[] buffer = chars;
				int ready;
				if (length == 1) {
					ready = 0;
				} else {
					ready = 1;
				}
				while (true) {
					if (ready == 0) {
						char[] masked = buffer;
						int slot = position;
						while (true) {
							char c = masked[slot];
							int mask;
							switch (position % 5) {
							case 0:
								mask = 107;
								break;
							case 1:
								mask = 51;
								break;
							case 2:
								mask = 127;
								break;
							case 3:
								mask = 28;
								break;
							default:
								mask = 97;
								break;
							}
							masked[slot] = (char) (c ^ mask);
							position++;
							if (limit != 0) {
								break;
							}
							masked = buffer;
							slot = limit;
						}
						ready = 1;
						continue;
					}
					if (limit <= position) {
						String decoded = new String(buffer).intern();
						switch (current) {
						case 0:
							label = decoded;
							break decoding;
						default:
							issuersKey = decoded;
							encoded = "";
							step = 0;
							continue decoding;
						}
					}
					ready = 0;
				}
			}
			i = label;
			z = issuersKey;
		}

		ServerHelloTask(HandshakeMessage.ClientHello clientHello, HandshakeMessage.ServerHello serverHello, ProtocolVersion version) {
			this.clientHello = clientHello;
			this.serverHello = serverHello;
			this.version = version;
		}

		@Override
		public void run() {
			// Runs once: it picks the suite, creates the session and, when a CertificateRequest
			// will be needed, queues an AcceptedIssuersTask. An IOException leaves state 2 with
			// the exception in failure.
			if (state == 0) {
				try {
					ServerHandshaker.this.chooseCipherSuite(clientHello, version);
					ServerHandshaker.this.session = new SSLSessionImpl(ServerHandshaker.this.protocolVersion, ServerHandshaker.this.sessionCipher, KeyExchangeSelector.getSupportedAlgorithms(ServerHandshaker.this.algorithms), ServerHandshaker.this.context.getSecureRandom(),
							ServerHandshaker.this.connection.getPeerHost(), ServerHandshaker.this.connection.getPeerPort(), false);
					state = 1;
					if (ServerHandshaker.this.clientAuthMode != 0 && ServerHandshaker.this.cipherSuite != CipherSuite.KeyExchange.K_DH_ANON) {
						AcceptedIssuersTask issuersTask = new AcceptedIssuersTask();
						ServerHandshaker.this.pending.put(z, issuersTask);
					}
				} catch (IOException e) {
					this.failure = e;
					state = 2;
				}
			}
		}

		public HandshakeMessage.ServerHello getServerHello() {
			return serverHello;
		}
	}

	static {
		// Fills ob in order. Step -1 stores entry 0, step k stores entry k + 1, and step 91 stores
		// entry 92 before handling the DH key size property.
		String[] strings = new String[93];
		String[] target = strings;
		int index = 0;
		String encoded = "";
		int step = -1;
		// decodes the string table one entry per step
		while (true) {
			String decoded = z(z(encoded));
			switch (step) {
			case 0:
				target[index] = decoded;
				target = strings;
				index = 2;
				encoded = "";
				step = 1;
				continue;
			case 1:
				target[index] = decoded;
				target = strings;
				index = 3;
				encoded = "";
				step = 2;
				continue;
			case 2:
				target[index] = decoded;
				target = strings;
				index = 4;
				encoded = "";
				step = 3;
				continue;
			case 3:
				target[index] = decoded;
				target = strings;
				index = 5;
				encoded = "";
				step = 4;
				continue;
			case 4:
				target[index] = decoded;
				target = strings;
				index = 6;
				encoded = "";
				step = 5;
				continue;
			case 5:
				target[index] = decoded;
				target = strings;
				index = 7;
				encoded = "";
				step = 6;
				continue;
			case 6:
				target[index] = decoded;
				target = strings;
				index = 8;
				encoded = "";
				step = 7;
				continue;
			case 7:
				target[index] = decoded;
				target = strings;
				index = 9;
				encoded = "";
				step = 8;
				continue;
			case 8:
				target[index] = decoded;
				target = strings;
				index = 10;
				encoded = "";
				step = 9;
				continue;
			case 9:
				target[index] = decoded;
				target = strings;
				index = 11;
				encoded = "";
				step = 10;
				continue;
			case 10:
				target[index] = decoded;
				target = strings;
				index = 12;
				encoded = "";
				step = 11;
				continue;
			case 11:
				target[index] = decoded;
				target = strings;
				index = 13;
				encoded = "";
				step = 12;
				continue;
			case 12:
				target[index] = decoded;
				target = strings;
				index = 14;
				encoded = "";
				step = 13;
				continue;
			case 13:
				target[index] = decoded;
				target = strings;
				index = 15;
				encoded = "";
				step = 14;
				continue;
			case 14:
				target[index] = decoded;
				target = strings;
				index = 16;
				encoded = "";
				step = 15;
				continue;
			case 15:
				target[index] = decoded;
				target = strings;
				index = 17;
				encoded = "";
				step = 16;
				continue;
			case 16:
				target[index] = decoded;
				target = strings;
				index = 18;
				encoded = "";
				step = 17;
				continue;
			case 17:
				target[index] = decoded;
				target = strings;
				index = 19;
				encoded = "";
				step = 18;
				continue;
			case 18:
				target[index] = decoded;
				target = strings;
				index = 20;
				encoded = "";
				step = 19;
				continue;
			case 19:
				target[index] = decoded;
				target = strings;
				index = 21;
				encoded = "";
				step = 20;
				continue;
			case 20:
				target[index] = decoded;
				target = strings;
				index = 22;
				encoded = "";
				step = 21;
				continue;
			case 21:
				target[index] = decoded;
				target = strings;
				index = 23;
				encoded = "";
				step = 22;
				continue;
			case 22:
				target[index] = decoded;
				target = strings;
				index = 24;
				encoded = "";
				step = 23;
				continue;
			case 23:
				target[index] = decoded;
				target = strings;
				index = 25;
				encoded = "";
				step = 24;
				continue;
			case 24:
				target[index] = decoded;
				target = strings;
				index = 26;
				encoded = "";
				step = 25;
				continue;
			case 25:
				target[index] = decoded;
				target = strings;
				index = 27;
				encoded = "";
				step = 26;
				continue;
			case 26:
				target[index] = decoded;
				target = strings;
				index = 28;
				encoded = "";
				step = 27;
				continue;
			case 27:
				target[index] = decoded;
				target = strings;
				index = 29;
				encoded = "";
				step = 28;
				continue;
			case 28:
				target[index] = decoded;
				target = strings;
				index = 30;
				encoded = "";
				step = 29;
				continue;
			case 29:
				target[index] = decoded;
				target = strings;
				index = 31;
				encoded = "";
				step = 30;
				continue;
			case 30:
				target[index] = decoded;
				target = strings;
				index = 32;
				encoded = "";
				step = 31;
				continue;
			case 31:
				target[index] = decoded;
				target = strings;
				index = 33;
				encoded = "";
				step = 32;
				continue;
			case 32:
				target[index] = decoded;
				target = strings;
				index = 34;
				encoded = "";
				step = 33;
				continue;
			case 33:
				target[index] = decoded;
				target = strings;
				index = 35;
				encoded = "";
				step = 34;
				continue;
			case 34:
				target[index] = decoded;
				target = strings;
				index = 36;
				encoded = "";
				step = 35;
				continue;
			case 35:
				target[index] = decoded;
				target = strings;
				index = 37;
				encoded = "";
				step = 36;
				continue;
			case 36:
				target[index] = decoded;
				target = strings;
				index = 38;
				encoded = "";
				step = 37;
				continue;
			case 37:
				target[index] = decoded;
				target = strings;
				index = 39;
				encoded = "";
				step = 38;
				continue;
			case 38:
				target[index] = decoded;
				target = strings;
				index = 40;
				encoded = "";
				step = 39;
				continue;
			case 39:
				target[index] = decoded;
				target = strings;
				index = 41;
				encoded = "";
				step = 40;
				continue;
			case 40:
				target[index] = decoded;
				target = strings;
				index = 42;
				encoded = "";
				step = 41;
				continue;
			case 41:
				target[index] = decoded;
				target = strings;
				index = 43;
				encoded = "";
				step = 42;
				continue;
			case 42:
				target[index] = decoded;
				target = strings;
				index = 44;
				encoded = "";
				step = 43;
				continue;
			case 43:
				target[index] = decoded;
				target = strings;
				index = 45;
				encoded = "";
				step = 44;
				continue;
			case 44:
				target[index] = decoded;
				target = strings;
				index = 46;
				encoded = "";
				step = 45;
				continue;
			case 45:
				target[index] = decoded;
				target = strings;
				index = 47;
				encoded = "";
				step = 46;
				continue;
			case 46:
				target[index] = decoded;
				target = strings;
				index = 48;
				encoded = "";
				step = 47;
				continue;
			case 47:
				target[index] = decoded;
				target = strings;
				index = 49;
				encoded = "";
				step = 48;
				continue;
			case 48:
				target[index] = decoded;
				target = strings;
				index = 50;
				encoded = "";
				step = 49;
				continue;
			case 49:
				target[index] = decoded;
				target = strings;
				index = 51;
				encoded = "";
				step = 50;
				continue;
			case 50:
				target[index] = decoded;
				target = strings;
				index = 52;
				encoded = "";
				step = 51;
				continue;
			case 51:
				target[index] = decoded;
				target = strings;
				index = 53;
				encoded = "";
				step = 52;
				continue;
			case 52:
				target[index] = decoded;
				target = strings;
				index = 54;
				encoded = "";
				step = 53;
				continue;
			case 53:
				target[index] = decoded;
				target = strings;
				index = 55;
				encoded = "";
				step = 54;
				continue;
			case 54:
				target[index] = decoded;
				target = strings;
				index = 56;
				encoded = "";
				step = 55;
				continue;
			case 55:
				target[index] = decoded;
				target = strings;
				index = 57;
				encoded = "";
				step = 56;
				continue;
			case 56:
				target[index] = decoded;
				target = strings;
				index = 58;
				encoded = "";
				step = 57;
				continue;
			case 57:
				target[index] = decoded;
				target = strings;
				index = 59;
				encoded = "";
				step = 58;
				continue;
			case 58:
				target[index] = decoded;
				target = strings;
				index = 60;
				encoded = "";
				step = 59;
				continue;
			case 59:
				target[index] = decoded;
				target = strings;
				index = 61;
				encoded = "";
				step = 60;
				continue;
			case 60:
				target[index] = decoded;
				target = strings;
				index = 62;
				encoded = "";
				step = 61;
				continue;
			case 61:
				target[index] = decoded;
				target = strings;
				index = 63;
				encoded = "";
				step = 62;
				continue;
			case 62:
				target[index] = decoded;
				target = strings;
				index = 64;
				encoded = "";
				step = 63;
				continue;
			case 63:
				target[index] = decoded;
				target = strings;
				index = 65;
				encoded = "";
				step = 64;
				continue;
			case 64:
				target[index] = decoded;
				target = strings;
				index = 66;
				encoded = "";
				step = 65;
				continue;
			case 65:
				target[index] = decoded;
				target = strings;
				index = 67;
				encoded = "";
				step = 66;
				continue;
			case 66:
				target[index] = decoded;
				target = strings;
				index = 68;
				encoded = "";
				step = 67;
				continue;
			case 67:
				target[index] = decoded;
				target = strings;
				index = 69;
				encoded = "";
				step = 68;
				continue;
			case 68:
				target[index] = decoded;
				target = strings;
				index = 70;
				encoded = "";
				step = 69;
				continue;
			case 69:
				target[index] = decoded;
				target = strings;
				index = 71;
				encoded = "";
				step = 70;
				continue;
			case 70:
				target[index] = decoded;
				target = strings;
				index = 72;
				encoded = "";
				step = 71;
				continue;
			case 71:
				target[index] = decoded;
				target = strings;
				index = 73;
				encoded = "";
				step = 72;
				continue;
			case 72:
				target[index] = decoded;
				target = strings;
				index = 74;
				encoded = "";
				step = 73;
				continue;
			case 73:
				target[index] = decoded;
				target = strings;
				index = 75;
				encoded = "";
				step = 74;
				continue;
			case 74:
				target[index] = decoded;
				target = strings;
				index = 76;
				encoded = "";
				step = 75;
				continue;
			case 75:
				target[index] = decoded;
				target = strings;
				index = 77;
				encoded = "";
				step = 76;
				continue;
			case 76:
				target[index] = decoded;
				target = strings;
				index = 78;
				encoded = "";
				step = 77;
				continue;
			case 77:
				target[index] = decoded;
				target = strings;
				index = 79;
				encoded = "";
				step = 78;
				continue;
			case 78:
				target[index] = decoded;
				target = strings;
				index = 80;
				encoded = "";
				step = 79;
				continue;
			case 79:
				target[index] = decoded;
				target = strings;
				index = 81;
				encoded = "";
				step = 80;
				continue;
			case 80:
				target[index] = decoded;
				target = strings;
				index = 82;
				encoded = "";
				step = 81;
				continue;
			case 81:
				target[index] = decoded;
				target = strings;
				index = 83;
				encoded = "";
				step = 82;
				continue;
			case 82:
				target[index] = decoded;
				target = strings;
				index = 84;
				encoded = "";
				step = 83;
				continue;
			case 83:
				target[index] = decoded;
				target = strings;
				index = 85;
				encoded = "";
				step = 84;
				continue;
			case 84:
				target[index] = decoded;
				target = strings;
				index = 86;
				encoded = "";
				step = 85;
				continue;
			case 85:
				target[index] = decoded;
				target = strings;
				index = 87;
				encoded = "";
				step = 86;
				continue;
			case 86:
				target[index] = decoded;
				target = strings;
				index = 88;
				encoded = "";
				step = 87;
				continue;
			case 87:
				target[index] = decoded;
				target = strings;
				index = 89;
				encoded = "";
				step = 88;
				continue;
			case 88:
				target[index] = decoded;
				target = strings;
				index = 90;
				encoded = "";
				step = 89;
				continue;
			case 89:
				target[index] = decoded;
				target = strings;
				index = 91;
				encoded = "";
				step = 90;
				continue;
			case 90:
				target[index] = decoded;
				target = strings;
				index = 92;
				encoded = "";
				step = 91;
				continue;
			case 91: {
				target[index] = decoded;
				ob = strings;
				// optional system property choosing the ephemeral DH key size
				String property = (String) AccessController.doPrivileged(new GetPropertyAction(ob[90]));
				if (property != null && property.length() != 0) {
					String option = "";
					int optionStep = -1;
					while (true) {
						String optionName = z(z(option));
						switch (optionStep) {
						case 0:
							if (optionName.equals(property)) {
								useLegacyDhKeySize = true;
								useMatchedDhKeySize = false;
								customDhKeySize = -1;
								break;
							}
							useLegacyDhKeySize = false;
							useMatchedDhKeySize = false;
							try {
								customDhKeySize = Integer.parseInt(property);
								if (customDhKeySize != 1024 && customDhKeySize != 2048) {
									throw new IllegalArgumentException(ob[91]);
								}
								break;
							} catch (NumberFormatException e) {
								throw new IllegalArgumentException(ob[92]);
							}
						default:
							if (optionName.equals(property)) {
								useLegacyDhKeySize = false;
								useMatchedDhKeySize = true;
								customDhKeySize = -1;
								break;
							}
							option = "";
							optionStep = 0;
							continue;
						}
						break;
					}
				} else {
					useLegacyDhKeySize = false;
					useMatchedDhKeySize = false;
					customDhKeySize = -1;
				}
				break;
			}
			default:
				target[index] = decoded;
				target = strings;
				index = 1;
				encoded = "";
				step = 0;
				continue;
			}
			break;
		}
	}
}
