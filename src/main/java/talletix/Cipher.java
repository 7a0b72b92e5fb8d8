package talletix;

/**
 * Block-oriented cipher base class. The bulk methods split data into blockSize() pieces and hand
 * each piece to encryptOp or decryptOp.
 */
public abstract class Cipher
  extends Coder
{

  // Variables
  // -----------------------------------------------------------------------

  Key encryptionKey;
  Key decryptionKey;
  Padding padding = null;

  // Constructors
  // -----------------------------------------------------------------------

  public Cipher()
  {

    super();
  }

  // Instance methods
  // -----------------------------------------------------------------------

  /**
   * Calls <i>decryptOp(data)</i>.
   */
  public byte[] decodeOp(byte[] data)
    throws CoderException
  {

    // Lets the generic Coder block loop drive this cipher.
    return decryptOp(data);
  }

  /**
   * Decrypts data.<p>
   *
   * @param data encoded data<p>
   *
   * @return result<p>
   *
   * @exception CipherException is thrown if data length is not a multiple of
   * block size.
   */
  public byte[] decrypt(byte[] data)
    throws CipherException
  {

    return decrypt(data, 0, data.length);
  }

  /**
   * Decrypts data.<p>
   *
   * @param data encoded data<p>
   *
   * @param offset starting position of data<p>
   *
   * @param length number of bytes to be decrypted<p>
   *
   * @return result<p>
   *
   * @exception CipherException is thrown if data length is not a multiple of
   * block size.
   */
  public byte[] decrypt(byte[] data, int offset, int length)
    throws CipherException
  {

    return decrypt(data, offset, length, false);
  }

  /**
   * Decrypts data and unpads the result if <i>doUnpad</i> is set.<p>
   */
  public byte[] decrypt(byte[] data, int offset, int length, boolean doUnpad)
    throws CipherException
  {

    // The output has the same size as the input before unpadding. A length that is not a multiple
    // of the block size fails in the call below.
    byte[] out = new byte[length];

    decrypt(data, offset, length, out, 0);
    if (doUnpad)
      return unpad(out);

    else
      return out;
  }

  /**
   * Decrypts data block by block into <i>out</i> starting at
   * <i>outOffset</i>.<p>
   */
  public void decrypt(byte[] data, int offset, int length, byte[] out,
    int outOffset)
    throws CipherException
  {

    int  blockSize;

    blockSize = blockSize();
    // Checked before any block is processed, so a bad length leaves out untouched. For example, 20
    // bytes with an 8-byte block is rejected.
    if (length % blockSize != 0)
      throw new CipherException("Data size is not a "
                                + "multiple of block size");

    // The input and output positions advance together, one block per step, and each block is
    // written at the matching offset in out.
    for (int inf = offset, outf = outOffset;
         inf < offset + length;
         inf += blockSize, outf += blockSize)
      decryptOp(data, inf, out, outf);
  }

  /**
   * Calls <i>decrypt(data, 0, data.length, doUnpad)</i>.
   */
  public byte[] decrypt(byte[] data, boolean doUnpad)
    throws CipherException
  {

    return decrypt(data, 0, data.length, doUnpad);
  }

  /**
   * Calls <i>decryptOp(data, 0, result, 0)</i>.<p>
   */
  public byte[] decryptOp(byte[] data)
    throws CipherException
  {

    // The output is sized to the input, so data is expected to be exactly one block.
    byte[] out = new byte[data.length];

    decryptOp(data, 0, out, 0);
    return out;
  }

  /**
   * Decrypts one block.
   *
   * The actual implementation of this method should not pad/unpad data.<p>
   */
  public abstract void decryptOp(byte[] data, int inOffset, byte[] out,
    int outOffset)
    throws CipherException;

  /**
   * Calls <i>encryptOp(data)</i>.
   */
  public byte[] encodeOp(byte[] data)
    throws CoderException
  {

    return encryptOp(data);
  }

  /**
   * Calls <i>encrypt(data, 0, data.length)</i>.
   */
  public byte[] encrypt(byte[] data)
    throws CipherException
  {

    return encrypt(data, 0, data.length);
  }

  /**
   * Calls <i>encrypt(data, offset, length, false)</i>.
   */
  public byte[] encrypt(byte[] data, int offset, int length)
    throws CipherException
  {

    return encrypt(data, offset, length, false);
  }

  /**
   * Encrypts data, padding it first if <i>doPad</i> is set.<p>
   */
  public byte[] encrypt(byte[] data, int offset, int length, boolean doPad)
    throws CipherException
  {

    if (doPad)
      {

        // Adjust length
        byte[] padded = new byte[length];
        blockSize();

        // The slice is copied out first, so padding never modifies the caller's array. The padded
        // result may be longer than length, and out is sized to it.
        System.arraycopy(data, offset, padded, 0, length);
        padded = pad(padded);

        // Encrypt
        byte[] out = new byte[padded.length];
        encrypt(padded, 0, padded.length, out, 0);
        return out;
      }

    else
      {

        byte[] out = new byte[length];
        encrypt(data, offset, length, out, 0);
        return out;
      }
  }

  /**
   * Encrypts data block by block into <i>out</i> starting at
   * <i>outOffset</i>.<p>
   */
  public void encrypt(byte[] data, int offset, int length, byte[] out,
    int outOffset)
    throws CipherException
  {

    int  blockSize;

    blockSize = blockSize();
    if (length % blockSize != 0)
      throw new CipherException("Data size is not a "
                                + "multiple of block size");

    for (int inf = offset, outf = outOffset;
         inf < offset + length;
         inf += blockSize, outf += blockSize)
      encryptOp(data, inf, out, outf);
  }

  /**
   * Calls <i>encrypt(data, 0, data.length, doPad)</i>.
   */
  public byte[] encrypt(byte[] data, boolean doPad)
    throws CipherException
  {

    return encrypt(data, 0, data.length, doPad);
  }

  /**
   * Calls <i>encryptOp(data, 0, result, 0)</i>.<p>
   */
  public byte[] encryptOp(byte[] data)
    throws CipherException
  {

    byte[] out = new byte[data.length];

    encryptOp(data, 0, out, 0);
    return out;
  }

  /**
   * Encrypts one block.
   *
   * The actual implementation of this method should not pad/unpad data.<p>
   */
  public abstract void encryptOp(byte[] data, int inOffset, byte[] out,
    int outOffset)
    throws CipherException;

  /**
   * Erases key and derived keys.<p>
   */
  public abstract void erase();

  /**
   * Clears key and derived keys.
   */
  public void finalize()
  {

    // Runs when the garbage collector reclaims the object, so key material is erased even if
    // erase() is never called explicitly.
    erase();
  }

  /**
   * Generates cipher keys. Not implemented here; always throws
   * IllegalStateException.
   */
  public void generateKeys(RandomBitsSource random, int keyLength)
  {

    // Always throws. Subclasses that support key generation use their own methods.
    throw new IllegalStateException("Method not implemented.");
  }

  /**
   * Returns the key which is currently used for decryption.
   */
  public Key getDecryptionKey()
  {

    return decryptionKey;
  }

  /**
   * Returns the key which is currently used by the Cipher.
   */
  public Key getEncryptionKey()
  {

    return encryptionKey;
  }

  /**
   * Returns the current Padding scheme.<p>
   */
  public Padding getPadding()
  {

    return padding;
  }

  /**
   * Calls <i>initialize(null, 0)</i>.
   */
  public void initialize()
  {

    initialize(null, 0);
  }

  /**
   * Does nothing by default; subclasses may override.<p>
   *
   * @param source provides random bits for initialization (may be null).<p>
   *
   * @param keyLength indicates desired key length in bits, whenever applicable
   * (algorithm independent parameter).<p>
   */
  public void initialize(RandomBitsSource source, int keyLength)
  {
  }

  /**
   * Returns a padded array according to the current Padding scheme.<p>
   *
   * @param data un-padded data<p>
   *
   * @return padded data<p>
   *
   * @exception CipherException is thrown if Padding is not set and data length
   * is not a multiple of block size.
   */
  public byte[] pad(byte[] data)
    throws CipherException
  {

    if (padding != null)
      return padding.pad(data, blockSize());

    else if (data.length % blockSize() == 0)
      return data;

    else
      throw new CipherException("Data size is not a "
                                + "multiple of block size");
  }

  /**
   * Sets the decryption Key to be used by the Cipher.<p>
   */
  public void setDecryptionKey(Key key)
  {

    decryptionKey = key;
  }

  /**
   * Sets the encryption Key to be used by the Cipher.<p>
   */
  public void setEncryptionKey(Key key)
  {

    encryptionKey = key;
  }

  /**
   * Sets the Padding scheme for the Cipher.
   */
  public void setPadding(Padding padding)
  {

    this.padding = padding;
  }

  /**
   * Returns an un-padded array according to the current Padding scheme.<p>
   *
   * @param data padded data<p>
   *
   * @return un-padded data<p>
   *
   * @exception CipherException is thrown if Padding is not set and data length
   * is not a multiple of block size.
   */
  public byte[] unpad(byte[] data)
    throws CipherException
  {

    if (padding != null)
      return padding.unpad(data);

    else if (data.length % blockSize() == 0)
      return data;

    else
      throw new CipherException("Data size is not a "
                                + "multiple of block size");
  }
}
