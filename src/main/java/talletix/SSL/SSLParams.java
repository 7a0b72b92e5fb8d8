package talletix.SSL;

import talletix.RSAPrivateKey;
import talletix.RandomBitsSource;
import talletix.X500Name;

import java.math.BigInteger;
import java.util.Hashtable;

/**
 * Defines parameters used by secure protocols.
 */
public class SSLParams
{
  /**
   * Ciphersuite identifiers used in the client and server ciphersuite arrays.
   */
  public static final short SSL_NULL_WITH_NULL_NULL = 0;
  public static final short SSL_RSA_WITH_NULL_MD5 = 1;
  public static final short SSL_RSA_WITH_NULL_SHA = 2;
  public static final short SSL_RSA_EXPORT_WITH_RC4_40_MD5 = 3;
  public static final short SSL_RSA_WITH_RC4_128_MD5 = 4;
  public static final short SSL_RSA_WITH_RC4_128_SHA = 5;
  public static final short SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA = 8;
  public static final short SSL_RSA_WITH_DES_CBC_SHA = 9;
  public static final short SSL_RSA_WITH_3DES_EDE_CBC_SHA = 10;
  public static final short SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA = 17;
  public static final short SSL_DHE_DSS_WITH_DES_CBC_SHA = 18;
  public static final short SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA = 19;
  public static final short SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA = 20;
  public static final short SSL_DHE_RSA_WITH_DES_CBC_SHA = 21;
  public static final short SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA = 22;
  public static final short SSL_DH_anon_EXPORT_WITH_RC4_40_MD5 = 23;
  public static final short SSL_DH_anon_WITH_RC4_128_MD5 = 24;
  public static final short SSL_DH_anon_EXPORT_WITH_DES_40_CBC_SHA = 25;
  public static final short SSL_DH_anon_WITH_DES_CBC_SHA = 26;
  public static final short SSL_DH_anon_WITH_3DES_EDE_CBC_SHA = 27;

  /**
   * Should the <code>SSLSocket</code> produce debugging messages?
   */
  boolean debug = false;

  /** Should the SSLSocket first send a SSLPlaintext message or an 
    * SSLv2 client_hello? */
    boolean useV2Hello = true;

  /** Should the SSLSocket request the client to send its certificate 
    * to the server? */
  boolean requestClientCert = false;

  /** Should an unexpected EOF be ignored? */
  private boolean ignoreUnexpectedEOF = false;

  /** Should the SSLSocket fail if the client does not have a certificate? */
  boolean requireClientCert = false;

  /**
   * The list of ciphersuites that the client supports.
   */
  short [] clientCipherSuites = new short [] {
    SSL_RSA_WITH_3DES_EDE_CBC_SHA, SSL_RSA_WITH_RC4_128_SHA,
    SSL_RSA_WITH_DES_CBC_SHA, SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA, SSL_DHE_DSS_WITH_DES_CBC_SHA
  };

  /**
   * The list of ciphersuites supported by the server.
   */
  short [] serverCipherSuites = new short [] {
    SSL_RSA_WITH_DES_CBC_SHA,
    SSL_RSA_WITH_3DES_EDE_CBC_SHA,
    SSL_RSA_WITH_RC4_128_SHA, SSL_RSA_WITH_RC4_128_MD5,

    SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA, SSL_DHE_RSA_WITH_DES_CBC_SHA,
    SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA,

    SSL_DHE_DSS_WITH_DES_CBC_SHA,
    SSL_DH_anon_WITH_RC4_128_MD5, SSL_DH_anon_WITH_3DES_EDE_CBC_SHA,

    SSL_DH_anon_WITH_DES_CBC_SHA
  };

  /**
   * The server's certificate.
   */
  SSLCertificate serverCert, serverCertDSA;

  /**
   * The client's certificate, when requested by the server.
   */
  SSLCertificate clientCert;

  /**
   * A list of root CA fingerprints.
   */
  byte [] [] rootCAfingerprints = null;

  /**
   * The certificate verifier used in this protocol.
   */
  SSLCertificateVerifier certVerifier = new SSLCertificateVerifier();

  /**
   * A list of root CAs for a client-cert request.
   */
  X500Name [] clientRootCAs;

  /**
   * The set of types of certificates requested from the client.
   */
  byte [] clientCertTypes = {rsa_sign, dss_sign};

  /**
   * The prime for the ephemeral Diffie-Hellman exchange.
   */
  BigInteger dhModulus = new BigInteger(
"120643146720241146742674304125842117998143805514448411061865279761243058990649481072105630130828388727635875191903594522667236243814198374174583764874551505977117158828808948871254284977481256982921449561013872693509294426425418748315498252459326106907106292694972398318898182271154478282562159489207828934059"
);

  /**
   * The generator for the Diffie-Hellman group.
   */
  BigInteger dhGenerator = BigInteger.valueOf(4);

  /**
   * A table of sessions to cache.
   */
  Hashtable sessionCache;

  /**
   * Whether sessions can be resumed.
   */
  boolean resumableSessions = false;

  /**
   * Session parameters used for connecting to a server with
   * pre-specified session parameters.
   */
  SessionParams sessionParams;

  /** Random number source */
  RandomBitsSource rng;

  /** Temporary RSA key */
  RSAPrivateKey tempKey;

  /**
   * Certificate type identifiers; clientCertTypes stores them as bytes, so values must stay within
   * byte range.
   */
  public static final int rsa_sign        =  1;
  public static final int dss_sign        =  2;
  public static final int rsa_fixed_dh    =  3;
  public static final int dss_fixed_dh    =  4;
  public static final int rsa_ephemeral_dh=  5;
  public static final int dss_ephemeral_dh=  6;
  public static final int fortezza_dms    = 20;

  /**
   * @return The server's certificate
   */
  public SSLCertificate getServerCert() {
    return serverCert;
  }

  /**
   * @return the clientCertTypes
   */
  public byte[] getClientCertTypes() {
    // Returns the internal array, so changes by the caller alter these parameters.
    return clientCertTypes;
  }

  /**
   * @return the clientCipherSuites
   */
  public short[] getClientCipherSuites() {
    return clientCipherSuites;
  }

  /**
   * @return the clientRootCAs
   */
  public X500Name[] getClientRootCAs() {
    return clientRootCAs;
  }

  /**
   * @return the rootCAfingerprints
   */
  public byte[][] getRootCAFingerprints() {
    return rootCAfingerprints;
  }

  /**
   * @return the debug
   */
  public boolean getDebug() {
    return debug;
  }

  /**
   * @return the useV2Hello
   */
  public boolean getUseV2Hello() {
    return useV2Hello;
  }

  /**
   * @return the ignoreUnexpectedEOF
   */
  public boolean getIgnoreUnexpectedEOF() {
    return ignoreUnexpectedEOF;
  }

  /**
   * @return the serverCipherSuites
   */
  public short[] getServerCipherSuites() {
    return serverCipherSuites;
  }

  /**
   * @return the serverCertDSA
   */
  public SSLCertificate getServerCertDSA() {
    return serverCertDSA;
  }

  /**
   * @return the clientCert
   */
  public SSLCertificate getClientCert() {
    return clientCert;
  }

  /**
   * @return the sessionCache
   */
  public Hashtable getSessionCache() {
    return sessionCache;
  }

  /**
   * @return the sessionParams
   */
  public SessionParams getSessionParams() {
    return sessionParams;
  }

  /**
   * @return the tempKey
   */
  public RSAPrivateKey getTempKey() {
    return tempKey;
  }

  /**
   * @return the RNG
   */
  public RandomBitsSource getRNG() {
    return rng;
  }

  /**
   * @return the dhGenerator
   */
  public BigInteger getDHGenerator() {
    return dhGenerator;
  }

  /**
   * @return the dhModulus
   */
  public BigInteger getDHModulus() {
    return dhModulus;
  }

  /**
   * @return the requestClientCert
   */
  public boolean getRequestClientCert() {
    return requestClientCert;
  }

  /**
   * @return the requireClientCert
   */
  public boolean getRequireClientCert() {
    return requireClientCert;
  }

  /**
   * @return the certVerifier
   */
  public SSLCertificateVerifier getCertVerifier(SSLCertificateVerifier scv) {
    // Always returns the configured verifier.
    return certVerifier;
  }

  /**
   * @return the resumableSessions
   */
  public boolean getResumableSessions() {
    return resumableSessions;
  }

  /**
   * Point the SSLParams to a source of random numbers.
   *
   * @param random the <code>RandomBitsSource</code> to use
   */
  public void setRNG (RandomBitsSource random) {
    rng = random;
  }

  /**
   * Sets the server ciphersuites allowed
   *
   * @param serverCipherSuites The array of ciphersuites that the server supports
   */
  public void setServerCipherSuites(short[] serverCipherSuites) {
    // Stored as given with no filtering; calling this after setServerCert discards that method's
    // certificate-based filtering.
    this.serverCipherSuites = serverCipherSuites;
  }

  /**
   * Sets CertificateVerifier for the class
   *
   * @param certVerifier The CertificateVerifier for the protocol
   */
  public void setCertVerifier(SSLCertificateVerifier certVerifier) {
    this.certVerifier = certVerifier;
  }

  /**
   * Sets the Diffie-Hellman generator for key agreement
   *
   * @param dhGenerator Diffie-Hellman generator
   */
  public void setDHGenerator(BigInteger dhGenerator) {
    this.dhGenerator = dhGenerator;
  }

  /**
   * Sets the Diffie-Hellman modulus for key agreement
   *
   * @param dhModulus Diffie-Hellman modulus
   */
  public void setDHModulus(BigInteger dhModulus) {
    this.dhModulus = dhModulus;
  }

  /**
   * Sets whether debugging information should be printed out
   *
   * @param debug True if the debug information should be printed out
   */
  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  /**
   * Sets whether unexpected EOF's should be ignored
   *
   * @param ignoreUnexpectedEOF Whether an unexpected EOF should be ignored
   */
  public void setIgnoreUnexpectedEOF(boolean ignoreUnexpectedEOF) {
    this.ignoreUnexpectedEOF = ignoreUnexpectedEOF;
  }

  /**
   * Sets the types of certificates acceptable for client
   *
   * @param clientCertTypes The types of client certificates acceptable
   */
  public void setClientCertTypes(byte[] clientCertTypes) {
    this.clientCertTypes = clientCertTypes;
  }

  /**
   * Sets whether the client is asked to send its certificate to the server
   *
   * @param requestClientCert Whether a client certificate is requested
   */
  public void setRequestClientCert(boolean requestClientCert) {
    this.requestClientCert = requestClientCert;
  }

  /**
   * Sets whether client certificate is required
   *
   * @param requireClientCert Whether client certificate is required
   */
  public void setRequireClientCert(boolean requireClientCert) {
    this.requireClientCert = requireClientCert;
    // Requiring a certificate implies requesting one. Clearing the requirement leaves the request
    // flag as it was.
    if (this.requireClientCert) requestClientCert = true;
  }

  /**
   * Sets whether sessions can be resumed.
   *
   * @param resumableSessions Whether sessions can be resumed
   */
  public void setResumableSessions(boolean resumableSessions) {
    this.resumableSessions = resumableSessions;
  }

  /**
   * Sets the root CA fingerprints acceptable to client
   *
   * @param rootCAfingerprints The root CA fingerprints acceptable to client
   */
  public void setRootCAFingerprints(byte[][] rootCAfingerprints) {
    // With null, rootCAvalid always fails, so the default verifier rejects every chain.
    this.rootCAfingerprints = rootCAfingerprints;
  }

  /**
   * Sets the certificate to send to the client and keeps only the
   * server ciphersuites that match it
   *
   * @param certificate The certificate to send to the client
   */
  public void setServerCert(SSLCertificate certificate) {
    // Narrows serverCipherSuites in place. Set the suite list first, because repeated calls can
    // only shrink it further.
    this.serverCert = certificate;

    short[] tmp = serverCipherSuites;
    int num = 0;
    // The first pass counts matches to size the new array, and the second copies them in their
    // original order. For example, 11 suites with 4 matching leave a 4-element array.
    for (int i=0;i<tmp.length;i++) {
      CipherSpec cs = new CipherSpec(tmp[i]);
      if (cs.matches(certificate))
	num++;
    }
    serverCipherSuites = new short[num];
    num = 0;
    for (int i=0;i<tmp.length;i++) {
      CipherSpec cs = new CipherSpec(tmp[i]);
      if (cs.matches(certificate))
	serverCipherSuites[num++] = tmp[i];
    }
  }

  /**
   * Sets the server certificates to send to the client
   *
   * @param certificateRSA The RSA certificate to send to the client
   * @param certificateDSA The DSA certificate to send to the client
   */
  public void setServerCerts(SSLCertificate certificateRSA, 
	 			    SSLCertificate certificateDSA) {
    // Both key algorithms are checked before either field is set, so a mismatch leaves both
    // certificates unchanged. Unlike setServerCert, this does not filter the ciphersuites.
    if (!certificateRSA.getPublicKey().getAlgorithm().equals("RSA"))
      throw new IllegalArgumentException
	("The first argument has to be an RSA certificate");
    if (!certificateDSA.getPublicKey().getAlgorithm().equals("DSA"))
      throw new IllegalArgumentException
	("The second argument has to be a DSA certificate");
    serverCert = certificateRSA;
    serverCertDSA = certificateDSA;
  }

  /**
   * Sets the root CAs for a client certificate request
   *
   * @param clientRootCAs The names of the root CAs
   */
  public void setClientRootCAs(X500Name[] clientRootCAs) {
    this.clientRootCAs = clientRootCAs;
  }

  /**
   * Sets the ciphersuites supported by the client
   *
   * @param clientCipherSuites The ciphersuites supported by the client
   */
  public void setClientCipherSuites(short[] clientCipherSuites) {
    this.clientCipherSuites = clientCipherSuites;
  }

  /**
   * Sets the certificate to send to the server
   *
   * @param certificate The certificate to send to the server
   */
  public void setClientCert(SSLCertificate certificate) {
    this.clientCert = certificate;
  }

  /**
   * Sets the session cache
   *
   * @param sessionCache The session cache to set
   */
  public void setSessionCache(Hashtable sessionCache) {
    this.sessionCache = sessionCache;
  }

  /**
   * Sets the session params and restricts the client ciphersuites
   * to the session's ciphersuite
   *
   * @param params The session params to set
   */
  public void setSessionParams(SessionParams params) {
    // The field is set before being dereferenced, so a null argument throws NullPointerException
    // after sessionParams is already null.
    this.sessionParams = params;
    // Resuming restricts the client to offering only the session's ciphersuite, replacing any
    // earlier list.
    clientCipherSuites = new short[1];
    clientCipherSuites[0] = sessionParams.cipherSuite;
  }

  /**
   * Sets the temporary key
   *
   * @param tempKey The temporary key to set
   */
  public void setTempKey(RSAPrivateKey tempKey) {
    this.tempKey = tempKey;
  }

  /**
   * Sets whether the client should start with an SSLv2 client_hello
   *
   * @param useV2Hello Whether an SSLv2 client_hello should be sent
   */
  public void setUseV2Hello(boolean useV2Hello) {
    this.useV2Hello = useV2Hello;
  }
  
}
