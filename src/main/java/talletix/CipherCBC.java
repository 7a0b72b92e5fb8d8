package talletix;

/**
 * Wraps a block cipher in CBC mode. The IV array is overwritten with each ciphertext block, so it
 * carries the chain state between calls.
 */
public class CipherCBC
  extends SymmetricCipher
  implements CBC
{

  // Variables
  // -----------------------------------------------------------------------

  private SymmetricCipher cipher; // Cipher
  private byte[] IV; // Initialization vector

  // Constructors
  // -----------------------------------------------------------------------

  /**
   * Calls <i>super()</i>.
   */
  public CipherCBC()
    throws CoderException
  {

    // Leaves the cipher and the IV null. Both must be set before use.
    super();
  }

  /**
   * Constructs a CipherCBC with a cipher, a null <i>IV</i> and no keys.<p>
   *
   * @param cipher is the cipher within a CBC scheme.<p>
   */
  public CipherCBC(SymmetricCipher cipher)
    throws CoderException
  {

    super();
    this.cipher = cipher;
  }

  /**
   * Constructs a CipherCBC with a cipher, initialization vector and no keys.<p>
   *
   * @param cipher is the cipher within a CBC scheme.<p>
   *
   * @param IV is the array to be used as initialization vector.
   *
   * @exception CoderException is thrown if IV length is not equal to block size
   * of cipher.<p>
   */
  public CipherCBC(SymmetricCipher cipher, byte[] IV)
    throws CoderException
  {

    super();
    this.cipher = cipher;
    this.IV = IV;
    // The length is checked here only; setIV accepts any array.
    if (this.IV.length != this.cipher.blockSize())
      throw new CoderException("IV length is not equal to block size");
  }

  /**
   * Returns algorithm name.
   */
  public String algName()
  {

    return cipher.algName() + "-CBC";
  }

  public int blockSize()
  {

    return cipher.blockSize();
  }

  // Instance methods
  // -----------------------------------------------------------------------

  /**
   * Decrypts one block and chains it with the IV.
   */
  public void decryptOp(byte[] data, int inOffset, byte[] out, int outOffset)
    throws CipherException
  {

    // Decrypt
    cipher.decryptOp(data, inOffset, out, outOffset);

    // XOR results with IV
    for (int j = 0; j < IV.length; j++)
      out[outOffset + j] ^= IV[j];

    // Update IV
    System.arraycopy(data, inOffset, IV, 0, IV.length);
  }

  /**
   * Chains one block with the IV and encrypts it.
   */
  public void encryptOp(byte[] data, int inOffset, byte[] out, int outOffset)
    throws CipherException
  {

    // XOR the input vector with IV
    for (int j = 0; j < IV.length; j++)
      IV[j] ^= data[inOffset + j];

    // Encrypt IV
    cipher.encryptOp(IV, 0, out, outOffset);

    // Update IV
    System.arraycopy(out, outOffset, IV, 0, IV.length);
  }

  public void erase()
  {

    cipher.erase();
    // Zeroes the IV in place, which also clears the array the caller passed in.
    Utils.setArray(IV, (byte) 0);
  }

  /**
   * Generates a random key and a random IV.<p>
   *
   * @param source provides random bits for key generation.<p>
   *
   * @param keyLength for algorithms with variable-length keys.<p>
   */
  public void generateKey(RandomBitsSource source, int keyLength)
  {

    // Generate key and precompute from it
    cipher.generateKey(source, keyLength);

    // Initialize IV
    IV = new byte[cipher.blockSize()];
    // Replaces any earlier IV with a new random array of exactly one block.
    source.randomBytes(IV);
  }

  public SymmetricCipher getCipher()
  {

    return cipher;
  }

  public byte[] getIV()
  {

    return IV;
  }

  /**
   * Does nothing.<p>
   *
   * @param source provides random bits (may be null).<p>
   *
   * @param keyLength indicates desired key length in bits, whenever applicable
   * (algorithm independent parameter).<p>
   */
  public void initialize(RandomBitsSource source, int keyLength)
  {
  }

  public void setCipher(SymmetricCipher cipher)
  {

    this.cipher = cipher;
  }

  /**
   * Sets the IV to be used with CBC.<p>
   *
   * @param IV an array of bytes whose length must be equal to cipher block
   * length.<p>
   */
  public void setIV(byte[] IV)
  {

    // The array is stored as is, with no copy and no length check, so later blocks overwrite it.
    this.IV = IV;
  }

  /**
   * Sets the key on this cipher and on the wrapped cipher.
   */
  public void setKey(Key key)
  {

    super.setKey(key);
    // The same key is recorded here and on the wrapped cipher.
    cipher.setKey(key);
  }

  /**
   * Returns String representation.
   */
  public String toString()
  {

    return "CBC(" + cipher + ", IV = " + Utils.toHexString(IV) + ")";
  }
}
