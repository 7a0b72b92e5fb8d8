package talletix;

/**
 * Base class for block transforms. Subclasses supply a block size and per-block encodeOp and
 * decodeOp.
 */
public abstract class Coder
{

  // Constructors
  // -----------------------------------------------------------------------

  /**
   * Constructs an empty Coder. Shouldn't be instantiated by application
   * programmers.<p>
   */
  protected Coder()
  {

  	super();
  }

  // Instance methods
  // -----------------------------------------------------------------------

  /**
   * Returns algorithm name.
   */
  public abstract String algName();

  /**
   * Returns algorithm block size in bytes.<p>
   */
  public abstract int blockSize();

  /**
   * Calls <i>decode(data, 0, data.length)</i>.
   */
  public byte[] decode(byte[] data)
    throws CoderException
  {

    return decode(data, 0, data.length);
  }

  /**
   * Decodes <i>length</i> bytes of data from <i>offset</i>, block by block.
   */
  public byte[] decode(byte[] data, int offset, int length)
    throws CoderException
  {

    byte[] unused;
    byte[] auxIn;
    byte[] auxOut;
    int blockSize;

    auxIn = new byte[length];
    blockSize = blockSize();
    auxOut = new byte[blockSize];
    unused = new byte[blockSize];
    // The slice is copied first, so the caller's array is never passed to decodeOp.
    System.arraycopy(data, offset, auxIn, 0, length);
    // Length must be a multiple of the block size. For example, 16 bytes in 8-byte blocks passes,
    // and 20 bytes throws.
    if (auxIn.length % blockSize != 0)
      throw new CoderException("Data size is not a "
                               + "multiple of block size");

    byte[] decoded = new byte[auxIn.length];

    for (int i = 0; i < auxIn.length; i += blockSize)
      {
        // One block buffer is reused, and only the first blockSize bytes of each decodeOp result
        // are kept.
        System.arraycopy(auxIn, i, auxOut, 0, blockSize);
        System.arraycopy(decodeOp(auxOut), 0, decoded, i, blockSize);
      }
    return decoded;
  }

  /**
   * Implements a coder-specific decoder function.<p>
   *
   * The actual implementation of this method should not pad/unpad data.<p>
   */
  public abstract byte[] decodeOp(byte[] data)
    throws CoderException;

  /**
   * Calls <i>encode(data, 0, data.length)</i>.<p>
   */
  public byte[] encode(byte[] data)
    throws CoderException
  {

    return encode(data, 0, data.length);
  }

  /**
   * Encodes <i>length</i> bytes of data from <i>offset</i>, block by block.<p>
   */
  public byte[] encode(byte[] data, int offset, int length)
    throws CoderException
  {

    byte[] unused;
    byte[] auxIn;
    byte[] auxOut;
    int blockSize;

    auxIn = new byte[length];
    blockSize = blockSize();
    auxOut = new byte[blockSize];
    unused = new byte[blockSize];
    // Copied first, so encodeOp never sees the caller's array.
    System.arraycopy(data, offset, auxIn, 0, length);
    // Same rule as decode: a partial final block is rejected before anything is encoded.
    if (auxIn.length % blockSize != 0)
      throw new CoderException("Data size is not a "
                               + "multiple of block size");

    byte[] encoded = new byte[auxIn.length];

    for (int i = 0; i < auxIn.length; i += blockSize)
      {
        System.arraycopy(auxIn, i, auxOut, 0, blockSize);
        System.arraycopy(encodeOp(auxOut), 0, encoded, i, blockSize);
      }
    return encoded;
  }

  /**
   * Implements a coding (encoding/decoding) function.<p>
   *
   * The actual implementation of this method should not pad/unpad data.<p>
   */
  public abstract byte[] encodeOp(byte[] data)
    throws CoderException;

  /**
   * Does nothing by default.
   */
  public void initialize()
  {
  }
}
