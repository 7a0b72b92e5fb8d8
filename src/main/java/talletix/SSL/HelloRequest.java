package talletix.SSL;

import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A Handshake Protocol (record protocol Type) message object.
 *
 * SSL or TLS.
 */

class HelloRequest extends HandshakeMessage {

  public void input(InputStream in) throws IOException {
    // The length is discarded; any bytes after it are left unread.
    Utils.input24bit(in);
  }

  public int length() {
    return 3;
  }

  public void output(OutputStream out) throws IOException {
      // The body is empty, so only a zero length is sent.
      Utils.output24bit(0, out);
  }

}
