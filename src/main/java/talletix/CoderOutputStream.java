package talletix;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * CoderOutputStream is a corresponding stream of Coder.
 *
 * Coder inheritants can extend it to process serial data using the same
 * decryption/encryption operations as their Coders.<p>
 *
 * When an instance of CoderOutputStream is created with some Coder, it must
 * be set to either DECODE_MODE or ENCODE_MODE. The default mode is
 * ENCODE_MODE.<p>
 */
public class CoderOutputStream
  extends FilterOutputStream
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
   * Constructs a CoderOutputStream from a given OutputStream and Coder.<p>
   *
   * @param out OutputStream to be filtered<p>
   *
   * @param coder Coder to be used to decrypt/encrypt data<p>
   */
  public CoderOutputStream(OutputStream out, Coder coder)
  {

    super(out);
    this.coder = coder;
    buf = new byte[this.coder.blockSize()];
    // count is the number of bytes collected toward the next full block.
    count = 0;
    mode = ENCODE_MODE;
  }

  // Instance methods
  // -----------------------------------------------------------------------

  /**
   * Flushes the stream. If data length is not multiple of block size, an
   * IOException is thrown.<p>
   *
   * If there is no partially-collected data, calls <i>out.flush()</i>.<p>
   */
  public synchronized void flush()
    throws IOException
  {

    // Refuses to flush a partial block, because coders only accept whole blocks.
    if (count != 0)
      throw new IOException("Data length not multiple of block size");

    else
      out.flush();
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
   * Sets the current coding mode.
   */
  public void setMode(int mode)
  {

    this.mode = mode;
  }

  /**
   * Writes a byte to the stream.
   */
  public synchronized void write(int b)
    throws IOException
  {

    buf[count++] = (byte) b;
    try
      {
        if (count == coder.blockSize())
          {
            // The counter is reset before transforming. If the coder throws, the collected block
            // is dropped.
            count = 0;
            if (mode == ENCODE_MODE)
              out.write(coder.encodeOp(buf));

            else
              out.write(coder.decodeOp(buf));
          }
      }
    catch (IOException exc)
      {
        // IOException passes through unchanged. Only CoderException is wrapped.
        throw exc;
      }
    catch (CoderException exc)
      {
        throw new IOException(exc.toString());
      }
  }

  /**
   * Implements <i>OutputStream.write(byte[], int, int)</i>.
   */
  public void write(byte[] b, int offset, int length)
    throws IOException
  {

    // Writes byte by byte, so full blocks go out as soon as they are complete and any remainder
    // stays buffered.
    for (int i = offset; i < offset + length; i++)
      write(b[i]);
  }
}
