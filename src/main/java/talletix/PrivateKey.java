package talletix;

/**
 * Marks the private half of a key pair.
 */
public interface PrivateKey
    extends Key
{
}
