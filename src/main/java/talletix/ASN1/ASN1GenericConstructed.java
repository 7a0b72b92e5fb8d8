/*
 * Represents any constructed ASN.1 element as a tag, a tag class and an ordered Vector of child
 * ASN1Objects. len holds the summed encoded lengths of the children and feeds the definite-length
 * header, which getHeader builds lazily; contents caches the full encoding. Elements built in code
 * are encoded on the first output call and then cached. A parsed element keeps its original bytes
 * in contents and writes them back unchanged.
 */
package talletix.ASN1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class ASN1GenericConstructed implements ASN1Object {
	
	private int len;
	private int tag;
	private int tagClass;
	private ASN1Header header;
	/**
	 * Cached complete encoding. addElement sets it to null so that the next output encodes the
	 * children again.
	 */
	private byte[] contents;
	private Vector elements = new Vector();
	
	public ASN1GenericConstructed(int tag) {
		this(tag, ASN1Header.CONTEXT_SPECIFIC);
	}
	
	public ASN1GenericConstructed(int tag, int tagClass) {
		this.tag = tag;
		this.tagClass = tagClass;
	}
	
	public ASN1GenericConstructed(ASN1Object contents, int tag) {
		this(contents, tag, ASN1Header.CONTEXT_SPECIFIC);
	}
	
	public ASN1GenericConstructed(ASN1Object contents, int tag, int tagClass) {
		this(tag, tagClass);
		addElement(contents);
	}
	
	public ASN1GenericConstructed(InputStream inputstream) throws IOException {
		input(inputstream);
	}
	
	public ASN1GenericConstructed(Vector elements, int tag) {
		this(elements, tag, ASN1Header.CONTEXT_SPECIFIC);
	}
	
	/**
	 * The Vector is stored as given, and len sums each element's length() at this moment; elements
	 * added to that Vector later are not counted in len.
	 */
	public ASN1GenericConstructed(Vector elements, int tag, int tagClass) {
		this(tag, tagClass);
		this.elements = elements;
		len = 0;
		for(int i = 0, length = this.elements.size(); i < length; i++) {
			len += ((ASN1Object)this.elements.elementAt(i)).length();
		}
	}
	
	public ASN1GenericConstructed(byte[] input) throws IOException {
		input(new ByteArrayInputStream(input));
	}
	
	public ASN1GenericConstructed addElement(ASN1Object element) {
		elements.addElement(element);
		len += element.length();
		// Dropping the cached header and encoding makes the next length or output use the updated
		// len.
		contents = null;
		header = null;
		return this;
	}
	
	public ASN1Object elementAt(int index) {
		return (ASN1Object)elements.elementAt(index);
	}
	
	public Vector elements() {
		return elements;
	}
	
	private ASN1Header getHeader() {
		if(header == null)
			header = new ASN1Header(tag, tagClass, ASN1Header.CONSTRUCTED_DEFINITE, len);
		return header;
	}
	
	/**
	 * Reads the whole body first, then parses the children from that copy. For indefinite length,
	 * readBody returns the body including the closing end-of-contents octets and stores that size
	 * in bodyLength. That is why the loop stops two octets early and the final two octets must
	 * both be zero.
	 */
	public void input(InputStream inputstream) throws IOException {
		header = new ASN1Header(inputstream);
		
		byte[] headerBytes = header.readBody(inputstream);
		
		ByteArrayOutputStream c = new ByteArrayOutputStream();
		
		header.output(c);
		c.write(headerBytes);
		contents = c.toByteArray();
		
		ByteArrayInputStream body = new ByteArrayInputStream(headerBytes);
		
		if(header.method == ASN1Header.PRIMITIVE)
			throw new IOException("Constructed encoding expected");
		
		tag = header.tag;
		tagClass = header.tagClass;
		len = header.bodyLength;
		
		int totalLength = 0;
		elements = new Vector();
		while((header.method != ASN1Header.CONSTRUCTED_INDEFINITE && totalLength < len) ||
			  (header.method == ASN1Header.CONSTRUCTED_INDEFINITE && totalLength < len - 2)
		) {
			ASN1Object element = ASN1Utils.inputASN1Object(body);
			elements.addElement(element);
			totalLength += element.length();
		}
		
		if((header.method != ASN1Header.CONSTRUCTED_INDEFINITE && totalLength != len) ||
			(header.method == ASN1Header.CONSTRUCTED_INDEFINITE && (body.read() != 0 || body.read() != 0)))
			throw new IOException("Incorrect constructed length");
		// len now excludes the end-of-contents octets, but the header read from the stream is
		// kept, so length() still matches the original bytes held in contents.
		len = totalLength;
		
	}
	
	public int length() {
		return getHeader().totalLength();
	}
	
	public void output(OutputStream outputstream) throws IOException {
		if(contents != null) {
			outputstream.write(contents);
			return;
		}
		// FIXME: Distinguish between definite and indefinite length encodings.
		ByteArrayOutputStream c = new ByteArrayOutputStream();
		getHeader().output(c);
		for(Enumeration enumerator = elements.elements(); enumerator.hasMoreElements(); ) {
			((ASN1Object)enumerator.nextElement()).output(c);
		}
		contents = c.toByteArray();
		outputstream.write(contents);
	}
	
}
