package talletix;

import talletix.ASN1.ASN1Integer;
import talletix.ASN1.ASN1Object;
import talletix.ASN1.ASN1ObjectID;
import talletix.ASN1.ASN1OctetString;
import talletix.ASN1.ASN1Sequence;
import talletix.ASN1.ASN1Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigInteger;

/**
 * Password-Based Encryption (PKCS5). Currently supports PKCS5
 * MD5/MD2-based DES and PKCS12 SHA-based RC4, DES_EDE and RC2 methods.
 *
 * @see SymmetricKey
 **/
public class PKCS5 extends Padding implements ASN1Object, Serializable
{
  static final long serialVersionUID = 8899665487234284534L;

  /**
   * These values must stay consecutive from NONE = -2, because modeString indexes its name table
   * with mode + 2.
   */
  public static final int NONE		= -2;
  public static final int MD2_DES	= -1;
  public static final int MD5_DES	=  0;
  public static final int SHA_128RC4	=  1;
  public static final int SHA_40RC4	=  2;
  public static final int SHA_3DES	=  3;
  public static final int SHA_2DES	=  4;
  public static final int SHA_128RC2	=  5;
  public static final int SHA_40RC2	=  6;
  /**
   * Transient, so a deserialized object has no password until setPassword is called again.
   */
  private transient String passwd;
  private byte[] salt;
  private int count;
  private int mode;

  private ASN1Object contents;

  /**
   * Creates an uninitialized PKCS5 object, using the MD5_DES algorithm
   **/
  public PKCS5 ()
  {
    this (MD5_DES);
  }

  /**
   * Creates an uninitialized PKCS5 object, using the <code>mode</code>
   * algorithm
   **/
  public PKCS5 (int mode)
  {
    // The default count is 100. Salt and password stay unset until a setter or input supplies
    // them.
    setMode (mode);
    setCount (100);
    // no password
    // no salt
  }

  /**
   * Creates a PKCS5 object using the <code>mode</code> algorithm,
   * with a random salt taken from <code>rbs</code>
   **/
  public PKCS5 (int mode, int count, RandomBitsSource rbs)
  {
    setMode (mode);
    setCount (count);
    int saltSize = 0;
    // Only modes accepted by setMode reach this switch. The PKCS5 DES and RC2 modes get 8 salt
    // bytes; the other SHA modes get 20.
    switch (this.mode)
    {
    case MD2_DES:
    case MD5_DES:
      saltSize = 8;
      break;
    case SHA_128RC4:
    case SHA_40RC4:
    case SHA_3DES:
    case SHA_2DES:
      saltSize = 20;
      break;
    case SHA_40RC2:
    case SHA_128RC2:
      saltSize = 8;
    }
    byte[] asalt = new byte[saltSize];
    rbs.randomBytes (asalt);
    setSalt (asalt);
    // no password
  }

  /**
   * Creates a PKCS5 object using the <code>mode</code> algorithm
   * with iteration count 100 and a random salt
   **/
  public PKCS5 (int mode, RandomBitsSource rbs)
  {
    this (mode, 100, rbs);
  }

  /**
   * Creates an initialized PKCS5 object, using the MD5_DES algorithm
   **/
  public PKCS5 (byte[] passwd, byte[] salt, int count)
  {
    this (passwd, salt, count, MD5_DES);
  }

  /**
   * Creates an initialized PKCS5 object, using the <code>mode</code>
   * algorithm.
   **/
  public PKCS5 (byte[] passwd, byte[] salt, int count, int mode)
  {
    setPassword (passwd);
    setSalt (salt);
    setCount (count);
    setMode (mode);
  }

  /**
   * Returns the algorithm name.
   **/
  public String algName ()
  {
    return "PKCS5";
  }

  /**
   * Decrypts <code>data</code> using the current password and salt,
   * the number of hash iterations specified by <code>count</code>,
   * and the current mode.
   *
   * @return The decrypted data, without padding
   *
   * @throws CipherException if the padding is illegal
   *
   * @see #encrypt
   **/
  public byte[] decrypt (byte[] data)
    throws CipherException
  {
    switch (mode)
    {
    case MD2_DES:
    case MD5_DES:
      return decryptPKCS5 (data);
    default:
      return decryptPKCS12 (data);
    }
  }

  private byte[] decryptPKCS12 (byte[] data)
    throws CipherException
  {
    //
    // identify algorithm and derivation method (hash 1 = SHA)
    //
    int keylen = 0;
    int ivlen = 0;
    int hash = 0;
    // Key and IV byte lengths per mode. For example, SHA_40RC2 derives a 5-byte key and an 8-byte
    // IV. The RC4 modes take no IV.
    switch (mode)
    {
    case SHA_128RC4:
      keylen = 16; ivlen = 0; hash = 1; break;
    case SHA_2DES:
      keylen = 16; ivlen = 8; hash = 1; break;
    case SHA_3DES:
      keylen = 24; ivlen = 8; hash = 1; break;
    case SHA_40RC4:
      keylen = 5; ivlen = 0; hash = 1; break;
    case SHA_40RC2:
      keylen = 5; ivlen = 8; hash = 1; break;
    case SHA_128RC2:
      keylen = 16; ivlen = 8; hash = 1; break;
    }
    //
    // derive key and IV
    //
    byte[] key = pkcs12PseudoRandomBytes
      ((byte)1, keylen, hash, passwd, salt, count);
    byte[] iv = null;
    // With ivlen 0, iv stays null, so it is only handed to ciphers that are CBC.
    if (ivlen != 0)
    {
      iv = pkcs12PseudoRandomBytes
	((byte)2, ivlen, hash, passwd, salt, count);
    }
    //
    // create cipher (1 = CBC)
    //
    SymmetricCipher sc = null;
    switch (mode)
    {
    case SHA_128RC4:
    case SHA_40RC4:
      sc = new Arcfour ();
      break;
    case SHA_3DES:
      sc = new DES_EDE (1);
      break;
    case SHA_2DES:
      {
	// The 16-byte derived key is widened to three DES keys as K1,K2,K1: bytes 0-15 followed by
	// bytes 0-7 again.
	byte[] key2 = new byte[24];
	System.arraycopy (key, 0, key2, 0, 16);
	System.arraycopy (key, 0, key2, 16, 8);
	key = key2;
	sc = new DES_EDE (1);
      }
      break;
    case SHA_40RC2:
    case SHA_128RC2:
      // The effective key length in bits follows the derived key: 5 bytes gives 40 bits and 16
      // bytes gives 128.
      sc = new RC2 ();
      ((RC2)sc).setEffectiveKeyLength (key.length * 8);
      break;
    default:
      // should never happen
      throw new IllegalStateException ("Unknown PKCS5 mode");
    }
    //
    // do decryption
    //
    sc.setKey (new SymmetricKey (key));
    if (sc instanceof CBC)
    {
      ((CBC)sc).setIV (iv);
    }
    // This object's pad/unpad supply the block padding for the cipher.
    sc.setPadding (this);
    return sc.decrypt (data, true);
  }

  private byte[] decryptPKCS5 (byte[] data)
    throws CipherException
  {
    MessageDigest md = null;
    switch (mode)
    {
    case MD5_DES: md = new MD5 (); break;
    default: md = new MD2 (); break;
    }
    // The first hash covers password and salt. The loop then re-hashes the digest count-1 times,
    // so count hashes are done in all. A count of 1 or less means a single hash.
    md.updateASCII (passwd);
    md.update (salt);
    md.computeCurrent ();
    byte[] digest = md.digestBits;
    for (int i = 0; i < count-1; i++)
    {
      md.init ();
      md.update (digest);
      md.computeCurrent ();
      digest = md.digestBits;
    }
    // The 16-byte MD5/MD2 digest is split: bytes 0-7 form the DES key and bytes 8-15 the IV.
    byte[] key = new byte[8];
    byte[] iv = new byte[8];
    System.arraycopy (digest, 0, key, 0, key.length);
    System.arraycopy (digest, key.length, iv, 0, iv.length);
    DES des = new DES (1);
    des.setIV (iv);
    des.setKey (new SymmetricKey (key));
    des.setPadding (this);
    return des.decrypt (data, true);
  }

  /**
   * Encrypts <code>data</code> using the current password, salt,
   * iteration count and mode.
   **/
  public byte[] encrypt (byte[] data)
  {
    switch (mode)
    {
    case MD2_DES:
    case MD5_DES:
      return encryptPKCS5 (data);
    default:
      return encryptPKCS12 (data);
    }
  }

  private byte[] encryptPKCS12 (byte[] data)
  {
    //
    // identify algorithm and derivation method (hash 1 = SHA)
    //
    int keylen = 0;
    int ivlen = 0;
    int hash = 0;
    switch (mode)
    {
    case SHA_128RC4:
      keylen = 16; ivlen = 0; hash = 1; break;
    case SHA_2DES:
      keylen = 16; ivlen = 8; hash = 1; break;
    case SHA_3DES:
      keylen = 24; ivlen = 8; hash = 1; break;
    case SHA_40RC4:
      keylen = 5; ivlen = 0; hash = 1; break;
    case SHA_40RC2:
      keylen = 5; ivlen = 8; hash = 1; break;
    case SHA_128RC2:
      keylen = 16; ivlen = 8; hash = 1; break;
    }
    //
    // derive key and IV
    //
    byte[] key = pkcs12PseudoRandomBytes
      ((byte)1, keylen, hash, passwd, salt, count);
    byte[] iv = null;
    if (ivlen != 0)
    {
      iv = pkcs12PseudoRandomBytes
	((byte)2, ivlen, hash, passwd, salt, count);
    }
    //
    // create cipher (1 = CBC)
    //
    SymmetricCipher sc = null;
    try
    {
      switch (mode)
      {
      case SHA_128RC4:
      case SHA_40RC4:
	sc = new Arcfour ();
	break;
      case SHA_3DES:
	sc = new DES_EDE (1);
	break;
      case SHA_2DES:
	{
	  byte[] key2 = new byte[24];
	  System.arraycopy (key, 0, key2, 0, 16);
	  System.arraycopy (key, 0, key2, 16, 8);
	  key = key2;
	  sc = new DES_EDE (1);
	}
	break;
      case SHA_40RC2:
      case SHA_128RC2:
	sc = new RC2 ();
	break;
      }
      //
      // do encryption
      //
      sc.setKey (new SymmetricKey (key));
      if (sc instanceof CBC)
      {
	((CBC)sc).setIV (iv);
      }
      sc.setPadding (this);
      return sc.encrypt (data, true);
    }
    catch (CipherException e)
    {
      // should never happen
      throw new IllegalStateException (e.toString ());
    }
  }

  private byte[] encryptPKCS5 (byte[] data)
  {
    MessageDigest md = null;
    switch (mode)
    {
    case MD5_DES: md = new MD5 (); break;
    default: md = new MD2 (); break;
    }
    // Only 16 digest bytes are kept, which is enough for the 8-byte key plus the 8-byte IV.
    byte[] digest = new byte[16];
    md.updateASCII (passwd);
    md.update (salt);
    md.computeCurrent ();
    System.arraycopy (md.digestBits, 0, digest, 0, digest.length);
    for (int i = 0; i < count-1; i++)
    {
      md.init ();
      md.update (digest);
      md.computeCurrent ();
      System.arraycopy (md.digestBits, 0, digest, 0, digest.length);
    }
    byte[] key = new byte[8];
    byte[] iv = new byte[8];
    System.arraycopy (digest, 0, key, 0, key.length);
    System.arraycopy (digest, key.length, iv, 0, iv.length);
    try
    {
      DES des = new DES (1);
      des.setIV (iv);
      des.setKey (new SymmetricKey (key));
      des.setPadding (this);
      return des.encrypt (data, true);
    }
    catch (CipherException e)
    {
      // should never happen
      throw new IllegalStateException (e.toString ());
    }
  }

  /**
   * Returns the length of the encrypted data for <code>datalen</code>
   * bytes of input.
   **/
  public int encryptedLength (int datalen)
  {
    int blksize = 0;
    switch (mode)
    {
    case MD2_DES:
    case MD5_DES:
    case SHA_3DES:
    case SHA_2DES:
    case SHA_40RC2:
    case SHA_128RC2:
      blksize = 8;
      break;
    case SHA_40RC4:
    case SHA_128RC4:
      blksize = 1;
      break;
    }
    // Block modes always add 1 to 8 padding bytes: 13 gives 16, and 16 gives 24. RC4 output has
    // the same length as its input.
    return blksize == 1 ? datalen : (datalen + blksize - datalen % blksize);
  }

  /**
   * Returns the iteration count.
   **/
  public int getCount ()
  {
    return count;
  }

  /**
   * Gets the current mode as an integer.
   **/
  public int getMode ()
  {
    return mode;
  }

  /**
   * Gets the current mode as an ASN.1 object ID.
   **/
  public ASN1ObjectID getModeID ()
  {
    // This mapping must stay the reverse of setMode(ASN1ObjectID).
    switch (mode)
    {
    case MD2_DES: return new ASN1ObjectID (ASN1Utils.pkcsID, 5, 1);
    case MD5_DES: return new ASN1ObjectID (ASN1Utils.pkcsID, 5, 3);
    case SHA_128RC4: return new ASN1ObjectID (ASN1Utils.pkcsID, 12, 1, 1);
    case SHA_40RC4: return new ASN1ObjectID (ASN1Utils.pkcsID, 12, 1, 2);
    case SHA_3DES:  return new ASN1ObjectID (ASN1Utils.pkcsID, 12, 1, 3);
    case SHA_2DES:  return new ASN1ObjectID (ASN1Utils.pkcsID, 12, 1, 4);
    case SHA_128RC2: return new ASN1ObjectID (ASN1Utils.pkcsID, 12, 1, 5);
    case SHA_40RC2: return new ASN1ObjectID (ASN1Utils.pkcsID, 12, 1, 6);
    }
    return null;
  }

  /**
   * Gets the current password.
   **/
  public String getPassword ()
  {
    return passwd;
  }
  
  /**
   * Gets the current salt.
   **/
  public byte[] getSalt ()
  {
    return salt;
  }
  
  /**
   * Implements {@link ASN1Object#input}
   **/
  public void input (ASN1Sequence seq)
    throws IOException
  {
    // Keeping the parsed sequence lets outputASN1 re-emit exactly what was read.
    contents = seq;
    try
    {
      ASN1Sequence seq2 = (ASN1Sequence)contents;
      //
      // salt
      //
      salt = ((ASN1OctetString)seq2.elementAt (0)).getValue ();
      // The iteration count is optional and defaults to 1. outputASN1 relies on this default when
      // it omits the count.
      if (seq2.elements ().size () > 1)
      {
	//
	// iteration count
	//
	count = ((ASN1Integer)seq2.elementAt (1)).getValue ().intValue ();
      }
      else
      {
	//
	// default
	//
	count = 1;
      }
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      // A missing or mistyped element surfaces as IOException rather than a runtime exception.
      throw new IOException (e.toString ());
    }
    catch (ClassCastException e)
    {
      throw new IOException (e.toString ());
    }
  }
  
  /**
   * Implements {@link ASN1Object#input}
   **/
  public void input (InputStream is)
    throws IOException
  {
    ASN1Sequence seq = new ASN1Sequence (is);
    input (seq);
  }

   /**
   * Reads fields directly into this object.
   * @param algseq is a sequence having an algorithm's ASN.1 object ID and
   * values.
   * @see ASN1Object#input
   **/
 public void inputAlgID (ASN1Sequence algseq)
    throws IOException
  {
    try
    {
      setMode ((ASN1ObjectID)algseq.elementAt (0));
      ASN1Sequence seq = (ASN1Sequence)algseq.elementAt (1);
      input (seq);
    }
    catch (Exception e)
    {
      throw new IOException (e.toString ());
    }
  }
  
  /**
   * Implements {@link ASN1Object#length}
   **/
  public int length  ()
  {
    return outputASN1 ().length ();
  }
  
  public static String modeString (int mode)
  {
    String[] modes = new String[]
    {
      "NONE",
      "MD2_DES",
      "MD5_DES",
      "SHA_128RC4",
      "SHA_40RC4",
      "SHA_3DES",
      "SHA_2DES",
      "SHA_128RC2",
      "SHA_40RC2"
    };
    // A mode outside -2..6 indexes past the table.
    return modes[mode+2];
  }
  
  /**
   * Implements {@link ASN1Object#output}
   **/
  public void output (OutputStream os)
    throws IOException
  {
    outputASN1 ().output (os);
  }
  
  /**
   * Returns the ASN.1 parameters (salt and iteration count) of this object.
   **/
  public ASN1Object outputASN1 ()
  {
    // The cached encoding is cleared by setCount, setMode and setSalt, so it reflects the current
    // parameters.
    if (contents != null)
    {
      return contents;
    }
    switch (mode)
    {
    case MD2_DES:
    case MD5_DES:
      {
	ASN1Sequence seq = new ASN1Sequence ();
	seq.addElement (new ASN1OctetString (salt));
	seq.addElement (new ASN1Integer (count));
	contents = seq;
      }
      break;
    default:
      {
	ASN1Sequence seq = new ASN1Sequence ();
	seq.addElement (new ASN1OctetString (salt));
	// A count of 1 is left out, matching the default applied by input.
	if (count != 1)
	{
	  seq.addElement (new ASN1Integer (count));
	}
	contents = seq;
      }
    }
    return contents;
  }

  /**
   * Returns an ASN.1 Sequence containing mode and value ASN.1 objects for
   * the current object.
   **/
  public ASN1Sequence outputAlgIDASN1 ()
  {
    ASN1Sequence algseq = new ASN1Sequence ();
    algseq.addElement (getModeID ());
    algseq.addElement (outputASN1 ());
    return algseq;
  }

  /**
   * Implements {@link Padding#pad}
   **/
  public byte[] pad (byte[] data, int blocksize)
    throws CipherException
  {
    // The pad length is stored in each pad byte, so it has to fit in one unsigned byte.
    if (blocksize < 0 || blocksize > 0xff)
    {
      throw new CipherException ("Block size has to be between 0 and 255");
    }
    // 1 to blocksize bytes are added, and always a full block when data is already aligned. With
    // 13 bytes and blocksize 8, three bytes of value 3 are added.
    byte[] padstr = new byte[blocksize - data.length % blocksize];
    Utils.setArray (padstr, (byte)padstr.length);
    byte[] temp = new byte[data.length + padstr.length];
    System.arraycopy (data, 0, temp, 0, data.length);
    System.arraycopy (padstr, 0, temp, data.length, padstr.length);
    return temp;
  }
  
  /**
   * Generates pseudo-random bytes according to PKCS12 appendix B.
   *
   * @param idByte is 1 to generate a key, 2 to generate an IV and 3 to
   * generate a MAC key.
   * @param outLength is the length of data to generate.
   * @param hashType is the hash algorithm to use (1 = SHA, 5 = MD5).
   * @param password is the password string.
   * @param salt is the pseudo-random salt value to use.
   * @param iterations is the iteration count.
   **/
  public static byte[] pkcs12PseudoRandomBytes
    (byte idByte, int outLength, int hashType, String password,
     byte[] salt, int iterations)
  {
    MessageDigest md = null;
    int hashLength = 0;
    int blkLength = 0;
    // Both supported hashes use 64-byte blocks. SHA gives 20-byte digests and MD5 gives 16.
    switch (hashType)
    {
    case 1:
      md = new SHA ();
      hashLength = 20;
      blkLength = 64;
      break;
    case 5:
      md = new MD5 ();
      hashLength = 16;
      blkLength = 64;
      break;
    }
    byte[] A = new byte[hashLength];
    //
    // Step 2/3: expand password string as unicode and add trailing 0
    //
    byte[] bytePasswd = Utils.unicodeToBytes (password);
    byte[] unicodePasswd = new byte[bytePasswd.length + 2];
    System.arraycopy (bytePasswd, 0, unicodePasswd, 0, bytePasswd.length);
    unicodePasswd[unicodePasswd.length-2] = 0;
    unicodePasswd[unicodePasswd.length-1] = 0;
    //
    // message lengths
    //
    int plen = unicodePasswd.length;
    int slen = salt.length;
    //
    // Step 1: create diversifier
    //
    byte[] diversifier = new byte[blkLength];
    // All blkLength bytes hold idByte, so the key, IV and MAC-key derivations diverge from the
    // first hash.
    Utils.setArray (diversifier, idByte);
    //
    // Step 4: extend salt and password so that they are multiple
    // of blkLength
    //
    int saltLength = (slen == 0 ? 0 : ((slen - 1) / blkLength + 1)*blkLength);
    // Salt and password are each rounded up to a whole number of blocks. A 20-byte salt fills 64
    // bytes, and an empty salt adds nothing.
    byte[] mergedSaltPassword = new byte[saltLength +
      (plen == 0 ? 0 : ((plen - 1) / blkLength + 1)*blkLength)];
    int offset = 0;
    // The salt is repeated and the last copy cut short: 20+20+20+4 bytes.
    for (offset = 0; offset < saltLength; offset += slen)
    {
      System.arraycopy (salt, 0, mergedSaltPassword, offset,
			Math.min (saltLength - offset, slen));
    }
    for (offset = saltLength; offset < mergedSaltPassword.length;
	 offset += plen)
    {
      System.arraycopy (unicodePasswd, 0, mergedSaltPassword, offset,
			Math.min (mergedSaltPassword.length - offset, plen));
    }
    //
    // Step 6: main expansion loop
    //
    byte[] resultData = new byte[outLength];
    // m aliases mergedSaltPassword, so the step 6d updates carry over into the next pass.
    byte[] m = mergedSaltPassword;
    // Each pass yields one digest of output. With SHA, 24 bytes need two passes, and the second
    // contributes only 4 bytes.
    for (offset = 0; offset < outLength; offset += hashLength)
    {
      //
      // Step 6a
      //
      md.init ();
      md.update (diversifier);
      md.update (m);
      md.computeCurrent ();
      System.arraycopy (md.digestBits, 0, A, 0, hashLength);
      //
      // Step 6b
      //
      for (int i = 0; i < iterations - 1; i++)
      {
	md.init ();
	md.update (A);
	md.computeCurrent ();
	System.arraycopy (md.digestBits, 0, A, 0, hashLength);
      }
      //
      // Step 6c: set B to the last digest data, tiled up to blkLength bytes
      //
      byte[] B = new byte[blkLength];
      // For SHA, B is digest + digest + digest + first 4 bytes.
      for (int i = 0; i < blkLength; i += hashLength)
      {
	System.arraycopy (md.digestBits, 0, B, i, Math.min (blkLength - i,
	      hashLength));
      }
      // The unsigned constructor keeps a leading byte of 0x80 or above from making B negative.
      BigInteger Bn = new BigInteger (1, B);
      BigInteger Bnp1 = Bn.add (BigInteger.valueOf (1)); 
      BigInteger mask = BigInteger.valueOf (1).shiftLeft (blkLength * 8).
	subtract (BigInteger.valueOf (1));
      //
      // Step 6d: update m
      //
      for (int i = 0; i < m.length; i += blkLength)
      {
	// Each 64-byte block of m becomes (block + B + 1) mod 2^512. The mask drops the carry so the
	// result still fits in blkLength bytes.
	byte[] temp = new byte[blkLength];
	System.arraycopy (m, i, temp, 0, blkLength);
	BigInteger mn = new BigInteger (1, temp);
	mn = mn.add (Bnp1);
	mn = mn.and (mask);
	Utils.toByteArray (mn, m, i, blkLength);
      }
      //
      // end of loop
      //
      System.arraycopy (md.digestBits, 0, resultData, offset, 
	       Math.min (resultData.length - offset, hashLength));
    }
    return resultData;
  }

  /**
   * Sets the iteration count to be used in the current algorithm.
   **/
  public void setCount (int count)
  {
    this.count = count;
    contents = null;
  }
  
  /**
   * Sets the encryption mode to the specified value.  Currently,
   * <code>mode</code> is restricted to PKCS5 or PKCS12 methods
   * MD5_DES, MD2_DES, or SHA/(RC4, DES_EDE or RC2).
   **/
  public void setMode (int mode)
  {
    this.mode = mode;
    // The accepted modes are MD2_DES through SHA_40RC2. NONE and any other value throw.
    if (this.mode < -1 || this.mode > 6)
    {
      throw new IllegalArgumentException ("Unsupported mode " + mode);
    }
    contents = null;
  }

  /**
   * Sets the encryption mode to the specified algorithm id.  Currently,
   * <code>id</code> is restricted to the PKCS5 or PKCS12 methods
   * supported by {@link #setMode(int)}.
   *
   * @throws IOException if the algorithm is not supported
   **/
  public void setMode (ASN1ObjectID id)
    throws IOException
  {
    // These IDs must match the ones getModeID returns for each mode.
    if (id.equals (ASN1Utils.pkcsID, 5, 1))
    {
      setMode (MD2_DES);
    }
    else if (id.equals (ASN1Utils.pkcsID, 5, 3))
    {
      setMode (MD5_DES);
    }
    else if (id.equals (ASN1Utils.pkcsID, 12, 1, 1))
    {
      setMode (SHA_128RC4);
    }
    else if (id.equals (ASN1Utils.pkcsID, 12, 1, 2))
    {
      setMode (SHA_40RC4);
    }
    else if (id.equals (ASN1Utils.pkcsID, 12, 1, 3))
    {
      setMode (SHA_3DES);
    }
    else if (id.equals (ASN1Utils.pkcsID, 12, 1, 4))
    {
      setMode (SHA_2DES);
    }
    else if (id.equals (ASN1Utils.pkcsID, 12, 1, 5))
    {
      setMode (SHA_128RC2);
    }
    else if (id.equals (ASN1Utils.pkcsID, 12, 1, 6))
    {
      setMode (SHA_40RC2);
    }
    else
    {
      throw new IOException ("Unknown PKCS5/12 algorithm");
    }
  }

  /**
   * Sets the encryption mode to the <code>mode</code> specified,
   * which
   * should be a vector-form (array of ints) ASN.1 object ID.
   *
   * @throws IOException if the algorithm is not supported
   **/
  public void setMode (int[] mode)
    throws IOException
  {
    setMode (new ASN1ObjectID (mode));
  }

  /**
   * Sets the password.
   **/
  public void setPassword (String password)
  {
    passwd = password;
  }
  
  /**
   * Sets the password, taking each byte as one character.
   **/
  public void setPassword (byte[] passwd)
  {
    StringBuffer sb = new StringBuffer (passwd.length);
    for (int i = 0; i < passwd.length; i++)
    {
      // Each byte maps to the char with the same unsigned value 0-255.
      sb.append ((char)(passwd[i] & 0xff));
    }
    this.passwd = sb.toString ();
  }

  /**
   * Sets the salt to use.
   **/
  public void setSalt (byte[] salt)
  {
    this.salt = salt;
    contents = null;
  }
  
  /**
   * Implements {@link Object#toString()}
   **/
  public String toString ()
  {
    return "mode = " + modeString (mode) +
      ", salt = " + Utils.toHexString (salt) +
      ", count = " + count;
  }
  
  /**
   * Implements {@link Padding#unpad}
   **/
  public byte[] unpad (byte[] data)
    throws CipherException
  {
    // The last byte gives the pad length. It must be 1 to data.length, and every pad byte must
    // equal it.
    int padlen = data[data.length-1] & 0xff;
    if (padlen == 0 || padlen > data.length)
    {
      throw new CipherException ("Invalid padding string");
    }
    for (int i = data.length - padlen; i < data.length; i++ )
    {
      if (data[i] != (byte)padlen)
      {
	throw new CipherException ("Invalid padding string");
      }
    }
    byte[] newdata = new byte[data.length - padlen];
    System.arraycopy (data, 0, newdata, 0, newdata.length);
    return newdata;
  }
}
