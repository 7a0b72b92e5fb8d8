/*
 * Holds an ASN.1 BIT STRING as a byte array plus a count of 0 to 7 unused low bits in the last
 * octet, and reads and writes its encoded form. Bit index i lives in octet i/8 under mask 1 << (7
 * - i%8), so index 0 is the most significant bit of the first octet. A primitive encoding is read
 * directly, while a constructed one is parsed through ASN1GenericConstructed and its segments are
 * joined. Each time the value is replaced, initialize rebuilds the header, whose body length
 * counts the leading unused-count octet.
 */
package talletix.ASN1;

import talletix.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;

/**
 *	ASN.1 object BIT STRING.
 *	<PRE>
 *	bitstring ::= CHOICE {
 *		normal RFC2459BitString,
 *
 *		nonDERBitString SEQUENCE OF RFC2459BitString
 *--			(WITH COMPONENTS {
 *--				...,
 *--				value(SIZE(0..MAX))
 *--			}
 *--			)
 *	}
 *	
 *	RFC2459BitString ::= BIT STRING(SIZE(0..MAX))
 *	</PRE>
 */
public class ASN1BitString implements ASN1Object {
	
	private int unused;
	private ASN1Header header;
	private byte[] value;
	
	public ASN1BitString() {
		this(new byte[0], 0);
	}
	
	/**
	 *	Construct bitstring that has an occupied length of len bits.
	 */
	public ASN1BitString(int len) {
		// Rounds up to whole octets. For len = 10 this gives 9/8+1 = 2 octets and 16 - 10 = 6
		// unused bits, and len = 0 gives an empty array.
		int val = len == 0 ? 0 : (len - 1) / 8 + 1;
		initialize(new byte[val], val * 8 - len);
	}
	
	/**
	 *	Construct from InputStream. Content is DER- or BER-encoded.
	 */
	public ASN1BitString(InputStream inputstream) throws IOException {
		input(inputstream);
	}
	
	/**
	 * Bit i of f, counted from its least significant end, is stored at string index i. For
	 * example, f = 6 (binary 110) gives a 3-bit string with indices 1 and 2 set: one octet 0x60
	 * with 5 unused bits.
	 */
	public ASN1BitString(BigInteger f) {
		this(f.bitLength());
		for(int i = 0; i < bitLength(); i++) {
			if(f.testBit(i))
				setBit(i);
		}
	}
	
	/**
	 *	Construct with no bits unused.
	 */
	public ASN1BitString(byte[] value) {
		initialize(value, 0);
	}
	
	/**
	 *	Construct with number of bits unused.
	 */
	public ASN1BitString(byte[] value, int unused) {
		initialize(value, unused);
	}
	
	public int bitLength() {
		return 8 * value.length - unused;
	}
	
	public void clearBit(int index) {
		// Valid indices run from 0 to bitLength() - 1, so the unused low bits of the last octet
		// are out of range; setBit and testBit use the same check.
		if(index < 0 || index >= 8 * value.length - unused) 
			throw new ArithmeticException("Bit index out of bounds");
		value[index / 8] &= ~(0x1 << (7 - index % 8));
	}
	
	public int getUnused() {
		return unused;
	}
	
	public byte[] getValue() {
		return value;
	}
	
	/**
	 * An empty value forces unused to 0 because there is no last octet to hold unused bits;
	 * otherwise a count outside 0..7 is rejected. The array is stored as given, and the header
	 * length is value.length + 1 for the unused-count octet.
	 */
	private void initialize(byte[] value, int unused) {
		if(value.length == 0)
			unused = 0;
		if(unused < 0 || unused > 7)
			throw new IllegalArgumentException();
		this.value = value;
		this.unused = unused;
		this.header = new ASN1Header(ASN1Header.BIT_STRING, 
									  ASN1Header.UNIVERSAL, 
									  ASN1Header.PRIMITIVE, 
									  value.length + 1);
	}
	
	public void input(InputStream inputstream) throws IOException {
		ASN1Header header = new ASN1Header(inputstream);
		
		if(header.tagClass != ASN1Header.UNIVERSAL)
			throw new IOException("Only UNIVERSAL tags are accepted in this method.");
		
		if(header.tag != ASN1Header.BIT_STRING)
			throw new IOException("Got tag " + header.tag + " instead of " + ASN1Header.BIT_STRING);
		
		if(header.method != ASN1Header.PRIMITIVE) {
			int segmentUnused = 0;
			ByteArrayOutputStream sizeExpl = new ByteArrayOutputStream();
			
			// The header octets have already been consumed, so they are written again in front of
			// the remaining stream; this lets ASN1GenericConstructed parse the whole element
			// itself.
			inputstream = new SequenceInputStream(new ByteArrayInputStream(Utils.toBytes(header)), inputstream);
			ASN1GenericConstructed bsStrSeq = new ASN1GenericConstructed(inputstream);
			for(int i = 0; i < bsStrSeq.elements().size(); i++) {
				// Each segment must decode as a BIT STRING; any other type fails this cast with
				// ClassCastException.
				ASN1BitString temp = (ASN1BitString)bsStrSeq.elementAt(i);
				// only the last segment may have unused bits
				if(segmentUnused != 0)
					throw new IOException("Illegal encoding of bit-string.");
				sizeExpl.write(temp.getValue());
				segmentUnused = temp.getUnused();
			}
			
			// The unused count of the last segment becomes the unused count of the joined value.
			initialize(sizeExpl.toByteArray(), segmentUnused);
			return;
		}
		
		if(header.bodyLength == 0)
			throw new IOException("Body is empty.");
		
		byte[] body = header.readBody(inputstream);
		// The first body octet holds the unused-bit count, and only its low three bits are kept;
		// the remaining octets are the bits.
		unused = body[0] & 7;
		byte[] bits = new byte[body.length - 1];
		System.arraycopy(body, 1, bits, 0, bits.length);
		initialize(bits, unused);
	}
	
	/**
	 * Packs up to the first four octets big-endian into octet, then reverses them so that string
	 * index i becomes bit i of the result, matching the BigInteger constructor. For value {0x60}
	 * with 5 unused bits, octet is 0x60000000 and the three passes yield 0 + 2 + 4 = 6.
	 */
	public int intValue() {
		if(value.length == 0)
			return 0;
		
		int octet = 0;
		for(int i = 0; i < 4; i++) {
			if(i == value.length - 1) {
				// Only the first four octets are read. The unused low bits of the last octet are
				// cleared before the bits are reversed into result.
				octet += (value[i] & 0xff & (0xff << unused)) << 8*(3 - i);
				break;
			}
			else
				octet += (value[i] & 0xff) << 8*(3 - i);
		}
		
		int result = 0;
		for(int i = 0; i < bitLength(); i++) {
			result += (octet & 0x80000000) != 0 ? 1 << i : 0;
			octet <<= 1;
		}
		
		return result;
	}
	
	public int length() {
		return header.totalLength();
	}
	
	/**
	 * Writes the header, then the unused-count octet, then the bits. When some bits are unused,
	 * the last octet is written with those low bits masked to zero, and value itself is left
	 * unchanged.
	 */
	public void output(OutputStream outputstream) throws IOException {
		header.output(outputstream);
		outputstream.write(unused);
		if(unused == 0)
			outputstream.write(value);
		else {
			outputstream.write(value, 0, value.length - 1);
			outputstream.write((value[value.length - 1] & (0xff << unused)) & 0xff);
		}
	}
	
	public void setBit(int index) {
		if(index < 0 || index >= 8 * value.length - unused) 
			throw new ArithmeticException("Bit index out of bounds");
		value[index / 8] |= 0x1 << (7 - index % 8);
	}
	
	
	public boolean testBit(int index) {
		if(index < 0 || index >= 8 * value.length - unused) 
			throw new ArithmeticException("Bit index out of bounds");
		return (value[index / 8] & (0x1 << (7 - index % 8))) != 0;
	}
	
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("BIT STRING ");
		result.append(Utils.toHexString(value));
		if(unused != 0)
			result.append("(" + unused + " unused)");
		return result.toString();
	}
	
}
