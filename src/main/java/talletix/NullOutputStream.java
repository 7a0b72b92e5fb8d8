package talletix;

import java.io.OutputStream;

/**
 * An output stream that discards everything written to it.
 */
public class NullOutputStream extends OutputStream
{
  /**
   * Every byte is ignored; array writes of OutputStream also end up here.
   */
  public void write(int b)
  {
  }
}
