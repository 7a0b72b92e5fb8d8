package talletix.ASN1;

import talletix.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
  * Implementation of the different ASN.1 character string types. */
public class ASN1String implements ASN1Object
{
  /** Constructs reading the string from the stream. */
  public ASN1String(InputStream value) throws IOException
  {
    this.input(value);
  }

  /** Constructs loading the value we got, as an IA5String.
   *  The character set of the string has to be a
   *  subset of ISO 646:1991 International Reference Version (IA5).
   */
  public ASN1String(String value)
  {
    this.initialize(value, DEFAULT_TAG);
  }

  /** Constructs loading the value we got, with the specified
   *  tag which determines the valid character set (as is done in
   *  a TLV). The tag parameter has to be one of:
   *  {19, 20, 22, 25, 26, 27, 30, 12}. The value has to conform
   *  to the character set of the ASN.1 string type in question.
   */
  public ASN1String(String value, int tag)
  {
    this.initialize(value, tag);
  }

  public String getValue()
  {
    return this.value;
  }

  /** Tag should be a valid one for an ASN.1 string type. */
  private void initialize(String value, int tag)
  {
    int len;
    this.value = value;
    // For UTF-8 the length is counted in encoded bytes; for BMP it is two bytes per char, e.g.
    // "ab" gives 4.
    if (tag == 12) // Convert to UTF-8
    {
      valueUTF8 = Utils.toUTF8(value);
      len = valueUTF8.length;
    }
    else if (tag == 30) len = 2 * value.length();
    else len = value.length();
    // Only the tag and the length are set here; the tag is not checked against the string types.
    header = new ASN1Header(tag, 0, 0, len);
  }

  public void input(InputStream in) throws IOException
  {
    // Parts of a constructed string are appended in order into one buffer.
    StringBuffer str = new StringBuffer();
    int tag = inputChunk(in, str);
    initialize(str.toString(), tag);
  }

  private static int inputChunk(InputStream in, StringBuffer str) throws IOException
  {
    // Needed to reuse non-primitive encoded character strings
    byte []buffer = new byte[in.available()];
    // Reads all available bytes and assumes the whole object is in them; bytes past this string
    // are consumed too.
    in.read(buffer);

    ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
    ASN1Header header = new ASN1Header(bis);
    if (header.tagClass != 0) // UNIVERSAL
      throw new IOException("Got tag class " + header.tagClass + " instead of " + 0);
    int realTag = header.tag;
    switch (header.tag)
    {
      case 19 : case 20 : case 22 : case 25 : case 26 : case 27 : case 30: case 12 :
        break;
      default :
        throw new IOException("Got tag " + realTag + " instead of an ASN.1 string type.");
    }
    // A constructed string is decoded by recursing into each part, and every part must carry the
    // outer tag.
    if (header.method != 0) // not primitive
    {
      // Recursively process the component string objects, if any.
      // In this case, the object contains a sequence of character string parts
      // that should be processed in order to decode the full string value.
      ASN1GenericConstructed strObject = new ASN1GenericConstructed(new ByteArrayInputStream(buffer));
      for (int i = 0; i < strObject.elements().size(); i++)
      {
        int partialTag = inputChunk(ASN1Utils.toStream(strObject.elementAt(i)), str);
        if (partialTag != realTag)
          throw new IOException("Got tag " + partialTag + " instead of " + realTag + ".");
      }
      return realTag;
    }

    byte []value = header.readBody(bis);

    int index = 0;
    int length = value.length;
    // BMP reads big-endian pairs; an odd trailing byte is dropped.
    if (realTag == 30)
      for (; index < length - 1; index += 2)
        str.append((char)((value[index] << 8) | (value[index+1] & 0xFF)));
    else if (realTag != 12) // Ascii (iso 8859-1)
      for (; index < length; index++)
        str.append((char)(value[index] & 0xFF));
    else
      str.append(Utils.fromUTF8(value)); // UTF-8

    return realTag;
  }

  /** Returns the length of the object, including the header fields. */
  public int length()
  {
    return header.totalLength();
  }

  public void output(OutputStream out) throws IOException
  {
    header.output(out);
    switch (header.tag)
    {
      case 30 : outputBodyBMP(out, this.value); break; // BMP string
      // Uses the bytes cached by initialize() so the written body matches the header length.
      case 12 : out.write(valueUTF8); break; // UTF-8 string
      // Keeps only the low byte of each char, so chars above 255 lose their high bits.
      default : outputBodyAscii(out, this.value); // Ascii string
    }
  }

  private static void outputBodyAscii(OutputStream out, String value) throws IOException
  {
    int length = value.length();
    for (int i = 0; i < length; i++)
      out.write((byte)value.charAt(i));
  }

  private static void outputBodyBMP(OutputStream out, String value) throws IOException
  {
    int length = value.length();
    for (int i = 0; i < length; i++)
    {
      char c = value.charAt(i);
      out.write((byte)(c >> 8));
      out.write((byte)c);
    }
  }

  public String toString()
  {
    StringBuffer result = new StringBuffer();
    switch (header.tag)
    {
      case 12 : result.append("UTF8String"); break;
      case 19 : result.append("PrintableString"); break;
      case 20 : result.append("T61String"); break;
      case 22 : result.append("IA5String"); break;
      case 25 : result.append("GraphicString"); break;
      case 26 : result.append("VisibleString"); break;
      case 27 : result.append("GeneralString"); break;
      case 30 : result.append("BMPString"); break;
      default :
        throw new IllegalStateException("Unknown ASN.1 string type.");
    }
    result.append(" \"");
    result.append(value);
    result.append('\"');
    return result.toString();
  }

  /** The ASN.1 header. */
  private ASN1Header header;

  /** The character string value, in Java native format. */
  private String value;

  /** An UTF-8 version of the string, as a fast cache when outputting this string. */
  private byte []valueUTF8;

  /** The default tag, IA5String. */
  private static final int DEFAULT_TAG = 22;

}
