package talletix;

/**
 * Thrown when a Coder cannot encode or decode its data.
 */
public class CoderException extends Exception
{
  public CoderException()
  {
    super();
  }

  /**
   * The message describes the failure; the no-argument form carries none.
   */
  public CoderException(String message)
  {
    super(message);
  }
}
