package talletix;

/**
 * Implemented by ciphers that chain blocks with an initialization vector.
 */
public interface CBC
{

  /**
   * Sets the IV to be used with CBC.<p>
   *
   * @param IV an array of bytes whose length must be equal to cipher block
   * length.<p>
   */
  public void setIV(byte[] IV);
}
