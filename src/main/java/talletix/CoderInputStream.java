package talletix;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * CoderInputStream is a corresponding stream of Coder.
 *
 * Coder inheritants can extend it to process serial data using the same
 * decryption/encryption operations as their Coders.<p>
 *
 * When an instance of CoderInputStream is created with some Coder, it must
 * be set to either DECODE_MODE or ENCODE_MODE. The default mode is
 * DECODE_MODE.<p>
 */
public class CoderInputStream
  extends FilterInputStream
{

  // Available modes
  // -----------------------------------------------------------------------

  public static final int DECODE_MODE = 0;
  public static final int ENCODE_MODE = 1;

  // Variables
  // -----------------------------------------------------------------------

  protected int mode;
  protected Coder coder;
  protected byte[] buf;
  protected int count;

  // Constructors
  // -----------------------------------------------------------------------

  /**
   * Constructs a CoderInputStream from a given InputStream and Coder.<p>
   *
   * @param in InputStream to be filtered<p>
   *
   * @param coder Coder to be used to decrypt/encrypt data<p>
   */
  public CoderInputStream(InputStream in, Coder coder)
  {

    super(in);
    this.coder = coder;
    // count equal to blockSize means the buffer is empty, so the first read() pulls a new block.
    buf = new byte[this.coder.blockSize()];
    count = this.coder.blockSize();
    mode = DECODE_MODE;
  }

  // Instance methods
  // -----------------------------------------------------------------------

  /**
   * Returns the estimate number of bytes available for reading.<p>
   *
   * The real number of available bytes may be less than what is returned by
   * this method.<p>
   */
  public synchronized int available()
    throws IOException
  {

    int blockSize = coder.blockSize();

    // Buffered bytes plus whole blocks available from in. For example, blockSize 8, count 3 and 20
    // available gives 5 + 16 = 21.
    return blockSize - count + (in.available() / blockSize * blockSize);
  }

  /**
   * Returns the Coder which is filtering the current stream.
   */
  public Coder getCoder()
  {

    return coder;
  }

  /**
   * Returns the current coding mode.
   */
  public int getMode()
  {

    return mode;
  }

  /**
   * Reads a byte from the stream. Returns -1 if no more bytes.
   */
  public synchronized int read()
    throws IOException
  {

    if (count < coder.blockSize())
      return buf[count++] & 0xFF;

    else
      {
        byte[] aux = new byte[coder.blockSize()];
        int currentByte;

        // A short final block ends the stream. Its bytes are consumed from in and are never
        // returned.
        for (int i = 0; i < coder.blockSize(); i++)
          if ((currentByte = in.read()) != -1)
            aux[i] = (byte) currentByte;

          else
            return -1;
        try
          {
            if (mode == ENCODE_MODE)
              buf = coder.encodeOp(aux);

            else
              buf = coder.decodeOp(aux);
            // Reset only after the transform succeeds. On CoderException the buffer state is
            // unchanged.
            count = 0;
          }
        catch (CoderException exc)
          {
            throw new IOException(exc.toString());
          }
        return buf[count++] & 0xFF;
      }
  }

  /**
   * Reads bytes from the stream. Does not return until length bytes were read
   * or no more data.<p>
   */
  public int read(byte[] b, int offset, int length)
    throws IOException
  {

    int i;
    int ret;

    for (i = 0; i < length; i++)
      {
        if ((ret = read()) != -1)
          b[offset + i] = (byte) ret;

        else
          break;
      }
    // Stops at end of stream and returns the number of bytes copied, or -1 if none were copied.
    return i == 0 ? -1 : i;
  }

  /**
   * Sets the current coding mode.
   */
  public void setMode(int mode)
  {

    this.mode = mode;
  }
}
