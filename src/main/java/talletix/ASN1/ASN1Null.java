/*
 * Represents the universal NULL element, which is encoded as a header alone with no content
 * octets.
 */
package talletix.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ASN1Null implements ASN1Object {
	
	private ASN1Header header;
	
	public ASN1Null() {
		header = new ASN1Header(ASN1Header.NULL, ASN1Header.UNIVERSAL, ASN1Header.PRIMITIVE, 0);
	}
	
	public ASN1Null(InputStream inputstream) throws IOException {
		input(inputstream);
	}
	
	/**
	 * Accepts an element only if it has universal class and tag NULL; the length read from the
	 * header is kept and counts in length().
	 */
	public void input(InputStream inputstream) throws IOException {
		header = new ASN1Header();
		header.input(inputstream);
		if(header.tagClass != ASN1Header.UNIVERSAL)
			throw new IOException("Only UNIVERSAL tags are supported in this method");
		if(header.tag != ASN1Header.NULL)
			throw new IOException("Got tag " + header.tag + " instead of NULL");
	}
	
	public int length() {
		return header.totalLength();
	}
	
	public void output(OutputStream outputstream) throws IOException {
		header.output(outputstream);
	}
	
}
