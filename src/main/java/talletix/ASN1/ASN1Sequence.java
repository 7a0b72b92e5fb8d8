package talletix.ASN1;

import talletix.Streamable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
  * The ASN.1 SEQUENCE/SEQUENCE OF type. */
public class ASN1Sequence implements ASN1Object
{
  public ASN1Sequence()
  {
    this.elements = new java.util.Vector();
    this.len = 0;
    // The header length starts at zero and is rebuilt on each addElement().
    this.header = ASN1Utils.structHeader(0); // update length when adding with addElement()
  }

  public ASN1Sequence(InputStream value) throws IOException
  {
    this.input(value);
  }

  /**
   * Each call adds the element's full TLV length to len and rebuilds the header, so the element
   * must already hold its final encoding.
   */
  public ASN1Sequence addElement(ASN1Object element)
  {
    elements.addElement(element);
    len += element.length();
    header = ASN1Utils.structHeader(len);
    // Clearing the cache forces output() to re-encode with the new element.
    this.contents = null; // reset cached data
    return this;
  }

  public ASN1Object elementAt(int i)
  {
    return (ASN1Object)elements.elementAt(i);
  }

  public Vector elements()
  {
    return elements;
  }

  public void input(InputStream in) throws IOException
  {
    // The raw TLV is saved before validation, so a rejected input still leaves header and contents
    // set.
    header = new ASN1Header(in);

    // Extract body and make a copy of the original TLV, as presented in the stream
    byte []bodyBuffer = header.readBody(in);
    ByteArrayOutputStream contents = new ByteArrayOutputStream();
    header.output(contents);
    contents.write(bodyBuffer);
    this.contents = contents.toByteArray();
    ByteArrayInputStream body = new ByteArrayInputStream(bodyBuffer);

    if (header.tagClass != 0) // UNIVERSAL
      throw new IOException("Only UNIVERSAL tags are supported in this method");
    if (header.method == 0) // primitive
      throw new IOException("Constructed encoding expected");
    switch (header.tag)
    {
      case 16 :
        // In the indefinite form the body length includes the trailing end-of-contents octets, so
        // the loop stops two bytes short of len.
        len = header.bodyLength;
        int index = 0;
        elements = new Vector();
        Streamable element;
        // method 2 is the indefinite-length encoding
        while (((header.method != 2) && (index < len))
               || ((header.method == 2) && (index < len-2)))
        {
          element = ASN1Utils.inputASN1Object(body);
          elements.addElement(element);
          index += element.length();
        }
        // The definite form needs the summed element lengths to match the body length exactly;
        // otherwise it throws.
        if (((header.method != 2) && (index == len))
            || ((header.method == 2) && (body.read() == 0)))
        {
          len = index;
          break;
        }
        else
          throw new IOException("Incorrect sequence length");

      default :
        throw new IOException("Got tag " + header.tag + " instead of SEQUENCE");
    }
  }

  /** Returns the length of the object, including the header fields. */
  public int length()
  {
    return header.totalLength();
  }

  public void output(OutputStream out) throws IOException
  {
    // If the object has not been modified and we have the original data,
    // use it to avoid re-encoding asymmetries.
    if (this.contents != null)
    {
      // Re-emits the exact input bytes so an unmodified sequence round-trips byte for byte.
      out.write(this.contents);
      return;
    }

    // Otherwise create the DER encoding anew.
    ByteArrayOutputStream contents = new ByteArrayOutputStream();
    header.output(contents);
    for (Enumeration e = elements.elements(); e.hasMoreElements();)
      ((ASN1Object)e.nextElement()).output(contents);
    this.contents = contents.toByteArray();
    out.write(this.contents);
  }

  /** The ASN.1 header. */
  private ASN1Header header;

  /** A contiguous list of the elements.
    * The elements are variable in length but all at the same level.
    */
  private Vector elements;

  /** Used to cache the encoding of the object, if one exists. */
  private byte []contents;

  /** To keep track of the total element length. */
  private int len;
}
