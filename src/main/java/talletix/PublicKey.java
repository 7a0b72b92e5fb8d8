package talletix;

/**
 * Marks the public half of a key pair.
 */
public interface PublicKey
    extends Key
{
}
