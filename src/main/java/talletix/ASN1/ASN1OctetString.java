package talletix.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
  * The ASN.1 OCTET STRING type. */
public class ASN1OctetString implements ASN1Object
{
  /** Constructs reading the octet string from the stream. */
  public ASN1OctetString(InputStream value) throws IOException
  {
    this.input(value);
  }

  /** Constructs setting the value we got. */
  public ASN1OctetString(byte []value)
  {
    // The array is kept as given, so the header length reflects its size at construction time
    // only.
    this.value = value;
    this.header = ASN1Utils.octetStringHeader(this.value);
  }

  public byte []getValue()
  {
    return this.value;
  }

  /**
   * Only a UNIVERSAL tag 4 header is accepted; anything else throws IOException.
   */
  public void input(InputStream in) throws IOException
  {
    this.header = new ASN1Header();
    header.input(in);
    if (header.tagClass != 0) // UNIVERSAL
      throw new IOException("Only UNIVERSAL tags are supported in this method");
    switch (header.tag)
    {
      case 4 :
        value = ASN1Utils.inputASN1OctetString(header, in);
        break;
      default :
        throw new IOException("Got tag " + header.tag + " instead of OCTET STRING");
    }
  }

  /** Returns the length of the object, including the header fields. */
  public int length()
  {
    return header.totalLength();
  }

  public void output(OutputStream out) throws IOException
  {
    header.output(out);
    // Writes the raw octets after the header with no further encoding.
    out.write(this.value);
  }

  /** The ASN.1 header. */
  private ASN1Header header;

  /** An octet string, consisting of an integral number of octets not having
    * any kind of TLV structure. */
  private byte []value;
}
