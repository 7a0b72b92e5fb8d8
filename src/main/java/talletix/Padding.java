package talletix;

/**
 * A padding scheme that fills data up to a whole number of cipher blocks and takes the fill off
 * again.
 */
public abstract class Padding
{
  /**
   * Returns the data padded to a multiple of blockSize.
   */
  public abstract byte[] pad(byte[] data, int blockSize)
    throws CipherException;

  /**
   * Returns the data without its padding.
   */
  public abstract byte[] unpad(byte[] data)
    throws CipherException;
}
