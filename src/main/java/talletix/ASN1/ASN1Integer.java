/*
 * Wraps a BigInteger as a universal INTEGER. The header and content octets come from ASN1Utils
 * helpers: integerHeader builds the header from the value, and outputASN1Integer writes the
 * content octets after it.
 */
package talletix.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public class ASN1Integer implements ASN1Object {
	
	private ASN1Header header;
	private BigInteger value;
	
	public ASN1Integer(long value) {
		this(BigInteger.valueOf(value));
	}
	
	public ASN1Integer(InputStream inputstream) throws IOException {
		input(inputstream);
	}
	
	public ASN1Integer(BigInteger value) {
		this.value = value;
		header = ASN1Utils.integerHeader(this.value);
	}
	
	public BigInteger getValue() {
		return value;
	}
	
	/**
	 * Rejects any element that is not a universal-class INTEGER, then hands the header to
	 * ASN1Utils so it can read the content that the header describes.
	 */
	public void input(InputStream inputstream) throws IOException {
		header = new ASN1Header();
		header.input(inputstream);
		if(header.tagClass != ASN1Header.UNIVERSAL)
			throw new IOException("Only UNIVERSAL tags are supported in this method");
		if(header.tag != ASN1Header.INTEGER)
			throw new IOException("Got tag " + header.tag + " instead of INTEGER");
		value = ASN1Utils.inputASN1Integer(header, inputstream);
	}
	
	public int length() {
		return header.totalLength();
	}
	
	public void output(OutputStream outputstream) throws IOException {
		header.output(outputstream);
		ASN1Utils.outputASN1Integer(value, outputstream);
	}
	
	
}
