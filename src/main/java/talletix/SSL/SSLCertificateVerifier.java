package talletix.SSL;

import talletix.AuthenticationException;
import talletix.X509;

/**
 * This is the default manner in which to verify a certificate.
 */
public class SSLCertificateVerifier
{
  /**
   * Result codes of verifyCertificate; SSLCertificate.verify maps each failure to its own alert.
   */
  public static final int OK = 0;
  public static final int BAD = 1;
  public static final int UNSUPPORTED = 2;
  public static final int REVOKED = 3;
  public static final int EXPIRED = 4;
  public static final int UNKNOWN_ERROR = 5;

  private boolean requireKnownCA;

  /**
   * Public constructor of SSLCertificateVerifier
   */
  public SSLCertificateVerifier() {
    this(true);
  }

  /**
   * Public constructor of SSLCertificateVerifier
   *
   * @param requireKnownCA Whether to verify that the certificate has been
   * signed by a well-known certificate authority
   */
  public SSLCertificateVerifier(boolean requireKnownCA) {
    this.requireKnownCA = requireKnownCA;
  }

  /**
   * Performs certificate verification. Called by the SSLCertificate
   * protocol message.
   *
   * @return int A value representing whether the certificate is valid
   */
  public int verifyCertificate(boolean client, SSLCertificate cert, 
			       SSLSocket socket)
  {
    // Each certificate is checked against the next one in the list as its issuer; the last gets no
    // issuer.
    for (int i = 0; i<cert.certificateList.size() ; i++) {
      X509 subjCert = (X509)cert.certificateList.elementAt(i);
      if (i != cert.certificateList.size() - 1) {
	subjCert.setIssuerCertificate
	  ((X509)cert.certificateList.elementAt(i+1));
      } else {
	subjCert.setIssuerCertificate(null);
      }
      try {
	if (!subjCert.verify()) {
	  // A failed signature check is reported as EXPIRED only when the date check also fails.
	  if (!subjCert.verifyCertDate())
	    return EXPIRED;
	  return BAD;
	}
      }
      catch (AuthenticationException error) {
	return BAD;
      }
    }
    // The root fingerprint is checked only after every link verifies, using the socket's
    // parameters.
    if (requireKnownCA && 
	!cert.rootCAvalid(socket.getParams().getRootCAFingerprints())) {
      return BAD;
    }
    else return OK;
  }
}
