/*
 * An IOException subtype, so any handler for IOException also catches it; it carries an optional
 * message.
 */
package talletix.SSL;

import java.io.IOException;

public class BadMACException extends IOException {
  
  public BadMACException() {}
  
  public BadMACException(String s) {
    super(s);
  }
}
