/*
 * Holds a PKCS#12 key pair: a private key and its certificate chain, either built from a key and
 * chain or parsed by the parent class from a stream or ASN.1 content. Building puts the key in a
 * shrouded key bag and the chain in cert bags, tagging the key and the first certificate with the
 * same SHA-based local key ID. Parsed content goes through orderCertificateChain, which links cert
 * bags by issuer and subject into a bottom-to-top list and caches it in orderedCertChain for
 * getCertificateChain and getBottomCert.
 */
package talletix;

import talletix.ASN1.ASN1Sequence;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * KeyPairPKCS12 stores certificates. The certificate information is
 * organized into certificate bags; KeyPairPKCS12 has a constructor
 * method that requires a Vector of certificates forming a certificate
 * chain.
 */

public class KeyPairPKCS12
    extends PKCS12
{
  /**
   * Stores Vector reference to an ordered chain of certificates.
   */
  private Vector orderedCertChain = null;

  public KeyPairPKCS12()
  {
  }

  public KeyPairPKCS12(PrivateKeyPKCS8 key, Vector certChain, int encAlg)
  {
    this(key, certChain, encAlg, null);
  }

  public KeyPairPKCS12(PrivateKeyPKCS8 key, Vector certChain, int encAlg,
                       String name)
  {
    // The local key ID is the SHA digest of the first certificate's encoding, copied into its own
    // array; for a null or empty chain it stays null and no bag gets an ID.
    byte[] keyID = null;
    if (certChain != null && certChain.size() > 0)
      {
        X509 cert = (X509) certChain.elementAt(0);
        MessageDigest md = new SHA();
        md.computeDigest(cert.getEncoded());
        keyID = new byte[md.digestBits.length];
        System.arraycopy(md.digestBits, 0, keyID, 0, keyID.length);
      }
    if (key != null)
      {
        PKCS12Safe safe = new PKCS12Safe(this, -2);
        PKCS12Bag bag = new PKCS12ShroudedKeyBag(safe, key);
        if (keyID != null)
          {
            bag.setLocalKeyID(keyID);
          }
        if (name != null)
          {
            bag.setFriendlyName(name);
          }
        safe.addBag(bag);
        addAuthSafe(safe);
      }
    if (certChain != null && certChain.size() > 0)
      {
        PKCS12Safe safe = new PKCS12Safe(this, encAlg);
        // Certificates after the first go in from the last index down to 1, then the first
        // certificate is added last with the key ID and name, so a chain [leaf, ca, root] is
        // stored as root, ca, leaf.
        for (int i = certChain.size() - 1; i > 0; i--)
          {
            safe.addBag(new PKCS12CertBag(safe, (X509) certChain.elementAt(i)));
          }
        X509 cert = (X509) certChain.elementAt(0);
        PKCS12Bag bag = new PKCS12CertBag(safe, cert);
        if (keyID != null)
          {
            bag.setLocalKeyID(keyID);
          }
        if (name != null)
          {
            bag.setFriendlyName(name);
          }
        safe.addBag(bag);
        addAuthSafe(safe);
      }
    // The given chain is copied as it stands and not checked for issuer links, so later changes to
    // the caller's Vector don't alter it; a null chain gives an empty list.
    orderedCertChain = (certChain != null) ? new Vector(certChain) : new Vector();
  }

  public KeyPairPKCS12(String password, ASN1Sequence contentInfos)
      throws IOException
  {
    // The parent parses the content first; the chain order is then derived from the parsed cert
    // bags.
    super(password, contentInfos);
    orderCertificateChain();
  }

  public KeyPairPKCS12(String password, PrivateKeyPKCS8 key, Vector certChain, int encAlg)
  {
    this(key, certChain, encAlg);
    setPassword(password);
  }

  public KeyPairPKCS12(String password, PrivateKeyPKCS8 key, Vector certChain, int encAlg, String name)
  {
    this(key, certChain, encAlg, name);
    setPassword(password);
  }

  public KeyPairPKCS12(String password, InputStream stream)
      throws IOException
  {
    super(password, stream);
    orderCertificateChain();
  }

  /**
   * Returns the certificate corresponding to the private key, or null
   * if there are no certificates stored in this object.
   */
  public X509 getBottomCert()
  {
    // The key-and-chain constructors take the given chain as ordered; parsed inputs run
    // orderCertificateChain.
    Vector certs = getCertificateChain();
    if (certs.size() == 0)
      {
        return null;
      }
    else
      {
        return (X509) certs.firstElement();
      }
  }

  /**
   * Returns a Vector reference to the list of certificates stored in
   * this object.
   */
  public Vector getCertificateChain()
  {
    // Returns the cached Vector itself, not a copy, so changes made by a caller alter this
    // object's chain.
    return orderedCertChain;
  }

  /**
   * Returns the private key stored in this object, or null if there
   * are no private keys stored in this object.
   */
  public PrivateKey getPrivateKey()
  {
    // A key from a shrouded key bag wins; only if there is none does the search fall back to the
    // first plain key bag, scanning safes and bags in stored order.
    PrivateKeyPKCS8 pkcs8 = getPrivateKeyPKCS8();
    if (pkcs8 != null)
      {
        return pkcs8.getKey();
      }

    Vector safes = getAuthSafes();
    int nsafes = safes.size();
    for (int i = 0; i < nsafes; i++)
      {
        PKCS12Safe safe = (PKCS12Safe) safes.elementAt(i);
        Vector bags = safe.getBags();
        int nbags = bags.size();
        for (int j = 0; j < nbags; j++)
          {
            PKCS12Bag bag = (PKCS12Bag) bags.elementAt(j);
            if (bag instanceof PKCS12KeyBag)
              {
                return ( (PKCS12KeyBag) bag).getPrivateKey();
              }
          }
      }

    return null;
  }

  public PrivateKeyPKCS8 getPrivateKeyPKCS8()
  {
    // Returns the PKCS#8 of the first shrouded key bag in stored order, or null if there is none.
    Vector safes = getAuthSafes();
    int nsafes = safes.size();
    for (int i = 0; i < nsafes; i++)
      {
        PKCS12Safe safe = (PKCS12Safe) safes.elementAt(i);
        Vector bags = safe.getBags();
        int nbags = bags.size();
        for (int j = 0; j < nbags; j++)
          {
            PKCS12Bag bag = (PKCS12Bag) bags.elementAt(j);
            if (bag instanceof PKCS12ShroudedKeyBag)
              {
                return ( (PKCS12ShroudedKeyBag) bag).getPKCS8();
              }
          }
      }

    return null;
  }

  /**
   * Reset the content of this object.
   */
  public void input(ASN1Sequence contentInfos)
      throws IOException
  {
    super.input(contentInfos);
    // Cleared first because orderCertificateChain returns early while a chain is cached, which
    // would keep the old content's order.
    orderedCertChain = null;
    orderCertificateChain();
  }

  /**
   * Orders the certificates stored in this object from the bottom of
   * the certification path to the top, if possible.
   */
  private void orderCertificateChain()
      throws IOException
  {
    if (orderedCertChain != null)
      {
        return;
      }

    Hashtable issuerMap = new Hashtable(); // issuer -> cert
    Hashtable subjectMap = new Hashtable(); // subject -> cert
    int nCerts = 0;
    Vector orderedCerts = new Vector();
    Hashtable orderedCertTbl = new Hashtable();
    Vector authSafes = getAuthSafes();
    int nSafes = authSafes.size();
    for (int i = 0; i < nSafes; i++)
      {
        PKCS12Safe safe = (PKCS12Safe) authSafes.elementAt(i);
        Vector bags = safe.getBags();
        int nBags = bags.size();
        for (int j = 0; j < nBags; j++)
          {
            PKCS12Bag bag = (PKCS12Bag) bags.elementAt(j);
            // Self-signed certificates (issuer equals subject) start the chain; all others are
            // indexed by issuer and by subject, and a repeated issuer or subject is rejected since
            // it would make the links ambiguous.
            if (bag instanceof PKCS12CertBag)
              {
                X509 cert = ( (PKCS12CertBag) bag).getCert();
                if (cert.getIssuer().equals(cert.getSubject()))
                  {
                    orderedCerts.addElement(cert); // self-signed
                    orderedCertTbl.put(cert, cert);
                  }
                else
                  {
                    if (issuerMap.put(cert.getIssuer(), cert) != null)
                      {
                        throw new IOException
                            ("Multiple certificates with same issuer");
                      }
                    if (subjectMap.put(cert.getSubject(), cert) != null)
                      {
                        throw new IOException
                            ("Multiple certificates with same subject");
                      }
                  }
                // Every cert bag is counted, so a certificate the walk below never reaches is
                // caught by the final size check.
                nCerts++;
              }
          }
      }
    // With no self-signed certificate, whichever cert Hashtable enumeration yields first becomes
    // the start; walking both ways below still recovers a linear chain from any start.
    if (orderedCerts.size() == 0 && issuerMap.size() > 0)
      {
        Enumeration e = issuerMap.keys();
        X509 cert = (X509) issuerMap.get( (X500Name)e.nextElement());
        if (cert != null)
          {
            orderedCerts.addElement(cert);
            orderedCertTbl.put(cert, cert);
          }
      }
    else if (orderedCerts.size() > 1)
      {
        throw new IOException("Certificate chain contains more than 1 " +
                              "self-signed cert");
      }
    if (orderedCerts.size() == 1)
      {
        X509 cert = (X509) orderedCerts.elementAt(0);
        // next is the cert whose subject is this one's issuer (up the chain), previous is one
        // issued by this one (down); ups are appended and downs inserted at the front. Example: A
        // issued by B, B by self-signed C gives start [C], then B and A in front, result [A, B,
        // C].
        X509 next = (X509) subjectMap.get(cert.getIssuer());
        X509 previous = (X509) issuerMap.get(cert.getSubject());
        for (; next != null; next = (X509) subjectMap.get(next.getIssuer()))
          {
            // orderedCertTbl holds every placed certificate, so placing one twice means the links
            // loop.
            if (orderedCertTbl.put(next, next) != null)
              {
                throw new IOException("Certificate chain contains a cycle");
              }
            orderedCerts.addElement(next);
          }
        for (; previous != null;
             previous = (X509) issuerMap.get(previous.getSubject()))
          {
            if (orderedCertTbl.put(previous, previous) != null)
              {
                throw new IOException("Certificate chain contains a cycle");
              }
            orderedCerts.insertElementAt(previous, 0);
          }
        // A certificate outside the single linked chain, such as a second branch, leaves the count
        // short.
        if (orderedCerts.size() != nCerts)
          {
            throw new IOException("Certificate chain cannot be ordered");
          }
      }
    orderedCertChain = orderedCerts;
  }
}
