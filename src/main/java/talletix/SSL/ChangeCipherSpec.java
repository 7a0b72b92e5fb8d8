/*
 * A one-byte message: output always writes the value 1, and input consumes a single byte without
 * checking it.
 */
package talletix.SSL;

import talletix.Streamable;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ChangeCipherSpec implements Streamable {
  
  public void input(InputStream inStream) throws IOException {
    Utils.inputByte(inStream);
  }
  
  public int length() { return 1; }
  
  public void output(OutputStream outStream) throws IOException {
    outStream.write(1);
  }
}
