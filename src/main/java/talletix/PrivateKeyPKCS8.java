/*
 * Holds a private key together with a PKCS5 object that carries the password, salt, iteration
 * count and mode. Reading parses a sequence of an algorithm identifier and encrypted octets,
 * decrypts the octets with the password and rebuilds an RSA or DSA key from the decrypted
 * sequence. Writing does the reverse and caches the encoding in contents, which every setter
 * clears so the next output re-encrypts. The password must be set before input or output, since
 * decrypt and encrypt both use it.
 */
package talletix;

import talletix.ASN1.ASN1Integer;
import talletix.ASN1.ASN1Null;
import talletix.ASN1.ASN1Object;
import talletix.ASN1.ASN1ObjectID;
import talletix.ASN1.ASN1OctetString;
import talletix.ASN1.ASN1Sequence;
import talletix.ASN1.ASN1Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * A private-key container that can be encrypted via a PKCS8
 * PrivateKeyInfo using the PKCS5 password-based method.
 **/
public class PrivateKeyPKCS8 implements ASN1Object, Serializable
{
  /**
   * These mirror the PKCS5 values so they can be passed straight through; the two RC2 modes have
   * no alias here, but setMode still accepts them.
   */
  public static final int NONE		= PKCS5.NONE;
  public static final int MD2_DES	= PKCS5.MD2_DES;
  public static final int MD5_DES	= PKCS5.MD5_DES;
  public static final int SHA_128RC4	= PKCS5.SHA_128RC4;
  public static final int SHA_40RC4	= PKCS5.SHA_40RC4;
  public static final int SHA_3DES	= PKCS5.SHA_3DES;
  public static final int SHA_2DES	= PKCS5.SHA_2DES;
  static final long serialVersionUID = 6849264815744792288L;

  private PKCS5 pkcs5;
  private PrivateKey key;

  /**
   * Cached result of outputASN1; null means it must be rebuilt.
   */
  private ASN1Sequence contents;

  /**
   * Creates a PrivateKeyPKCS8 object with its internal key set to
   * null.
   **/
  public PrivateKeyPKCS8 ()
  {
    pkcs5 = new PKCS5 ();
  }
  
  /**
   * Mode constructors get a PKCS5 with a random salt from the given or default source and count
   * 100, but no password, so setPassword must be called before output.
   */
  public PrivateKeyPKCS8 (int mode)
  {
    this (mode, RandomBitsSource.getDefault ());
  }
  
  public PrivateKeyPKCS8 (int mode, RandomBitsSource rbs)
  {
    pkcs5 = new PKCS5 (mode, rbs);
  }
  
  public PrivateKeyPKCS8 (PrivateKey key)
  {
    this (key, RandomBitsSource.getDefault ());
  }
  
  public PrivateKeyPKCS8 (PrivateKey key, int mode)
  {
    this (key, mode, RandomBitsSource.getDefault ());
  }
  
  public PrivateKeyPKCS8 (PrivateKey key, int mode, RandomBitsSource rbs)
  {
    this (mode, rbs);
    this.key = key;
  }
  
  /**
   * A key given without a mode gets SHA_3DES, unlike the no-argument constructor, whose PKCS5 uses
   * MD5_DES and has no salt.
   */
  public PrivateKeyPKCS8 (PrivateKey key, RandomBitsSource rbs)
  {
    this (key, SHA_3DES, rbs);
  }
  
  public PrivateKeyPKCS8 (String password, File file)
    throws IOException, FileNotFoundException
  {
    pkcs5 = new PKCS5 ();
    pkcs5.setPassword (password);
    // The password is set first because input decrypts at once; try-with-resources closes the file
    // even if parsing fails.
    try (FileInputStream in = new FileInputStream (file)) { input (in); }
  }
  
  public PrivateKeyPKCS8 (String password, InputStream is)
    throws IOException
  {
    pkcs5 = new PKCS5 ();
    pkcs5.setPassword (password);
    input (is);
  }
  
  /**
   * Gets a reference to the private key object
   **/
  public PrivateKey getKey ()
  {
    return key;
  }
  
  /**
   * Gets the encryption mode associated with this object's key.
   **/
  public int getMode ()
  {
    return pkcs5.getMode ();
  }

  //
  // private input method
  //
  
  private void input (ASN1Sequence seq)
    throws IOException
  {
    try
    {
      ASN1Sequence seq2 = (ASN1Sequence)seq.elementAt (0);
      // inputAlgID sets the mode from the identifier's object ID and reads salt and count from its
      // parameters.
      pkcs5.inputAlgID (seq2);
      ASN1OctetString os = (ASN1OctetString)seq.elementAt (1);
      byte[] encryptedPrivateKey = null;
      try
      {
	// Decryption also strips the padding, so a wrong password can surface here as a padding error
	// or later as a malformed sequence.
	encryptedPrivateKey = pkcs5.decrypt (os.getValue ());
      }
      catch (CipherException e)
      {
	throw new IOException (e.toString ());
      }
      seq2 = new ASN1Sequence (new ByteArrayInputStream
			       (encryptedPrivateKey));
      // The decrypted sequence's second element is an algorithm identifier whose object ID selects
      // RSA or DSA.
      ASN1Sequence seq3 = (ASN1Sequence)seq2.elementAt (1);
      ASN1ObjectID algorithmID = (ASN1ObjectID)seq3.elementAt (0);
      byte[] octets = null;
      if (algorithmID.equals (ASN1Utils.pkcsID, 1, 1)) // RSA key
      {
	// The RSA key body is the octet string's value, or the full encoding of element 2 when it has
	// another ASN.1 type.
	if (seq2.elementAt (2) instanceof ASN1OctetString)
	{
	  octets =
	    ((ASN1OctetString)seq2.elementAt (2)).getValue();
	}
	else
	{
	  octets = Utils.toBytes (seq2.elementAt (2));
	}
	key = new RSAPrivateKey (new ByteArrayInputStream (octets));
      }
      else if (algorithmID.equals (ASN1Utils.oiwAlgID, 12) ||
	       algorithmID.equals (ASN1Utils.xcmID, 1))
      {
	// For DSA, the whole decrypted sequence is re-encoded and passed on.
	key = new DSAPrivateKey (Utils.toBytes (seq2));
      }
      else
      {
	throw new IOException ("Unsupported private key algorithm " +
			       algorithmID);
      }
    }
    catch (ClassCastException e)
    {
      throw new IOException (e.toString ());
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      throw new IOException (e.toString ());
    }
  }

  /**
   * Reads fields directly into this object.
   * @see ASN1Object#input
   **/
 public void input (InputStream is)
    throws IOException
  {
    ASN1Sequence seq = new ASN1Sequence (is);
    input (seq);
  }
  
  /**
   * Encodes and encrypts when nothing is cached; an unsupported key algorithm surfaces as
   * IllegalStateException.
   */
  public int length ()
  {
    try
    {
      return outputASN1 ().length ();
    }
    catch (IOException e)
    {
      throw new IllegalStateException (e.toString ());
    }
  }

  public void output (OutputStream os)
    throws IOException
  {
    outputASN1 ().output (os);
  }
  
  private ASN1Sequence outputASN1 ()
    throws IOException
  {
    if (contents != null)
    {
      return contents;
    }
    contents = new ASN1Sequence ();
    ASN1Sequence algSeq = pkcs5.outputAlgIDASN1 ();
    contents.addElement (algSeq);
    ASN1Sequence seq = null;
    // A null key fails here with a NullPointerException. DSA encodings are encrypted as they are;
    // RSA encodings are wrapped with version 0 and the same RSA object ID that input recognises.
    if (key.getAlgorithm ().equals ("DSA"))
    {
      byte[] bytes = key.getEncoded ();
      seq = new ASN1Sequence (new ByteArrayInputStream (bytes));
    }
    else if (key.getAlgorithm ().equals ("RSA"))
    {
      seq = new ASN1Sequence ();
      seq.addElement (new ASN1Integer (0L));
      algSeq = new ASN1Sequence ();
      algSeq.addElement (new ASN1ObjectID (ASN1Utils.pkcsID, 1, 1));
      algSeq.addElement (new ASN1Null ());
      seq.addElement (algSeq);
      ASN1OctetString os = new ASN1OctetString (key.getEncoded ());
      seq.addElement (os);
    }
    else
    {
      throw new IOException ("Unsupported private key algorithm " +
			     key.getAlgorithm ());
    }
    // Encryption pads with the current password's key; the ciphertext follows the algorithm
    // identifier as an octet string.
    byte[] bytes = pkcs5.encrypt (Utils.toBytes (seq));
    contents.addElement (new ASN1OctetString (bytes));
    return contents;
  }
  
  /**
   * Sets the iteration count to be used in the current algorithm.
   **/
  public void setCount (int count)
  {
    pkcs5.setCount (count);
    // This class caches its own encoding apart from PKCS5's, so both must be cleared.
    contents = null;
  }

  public void setKey (PrivateKey key)
  {
    this.key = key;
    contents = null;
  }
  
  public void setMode (int mode)
  {
    pkcs5.setMode (mode);
    contents = null;
  }
  
  public void setPassword (String password)
  {
    pkcs5.setPassword (password);
    contents = null;
  }
  
  public void setSalt (byte[] salt)
  {
    pkcs5.setSalt (salt);
    contents = null;
  }

  public String toString ()
  {
    return "pkcs5 = {" + pkcs5 + "}, key = {" + key + "}";
  }
  
}
