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
final class cc extends ac {

	private X509Certificate[] U;
	private PrivateKey V;

	private boolean W = false;
	// set once a client certificate chain has been accepted, cleared by CertificateVerify
	private boolean X = false;
	private PrivateKey Y;
	private PublicKey Z;

	// client authentication mode: 0 none, 1 requested, 2 required
	private byte T;

	private u ab_2;
	private v bb_2;

	private qb cb;
	protected int db = -1;
	jc eb;
	private zb fb;
	// results of deferred checks, keyed by name
	private HashMap gb = new HashMap<>();

	final boolean hb = true;
	final boolean ib = false;
	private boolean jb;

	private static boolean kb;
	private static boolean lb;
	private static int mb;
	jc nb_2;
	private static final String[] ob;

	cc(dc sslContext, tc sessionParams, yb connectionState, byte clientAuth, boolean renegotiation) {
		super(sslContext, sessionParams, connectionState, clientAuth != 0, false);
		T = clientAuth;
		this.jb = renegotiation;
	}

	void b(byte clientAuth) {
		T = clientAuth;
	}

	@Override
	void a(byte type, int length) throws IOException {
		if (this.h >= type && this.h != 16 && type != 15) {
			throw new SSLProtocolException(ob[14] + this.h + ob[11] + type);
		}

		switch (type) {
		case 1: {
			db.d_ hello = null;
			try {
				hello = new db.d_(f, length);
			} catch (SSLProtocolException e) {
				d.a((byte) 50, e.getMessage());
			}
			a(hello);
			break;
		}

		case 11:
			if (T == 0) {
				d.a((byte) 10, ob[18]);
			}
			a(new db.a_(f));
			break;

		case 15: {
			Collection algorithms = jc.a(q);
			a(new db.c_(f, algorithms, a));
			break;
		}

		case 16: {
			SecretKey key;
			switch (w) {
			case K_RSA:
			case K_RSA_EXPORT:
				key = a(new hb(a, zb.n, ub.f(), f, length, V));
				break;

			case K_DHE_RSA:
			case K_DHE_DSS:
			case K_DH_ANON:
				key = a(new eb(f));
				if (n) {
					f_ task = new f_(key, fb);
					o.put(ob[15], task);
					if (Debug.isOn(ob[12])) {
						Debug.println(Debug.c, ob[19]);
					}
				}
				break;

			case K_ECDH_RSA:
			case K_ECDH_ECDSA:
			case K_ECDHE_RSA:
			case K_ECDHE_ECDSA:
			case K_ECDH_ANON:
				key = a(new fb(f));
				if (n) {
					e_ task = new e_(key, fb);
					o.put(ob[16], task);
					if (Debug.isOn(ob[12])) {
						Debug.println(Debug.c, ob[13]);
					}
				}
				break;

			default:
				throw new SSLProtocolException(ob[20] + w);
			}

			a(key, fb);
			break;
		}

		case 20:
			a(new db.e_(a, f, v));
			break;

		default:
			throw new SSLProtocolException(ob[17] + type);
		}

		if (this.h < type) {
			if (type == 15) {
				this.h = type + 2;
			} else {
				this.h = type;
			}
		}
	}

	private void a(db.d_ hello) throws IOException {
		if (H != null && Debug.isOn(ob[4])) {
			hello.a(System.out);
		}
		f.a();

		db.g_ serverHello = new db.g_();

		fb = hello.p;
		if (fb.z < this.b.e.z) {
			throw new SSLHandshakeException(ob[83] + fb + ob[73]);
		}

		zb version;
		if (fb.z <= this.b.f.z) {
			version = fb;
		} else {
			version = this.b.f;
		}
		a(version);
		serverHello.p = a;

		k = hello.q;
		l = new ec(j.a());
		serverHello.q = l;

		boolean secure;
		if (!jb) {
			secure = b(hello);
			d.d(secure);

			if (secure) {
				serverHello.u.a(nb.e);
			} else if (N != 0 && N != 1) {
				if (H != null && Debug.isOn(ob[4])) {
					System.out.println(ob[85]);
				}
				d.a((byte) 40, ob[78]);
			} else if (H != null && Debug.isOn(ob[4])) {
				System.out.println(ob[66]);
			}
		} else {
			if (I == 3) {
				if (a.z >= zb.f.z) {
					d.a((byte) 100);
					d.a((byte) 40, ob[69]);
				} else {
					d.a((byte) 40, ob[69]);
				}
			}
			secure = d.u();
			if (secure) {
				if (hello.c().a(s.K)) {
					if (H != null && Debug.isOn(ob[4])) {
						System.out.println(ob[88]);
					}
					d.a((byte) 40, ob[88]);
				}

				a((db) hello);
				serverHello.u.a(new nb(d.v(), d.w()));
			} else if (I != 0) {
				if (hello.s.a(s.K) || hello.u.a(ab.p) != null) {
					d.a((byte) 40, ob[82]);
				}
				if (H != null && Debug.isOn(ob[4])) {
					System.out.println(ob[72]);
				}
			} else {
				if (H != null && Debug.isOn(ob[4])) {
					System.out.println(ob[65]);
				}
				if (a.z >= zb.f.z) {
					d.a((byte) 100);
					d.a((byte) 40, ob[84]);
				} else {
					d.a((byte) 40, ob[84]);
				}
			}
		}

		m = null;
		if (hello.r.a() != 0) {
			SSLSessionImpl session = ((mc) j.engineGetServerSessionContext()).a(hello.r.b());

			if (session == null) {
				x = false;
				if (jb && !secure) {
					if (H != null && Debug.isOn(ob[4])) {
						System.out.println(ob[76]);
					}
					t();
				}
			}

			ic sessionId = d.t();

			if (!hello.r.equals(sessionId) && jb && !secure) {
				session = null;
				x = false;
				if (H != null && Debug.isOn(ob[4])) {
					System.out.println(ob[68]);
				}
				t();
			}

			if (session != null) {
				x = session.d();

				if (x && session.h() != a) {
					if (jb && !secure && H != null && Debug.isOn(ob[4])) {
						System.out.println(ob[87]);
					}
					x = false;
				}
				if (x && T == 2) {
					try {
						session.getPeerPrincipal();
					} catch (SSLPeerUnverifiedException e) {
						if (jb && !secure && H != null && Debug.isOn(ob[4])) {
							System.out.println(ob[81]);
						}
						x = false;
					}
				}
				if (x) {
					s suite = session.g();
					if (c(suite) && hello.c().a(suite)) {
						if (jb && !secure) {
							if (H != null && Debug.isOn(ob[4])) {
								System.out.println(ob[64]);
							}
							u();
						}
						a(suite);
					} else {
						if (jb && !secure && H != null && Debug.isOn(ob[4])) {
							System.out.println(ob[71]);
						}
						x = false;
					}
				}
				if (x) {
					m = session;
					if (H != null && (Debug.isOn(ob[4]) || Debug.isOn(ob[40]))) {
						System.out.println(ob[75] + m);
					}
				} else if (jb && !secure) {
					if (H != null && Debug.isOn(ob[4])) {
						System.out.println(ob[67]);
					}
					t();
				}
			}
		} else if (jb && !secure) {
			if (H != null && Debug.isOn(ob[4])) {
				System.out.println(ob[86]);
			}
			t();
		}

		if (m == null) {
			if (!y) {
				throw new SSLException(ob[80]);
			}

			cb = (qb) hello.u.a(ab.l);

			if (a.z >= zb.h.z) {
				pb signatureAlgorithms = (pb) hello.u.a(ab.n);
				if (signatureAlgorithms != null) {
					Collection requested = signatureAlgorithms.b();
					if (requested == null || requested.isEmpty()) {
						throw new SSLHandshakeException(ob[70]);
					}
					Collection supported = jc.a(q, requested);
					if (supported.isEmpty()) {
						throw new SSLHandshakeException(ob[89]);
					}
					a(supported);
				}
			}
			if (n) {
				h_ task = new h_(hello, serverHello, version);
				o.put(ob[35], task);
				i = 2;
				if (Debug.isOn(ob[12])) {
					Debug.println(Debug.c, ob[74]);
				}
				return;
			}

			a(hello, version);
			m.a(v);
			m.a(V);
		}

		serverHello.s_2 = v;
		serverHello.r = m.f();
		serverHello.t = m.i();
		if (H != null && Debug.isOn(ob[4])) {
			serverHello.a(System.out);
			System.out.println(ob[25] + m.g());
		}
		serverHello.a(g);

		if (x) {
			if (n) {
				ac.b_ task = new ac.b_(m.b());
				o.put(ob[21], task);
				i = 3;
				if (Debug.isOn(ob[12])) {
					Debug.println(Debug.c, ob[79]);
				}
				return;
			}
			a(m.b());
			c(false);
			return;
		}

		if (w != s.c_.K_DH_ANON && w != s.c_.K_ECDH_ANON) {
			if (U == null) {
				throw new RuntimeException(ob[26]);
			}
			db.a_ certificateMsg = new db.a_(U);
			m.b(U);
			if (H != null && Debug.isOn(ob[4])) {
				certificateMsg.a(System.out);
			}
			certificateMsg.a(g);
		} else if (U != null) {
			throw new RuntimeException(ob[23]);
		}

		db.i_ keyExchange;
		switch (w) {
		case K_RSA:
		case K_RSA_FIPS:
			if (!W) {
				keyExchange = null;
				break;
			}
			try {
				keyExchange = new db.l_(Z, V, k, l, j.a());
				V = Y;
				break;
			} catch (GeneralSecurityException e) {
				a(ob[33], e);
				keyExchange = null;
				break;
			}

		case K_RSA_EXPORT:
			if (!W && ub.a(U[0].getPublicKey()) <= 512) {
				keyExchange = null;
				break;
			}
			try {
				keyExchange = new db.l_(Z, V, k, l, j.a());
				V = Y;
				break;
			} catch (GeneralSecurityException e) {
				a(ob[33], e);
				keyExchange = null;
				break;
			}

		case K_DHE_RSA:
		case K_DHE_DSS:
			try {
				keyExchange = new db.j_(ab_2, V, k.a, l.a, j.a(), eb, a);
				break;
			} catch (GeneralSecurityException e) {
				a(ob[29], e);
				keyExchange = null;
				break;
			}

		case K_DH_ANON:
			keyExchange = new db.j_(ab_2, a);
			break;

		case K_ECDH_RSA:
		case K_ECDH_ECDSA:
			keyExchange = null;
			break;

		case K_ECDHE_RSA:
		case K_ECDHE_ECDSA:
		case K_ECDH_ANON:
			try {
				keyExchange = new db.k_(bb_2, V, k.a, l.a, j.a(), eb, a);
				break;
			} catch (GeneralSecurityException e) {
				a(ob[24], e);
				keyExchange = null;
				break;
			}

		case K_KRB5:
		case K_KRB5_EXPORT:
			keyExchange = null;
			break;

		default:
			throw new RuntimeException(ob[36] + w);
		}

		if (keyExchange != null) {
			if (H != null && Debug.isOn(ob[4])) {
				keyExchange.a(System.out);
			}
			keyExchange.a(g);
		}

		if (T != 0 && w != s.c_.K_DH_ANON && w != s.c_.K_ECDH_ANON && w != s.c_.K_KRB5
				&& w != s.c_.K_KRB5_EXPORT) {
			Collection algorithms = null;
			if (a.z >= zb.h.z) {
				algorithms = q();
				if (algorithms.isEmpty()) {
					throw new SSLHandshakeException(ob[77]);
				}
				Set hashAlgorithms = jc.b(algorithms);
				if (hashAlgorithms.isEmpty()) {
					throw new SSLHandshakeException(ob[77]);
				}
				this.e.a(hashAlgorithms);
			}
			X509Certificate[] acceptedIssuers = j.c().getAcceptedIssuers();
			db.b_ request = new db.b_(acceptedIssuers, w, algorithms, a);
			if (H != null && Debug.isOn(ob[4])) {
				request.a(System.out);
			}
			request.a(g);
		} else if (a.z >= zb.h.z) {
			this.e.c(null);
		}

		db.h_ helloDone = new db.h_();
		if (H != null && Debug.isOn(ob[4])) {
			helloDone.a(System.out);
		}
		helloDone.a(g);

		g.flush();
	}

	private void a(db.d_ hello, zb version) throws IOException {
		// the first pass uses every key exchange, the second only the fallback ones
		boolean firstPass = true;
		for (int pass = 0; pass <= 1; pass++) {
			Iterator suites = hello.s.b();
			while (suites.hasNext()) {
				s suite = (s) suites.next();
				if (a(suite, version) && (T != 2 || suite.j != s.c_.K_DH_ANON) && a(suite, firstPass, version)) {
					return;
				}
			}
			firstPass = false;
		}

		d.a((byte) 40, ob[55]);
	}

	boolean a(s suite, boolean firstPass, zb version) throws IOException {
		if (H != null && Debug.isOn(ob[4])) {
			H.println(ob[1]);
		}
		if (x) {
			return true;
		}

		if (!suite.a()) {
			return false;
		}
		s.c_ keyExchange = suite.j;
		V = null;
		U = null;
		ab_2 = null;
		Y = null;
		Z = null;
		Collection algorithms = null;

		if (firstPass) {
			if (H != null && Debug.isOn(ob[4])) {
				H.println(ob[9]);
			}
			switch (keyExchange) {
			case K_RSA:
			case K_RSA_EXPORT:
			case K_DHE_RSA:
			case K_ECDHE_RSA:
				if (!b(ob[6])) {
					return false;
				}
				break;
			case K_DHE_DSS:
				if (a.z >= zb.h.z) {
					eb = jc.b(algorithms, ob[2], V);
					if (eb == null) {
						if (H != null && Debug.isOn(ob[4])) {
							System.out.println(ob[10] + suite);
						}
						return false;
					}
				}
				if (!b(ob[2])) {
					return false;
				}
				a(suite.p, V);
				break;
			case K_DH_ANON:
				a(suite.p, null);
				break;
			case K_ECDH_RSA:
				if (a.z >= zb.h.z) {
					if (!b(ob[7])) {
						return false;
					}
				} else if (!b(ob[8])) {
					return false;
				}
				s();
				break;
			case K_ECDH_ECDSA:
				if (a.z >= zb.h.z) {
					if (!b(ob[7])) {
						return false;
					}
				} else if (!b(ob[3])) {
					return false;
				}
				s();
				break;
			case K_ECDHE_ECDSA:
				if (a.z >= zb.h.z) {
					if (!b(ob[7])) {
						return false;
					}
				} else if (!b(ob[3])) {
					return false;
				}

				if (a.z >= zb.h.z) {
					eb = jc.a(algorithms, ob[0], V);
					if (eb == null) {
						if (H != null && Debug.isOn(ob[4])) {
							System.out.println(ob[10] + suite);
						}
						return false;
					}
				}
				if (!r()) {
					return false;
				}
				break;
			case K_ECDH_ANON:
				if (!r()) {
					return false;
				}
				break;
			default:
				throw new RuntimeException(ob[5] + suite);
			}
		} else {
			if (keyExchange != s.c_.K_RSA && keyExchange != s.c_.K_RSA_EXPORT && keyExchange != s.c_.K_DH_ANON) {
				return false;
			}
			if (keyExchange == s.c_.K_DH_ANON) {
				a(suite.p, null);
			} else {
				if (!b(ob[2])) {
					return false;
				}
				if (!b(suite.p)) {
					return false;
				}
				W = true;
			}
		}

		a(suite);
		return true;
	}

	private boolean b(boolean export) {
		KeyPair pair = j.d().a(export, j.a());
		if (pair == null) {
			return false;
		}

		Z = pair.getPublic();
		Y = pair.getPrivate();
		return true;
	}

	private void a(boolean export, Key key) {
		int keySize = export ? 512 : 1024;

		if (!export) {
			if (lb) {
				keySize = 1024;
			} else if (kb) {
				if (key != null) {
					keySize = KeyUtil.getKeySize(key) <= 1024 ? 1024 : 2048;
				}
			} else if (mb > 0) {
				keySize = mb;
			}
		}

		ab_2 = new u(keySize, j.a());
	}

	private boolean r() {
		int curve = -1;
		if (cb != null) {
			if (a.z >= zb.h.z && bb.j != 0) {
				curve = qb.a(db, q);
			} else {
				for (int candidate : cb.b()) {
					if (qb.c(candidate) && ub.n(qb.d(candidate))) {
						if (a.z < zb.h.z) {
							curve = cb.d(q);
							break;
						}
						if (qb.b(candidate, q) && qb.c(candidate, q)) {
							curve = candidate;
							break;
						}
					}
				}
			}
		} else if (a.z >= zb.h.z) {
			if (bb.j == 1) {
				curve = qb.a(23, q);
			} else if (bb.j == 2) {
				curve = qb.a(24, q);
			} else {
				curve = qb.a(q);
			}
		} else {
			curve = qb.a(q);
		}

		if (curve < 0) {
			return false;
		}
		bb_2 = new v(curve, j.a());
		return true;
	}

	private void s() {
		bb_2 = new v(V, U[0].getPublicKey());
	}

	private boolean b(String keyType) {
		X509ExtendedKeyManager manager = j.b();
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
					if (!(publicKey instanceof ECPublicKey)) {
						return false;
					}
					int curve = qb.a(((ECPublicKey) publicKey).getParams());
					if (!qb.c(curve)) {
						return false;
					}
					if (cb != null && !cb.b(curve)) {
						return false;
					}
				}

				V = privateKey;
				U = certificateChain;
				return true;
			}
			return false;
		}
		return false;
	}

	private SecretKey a(eb keyExchange) throws IOException {
		if (H != null && Debug.isOn(ob[4])) {
			keyExchange.a(System.out);
		}

		return ab_2.a(keyExchange.c(), false);
	}

	private SecretKey a(fb keyExchange) throws IOException {
		if (H != null && Debug.isOn(ob[4])) {
			keyExchange.a(System.out);
		}

		return bb_2.a(keyExchange.c());
	}

	private void a(db.c_ verify) throws IOException {
		if (H != null && Debug.isOn(ob[4])) {
			verify.a(System.out);
		}
		try {
			PublicKey publicKey = m.getPeerCertificates()[0].getPublicKey();

			if (!n) {
				if (!verify.a(a, this.e, publicKey, m.b())) {
					d.a((byte) 42, ob[32]);
				}
			} else if (((f_) o.get(ob[15])).a() == 0) {
				// the master secret is not ready yet, check later
				cc.b_ check = new cc.b_(verify, this.e, publicKey);
				gb.put(ob[28], check);
				if (Debug.isOn(ob[12])) {
					Debug.println(Debug.c, ob[38]);
				}
			} else if (!verify.a(a, this.e, publicKey, m.b())) {
				d.a((byte) 42, ob[32]);
			}
		} catch (GeneralSecurityException e) {
			d.a((byte) 42, ob[37], e);
		}
		X = false;
	}

	private void a(db.e_ finished) throws IOException {
		if (H != null && Debug.isOn(ob[4])) {
			finished.a(System.out);
		}
		if (T == 2) {
			m.getPeerPrincipal();
		}
		if (X) {
			d.a((byte) 40, ob[39]);
		}

		if (m.b() != null) {
			boolean verified;
			if (this.a.z != zb.h.z) {
				verified = finished.a(e, 1, m.b());
			} else {
				String ignored = v.l.a;
				verified = finished.a(e, 1, m.b());
			}

			d.a(finished.c());

			if (!verified) {
				d.a((byte) 40, ob[31]);
			}

			if (n) {
				if (x) {
					i = 20;
					m.a(System.currentTimeMillis());
				} else {
					i = 19;
				}
				return;
			}
		} else {
			if (n) {
				c_ check = new c_(finished);
				gb.put(ob[27], check);
				i = 19;
				if (Debug.isOn(ob[12])) {
					Debug.println(Debug.c, ob[41]);
				}
				return;
			}
			d.a((byte) 40, ob[31]);
		}

		if (!x) {
			f.a();
			c(true);
		}

		m.a(System.currentTimeMillis());
		if (!x && m.d()) {
			((mc) j.engineGetServerSessionContext()).a(m);
			if (H != null && Debug.isOn(ob[40])) {
				System.out.println(ob[34] + m);
			}
		} else if (!x && H != null && Debug.isOn(ob[40])) {
			System.out.println(ob[30] + m);
		}
	}

	private void c(boolean complete) throws IOException {
		g.flush();
		db.e_ finished;
		if (this.a.z != zb.h.z) {
			finished = new db.e_(this.a, e, 2, m.b(), v);
		} else {
			String ignored = v.l.a;
			finished = new db.e_(this.a, e, 2, m.b(), v);
		}
		d.b(finished.c());
		a(finished, complete);

		if (complete) {
			h = 20;
		}
	}

	@Override
	db l() {
		return new db.f_();
	}

	@Override
	void a(byte alert) throws SSLProtocolException {
		String description = p.a(alert);

		if (H != null && Debug.isOn(ob[4])) {
			System.out.println(ob[53] + description);
		}

		if (alert == 41 && T == 1) {
			return;
		}
		throw new SSLProtocolException(ob[54] + description);
	}

	private SecretKey a(hb keyExchange) throws IOException {
		if (H != null && Debug.isOn(ob[4])) {
			keyExchange.a(System.out);
		}

		return keyExchange.q;
	}

	private void a(db.a_ certificateMsg) throws IOException {
		if (H != null && Debug.isOn(ob[4])) {
			certificateMsg.a(System.out);
		}
		X509Certificate[] certificates = certificateMsg.c();

		if (certificates.length == 0) {
			if (T == 1) {
				if (S) {
					if (jb) {
						if (d.x() != null) {
							d.a((byte) 40, ob[49]);
						}
					} else {
						d.c(null);
					}
				}
				return;
			}
			d.a((byte) 40, ob[46]);
		}

		if (S) {
			MessageDigest digest = ub.e();
			byte[] fingerprint = null;
			try {
				fingerprint = digest.digest(certificates[0].getEncoded());
			} catch (CertificateEncodingException e) {
				d.a((byte) 40, ob[43]);
			}

			if (jb) {
				if (d.x() == null || !MessageDigest.isEqual(d.x(), fingerprint)) {
					d.a((byte) 40, ob[51]);
				}
			} else {
				d.c(fingerprint);
			}
		}

		if (n) {
			d_ task = new d_(certificates);
			o.put(ob[47], task);
			if (Debug.isOn(ob[12])) {
				Debug.println(Debug.c, ob[44]);
			}
		} else {
			X509TrustManager manager = j.c();
			try {
				PublicKey publicKey = certificates[0].getPublicKey();
				String algorithm = publicKey.getAlgorithm();
				String authType;
				if (publicKey instanceof RSAPublicKey) {
					authType = ob[6];
				} else if (publicKey instanceof DSAPublicKey) {
					authType = ob[2];
				} else if (algorithm.equals(ob[7])) {
					authType = ob[7];
				} else {
					authType = ob[52];
				}

				String requirement = d.r();

				if (manager instanceof nc) {
					((nc) manager).checkClientTrusted(
							certificates != null ? (X509Certificate[]) certificates.clone() : certificates, authType);
				} else {
					if (requirement != null) {
						throw new RuntimeException(ob[48]);
					}
					manager.checkClientTrusted(
							certificates != null ? (X509Certificate[]) certificates.clone() : certificates, authType);
				}
			} catch (CertificateException e) {
				String message = e.getMessage();
				if (message != null) {
					if (message.contains(ob[45]) || message.contains(ob[42])) {
						d.a((byte) 45, e);
					}
					if (message.contains(ob[50])) {
						d.a((byte) 44, e);
					}
				}
				d.a((byte) 46, e);
			}
		}
		X = true;
		m.a(certificates);
	}

	@Override
	ProtoSSLEngineResult.Status n() throws IOException {
		ProtoSSLEngineResult.Status status = null;
		certificateRequest: {
			certificate: {
				switch (i) {
				case 2:
					if (a(ob[35])) {
						db.g_ serverHello = ((h_) o.get(ob[35])).c();
						serverHello.s_2 = v;
						serverHello.r = m.f();
						serverHello.t = m.i();
						if (Debug.isOn(ob[12])) {
							serverHello.a(System.out);
							Debug.println(Debug.c, ob[25] + m.g());
						}
						serverHello.a(g);
						i = 11;
						break certificate;
					}
					return ProtoSSLEngineResult.Status.HS_NEED_TASK;

				case 3:
					g.flush();
					i = 18;
					if (a(ob[21])) {
						return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
					}
					return ProtoSSLEngineResult.Status.HS_NEED_TASK;

				case 11:
					break certificate;

				case 12:
					break certificateRequest;

				case 14:
					if (m() != null) {
						break;
					}
					return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;

				case 18:
					break;

				case 19: {
					if (x) {
						return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
					}
					if (m() != null) {
						return ProtoSSLEngineResult.Status.HS_NEED_TASK;
					}
					Object verifyCheck = gb.get(ob[28]);
					if (verifyCheck != null) {
						boolean verified = ((cc.b_) verifyCheck).a();
						gb.remove(ob[28]);
						if (!verified) {
							d.a((byte) 42, ob[32]);
						}
					}
					Object finishedCheck = gb.get(ob[27]);
					if (finishedCheck != null) {
						boolean verified = ((c_) finishedCheck).a();
						gb.remove(ob[27]);
						if (!verified) {
							d.a((byte) 40, ob[31]);
						}
					}

					f.a();
					c(false);

					m.a(System.currentTimeMillis());
					if (!x && m.d()) {
						((mc) j.engineGetServerSessionContext()).a(m);
						if (Debug.isOn(ob[12])) {
							Debug.println(Debug.c, ob[34] + m);
						}
					} else if (!x && Debug.isOn(ob[12])) {
						Debug.println(Debug.c, ob[30] + m);
					}
					status = ProtoSSLEngineResult.Status.HS_FINISHED;
					i = 20;
					return status;
				}

				default:
					return status;
				}

				// resumed session: send the Finished message once its task is done
				if (((q) o.get(ob[21])).a() == 0) {
					return ProtoSSLEngineResult.Status.HS_NEED_TASK;
				}
				c(true);
				status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				i = 19;
				return status;
			}

			if (w != s.c_.K_DH_ANON) {
				if (U == null) {
					throw new RuntimeException(ob[26]);
				}
				db.a_ certificateMsg = new db.a_(U);
				m.b(U);
				if (Debug.isOn(ob[12])) {
					Debug.print(Debug.c, "");
					certificateMsg.a(System.out);
				}
				certificateMsg.a(g);
			} else if (U != null) {
				throw new RuntimeException(ob[23]);
			}

			db.i_ keyExchange;
			switch (w) {
			case K_RSA:
			case K_RSA_FIPS:
				if (!W) {
					keyExchange = null;
					break;
				}
				try {
					keyExchange = new db.l_(Z, V, k, l, j.a());
					V = Y;
					break;
				} catch (GeneralSecurityException e) {
					a(ob[33], e);
					keyExchange = null;
					break;
				}

			case K_RSA_EXPORT:
				if (!W && ub.a(U[0].getPublicKey()) <= 512) {
					keyExchange = null;
					break;
				}
				try {
					keyExchange = new db.l_(Z, V, k, l, j.a());
					V = Y;
					break;
				} catch (GeneralSecurityException e) {
					a(ob[33], e);
					keyExchange = null;
					break;
				}

			case K_DHE_RSA:
			case K_DHE_DSS:
				try {
					keyExchange = new db.j_(ab_2, V, k.a, l.a, j.a(), eb, this.a);
					break;
				} catch (GeneralSecurityException e) {
					a(ob[29], e);
					keyExchange = null;
					break;
				}

			case K_DH_ANON:
				keyExchange = new db.j_(ab_2, this.a);
				break;

			case K_ECDH_RSA:
			case K_ECDH_ECDSA:
				keyExchange = null;
				break;

			case K_ECDHE_RSA:
			case K_ECDHE_ECDSA:
			case K_ECDH_ANON:
				try {
					keyExchange = new db.k_(bb_2, V, k.a, l.a, j.a(), eb, this.a);
					break;
				} catch (GeneralSecurityException e) {
					a(ob[24], e);
					keyExchange = null;
					break;
				}

			case K_KRB5:
			case K_KRB5_EXPORT:
				keyExchange = null;
				break;

			default:
				throw new RuntimeException(ob[36] + w);
			}
			if (keyExchange != null) {
				if (H != null && Debug.isOn(ob[4])) {
					keyExchange.a(System.out);
				}
				keyExchange.a(g);
			}
			i = 12;
		}

		if (T != 0 && w != s.c_.K_DH_ANON) {
			q issuersTask = (q) o.get(ob[22]);
			if (issuersTask.a() != 1) {
				return ProtoSSLEngineResult.Status.HS_NEED_TASK;
			}
			Collection algorithms = jc.a(q);
			db.b_ request = new db.b_(((g_) issuersTask).c(), w, algorithms, this.a);
			if (Debug.isOn(ob[12])) {
				Debug.print(Debug.c, "");
				request.a(System.out);
			}
			request.a(g);
		}

		db.h_ helloDone = new db.h_();
		if (Debug.isOn(ob[12])) {
			Debug.print(Debug.c, "");
			helloDone.a(System.out);
		}
		helloDone.a(g);
		g.flush();
		i = 14;
		status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		return status;
	}

	@Override
	ProtoSSLEngineResult.Status o() throws IOException {
		ProtoSSLEngineResult.Status status;
		if (p()) {
			status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		} else {
			switch (i) {
			case -1:
				status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;

			case 2:
			case 11:
			case 12:
				if (m() != null) {
					status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
					break;
				}
				status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;

			case 3:
				status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;

			case 14:
				if (m() != null) {
					status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
					break;
				}
				switch (h) {
				case 1:
				case 11:
				case 16:
					status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
					break;

				case 15: {
					Object verifyCheck = gb.get(ob[28]);
					if (verifyCheck != null) {
						boolean verified = ((cc.b_) verifyCheck).a();
						gb.remove(ob[28]);
						if (!verified) {
							d.a((byte) 42, ob[32]);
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
				if (m() != null) {
					status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
					break;
				}
				status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;

			case 19: {
				if (m() != null) {
					status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
					break;
				}
				if (x) {
					status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
					break;
				}
				Object finishedCheck = gb.get(ob[27]);
				if (finishedCheck != null) {
					boolean verified = ((c_) finishedCheck).a();
					gb.remove(ob[27]);
					if (!verified) {
						d.a((byte) 40, ob[31]);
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
			Debug.println(Debug.c, ob[62] + status + ob[63] + a(i));
		}

		return status;
	}

	private void t() throws IOException {
		if (I == 1) {
			if (H != null && Debug.isOn(ob[4])) {
				System.out.println(ob[61]);
			}
		} else {
			if (H != null && Debug.isOn(ob[4])) {
				System.out.println(ob[60]);
			}
			if (a.z >= zb.f.z) {
				d.a((byte) 100);
				d.a((byte) 40, ob[59]);
			} else {
				d.a((byte) 40, ob[59]);
			}
		}
	}

	private void u() throws IOException {
		if (I != 1 && I != 2) {
			if (H != null && Debug.isOn(ob[4])) {
				System.out.println(ob[58]);
			}
			if (a.z >= zb.f.z) {
				d.a((byte) 100);
				d.a((byte) 40, ob[59]);
			} else {
				d.a((byte) 40, ob[59]);
			}
		} else if (H != null && Debug.isOn(ob[4])) {
			System.out.println(ob[57]);
		}
	}

	private boolean b(db.d_ hello) throws IOException {
		boolean secure = false;

		if (hello.s.a(s.K)) {
			secure = true;
		}

		nb renegotiationInfo = (nb) hello.u.a(ab.p);

		if (renegotiationInfo == null) {
			return secure;
		}
		if (renegotiationInfo.d == 0) {
			secure = true;
		} else {
			if (H != null && Debug.isOn(ob[4])) {
				System.out.println(ob[56]);
			}
			d.a((byte) 40, ob[56]);
		}

		return secure;
	}

	// first step of decoding the masked string table
	private static char[] z(String value) {
		char[] chars = value.toCharArray();
		char[] current = chars;
		int length;
		char[] result;
		do {
			length = current.length;
			result = chars;
			if (length >= 2) {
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
		int length = chars.length;
		int position = 0;
		int limit = length;
		char[] buffer = chars;
		int ready;
		if (length <= 1) {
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
	class b_ {
		private db.c_ a;
		private MessageDigest b;
		private MessageDigest c;
		private byte[] d;
		private PublicKey e;
		static final String f;

		static {
			char[] chars = "".toCharArray();
			int length = chars.length;
			int position = 0;
			int limit = length;
			char[] buffer = chars;
			int ready;
			if (length <= 1) {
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

		b_(db.c_ verify, cb handshakeHash, PublicKey peerKey) {
			this.a = verify;
			this.e = peerKey;
			b = handshakeHash.b();
			c = handshakeHash.c();
			byte[] hash = handshakeHash.d();
			if (hash != null) {
				d = new byte[handshakeHash.d().length];
				System.arraycopy(handshakeHash.d(), 0, d, 0, hash.length);
			}
		}

		boolean a() {
			try {
				return a.a(cc.this.a, b, c, d, this.e, cc.this.m.b());
			} catch (GeneralSecurityException e) {
				return false;
			}
		}
	}

	// deferred Finished check
	class c_ {
		private db.e_ a;
		static final String b;

		static {
			char[] chars = "".toCharArray();
			int length = chars.length;
			int position = 0;
			int limit = length;
			char[] buffer = chars;
			int ready;
			if (length <= 1) {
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

		c_(db.e_ finished) {
			this.a = finished;
		}

		boolean a() {
			cc.this.d.a(a.c());
			return a.a(cc.this.e, 1, cc.this.m.b());
		}
	}

	// computes the master secret from a DH premaster secret
	class f_ extends q implements Runnable {
		SecretKey f;
		zb g;
		static final String h;

		static {
			char[] chars = "".toCharArray();
			int length = chars.length;
			int position = 0;
			int limit = length;
			char[] buffer = chars;
			int ready;
			if (length <= 1) {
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

		public f_(SecretKey secret, zb version) {
			this.f = secret;
			this.g = version;
		}

		@Override
		public void run() {
			if (d == 0) {
				cc.this.a(f, cc.this.fb);
				d = 1;
			}
		}
	}

	// computes the master secret from an ECDH premaster secret
	class e_ extends q implements Runnable {
		SecretKey f;
		zb g;
		static final String h;

		static {
			char[] chars = "".toCharArray();
			int length = chars.length;
			int position = 0;
			int limit = length;
			char[] buffer = chars;
			int ready;
			if (length <= 1) {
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

		public e_(SecretKey secret, zb version) {
			this.f = secret;
			this.g = version;
		}

		@Override
		public void run() {
			if (d == 0) {
				cc.this.a(f, cc.this.fb);
				d = 1;
			}
		}
	}

	// fetches the accepted issuers for the CertificateRequest
	class g_ extends q implements Runnable {
		private X509Certificate[] f;
		static final String g;

		static {
			char[] chars = "".toCharArray();
			int length = chars.length;
			int position = 0;
			int limit = length;
			char[] buffer = chars;
			int ready;
			if (length <= 1) {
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
			if (d == 0) {
				f = cc.this.j.c().getAcceptedIssuers();
				d = 1;
			}
		}

		public X509Certificate[] c() {
			return f;
		}
	}

	// checks the client certificate chain with the trust manager
	class d_ extends q implements Runnable {
		private X509Certificate[] f;
		static final String g;
		private static final String[] z;

		static {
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
				if (length <= 1) {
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

		public d_(X509Certificate[] chain) {
			this.f = chain;
		}

		@Override
		public void run() {
			if (d == 0) {
				X509TrustManager manager = cc.this.j.c();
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
					d = 1;
				} catch (CertificateException e) {
					if (Debug.isOn(z[0])) {
						Debug.println(Debug.c, e.toString());
					}
					try {
						String message = e.getMessage();
						if (message != null) {
							if (message.contains(z[3]) || message.contains(z[5])) {
								cc.this.d.a((byte) 45, e);
							}
							if (message.contains(z[1])) {
								cc.this.d.a((byte) 44, e);
							}
						}
						cc.this.d.a((byte) 46, e);
					} catch (IOException alertFailure) {
					}
					d = 2;
					this.e = (IOException) new IOException(e.getMessage()).initCause(e);
				}
			}
		}
	}

	// chooses the cipher suite and creates the session for a new handshake
	class h_ extends q implements Runnable {
		private db.d_ f;
		private db.g_ g;
		private zb h;
		static final String i;
		private static final String z;

		static {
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
				if (length <= 1) {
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

		h_(db.d_ clientHello, db.g_ serverHello, zb version) {
			this.f = clientHello;
			this.g = serverHello;
			this.h = version;
		}

		@Override
		public void run() {
			if (d == 0) {
				try {
					cc.this.a(f, h);
					cc.this.m = new SSLSessionImpl(cc.this.a, cc.this.v, jc.a(cc.this.q), cc.this.j.a(),
							cc.this.d.q(), cc.this.d.n(), false);
					d = 1;
					if (cc.this.T != 0 && cc.this.w != s.c_.K_DH_ANON) {
						g_ issuersTask = new g_();
						cc.this.o.put(z, issuersTask);
					}
				} catch (IOException e) {
					this.e = e;
					d = 2;
				}
			}
		}

		public db.g_ c() {
			return g;
		}
	}

	static {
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
								lb = true;
								kb = false;
								mb = -1;
								break;
							}
							lb = false;
							kb = false;
							try {
								mb = Integer.parseInt(property);
								if (mb != 1024 && mb != 2048) {
									throw new IllegalArgumentException(ob[91]);
								}
								break;
							} catch (NumberFormatException e) {
								throw new IllegalArgumentException(ob[92]);
							}
						default:
							if (optionName.equals(property)) {
								lb = false;
								kb = true;
								mb = -1;
								break;
							}
							option = "";
							optionStep = 0;
							continue;
						}
						break;
					}
				} else {
					lb = false;
					kb = false;
					mb = -1;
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
