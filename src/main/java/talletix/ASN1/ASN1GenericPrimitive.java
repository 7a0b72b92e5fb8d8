/*
 * Holds a primitive ASN.1 element as a header plus its raw body octets, under any tag and tag
 * class. It can take the body of another encoded object and place it under a new tag. withTag goes
 * the other way: it re-encodes the body under a given tag and parses the result through
 * ASN1Utils.inputASN1Object into whatever type that tag yields.
 */
package talletix.ASN1;

import talletix.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ASN1GenericPrimitive implements ASN1Object {
	
	private ASN1Header header;
	private byte[] body;
	
	public ASN1GenericPrimitive(ASN1Object data, int tag) {
		this(data, tag, ASN1Header.CONTEXT_SPECIFIC);
	}
	
	/**
	 * The data object is serialized, and its own header is read and dropped so that only its body
	 * octets are kept. An IOException from this in-memory parse is rethrown as a RuntimeException.
	 */
	public ASN1GenericPrimitive(ASN1Object data, int tag, int tagClass) {
		ByteArrayInputStream dataIS = new ByteArrayInputStream(Utils.toBytes(data));
		try {
			ASN1Header dh = new ASN1Header(dataIS);
			byte[] db = dh.readBody(dataIS);
			initialize(db, tag, tagClass);
		}
		catch(IOException ioe) {
			throw new RuntimeException(ioe.toString());
		}
	}
	
	public ASN1GenericPrimitive(InputStream inputstream) throws IOException {
		input(inputstream);
	}
	
	public ASN1GenericPrimitive(InputStream inputstream, int tag) throws IOException {
		this(inputstream, tag, ASN1Header.CONTEXT_SPECIFIC);
	}
	
	/**
	 * Reads any primitive element, then rejects it if its tag or tag class differs from the
	 * expected ones. The element's octets have already been consumed from the stream at that
	 * point.
	 */
	public ASN1GenericPrimitive(InputStream inputstream, int tag, int tagClass) throws IOException {
		input(inputstream);
		
		if(header.tag != tag)
			throw new IOException("Got tag " + header.tag + " instead of " + tag);
		
		if(header.tagClass != tagClass)
			throw new IOException("Got tag class " + header.tagClass + " instead of " + tagClass);
	}
	
	public ASN1GenericPrimitive(byte[] input, int tag) {
		this(input, tag, ASN1Header.CONTEXT_SPECIFIC);
	}
	
	public ASN1GenericPrimitive(byte[] input, int tag, int tagClass) {
		initialize(input, tag, tagClass);
	}
	
	private void initialize(byte[] input, int tag, int tagClass) {
		body = input;
		// The header's body length comes from the array, which is stored without copying.
		header = new ASN1Header(tag, tagClass, ASN1Header.PRIMITIVE, body.length);
	}
	
	public void input(InputStream inputstream) throws IOException {
		ASN1Header header = new ASN1Header(inputstream);
		if(header.method != ASN1Header.PRIMITIVE)
			throw new IOException("Got encoding method " + header.method + " instead of " + ASN1Header.PRIMITIVE);
		initialize(header.readBody(inputstream), header.tag, header.tagClass);
	}
	
	public int length() {
		return header.totalLength();
	}
	
	
	public void output(OutputStream outputstream) throws IOException {
		header.output(outputstream);
		outputstream.write(body);
	}
	
	// FIXME: Find a better method name.
	public ASN1Object withTag(int tag) throws IOException {
		return withTag(tag, ASN1Header.UNIVERSAL);
	}
    
    public ASN1Object withTag(int tag, int tagClass) throws IOException {
    	ASN1Header h = new ASN1Header(tag, tagClass, ASN1Header.PRIMITIVE, body.length);
    	ByteArrayOutputStream bais = new ByteArrayOutputStream(h.length() + body.length);
    	h.output(bais);
    	bais.write(body);
    	return ASN1Utils.inputASN1Object(new ByteArrayInputStream(bais.toByteArray()));
	}
	
}
