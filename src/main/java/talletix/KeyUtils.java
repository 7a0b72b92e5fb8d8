/*
 * Extracts an RSA private key from a java.security.Key whose encoding is a PKCS#8 structure.
 */
package talletix;

import talletix.ASN1.ASN1OctetString;
import talletix.ASN1.ASN1Sequence;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;

public class KeyUtils
{
  public static RSAPrivateKey convertPKCS8(java.security.Key privKey)
      throws InvalidKeyException
  {
    try
      {
        ByteArrayInputStream bin = new ByteArrayInputStream(privKey.getEncoded());
        ASN1Sequence pkcs8ASN1Seq = new ASN1Sequence(bin);
        // Element 2 of the PKCS#8 sequence is the octet string wrapping the encoded RSA key, which
        // is parsed in turn; a parse IOException is rethrown as InvalidKeyException with its text.
        ASN1OctetString pkcs8OctetString = (ASN1OctetString) pkcs8ASN1Seq.elementAt(2);
        bin = new ByteArrayInputStream(pkcs8OctetString.getValue());
        return new RSAPrivateKey(bin);
      }
    catch (IOException e)
      {
        throw new InvalidKeyException(e.toString());
      }
  }
}
