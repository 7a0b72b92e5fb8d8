package talletix.SSL;

import talletix.RandomBitsSource;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This message holds the ServerHello message.
 */
class ServerHello extends HandshakeMessage
{
  /**
   * The version field of the ServerHello message
   */
  public ProtocolVersion version = new ProtocolVersion ();
  /**
   * The random fields of the ServerHello message
   */
  public Random random; // the random structure
  /**
   * The session ID field of the ServerHello message
   */
  public SessionID sessionID;
  /**
   * The cipher suite of the ServerHello message
   */
  public short cipherSuite;
  /**
   * The compression method field of the ServerHello message
   */
  public byte compressionMethod;
/**
 * Default constructor
 */
  public ServerHello ()
  { random=new Random ();
    // Fields are left to be filled in by input().
    sessionID=new SessionID ();
  }

    /**
     * Creates a server hello message
     * @param cipherSuite The cipher suite
     * @param sessionID The session ID;
     * @param rng Random number source
     */
    public ServerHello (short cipherSuite, SessionID sessionID, RandomBitsSource rng)
    { random=new Random (rng);
      this.sessionID=sessionID;
      this.cipherSuite=cipherSuite;
      // Compression method 0 is the null (no) compression method.
      compressionMethod=0x0;
    }


  /**
   * Reads the message from an input stream
   * @param is The input stream
   * @exception IOException An I/O error has occurred when reading from the socket
   */
  public void input (InputStream is)
    throws IOException
  { Utils.input24bit(is);
    // The 24-bit length read just before is discarded. The fields follow in the order output()
    // writes them, and both must stay in step.
    version.input(is);
    random.input(is);
    sessionID.input(is);
    cipherSuite=Utils.inputShort(is);
    compressionMethod=Utils.inputByte(is);
  }

  /**
   * Returns the total length of the message fragment (including the handshake message subheader)
   * @return Length
   */
  public int length ()
  { return 3+ version.length()+random.length()+
    sessionID.length()+2+1;
  }

  /**
   * Writes the ServerHello message to the output stream
   * @param os The output stream
   * @exception IOException   An I/O error has occurred when writing to the uplink
   */

  public void output (OutputStream os)
    throws IOException
  { Utils.output24bit(length ()-3,os);
    // length() counts the 3-byte length field itself, so 3 is subtracted to give the body length
    // written here.
    version.output(os);
    random.output(os);
    sessionID.output(os);
    Utils.outputShort(cipherSuite,os);
    // Only the low 8 bits of the int passed to write are sent, which is the whole byte.
    os.write(compressionMethod);
  }

  /**
   * Returns a String representation of the message
   * @return The string representation
   */
  public String toString ()
  { return "Version = "+version+", sessionID = "+sessionID+
                    ", cipherSuite = "+cipherSuite+", compressionMethod = "+compressionMethod+
                    ", random = "+random;
  }

}
