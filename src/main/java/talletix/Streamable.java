package talletix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Objects that can be read from and written to binary streams.
 */
  public interface Streamable {
public void
input(InputStream in) throws IOException;

/**
 * Returns length of the object in bytes
 *
 */
public int
length();

/**
 * Writes exactly length() bytes, in the form input() reads back.
 */
public void
output(OutputStream out) throws IOException;

}
