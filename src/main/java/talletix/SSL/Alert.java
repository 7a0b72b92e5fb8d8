/*
 * Handles a two-byte protocol alert: a level byte and a description byte, read and written in that
 * order, plus a readable rendering for logs.
 */
package talletix.SSL;

import talletix.Streamable;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class Alert implements Streamable {
  
  /**
   * The upper-case constants cover a subset of the codes. The lower-case ones below repeat those
   * values and add the rest, so either spelling gives the same byte.
   */
  public static final int WARNING = 1;
  public static final int FATAL = 2;
  public static final int CLOSE_NOTIFY = 0;
  public static final int UNEXPECTED_MESSAGE = 10;
  public static final int HANDSHAKE_FAILURE = 40;
  public static final int NO_CERTIFICATE = 41;
  public static final int BAD_CERTIFICATE = 42;
  public static final int UNSUPPORTED_CERTIFICATE = 43;

  public static final int warning = 1;
  public static final int fatal = 2;
  
  public static final int close_notify = 0;
  public static final int unexpected_message = 10;
  public static final int bad_record_mac = 20;
  public static final int decompression_failure = 30;
  public static final int handshake_failure = 40;
  public static final int no_certificate = 41;
  public static final int bad_certificate = 42;
  public static final int unsupported_certificate = 43;
  public static final int certificate_revoked = 44;
  public static final int certificate_expired = 45;
  public static final int certificate_unknown = 46;
  public static final int illegal_parameter = 47;
  
  int level, description;
  
  /**
   * The no-argument form leaves both fields at 0 until input fills them.
   */
  Alert() {}
  
  Alert(int level, int description) {
    this.level = level; this.description = description;
  }
  
  public void input(InputStream inStream) throws IOException {
    // Each byte is stored as read, without any check against the known codes.
    level = Utils.inputByte(inStream);
    description = Utils.inputByte(inStream);
  }
  
  /**
   * The size is fixed: one byte each for level and description.
   */
  public int length() { return 2; }
  
  public void output(OutputStream outStream) throws IOException {
    outStream.write(level);
    outStream.write(description);
  }
  
  /**
   * Codes outside the known sets print as unknown. For example, level 2 with description 40 gives
   * fatal handshake_failure, and level 3 with 20 gives unknown bad_record_mac.
   */
  public String toString() {
    String s1 = "", s2 = "";
    switch (level) {
      case 1: s1 = "warning"; break;
      case 2: s1 = "fatal"; break;
      default: s1 = "unknown"; break;
    }
    switch (description) {
      case 0: s2 = "close_notify"; break;
      case 10: s2 = "unexpected_message"; break;
      case 20: s2 = "bad_record_mac"; break;
      case 30: s2 = "decompression_failure"; break;
      case 40: s2 = "handshake_failure"; break;
      case 41: s2 = "no_certificate"; break;
      case 42: s2 = "bad_certificate"; break;
      case 43: s2 = "unsupported_certificate"; break;
      case 44: s2 = "certificate_revoked"; break;
      case 45: s2 = "certificate_expired"; break;
      case 46: s2 = "certificate_unknown"; break;
      case 47: s2 = "illegal_parameter"; break;
      default: s2 = "unknown"; break;
    }
    return s1 + " " + s2;
  }
}
