package talletix.SSL;

import talletix.MessageDigest;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The client and server each sends this message
 * right after the ChangeCipherSpec message has been sent
 */
class Finished extends HandshakeMessage {

  /**
   * The MD5 and SHA hashes expected over the entire handshake
   */
  private byte[] md5Hash, shaHash;

  /**
   * Shared state amongst the messages in this phase of the connection
   */
  private SSLState state;

  /**
   * Constants used in calculating the handshake hashes
   */
  static int client=0x434c4e54, server=0x53525652;

  /**
   * The expected hashes are taken from state here, so they must already be computed for the right
   * side when the message is built.
   */
  Finished(SSLState state, boolean doClient) {
    this.state=state;
    if(doClient) {
      this.md5Hash=this.state.md5HashClient;
      this.shaHash=this.state.shaHashClient;
    } else {
      this.md5Hash=this.state.md5HashServer;
      this.shaHash=this.state.shaHashServer;
    }
  }

  public void input(InputStream in) throws IOException {
    // The length field is skipped; the body is always read as 16 MD5 bytes plus 20 SHA bytes.
    Utils.input24bit(in);

    byte[] md5Hash=new byte[16], shaHash=new byte[20];

    Utils.inputByteArray(md5Hash, in);
    Utils.inputByteArray(shaHash, in);

    if(!MessageDigest.isEqual(md5Hash, this.md5Hash)
       || !MessageDigest.isEqual(shaHash, this.shaHash)) {

      // Alert 40 is sent before abort() closes the connection, then the exception stops the
      // handshake.
      state.socket.sendAlert(2, 40); // fatal alert, handshake failure
      state.socket.abort();
      throw new IOException("Incorrect handshake hash: should be "+toString()
			    +"; is md5 = "+Utils.toHexString(md5Hash)
			    +", sha = "+Utils.toHexString(shaHash));
    }

    return;
  }

  public int length() {
    // This gives 3 + 16 + 20 = 39 bytes when the state holds full-size MD5 and SHA hashes.
    return 3   // length field
	 + md5Hash.length
	 + shaHash.length;
  }

  public void output(OutputStream out) throws IOException {
    Utils.output24bit(length()-3, out);

    out.write(md5Hash);
    out.write(shaHash);

    return;
  }

  public String toString() {
    return "md5 = "+Utils.toHexString(md5Hash)+", sha = "+Utils.toHexString(shaHash);
  }

}
