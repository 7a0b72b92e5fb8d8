/*
 * Abstract base holding a certificate's holder, its public key and a validated flag. Subclasses
 * implement verify, and valid just reports the flag, which starts false until subclass or
 * same-package code sets it.
 */
package talletix;

public abstract class Certificate
{

  // Variables
  // -----------------------------------------------------------------------

  Entity holder;
  PublicKey key;

  protected boolean validated;

  // Constructors
  // -----------------------------------------------------------------------

  public Certificate()
  {

    super();
  }

  public Entity getHolder()
  {

    return holder;
  }

  public PublicKey getKey()
  {

    return key;
  }

  // Instance methods
  // -----------------------------------------------------------------------

  /**
   * Returns certificate's public key, i.e. <i>getKey()</i>.
   */
  public PublicKey getPublicKey()
  {

    return key;
  }

  public boolean valid()
  {

    return validated;
  }

  public abstract boolean verify()
    throws AuthenticationException;
}
