package talletix;

import java.io.Serializable;

/**
 * The Key interface is the base interface for key objects.
 */

public interface Key
    extends Serializable
{
  /**
   * Name of the algorithm this key is used with.
   */
  public String getAlgorithm();
  public byte[] getEncoded();
  public String getFormat();
}
