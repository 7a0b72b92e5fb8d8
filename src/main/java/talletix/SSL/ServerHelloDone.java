package talletix.SSL;

import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The ServerHelloDone message indicates the end of the ServerHello messages.
 */
class ServerHelloDone extends HandshakeMessage
{


  /**
   * Parses the message from an input stream
   * @param is The input stream
   * @exception IOException An I/O error has occurred while reading from the socket
   */
  public void input (InputStream is)
    throws IOException
  { Utils.input24bit(is);
  }

  /**
   * Returns the total length of the message fragment (including the handshake message subheader)
   * @return Length
   */
  public int length ()
  { return 3;
  }

  /**
   * Writes the message to an output stream
   * @param os The output stream
   * @exception IOException An I/O error occurred when writing to the uplink
   */
  public void output (OutputStream os)
    throws IOException
  { Utils.output24bit(0,os);
  }

  /**
   * Returns a String representation of the message
   * @return The string representation
   */
  public String toString ()
  { return "";
  }

}
