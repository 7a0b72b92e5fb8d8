/*
 * Streams a BigInteger as a two-byte length followed by that many bytes of the value.
 */
package talletix.SSL;

import talletix.Streamable;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

// Describes a non-negative, variable-length integer
class Biguint implements Streamable {
  
  BigInteger val;
  
  Biguint() {
    val = BigInteger.valueOf(0);
  }
  
  Biguint(BigInteger val) {
    this.val = val;
  }
  
  Biguint(byte[] bytes) {
    // Signum 1 reads the bytes as unsigned, so a leading 0xFF byte still gives a positive value.
    val = new BigInteger(1, bytes);
  }
  
  public void input(InputStream inStream) throws IOException {
    // The length is masked to 0..65535, so a length with the high bit set does not turn negative.
    int len = Utils.inputShort(inStream) & 0xFFFF;
    val = Utils.inputBignum(len, inStream);
  }
  
  public int length() {
    return 2 + Utils.length(val);
  }
  
  public void output(OutputStream outStream) throws IOException {
    // length()-2 is the byte count of the value, which is written ahead of it.
    Utils.outputShort((short)(length()-2), outStream);
    Utils.outputBignum(val, outStream);
  }
  
  byte[] toByteArray() {
    return Utils.toByteArray(val);
  }
  
  public String toString() {
    return val.toString();
  }
}
