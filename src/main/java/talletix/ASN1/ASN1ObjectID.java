package talletix.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
  * An ASN.1 object identifier type. */
public class ASN1ObjectID implements ASN1Object
{
  /** Constructs reading the object identifier from the stream. */
  public ASN1ObjectID(InputStream value) throws IOException
  {
    // The header is read first and must be UNIVERSAL tag 6; any other tag or class throws
    // IOException and leaves the object half set.
    this.input(value);
  }

  /** Constructs loading the value we got. */
  public ASN1ObjectID(int []value)
  {
    this.value = value;
    // The header is built from the value, so later changes made to the array through getValue() do
    // not update its length.
    this.header = ASN1Utils.objectIDHeader(this.value);
  }

  /** Constructs concatenating the array and the int we got. */
  public ASN1ObjectID(int []value, int x)
  {
    // Allocates one extra slot, e.g. a prefix {1, 2, 840} with x = 113549 gives {1, 2, 840,
    // 113549}.
    this.value = new int[value.length + 1];
    System.arraycopy(value, 0, this.value, 0, value.length);
    this.value[value.length] = x;
    this.header = ASN1Utils.objectIDHeader(this.value);
  }

  /** Constructs concatenating the array and the pair of ints we got. */
  public ASN1ObjectID(int []value, int x, int y)
  {
    this.value = new int[value.length + 2];
    System.arraycopy(value, 0, this.value, 0, value.length);
    this.value[value.length  ] = x;
    this.value[value.length+1] = y;
    this.header = ASN1Utils.objectIDHeader(this.value);
  }

  /** Constructs concatenating the array and the triple of ints we got. */
  public ASN1ObjectID(int []value, int x, int y, int z)
  {
    this.value = new int[value.length + 3];
    System.arraycopy(value, 0, this.value, 0, value.length);
    this.value[value.length  ] = x;
    this.value[value.length+1] = y;
    this.value[value.length+2] = z;
    this.header = ASN1Utils.objectIDHeader(this.value);
  }

  /** Constructs concatenating the array and the 4-uple of ints we got. */
  public ASN1ObjectID(int []value, int x1, int x2, int x3, int x4)
  {
    this.value = new int[value.length + 4];
    System.arraycopy(value, 0, this.value, 0, value.length);
    this.value[value.length  ] = x1;
    this.value[value.length+1] = x2;
    this.value[value.length+2] = x3;
    this.value[value.length+3] = x4;
    this.header = ASN1Utils.objectIDHeader(this.value);
  }

  /**
   * Element-by-element comparison; arrays of different lengths never match.
   */
  private boolean compare(int []x, int []y)
  {
    if (x.length != y.length) return false;
    int len = x.length;
    for (int i = 0; i < len; i++)
      if (x[i] != y[i]) return false;
    return true;
  }

  /**
   * Also accepts a bare int[] so an identifier can be checked against a constant array directly.
   */
  public boolean equals(Object y)
  {
    if (y instanceof ASN1ObjectID)
      return compare(value, ((ASN1ObjectID)y).getValue());
    else if (y instanceof int[])
      return compare(value, (int[])y);
    return false;
  }

  public int hashCode()
  {
    return Arrays.hashCode(value);
  }

  /**
   * True only when this identifier is exactly the prefix y followed by z, with no further arcs.
   */
  public boolean equals(int []y, int z)
  {
    if (value.length != y.length + 1) return false;
    for (int i = 0; i < y.length; i++)
      if (value[i] != y[i]) return false;
    if (value[y.length] != z) return false;
    return true;
  }

  public boolean equals(int []y, int z1, int z2)
  {
    if (value.length != y.length + 2) return false;
    for (int i = 0; i < y.length; i++)
      if (value[i] != y[i]) return false;
    if (value[y.length  ] != z1) return false;
    if (value[y.length+1] != z2) return false;
    return true;
  }

  public boolean equals(int []y, int z1, int z2, int z3)
  {
    if (value.length != y.length + 3) return false;
    for (int i = 0; i < y.length; i++)
      if (value[i] != y[i]) return false;
    if (value[y.length  ] != z1) return false;
    if (value[y.length+1] != z2) return false;
    if (value[y.length+2] != z3) return false;
    return true;
  }

  /** Not in TLV format. */
  public int []getValue()
  {
    // Returns the internal array itself, so callers that change it also change this object.
    return this.value;
  }

  public void input(InputStream in) throws IOException
  {
    this.header = new ASN1Header();
    header.input(in);
    if (header.tagClass != 0) // UNIVERSAL
      throw new IOException("Only UNIVERSAL tags are supported in this method");
    switch (header.tag)
    {
      case 6 :
        value = ASN1Utils.inputASN1ObjectID(header, in);
        break;
      default :
        throw new IOException("Got tag " + header.tag + " instead of OBJECT IDENTIFIER");
    }
  }

  /** Returns the length of the object, including the header fields. */
  public int length()
  {
    // Valid only once a header exists, which every constructor guarantees.
    return header.totalLength();
  }

  public void output(OutputStream out) throws IOException
  {
    header.output(out);
    ASN1Utils.outputASN1ObjectID(value, out);
  }

  public String toString()
  {
    int []val = getValue();
    StringBuffer str = new StringBuffer();
    str.append("OBJECT IDENTIFIER {");
    int len = val.length;
    for (int i = 0; i < len; i++)
    {
      str.append(val[i]);
      if (i < len - 1)
        str.append(" ");
    }
    str.append("}");
    return str.toString();
  }

  /** The ASN.1 header. */
  private ASN1Header header;
  /** The object identifier.
    * So that 1.2.840.113549 will map to {1, 2, 840, 113549}, not in TLV format. */
  private int []value;
}
