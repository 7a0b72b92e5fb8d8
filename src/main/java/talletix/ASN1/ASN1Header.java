/*
 * Encodes and decodes the identifier and length octets of a BER or DER element, and reads or skips
 * the body that follows. The public fields tag, tagClass, method and bodyLength are set by a
 * constructor or by input, and output writes them back. readBody and skipBody consume that
 * element's body from the same stream, so they belong right after input. length() is the header's
 * own size, and totalLength() adds bodyLength. For indefinite length, bodyLength stays 0 until
 * readBody collects the body and stores its size.
 */
package talletix.ASN1;

import talletix.Streamable;
import talletix.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ASN1Header implements Streamable {
	
	public int tagClass;
	public static final int UNIVERSAL = 0;
	public static final int APPLICATION = 1;
	public static final int CONTEXT_SPECIFIC = 2;
	public static final int PRIVATE = 3;
	
	public int tag;
	public static final int END_OF_CONTENTS = 0;
	public static final int BOOLEAN = 1;
	public static final int INTEGER = 2;
	public static final int BIT_STRING = 3;
	public static final int OCTET_STRING = 4;
	public static final int NULL = 5;
	public static final int OBJECT_IDENTIFIER = 6;
	public static final int OBJECT_DESCRIPTOR = 7;
	public static final int EXTERNAL = 8;
	public static final int REAL = 9;
	public static final int ENUMERATED = 10;
	public static final int UTF8_STRING = 12;
	public static final int SEQUENCE = 16;
	public static final int SET = 17;
	public static final int NUMERIC_STRING = 18;
	public static final int PRINTABLE_STRING = 19;
	public static final int TELETEX_STRING = 20;
	public static final int T61STRING = 20;
	public static final int VIDEOTEX_STRING = 21;
	public static final int IA5STRING = 22;
	public static final int UTCTIME = 23;
	public static final int GENERALIZED_TIME = 24;
	public static final int GRAPHIC_STRING = 25;
	public static final int VISIBLE_STRING = 26;
	public static final int ISO646_STRING = 26;
	public static final int GENERAL_STRING = 27;
	public static final int UNIVERSAL_STRING = 28;
	public static final int BMP_STRING = 30;
	
	public int method;
	public static final int PRIMITIVE = 0;
	public static final int CONSTRUCTED_DEFINITE = 1;
	/**
	 * Encoded with the constructed bit just like CONSTRUCTED_DEFINITE; it differs only in the
	 * length octet, which is 0x80.
	 */
	public static final int CONSTRUCTED_INDEFINITE = 2;
	
	public int bodyLength;
	
	/**
	 * Bodies longer than this are read in pieces of at most this size, so no array of the declared
	 * length is allocated before that data has been read.
	 */
	private static final int READ_CHUNK = 8192;
	
	public ASN1Header() {
	}
	
	public ASN1Header(int tag, int tagClass) {
		this(tag, tagClass, CONSTRUCTED_INDEFINITE, 0);
	}
	
	public ASN1Header(int tag, int tagClass, int method, int bodyLength) {
		this.tag = tag;
		this.tagClass = tagClass;
		this.method = method;
		this.bodyLength = bodyLength;
	}
	
	public ASN1Header(InputStream inputstream) throws IOException {
		input(inputstream);
	}
	
	public InputStream bodyInputStream(InputStream inputstream) throws IOException {
		return new ByteArrayInputStream(readBody(inputstream));
	}
	
	int bodyLengthLength() {
		if(method == CONSTRUCTED_INDEFINITE)
			return 1;
		// The short form for lengths under 128 is one octet; longer lengths add the octet count
		// from ASN1Utils.lengthBase256.
		return 1 + (bodyLength < 128 ? 0 : ASN1Utils.lengthBase256(bodyLength));
	}
	
	public byte[] headerAndBody(InputStream inputstream) throws IOException {
		byte[] body = readBody(inputstream);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		output(bo);
		bo.write(body);
		return bo.toByteArray();
	}
	
	public void input(InputStream inputstream) throws IOException {
		inputTag(inputstream);
		inputLength(inputstream);
	}
	
	void inputLength(InputStream inputstream) throws IOException {
		// Under 128, the octet is the length itself. Exactly 128 marks indefinite length and
		// switches method to CONSTRUCTED_INDEFINITE. Otherwise the low seven bits give the number
		// of big-endian length octets that follow, at most four; for example, 0x82 0x01 0x2C
		// yields 300. A four-octet length with its top bit set turns negative as an int and is
		// rejected.
		int in = Utils.inputByte(inputstream) & 0xff;
		if(in < 128)
			bodyLength = in;
		
		else if(in == 128) {
			method = CONSTRUCTED_INDEFINITE;
			bodyLength = 0;
		}
		else {
			int k = in & 0x7f;
			if(k > 4)
				throw new IOException("Length is too big: takes " + k + " bytes");
			bodyLength = 0;
			for(int i = 0; i < k; i++) {
				bodyLength <<= 8;
				bodyLength |= Utils.inputByte(inputstream) & 0xff;
			}
			if(bodyLength < 0)
				throw new IOException("Length is too big: " + (bodyLength & 0xffffffffL));
		}
	}
	
	void inputTag(InputStream inputstream) throws IOException {
		int in = Utils.inputByte(inputstream) & 0xff;
		// The top two bits are the class, bit 0x20 marks constructed, and the low five bits hold
		// the tag; the value 31 there means the tag number follows in base-128 octets. A
		// constructed tag is recorded as definite until inputLength sees 0x80.
		tagClass = in >> 6;
		method = (in & 0x20) == 0 ? PRIMITIVE : CONSTRUCTED_DEFINITE;
		tag = in & 0x1f;
		if(tag == 0x1f)
			tag = ASN1Utils.inputBase128(inputstream);
	}
	
	public int length() {
		return tagLength() + bodyLengthLength();
	}
	
	public void output(OutputStream outputstream) throws IOException {
		outputTag(outputstream);
		outputLength(outputstream);
	}
	
	void outputLength(OutputStream outputstream) throws IOException {
		if(method == CONSTRUCTED_INDEFINITE) {
			outputstream.write(128);
			return;
		}
		if(bodyLength < 128) {
			outputstream.write(bodyLength);
			return;
		}
		// Picks the fewest octets that hold bodyLength. For example, 300 gives k = 2 and is
		// written as 0x82 0x01 0x2C.
		int k = bodyLength < 0x100 ? 1 : bodyLength < 0x10000 ? 2 : bodyLength < 0x1000000 ? 3 : 4;
		outputstream.write(128 | k);
		for(k--; k >= 0; k--) {
			outputstream.write((bodyLength >> 8*k) & 0xff);
		}
	}
	
	void outputTag(OutputStream outputstream) throws IOException {
		// Tags of 31 and above put 31 in the low five bits and write the tag number in base 128
		// after the first octet.
		int k = tag < 31 ? tag : 31;
		int tagbyte = (tagClass << 6) | k;
		if(method != PRIMITIVE)
			tagbyte |= 0x20;
		outputstream.write(tagbyte);
		if(tag >= 31)
			ASN1Utils.outputBase128(tag, outputstream);
	}
	
	public byte[] readBody(InputStream inputstream) throws IOException {
		if(method != CONSTRUCTED_INDEFINITE) {
			if(bodyLength <= READ_CHUNK) {
				byte[] result = new byte[bodyLength];
				Utils.inputByteArray(result, inputstream);
				return result;
			}
			ByteArrayOutputStream result = new ByteArrayOutputStream(READ_CHUNK);
			int remaining = bodyLength;
			while(remaining > 0) {
				byte[] part = new byte[Math.min(READ_CHUNK, remaining)];
				Utils.inputByteArray(part, inputstream);
				result.write(part);
				remaining -= part.length;
			}
			return result.toByteArray();
		}
		
		// For indefinite length, the body is copied one child at a time: each child header is
		// re-serialized and its body is read recursively. This continues until an end-of-contents
		// header (class 0, tag 0, length 0) arrives; that header is written too, so the result
		// ends with 00 00.
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		
		while(true) {
			ASN1Header h = new ASN1Header();
			h.input(inputstream);
			
			h.output(result);
			
			if(h.tagClass == 0 && h.tag == 0 && h.bodyLength == 0)
				break;
			
			byte[] body = h.readBody(inputstream);
			
			result.write(body);
		}
		
		byte[] out = result.toByteArray();
		// The collected size includes the end-of-contents octets, so totalLength covers the whole
		// element while method stays indefinite.
		bodyLength = out.length;
		
		return out;
	}
	
	/**
	 * Walks the same structure as readBody but discards the octets; for definite length it reads
	 * bodyLength bytes one at a time.
	 */
	public void skipBody(InputStream inputstream) throws IOException {
		if(method != CONSTRUCTED_INDEFINITE) {
			for(int i = 0; i < bodyLength; i++)
				Utils.inputByte(inputstream);
			return;
		}
		
		while(true) {
			ASN1Header h = new ASN1Header();
			h.input(inputstream);
			
			if(h.tagClass == 0 && h.tag == 0 && h.bodyLength == 0)
				break;
			
			h.skipBody(inputstream);
		}
	}
	
	int tagLength() {
		return 1+(tag < 31 ? 0 : ASN1Utils.lengthBase128(tag));
	}
	
	public String toString() {
		String[] tagClasses = new String[]{"universal", "application", "context-specific", "private"};
		String[] tags = new String[]{"END OF CONTENTS", "BOOLEAN", "INTEGER", "BIT STRING", "OCTET STRING", "NULL", "OBJECT IDENTIFIER", "ObjectDescriptor", "EXTERNAL", "REAL", "ENUMERATED", "11", "12", "13", "14", "15", "SEQUENCE", "SET", "NumericString", "PrintableString", "T61String", "VideotexString", "IA5String", "UTCTime", "GeneralizedTime", "GraphicString", "VisibleString", "GeneralString", "UniversalString", "29", "BMPString"};
		String[] methods = new String[]{"primitive", "constructed", "constructed"};
		
		// Universal tags below 31 get a name and all others print as a number; indefinite length
		// prints as unknown.
		return tagClasses[tagClass] + " " + 
				(tagClass == UNIVERSAL && tag < tags.length ? tags[tag] : Integer.toString(tag)) + " " + 
				methods[method] + " length=" + 
				(method == CONSTRUCTED_INDEFINITE ? "unknown" : Integer.toString(bodyLength));
	}
	
	public int totalLength() {
		return length() + bodyLength;
	}
	
}
