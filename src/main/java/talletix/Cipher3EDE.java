package talletix;

/**
 * Chains three ciphers as encrypt–decrypt–encrypt. In EDE2 the third cipher uses the first
 * cipher's key.
 */
public class Cipher3EDE
  extends SymmetricCipher
{

  // Constants
  //

  public static final int EDE2 = 0;
  public static final int EDE3 = 1;

  // Variables
  // -----------------------------------------------------------------------

  private SymmetricCipher cipher1; // Encrypting (E) cipher
  private SymmetricCipher cipher2; // Decrypting (D) cipher
  private SymmetricCipher cipher3; // Encrypting (E) cipher
  private int mode; // Using two or three keys ?
  private byte[] buf1;
  private byte[] buf2;

  // Constructors
  // -----------------------------------------------------------------------

  /**
   * Constructs an EDE cipher.<p>
   */
  public Cipher3EDE(int mode, SymmetricCipher cipher1, SymmetricCipher cipher2,
    SymmetricCipher cipher3)
    throws CoderException
  {

    super();
    this.mode = mode;
    this.cipher1 = cipher1;
    this.cipher2 = cipher2;
    this.cipher3 = cipher3;
    // All three ciphers must share one block size, because a single scratch buffer size serves
    // every stage.
    if (this.cipher1.blockSize() != this.cipher2.blockSize()
        || this.cipher2.blockSize() != this.cipher3.blockSize())
      throw new CipherException("Ciphers have different block sizes: "
                                + this.cipher1 + ", "
                                + this.cipher2 + ", "
                                + this.cipher3);

    // Scratch buffers are reused on every block, so one instance must not process two streams at
    // the same time.
    this.buf1 = new byte[this.cipher1.blockSize()];
    this.buf2 = new byte[this.cipher1.blockSize()];
  }

  /**
   * Constructs a 3EDE cipher.
   */
  public Cipher3EDE(SymmetricCipher cipher1, SymmetricCipher cipher2,
    SymmetricCipher cipher3)
    throws CoderException
  {

    this(EDE3, cipher1, cipher2, cipher3);
  }

  // Instance methods
  // -----------------------------------------------------------------------

  /**
   * Returns algorithm name.
   */
  public String algName()
  {

    return cipher1.algName() + "-3EDE";
  }

  public int blockSize()
  {

    return cipher1.blockSize();
  }

  /**
   * Decrypts an input buffer using ciphers 3, 2 and 1.<p>
   */
  public void decryptOp(byte[] data, int inOffset, byte[] out, int outOffset)
    throws CipherException
  {

    // Decryption runs the stages in reverse, with each operation inverted: D3, then E2, then D1.
    cipher3.decryptOp(data, inOffset, buf1, 0);
    cipher2.encryptOp(buf1, 0, buf2, 0);
    cipher1.decryptOp(buf2, 0, out, outOffset);
  }

  /**
   * Encrypts an input buffer using ciphers 1, 2 and 3.<p>
   */
  public void encryptOp(byte[] data, int inOffset, byte[] out, int outOffset)
    throws CipherException
  {

    cipher1.encryptOp(data, inOffset, buf1, 0);
    cipher2.decryptOp(buf1, 0, buf2, 0);
    cipher3.encryptOp(buf2, 0, out, outOffset);
  }

  public void erase()
  {

    cipher1.erase();
    cipher2.erase();
    cipher3.erase();
  }

  /**
   * Generates random keys for the sub-ciphers.<p>
   *
   * In EDE2 mode the third cipher reuses the first cipher's key.<p>
   */
  public void generateKey(RandomBitsSource source, int keyLength)
  {

    cipher1.generateKey(source, keyLength);
    cipher2.generateKey(source, keyLength);
    // In EDE2 only two independent keys are generated. The third stage gets the first cipher's
    // key.
    if (mode == EDE3)
      cipher3.generateKey(source, keyLength);

    else
      cipher3.setKey(cipher1.getKey());
  }

  public int getMode()
  {

    return mode;
  }

  /**
   * Initializes the three sub-ciphers, if set.<p>
   */
  public void initialize(RandomBitsSource source, int keyLength)
  {

    // Only cipher1 is checked. The constructor's block-size check means all three are set whenever
    // cipher1 is.
    if (cipher1 != null)
      {
        cipher1.initialize(source, keyLength);
        cipher2.initialize(source, keyLength);
        cipher3.initialize(source, keyLength);
      }
  }

  /**
   * Sets key.
   *
   * @param key the sub-keys concatenated: two for EDE2, three for EDE3<p>
   */
  public void setKey(Key key)
  {

    int len;
    byte[] comp1;
    byte[] comp2;
    byte[] comp3;

    super.setKey(key);
    byte[] keyBytes = ((SymmetricKey) key).getBytes();

    len = keyBytes.length;
    // The concatenated key is split evenly. For example, 24 bytes in EDE3 gives three 8-byte keys,
    // and 16 bytes in EDE2 gives two 8-byte keys with comp3 equal to comp1. Leftover bytes after
    // division are ignored.
    if (mode == EDE3)
      len /= 3;

    else
      len /= 2;
    comp1 = new byte[len];
    comp2 = new byte[len];
    comp3 = new byte[len];

    // Recompose keys
    System.arraycopy(keyBytes, 0, comp1, 0, len);
    System.arraycopy(keyBytes, len, comp2, 0, len);
    if (mode == EDE3)
      System.arraycopy(keyBytes, 2 * len, comp3, 0, len);

    else
      System.arraycopy(comp1, 0, comp3, 0, len);
    cipher1.setKey(new SymmetricKey(comp1));
    cipher2.setKey(new SymmetricKey(comp2));
    cipher3.setKey(new SymmetricKey(comp3));
  }

  /**
   * The mode is read only when keys are set or generated. Changing it afterwards does not re-split
   * existing keys.
   */
  public void setMode(int mode)
  {

    this.mode = mode;
  }

  /**
   * Returns a String representation.
   */
  public String toString()
  {

    return ("EDE(" + cipher1 + ", " + cipher2 + ", " + cipher3 + ")");
  }
}
