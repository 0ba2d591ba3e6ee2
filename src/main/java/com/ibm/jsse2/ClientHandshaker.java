/*
 * Runs the client side of an SSL/TLS handshake: it builds the ClientHello, reads the server's
 * handshake messages, and sends the Certificate, ClientKeyExchange, CertificateVerify and Finished
 * messages. processHandshakeMessage checks the order of incoming messages and dispatches each one
 * by type to a handler. The handlers fill shared fields such as serverPublicKey,
 * ephemeralPublicKey, the DH or ECDH key pair, certRequest and session, and handleServerHelloDone
 * reads them to build the client flight and derive the master secret. When delegated is set, the
 * slow steps are queued in pending as inner DelegatedTask objects instead.
 * getNextStatusWhenNeedTask then moves a numeric state forward as those tasks report completion.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.Collection;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * Client-role Handshaker; the inner task classes read and write its fields directly, so every task
 * shares one handshake's state.
 */
final class ClientHandshaker extends Handshaker
{

    /**
     * Checks the server certificate chain against the trust manager off the handshake thread. The
     * outcome lands in the inherited state field, where 1 is success and 2 is failure with failure
     * set; getNextStatusWhenNeedTask reads it through the pending map.
     */
    class CertVerifyTask extends DelegatedTask
        implements Runnable
    {

        @Override
        public void run()
        {
            // The body runs only while state is 0, so a repeated run after completion or failure
            // does nothing.
            if(state == 0)
            {
                X509TrustManager x509trustmanager = context.getX509TrustManager();
                // The auth type is derived here only when setAuthType has not supplied one. An
                // RSA_EXPORT suite with no ServerKeyExchange is checked as plain RSA, because the
                // certificate key itself then carries the key exchange; every other suite is
                // checked under its own name.
                if(authType == null)
                {
                    if(cipherSuite == CipherSuite.KeyExchange.K_RSA_EXPORT && !serverKeyExchangeReceived)
                        authType = CipherSuite.KeyExchange.K_RSA.name;
                    else
                        authType = cipherSuite.name;
                }
                try
                {
                    // An ExtendedTrustManager also receives the engine; any other X509TrustManager
                    // gets only the chain and the auth type.
                    if(x509trustmanager instanceof ExtendedTrustManager)
                        ((ExtendedTrustManager)x509trustmanager).checkServerTrusted(certChain, authType, connection.getEngine());
                    else
                        x509trustmanager.checkServerTrusted(certChain, authType);
                }
                catch(CertificateException certificateexception)
                {
                    if(Debug.isOn(TASK_STRS[2]))
                    {
                        Debug.print(Debug.TRACE, certificateexception.toString());
                        certificateexception.printStackTrace();
                    }
                    try
                    {
                        // The alert depends on substrings of the exception message: a match on
                        // TASK_STRS[0] or TASK_STRS[1] sends alert 45, a match on TASK_STRS[3]
                        // sends 44, and 46 is sent last in every case. If one fatalCause call
                        // throws an IOException, the later calls are skipped and that exception is
                        // only traced.
                        String s = certificateexception.getMessage();
                        if(s != null)
                        {
                            if(s.contains(TASK_STRS[0]) || s.contains(TASK_STRS[1]))
                                connection.fatalCause((byte)45, certificateexception);
                            if(s.contains(TASK_STRS[3]))
                                connection.fatalCause((byte)44, certificateexception);
                        }
                        connection.fatalCause((byte)46, certificateexception);
                    }
                    catch(IOException ioexception)
                    {
                        if(Debug.isOn(TASK_STRS[2]))
                        {
                            Debug.print(Debug.TRACE, ioexception.toString());
                            ioexception.printStackTrace();
                        }
                    }
                    // The CertificateException is wrapped in an IOException that keeps it as the
                    // cause, so code that handles only IOException still sees why trust failed.
                    failure = (IOException)(new IOException(certificateexception.getMessage())).initCause(certificateexception);
                    state = 2;
                }
                // State becomes 1 only when the catch block has not already set it to 2.
                if(state != 2)
                    state = 1;
            }
        }

        /**
         * Takes effect only if called before run, because run derives a value only while authType
         * is null.
         */
        void setAuthType(String s)
        {
            authType = s;
        }

        private X509Certificate certChain[];
        private String authType;
        static final String hostAuthType;
        static final String unused;
        private static final String TASK_STRS[];

        /**
         * Fills the debug switch name and the message substrings used for alert selection by
         * passing empty arrays through xorDecode with this class's five-value key.
         */
        static 
        {
            hostAuthType = xorDecode("".toCharArray(), 97, 44, 62, 75, 60);
            unused = xorDecode("".toCharArray(), 97, 44, 62, 75, 60);
            TASK_STRS = new String[4];
            TASK_STRS[0] = xorDecode("".toCharArray(), 97, 44, 62, 75, 60);
            TASK_STRS[1] = xorDecode("".toCharArray(), 97, 44, 62, 75, 60);
            TASK_STRS[2] = xorDecode("".toCharArray(), 97, 44, 62, 75, 60);
            TASK_STRS[3] = xorDecode("".toCharArray(), 97, 44, 62, 75, 60);
        }

        /**
         * Stores the array reference as given; run later hands that same array to the trust
         * manager.
         */
        CertVerifyTask(X509Certificate ax509certificate[])
        {
            certChain = ax509certificate;
        }
    }

    /**
     * Generates the client's ephemeral ECDH key pair on the server's curve and stores it in the
     * enclosing ecKeyPair field. The ClientKeyExchange built in state 14 and PreMasterTask both
     * read that field.
     */
    class EcKeyGenTask extends DelegatedTask
        implements Runnable
    {

        @Override
        public void run()
        {
            // Runs once: after the key pair is stored, state 1 blocks any repeat run.
            if(state == 0)
            {
                ecKeyPair = new EcdhKeyAgreement(ecParams, random);
                state = 1;
            }
        }

        ECParameterSpec ecParams;
        SecureRandom random;
        boolean done;
        static final String taskName;

        static 
        {
            taskName = xorDecode("".toCharArray(), 109, 88, 125, 113, 64);
        }

        /**
         * The curve parameters come from the server's ServerKeyExchange key in
         * handleEcdhKeyExchange, so both sides agree on the same curve.
         */
        EcKeyGenTask(ECParameterSpec ecparameterspec, SecureRandom securerandom)
        {
            ecParams = ecparameterspec;
            random = securerandom;
        }
    }

    /**
     * Generates the client's DH key pair for the server's modulus and base and stores it in
     * dhKeyPair. Unlike EcKeyGenTask, it fetches its random source from the context when it runs.
     */
    class DhKeyGenTask extends DelegatedTask
        implements Runnable
    {

        @Override
        public void run()
        {
            if(state == 0)
            {
                // The pair is built from the group the server announced, so its public value can
                // later go into DhClientKeyExchangeMsg.
                dhKeyPair = new DhKeyAgreement(dhModulus, dhBase, context.getSecureRandom());
                state = 1;
            }
        }

        BigInteger dhModulus;
        BigInteger dhBase;
        boolean done;
        static final String taskName;

        static 
        {
            taskName = xorDecode("".toCharArray(), 104, 114, 50, 65, 50);
        }

        /**
         * Modulus and base come from the parsed ServerKeyExchange; the server's public value is
         * stored separately in dhServerPublicValue.
         */
        DhKeyGenTask(BigInteger biginteger, BigInteger biginteger1)
        {
            dhModulus = biginteger;
            dhBase = biginteger1;
        }
    }

    /**
     * Produces the premaster secret and derives the master secret from it. For RSA suites the
     * constructor already builds the ClientKeyExchange message that carries the premaster; for the
     * other suites run computes the agreed secret from the key pair a key generation task
     * produced.
     */
    class PreMasterTask extends DelegatedTask
        implements Runnable
    {

        HandshakeMessage getKeyExchangeMessage()
        {
            return preMasterHolder;
        }

        @Override
        public void run()
        {
            if(state == 0)
            {
                SecretKey securekey = null;
                // preMasterHolder is set only by the constructor, and only for K_RSA and
                // K_RSA_EXPORT, so reading its premaster needs no computation here.
                if(preMasterHolder != null)
                    securekey = ((RsaClientKeyExchangeMsg)preMasterHolder).preMaster;
                else
                    try
                    {
                        // ECDH is used whenever ecKeyPair exists; otherwise DH is used with the
                        // server's public value. The true argument matches the direct path in
                        // handleServerHelloDone.
                        securekey = ecKeyPair != null ? ecKeyPair.getAgreedSecret(ephemeralPublicKey) : dhKeyPair.getAgreedSecret(dhServerPublicValue, true);
                    }
                    catch(IOException ioexception)
                    {
                        // securekey stays null, so no master secret is derived and state stays 2.
                        // getNextStatusWhenNeedTask turns that state into an SSLException when it
                        // reaches state 15.
                        failure = (IOException)(new IOException(ioexception.getMessage())).initCause(ioexception);
                        state = 2;
                        if(Handshaker.debugStream != null && Debug.isOn(TASK_STRS[0]))
                            Debug.print(Debug.TRACE, TASK_STRS[1]);
                    }
                if(securekey != null)
                {
                    // The null second argument matches the direct path, so both paths derive the
                    // master secret the same way.
                    deriveMasterSecret(securekey, null);
                    state = 1;
                }
            }
        }

        HandshakeMessage preMasterHolder;
        static final String strings;
        private static final String TASK_STRS[];

        static 
        {
            strings = xorDecode("".toCharArray(), 125, 125, 51, 25, 88);
            TASK_STRS = new String[2];
            TASK_STRS[0] = xorDecode("".toCharArray(), 125, 125, 51, 25, 88);
            TASK_STRS[1] = xorDecode("".toCharArray(), 125, 125, 51, 25, 88);
        }

        /**
         * Runs on the handshake thread inside handleServerHelloDone. For RSA, the premaster is
         * therefore generated and encrypted before the task is queued. The encrypting key is the
         * certificate key unless a ServerKeyExchange arrived, in which case it is the ephemeral
         * key that message supplied.
         */
        PreMasterTask()
            throws IOException
        {
            if(cipherSuite == CipherSuite.KeyExchange.K_RSA || cipherSuite == CipherSuite.KeyExchange.K_RSA_EXPORT)
            {
                PublicKey publickey = !serverKeyExchangeReceived ? serverPublicKey : ephemeralPublicKey;
                preMasterHolder = new RsaClientKeyExchangeMsg(protocolVersion, clientVersion, context.getSecureRandom(), publickey);
            }
        }
    }

    /**
     * Chooses client credentials through the key manager and records the chain and private key;
     * the private key also goes to the session. For EC keys it checks whether the certificate's
     * signature algorithm fits one of the requested certificate types. getNextStatusWhenNeedTask
     * reads the results through the getters in states 14 and 16.
     */
    class ClientCertTask extends DelegatedTask
        implements Runnable
    {

        @Override
        public void run()
        {
            if(state == 0)
            {
                X509ExtendedKeyManager x509extendedkeymanager = context.getX509KeyManager();
                // The null third argument means no socket is passed to the key manager. A null
                // alias means no matching credential: the task still completes with a null chain
                // and key, and state 14 then sends an empty Certificate message or warning 41.
                String s = x509extendedkeymanager.chooseClientAlias(keyTypes, issuers, null);
                if(s != null)
                {
                    clientChain = x509extendedkeymanager.getCertificateChain(s);
                    // Index 0 is the end-entity certificate; its key type decides whether the EC
                    // signature check below runs.
                    PublicKey publickey = clientChain[0].getPublicKey();
                    if(publickey instanceof ECPublicKey)
                    {
                        if(!EcCurveSelector.isSupported(EcCurveSelector.getCurveIndex(((ECPublicKey)publickey).getParams())))
                        {
                            // the key is still used when its curve is not supported
                        }
                        // Upper-casing the name lets the contains checks below work regardless of
                        // how the provider capitalises it.
                        sigAlgName = clientChain[0].getSigAlgName().toUpperCase();
                        // The loop scans the requested certificate types in order. It stops
                        // without a match at a type 64 entry whose name contains TASK_STRS[3]. A
                        // type 66 entry with TASK_STRS[3] in the name, or a type 65 entry with
                        // TASK_STRS[1], sets signAlgMatched. For example, types {65} and a name
                        // containing TASK_STRS[1] match at i = 0.
                        for(int i = 0; i < certRequest.types.length && (certRequest.types[i] != 64 || !sigAlgName.contains(TASK_STRS[3])); i++)
                        {
                            if(certRequest.types[i] == 66 && sigAlgName.contains(TASK_STRS[3]))
                            {
                                signAlgMatched = true;
                                break;
                            }
                            if(certRequest.types[i] == 65 && sigAlgName.contains(TASK_STRS[1]))
                            {
                                signAlgMatched = true;
                                break;
                            }
                        }

                        // Within this method the match result drives only a debug line; other code
                        // reads it through isSignAlgMatched.
                        if(signAlgMatched && Handshaker.debugStream != null && Debug.isOn(TASK_STRS[2]))
                            System.out.println(TASK_STRS[0]);
                    }
                    // The private key is fetched by the same alias as the chain, so the key and
                    // the certificate belong together; state 16 signs CertificateVerify with it.
                    clientKey = x509extendedkeymanager.getPrivateKey(s);
                    session.setLocalPrivateKey(clientKey);
                }
                // The task is marked done even when no alias was found, so the state machine never
                // waits forever on a missing credential.
                state = 1;
            }
        }

        public PrivateKey getPrivateKey()
        {
            return clientKey;
        }

        public X509Certificate[] getCertificateChain()
        {
            return clientChain;
        }

        public boolean isSignAlgMatched()
        {
            return signAlgMatched;
        }

        public String getSigAlgName()
        {
            return sigAlgName;
        }

        private X509Certificate clientChain[];
        private PrivateKey clientKey;
        private String keyTypes[];
        private X500Principal issuers[];
        static final String strings;
        private boolean signAlgMatched;
        private String sigAlgName;
        private static final String TASK_STRS[];

        static 
        {
            strings = xorDecode("".toCharArray(), 50, 97, 52, 45, 51);
            TASK_STRS = new String[4];
            TASK_STRS[0] = xorDecode("".toCharArray(), 50, 97, 52, 45, 51);
            TASK_STRS[1] = xorDecode("".toCharArray(), 50, 97, 52, 45, 51);
            TASK_STRS[2] = xorDecode("".toCharArray(), 50, 97, 52, 45, 51);
            TASK_STRS[3] = xorDecode("".toCharArray(), 50, 97, 52, 45, 51);
        }

        /**
         * Key type names and acceptable issuers come from handleServerHelloDone's mapping of the
         * CertificateRequest.
         */
        ClientCertTask(String as[], X500Principal ax500principal[])
        {
            keyTypes = as;
            issuers = ax500principal;
        }
    }


    /**
     * flag1 marks this handshake as a renegotiation on an existing connection; it controls the
     * fingerprint comparison, the renegotiation-info checks and which renegotiation signal the
     * ClientHello carries.
     */
    ClientHandshaker(SSLSocketContext sslcontext, SessionParams sessionparams, ConnectionState connectionstate, ProtocolVersion protocolversion, boolean flag, boolean flag1)
    {
        super(sslcontext, sessionparams, connectionstate, true, true);
        isRenegotiating = flag1;
    }

    /**
     * byte0 is the TLS handshake message type, and i is passed on to the ServerHello and signed
     * DHE parsers. After a message is handled, lastMessageType is raised to its type.
     */
    @Override
    void processHandshakeMessage(byte byte0, int i)
        throws IOException
    {
        // Server messages must arrive in strictly rising type order; only HelloRequest (0) is
        // exempt. For example, once a ServerHello (2) is handled, a second ServerHello fails
        // because 2 >= 2, while a Certificate (11) passes.
        if(lastMessageType >= byte0 && byte0 != 0)
            throw new SSLProtocolException(strings[0] + byte0);
        switch(byte0)
        {
        case 0:
            handleHelloRequest(new HandshakeMessage.HelloRequest(input));
            break;

        case 2:
            serverHello(new HandshakeMessage.ServerHello(input, i));
            break;

        case 11:
            // Anonymous and Kerberos key exchanges send no server certificate, so a Certificate
            // message under them draws fatal alert 10.
            if(cipherSuite == CipherSuite.KeyExchange.K_DH_ANON || cipherSuite == CipherSuite.KeyExchange.K_ECDH_ANON || cipherSuite == CipherSuite.KeyExchange.K_KRB5 || cipherSuite == CipherSuite.KeyExchange.K_KRB5_EXPORT)
                connection.fatal((byte)10, strings[12]);
            // handleCertificate validates the chain and stores it in the session before the leaf's
            // public key is read back from there.
            if(!delegated)
            {
                handleCertificate(new HandshakeMessage.CertificateMsg(input));
                serverPublicKey = session.getPeerCertificates()[0].getPublicKey();
            } else
            {
                // The delegated path repeats the structural checks at once but defers the
                // trust-manager call to CertVerifyTask. Peer certificates and serverPublicKey are
                // therefore set before trust is settled, and state 14 waits for the task under the
                // strings[9] key before anything is sent.
                HandshakeMessage.CertificateMsg certificatemsg = new HandshakeMessage.CertificateMsg(input);
                X509Certificate ax509certificate[] = certificatemsg.getCertificateChain();
                if(debugStream != null && Debug.isOn(strings[7]))
                    certificatemsg.print(System.out);
                if(ax509certificate.length == 0)
                    connection.fatal((byte)42, strings[2]);
                // 0x303 is the TLS 1.2 wire version; only there must each certificate's signature
                // algorithm appear among those the client offered.
                if(protocolVersion.value == 0x303 && !checkCertificateSigAlgs(ax509certificate))
                    connection.fatal((byte)42, strings[14]);
                CertVerifyTask certverifytask = new CertVerifyTask(ax509certificate);
                pending.put(strings[9], certverifytask);
                // On the first handshake the leaf certificate's digest is stored on the
                // connection. On a renegotiation a missing or different stored digest is fatal
                // with alert 40, so the server cannot change its certificate mid-connection.
                if(fingerprintCheck)
                {
                    MessageDigest messagedigest = CryptoUtil.getFingerprintDigest();
                    byte abyte0[] = null;
                    try
                    {
                        abyte0 = messagedigest.digest(ax509certificate[0].getEncoded());
                    }
                    catch(CertificateEncodingException certificateencodingexception)
                    {
                        connection.fatal((byte)40, strings[4]);
                    }
                    if(isRenegotiating)
                    {
                        if(connection.getPeerFingerprint() == null || !MessageDigest.isEqual(connection.getPeerFingerprint(), abyte0))
                            connection.fatal((byte)40, strings[16]);
                    } else
                    {
                        connection.setPeerFingerprint(abyte0);
                    }
                }
                session.setPeerCertificates(ax509certificate);
                serverPublicKey = ax509certificate[0].getPublicKey();
                if(Debug.isOn(strings[11]))
                    Debug.println(Debug.TRACE, strings[6]);
            }
            break;

        // Type 12 is ServerKeyExchange. The flag is set before parsing because later steps use it
        // to choose between the certificate key and the ephemeral key for RSA encryption.
        case 12:
            serverKeyExchangeReceived = true;
            switch(cipherSuite)
            {
            case K_RSA: 
            case K_RSA_FIPS: 
            case K_RSA_EXPORT: 
                try
                {
                    // The parser checks the signed RSA parameters against the certificate key;
                    // handleRsaKeyExchange verifies the signature over both randoms.
                    handleRsaKeyExchange(new HandshakeMessage.RsaClientKeyExchange(input, serverPublicKey));
                }
                catch(GeneralSecurityException generalsecurityexception)
                {
                    failHandshake(strings[1], generalsecurityexception);
                }
                break;

            case K_DH_ANON: 
                try
                {
                    // Anonymous DH parameters carry no signature, so no server key or randoms are
                    // passed.
                    handleDhKeyExchange(new HandshakeMessage.DhClientKeyExchange(input, protocolVersion, sessionCipher.exportable));
                }
                catch(GeneralSecurityException generalsecurityexception2)
                {
                    failHandshake(strings[1], generalsecurityexception2);
                }
                break;

            case K_DHE_DSS: 
            case K_DHE_RSA: 
                // Signed DHE parameters need the certificate key to verify them; a null key means
                // no Certificate message came first.
                if(serverPublicKey == null)
                    throw new SSLProtocolException(strings[34]);
                try
                {
                    // Both hello randoms are passed because they are covered by the server's
                    // signature; i is the message length.
                    handleDhKeyExchange(new HandshakeMessage.DhClientKeyExchange(input, serverPublicKey, clientRandom.randomBytes, serverRandom.randomBytes, i, getAlgorithms(), protocolVersion, sessionCipher.exportable));
                }
                catch(GeneralSecurityException generalsecurityexception3)
                {
                    failHandshake(strings[1], generalsecurityexception3);
                }
                break;

            case K_ECDHE_ECDSA: 
            case K_ECDHE_RSA: 
            case K_ECDH_ANON: 
                // Anonymous ECDH is exempt from the certificate key requirement; the signed
                // variants are not.
                if(serverPublicKey == null && cipherSuite != CipherSuite.KeyExchange.K_ECDH_ANON)
                    throw new SSLProtocolException(strings[34]);
                try
                {
                    handleEcdhKeyExchange(new HandshakeMessage.EcdhClientKeyExchange(input, serverPublicKey, clientRandom.randomBytes, serverRandom.randomBytes, getAlgorithms(), protocolVersion));
                }
                catch(GeneralSecurityException generalsecurityexception4)
                {
                    failHandshake(strings[1], generalsecurityexception4);
                }
                break;

            // Fixed DH and ECDH suites take the server's key from its certificate, so a
            // ServerKeyExchange under them is a protocol error.
            case K_DH_RSA: 
            case K_DH_DSS: 
            case K_ECDH_ECDSA: 
            case K_ECDH_RSA: 
                throw new SSLProtocolException(strings[13] + cipherSuite);

            case K_KRB5: 
            case K_KRB5_EXPORT: 
                throw new SSLProtocolException(strings[8]);

            default:
                throw new SSLProtocolException(strings[3] + cipherSuite);
            }
            break;

        // Anonymous suites cannot ask the client to authenticate, so a CertificateRequest under
        // them is rejected.
        case 13:
            if(cipherSuite == CipherSuite.KeyExchange.K_DH_ANON || cipherSuite == CipherSuite.KeyExchange.K_ECDH_ANON)
                throw new SSLHandshakeException(strings[15]);
            certRequest = new HandshakeMessage.CertificateRequest(input, protocolVersion);
            // From TLS 1.2 on, the server's signature algorithms are intersected with the local
            // list; a missing list or an empty intersection ends the handshake. The intersection
            // becomes the issuer filter and the session's peer algorithms.
            if(protocolVersion.value >= ProtocolVersion.TLS12.value)
            {
                Collection collection = certRequest.getSignatureAlgorithms();
                if(collection == null || collection.isEmpty())
                    throw new SSLHandshakeException(strings[10]);
                Collection collection1 = KeyExchangeSelector.getSupportedAlgorithms(algorithms, collection);
                if(collection1.isEmpty())
                    throw new SSLHandshakeException(strings[5]);
                setIssuers(collection1);
                session.setPeerSupportedSignatureAlgorithms(collection1);
            }
            break;

        case 14:
            handleServerHelloDone(new HandshakeMessage.ServerHelloDone(input));
            break;

        case 20:
            handleFinished(new HandshakeMessage.Finished(protocolVersion, input, sessionCipher));
            break;

        default:
            throw new SSLProtocolException(strings[17] + byte0);
        }
        // Only a larger type raises the marker, so a HelloRequest (0) never lowers it.
        if(lastMessageType < byte0)
            lastMessageType = byte0;
    }

    /**
     * Acts only before any other message has been handled (lastMessageType below 1); a
     * HelloRequest in the middle of a handshake is printed and otherwise ignored.
     */
    private void handleHelloRequest(HandshakeMessage.HelloRequest hellorequest)
        throws IOException
    {
        if(debugStream != null && Debug.isOn(strings[7]))
            hellorequest.print(System.out);
        if(lastMessageType < 1)
            finishFlight();
    }

    /**
     * Processes the ServerHello: it checks the trust manager for anonymous suites, fixes the
     * version and suite, enforces renegotiation rules, and then resumes the cached session or
     * creates a new one.
     */
    private void serverHello(HandshakeMessage.ServerHello serverhello)
        throws IOException
    {
        // Cleared at each ServerHello so a value from an earlier handshake on the connection
        // cannot leak into this one.
        serverKeyExchangeReceived = false;
        if(debugStream != null && Debug.isOn(strings[7]))
            serverhello.print(System.out);
        // Anonymous suites need the trust manager's consent, which is asked for with a null chain.
        // A DisabledTrustManager refuses outright, and either exception from checkServerTrusted
        // becomes an SSLHandshakeException naming the manager class and the suite.
        if(serverhello.cipherSuite.keyExchange == CipherSuite.KeyExchange.K_DH_ANON || serverhello.cipherSuite.keyExchange == CipherSuite.KeyExchange.K_ECDH_ANON)
        {
            X509TrustManager x509trustmanager = context.getX509TrustManager();
            if(x509trustmanager instanceof DisabledTrustManager)
                throw new SSLHandshakeException(strings[59] + serverhello.cipherSuite);
            String s = serverhello.cipherSuite.keyExchange.name;
            // In delegated mode this consent check is skipped.
            if(!delegated)
                try
                {
                    x509trustmanager.checkServerTrusted(null, s);
                }
                catch(IllegalArgumentException illegalargumentexception)
                {
                    throw new SSLHandshakeException(strings[52] + x509trustmanager.getClass().getName() + strings[68] + serverhello.cipherSuite);
                }
                catch(CertificateException certificateexception)
                {
                    throw new SSLHandshakeException(strings[52] + x509trustmanager.getClass().getName() + strings[68] + serverhello.cipherSuite);
                }
            // An anonymous server has no certificate to fingerprint. On a renegotiation an
            // existing stored fingerprint means the server dropped its certificate, which is
            // fatal; a first handshake clears any stored fingerprint.
            if(fingerprintCheck)
                if(isRenegotiating)
                {
                    if(connection.getPeerFingerprint() != null)
                        connection.fatal((byte)40, strings[62]);
                } else
                {
                    connection.setPeerFingerprint(null);
                }
        }
        // The version is checked and committed to the output stream and the handshaker before the
        // random and suite are taken, so the suite check runs under the final version.
        ProtocolVersion protocolversion = serverhello.protocolVersion;
        if(!isVersionSupported(protocolversion))
            throw new SSLHandshakeException(strings[55] + protocolversion + strings[71] + strings[65]);
        handshakeOut.protocolDetermined(protocolversion);
        setVersion(protocolversion);
        serverRandom = serverhello.random;
        if(!isSuiteSupported(serverhello.cipherSuite))
            connection.fatal((byte)47, strings[58] + serverhello.cipherSuite);
        setCipherSuite(serverhello.cipherSuite);
        // From TLS 1.2 on, the Finished hash follows the negotiated suite's PRF hash algorithm.
        if(protocolVersion.value >= ProtocolVersion.TLS12.value)
            handshakeOut.setFinishedAlg(sessionCipher.prfAlg.getHashAlgorithm());
        // Only compression method 0 is accepted; any other value is fatal with alert 47.
        if(serverhello.compressionMethod != 0)
            connection.fatal((byte)47, strings[51] + serverhello.compressionMethod);
        // On a first handshake, the renegotiation_info extension decides whether the connection
        // supports secure renegotiation. If it is missing while renegotiationInfo is 1 or 3, the
        // handshake fails with alert 40; otherwise the fact is only traced.
        if(!isRenegotiating)
        {
            boolean flag = checkRenegotiationInfo(serverhello);
            connection.setSecureRenegotiation(flag);
            if(!flag)
                if(renegotiationInfo == 1 || renegotiationInfo == 3)
                    connection.fatal((byte)40, strings[67]);
                else
                if(debugStream != null && Debug.isOn(strings[7]))
                    System.out.println(strings[61]);
        } else
        if(connection.isSecureRenegotiation())
        {
            // A renegotiation on a securely negotiated connection has its extension checked by
            // processResume.
            processResume(serverhello);
        } else
        {
            // The connection lacks secure renegotiation. With secureRenegotiation at 1 the legacy
            // renegotiation goes ahead, but a server that now sends the extension is fatal.
            // Otherwise the renegotiation is refused: TLS 1.0 and later first send warning 100,
            // and SSLv3 gets the fatal alert alone.
            if(secureRenegotiation == 1)
            {
                if(serverhello.extensions.get(ExtensionType.EXT_RENEGOTIATION_INFO) != null)
                    connection.fatal((byte)40, strings[54]);
                if(debugStream != null && Debug.isOn(strings[7]))
                    System.out.println(strings[70]);
            } else
            {
                if(debugStream != null && Debug.isOn(strings[7]))
                    System.out.println(strings[64]);
                if(protocolVersion.value >= ProtocolVersion.TLS10.value)
                {
                    connection.warning((byte)100);
                    connection.fatal((byte)40, strings[57]);
                } else
                {
                    connection.fatal((byte)40, strings[57]);
                }
            }
        }
        // A session id echoed by the server means resumption, and then the cached suite and
        // version must equal the negotiated ones. lastMessageType is set to 19 so the order check
        // accepts only Finished (20) next. For example, a Certificate (11) would fail because 19
        // >= 11.
        if(session != null)
            if(session.getSessionId().equals(serverhello.sessionId))
            {
                CipherSuite ciphersuite = session.getSuite();
                if(sessionCipher != ciphersuite)
                    throw new SSLProtocolException(strings[73]);
                ProtocolVersion protocolversion1 = session.getProtocolVersion();
                if(protocolVersion != protocolversion1)
                    throw new SSLProtocolException(strings[66]);
                resumed = true;
                lastMessageType = 19;
                // In delegated mode the cached master secret is installed by a MasterSecretTask,
                // and state 19 makes getNextStatusWhenNeedTask wait for it.
                if(delegated)
                {
                    Handshaker.MasterSecretTask mastersecrettask = new Handshaker.MasterSecretTask(session.getMasterSecret());
                    pending.put(strings[60], mastersecrettask);
                    state = 19;
                    if(Debug.isOn(strings[11]))
                        Debug.println(Debug.TRACE, strings[53]);
                } else
                {
                    setMasterSecret(session.getMasterSecret());
                }
                if(debugStream != null && Debug.isOn(strings[69]))
                    System.out.println(strings[63] + session);
                // The return skips creating a new session, because the resumed one stays in use.
                return;
            } else
            {
                // A different id means a full handshake, which fails when new sessions are not
                // allowed.
                session = null;
                if(!newSessionAllowed)
                    throw new SSLException(strings[56]);
            }
        // The new session takes the negotiated version and suite, the server's session id and the
        // peer's host and port.
        session = new SSLSessionImpl(protocolVersion, sessionCipher, getAlgorithms(), serverhello.sessionId, connection.getPeerHost(), connection.getPeerPort(), false);
        if(debugStream != null && Debug.isOn(strings[7]))
            System.out.println(strings[72] + sessionCipher);
    }

    /**
     * The server's signature over both randoms is verified with the certificate key, and a bad
     * signature is fatal with alert 40. Only after that is the ephemeral RSA key stored for
     * encrypting the premaster.
     */
    private void handleRsaKeyExchange(HandshakeMessage.RsaClientKeyExchange rsaclientkeyexchange)
        throws IOException, GeneralSecurityException
    {
        if(debugStream != null && Debug.isOn(strings[7]))
            rsaclientkeyexchange.print(System.out);
        if(!rsaclientkeyexchange.verify(serverPublicKey, clientRandom, serverRandom))
            connection.fatal((byte)40, strings[83]);
        ephemeralPublicKey = rsaclientkeyexchange.getEphemeralKey();
    }

    /**
     * Stores the server's DH public value on both paths. Key generation runs either directly or
     * through a DhKeyGenTask queued under the strings[49] key.
     */
    private void handleDhKeyExchange(HandshakeMessage.DhClientKeyExchange dhclientkeyexchange)
        throws IOException
    {
        if(debugStream != null && Debug.isOn(strings[7]))
            dhclientkeyexchange.print(System.out);
        if(delegated)
        {
            DhKeyGenTask dhkeygentask = new DhKeyGenTask(dhclientkeyexchange.getModulus(), dhclientkeyexchange.getBase());
            dhServerPublicValue = dhclientkeyexchange.getServerPublicValue();
            pending.put(strings[49], dhkeygentask);
            if(Debug.isOn(strings[11]))
                Debug.println(Debug.TRACE, strings[50]);
        } else
        {
            dhKeyPair = new DhKeyAgreement(dhclientkeyexchange.getModulus(), dhclientkeyexchange.getBase(), context.getSecureRandom());
            dhServerPublicValue = dhclientkeyexchange.getServerPublicValue();
        }
    }

    /**
     * Keeps the server's ephemeral EC key for the later key agreement and creates the client's key
     * pair on the same curve, either directly or through an EcKeyGenTask queued under the
     * strings[22] key.
     */
    private void handleEcdhKeyExchange(HandshakeMessage.EcdhClientKeyExchange ecdhclientkeyexchange)
        throws IOException
    {
        if(debugStream != null && Debug.isOn(strings[7]))
            ecdhclientkeyexchange.print(System.out);
        ECPublicKey ecpublickey = ecdhclientkeyexchange.getPublicKey();
        if(delegated)
        {
            EcKeyGenTask eckeygentask = new EcKeyGenTask(ecpublickey.getParams(), context.getSecureRandom());
            ephemeralPublicKey = ecpublickey;
            pending.put(strings[22], eckeygentask);
            if(Debug.isOn(strings[11]))
                Debug.println(Debug.TRACE, strings[23]);
        } else
        {
            ecKeyPair = new EcdhKeyAgreement(ecpublickey.getParams(), context.getSecureRandom());
            ephemeralPublicKey = ecpublickey;
        }
    }

    /**
     * Sends the client's second flight after ServerHelloDone. In delegated mode it only queues
     * tasks and sets state 14; otherwise it sends Certificate, ClientKeyExchange, the master
     * secret derivation, CertificateVerify and Finished in that order.
     */
    private void handleServerHelloDone(HandshakeMessage.ServerHelloDone serverhellodone)
        throws IOException
    {
        if(debugStream != null && Debug.isOn(strings[7]))
            serverhellodone.print(System.out);
        // The received flight is digested here, before any of the messages this method sends.
        input.digestNow();
        PrivateKey privatekey = null;
        if(certRequest != null)
        {
            X509ExtendedKeyManager x509extendedkeymanager = context.getX509KeyManager();
            if(debugStream != null && Debug.isOn(strings[7]))
                System.out.println(strings[30] + x509extendedkeymanager.getClass().getName());
            // Maps the requested certificate types to key type names without duplicates: 1 gives
            // strings[25], 2 gives strings[36], and 64 or any other type gives nothing. For
            // example, types {1, 1, 64} yield a one-entry list. An empty list means no alias is
            // chosen.
            ArrayList arraylist = new ArrayList(4);
            for(int i = 0; i < certRequest.types.length; i++)
            {
                String keyType;
                switch(certRequest.types[i])
                {
                case 1:
                    keyType = strings[25];
                    break;

                case 2:
                    keyType = strings[36];
                    break;

                case 64:
                    keyType = null;
                    break;

                default:
                    keyType = null;
                    break;
                }
                if(keyType != null && !arraylist.contains(keyType))
                    arraylist.add(keyType);
            }

            String alias = null;
            int size = arraylist.size();
            if(size != 0)
            {
                String keyTypes[] = (String[])arraylist.toArray(new String[size]);
                // An IOException from getAuthorities is only traced. No ClientCertTask is queued
                // then, and state 14 finds no task under strings[32].
                if(delegated)
                {
                    ClientCertTask clientcerttask = null;
                    try
                    {
                        clientcerttask = new ClientCertTask(keyTypes, certRequest.getAuthorities());
                    }
                    catch(IOException ioexception)
                    {
                        if(Debug.isOn(strings[11]))
                        {
                            Debug.print(Debug.TRACE, ioexception.toString());
                            ioexception.printStackTrace();
                        }
                    }
                    if(clientcerttask != null)
                        pending.put(strings[32], clientcerttask);
                } else
                {
                    alias = x509extendedkeymanager.chooseClientAlias(keyTypes, certRequest.getAuthorities(), null);
                }
            }
            HandshakeMessage.CertificateMsg certificatemsg = null;
            // A chain is sent only if it is non-empty and its leaf has a public key. The matching
            // private key is kept so CertificateVerify can be signed further down.
            if(!delegated)
            {
                if(alias != null)
                {
                    X509Certificate ax509certificate[] = x509extendedkeymanager.getCertificateChain(alias);
                    if(ax509certificate != null && ax509certificate.length != 0 && ax509certificate[0].getPublicKey() != null)
                    {
                        certificatemsg = new HandshakeMessage.CertificateMsg(ax509certificate);
                        privatekey = x509extendedkeymanager.getPrivateKey(alias);
                        session.setLocalPrivateKey(privatekey);
                        session.setLocalCertificates(ax509certificate);
                    }
                }
                // With no usable certificate, TLS 1.0 and later send an empty Certificate message,
                // while SSLv3 sends warning 41 instead.
                if(certificatemsg == null)
                    if(protocolVersion.value >= ProtocolVersion.TLS10.value)
                        certificatemsg = new HandshakeMessage.CertificateMsg(new X509Certificate[0]);
                    else
                        connection.warning((byte)41);
                if(certificatemsg != null)
                {
                    if(debugStream != null && Debug.isOn(strings[7]))
                        certificatemsg.print(System.out);
                    certificatemsg.send(outStream);
                }
            }
        }
        // The delegated flow queues PreMasterTask, sets state 14 and returns;
        // getNextStatusWhenNeedTask sends the rest once the tasks finish.
        if(delegated)
        {
            PreMasterTask premastertask = new PreMasterTask();
            pending.put(strings[27], premastertask);
            state = 14;
            if(Debug.isOn(strings[11]))
                Debug.println(Debug.TRACE, strings[38]);
            return;
        }
        HandshakeMessage keyExchange;
        switch(cipherSuite)
        {
        case K_RSA: 
        case K_RSA_FIPS: 
        case K_RSA_EXPORT: 
            {
                if(serverPublicKey == null)
                    throw new SSLProtocolException(strings[34]);
                PublicKey publickey;
                // For export RSA, a certificate key of at most 512 bits encrypts the premaster
                // directly. A larger one needs the ephemeral key from ServerKeyExchange, so a
                // 1024-bit certificate key without that message fails.
                if(cipherSuite != CipherSuite.KeyExchange.K_RSA && cipherSuite != CipherSuite.KeyExchange.K_RSA_FIPS)
                {
                    if((serverPublicKey instanceof RSAPublicKey) && CryptoUtil.getKeySize(serverPublicKey) <= 512)
                    {
                        publickey = serverPublicKey;
                    } else
                    {
                        if(ephemeralPublicKey == null)
                            throw new SSLProtocolException(strings[29]);
                        publickey = ephemeralPublicKey;
                    }
                } else
                {
                    // Plain RSA uses the certificate key unless a ServerKeyExchange supplied an
                    // ephemeral key.
                    publickey = !serverKeyExchangeReceived ? serverPublicKey : ephemeralPublicKey;
                }
                // clientVersion, the version sent in the ClientHello, goes into the RSA premaster
                // along with fresh random bytes.
                keyExchange = new RsaClientKeyExchangeMsg(protocolVersion, clientVersion, context.getSecureRandom(), publickey);
                break;
            }

        case K_DH_ANON: 
        case K_DHE_DSS: 
        case K_DHE_RSA: 
            // dhKeyPair is set only by handleDhKeyExchange, so a null here means no
            // ServerKeyExchange arrived.
            if(dhKeyPair == null)
                throw new SSLProtocolException(strings[24]);
            keyExchange = new DhClientKeyExchangeMsg(dhKeyPair.getPublicValue());
            break;

        case K_ECDHE_ECDSA: 
        case K_ECDHE_RSA: 
        case K_ECDH_ANON: 
            if(ecKeyPair == null)
                throw new SSLProtocolException(strings[35]);
            keyExchange = new EcdhClientKeyExchangeMsg(ecKeyPair.getPublicKey());
            break;

        case K_DH_RSA: 
        case K_DH_DSS: 
            // Fixed DH suites send the message without a public value.
            keyExchange = new DhClientKeyExchangeMsg();
            break;

        case K_ECDH_ECDSA: 
        case K_ECDH_RSA: 
            {
                // Fixed ECDH derives the client's key pair from the curve of the server's
                // certificate key, which must therefore be an EC key.
                if(serverPublicKey == null)
                    throw new SSLProtocolException(strings[34]);
                if(!(serverPublicKey instanceof ECPublicKey))
                    throw new SSLProtocolException(strings[31]);
                ECParameterSpec ecparameterspec = ((ECPublicKey)serverPublicKey).getParams();
                ecKeyPair = new EcdhKeyAgreement(ecparameterspec, context.getSecureRandom());
                keyExchange = new EcdhClientKeyExchangeMsg(ecKeyPair.getPublicKey());
                break;
            }

        default:
            throw new RuntimeException(strings[26] + cipherSuite);
        }
        if(debugStream != null && Debug.isOn(strings[7]))
            keyExchange.print(System.out);
        // The message is sent, added to the handshake hashes and flushed before the premaster is
        // computed, so later signatures and Finished cover it.
        keyExchange.send(outStream);
        outStream.doHashes();
        outStream.flush();
        SecretKey premaster;
        // The premaster comes from the source that matches the message just sent: the RSA message
        // itself, DH agreement with the server's value, ECDHE agreement with the ephemeral key, or
        // fixed ECDH agreement with the certificate key.
        switch(cipherSuite)
        {
        case K_RSA: 
        case K_RSA_FIPS: 
        case K_RSA_EXPORT: 
            premaster = ((RsaClientKeyExchangeMsg)keyExchange).preMaster;
            break;

        case K_DH_ANON: 
        case K_DHE_DSS: 
        case K_DHE_RSA: 
            premaster = dhKeyPair.getAgreedSecret(dhServerPublicValue, true);
            break;

        case K_ECDHE_ECDSA: 
        case K_ECDHE_RSA: 
        case K_ECDH_ANON: 
            premaster = ecKeyPair.getAgreedSecret(ephemeralPublicKey);
            break;

        case K_ECDH_ECDSA: 
        case K_ECDH_RSA: 
            premaster = ecKeyPair.getAgreedSecret(serverPublicKey);
            break;

        default:
            throw new IOException(strings[37] + cipherSuite);
        }
        deriveMasterSecret(premaster, null);
        // CertificateVerify is sent only when a client private key was selected above.
        if(privatekey != null)
        {
            HandshakeMessage.CertificateVerify certificateverify;
            try
            {
                KeyExchangeSelector keyexchangeselector = null;
                // From TLS 1.2 on, the signature algorithm must fit both the peer's list and the
                // private key. Its hash name is set on handshakeOut before the message is built.
                if(protocolVersion.value >= ProtocolVersion.TLS12.value)
                {
                    keyexchangeselector = KeyExchangeSelector.getPreferableAlgorithm(getPeerSignatureAlgorithms(), privatekey.getAlgorithm(), privatekey);
                    if(keyexchangeselector == null)
                        throw new SSLHandshakeException(strings[33]);
                    String hashName = KeyExchangeSelector.getHashAlgorithmName(keyexchangeselector);
                    if(hashName == null || hashName.length() == 0)
                        throw new SSLHandshakeException(strings[28]);
                    handshakeOut.setCertificateVerifyAlg(hashName);
                }
                certificateverify = new HandshakeMessage.CertificateVerify(protocolVersion, handshakeOut, privatekey, session.getMasterSecret(), context.getSecureRandom(), keyexchangeselector);
            }
            catch(GeneralSecurityException generalsecurityexception)
            {
                connection.fatalDetail((byte)40, strings[39], generalsecurityexception);
                certificateverify = null;
            }
            if(debugStream != null && Debug.isOn(strings[7]))
                certificateverify.print(System.out);
            certificateverify.send(outStream);
            outStream.doHashes();
        } else
        if(protocolVersion.value >= ProtocolVersion.TLS12.value)
        {
            // From TLS 1.2 on, the CertificateVerify algorithm is cleared when no verify message
            // is sent.
            handshakeOut.setCertificateVerifyAlg(null);
        }
        sendFinished(false);
    }

    /**
     * Validates the server chain synchronously and records it in the session: structure checks
     * first, then the trust manager, alert selection and the fingerprint rule.
     */
    private void handleCertificate(HandshakeMessage.CertificateMsg certificatemsg)
        throws IOException
    {
        if(debugStream != null && Debug.isOn(strings[7]))
            certificatemsg.print(System.out);
        X509Certificate ax509certificate[] = certificatemsg.getCertificateChain();
        if(ax509certificate.length == 0)
            connection.fatal((byte)42, strings[2]);
        if(protocolVersion.value == 0x303 && !checkCertificateSigAlgs(ax509certificate))
            connection.fatal((byte)42, strings[14]);
        X509TrustManager x509trustmanager = context.getX509TrustManager();
        try
        {
            String s;
            // RSA_EXPORT without a ServerKeyExchange is checked as plain RSA; every other suite is
            // checked under its own name.
            if(cipherSuite == CipherSuite.KeyExchange.K_RSA_EXPORT && !serverKeyExchangeReceived)
                s = CipherSuite.KeyExchange.K_RSA.name;
            else
                s = cipherSuite.name;
            // A plain X509TrustManager cannot receive the engine, so a configured identification
            // algorithm with such a manager raises a RuntimeException.
            String s1 = connection.getIdentificationAlgorithm();
            if(x509trustmanager instanceof ExtendedTrustManager)
            {
                ((ExtendedTrustManager)x509trustmanager).checkServerTrusted(ax509certificate.clone(), s, connection.getEngine());
            } else
            {
                if(s1 != null)
                    throw new RuntimeException(strings[18]);
                // The trust manager gets a clone of the array, so it cannot reorder or replace
                // entries in the chain that is stored in the session below.
                x509trustmanager.checkServerTrusted(ax509certificate != null ? ax509certificate.clone() : ax509certificate, s);
            }
        }
        catch(CertificateException certificateexception)
        {
            // Alert choice follows the exception message: strings[20] or strings[21] send 45,
            // strings[19] sends 44, and 46 is sent last.
            String s2 = certificateexception.getMessage();
            if(s2 != null)
            {
                if(s2.contains(strings[20]) || s2.contains(strings[21]))
                    connection.fatalCause((byte)45, certificateexception);
                if(s2.contains(strings[19]))
                    connection.fatalCause((byte)44, certificateexception);
            }
            connection.fatalCause((byte)46, certificateexception);
        }
        // Same fingerprint rule as the delegated path: record the digest on the first handshake,
        // and require the same digest on renegotiation.
        if(fingerprintCheck)
        {
            MessageDigest messagedigest = CryptoUtil.getFingerprintDigest();
            byte abyte0[] = null;
            try
            {
                abyte0 = messagedigest.digest(ax509certificate[0].getEncoded());
            }
            catch(CertificateEncodingException certificateencodingexception)
            {
                connection.fatal((byte)40, strings[4]);
            }
            if(isRenegotiating)
            {
                if(connection.getPeerFingerprint() == null || !MessageDigest.isEqual(connection.getPeerFingerprint(), abyte0))
                    connection.fatal((byte)40, strings[16]);
            } else
            {
                connection.setPeerFingerprint(abyte0);
            }
        }
        session.setPeerCertificates(ax509certificate);
    }

    /**
     * Returns false when the server sent no renegotiation_info extension and true when it sent an
     * empty one. Non-empty data on a first handshake is fatal with alert 40.
     */
    private boolean checkRenegotiationInfo(HandshakeMessage.ServerHello serverhello)
        throws IOException
    {
        boolean flag = false;
        RenegotiationInfoExt renegotiationinfoext = (RenegotiationInfoExt)serverhello.extensions.get(ExtensionType.EXT_RENEGOTIATION_INFO);
        if(renegotiationinfoext == null)
            return flag;
        if(renegotiationinfoext.dataLength != 0)
        {
            if(debugStream != null && Debug.isOn(strings[7]))
                System.out.println(strings[48]);
            connection.fatal((byte)40, strings[48]);
        } else
        {
            flag = true;
        }
        return flag;
    }

    /**
     * Drives the delegated handshake. State 14 waits for the tasks and sends Certificate and
     * ClientKeyExchange. State 16 sends CertificateVerify. State 15 waits for PreMasterTask and
     * sends Finished, and state 20 is done. Any other state asks for more input unless a
     * MasterSecretTask is still pending.
     */
    @Override
    ProtoSSLEngineResult.Status getNextStatusWhenNeedTask()
        throws IOException
    {
        switch(state)
        {
        case 14:
            // Nothing is sent until every task registered under these keys reports done, so the
            // trust check and key generation finish before their results are used.
            if(isTaskDone(strings[9]) && isTaskDone(strings[49]) && isTaskDone(strings[22]) && isTaskDone(strings[32]) && isTaskDone(strings[88]))
            {
                HandshakeMessage.CertificateMsg certificatemsg = null;
                // The client Certificate message comes from ClientCertTask: its chain, an empty
                // message on TLS 1.0 and later, or warning 41 on SSLv3.
                if(certRequest != null)
                {
                    ClientCertTask clientcerttask = (ClientCertTask)pending.get(strings[32]);
                    X509Certificate ax509certificate[] = clientcerttask.getCertificateChain();
                    if(ax509certificate != null)
                    {
                        certificatemsg = new HandshakeMessage.CertificateMsg(ax509certificate);
                        session.setLocalCertificates(ax509certificate);
                    } else
                    if(protocolVersion.value >= ProtocolVersion.TLS10.value)
                        certificatemsg = new HandshakeMessage.CertificateMsg(new X509Certificate[0]);
                    else
                        connection.warning((byte)41);
                }
                HandshakeMessage keyExchange = null;
                // The key exchange message depends on the suite: for RSA it comes from
                // PreMasterTask, for DH and ECDHE it is built from the key pairs the tasks
                // generated, and for fixed DH it is empty.
                if(cipherSuite == CipherSuite.KeyExchange.K_RSA || cipherSuite == CipherSuite.KeyExchange.K_RSA_EXPORT)
                {
                    PreMasterTask premastertask = (PreMasterTask)pending.get(strings[27]);
                    keyExchange = premastertask.getKeyExchangeMessage();
                } else
                if(cipherSuite == CipherSuite.KeyExchange.K_DHE_RSA || cipherSuite == CipherSuite.KeyExchange.K_DHE_DSS || cipherSuite == CipherSuite.KeyExchange.K_DH_ANON)
                {
                    DhKeyGenTask dhkeygentask = (DhKeyGenTask)pending.get(strings[49]);
                    keyExchange = new DhClientKeyExchangeMsg(dhKeyPair.getPublicValue());
                } else
                if(cipherSuite == CipherSuite.KeyExchange.K_DH_RSA || cipherSuite == CipherSuite.KeyExchange.K_DH_DSS)
                {
                    keyExchange = new DhClientKeyExchangeMsg();
                } else
                if(cipherSuite == CipherSuite.KeyExchange.K_ECDHE_RSA || cipherSuite == CipherSuite.KeyExchange.K_ECDHE_ECDSA || cipherSuite == CipherSuite.KeyExchange.K_ECDH_ANON)
                {
                    EcKeyGenTask eckeygentask = (EcKeyGenTask)pending.get(strings[22]);
                    keyExchange = new EcdhClientKeyExchangeMsg(ecKeyPair.getPublicKey());
                } else
                if(cipherSuite != CipherSuite.KeyExchange.K_ECDH_RSA && cipherSuite != CipherSuite.KeyExchange.K_ECDH_ECDSA)
                {
                    throw new RuntimeException(strings[26] + cipherSuite);
                }
                // The Certificate message must precede ClientKeyExchange on the wire, so it is
                // sent first.
                if(certificatemsg != null)
                {
                    if(debugStream != null && Debug.isOn(strings[7]))
                        certificatemsg.print(System.out);
                    certificatemsg.send(outStream);
                }
                if(debugStream != null && Debug.isOn(strings[7]))
                    keyExchange.print(System.out);
                keyExchange.send(outStream);
                outStream.doHashes();
                outStream.flush();
                // State 16 and HS_NEED_WRAP let the engine wrap these messages before
                // CertificateVerify is considered.
                state = 16;
                return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
            }
            return ProtoSSLEngineResult.Status.HS_NEED_TASK;

        case 16:
            {
                // CertificateVerify is built only when the task chose a private key. It is passed
                // a null selector, so no TLS 1.2 algorithm choice is made on this path.
                ClientCertTask clientcerttask1 = (ClientCertTask)pending.get(strings[32]);
                if(clientcerttask1 != null)
                {
                    PrivateKey privatekey = clientcerttask1.getPrivateKey();
                    clientcerttask1.getSigAlgName();
                    if(privatekey != null)
                    {
                        HandshakeMessage.CertificateVerify certificateverify;
                        try
                        {
                            certificateverify = new HandshakeMessage.CertificateVerify(protocolVersion, handshakeOut, privatekey, session.getMasterSecret(), context.getSecureRandom(), null);
                        }
                        catch(GeneralSecurityException generalsecurityexception)
                        {
                            if(Debug.isOn(strings[11]))
                            {
                                Debug.print(Debug.TRACE, generalsecurityexception.toString());
                                generalsecurityexception.printStackTrace();
                            }
                            connection.fatalDetail((byte)40, strings[39], generalsecurityexception);
                            certificateverify = null;
                        }
                        if(debugStream != null && Debug.isOn(strings[7]))
                            certificateverify.print(System.out);
                        certificateverify.send(outStream);
                        outStream.doHashes();
                        outStream.flush();
                        // After CertificateVerify the machine moves to state 15 and returns a wrap
                        // request.
                        state = 15;
                        return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                    }
                }
                // Without a private key, state 15 is set and control falls straight into the
                // PreMasterTask check.
                state = 15;
            }
            // falls through

        case 15:
            // PreMasterTask's state 0 means wait, 1 means the master secret exists so Finished is
            // sent and state becomes 20, and 2 raises an SSLException.
            switch(((PreMasterTask)pending.get(strings[27])).getState())
            {
            case 0:
                return ProtoSSLEngineResult.Status.HS_NEED_TASK;

            case 1:
                sendFinished(false);
                state = 20;
                return ProtoSSLEngineResult.Status.HS_NEED_WRAP;

            case 2:
                throw new SSLException(strings[87]);

            default:
                break;
            }
            break;

        // A resumed handshake in state 19 falls through to the MasterSecretTask check below.
        case 19:
            break;

        case 20:
            return ProtoSSLEngineResult.Status.OK;

        default:
            return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
        }
        // While the MasterSecretTask from a resumption has not run, the engine is asked for a
        // task; otherwise it is asked for more input.
        DelegatedTask delegatedtask = pending.get(strings[60]);
        if(delegatedtask != null && delegatedtask.getState() == 0)
            return ProtoSSLEngineResult.Status.HS_NEED_TASK;
        else
            return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
    }

    /**
     * Verifies the server's Finished; sender 2 is the server side. The server's verify data is
     * stored before the check, and a mismatch is fatal with alert 47.
     */
    private void handleFinished(HandshakeMessage.Finished finished)
        throws IOException
    {
        if(debugStream != null && Debug.isOn(strings[7]))
            finished.print(System.out);
        boolean flag = finished.verify(handshakeOut, 2, session.getMasterSecret());
        connection.setServerVerifyData(finished.getVerifyData());
        if(!flag)
            connection.fatal((byte)47, strings[85]);
        // On resumption the server finishes first, so the client digests that message, answers
        // with its own Finished and marks the handshake complete.
        if(resumed)
        {
            input.digestNow();
            sendFinished(true);
            state = 20;
        }
        session.setLastAccessedTime(System.currentTimeMillis());
        // After a full handshake, a rejoinable session is put in the client session cache for
        // later resumption; otherwise it is only traced.
        if(!resumed)
            if(session.isRejoinable())
            {
                if(debugStream != null && Debug.isOn(strings[69]))
                    System.out.println(strings[86]);
                ((SessionCache)context.engineGetClientSessionContext()).put(session);
            } else
            if(debugStream != null && Debug.isOn(strings[69]))
                System.out.println(strings[84] + session);
    }

    /**
     * Builds the client Finished (sender 1) from the handshake hash and the master secret. The
     * verify data is kept on the connection for the next renegotiation_info, and lastMessageType
     * is set to 19 so only the server's Finished is accepted next.
     */
    private void sendFinished(boolean flag)
        throws IOException
    {
        HandshakeMessage.Finished finished = new HandshakeMessage.Finished(protocolVersion, handshakeOut, 1, session.getMasterSecret(), sessionCipher);
        connection.setClientVerifyData(finished.getVerifyData());
        processFinished(finished, flag);
        lastMessageType = 19;
    }

    /**
     * Builds the ClientHello. It picks a cached session to resume if its suite and version are
     * still supported, limits the suites when new sessions are not allowed, manages the
     * renegotiation signal, and adds EC and signature algorithm extensions.
     */
    @Override
    HandshakeMessage createHandshakeMessage()
        throws SSLException
    {
        // The default session id is the null session's id, used whenever no session is resumed.
        SessionId sessionid = SSLSessionImpl.nullSession.getSessionId();
        CipherSuiteList ciphersuitelist = getSupportedSuites();
        clientVersion = protocolVersion;
        // This first ClientHello is never sent; its default extensions are captured in
        // requestedExtensions for checkCertificateSigAlgs.
        HandshakeMessage.ClientHello clienthello = new HandshakeMessage.ClientHello(context.getSecureRandom(), protocolVersion, null, null);
        requestedExtensions = clienthello.extensions;
        // A cached session is looked up by peer host and port.
        session = ((SessionCache)context.engineGetClientSessionContext()).get(connection.getPeerHost(), connection.getPeerPort());
        if(debugStream != null && Debug.isOn(strings[69]))
            if(session != null)
                System.out.println(strings[80] + session + (session.isRejoinable() ? "" : strings[75]));
            else
                System.out.println(strings[81]);
        if(session != null)
        {
            // When legacy renegotiation is off, the cached peer certificates are kept for a
            // renegotiation. An unverified peer leaves the field null.
            if(!legacyRenegotiationAllowed && isRenegotiating)
                try
                {
                    resumedPeerCertificates = (X509Certificate[])session.getPeerCertificates();
                }
                catch(SSLPeerUnverifiedException sslpeerunverifiedexception) { }
            if(!session.isRejoinable())
                session = null;
        }
        // A cached session is offered only if its suite and version are both still supported. If
        // it is, its id and version go into the ClientHello.
        if(session != null)
        {
            CipherSuite ciphersuite = session.getSuite();
            ProtocolVersion protocolversion = session.getProtocolVersion();
            if(!isSuiteSupported(ciphersuite))
            {
                if(debugStream != null && Debug.isOn(strings[69]))
                    System.out.println(strings[78]);
                session = null;
            }
            if(session != null && !isVersionSupported(protocolversion))
            {
                if(debugStream != null && Debug.isOn(strings[69]))
                    System.out.println(strings[76]);
                session = null;
            }
            if(session != null)
            {
                if(debugStream != null && (Debug.isOn(strings[7]) || Debug.isOn(strings[69])))
                    System.out.println(strings[82] + session);
                sessionid = session.getSessionId();
                clientVersion = protocolversion;
                setVersion(protocolversion);
            }
            // When new sessions are not allowed, only the cached suite is offered, plus the SCSV
            // on a first handshake if the list had it.
            if(!newSessionAllowed)
            {
                if(session == null)
                    throw new SSLException(strings[79]);
                ArrayList arraylist = new ArrayList(2);
                arraylist.add(ciphersuite);
                if(!isRenegotiating && ciphersuitelist.contains(CipherSuite.RENEGOTIATION_SCSV))
                    arraylist.add(CipherSuite.RENEGOTIATION_SCSV);
                ciphersuitelist = new CipherSuiteList(arraylist);
            }
        }
        if(session == null && !newSessionAllowed)
            throw new SSLHandshakeException(strings[77]);
        // A renegotiation sends the renegotiation_info extension instead, so the SCSV is removed;
        // for example {A, SCSV, B} becomes {A, B}.
        if(isRenegotiating && ciphersuitelist.contains(CipherSuite.RENEGOTIATION_SCSV))
        {
            ArrayList arraylist1 = new ArrayList(ciphersuitelist.size() - 1);
            for(CipherSuite ciphersuite2 : ciphersuitelist.collection())
            {
                if(ciphersuite2 != CipherSuite.RENEGOTIATION_SCSV)
                    arraylist1.add(ciphersuite2);
            }
            ciphersuitelist = new CipherSuiteList(arraylist1);
        }
        // At least one offered suite must be supported, or the handshake cannot start.
        boolean flag1 = false;
        for(CipherSuite ciphersuite1 : ciphersuitelist.collection())
        {
            if(isSuiteSupported(ciphersuite1))
            {
                flag1 = true;
                break;
            }
        }
        if(!flag1)
            throw new SSLHandshakeException(strings[74]);
        // The suite list is reordered only in suite order modes 1 and 2.
        if(JsseConfig.suiteOrderMode == 1 || JsseConfig.suiteOrderMode == 2)
            ciphersuitelist.reorder();
        // The ClientHello that is sent; its random is saved in clientRandom because
        // ServerKeyExchange signatures cover it.
        HandshakeMessage.ClientHello clienthello1 = new HandshakeMessage.ClientHello(context.getSecureRandom(), clientVersion, sessionid, ciphersuitelist);
        clientRandom = clienthello1.random;
        // A renegotiation carries the previous client verify data. A first handshake sends an
        // empty extension unless the SCSV in the suite list already signals support.
        if(isRenegotiating)
            clienthello1.extensions.add(new RenegotiationInfoExt(connection.getClientVerifyData()));
        else
        if(!ciphersuitelist.contains(CipherSuite.RENEGOTIATION_SCSV))
            clienthello1.extensions.add(RenegotiationInfoExt.EMPTY);
        // Curve and point format extensions are added only when EC suites are offered and a curve
        // extension can be built from the local algorithms.
        if(ciphersuitelist.containsEC())
        {
            EcCurveSelector ecCurves = EcCurveSelector.createExtension(algorithms);
            if(ecCurves != null)
            {
                clienthello1.extensions.add(ecCurves);
                clienthello1.extensions.add(EcPointFormatsExtension.DEFAULT);
            }
        }
        // The signature algorithms extension is offered only from TLS 1.2 on.
        if(clientVersion.value >= ProtocolVersion.TLS12.value)
            clienthello1.addSignatureAlgorithmsExtension(getAlgorithms());
        return clienthello1;
    }

    /**
     * Any alert received during the handshake is traced and raised as an SSLProtocolException
     * carrying its description.
     */
    @Override
    void processAlert(byte byte0)
        throws SSLProtocolException
    {
        String s = Alerts.alertDescription(byte0);
        if(debugStream != null && Debug.isOn(strings[7]))
            System.out.println(strings[42] + s);
        throw new SSLProtocolException(strings[43] + s);
    }

    /**
     * A pending unwrap comes first, then a delegated task, then the state: -1 and 14 to 16 need a
     * wrap, 20 means finished, and anything else needs an unwrap.
     */
    @Override
    ProtoSSLEngineResult.Status getHandshakeStatus()
    {
        ProtoSSLEngineResult.Status status;
        if(hasPendingUnwrap())
            status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
        else
        if(getDelegatedTask() != null)
            status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
        else
        switch(state)
        {
        case -1: 
            status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
            break;

        case 14:
        case 15:
        case 16:
            status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
            break;

        case 19:
            status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
            break;

        case 20:
            status = ProtoSSLEngineResult.Status.HS_FINISHED;
            break;

        default:
            status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
            break;
        }
        if(Debug.isOn(strings[11]))
            Debug.println(Debug.TRACE, strings[41] + status + strings[40] + stateName(state));
        return status;
    }

    /**
     * Returns true only if every certificate's signature algorithm name matches, ignoring case,
     * one offered in the requested signature algorithms extension. If no such extension or list
     * exists, it returns true. For example, a two-certificate chain whose second name is missing
     * from the list fails at i = 1.
     */
    private boolean checkCertificateSigAlgs(X509Certificate ax509certificate[])
    {
        if(debugStream != null && Debug.isOn(strings[7]))
            debugStream.println(strings[45]);
        if(requestedExtensions == null || requestedExtensions.list().isEmpty())
            return true;
        SupportedGroupsExt supportedgroupsext = (SupportedGroupsExt)requestedExtensions.get(ExtensionType.EXT_SIGNATURE_ALGORITHMS);
        if(supportedgroupsext == null)
            return true;
        Collection collection = supportedgroupsext.getSignatureAlgorithms();
        if(collection == null)
            return true;
        for(int i = 0; i < ax509certificate.length; i++)
        {
            boolean flag = false;
            String s = ax509certificate[i].getSigAlgName();
            for(KeyExchangeSelector keyexchangeselector : (Collection<KeyExchangeSelector>)collection)
            {
                if(keyexchangeselector.getAlgorithmName().equalsIgnoreCase(s))
                {
                    flag = true;
                    break;
                }
            }
            if(!flag)
            {
                if(debugStream != null && Debug.isOn(strings[7]))
                {
                    debugStream.println(strings[47]);
                    debugStream.println(strings[44] + s + strings[46]);
                }
                return false;
            }
        }

        return true;
    }

    // Masked strings: a single-char string is first xored with 0x6e, then each char with a five-value key.
    private static char[] prepare(String s)
    {
        char chars[] = s.toCharArray();
        if(chars.length == 1)
            chars[0] ^= 0x6e;
        return chars;
    }

    /**
     * Applies this class's fixed five-value key to entries of the outer string table.
     */
    private static String decode(char chars[])
    {
        return xorDecode(chars, 116, 44, 2, 57, 110);
    }

    /**
     * XORs each character in place with one of five keys chosen by i % 5; for example, i = 7 uses
     * key2. XOR is its own inverse, so applying the same keys twice restores the input. The
     * caller's array is changed.
     */
    private static String xorDecode(char chars[], int key0, int key1, int key2, int key3, int key4)
    {
        for(int i = 0; i < chars.length; i++)
        {
            int key;
            switch(i % 5)
            {
            case 0:
                key = key0;
                break;

            case 1:
                key = key1;
                break;

            case 2:
                key = key2;
                break;

            case 3:
                key = key3;
                break;

            default:
                key = key4;
                break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }

        // The result is interned, so equal decoded strings share one instance.
        return (new String(chars)).intern();
    }

    /**
     * Leaf certificate key, set when the Certificate message is handled; it verifies
     * ServerKeyExchange and serves RSA and fixed ECDH.
     */
    private PublicKey serverPublicKey;
    /**
     * Server key from ServerKeyExchange: RSA for export suites, EC for ECDHE; used for encryption
     * or key agreement.
     */
    private PublicKey ephemeralPublicKey;
    /**
     * Server's DH public value, paired with dhKeyPair when the premaster is computed.
     */
    private BigInteger dhServerPublicValue;
    private DhKeyAgreement dhKeyPair;
    private EcdhKeyAgreement ecKeyPair;
    private EcCurveSelector keyExchangeParams;
    protected int lastHandshakeState = -1;
    /**
     * Non-null once a CertificateRequest arrives; it decides whether the client sends a
     * Certificate message.
     */
    private HandshakeMessage.CertificateRequest certRequest;
    private boolean serverKeyExchangeReceived;
    /**
     * Version placed in the ClientHello, taken from a resumed session when there is one; the RSA
     * premaster embeds it.
     */
    private ProtocolVersion clientVersion;
    private static final boolean debugEnabled;
    /**
     * Set once in the static initialiser from a privileged boolean property read.
     */
    private static boolean legacyRenegotiationAllowed;
    private X509Certificate resumedPeerCertificates[] = null;
    private boolean isRenegotiating;
    /**
     * Extensions of the unsent default ClientHello; checkCertificateSigAlgs reads them.
     */
    private HelloExtensions requestedExtensions;
    private static final String strings[];

    /**
     * Decodes the message table, reads the debug property, and then sets
     * legacyRenegotiationAllowed from a second boolean property.
     */
    static 
    {
        String encoded[] = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for(int i = 0; i < encoded.length; i++)
            strings[i] = decode(prepare(encoded[i]));

        debugEnabled = Debug.getBooleanProperty(decode(prepare("")), false);
        // The property read runs in doPrivileged, so it works under a security manager even when
        // the calling code lacks property permission.
        if(((Boolean)AccessController.doPrivileged(new PrivilegedAction() {

            // Property key decoded with this anonymous class's own five-value key.
            private static final String TASK_STR;

            static 
            {
                TASK_STR = xorDecode("".toCharArray(), 67, 33, 10, 117, 63);
            }

            @Override
            public Object run()
            {
                return Boolean.valueOf(Debug.getBooleanProperty(TASK_STR, false));
            }

        })).booleanValue())
        {
            if(debugStream != null && Debug.isOn(strings[7]) && !fingerprintCheck)
                System.out.println(decode(prepare("")));
            legacyRenegotiationAllowed = true;
        } else
        {
            if(debugStream != null && Debug.isOn(strings[7]) && !fingerprintCheck)
                System.out.println(decode(prepare("")));
            legacyRenegotiationAllowed = false;
        }
    }
}
