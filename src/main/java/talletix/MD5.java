package talletix;

/**
 * MD5 digest (RFC 1321); the digest is 16 bytes.
 */
public class MD5 extends JdkDigest
{
  public MD5()
  {
    super();
  }

  public String algName()
  {
    return "MD5";
  }

  String jdkName()
  {
    // The name under which the JDK's MessageDigest looks up this algorithm.
    return "MD5";
  }

  JdkDigest newInstance()
  {
    return new MD5();
  }
}
