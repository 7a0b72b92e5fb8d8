package talletix.SSL;

import talletix.KeyPairPKCS12;
import talletix.MessageDigest;
import talletix.PKCS12Bag;
import talletix.PKCS12CertBag;
import talletix.PKCS12Safe;
import talletix.PrivateKey;
import talletix.PublicKey;
import talletix.Utils;
import talletix.X500Name;
import talletix.X509;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A Certificate message.
 */
public class SSLCertificate extends HandshakeMessage
    implements Serializable
{
  /**
   * Only non-transient state is serialized: state stays null after deserialization, and client is
   * reset to false.
   */
  static final long serialVersionUID = -1791797260207310785L;

  /** The private key */
  public PrivateKey privateKey;
  /** The certificate chain */
  public Vector certificateList;

  transient SSLState state;
  private boolean client;

  public SSLCertificate() {
    // Leaves state null, so input() and verify() need a state from the other constructor.
    this(null, false);
  }

  /**
   * Constructor of SSLCertificate from a PKCS#12 key pair.
   *
   * @param kp The KeyPairPKCS12 object containing the keys
   */
  public SSLCertificate(KeyPairPKCS12 kp)
    throws IOException
  {
    // A chain held by the key pair is used in its given order; the auth safes are consulted only
    // when it is null.
    certificateList = kp.getCertificateChain();
    privateKey = kp.getPrivateKey();
    if (privateKey == null)
      throw new IOException
      ("Private key not found in PKCS#12 key pair.");
    
    if (certificateList == null) {
      Vector v = kp.getAuthSafes();
      if (v == null || v.size() == 0)
	throw new IOException
	  ("Certificate chain not found in PKCS#12 key pair.");
      // Replaces certificateList, which can come back empty when the safes hold no certificate
      // bags, hence the second check.
      orderCertificateChain(v);
      if (certificateList == null || certificateList.size() == 0)
	throw new IOException
	  ("Certificate chain not found in PKCS#12 key pair."); 
    }
  }

  /**
   * Constructor of SSLCertificate.
   *
   * @param st The SSLState object
   * @param flag True if this is the client's certificate
   */
  public SSLCertificate(SSLState st, boolean flag) {
    state = st;
    client = flag;
    certificateList = new Vector();
  }

  /**
   * Returns the first certificate in the chain (the end-entity certificate)
   */
  public X509 getBottomCert() {
    return (X509)certificateList.elementAt(0);
  }

  /**
   * Returns the private key
   */
  public PrivateKey getPrivateKey() {
    return privateKey;
  }

  /**
   * Returns the public key
   */
  public PublicKey getPublicKey() {
    return getBottomCert().getPublicKey();
  }

  /**
   * Reads certificate object from input stream
   *
   * @param in InputStream to read from
   * @exception IOException input/output error
   */
  public void input(InputStream in)
    throws IOException
  {
    // Message length (not needed); the certificate list length follows
    Utils.input24bit(in);
    // Declared length of the whole list, at most 2^24-1 bytes; the buffer is allocated at that
    // size before any certificate is read.
    int size = Utils.input24bit(in);
    byte buffer[]= new byte[size];
    Utils.inputByteArray(buffer, in);
    ByteArrayInputStream bin = new ByteArrayInputStream(buffer);
    // Each entry is a 3-byte length followed by one certificate; the loop ends when the declared
    // list is used up.
    while (bin.available()>0) {
      // Length of the next certificate (X509 parses its own length)
      Utils.input24bit(bin);
      X509 cert;
      try {
        cert = new X509(bin);
      } catch (IOException e) {
	// Parse failures send a fatal bad_certificate alert and abort the connection before the
	// exception reaches the caller.
	state.socket.sendAlert(2, 42); // fatal, bad_certificate
	state.socket.abort();
        throw new IOException(e.toString());
      }
      certificateList.addElement(cert);
    }
    // Runs only after the whole list is parsed, in received order, bottom certificate first.
    verify();
  }

  /**
   * Return the length of this message
   */
  public int length() {
    Enumeration enumeration = certificateList.elements();
    // 6 covers the message length and list length fields, 3 bytes each. One 500-byte certificate
    // gives 6+3+500 = 509.
    int size = 6;
    while (enumeration.hasMoreElements()) {
      X509 cert = (X509)enumeration.nextElement();
      size += 3+cert.length();
    }
    return size;
  }

  /**
   * Order all the certificates in the PKCS#12 AuthenticatedSafe 
   * into a certificate chain (in the certificateList variable).
   *
   * @param authSafes A vector of PKCS12Safe objects containing the 
   * certificates
   */
  private void orderCertificateChain(Vector authSafes)
    throws IOException
  {
    Vector chain = new Vector();
    Hashtable bySubject;
    Hashtable byIssuer;
    Hashtable added;
    int safeCount = authSafes.size();
    PKCS12Safe safe;
    Vector bags;
    PKCS12Bag bag;
    X509 cert;
    int certCount = 0;

    bySubject = new Hashtable();
    byIssuer = new Hashtable();
    added = new Hashtable();
    for (int i = 0; i < safeCount; i++) {
      safe = (PKCS12Safe)authSafes.elementAt(i);
      bags = safe.getBags();
      int bagCount = bags.size();
      for (int j = 0; j < bagCount; j++) {
	bag = (PKCS12Bag)bags.elementAt(j);
	if (bag instanceof PKCS12CertBag) {
	  cert = ((PKCS12CertBag)bag).getCert();
	  // A certificate whose issuer equals its subject is treated as self-signed and becomes the
	  // starting point; it is never put in the name tables.
	  if (cert.getIssuer().equals(cert.getSubject())) {
	    chain.addElement(cert);
	    added.put(cert, cert);
	  } else {
	    // Names must be unique among the other certificates, otherwise the next link would be
	    // ambiguous.
	    if (byIssuer.put(cert.getIssuer(), cert) != null) {
	      throw new IOException
	        ("Multiple certificates with same issuer");
	    }
	    if (bySubject.put(cert.getSubject(), cert) != null) {
	      throw new IOException
	        ("Multiple certificates with same subject");
	    }
	  }
	  certCount++;
	}
      }
    }
    // With no self-signed certificate, an arbitrary one starts the chain, because Hashtable key
    // order is unspecified.
    if (chain.size() == 0 && byIssuer.size() > 0) {
      /* No self-signed certificate: start from any other certificate */
      cert = (X509)byIssuer.get
	((X500Name)byIssuer.keys().nextElement());
      if (cert != null) {
	chain.addElement(cert);
	added.put(cert, cert);
      }
    } else if (chain.size() > 1) {
      // More than one self-signed certificate would give the chain two tops.
      throw new IOException
	("Certificate chain contains more than 1 self-signed cert");
    }
    if (chain.size() == 1) {
      /* Append the issuers of the starting certificate */
      X509 startCert = (X509)chain.elementAt(0);
      X509 intCert = (X509)bySubject.get(startCert.getIssuer());
      X509 client0Cert = (X509)byIssuer.get(startCert.getSubject());
      while (intCert != null) {
	// A certificate reached a second time means the issuer links loop.
	if (added.put(intCert, intCert) != null) {
	  throw new IOException
	    ("Certificate chain contains a cycle");
	}
	chain.addElement(intCert);
	intCert = (X509)bySubject.get(intCert.getIssuer());
      }

      /* Prepend the certificates issued by the starting certificate */
      while (client0Cert != null) {
	if (added.put(client0Cert, client0Cert) != null) {
	  throw new IOException
	    ("Certificate chain contains a cycle");
	}
	chain.insertElementAt(client0Cert, 0);
	client0Cert = (X509)byIssuer.get(client0Cert.getSubject());
      }
      // Any certificate left unlinked from the start fails the whole ordering, instead of being
      // dropped.
      if (chain.size() != certCount) {
	throw new IOException
	  ("Certificate chain cannot be ordered");
      }
    }
    certificateList = chain;
  }

  /**
   * Send the certificate to the client/server
   *
   * @param out Output stream to send the certificate to
   * @exception IOException input/output error
   */
  public void output(OutputStream out)
    throws IOException
  {
    // Message length excludes its own 3 bytes, and the list length excludes both headers. With 509
    // from length(), that is 506 and 503.
    Utils.output24bit(length()-3, out);
    Utils.output24bit(length()-6, out);
    Enumeration enumeration = certificateList.elements();
    while (enumeration.hasMoreElements()) {
      X509 cert = (X509)enumeration.nextElement();
      Utils.output24bit(cert.length(), out);
      cert.output(out);
    }

  }

  /**
   * Returns the root CA
   */
  public X509 rootCA() {
    // The last element is treated as the root; an empty list throws
    // ArrayIndexOutOfBoundsException.
    return (X509) certificateList.elementAt(certificateList.size()-1);
  }

  /**
   * Checks the root CA against the configured root CA fingerprints
   */
  public boolean rootCAvalid() {
    // Uses the state's parameters, so this needs a non-null state.
    byte[][] rootFP = state.params.rootCAfingerprints;

    return rootCAvalid(rootFP);
  }

  /**
   * Checks the root CA against the given fingerprints
   *
   * @param rootCAfingerprints The fingerprints of a list of root CAs 
   * that the client trusts.
   */
  public boolean rootCAvalid(byte[][] rootCAfingerprints) {
    // No configured fingerprints means no root is trusted.
    if (rootCAfingerprints == null) return false;
    for (int i=0 ; i<rootCAfingerprints.length ; i++) {
      if (MessageDigest.isEqual
	  (rootCA().getFingerprint(), rootCAfingerprints[i])) {
	return true;
      }
    }
    return false;
  }

  /**
   * Returns the certificate in String form
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer(""+certificateList.size()+" certificate(s):\n");
    Enumeration enumeration = certificateList.elements();
    while (enumeration.hasMoreElements()) {
      X509 tmpca = (X509) enumeration.nextElement();
      buffer.append(Utils.toHexString(Utils.toBytes(tmpca))+"\n");
      buffer.append("\t"+tmpca+"\n");
    }
    return buffer.toString();
  }

  /**
   * Performs certificate verification
   *
   * @exception IOException Certificate verification error
   */
  public void verify()
    throws IOException
  {
    // Every result except OK sends a fatal alert matching the reason and aborts the socket before
    // throwing. UNKNOWN_ERROR and unlisted codes fall to the default.
    switch (state.params.certVerifier.verifyCertificate(client, this, 
							state.socket)) {
    case SSLCertificateVerifier.OK:
      if (DebugFlag.debug)
        SSLState.println("Certificate is valid");
      break;
    case SSLCertificateVerifier.BAD:
      state.socket.sendAlert(2, 42); // fatal, bad_certificate
      state.socket.abort();
      throw new IOException("Certificate is invalid");
    case SSLCertificateVerifier.UNSUPPORTED:
      state.socket.sendAlert
	(2, 43); // fatal, unsupported_certificate
      state.socket.abort();
      throw new IOException("Certificate is unsupported");
    case SSLCertificateVerifier.REVOKED:
      state.socket.sendAlert(2, 44); // fatal, certificate_revoked
      state.socket.abort();
      throw new IOException("Certificate has been revoked");
    case SSLCertificateVerifier.EXPIRED:
      state.socket.sendAlert(2, 45); // fatal, certificate_expired
      state.socket.abort();
      throw new IOException("Certificate has expired");
    default: 
      state.socket.sendAlert(2, 
	      46); // fatal, certificate_unknown
      state.socket.abort();
      throw new IOException
	("Unknown error processing certificate");
    }
  }
}
