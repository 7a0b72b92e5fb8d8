package talletix;

/**
 * Thrown when a Cipher cannot encrypt, decrypt, pad or unpad its data.
 */
public class CipherException extends CoderException
{
  public CipherException()
  {
    super();
  }

  /**
   * The message describes the failure; the no-argument form carries none.
   */
  public CipherException(String message)
  {
    super(message);
  }
}
