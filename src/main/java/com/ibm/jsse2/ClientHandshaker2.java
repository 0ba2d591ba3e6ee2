/*
 * Runs the client side of a TLS handshake: createClientHello builds the opening message and may
 * pick a cached session to resume, and processMessage dispatches each incoming server message by
 * its TLS type to one handler. The handlers fill shared fields in a fixed order. serverHello fixes
 * the version, suite and session; handleServerCertificate and the key exchange handlers keep the
 * server's keys and key agreements; handleServerHelloDone uses them to send the client's
 * certificate, key exchange, CertificateVerify and Finished. handleServerFinished checks the
 * server's Finished and caches a new session. The state field holds the highest message type
 * handled so far, and processMessage rejects messages that do not move it forward. All exception,
 * alert and debug texts come from messageTable, built once at class load.
 */
package com.ibm.jsse2;

import com.ibm.security.util.CryptoPrimitive;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.Subject;
import javax.security.auth.x500.X500Principal;

import sun.net.util.IPAddressUtil;

/**
 * Client side of the SSL/TLS handshake: processes the server's handshake
 * messages and sends the client's own messages.
 */
final class ClientHandshaker2 extends Handshaker2 {

	/**
	 * Public key taken from the server's certificate.
	 */
	private PublicKey peerPublicKey;

	/**
	 * Public key received in the server's key exchange message.
	 */
	private PublicKey ephemeralPublicKey;

	/**
	 * This is the DH server ephemeral public key.
	 */
	private BigInteger dhServerPublicValue;

	/**
	 * Built by handleDhKeyExchange from the server's modulus and base; handleServerHelloDone reads
	 * its public value for the outgoing message and its agreed secret for the premaster, so for
	 * the DH_ANON and DHE suites it must be set before ServerHelloDone arrives, or that step
	 * throws.
	 */
	private DhKeyAgreement dhKeyAgreement;

	/**
	 * Built either in handleEcdhKeyExchange on the curve of the server's ephemeral key, or in
	 * handleServerHelloDone on the curve of the certificate key for fixed ECDH suites; the same
	 * object later yields the agreed premaster secret.
	 */
	private EcdhKeyAgreement ecdhKeyAgreement;

	// elliptic curves extension returned in the ServerHello
	private EcCurveSelector ecExtension;

	// The selected curve for Suite B compliance for client
	protected int selectedCurve = -1;

	// CertificateRequest received from the server
	private HandshakeMessage.CertificateRequest certificateRequest;

	/**
	 * An internal state switch to indicate the receive of server's key exchange
	 * message.
	 */
	private boolean serverKeyExchangeReceived;

	/**
	 * The protocol version offered in the ClientHello.
	 */
	private ProtocolVersion protocolVersion;

	/**
	 * Holds 111 interned strings built once at class load and indexed by number throughout for
	 * exception texts, alert texts, debug lines and the debug switch names passed to Debug.isOn
	 * (indexes 4 and 14).
	 */
	private static final String [] messageTable;

	static {
		// Each slot is filled by passing a literal through toXorChars and then fromXorChars.
		// Adding an entry needs the array size raised above the highest index used, which is
		// currently 110.
		String[] strings = new String[111];
		strings[0] = fromXorChars (toXorChars (""));
		strings[1] = fromXorChars (toXorChars (""));
		strings[2] = fromXorChars (toXorChars (""));
		strings[3] = fromXorChars (toXorChars (""));
		strings[4] = fromXorChars (toXorChars (""));
		strings[5] = fromXorChars (toXorChars (""));
		strings[6] = fromXorChars (toXorChars (""));
		strings[7] = fromXorChars (toXorChars (""));
		strings[8] = fromXorChars (toXorChars (""));
		strings[9] = fromXorChars (toXorChars (""));
		strings[10] = fromXorChars (toXorChars (""));
		strings[11] = fromXorChars (toXorChars (""));
		strings[12] = fromXorChars (toXorChars (""));
		strings[13] = fromXorChars (toXorChars (""));
		strings[14] = fromXorChars (toXorChars (""));
		strings[15] = fromXorChars (toXorChars (""));
		strings[16] = fromXorChars (toXorChars (""));
		strings[17] = fromXorChars (toXorChars (""));
		strings[18] = fromXorChars (toXorChars (""));
		strings[19] = fromXorChars (toXorChars (""));
		strings[20] = fromXorChars (toXorChars (""));
		strings[21] = fromXorChars (toXorChars (""));
		strings[22] = fromXorChars (toXorChars (""));
		strings[23] = fromXorChars (toXorChars (""));
		strings[24] = fromXorChars (toXorChars (""));
		strings[25] = fromXorChars (toXorChars (""));
		strings[26] = fromXorChars (toXorChars (""));
		strings[27] = fromXorChars (toXorChars (""));
		strings[28] = fromXorChars (toXorChars (""));
		strings[29] = fromXorChars (toXorChars (""));
		strings[30] = fromXorChars (toXorChars (""));
		strings[31] = fromXorChars (toXorChars (""));
		strings[32] = fromXorChars (toXorChars (""));
		strings[33] = fromXorChars (toXorChars (""));
		strings[34] = fromXorChars (toXorChars (""));
		strings[35] = fromXorChars (toXorChars (""));
		strings[36] = fromXorChars (toXorChars (""));
		strings[37] = fromXorChars (toXorChars (""));
		strings[38] = fromXorChars (toXorChars (""));
		strings[39] = fromXorChars (toXorChars (""));
		strings[40] = fromXorChars (toXorChars (""));
		strings[41] = fromXorChars (toXorChars (""));
		strings[42] = fromXorChars (toXorChars (""));
		strings[43] = fromXorChars (toXorChars (""));
		strings[44] = fromXorChars (toXorChars (""));
		strings[45] = fromXorChars (toXorChars (""));
		strings[46] = fromXorChars (toXorChars (""));
		strings[47] = fromXorChars (toXorChars (""));
		strings[48] = fromXorChars (toXorChars (""));
		strings[49] = fromXorChars (toXorChars (""));
		strings[50] = fromXorChars (toXorChars (""));
		strings[51] = fromXorChars (toXorChars (""));
		strings[52] = fromXorChars (toXorChars (""));
		strings[53] = fromXorChars (toXorChars (""));
		strings[54] = fromXorChars (toXorChars (""));
		strings[55] = fromXorChars (toXorChars (""));
		strings[56] = fromXorChars (toXorChars (""));
		strings[57] = fromXorChars (toXorChars (""));
		strings[58] = fromXorChars (toXorChars (""));
		strings[59] = fromXorChars (toXorChars (""));
		strings[60] = fromXorChars (toXorChars (""));
		strings[61] = fromXorChars (toXorChars (""));
		strings[62] = fromXorChars (toXorChars (""));
		strings[63] = fromXorChars (toXorChars (""));
		strings[64] = fromXorChars (toXorChars (""));
		strings[65] = fromXorChars (toXorChars (""));
		strings[66] = fromXorChars (toXorChars (""));
		strings[67] = fromXorChars (toXorChars (""));
		strings[68] = fromXorChars (toXorChars (""));
		strings[69] = fromXorChars (toXorChars (""));
		strings[70] = fromXorChars (toXorChars (""));
		strings[71] = fromXorChars (toXorChars (""));
		strings[72] = fromXorChars (toXorChars (""));
		strings[73] = fromXorChars (toXorChars (""));
		strings[74] = fromXorChars (toXorChars (""));
		strings[75] = fromXorChars (toXorChars (""));
		strings[76] = fromXorChars (toXorChars (""));
		strings[77] = fromXorChars (toXorChars (""));
		strings[78] = fromXorChars (toXorChars (""));
		strings[79] = fromXorChars (toXorChars (""));
		strings[80] = fromXorChars (toXorChars (""));
		strings[81] = fromXorChars (toXorChars (""));
		strings[82] = fromXorChars (toXorChars (""));
		strings[83] = fromXorChars (toXorChars (""));
		strings[84] = fromXorChars (toXorChars (""));
		strings[85] = fromXorChars (toXorChars (""));
		strings[86] = fromXorChars (toXorChars (""));
		strings[87] = fromXorChars (toXorChars (""));
		strings[88] = fromXorChars (toXorChars (""));
		strings[89] = fromXorChars (toXorChars (""));
		strings[90] = fromXorChars (toXorChars (""));
		strings[91] = fromXorChars (toXorChars (""));
		strings[92] = fromXorChars (toXorChars (""));
		strings[93] = fromXorChars (toXorChars (""));
		strings[94] = fromXorChars (toXorChars (""));
		strings[95] = fromXorChars (toXorChars (""));
		strings[96] = fromXorChars (toXorChars (""));
		strings[97] = fromXorChars (toXorChars (""));
		strings[98] = fromXorChars (toXorChars (""));
		strings[99] = fromXorChars (toXorChars (""));
		strings[100] = fromXorChars (toXorChars (""));
		strings[101] = fromXorChars (toXorChars (""));
		strings[102] = fromXorChars (toXorChars (""));
		strings[103] = fromXorChars (toXorChars (""));
		strings[104] = fromXorChars (toXorChars (""));
		strings[105] = fromXorChars (toXorChars (""));
		strings[106] = fromXorChars (toXorChars (""));
		strings[107] = fromXorChars (toXorChars (""));
		strings[108] = fromXorChars (toXorChars (""));
		strings[109] = fromXorChars (toXorChars (""));
		strings[110] = fromXorChars (toXorChars (""));
		// Assigned only after every slot is filled, so the final field is never seen half-built.
		messageTable = strings;
	}

	/**
	 * Read once at class load from a boolean property, defaulting to false; its name passes
	 * through the same two transforms. createClientHello adds the server name extension only when
	 * this is true.
	 */
	private static final boolean enableSni = Debug.getBooleanProperty (fromXorChars (toXorChars ("")), false);

	private static final String propertyName;
	static {
		// Each char is XORed in place with a key that cycles every five positions (108, 55, 111,
		// 92, 113). Position 5 uses the same key as position 0, and position 7 uses the key for 7
		// % 5 = 2, which is 111.
		char[] chars = ""
				.toCharArray();
		for (int i = 0, len = chars.length; i < len; i += 1) {
			chars[i] ^= (i % 5 == 0 ? 108 : (i % 5 == 1 ? 55
					: (i % 5 == 2 ? 111 : (i % 5 == 3 ? 92 : 113))));
		}
		// Interned, so equal names share one String instance.
		propertyName = new String(chars).intern();
	}

	/**
	 * Fixed at class load. When false, createClientHello keeps the cached session's peer
	 * certificates on renegotiation and narrows which sessions may be resumed, and
	 * handleServerCertificate compares the new server certificate against the kept ones.
	 */
	private static boolean legacyRenegotiationAllowed;
	static {
		// The property is read inside doPrivileged, so the lookup runs with this class's
		// permissions rather than those of the caller's stack.
		boolean allowed = AccessController.doPrivileged (new PrivilegedAction<Boolean> () {
			@Override
			public Boolean run () {
				return Debug.getBooleanProperty (propertyName, false);
			}
		});
		// Prints one of two debug lines reporting the setting, but only when debugging for switch
		// messageTable[4] is on and strict renegotiation is off.
		if (DEBUG != null && Debug.isOn (messageTable[4]) && !strictRenegotiation) {
			if (allowed) {
				System.out.println (fromXorChars (toXorChars ("")));
			} else {
				System.out.println (fromXorChars (toXorChars ("")));
			}
		}
		legacyRenegotiationAllowed = allowed;
	}

	/**
	 * Set only by createClientHello, on a renegotiation with legacyRenegotiationAllowed false and
	 * a cached session that holds verified peer certificates. It stays null otherwise, which turns
	 * off the certificate matching in handleServerCertificate.
	 */
	private X509Certificate[] resumedPeerCertificates = null;

	/**
	 * Fixed by the constructor. It chooses between the initial-handshake and renegotiation
	 * branches for renegotiation_info, the server certificate hash, SCSV handling and cached
	 * certificate matching.
	 */
	private boolean isRenegotiating;

	private CipherSuiteList cipherSuites;

	/**
	 * Both constructors pass the same fixed flags to the superclass and differ only in taking a
	 * socket or an engine. Throughout the class, a non-null conn gets verify data, certificate
	 * hashes and renegotiation state; otherwise engine gets them.
	 */
	ClientHandshaker2 (SSLSocketImpl socket, SessionParams params, ConnectionState cs, ProtocolVersion maxVersion,
			boolean doClientAuth, boolean renegotiating) {
		super (socket, params, cs, true, true, maxVersion, doClientAuth);
		this.isRenegotiating = renegotiating;
	}

	ClientHandshaker2 (SSLEngineImpl engine, SessionParams params, ConnectionState cs, ProtocolVersion maxVersion,
			boolean doClientAuth, boolean renegotiating) {
		super (engine, params, cs, true, true, maxVersion, doClientAuth);
		this.isRenegotiating = renegotiating;
	}

	/*
	 * This routine handles all the server handshake messages, and most of the
	 * cipher-specific logic.
	 */
	@Override
	void processMessage (byte type, int message_len) throws IOException {
		// Types must arrive in strictly rising order, since state holds the highest type handled.
		// HelloRequest (0) is exempt and may arrive at any time. Example: after ServerHello, state
		// is 2, so a second ServerHello fails here while Certificate (11) passes.
		if (state >= type && type != 0) {
			throw new SSLProtocolException (messageTable[100] + type);
		}

		// The cases follow TLS handshake numbering: 0 HelloRequest, 2 ServerHello, 11 Certificate,
		// 12 ServerKeyExchange, 13 CertificateRequest, 14 ServerHelloDone, 20 Finished; any other
		// type is a protocol error.
		switch (type) {
			case 0: {
				HandshakeMessage.HelloRequest request = new HandshakeMessage.HelloRequest (input);
				handleHelloRequest (request);
				break;
			}

			case 2: {
				HandshakeMessage.ServerHello mesg = new HandshakeMessage.ServerHello (input, message_len);
				serverHello (mesg);
				break;
			}

			case 11: {
				// Anonymous and Kerberos suites take no server certificate, so one arriving for
				// them draws an unexpected_message (10) alert.
				if (keyExchange == CipherSuite.KeyExchange.K_DH_ANON || keyExchange == CipherSuite.KeyExchange.K_ECDH_ANON
						|| keyExchange == CipherSuite.KeyExchange.K_KRB5
						|| keyExchange == CipherSuite.KeyExchange.K_KRB5_EXPORT) {
					fatalAlert ((byte) 10, messageTable[110]);
				}
				// The handler checks the chain and stores it in the session before the first
				// certificate's key is read below. That key is later used to verify the
				// ServerKeyExchange signature and for the client key exchange.
				HandshakeMessage.CertificateMsg mesg = new HandshakeMessage.CertificateMsg (input);
				handleServerCertificate (mesg);
	
				// keep it for future use
				peerPublicKey = session.getPeerCertificates()[0].getPublicKey();
				break;
			}

			case 12: {
				// Set before dispatch so that, for RSA suites, handleServerHelloDone encrypts to
				// the ephemeral key instead of the certificate key. serverHello clears the flag
				// for each new handshake.
				serverKeyExchangeReceived = true;

				// Each branch parses the message with only the inputs its key exchange needs and
				// hands it to one handler. Parse or signature failures arrive as
				// GeneralSecurityException and are rethrown as SSLException through
				// throwSSLException.
				switch (keyExchange) {
					case K_KRB5:
						throw new SSLProtocolException (messageTable[98]);
					case K_RSA:
					case K_RSA_FIPS:
						if (peerPublicKey instanceof RSAPublicKey) {
							throw new SSLProtocolException (messageTable[105]);
						}

						try {
							HandshakeMessage.RsaClientKeyExchange rsaClientKeyEx = new HandshakeMessage.RsaClientKeyExchange (
									input, peerPublicKey);
							handleRsaKeyExchange (rsaClientKeyEx);
						} catch (GeneralSecurityException e) {
							throwSSLException (messageTable[102], e);
						}
						break;

					case K_RSA_EXPORT:
						// The signed exchanges need the certificate key to check the server's
						// signature, so a missing Certificate message is a protocol error here.
						if (peerPublicKey == null) {
							throw new SSLProtocolException (messageTable[90]);
						}

						try {
							HandshakeMessage.RsaClientKeyExchange rsaClientKeyEx = new HandshakeMessage.RsaClientKeyExchange (
									input, peerPublicKey);
							handleRsaKeyExchange (rsaClientKeyEx);
						} catch (GeneralSecurityException e) {
							throwSSLException (messageTable[102], e);
						}
						break;

					case K_KRB5_EXPORT:
						throw new SSLProtocolException (messageTable[98]);

					case K_DH_ANON:
						try {
							// Anonymous DH is parsed without a key or hello randoms, so no
							// signature is checked.
							HandshakeMessage.DhClientKeyExchange dhClientKeyEx = new HandshakeMessage.DhClientKeyExchange (
									input, version, cipherSuite.exportable);
							handleDhKeyExchange (dhClientKeyEx);
						} catch (GeneralSecurityException e) {
							throwSSLException (messageTable[102], e);
						}
						break;

					case K_DHE_DSS:
					case K_DHE_RSA:
						if (peerPublicKey == null) {
							throw new SSLProtocolException (messageTable[90]);
						}

						try {
							// The server's signature covers both hello randoms, so both must
							// already be set: clientRandom by createClientHello and serverRandom
							// by serverHello.
							HandshakeMessage.DhClientKeyExchange dhClientKeyEx = new HandshakeMessage.DhClientKeyExchange (
											input, peerPublicKey, clientRandom.randomBytes, serverRandom.randomBytes,
											message_len, getLocalSupportedSignAlgs (), version, cipherSuite.exportable);
							handleDhKeyExchange (dhClientKeyEx);
						} catch (GeneralSecurityException e) {
							throwSSLException (messageTable[102], e);
						}
						break;

					case K_ECDH_ANON:
						try {
							HandshakeMessage.EcdhClientKeyExchange ecdhClientKeyEx = new HandshakeMessage.EcdhClientKeyExchange (
									input, peerPublicKey, clientRandom.randomBytes, serverRandom.randomBytes,
									getLocalSupportedSignAlgs (), version);
							handleEcdhKeyExchange (ecdhClientKeyEx);
						} catch (GeneralSecurityException e) {
							throwSSLException (messageTable[102], e);
						}
						break;

					case K_ECDHE_ECDSA:
					case K_ECDHE_RSA: 
						if (peerPublicKey == null) {
							throw new SSLProtocolException (messageTable[90]);
						}

						try {
							HandshakeMessage.EcdhClientKeyExchange ecdhClientKeyEx = new HandshakeMessage.EcdhClientKeyExchange (
									input, peerPublicKey, clientRandom.randomBytes, serverRandom.randomBytes,
									getLocalSupportedSignAlgs (), version);
							handleEcdhKeyExchange (ecdhClientKeyEx);
						} catch (GeneralSecurityException e) {
							throwSSLException (messageTable[102], e);
						}
						break;

					case K_DH_RSA:
					case K_ECDH_RSA:
					case K_DH_DSS:
					case K_ECDH_ECDSA:
						// fixed (EC)DH key exchanges take no ServerKeyExchange message
						throw new SSLProtocolException (messageTable[107] + keyExchange);

					// Any key exchange not listed has no ServerKeyExchange handling here, and the
					// message is refused with the key exchange named.
					default:
						throw new SSLProtocolException (messageTable[108] + keyExchange);
				}
				break;
			}

			case 13: {
				// A CertificateRequest is refused for anonymous suites and then for Kerberos
				// suites, each with its own handshake exception.
				if (keyExchange == CipherSuite.KeyExchange.K_DH_ANON || keyExchange == CipherSuite.KeyExchange.K_ECDH_ANON) {
					throw new SSLHandshakeException (messageTable[103]);
				}

				if (keyExchange == CipherSuite.KeyExchange.K_KRB5 || keyExchange == CipherSuite.KeyExchange.K_KRB5_EXPORT) {
					throw new SSLHandshakeException (messageTable[101]);
				}

				// Kept for handleServerHelloDone, where a non-null request is what makes the
				// client send a Certificate message.
				certificateRequest = new HandshakeMessage.CertificateRequest (input, version);
				if (DEBUG != null && Debug.isOn (messageTable[4])) {
					certificateRequest.print (System.out);
				}

				// From TLS 1.2 on, the request carries signature algorithms. These are filtered
				// through the algorithm constraints, and an empty list before or after filtering
				// ends the handshake. The kept list later drives the CertificateVerify algorithm
				// choice.
				if (version.value >= ProtocolVersion.TLS12.value) {
					Collection peerSignAlgs = certificateRequest.getSignatureAlgorithms ();
					if (peerSignAlgs == null || peerSignAlgs.isEmpty ()) {
						throw new SSLHandshakeException (messageTable[106]);
					}

					Collection supportedPeerSignAlgs = KeyExchangeSelector.getSupportedAlgorithms (algorithmConstraints,
									peerSignAlgs);
					if (supportedPeerSignAlgs.isEmpty ()) {
						throw new SSLHandshakeException (messageTable[99]);
					}

					setPeerSupportedSignAlgs (supportedPeerSignAlgs);
					session.setPeerSupportedSignatureAlgorithms (supportedPeerSignAlgs);
				}
				break;
			}

			case 14: {
				try {
					// An IOException from parsing or handling ServerHelloDone, including from
					// sending the client's messages, becomes a handshake_failure (40) alert.
					HandshakeMessage.ServerHelloDone mesg = new HandshakeMessage.ServerHelloDone (input);
					handleServerHelloDone (mesg);
				} catch (IOException ioe) {
					fatalAlertForException ((byte) 40, ioe);
				}
				break;
			}

			case 20: {
				// Finished is valid only after the server's ChangeCipherSpec; otherwise a
				// handshake_failure alert is raised before parsing.
				if (!receivedChangeCipherSpec ()) {
					fatalAlert ((byte) 40, messageTable[109]);
				}

				HandshakeMessage.Finished mesg = new HandshakeMessage.Finished (version, input, cipherSuite);
				handleServerFinished (mesg);

				break;
			}

			default:
				throw new SSLProtocolException (messageTable[104] + type);
		} // switch
		
		// The state only ever moves forward. serverHello on resumption and sendFinished set state
		// to 19 themselves, and then a handled type 2 or 14 leaves it at 19, so only Finished (20)
		// passes the check next.
		if (state < type) {
			state = type;
		}
	}

	/**
	 * A HelloRequest restarts the handshake through kickstart only while state is below 1; at any
	 * later point it is printed under debug and otherwise dropped.
	 */
	private void handleHelloRequest (HandshakeMessage.HelloRequest mesg) throws IOException {
		if (DEBUG != null && Debug.isOn (messageTable[4])) {
			mesg.print (System.out);
		}

		// ignore this message unless in wait for client hello state
		if (state < 1) {
			kickstart ();
		}
	}

	private void serverHello (HandshakeMessage.ServerHello mesg) throws IOException {
		// Cleared here so a flag left over from an earlier handshake cannot steer the RSA key
		// choice in handleServerHelloDone.
		serverKeyExchangeReceived = false;

		if (DEBUG != null && Debug.isOn (messageTable[4])) {
			mesg.print (System.out);
		}

		// anonymous cipher suites must be accepted by the trust manager
		if ((mesg.cipherSuite.keyExchange == CipherSuite.KeyExchange.K_DH_ANON)
				|| (mesg.cipherSuite.keyExchange == CipherSuite.KeyExchange.K_ECDH_ANON)) {
			// An anonymous suite has no chain, so the trust manager is called with a null chain
			// and the key exchange name and must accept that explicitly. The default trust manager
			// is refused outright, and either kind of rejection becomes an SSLHandshakeException
			// naming the trust manager class and the suite.
			X509TrustManager trustManager = sslContext.getX509TrustManager ();
			if (trustManager instanceof DefaultTrustManager) {
				throw new SSLHandshakeException (messageTable[20] + mesg.cipherSuite);
			}

			String keyExchangeAlg = mesg.cipherSuite.keyExchange.name;
			try {
				trustManager.checkServerTrusted (null, keyExchangeAlg);
			} catch (IllegalArgumentException iae) {
				throw new SSLHandshakeException (messageTable[10] + trustManager.getClass ().getName () + messageTable[8]
						+ mesg.cipherSuite);
			} catch (CertificateException ce) {
				throw new SSLHandshakeException (messageTable[10] + trustManager.getClass ().getName () + messageTable[8]
						+ mesg.cipherSuite);
			}

			// With strict renegotiation, an anonymous renegotiation is refused if the initial
			// handshake recorded a server certificate hash. An anonymous initial handshake clears
			// the hash, so a later certificate-based renegotiation fails the hash check in
			// handleServerCertificate.
			if (strictRenegotiation) {
				if (isRenegotiating) {
					if (conn != null) {
						if (conn.getServerCertificateHash () != null) {
							fatalAlert ((byte) 40, messageTable[32]);
						}
					} else if (engine.getServerCertificateHash () != null) {
						fatalAlert ((byte) 40, messageTable[32]);
					}
				} else {
					// the client's initial handshake
					if (conn != null) {
						conn.setServerCertificateHash (null);
					} else {
						engine.setServerCertificateHash (null);
					}
				}
			}
		}
		
		// check the version establishing
		ProtocolVersion selectedVersion = mesg.protocolVersion;
		// The version must be within the enabled range before the handshake hash and the record
		// version switch to it. The server random is stored for the later signature checks and key
		// derivation.
		if (!isNegotiableVersion (selectedVersion)) {
			throw new SSLHandshakeException (messageTable[23] + selectedVersion + messageTable[13]
					+ messageTable[38]);
		}

		handshakeHash.protocolDetermined (selectedVersion);
		setVersion (selectedVersion);

		serverRandom = mesg.random;

		// A suite the client cannot negotiate draws illegal_parameter (47). From TLS 1.2 on, the
		// Finished hash follows the suite's PRF hash algorithm.
		if (!isNegotiableSuite (mesg.cipherSuite)) {
			fatalAlert ((byte) 47, messageTable[35] + mesg.cipherSuite);
		}
		setCipherSuite (mesg.cipherSuite);

		if (version.value >= ProtocolVersion.TLS12.value) {
			handshakeHash.setFinishedAlg (cipherSuite.prfAlg.getHashAlgorithm ());
		}
		// Only the null compression method (0) is accepted; any other value draws
		// illegal_parameter.
		if (mesg.compressionMethod != 0) {
			fatalAlert ((byte) 47, messageTable[26] + mesg.compressionMethod);
		}

		// "renegotiation_info" TLS extension
		if (!isRenegotiating) {
			// On an initial handshake, an empty renegotiation_info from the server marks the
			// connection as capable of secure renegotiation. When the extension is missing, the
			// handshake fails if unsafeRenegotiationMode is 1 or 3; in any other mode the absence
			// is only logged.
			boolean superHello = checkRenegotiationInfo (mesg);
			if (conn != null) {
				conn.setSecureRenegotiation (superHello);
			} else {
				engine.setSecureRenegotiation (superHello);
			}

			if (!superHello) { // no renegotiation_info extension from the server
				if (unsafeRenegotiationMode != 1 && unsafeRenegotiationMode != 3) {
					if (DEBUG != null && Debug.isOn (messageTable[4])) {
						System.out.println(messageTable[40]);
					}
				} else {
					fatalAlert ((byte) 40, messageTable[15]);
				}
			}
		} else { // renegotiating
			// renegotiationMode 3 refuses every renegotiation. From TLS 1.0 on, a no_renegotiation
			// (100) warning is sent before the fatal alert; older versions get only the fatal
			// alert.
			if (renegotiationMode == 3) {
				if (version.value >= ProtocolVersion.TLS10.value) {
					// send a no_renegotiation warning first
					warningAlert ((byte) 100);
					fatalAlert ((byte) 40, messageTable[22]);
				} else {
					fatalAlert ((byte) 40, messageTable[22]);
				}
			}

			boolean secureRenegotiation;
			if (conn != null) {
				secureRenegotiation = conn.isSecureRenegotiation ();
			} else {
				secureRenegotiation = engine.isSecureRenegotiation ();
			}
			// A connection that negotiated secure renegotiation must pass
			// verifySecureRenegotiation. Otherwise mode 1 allows an insecure renegotiation only if
			// the server also omits the extension, and any other mode refuses it.
			if (secureRenegotiation) {
				verifySecureRenegotiation (mesg);
			} else {
				if (renegotiationMode == 1) {
					if (mesg.extensions.get (ExtensionType.EXT_RENEGOTIATION_INFO) != null) {
						fatalAlert ((byte) 40, messageTable[12]);
					}
					if (DEBUG != null && Debug.isOn (messageTable[4])) {
						System.out.println(messageTable[37]);
					}
				} else {
					if (DEBUG != null && Debug.isOn (messageTable[4])) {
						System.out.println(messageTable[28]);
					}

					if (version.value >= ProtocolVersion.TLS10.value) {
						// send a no_renegotiation warning first
						warningAlert ((byte) 100);
						fatalAlert ((byte) 40, messageTable[17]);
					} else { // send fatal alert
						fatalAlert ((byte) 40, messageTable[17]);
					}
				}
			}
		}

		// Note: (Old sessID != null) means session-resumption!
		if (session != null) // we tried to resume
		{
			// A matching session ID means the server accepted the resumption offered in
			// createClientHello. The suite and the version must then be the same objects as the
			// cached ones.
			if (session.getSessionId ().equals (mesg.sessionId)) {
				// server agreed to resume
				CipherSuite sessionSuite = session.getSuite ();
				if (cipherSuite != sessionSuite) {
					throw new SSLProtocolException (messageTable[34]);
				}
				ProtocolVersion oldVersion = session.getProtocolVersion ();
				if (version != oldVersion) {
					throw new SSLProtocolException (messageTable[25]);
				}

				// A resumed Kerberos session needs the same local principal
				// in the current client subject.
				if (sessionSuite.keyExchange == CipherSuite.KeyExchange.K_KRB5
						|| sessionSuite.keyExchange == CipherSuite.KeyExchange.K_KRB5_EXPORT) {
					// For Kerberos, the cached local principal must be among the principals of the
					// current client subject, which is fetched inside doPrivileged. If fetching
					// fails, this is logged and ends in the same protocol exception as a null
					// subject.
					Principal localPrincipal = session.getLocalPrincipal ();
					Subject subject = null;
					try {
						subject = AccessController.doPrivileged (new PrivilegedExceptionAction<Subject> () {

							@Override
							public Subject run () throws Exception {
								return KerberosHelper.getClientSubject (getAccessControlContext ());
							}

						});
					} catch (PrivilegedActionException e) {
						subject = null;
						if (DEBUG != null && Debug.isOn (messageTable[14])) {
							System.out.println(messageTable[39]);
						}

						// will handle this further down the processing
					}

					if (subject != null) {
						// same client ?
						if (!subject.getPrincipals (Principal.class).contains (localPrincipal)) {
							throw new SSLProtocolException (messageTable[29]);
						}

						if (DEBUG != null && Debug.isOn (messageTable[14])) {
							System.out.println(messageTable[18]);
						}
					} else {
						if (DEBUG != null && Debug.isOn (messageTable[14])) {
							System.out.println(messageTable[31]);
						}
						throw new SSLProtocolException (messageTable[21]);
					}
				}
				// Resumption jumps state to 19, so processMessage next accepts only the server's
				// Finished (20). The connection keys come straight from the cached master secret.
				this.resumingSession = true;
				state = 19;

				// Derive the connection keys from the resumed session's
				// master secret.
				calculateConnectionKeys (session.getMasterSecret ());

				if (DEBUG != null && Debug.isOn (messageTable[14])) {
					System.out.println(messageTable[11] + session);
				}
			} else { // We tried to resume, but server disagreed
				// When the server refuses resumption, the cached session is invalidated only on
				// the initial handshake. A full handshake follows only if new sessions are
				// enabled.
				if (isInitialHandshake) {
					session.invalidate ();
				}
				session = null;
				if (!enableNewSession) {
					throw new SSLException (messageTable[36]);
				}
				// else fall through ...
			}
		}

		// the session ticket extension must match what was requested
		SessionTicketMessage sessionTicketExt = (SessionTicketMessage) mesg.extensions
						.get (ExtensionType.EXT_SESSION_TICKET);
		// A ticket extension from the server is valid only if tickets are enabled, the version is
		// TLS 1.0 or later and the ClientHello sent one. When resuming, the cached session must
		// also be a ticket session. Otherwise unsupported_extension (110) is raised.
		if (sessionTicketExt != null) {
			if (!sessionTicketEnabled || selectedVersion.value < ProtocolVersion.TLS10.value
					|| !sessionTicketSent) {
				fatalAlert ((byte) 110, messageTable[27]);
			}
			if (resumingSession && session != null) {
				if (!session.usesSessionTicket ()) {
					fatalAlert ((byte) 110, messageTable[16]);
				}
			}
		} else { // no session ticket
			// Without the extension, the handshake fails when tickets are enabled and a missing
			// ticket is not allowed. It also fails when a resumed session used a ticket, or when
			// it used only an ID while ID resumption is disallowed.
			if (sessionTicketEnabled && !allowMissingSessionTicket) {
				fatalAlert ((byte) 40, messageTable[41]);
			}
			if (resumingSession && session != null) {
				if (session.usesSessionTicket ()) {
					fatalAlert ((byte) 40, messageTable[30]);
				} else if (sessionTicketEnabled && !allowSessionIdResumption) {
					fatalAlert ((byte) 40, messageTable[41]);
				}
			}
		}
		
		// A resumed session skips the extension checks, the curve checks and session creation; the
		// next step is the server's Finished.
		if (resumingSession && (session != null)) {
			setHandshakeSession (session);
			return;
		}

		// only the expected extensions may be present
		Collection<HelloExtension> extensions = mesg.extensions.list ();
		// Any extension other than the five types the client may have offered draws
		// unsupported_extension (110).
		for (HelloExtension ext : extensions) {
			ExtensionType type = ext.type;
			if (type != ExtensionType.EXT_ELLIPTIC_CURVES && type != ExtensionType.EXT_EC_POINT_FORMATS
					&& type != ExtensionType.EXT_SERVER_NAME && type != ExtensionType.EXT_RENEGOTIATION_INFO
					&& type != ExtensionType.EXT_SESSION_TICKET) {
				fatalAlert ((byte) 110, messageTable[19] + type);
			}
		}

		// In Suite B modes 1 and 2, the server's curves extension must name exactly one curve.
		// Mode 1 accepts 23 (secp256r1) or 24 (secp384r1), while mode 2 accepts only 24. Example:
		// a list {24} in mode 1 sets selectedCurve to 24, and {23, 24} throws.
		if (version.value >= ProtocolVersion.TLS12.value) {
			// In Suite B mode the server must select exactly one allowed curve.
			ecExtension = (EcCurveSelector) mesg.extensions
							.get (ExtensionType.EXT_ELLIPTIC_CURVES);
			if (ecExtension != null) {
				if (SuiteBConfig.suiteBMode == 1 || SuiteBConfig.suiteBMode == 2) {
					int[] curveIds = ecExtension.getCurveIds ();
					if (curveIds.length != 1) {
						throw new SSLProtocolException (messageTable[33]);
					}

					if (SuiteBConfig.suiteBMode == 1) {
						if (!ecExtension.contains (23)
								&& !ecExtension.contains (24)) {
							throw new SSLProtocolException (messageTable[9]);
						}

						selectedCurve = curveIds[0];
					} else if (SuiteBConfig.suiteBMode == 2) {
						if (!ecExtension.contains (24)) {
							throw new SSLProtocolException (messageTable[9]);
						}

						selectedCurve = curveIds[0];
					}
				}
			}
		}

		// create new SSLSessionImpl for normal hello message
		session = new SSLSessionImpl (version, cipherSuite, getLocalSupportedSignAlgs (), mesg.sessionId, getHost (), getPort (),
				((sessionTicketExt != null) ? true : false));
		// The new session records the version, suite, local signature algorithms, server session
		// ID, host, port and whether a ticket extension came back. Later handlers fill its
		// certificates, keys and master secret.
		setHandshakeSession (session);

		if (DEBUG != null && Debug.isOn (messageTable[4])) {
			System.out.println(messageTable[24] + cipherSuite);
		}
	}

	/**
	 * Processes the server's RSA key exchange message and keeps its public key.
	 */
	private void handleRsaKeyExchange (HandshakeMessage.RsaClientKeyExchange mesg) throws IOException,
			GeneralSecurityException {
		// The signature over both hello randoms is checked with the certificate key before the
		// ephemeral key is kept. That key must also pass the key agreement constraints, because
		// handleServerHelloDone may encrypt the premaster secret to it.
		if (DEBUG != null && Debug.isOn (messageTable[4])) {
			mesg.print (System.out);
		}

		if (!mesg.verify (peerPublicKey, clientRandom, serverRandom)) {
			fatalAlert ((byte) 40, messageTable[7]);
		}

		// save it for later use
		ephemeralPublicKey = mesg.getEphemeralKey ();

		if (!algorithmConstraints.permits (EnumSet.of (CryptoPrimitive.KEY_AGREEMENT), ephemeralPublicKey)) {
			fatalAlertForException ((byte) 40, new SSLHandshakeException(messageTable[6]));
		}
	}

	private void handleDhKeyExchange (HandshakeMessage.DhClientKeyExchange mesg) throws IOException {
		if (DEBUG != null && Debug.isOn (messageTable[4])) {
			mesg.print (System.out);
		}

		// create the key agreement
		dhKeyAgreement = new DhKeyAgreement (mesg.getModulus (), mesg.getBase (), sslContext.getSecureRandom ());
		dhServerPublicValue = mesg.getServerPublicValue ();

		try {
			// check the server's public value against the algorithm constraints
			dhKeyAgreement.checkConstraints (algorithmConstraints, dhServerPublicValue);
		} catch (SSLHandshakeException shse) {
			fatalAlertForException ((byte) 40, shse);
		}
	}

	private void handleEcdhKeyExchange (HandshakeMessage.EcdhClientKeyExchange mesg) throws IOException {
		if (DEBUG != null && Debug.isOn (messageTable[4])) {
			mesg.print (System.out);
		}

		// The server's ephemeral point carries its curve parameters, so the local agreement is
		// built on the same curve. The key is kept in ephemeralPublicKey for the premaster secret
		// and must pass the constraints.
		ECPublicKey ecKey = mesg.getPublicKey ();

		// Get the server params from the public value.
		ECParameterSpec params = ecKey.getParams ();
		ecdhKeyAgreement = new EcdhKeyAgreement (params, sslContext.getSecureRandom ());

		ephemeralPublicKey = ecKey;
		if (!algorithmConstraints.permits (EnumSet.of (CryptoPrimitive.KEY_AGREEMENT), ephemeralPublicKey)) {
			fatalAlertForException ((byte) 40, new SSLHandshakeException (
							messageTable[74]));
		}
	}

	private void handleServerHelloDone (HandshakeMessage.ServerHelloDone mesg) throws IOException {
		if (DEBUG != null && Debug.isOn (messageTable[4])) {
			mesg.print (System.out);
		}
		// The client's flight goes out in a fixed order: optional Certificate, ClientKeyExchange,
		// hashing and flush, key derivation, optional CertificateVerify, then Finished. digestNow
		// first folds the received ServerHelloDone into the handshake hash so the transcript keeps
		// wire order.
		this.input.digestNow ();
		PrivateKey key = null;

		if (certificateRequest != null) {
			X509ExtendedKeyManager km;
			km = sslContext.getX509KeyManager ();

			if (DEBUG != null && Debug.isOn (messageTable[4])) {
				System.out.println(messageTable[83] + km.getClass ().getName ());
			}
			// create the list of key types requested by the server
			ArrayList<String> typeStrings = new ArrayList<String> (4);
			// Requested certificate types map to key types: 1 (rsa_sign), 2 (dss_sign) and 64
			// (ecdsa_sign, only when EC is available, named differently from TLS 1.2 on). Unknown
			// types and duplicates are dropped. Example: types {1, 64, 1} on TLS 1.2 give two
			// entries.
			for (int i = 0; i < certificateRequest.types.length; i++) {
				String typeString;
				switch (certificateRequest.types[i]) {
					case 1:
						typeString = messageTable[53];
						break;

					case 2:
						typeString = messageTable[88];
						break;

					case 64:
						if (version.value < ProtocolVersion.TLS12.value) {
							typeString = (CryptoUtil
											.isEcAvailable ()) ? messageTable[78]
											: null;
						} else {
							typeString = (CryptoUtil
											.isEcAvailable ()) ? messageTable[62]
											: null;
						}
						break;

					default:
						typeString = null;
				}

				if ((typeString != null) && (!typeStrings.contains (typeString))) {
					typeStrings.add (typeString);
				}
			}

			String alias = null;
			// The key manager is asked only when at least one key type survived. The request's
			// authorities narrow its choice, and a null alias means no certificate is sent.
			int keysize = typeStrings.size ();
			if (keysize != 0) {
				String[] keytypes = typeStrings.toArray (new String[keysize]);
				if (conn != null) {
					alias = km.chooseClientAlias (keytypes, certificateRequest.getAuthorities (),
							conn);
				} else {
					alias = km.chooseEngineClientAlias (keytypes, certificateRequest.getAuthorities (),
							engine);
				}
			}

			HandshakeMessage.CertificateMsg certMsg = null;
			if (alias != null) {
				X509Certificate[] certs = km.getCertificateChain (alias);
				// A chain is used only if it is non-empty and its first certificate has a public
				// key. Its private key and chain go into the session for the outgoing Certificate
				// message and CertificateVerify.
				if ((certs != null) && (certs.length != 0) && certs[0].getPublicKey () != null) {
					certMsg = new HandshakeMessage.CertificateMsg (certs);
					key = km.getPrivateKey (alias);
					// Set local cert selected by Key Manager to use when
					// generating X.509 outbound certificate messages.
					session.setLocalPrivateKey (key);
					session.setLocalCertificates (certs);
				}
			}
			// With no usable certificate, TLS 1.0 and later send an empty Certificate message,
			// while older versions send a no_certificate (41) warning and no message.
			if (certMsg == null) {
				// Report back to server we don't have any certificates.
				if (version.value >= ProtocolVersion.TLS10.value) {
					certMsg = new HandshakeMessage.CertificateMsg (new X509Certificate[0]);
				} else {
					warningAlert ((byte) 41);
				}
				if (DEBUG != null && Debug.isOn (messageTable[4])) {
					System.out.println(messageTable[89]);
				}
			}

			if (certMsg != null) {
				if (DEBUG != null && Debug.isOn (messageTable[4])) {
					certMsg.print (System.out);
				}
				certMsg.send (output);
			}
		}

		HandshakeMessage mesg1;
		// The message depends on the key exchange. Fixed DH sends a message with no value,
		// ephemeral and anonymous DH send the local public value, ECDH sends the local point, RSA
		// encrypts a fresh premaster, and Kerberos builds its own exchange.
		switch (keyExchange) {
		case K_DH_RSA:
		case K_DH_DSS:
			// these require pre-installed public values
			mesg1 = new DhClientKeyExchangeMsg ();
			break;

		case K_DH_ANON:
		case K_DHE_DSS:
		case K_DHE_RSA:
			if (dhKeyAgreement == null) {
				throw new SSLProtocolException (messageTable[79]);
			}
			mesg1 = new DhClientKeyExchangeMsg (dhKeyAgreement
							.getPublicValue ());
			break;

		case K_ECDH_RSA:
		case K_ECDH_ECDSA:
			// these use the public key from the server certificate
			if (peerPublicKey == null) {
				throw new SSLProtocolException (messageTable[90]);
			}

			if (!(peerPublicKey instanceof ECPublicKey)) {
				throw new SSLProtocolException (messageTable[81]);
			}

			// Fixed ECDH has no ServerKeyExchange, so the local agreement is built on the curve of
			// the certificate key.
			ECParameterSpec params = ((ECPublicKey) peerPublicKey).getParams ();
			ecdhKeyAgreement = new EcdhKeyAgreement (params,
							sslContext.getSecureRandom ());
			mesg1 = new EcdhClientKeyExchangeMsg (ecdhKeyAgreement
							.getPublicKey ());
			break;

		case K_ECDH_ANON:
		case K_ECDHE_ECDSA:
		case K_ECDHE_RSA:
			if (ecdhKeyAgreement == null) {
				throw new SSLProtocolException (messageTable[76]);
			}

			mesg1 = new EcdhClientKeyExchangeMsg (ecdhKeyAgreement
							.getPublicKey ());
			break;

		case K_RSA:
		case K_RSA_FIPS:
		case K_RSA_EXPORT:
			if (peerPublicKey == null) {
				throw new SSLProtocolException (messageTable[90]);
			}
			PublicKey publicKey = null;  
			// Plain RSA uses the certificate key unless a ServerKeyExchange arrived. Export RSA
			// uses the certificate key only when it is RSA of at most 512 bits, and otherwise the
			// ephemeral key, which must exist. Example: a 1024-bit certificate key with no
			// ephemeral key throws.
			if (keyExchange == CipherSuite.KeyExchange.K_RSA || keyExchange == CipherSuite.KeyExchange.K_RSA_FIPS) {
				publicKey = (!serverKeyExchangeReceived) ? peerPublicKey // no SKE
								// message
								: ephemeralPublicKey;
			} else { // K_RSA_EXPORT
				if (!(peerPublicKey instanceof RSAPublicKey)
								|| (CryptoUtil.getKeySize (peerPublicKey) > 512)) {
					// ephemeralPublicKey may be null
					if (ephemeralPublicKey == null) {
						throw new SSLProtocolException (messageTable[85]);
					}
					publicKey = ephemeralPublicKey;
				} else { // peerPublicKey
					publicKey = peerPublicKey;
				}
			}

			// Both the negotiated version and the version offered in the ClientHello, kept in
			// protocolVersion by createClientHello, are passed to build the encrypted premaster.
			mesg1 = new RsaClientKeyExchangeMsg (version, protocolVersion,
							sslContext.getSecureRandom (), publicKey);
			break;
		case K_KRB5:
		case K_KRB5_EXPORT: {
			// Kerberos needs the host name to reach the service. The exchange's peer and local
			// principals are stored in the session, and serverHello checks the local one on a
			// later resumption.
			String temp = getHost ();
			if (temp == null) {
				throw new IOException (messageTable[77]);
			}
			KerberosKeyExchange kerberosMsg = new KerberosKeyExchange (temp, isLoopback (), getAccessControlContext (),
					version, sslContext.getSecureRandom ());
			session.setPeerPrincipal (kerberosMsg.getPeerPrincipal ());
			session.setLocalPrincipal (kerberosMsg.getLocalPrincipal ());
			mesg1 = kerberosMsg;
			break;
		}

		default:
			throw new RuntimeException (messageTable[87] + keyExchange);
		}
		if (DEBUG != null && Debug.isOn (messageTable[4])) {
			mesg1.print (System.out);
		}
		mesg1.send (output);

		/*
		 * round up the handshake message digest
		 */
		output.doHashes ();
		// The flush pushes the buffered Certificate and ClientKeyExchange out before the keys are
		// derived.
		output.flush();

		// obtain the premaster secret
		SecretKey createdMasterSecret;
		// The premaster comes either from the message just sent (RSA, Kerberos) or from the stored
		// agreement. Ephemeral and anonymous ECDH combine it with ephemeralPublicKey, and fixed
		// ECDH with the certificate key.
		switch (keyExchange) {
		case K_RSA:
		case K_RSA_FIPS:
		case K_RSA_EXPORT:
			createdMasterSecret = ((RsaClientKeyExchangeMsg) mesg1).preMaster;
			break;

		case K_DHE_DSS:
		case K_DHE_RSA:
		case K_DH_ANON:
			createdMasterSecret = dhKeyAgreement.getAgreedSecret (dhServerPublicValue, true);

			break;

		case K_ECDH_ECDSA:
		case K_ECDH_RSA:
		case K_ECDHE_ECDSA:
		case K_ECDHE_RSA:
		case K_ECDH_ANON:
			createdMasterSecret = (ecdhKeyAgreement
							.getAgreedSecret (((keyExchange == CipherSuite.KeyExchange.K_ECDHE_ECDSA)
											|| (keyExchange == CipherSuite.KeyExchange.K_ECDHE_RSA)
											|| (keyExchange == CipherSuite.KeyExchange.K_ECDH_ANON))
											? ephemeralPublicKey
											: peerPublicKey));
			break;

		case K_KRB5:
		case K_KRB5_EXPORT:
			byte pms[] = ((KerberosKeyExchange) mesg1).getPreMasterSecret ();
			createdMasterSecret = new SecretKeySpec (pms, messageTable[84]);
			break;

		default:
			throw new IOException(messageTable[80] + keyExchange);
		}

		// calculateKeys derives the master secret and connection keys; CertificateVerify and both
		// Finished messages read the master secret back through the session.
		calculateKeys (createdMasterSecret, null);

		// prove possession of the client certificate's private key
		if (key != null) {
			HandshakeMessage.CertificateVerify certificateVerifyMsg;
			try {
				KeyExchangeSelector signatureExtension = null;
				// From TLS 1.2 on, a signature algorithm that fits the private key is picked from
				// the server's accepted list, and its hash is set on the handshake hash before the
				// CertificateVerify is built. Older versions pass no algorithm.
				if (version.value >= ProtocolVersion.TLS12.value) {
					signatureExtension = KeyExchangeSelector.getPreferableAlgorithm (getPeerSupportedSignAlgs (),
									key.getAlgorithm (), key);
					if (signatureExtension == null) {
						throw new SSLHandshakeException (messageTable[42]);
					}

					String localAlgs = KeyExchangeSelector.getHashAlgorithmName (signatureExtension);
					if (localAlgs == null || localAlgs.length () == 0) {
						throw new SSLHandshakeException (messageTable[86]);
					}
					handshakeHash.setCertificateVerifyAlg (localAlgs);
				}

				certificateVerifyMsg = new HandshakeMessage.CertificateVerify (version, handshakeHash, key,
								session.getMasterSecret (), sslContext.getSecureRandom (), signatureExtension);
			} catch (GeneralSecurityException e) {
				fatalAlertWithCause ((byte) 40, messageTable[82], e);
				certificateVerifyMsg = null;
			}

			if (DEBUG != null && Debug.isOn (messageTable[4])) {
				certificateVerifyMsg.print (System.out);
			}

			certificateVerifyMsg.send (output);
			// Folds the CertificateVerify into the handshake hash, so the Finished computed next
			// covers it.
			output.doHashes ();
		} else {
			if (version.value >= ProtocolVersion.TLS12.value) {
				// Without a client certificate, the CertificateVerify hash algorithm is cleared on
				// TLS 1.2 and later.
				handshakeHash.setCertificateVerifyAlg (null);
			}
		}

		/*
		 * Send finished message, then **READ** finished message.
		 */
		sendFinished (false);

	}

	private void handleServerFinished (HandshakeMessage.Finished mesg) throws IOException {
		if (DEBUG != null && Debug.isOn (messageTable[4])) {
			mesg.print (System.out);
		}

		// The server's Finished is checked with role 2 against the transcript and master secret.
		// Its verify data is stored before the result is acted on, for the renegotiation_info of a
		// later handshake.
		boolean verified = mesg.verify (handshakeHash, 2, session
						.getMasterSecret ());

		// save the server's verify data for renegotiation
		if (conn != null) {
			conn.setServerVerifyData (mesg.getVerifyData ());
		} else {
			engine.setServerVerifyData (mesg.getVerifyData ());
		}

		if (!verified) {
			fatalAlert ((byte) 47, messageTable[93]);
		}

		// ensure we generate Finished message!
		if (resumingSession) { // server resumes
			input.digestNow ();
			sendFinished (true);
		}

		// update ending time of the session
		session.setLastAccessedTime (System.currentTimeMillis ());

		// store newly established session
		if (!resumingSession) {
			// Only a new, rejoinable session goes into the client session cache. A resumed session
			// came from that cache in createClientHello.
			if (session.isRejoinable ()) {
				((SessionCache)
								sslContext
												.engineGetClientSessionContext ())
								.put (session);
				if (DEBUG != null && Debug.isOn (messageTable[14])) {
					System.out.println(messageTable[91]
									+ session);
				}
			} else {
				if (DEBUG != null && Debug.isOn (messageTable[14])) {
					System.out.println(messageTable[92] + session);
				}
			}
		}
	}

	private void sendFinished (boolean needcc) throws IOException {
		// Role 1 marks the client's Finished, and its verify data is kept for the next
		// renegotiation_info. state becomes 19, so processMessage next accepts only the server's
		// Finished (20).
		HandshakeMessage.Finished mesg = new HandshakeMessage.Finished (version, handshakeHash,
						1, session.getMasterSecret (), cipherSuite);

		// save the client's verify data for renegotiation
		if (conn != null) {
			conn.setClientVerifyData (mesg.getVerifyData ());
		} else {
			engine.setClientVerifyData (mesg.getVerifyData ());
		}
		sendChangeCipherAndFinish (mesg, needcc);
		state = 19;
	}

	/**
	 * Constructs the client hello message.
	 */
	@Override
	HandshakeMessage createClientHello () throws SSLException {
		// The ClientHello starts with the null session ID and the active suites. A resumable
		// cached session for this host and port replaces the ID and version.
		SessionId id = SSLSessionImpl.nullSession.getSessionId ();
		CipherSuiteList suites = getActiveCipherSuites ();
		protocolVersion = version;

		session = ((SessionCache) sslContext
						.engineGetClientSessionContext ()).get (
				getHost (), getPort ());

		if (DEBUG != null && Debug.isOn (messageTable[14])) {
			if (session != null) {
				System.out
								.println(messageTable[45] + session
												+ (session.isRejoinable ()
																? ""
																: messageTable[50]));
			} else {
				System.out.println(messageTable[47]);
			}
		}
		if (session != null) {
			// On renegotiation with legacy renegotiation off, the cached peer certificates are
			// kept for comparison with the server's new certificate. A session without verified
			// certificates leaves them null.
			if (!legacyRenegotiationAllowed && isRenegotiating) {
				try {
					resumedPeerCertificates = (X509Certificate[]) session.getPeerCertificates ();
				} catch (SSLPeerUnverifiedException e) {
					// no verified peer certificates in the cached session
				}
			}

			if (!session.isRejoinable ()) { // not reusable
				session = null;
			}
		}
		if (session != null) { // found a reusable session
			CipherSuite sessionSuite = session.getSuite ();
			ProtocolVersion currentVersion = session.getProtocolVersion ();
			// A cached session is dropped when its suite or version can no longer be negotiated;
			// the ticket rules below may narrow the choice further.
			if (!isNegotiableSuite (sessionSuite)) {
				if (DEBUG != null && Debug.isOn (messageTable[14])) {
					System.out.println(messageTable[43]);
				}
				session = null;
			}
			if (session != null && !isNegotiableVersion (currentVersion)) {
				if (DEBUG != null && Debug.isOn (messageTable[14])) {
					System.out.println(messageTable[51]);
				}
				session = null;
			}
			if (session != null && sessionTicketEnabled) {
				// Tickets need TLS 1.0 or later, and an ID-only session is dropped unless ID
				// resumption is allowed. With legacy renegotiation off and no endpoint
				// identification algorithm, only ticket sessions on TLS 1.0 or later may be
				// resumed.
				boolean freTicketSupported = currentVersion.value >= ProtocolVersion.TLS10.value;
				if (freTicketSupported && !session.usesSessionTicket () && !allowSessionIdResumption) {
					session = null;
				}
				if (session != null && !legacyRenegotiationAllowed) {
					String identityAlg = getEndpointIdentificationAlgorithm ();

					if (identityAlg == null || identityAlg.length () == 0) { // no endpoint identification
						if (freTicketSupported) {
							if (!session.usesSessionTicket ()) {
								session = null;
							}
						} else {
							session = null;
						}
					}
				}
			}
			if (session != null) { // (reuse of) still valid
				if (DEBUG != null
								&& (Debug.isOn (messageTable[4]) || Debug.isOn (messageTable[14]))) {
					System.out.println(messageTable[48]
									+ session + messageTable[44]
									+ getLocalPort ());
				}
				// Resuming offers the cached session ID and switches both the offered and the
				// active version to the cached one.
				id = session.getSessionId ();
				protocolVersion = currentVersion;
				setVersion (currentVersion);
			}
			// With new sessions disabled, a missing resumable session is an error. The offer
			// shrinks to the cached suite, plus the SCSV on an initial handshake if it was
			// enabled.
			if (!enableNewSession) {
				if (session == null) {
					throw new SSLException (messageTable[52]);
				}
				ArrayList<CipherSuite> sess = new ArrayList<CipherSuite> (2);
				sess.add (sessionSuite);

				/*
				 * On an initial handshake the SCSV is kept next to the
				 * resumed session's cipher suite.
				 */
				if (!isRenegotiating && suites.contains (CipherSuite.RENEGOTIATION_SCSV)) {
					sess.add (CipherSuite.RENEGOTIATION_SCSV);
				}

				suites = new CipherSuiteList (sess);
			}
		}
		// This covers the case where no cached session was found at all; the branch above handles
		// a cached session that was rejected.
		if (session == null && !enableNewSession) {
			throw new SSLHandshakeException (messageTable[49]);
		}

		/* A renegotiating hello carries the renegotiation_info extension instead of the SCSV */
		if (isRenegotiating && suites.contains (CipherSuite.RENEGOTIATION_SCSV)) {
			ArrayList<CipherSuite> remainingSuites = new ArrayList<CipherSuite> (suites.size () - 1);
			for (CipherSuite c : suites.collection ()) {
				if (c != CipherSuite.RENEGOTIATION_SCSV) {
					remainingSuites.add (c);
				}
			}
			suites = new CipherSuiteList (remainingSuites);
		}

		// make sure there is a negotiable cipher suite
		boolean isSelectable = false;
		for (CipherSuite suite : suites.collection ()) {
			if (isNegotiableSuite (suite)) {
				isSelectable = true;
				break;
			}
		}
		if (!isSelectable) {
			throw new SSLHandshakeException (messageTable[46]);
		}
		if (SuiteBConfig.suiteBMode == 1 || SuiteBConfig.suiteBMode == 2) {
			suites.restrictToSuiteB ();
		}

		HandshakeMessage.ClientHello clientHello = new HandshakeMessage.ClientHello (sslContext.getSecureRandom (),
						protocolVersion, id, suites);

		// Manage the "renegotiation_info" TLS extension
		if (isRenegotiating) {
			if (conn != null) {
				clientHello.extensions
						.add (new RenegotiationInfoExt (
								conn.getClientVerifyData ()));
			} else {
				clientHello.extensions
						.add (new RenegotiationInfoExt (
								engine.getClientVerifyData ()));
			}
		} else {
			// send an empty renegotiation_info extension unless the SCSV is offered
			if (!suites.contains (CipherSuite.RENEGOTIATION_SCSV)) {
				clientHello.extensions
								.add (RenegotiationInfoExt.EMPTY);
			}
		}

		// add the elliptic curve extensions when EC cipher suites are offered
		if (suites.containsEC ()) {
			EcCurveSelector curvesExtension = EcCurveSelector
							.createExtension (algorithmConstraints);
			if (curvesExtension != null) {
				clientHello.extensions.add (curvesExtension);
				clientHello.extensions.add (EcPointFormatsExtension.DEFAULT);
			}
		}

		// Add Signature Algorithms Extension to TLS version 1.2 and future
		// version.
		if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
			Collection schemes = getLocalSupportedSignAlgs ();
			if (schemes.isEmpty ()) {
				throw new SSLHandshakeException (messageTable[42]);
			}
			clientHello.addSignatureAlgorithmsExtension (schemes);
		}

		// add the session ticket extension
		if (sessionTicketEnabled && protocolVersion.value >= ProtocolVersion.TLS10.value
						&& (session == null || session.usesSessionTicket ())) {
			clientHello.addSessionTicketExtension ();
			sessionTicketSent = true;
		}

		// send the server name only for host names, not IP address literals
		if (enableSni) {
			// SNI is sent only for names that contain a dot after the first character and are not
			// IPv4 or IPv6 literals. Example: "localhost" has no dot and is skipped.
			String hostname = getRawHostname ();
			if (hostname != null && hostname.indexOf ('.') > 0
							&& !IPAddressUtil.isIPv4LiteralAddress (hostname)
							&& !IPAddressUtil.isIPv6LiteralAddress (hostname)) {
				clientHello.addServerNameExtension (hostname);
			}
		}
		// The random is kept for the ServerKeyExchange signature checks and for key derivation.
		clientRandom = clientHello.random;
		return clientHello;
	}

	/**
	 * Server wants to kill the connection.
	 */
	@Override
	void reportFatalAlert (byte err) throws SSLProtocolException {
		// A fatal alert received from the server is turned into an SSLProtocolException carrying
		// the alert's description, which is first printed under the debug switch.
		String description = Alerts.alertDescription (err);

		if (DEBUG != null && Debug.isOn (messageTable[4])) {
			System.out.println(messageTable[3] + description);
		}
		throw new SSLProtocolException (messageTable[5] + description);
	}

	/*
	 * Checks the server's certificate chain and asks the trust manager to
	 * verify it.
	 */
	private void handleServerCertificate (HandshakeMessage.CertificateMsg mesg) throws IOException {
		if (DEBUG != null && Debug.isOn (messageTable[4])) {
			mesg.print (System.out);
		}

		// An empty chain draws bad_certificate (42).
		X509Certificate[] peerChain = mesg.getCertificateChain ();

		if (peerChain.length == 0) { // must have at least one
			fatalAlert ((byte) 42, messageTable[65]);
		}

		/*
		 * Without a session ticket and without endpoint identification the
		 * server certificate must match the one of the previous session.
		 */
		if ((resumedPeerCertificates != null) && !session.usesSessionTicket ()) {
			// resumedPeerCertificates is set only by createClientHello, and the comparison goes
			// through isSameCertificate.
			String identityAlg = getEndpointIdentificationAlgorithm ();
			if ((identityAlg == null || identityAlg.length () == 0)
							&& !isSameCertificate (peerChain[0],
											resumedPeerCertificates[0])) {
				fatalAlert ((byte) 42, messageTable[58]);
			}
		}

		// From TLS 1.2 on, the Suite B curve checks and the EC curve support checks run. Any
		// exception from either becomes bad_certificate.
		if (version.value >= ProtocolVersion.TLS12.value) {
			try {
				checkEcCurveConsistency (peerChain);
			} catch (Exception e) {
				fatalAlert ((byte) 42, messageTable[73]);
			}

			try {
				checkEcCurveSupport (peerChain);
			} catch (Exception e) {
				fatalAlert ((byte) 42, messageTable[68]);
			}
		}

		X509TrustManager tm = sslContext.getX509TrustManager ();

		/*
		 * Ask the trust manager to verify the chain
		 */
		try {
			String keyExchangeAlg = null;
			// An export RSA suite without a ServerKeyExchange is checked under the plain RSA name,
			// since the certificate key is then the one used for the key exchange.
			if ((keyExchange == CipherSuite.KeyExchange.K_RSA_EXPORT) && !serverKeyExchangeReceived) {
				keyExchangeAlg = CipherSuite.KeyExchange.K_RSA.name;
			} else {
				keyExchangeAlg = keyExchange.name;
			}

			// Below TLS 1.2, three groups of key exchange names are matched against the
			// certificate's key algorithm and signature algorithm. Both are upper-cased in the
			// English locale so the comparison is not affected by the default locale.
			if (version.value < ProtocolVersion.TLS12.value) {
				// check that the certificate's key and signature algorithms
				// fit the key exchange
				String peerPublicKeyAlg = peerChain[0].getPublicKey ().getAlgorithm ().toUpperCase (Locale.ENGLISH);
				String peerSignAlg = peerChain[0].getSigAlgName ().toUpperCase (Locale.ENGLISH);
				if (keyExchangeAlg.equals (messageTable[61])
								|| keyExchangeAlg.equals (messageTable[55])) {
					if (!peerPublicKeyAlg.equals (messageTable[62]) && !peerSignAlg.contains (messageTable[70])) {
						fatalAlert ((byte) 42, messageTable[64]);
					}
				} else if (keyExchangeAlg.equals (messageTable[57])) {
					if (!peerPublicKeyAlg.equals (messageTable[62]) && !peerSignAlg.contains (messageTable[72])) {
						fatalAlert ((byte) 42, messageTable[67]);
					}
				} else if (keyExchangeAlg.equals (messageTable[60])) {
					if (!peerPublicKeyAlg.equals (messageTable[53]) && !peerSignAlg.contains (messageTable[72])) {
						fatalAlert ((byte) 42, messageTable[54]);
					}
				}
			}

			// Only an ExtendedTrustManager is accepted; any other throws a CertificateException,
			// which is handled below like a failed check. A copy of the chain is passed, so the
			// trust manager cannot change peerChain.
			if (tm instanceof ExtendedTrustManager) {
				if (conn != null) {
					((ExtendedTrustManager) tm).checkServerTrusted (peerChain.clone (),
									keyExchangeAlg, conn);
				} else {
					((ExtendedTrustManager) tm).checkServerTrusted (peerChain.clone (),
						keyExchangeAlg, engine);
				}
			} else {
				throw new CertificateException (messageTable[69]);
			}
		} catch (CertificateException e) {
			// The exception message picks the alert by substring: two texts map to
			// certificate_expired (45), a third to certificate_revoked (44), and anything else to
			// certificate_unknown (46).
			String certificateExceptionString = e.getMessage ();
			if (certificateExceptionString != null) {
				if (certificateExceptionString.contains (messageTable[63]) || certificateExceptionString.contains (messageTable[56])) {
					fatalAlertForException ((byte) 45, e);
				}

				if (certificateExceptionString.contains (messageTable[71])) {
					fatalAlertForException ((byte) 44, e);
				}
			}

			fatalAlertForException ((byte) 46, e);
		}

		/*
		 * On renegotiation the server certificate must match the one from the
		 * initial handshake.
		 */
		if (strictRenegotiation) {
			// The first certificate's fingerprint is recorded on the initial handshake and must
			// equal the stored one on renegotiation. A missing stored hash fails as well.
			MessageDigest md = CryptoUtil.getFingerprintDigest ();
			byte[] hash = null;
			try {
				hash = md.digest (peerChain[0].getEncoded ());
			} catch (CertificateEncodingException ce) {
				fatalAlert ((byte) 40, messageTable[66]);
			}

			if (isRenegotiating) {
				if (conn != null) {
					if (conn.getServerCertificateHash () == null
									|| !MessageDigest.isEqual (conn
													.getServerCertificateHash (), hash)) {
						fatalAlert ((byte) 40, messageTable[59]);
					}

				} else {
					if (engine.getServerCertificateHash () == null
									|| !MessageDigest.isEqual (engine
													.getServerCertificateHash (), hash)) {
						fatalAlert ((byte) 40, messageTable[59]);
					}

				}
			} else {
				// the client's initial handshake
				if (conn != null) {
					conn.setServerCertificateHash (hash);
				} else {
					engine.setServerCertificateHash (hash);
				}
			}
		}
		else {
			// Without strict renegotiation but with legacy renegotiation off, a renegotiation must
			// present the same server certificate as the cached session, as judged by
			// isSameCertificate.
			if (!legacyRenegotiationAllowed) {
				if (isRenegotiating && resumedPeerCertificates != null && !isSameCertificate(peerChain[0], resumedPeerCertificates[0])) {
					fatalAlert ((byte) 42, messageTable[58]);
				}
			}
		}

		// The chain is stored only after every check; case 11 in processMessage reads the public
		// key from it right after.
		session.setPeerCertificates (peerChain);
	}

	/**
	 * Equal certificates match at once. Otherwise the first type-7 alternative names are compared,
	 * then type-2 names, and subject plus issuer decide only if neither type is in both; an empty
	 * subject never matches. In getSubjectAlternativeNames numbering, 2 is dNSName and 7 is
	 * iPAddress. Example: equal dNSNames match despite different issuers.
	 */
	static private boolean isSameCertificate (X509Certificate cert1, X509Certificate cert2) {
		if (cert1.equals (cert2)) {
			return true;
		}

		// check the SubjectAltName first: directoryName (7), then dNSName (2)
		Object namesObj1 = getSubjectAltNameValue (cert1, 7);
		Object namesObj2 = getSubjectAltNameValue (cert2, 7);
		if (namesObj1 != null && namesObj2 != null) {
			return namesObj1.equals (namesObj2);
		}

		namesObj1 = getSubjectAltNameValue (cert1, 2);
		namesObj2 = getSubjectAltNameValue (cert2, 2);
		if (namesObj1 != null && namesObj2 != null) {
			return namesObj1.equals (namesObj2);
		}

		// if there are no SubjectAltName, check subject and issuer
		X500Principal subj1 = cert1.getSubjectX500Principal ();
		X500Principal subj2 = cert2.getSubjectX500Principal ();
		X500Principal issr1 = cert1.getIssuerX500Principal ();
		X500Principal issr2 = cert2.getIssuerX500Principal ();

		if (!subj1.getName ().isEmpty () && !subj2.getName ().isEmpty ()
						&& subj1.equals (subj2) && issr1.equals (issr2)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the value of the first entry of the given type. It returns null when there is no
	 * such entry, no extension, or an extension that cannot be parsed. Each entry is a list whose
	 * first element is the Integer type.
	 */
	static private Object getSubjectAltNameValue (X509Certificate cert, int type) {
		Collection<List<?>> subjectAltNames;
		try {
			subjectAltNames = cert.getSubjectAlternativeNames ();
		} catch (CertificateParsingException cpe) {
			if (DEBUG != null && Debug.isOn (messageTable[4])) {
				System.out.println(messageTable[75]);
			}
			return null;
		}

		if (subjectAltNames != null) {
			for (List<?> subjectAltName : subjectAltNames) {
				int subjectAltNameType = ((Integer) subjectAltName.get (0))
								.intValue ();
				if (subjectAltNameType == type) {
					Object subjectAltNameValue = subjectAltName.get (1);
					return subjectAltNameValue;
				}
			}
		}

		return null;
	}

	/**
	 * Returns true only when the server sent the extension with no data. Non-empty data draws
	 * handshake_failure, and a missing extension returns false.
	 */
	private boolean checkRenegotiationInfo (HandshakeMessage.ServerHello serverHello) throws IOException {

		// check if the server hello has the RenegotiationInfo extension
		boolean superHello = false;

		RenegotiationInfoExt rie = (RenegotiationInfoExt) serverHello.extensions
						.get (ExtensionType.EXT_RENEGOTIATION_INFO);

		if (rie != null) {
			if (rie.dataLength == 0) { // the server reneg_info data must be empty
				superHello = true;
			} else {
				if (DEBUG != null && Debug.isOn (messageTable[4])) {
					System.out
									.println(messageTable[94]);
				}
				fatalAlert ((byte) 40,
									messageTable[94]);

			}
		}

		return superHello;
	}

	/**
	 * Check that the curves of all EC certificate keys are supported.
	 */
	private void checkEcCurveSupport (X509Certificate[] certChains) throws Exception {
		// Runs only in check modes 1 and 2. Every EC key in the chain must have parameters whose
		// curve the constraints support, and a missing key fails; non-EC keys are skipped.
		if (SuiteBConfig.ecCertCheckMode == 1 || SuiteBConfig.ecCertCheckMode == 2) {
			for (int i = 0; i < certChains.length; i++) {
				PublicKey publicKey = certChains[i].getPublicKey ();
				if (publicKey == null) {
					throw new Exception (messageTable[2]);
				}
				if (publicKey instanceof ECPublicKey) {
					ECParameterSpec params = ((ECPublicKey) publicKey)
									.getParams ();
					if (params == null) {
						throw new Exception (messageTable[1]);
					}

					if (!EcCurveSelector.isCurveSupported (EcCurveSelector
									.getCurveIndex (params), algorithmConstraints)) {
						throw new Exception (messageTable[0]);
					}
				}
			}
		}
	}

	/**
	 * In Suite B mode, check that all certificates carry EC keys on
	 * compatible curves.
	 */
	private void checkEcCurveConsistency (X509Certificate[] certChains) throws Exception {
		// In Suite B modes every key must be EC with parameters. The leaf's curve must be allowed,
		// and each later certificate's curve must be compatible with the leaf's.
		// handleServerCertificate turns any exception thrown here into bad_certificate.
		if (SuiteBConfig.suiteBMode == 1 || SuiteBConfig.suiteBMode == 2) {
			int systemCurveDigest = -1;

			for (int i = 0; i < certChains.length; i++) {
				PublicKey publicKey = certChains[i].getPublicKey ();
				if (publicKey == null) {
					throw new Exception (messageTable[96]);
				}
				if (!(publicKey instanceof ECPublicKey)) {
					throw new Exception (messageTable[96]);
				}
				ECParameterSpec params = ((ECPublicKey) publicKey).getParams ();
				if (params == null) {
					throw new Exception (messageTable[96]);
				}

				int curveDigest = EcCurveSelector.getCurveIndex (params);

				if (i == 0) { // first certificate
					systemCurveDigest = curveDigest;

					if (!EcCurveSelector.isCurveAllowed (systemCurveDigest,
									algorithmConstraints)) {
						throw new Exception (messageTable[97]);
					}
				} else { // sequent certificates
					if (!EcCurveSelector.areCompatible (curveDigest,
									systemCurveDigest)) {
						throw new Exception (messageTable[95]);
					}
				}
			}
		}
	}
	
	/**
	 * Converts the string to a new char array and flips it with XOR 58 only when it is one char
	 * long; longer strings pass through unchanged.
	 */
	private static char[] toXorChars (String in) {
		char [] out = in.toCharArray ();
		if (out.length == 1) {
			out [0] ^= 58;
		}
		return out;
	}

	/**
	 * XORs each char in place with a key that cycles every five positions (72, 4, 13, 90, 58),
	 * then interns the result, so the caller's array is overwritten. Because XOR undoes itself,
	 * applying the same cycle twice restores the input. Example: position 7 uses the key for 7 % 5
	 * = 2, which is 13.
	 */
	private static String fromXorChars (char [] in) {
		for (int i = 0, len = in.length; i < len; i += 1) {
			in [i] ^= (i % 5 == 0 ? 72 : (i % 5 == 1 ? 4
					: (i % 5 == 2 ? 13 : (i % 5 == 3 ? 90 : 58))));
		}
		return new String (in).intern ();
	}
}
