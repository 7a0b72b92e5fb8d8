package talletix;

import java.security.NoSuchAlgorithmException;

/**
 * A MessageDigest whose arithmetic is done by the JDK's digest of the same algorithm. The
 * running state can be copied, and computeCurrent finishes on a copy, so updates may go on
 * after it; init starts over with a new digestBits array.
 */
abstract class JdkDigest extends MessageDigest
{
  class JdkState extends MDState
  {
    java.security.MessageDigest md;

    JdkState(java.security.MessageDigest md)
    {
      this.md = md;
    }

    public Object clone()
    {
      // Clones the JDK digest so copy and original advance independently.
      return new JdkState(copy(md));
    }

    public void copyTo(MDState other)
    {
      ((JdkState)other).md = copy(md);
    }
  }

  JdkState state;

  /** The JDK's name of the algorithm. */
  abstract String jdkName();

  /** A new digest of the same class. */
  abstract JdkDigest newInstance();

  private static java.security.MessageDigest copy(java.security.MessageDigest md)
  {
    try
    {
      return (java.security.MessageDigest)md.clone();
    }
    catch (CloneNotSupportedException e)
    {
      // A JDK digest that cannot be cloned cannot back copyable state, so this is treated as an
      // illegal state.
      throw new IllegalStateException(e.toString());
    }
  }

  public Object clone()
  {
    JdkDigest newObj = newInstance();
    newObj.state = (JdkState)state.clone();
    // digestBits is copied too, so the two objects' results stay separate.
    newObj.digestBits = (byte[])digestBits.clone();
    return newObj;
  }

  public void computeCurrent()
  {
    byte[] result = copy(state.md).digest();
    System.arraycopy(result, 0, digestBits, 0, result.length);
  }

  protected MDState getState()
  {
    return state;
  }

  public void init()
  {
    try
    {
      state = new JdkState(java.security.MessageDigest.getInstance(jdkName()));
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IllegalStateException(e.toString());
    }
    // Sized from the JDK digest: 16 bytes for MD5, 20 for SHA-1.
    digestBits = new byte[state.md.getDigestLength()];
  }

  protected void setState(MDState other)
  {
    // Cloned so later updates here leave the given state unchanged.
    state = (JdkState)other.clone();
  }

  public void update(byte b)
  {
    state.md.update(b);
  }

  public synchronized void update(byte[] m, int offset, int len)
  {
    state.md.update(m, offset, len);
  }
}
