package talletix;

/**
 * The state is a 256-entry permutation with indices x and y in 0..255. Encryption and decryption
 * draw from one shared keystream that advances with every byte.
 */
final public class Arcfour
  extends StreamCipher
{

  // Variables
  // -----------------------------------------------------------------------

  private int[] state = new int[256];
  private int x;
  private int y;

  // Constructors
  // -----------------------------------------------------------------------

  public Arcfour()
  {

    super();
  }

  // Instance methods
  // -----------------------------------------------------------------------

  /**
   * Returns algorithm name.
   */
  public String algName()
  {

    return "Arcfour";
  }

  /**
   * Decrypts data; for this stream cipher this is the same as encryption.
   */
  public byte[] decrypt(byte[] data, int offset, int length, boolean doFinal)
  {

    // XOR with the same keystream undoes itself. This only holds if this instance is at the same
    // keystream position the encrypting side was at.
    return encrypt(data, offset, length, doFinal);
  }

  /**
   * Decrypts a single byte; the same as encryption.
   */
  public void decryptOp(byte[] data, int inOffset, byte[] out, int outOffset)
  {

    encryptOp(data, inOffset, out, outOffset);
  }

  /**
   * Encrypts length bytes of data starting at offset.
   */
  public byte[] encrypt(byte[] data, int offset, int length, boolean doFinal)
  {

    byte[] buf = new byte[length];
    int i;
    int aux;

    for (i = 0; i < length; i++)
      {
        x++;
        // Masking keeps x and y in 0..255. For example, y = 200 + 100 = 300 becomes 44.
        x &= 0xFF;
        y += state[x];
        y &= 0xFF;
        aux = state[x];
        state[x] = state[y];
        state[y] = aux;
        buf[i] = (byte) (data[offset + i] ^ state[(state[x] + state[y]) & 0xFF]);
      }
    return buf;
  }

  /**
   * Encrypts the single byte at data[inOffset] into out[outOffset].
   */
  public void encryptOp(byte[] data, int inOffset, byte[] out, int outOffset)
  {

    int aux;

    x++;
    x &= 0xFF;
    y += state[x];
    y &= 0xFF;
    aux = state[x];
    state[x] = state[y];
    state[y] = aux;
    out[outOffset] = (byte) (data[inOffset] ^ state[(state[x] + state[y]) & 0xFF]);
  }

  /**
   * Erases key and derived keys.
   */
  public void erase()
  {

    int i;

    y = 0;
    x = 0;
    for (i = 0; i < state.length; i++)
      state[i] = 0;
  }

  /**
   * Sets the key and initializes the cipher state from it.<p>
   *
   * @param key is a SymmetricKey.
   */
  public void setKey(Key key)
  {

    int i;
    int j;
    int aux;
    int n;
    byte[] k;

    // Rekeying restarts the keystream from the beginning, whatever was processed before.
    y = 0;
    x = 0;

    // Initialize mixer
    for (i = 0; i < 256; i++)
      state[i] = i;

    n = j = 0;
    super.setKey(key);
    k = ((SymmetricKey) key).getBytes();
    for (i = 0; i < 256; i++)
      {
        // Key bytes are reused cyclically through n. A 5-byte key supplies k[0..4] about 51 times
        // over the 256 steps. An empty key throws ArrayIndexOutOfBoundsException here.
        j = ((k[n] & 0xFF) + state[i] + j) & 0xFF;
        aux = state[i];
        state[i] = state[j];
        state[j] = aux;
        n++;
        n %= k.length;
      }
  }
}
