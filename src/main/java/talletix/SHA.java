package talletix;

/**
 * SHA-1 digest (FIPS 180-1); the digest is 20 bytes.
 */
public class SHA extends JdkDigest
{
  public SHA()
  {
    super();
  }

  public String algName()
  {
    return "SHA";
  }

  String jdkName()
  {
    // The JDK names it SHA-1, while algName reports SHA.
    return "SHA-1";
  }

  JdkDigest newInstance()
  {
    return new SHA();
  }
}
