/*
 * Holds one handshake message type code, the single byte that begins each handshake message, and
 * reads, writes and names it. Handshake reads this byte first and switches on the constants below
 * to choose which message body to build.
 */
package talletix.SSL;

import talletix.Streamable;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A Handshake Protocol (record protocol Type) message object.
 *
 * All possible in an SSL or TLS communication.
 */

class HandshakeType implements Streamable {

  /**
   * toString repeats these values as literals, so any change here must also be made there.
   */
  public final static int hello_request = 0;
  public final static int client_hello = 1;
  public final static int server_hello = 2;
  public final static int certificate = 11;
  public final static int server_key_exchange = 12;
  public final static int certificate_request = 13;
  public final static int server_hello_done = 14;
  public final static int certificate_verify = 15;
  public final static int client_key_exchange = 16;
  public final static int finished = 20;

  /**
   * Instance Fields.
   */
  public int type;

  /**
   * Empty constructor ;-)
   */
  public HandshakeType() { }

  /**
   * Initialize me to this value.
   * @param type HandshakeType.hello_request, etc.
   */
  public HandshakeType(int type) {
    this.type = type;
  }

  /**
   * <tt>this.type = inputByte(in);</tt>
   */
  public void input(InputStream in) throws IOException {
    type = Utils.inputByte(in);
  }

  public int length() {
    return 1;
  }

  public void output(OutputStream out) throws IOException {
    // Only the low 8 bits of type reach the stream, so a value of 256 is written as 0; length()
    // reports 1 to match.
    out.write((byte)type);
  }

  public String toString() {
    switch (type) {
    case 0:
      return "hello_request";
    case 1:
      return "client_hello";
    case 2:
      return "server_hello";
    case 11:
      return "certificate";
    case 12:
      return "server_key_exchange";
    case 13:
      return "certificate_request";
    case 14:
      return "server_hello_done";
    case 15:
      return "certificate_verify";
    case 16:
      return "client_key_exchange";
    case 20:
      return "finished";
    }
    // Codes outside the list, such as 3 or 21, fall through to here.
    return "unknown";
  }

}
