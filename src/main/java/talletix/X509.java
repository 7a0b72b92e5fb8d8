package talletix;

import talletix.ASN1.ASN1BitString;
import talletix.ASN1.ASN1Header;
import talletix.ASN1.ASN1Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Date;

/**
    X.509 certificate.
    @see java.io.Serializable */
public class X509 extends Certificate implements Streamable, Serializable {

static final long serialVersionUID = -2622163534312253681L;

/** Raw byte-stream representation of the certificate. */
private byte[] contents;

/** Certificate's fingerprint. */
private byte[] fingerprint;

/** The name of the issuer. */
private X500Name issuer;

/** The certificate of the issuer. */
private transient X509 issuerCertificate;

/** "Not-before" date. */
private Date notBeforeDate;

/** "Not-after" date. */
private Date notAfterDate;


/**
    Input from a file.
    @param f File.
    @throws IOException on error. */
public X509(File f) throws IOException { try (FileInputStream in = new FileInputStream(f)) { input(in); } }


/**
    Input a certificate stream.
    @param is Input stream.
    @throws IOException on error. */
public X509(InputStream is) throws IOException { input(is); }

/**
    Input a certificate from a URL.
    @param u URL.
    @throws IOException on error. */
public X509(URL u) throws IOException { input(u.openStream()); }

/**
 * These are the stored certificate bytes, or null if writing them fails.
 */
byte[] getEncoded() {
    try {
	ByteArrayOutputStream os = new ByteArrayOutputStream();
        output(os);
	byte b[] = os.toByteArray();
	os.close();
	return b;
    } catch (IOException e) { return null; }
}

/**
    @return The certificate's fingerprint. */
public byte[] getFingerprint() { return fingerprint; }

/**
    @return The issuer's name. */
public X500Name getIssuer() { return issuer; }

/**
    @return The issuer's certificate. */
public X509 getIssuerCertificate() { return issuerCertificate; }

/**
    @return The not-after-date. */
public Date getNotAfterDate() { return notAfterDate; }

/**
    @return The not-before-date. */
public Date getNotBeforeDate() { return notBeforeDate; }

/**
    @return The holder. */
public X500Name getSubject() { return (X500Name) getHolder(); }


/**
    Input the certificate from an input stream.
    @param is Input stream.
    @throws IOException on error. */
public void input(InputStream is) throws IOException {
    ASN1Header h = new ASN1Header();
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    h.input(is); h.output(os); os.write(h.readBody(is));
    contents = os.toByteArray();
    // The fingerprint is the MD5 digest of the full encoded certificate, outer header included.
    MD5 md5 = new MD5(); md5.update(contents); md5.computeCurrent();
    fingerprint = md5.digestBits;
    ByteArrayInputStream is2 = new ByteArrayInputStream(contents);
    h.input(is2);	// Certificate structure
    h.input(is2);	// tbsCertificate structure
    // The first tbsCertificate element is either the tag-0 version or the serial number. Its body
    // is skipped in both cases. When it was the version, the serial number follows and is skipped
    // too.
    h.input(is2);	// version or serialNumber
    h.skipBody(is2);
    if (h.tag == 0) {	// version was present
	h.input(is2);
	h.skipBody(is2);	// serialNumber
    }
    h.input(is2);	// signature
    h.skipBody(is2);	// signature
    // After the issuer name, the validity sequence header is entered without skipping its body, so
    // the next header is the not-before date.
    issuer = new X500Name(); issuer.input(is2); h.input(is2);
    h.input(is2);
    notBeforeDate = ASN1Utils.inputASN1Date(h, is2);
    h.input(is2);
    notAfterDate = ASN1Utils.inputASN1Date(h, is2);
    holder = new X500Name(); ((X500Name) holder).input(is2);
    h.input(is2);	// SubjectPublicKeyInfo
    os = new ByteArrayOutputStream();
    // The public-key element is kept with its header, because the DSA key is built from those
    // complete bytes.
    h.output(os); os.write(h.readBody(is2));
    byte[] b = os.toByteArray();
    ByteArrayInputStream is3 = new ByteArrayInputStream(b);
    // These reads enter the key info, then the algorithm sequence, then reach the object ID
    // header.
    h.input(is3);
    h.input(is3);
    h.input(is3);
    int[] oid = ASN1Utils.inputASN1ObjectID(h, is3);
    // && binds tighter than ||, so either the OIW prefix followed by 12 or the XCM prefix followed
    // by 1 selects DSA.
    if (ASN1Utils.isPrefix(ASN1Utils.oiwAlgID, oid) && 
	    oid.length == ASN1Utils.oiwAlgID.length + 1 && 
	    oid[ASN1Utils.oiwAlgID.length] == 12 || 
	    ASN1Utils.isPrefix(ASN1Utils.xcmID, oid) && 
	    oid.length == ASN1Utils.xcmID.length + 1 && 
	    oid[ASN1Utils.xcmID.length] == 1) 
	key = new DSAPublicKey(os.toByteArray());
    else if (ASN1Utils.isPrefix(ASN1Utils.pkcsID, oid) && 
	    oid.length == ASN1Utils.pkcsID.length + 2 && 
	    oid[ASN1Utils.pkcsID.length] == 1 && 
	    oid[ASN1Utils.pkcsID.length + 1] == 1) {
	// For RSA, the algorithm parameters are skipped, and the next element is the bit string
	// holding the key.
	h.input(is3);
	h.skipBody(is3);
	ASN1BitString k = new ASN1BitString(is3);
	key = new RSAPublicKey(k.getValue());
    } else throw new IOException("Unknown public-key algorithm");
}


/**
    @return Length of this byte stream representation. */
public int length() { return contents.length; }


/**
    Output contents of certificate to an output stream.
    @param os The output stream.
    @throws IOException on error. */
public void output(OutputStream os) throws IOException { os.write(contents); }


/**
    Set the issuer certificate.
    @param c The certificate.
    @see X509 */
public void setIssuerCertificate(X509 c) { issuerCertificate = c; }


/**
    Set the name of the subject of this certificate.
    @param n Subject. */
public void setSubject(X500Name n) { holder = n; }


/**
    @return String representation of certificate. */
public String toString() {
    return new StringBuffer("fingerprint = ").append(
	    Utils.toHexString(fingerprint)).append(
	    ", not before = ").append(notBeforeDate).append(
	    ", not after = ").append(notAfterDate).append(", holder = ").
	    append(holder).append(", issuer = ").append(issuer).
	    append(", key = ").append(key).toString();
}


/**
    Verify the certificate.
    @throws AuthenticationException on error. */
public boolean verify() throws AuthenticationException {
    // The date is checked first. The signature is checked only when an issuer certificate has been
    // set; without one, a valid date alone marks the certificate validated.
    if (!verifyCertDate()) return false;
    if (issuerCertificate != null && !verifyCertSignature()) return false;
    validated = true;
    return true;
}


/**
    @return Whether the current date lies within the validity period. */
public boolean verifyCertDate() {
    Date d = new Date();
    // Both boundaries are inclusive: a current time equal to notBefore or notAfter passes.
    return !(d.before(notBeforeDate) || d.after(notAfterDate));
}


/**
    Verify the signature on this certificate using the signing certificate.
    @see X509
    @throws AuthenticationException on error. */
public boolean verifyCertSignature() throws AuthenticationException { 
    try {
	ByteArrayInputStream is = new ByteArrayInputStream(contents);
	ByteArrayOutputStream os = new ByteArrayOutputStream();
	ASN1Header h = new ASN1Header();
	h.input(is);	// Certificate structure
	h.input(is);	// tbsCertificate structure
	// The signed data is the tbsCertificate element including its header.
	h.output(os); os.write(h.readBody(is));
	byte[] b = os.toByteArray();
	// Skips the signature algorithm; the next element is the signature bit string.
	h.input(is);
	h.skipBody(is);
	ASN1BitString bs = new ASN1BitString(is);
	// The issuer's key checks the signature, so issuerCertificate must be set; verify() only calls
	// this when it is.
	return issuerCertificate.verifySignature(b, bs.getValue());
    } catch (IOException e) { throw new AuthenticationException(e.toString()); }
}

/**
    Verify the actual signature.
    @param m The message whose signature was used.
    @param s The actual signature.
    @see X509
    @throws AuthenticationException on error. */
public boolean verifySignature(byte[] m, byte[] s) 
	throws AuthenticationException {
    try {
	// The algorithm is chosen by this certificate's own key, since this method is called on the
	// signing certificate.
	if (key.getAlgorithm().equals("RSA")) 
	    return (new RSAMDSignature(this, s, m)).verify();
	else if (key.getAlgorithm().equals("DSA")) 
	    return (new DSA(this, s, m)).verify();
	else 
	    throw new AuthenticationException("Unknown signature algorithm");
    } catch (CipherException e) { throw new AuthenticationException(e.toString()); }
}

}
