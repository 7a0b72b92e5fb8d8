/*
 * Static helpers for ASN.1 encoding. The header builders create ASN1Header values for common
 * universal types, using the argument order tag, class, method and body length. The input readers
 * take a header that has already been read, plus a stream positioned at the body. The writers
 * handle integer, object-identifier, base-128 and length bytes. The length calculators must agree
 * byte for byte with those writers, so that each header declares the body length that is actually
 * written. inputASN1Object is the general entry point: it reads one whole element and dispatches
 * on tag class and tag to a concrete ASN1Object.
 */
package talletix.ASN1;

import talletix.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.Vector;

public class ASN1Utils
{
  
  // Some common object identifier prefixes
  
  
  public static final int rsaID[] = {1, 2, 840, 113549};
  
  /**
   * These prefixes are matched against full identifiers with isPrefix. pkcsID extends rsaID by one
   * arc, and pkcs12 extends pkcsID by one more.
   */
  public static final int pkcsID[] = {1, 2, 840, 113549, 1};
  
  public static final int pkcs12[] = {1, 2, 840, 113549, 1, 12};
  
  
  public static final int attrTypeID[] = {2, 5, 4};

  
  public static final int oiwAlgID[] = {1, 3, 14, 3, 2};

  
  public static final int xcmID[] = {1, 2, 840, 10040, 4};

  
  /**
   * The body length is the char count, which fits the one-byte-per-char decoding in appendBytes.
   * Tag 22 is the universal IA5String tag.
   */
  public static ASN1Header IA5StringHeader(String str) {
    return new ASN1Header(22, 0, 0, str.length());
  }
  
  
  /**
   * The object is re-encoded so that its header can be inspected. A primitive (method 0) is
   * wrapped as a generic primitive, and any other method as a generic constructed object, both
   * under newTag.
   */
  public static ASN1Object addImplicitTag(ASN1Object obj, int newTag) {
    try {
      ASN1Header header = new ASN1Header(toStream(obj));
      if (header.method == 0) return new ASN1GenericPrimitive(obj, newTag);
      else {
	header = new ASN1Header(newTag, 2, header.method, header.bodyLength);
	return new ASN1GenericConstructed(obj, newTag);
      }
    } catch (IOException ioex) {
      // Header read failures become unchecked, so callers need not declare IOException.
      throw new RuntimeException(ioex.toString());
    }
  }

  
  private static void appendBytes(StringBuffer buffer, byte[] data) {
    // Each byte becomes the char with the same value from 0 to 255, so 0xE9 becomes U+00E9.
    // Masking stops negative bytes from sign-extending.
    for (int i = 0; i < data.length; i++) buffer.append((char)(data[i] & 0xFF));
  }
  
  
  public static Date inputASN1Date(ASN1Header header, InputStream inStream) throws IOException {
    String dateStr = inputASN1String(header, inStream);
    return Utils.parseDate(dateStr);
  }
  
  
  /**
   * The body is read as big-endian two's complement, so 0x00 0x80 gives 128 while 0x80 alone gives
   * -128.
   */
  public static BigInteger inputASN1Integer(ASN1Header header, InputStream inStream) throws IOException {
    byte[] bytes = new byte[header.bodyLength];
    Utils.inputByteArray(bytes, inStream);
    return new BigInteger(bytes);
  }
  
  
  public static ASN1Object inputASN1Object(InputStream inStream) throws IOException {
    
    // First read the encoded header and body of the object as
    // a byte array, and then turn it around to instantiate the object.
    ASN1Header header = new ASN1Header();
    header.input(inStream);
    byte[] body = header.readBody(inStream);
    // The header and body are re-encoded into one buffer, so each concrete constructor can parse
    // the complete element from its first byte.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    header.output(baos);
    baos.write(body);
    ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
    
    // Class 0 dispatches on the universal tag. Class 2, the class addImplicitTag uses, dispatches
    // on the encoding method instead, because the tag number alone does not identify the content
    // type.
    if (header.tagClass == 0) {
       switch (header.tag) {
         case 0x02: return new ASN1Integer(bais);
         case 0x03: return new ASN1BitString(bais);
         case 0x04: return new ASN1OctetString(bais);
         case 0x05: return new ASN1Null(bais);
	 case 0x06: return new ASN1ObjectID(bais);
         case 0x10: return new ASN1Sequence(bais);
	 case 0x11: return new ASN1Set(bais);
	 // All of these character-string tags, including 0x13 and 0x16 built by the header helpers
	 // below, are read by the one ASN1String class.
	 case 0x0c: case 0x12: case 0x13: case 0x14: case 0x15: case 0x16:
	 case 0x19: case 0x1a: case 0x1b: case 0x1e:
	   return new ASN1String(bais);
         
         default: throw new IOException("Unrecognized ASN1 tag: " + header.tag);
       }
    } else if (header.tagClass == 2) {
      switch (header.method) {
	case 0: return new ASN1GenericPrimitive(bais);
	// Methods 1 and 2 are both treated as constructed.
	case 1: return new ASN1GenericConstructed(bais);
	case 2: return new ASN1GenericConstructed(bais);
	default: throw new IOException("Unrecognized encoding method");
      }
    }
    else throw new IOException("Unrecognized ASN1 tag class.");
  }
  
  
  public static int[] inputASN1ObjectID(ASN1Header header, InputStream inStream) throws IOException {
    byte[] body = header.readBody(inStream);
    ByteArrayInputStream bais = new ByteArrayInputStream(body);
    
    Vector vect = new Vector();
    
    // First input the first byte, which codes for the first two arcs.
    int firstByte = Utils.inputByte(bais) & 0xFF;
    // The first byte packs the first two arcs as 40*a+b, so 42 gives 1 and 2. From 80 upward the
    // first arc is taken as 2, so 85 gives 2 and 5. This byte is read as a single byte, matching
    // outputASN1ObjectID.
    if (firstByte < 80) {
      vect.addElement(new Integer(firstByte/40));
      vect.addElement(new Integer(firstByte % 40));
    } else {
      vect.addElement(new Integer(2));
      vect.addElement(new Integer(firstByte - 80));
    }
    
    // Now read the rest...
    while (bais.available() > 0) {
      int comp = inputBase128(bais);
      vect.addElement(new Integer(comp));
    }
    
    // Now convert into an int array...
    int[] id = new int[vect.size()];
    for (int i = 0; i < id.length; i++) {
      id[i] = ((Integer)vect.elementAt(i)).intValue();
    }
    return id;
  }
  
  
  public static byte[] inputASN1OctetString(ASN1Header header, InputStream inStream) throws IOException {
    // The primitive form returns the body as is. The constructed form concatenates the bodies of
    // nested primitive segments that carry the same tag.
    if (header.method == 0) return header.readBody(inStream);
    
    byte[] bytes = new byte[0];
    ByteArrayInputStream bais = new ByteArrayInputStream(header.readBody(inStream));
    
    while (bais.available() > 0) {
      ASN1Header elemHeader = new ASN1Header();
      elemHeader.input(bais);
      if ((elemHeader.tag == header.tag) && (elemHeader.method == 0)) {
	byte[] body = elemHeader.readBody(bais);
	byte[] newBytes = new byte[bytes.length + body.length];
	System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
	System.arraycopy(body, 0, newBytes, bytes.length, body.length);
	bytes = newBytes;
      }
    }
    return bytes;
  }
  
  
  public static String inputASN1String(ASN1Header header, InputStream inStream) throws IOException {
    StringBuffer buffer = new StringBuffer();
    
    // Constructed strings are joined from same-tag primitive segments, as for octet strings.
    if (header.method != 0) {
      ByteArrayInputStream bais = new ByteArrayInputStream(header.readBody(inStream));
      while (bais.available() > 0) {
	ASN1Header elemHeader = new ASN1Header();
	elemHeader.input(bais);
	if ((elemHeader.tag == header.tag) && (elemHeader.method == 0))
	  appendBytes(buffer, elemHeader.readBody(bais));
      }
    }
    else appendBytes(buffer, header.readBody(inStream));
    
    return buffer.toString();
  }

  
  /**
   * Values are big-endian, 7 bits per byte, with the high bit set on every byte except the last:
   * 0x86 0x48 gives 6*128+72 = 840. At most five bytes are read, and the loop also stops once the
   * top byte of value is non-zero. A component that keeps setting the continuation bit therefore
   * raises IOException.
   */
  public static int inputBase128(InputStream inStream) throws IOException {
    int value = 0; int count = 0;
    // This assumes that the number can be represented as a 32-bit signed
    // integer, so no more than 5 bytes.
    while (count <= 4 && (value & 0xFF000000) == 0) {
      int nextByte = Utils.inputByte(inStream);
      value = value << 7 | nextByte & 0x7F;
      count++;
      if ((nextByte & 0x80) == 0) return value;
    }
    throw new IOException("Component too large.");
  }
  
  
  public static ASN1Header integerHeader(int value) {
    return new ASN1Header(2, 0, 0, lengthASN1Integer(BigInteger.valueOf(value)));
  }
  
  
  public static ASN1Header integerHeader(BigInteger value) {
    return new ASN1Header(2, 0, 0, lengthASN1Integer(value));
  }
  
  
  /**
   * An empty p is a prefix of anything, and equal arrays count as prefixes of each other.
   */
  public static boolean isPrefix(int[] p, int[] q) {
    if (p.length > q.length) return false;
    for (int i = 0; i < p.length; i++) {
      if (p[i] != q[i]) return false;
    }
    return true;
  }

  
  public static int lengthASN1Integer(BigInteger value) {
    // This matches the size of BigInteger.toByteArray, which outputASN1Integer writes. A bitLength
    // of 7 (127) needs 1 byte, a bitLength of 8 (128) needs 2 because of the sign byte, and zero
    // needs 1.
    return value.bitLength()/8 + 1;
  }
  
  
  public static int lengthASN1ObjectID(int[] id) {
    // The count starts at 1 for the byte holding the first two arcs, and each later arc adds its
    // base-128 size. For example, {1,2,840,113549} gives 1+2+3 = 6.
    int len = 1;
    for (int i = 2; i < id.length; i++) len += lengthBase128(id[i]);
    return len;
  }
  
  
  public static int lengthBase128(int value) {
    // A value of less than 2^7 is stored in 1 byte.
    // A value of less than 2^14 is stored in 2 bytes.
    // A value of less than 2^21 is stored in 3 bytes.
    // A value of less than 2^28 is stored in 4 bytes.
    // A value of 2^28 or greater is stored in 5 bytes.
    if (value >= 0x10000000) return 5;
    if (value >= 0x00200000) return 4;
    if (value >= 0x00004000) return 3;
    if (value >= 0x00000080) return 2;
    return 1;
  }

  
  /**
   * Returns the bytes needed for the value in base 256, at most 4. Zero and negative values give
   * 1.
   */
  public static int lengthBase256(int value) {
    if (value >= 0x01000000) return 4;
    if (value >= 0x00010000) return 3;
    if (value >= 0x00000100) return 2;
    return 1;
  }


   public static ASN1Header nullHeader() {
      return new ASN1Header(5, 0, 0, 0);
   }
   
   
   public static ASN1Header objectIDHeader(int[] id) {
      return new ASN1Header(6, 0, 0, lengthASN1ObjectID(id));
   }
   
   
   public static ASN1Header octetStringHeader(byte[] data) {
      return new ASN1Header(4, 0, 0, data.length);
   }
   
   
  public static void outputASN1Integer(int value, OutputStream outStream) throws IOException {
    outputASN1Integer(BigInteger.valueOf(value), outStream);
  }
  
  
  public static void outputASN1Integer(BigInteger value, OutputStream outStream) throws IOException {
    byte[] bytes = value.toByteArray();
    
    outStream.write(bytes);
  }
  
  
  public static void outputASN1ObjectID(int[] id, OutputStream outStream) throws IOException {
    // The first two arcs are written as one byte, and write keeps only the low eight bits. The id
    // therefore needs at least two arcs, with 40*id[0]+id[1] below 256.
    outStream.write(40*id[0] + id[1]);
    for (int i = 2; i < id.length; i++) {
      outputBase128(id[i], outStream);
    }
  }
  
  
  public static void outputBase128(int value, OutputStream outStream) throws IOException
  {
     // Worked example: 113549 needs 3 groups, 6, 119 and 13, written most significant first as
     // 0x86, 0xF7 and 0x0D.
     int len = lengthBase128(value);
     for (int i = len-1; i >= 0; i--) {
       int nextByte = (value >> 7*i) & 0x7F;
       if (i != 0) nextByte |= 0x80;  // Set the high order bit if it's not the last component.
       outStream.write(nextByte);
     }
  }

  
   // Outputs a byte string representing the size of the body.
   //
   public static void outputLengthBytes(OutputStream outStream, int bodyLength) throws IOException
   {
      // Lengths below 128 use the short form, a single byte. Longer lengths use the long form: a
      // byte 0x80|n, then n length bytes big-endian. For example, 300 gives 0x82 0x01 0x2C.
      if (bodyLength >= 128) {
         int numBytes; if (bodyLength >= 0x1000000) numBytes = 4; else
            if (bodyLength >= 0x10000) numBytes = 3; else
               if (bodyLength >= 0x100) numBytes = 2; else
                  numBytes = 1;
         outStream.write(0x80 | numBytes);
         for (int i = numBytes-1; i >= 0; i--) outStream.write((bodyLength >> 8*i) & 0xFF);
      }
      else outStream.write(bodyLength);
   }


   public static ASN1Header printableStringHeader(String str) {
      return new ASN1Header(19, 0, 0, str.length());
   }
   
   
   /**
    * Tag 17 with method 1 is the constructed SET. len is the body length the caller has already
    * computed.
    */
   public static ASN1Header setHeader(int len) {
       return new ASN1Header(17, 0, 1, len);
   }
   
   
   /**
    * Tag 16 with method 1 is the constructed SEQUENCE. CertificateRequest uses it to wrap names
    * that arrive without their own SEQUENCE header.
    */
   public static ASN1Header structHeader(int len) {
      return new ASN1Header(16, 0, 1, len);
   }
   
   
   /**
    * Serializes through the object's own output method and turns IOException into
    * RuntimeException.
    */
   public static byte[] toBytes(ASN1Object obj) {
      try {
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	obj.output(baos);
	byte[] arr = baos.toByteArray();
	baos.close();
	return arr;
      } catch (IOException ioex) {
         throw new RuntimeException(ioex.toString());
      }
   }
   
   
   /**
    * Returns a re-readable copy of the encoding, which addImplicitTag uses to parse the header
    * back.
    */
   public static InputStream toStream(ASN1Object obj) {
      return new ByteArrayInputStream(toBytes(obj));
   }
}
