package talletix.SSL;

import java.io.IOException;

/**
 * Represents an SSL EOF
 */
public class SSL_EOFException extends IOException
{
  /**
   * Default constructor
   */
  public SSL_EOFException()
  {
    // A subclass of IOException, so existing IOException handlers also catch it.
    super();
  }

  /**
   * EOF Exception with message
   */
  public SSL_EOFException(String s)
  {
    super(s);
  }

}
