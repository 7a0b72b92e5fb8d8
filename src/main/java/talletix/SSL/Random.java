package talletix.SSL;

import talletix.RandomBitsSource;
import talletix.Streamable;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * A Random object.
 *
 * Implementation of SSL/TLS Random.
 * Implements Streamable.
 */

class Random implements Streamable {

  /**
   * The number of seconds since the UNIX epoch according to GMT time.
   */
  private int gmtUnixTime;

  /**
   * The 28 random bytes themselves.
   */
  private byte[] randomBytes = new byte[28];

  public Random() {
    // With no source, time and bytes stay zero until input() fills them.
    this(null);
  }

  /**
   * Setup the Random Object.
   * @param randomness randomness for the Random Object
   */
  public Random(RandomBitsSource randomness) {
    if (randomness != null) {
        // current time in seconds (UNIX time)
        gmtUnixTime = (int)((new Date()).getTime()/1000);
        randomness.randomBytes(randomBytes);
    }
  }

  /**
   * <tt>this.gmtUnixTime = inputWord(in);
   * Utils.inputByteArray(randomBytes, in);</tt>.
   */
  public void input(InputStream in) throws IOException {
    gmtUnixTime = Utils.inputWord(in);
    Utils.inputByteArray(randomBytes, in);
  }

  public int length() {
    // 4 time bytes plus 28 random bytes, 32 in all.
    return 4 + randomBytes.length;
  }

  public void output(OutputStream out) throws IOException {
    Utils.outputWord(gmtUnixTime, out);
    out.write(randomBytes);
  }

  public String toString() {
    try {
      // Multiplying by 1000L in long avoids int overflow, e.g. 2,000,000,000 * 1000.
      return "Date = " + new Date(gmtUnixTime*1000L) + ", randomBytes = " + Utils.toHexString(randomBytes);
    } catch (Exception e) {
      return "Date = " + gmtUnixTime +
          ", randomBytes =" + Utils.toHexString(randomBytes);
    }
  }

}
