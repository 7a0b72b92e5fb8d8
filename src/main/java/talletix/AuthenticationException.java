package talletix;

/**
 * Thrown when a signature or other proof of identity cannot be checked.
 */
public class AuthenticationException extends Exception
{
  public AuthenticationException()
  {
    super();
  }

  /**
   * The message describes the failure; the no-argument form carries none.
   */
  public AuthenticationException(String message)
  {
    super(message);
  }
}
