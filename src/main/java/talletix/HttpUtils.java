package talletix;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Contains utility methods for manipulating HTTP. All methods are static.
 */

public class HttpUtils
{
  /**
   * Parses an InputStream to obtain the HTTP header entries and stores them
   * in the given Hashtable. The keys are the header names, and the values are the
   * field values. If a Vector is given, the header names are added to it in
   * the order they first appear. The methods readCanonicalLine() and
   * toTitleCase() are used internally.
   */
  public static void parseHeaderStream(InputStream stream, Hashtable fieldTable, Vector orderedFields)
      throws IOException
  {
    String lastName = null;
    String lastValue = null;
    int pos = -1;
    String line = null;

    // Reads until a blank line or end of stream; at end of stream, any header still pending is not
    // stored.
    while ((line = readCanonicalLine(stream)) != null)
      {
        if (line.length() == 0) // last header field has been parsed
          {
            if (lastName != null && lastValue != null)
              {
                String currValue = (String) fieldTable.get(lastName);

                if (currValue != null)
                  {
                    // Repeated headers are joined with a comma; the name is added to orderedFields
                    // only the first time it appears.
                    lastValue = currValue + ", " + lastValue; // concat multi-value
                  }
                else if (orderedFields != null)
                  {
                    orderedFields.addElement(lastName);
                  }

                fieldTable.put(lastName, lastValue);
              }
            break;
          }

        // See if the current line is a continuation line. A continuation line is
        // indicated by a space or a tab at the beginning of the line.

        if (line.charAt(0) == ' ' || line.charAt(0) == '\t')
          {
            // A continuation line before any header makes the value start with the text "null".
            lastValue = lastValue + "\r\n " + line.trim();
          }
        else if ((pos = line.indexOf(":")) != -1) // look for ":" to parse the name
          {
            // The previous header is stored only when the next one begins, because continuation
            // lines may still extend it.
            if (lastName != null && lastValue != null)
              {
                String currValue = (String) fieldTable.get(lastName);

                if (currValue != null)
                  {
                    lastValue = currValue + ", " + lastValue; // concat multi-value
                  }
                else if (orderedFields != null)
                  {
                    orderedFields.addElement(lastName);
                  }

                fieldTable.put(lastName, lastValue);
              }

            // Lines without a colon are skipped. Here pos moves past the colon, so the value
            // starts right after it.
            lastName = toTitleCase(line.substring(0, pos++));

            lastValue = line.substring(pos).trim();
          }
      }
  }

  /**
   * Reads a line of text from a stream of bytes and converts them to
   * a character string, using the line feed character as the line
   * delimiter and dropping a trailing carriage return.
   */
  public static String readCanonicalLine(InputStream in)
      throws IOException
  {
    StringBuffer sb = new StringBuffer(128);

    boolean done = false;
    int ch = 0;
    while (!done)
      {
        // Each byte becomes one char, so only single-byte text survives intact.
        switch (ch = in.read())
          {
            case '\n':
            case -1:
              done = true;
              break;
            default:
              sb.append((char) ch);
          }
      }

    int len = sb.length();
    // Null means end of stream with nothing read; an empty string means a blank line.
    if (ch == -1 && len == 0)
      {
        return null;
      }

    if (len > 0 && sb.charAt(len - 1) == '\r')
      {
        sb.setLength(len - 1);
      }

    return sb.toString();
  }

  /**
   * Returns the passed string as a string in title case. The first
   * letter is capitalized as well as the first letter following a
   * hyphen.
   */
  public static String toTitleCase(String name)
  {
    StringBuffer sb = new StringBuffer(name.toLowerCase());

    // An empty name throws here, since it has no first character.
    sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));

    int len = name.length();
    for (int i = 1; i < len; i++)
      {
        if (sb.charAt(i - 1) == '-')
          {
            sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
          }
      }

    return sb.toString();
  }
}
