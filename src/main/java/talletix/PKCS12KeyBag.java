package talletix;

import talletix.ASN1.ASN1GenericConstructed;
import talletix.ASN1.ASN1Integer;
import talletix.ASN1.ASN1Null;
import talletix.ASN1.ASN1Object;
import talletix.ASN1.ASN1ObjectID;
import talletix.ASN1.ASN1OctetString;
import talletix.ASN1.ASN1Sequence;
import talletix.ASN1.ASN1Set;
import talletix.ASN1.ASN1Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** 
 *	Implements the PKCS<sub><font size="-1">12</font></sub> KeyBag,
 *	a PKCS<sub><font size="-1">12</font></sub> Bag containing an unencrypted 
 *	key of type <code>talletix.DSAPrivateKey</code> or 
 *	<code>talletix.RSAPrivateKey</code>.
 *	
 *	@see Bag
 *	@see BagAttributes
 *	@see PKCS12Bag
 *	@see PKCS12Safe
 */
public class PKCS12KeyBag extends PKCS12Bag {

	/** The <code>PKCS12Safe</code> that contains this 
		<code>PKCS12KeyBag</code>. */
	private PKCS12Safe	parent;

	/** The <code>PrivateKey</code> carried by this
		<code>PKCS12KeyBag</code>. */
	private PrivateKey	key;

	/**
	 * Cached DER form built by outputASN1. Null means it must be rebuilt. Only input resets it, so
	 * a key set through setPrivateKey after the first length or output call is not reflected in
	 * later output.
	 */
	private ASN1Sequence	contents;
	/** Constructs a <code>PKCS12KeyBag</code> to be contained by the 
		specified <code>PKCS12Safe</code>.
	
		@param parent	The <code>PKCS12Safe</code> that will contain the 
						<code>PKCS12KeyBag</code> under construction. */
	public PKCS12KeyBag(PKCS12Safe parent) {
		// The key stays null until input or setPrivateKey supplies one. Until then, output and
		// toString fail with a NullPointerException.
		this.parent = parent;
	}
	/** Constructs a <code>PKCS12KeyBag</code> to be contained by the 
		specified <code>PKCS12Safe</code> from the specified 
		<code>ASN1Sequence</code>.
	
		@param parent	The <code>PKCS12Safe</code> that will contain the 
						<code>PKCS12KeyBag</code> under construction.
		@param asn1		The <code>ASN1Sequence</code> representing the 
						<code>PKCS12KeyBag</code> under construction. */
	public PKCS12KeyBag(PKCS12Safe parent, ASN1Sequence asn1) 
												throws IOException {
		this(parent);
		this.input(asn1);
	}
	/** Constructs a <code>PKCS12KeyBag</code> to be contained by the 
		specified <code>PKCS12Safe</code> from the specified 
		<code>PrivateKey</code>.
	
		@param parent	The <code>PKCS12Safe</code> that will contain the 
						<code>PKCS12KeyBag</code> under construction.
		@param key		The <code>PrivateKey</code> of the 
						<code>PKCS12KeyBag</code> under construction. */
	public PKCS12KeyBag(PKCS12Safe parent, PrivateKey key) {
		this(parent);
		this.key = key;
	}
	/** Constructs a <code>PKCS12KeyBag</code> to be contained by the 
		specified <code>PKCS12Safe</code> from the specified 
		<code>InputStream</code>.
		Equivalent to <code>PKCS12KeyBag(parent, 
		<code>ASN1Sequence(source)</code>)</code>.
	
		@param parent	The <code>PKCS12Safe</code> that will contain the 
						<code>PKCS12KeyBag</code> under construction.
		@param source	The <code>InputStream</code> from which to read the DER
						representation of the <code>PKCS12KeyBag</code> 
						under construction.
		@see ASN1Sequence#ASN1Sequence(InputStream) */
	public PKCS12KeyBag(PKCS12Safe parent, InputStream source) 
												throws IOException {
		this(parent);
		this.input(source);
	}
	/** Returns the <code>PrivateKey</code> of the caller. */
	public PrivateKey getPrivateKey() { return this.key; }
	
	/**
	 * Builds the AlgorithmIdentifier SEQUENCE {OID, parameters}. An RSA key gets a NULL parameter;
	 * a DSA key gets a SEQUENCE of INTEGERs p, q and g, in that order. Any other key type throws
	 * an unchecked RuntimeException.
	 */
	private ASN1Sequence getPrivateKeyAlgorithmIdentifier(PrivateKey key) {
	
		int []	dsaPrivateKeyAlgorithmID =
					{ 1, 3, 14, 3, 2, 12 };
		int []	rsaEncryptionPrivateKeyAlgorithmID =
					{ 1, 2, 840, 113549, 1, 1, 1 };
		
		ASN1Sequence	asn1 = new ASN1Sequence();
		
		if (key instanceof RSAPrivateKey) {
			asn1.addElement(new ASN1ObjectID(
							rsaEncryptionPrivateKeyAlgorithmID));
			asn1.addElement(new ASN1Null());
		}
		else if (key instanceof DSAPrivateKey) {
			asn1.addElement(new ASN1ObjectID(
							dsaPrivateKeyAlgorithmID));
			DSAParams	dsaParams = ((DSAPrivateKey) key).getParams();
			ASN1Sequence	params = new ASN1Sequence();
			params.addElement(new ASN1Integer(dsaParams.getP()));
			params.addElement(new ASN1Integer(dsaParams.getQ()));
			params.addElement(new ASN1Integer(dsaParams.getG()));
			asn1.addElement(params);
		}
		else
			throw new RuntimeException("Unsupported key type.");
		return asn1;
	}
	/**
	 * Private key payload: a DSA key becomes the INTEGER x, and an RSA key is its own DER output
	 * re-parsed into an ASN1Sequence so it can be nested as an ASN1Object. Other types throw a
	 * RuntimeException.
	 */
	private ASN1Object getPrivateKeyContents(PrivateKey key) 
												throws IOException {
		if (key instanceof DSAPrivateKey)
			return new ASN1Integer(((DSAPrivateKey) key).getX());
		else if (key instanceof RSAPrivateKey) {
			ByteArrayOutputStream outputStream = 
											new ByteArrayOutputStream();
			((RSAPrivateKey) key).output(outputStream);
			// The bytes are taken before close. Closing a ByteArrayOutputStream does not discard
			// its buffer.
			byte[] bytes = outputStream.toByteArray();
			outputStream.close();
			return new ASN1Sequence(new ByteArrayInputStream(bytes));
		}
		else
			throw new RuntimeException("Unsupported key type.");
	}
	/** Returns the ASN.1 representation of the private key of the caller
		(PKCS<sub>8</sub> style). */
	public ASN1Sequence getPrivateKeyInfo() {
		// Nothing here is cached, so each call rebuilds the structure from the current key.
		return PKCS8Info(this.key);
	}
	/** Parses the specified <code>ASN1Sequence</code> into this
		<code>PKCS12KeyBag</code>.
	
		@param asn1		The <code>ASN1Sequence</code> representing the
						<code>PKCS12KeyBag</code> under construction. */
	public void input(ASN1Sequence asn1) throws IOException {
		// Drops any cached encoding so the next output reflects the key parsed below.
		this.contents = null;
			// SafeBag layout: element 0 is the bag id, and element 1 is the explicit [0] wrapper
			// whose first element is the key SEQUENCE. Any attributes after it are not read here.
			// A malformed bag fails with an unchecked ClassCastException or
			// IndexOutOfBoundsException.
			ASN1Sequence	x = (ASN1Sequence) 
					((ASN1GenericConstructed) asn1.elementAt(1)).elementAt(0);
			this.key = Utils.inputPrivateKey(x);
	}
	/** Parses the specified <code>InputStream</code> into this
		<code>PKCS12KeyBag</code>.  Equivalent to
		<code>input(new ASN1Sequence(source))</code>.
	
		@param source	The <code>InputStream</code> from which to parse the 
						DER representation of the <code>PKCS12KeyBag</code>
						under construction. 
		@see #input(ASN1Sequence) */
	public void input(InputStream source) throws IOException {
		this.input(new ASN1Sequence(source));
	}
	/** Returns the length of the DER representation of the caller, in bytes.
	
		@see #output(OutputStream) */
	public int length() {
		// Builds and caches the encoding as a side effect, so a later output reuses the same
		// structure.
		return this.outputASN1().length();
	}
	/** Outputs the ASN.1 representation of the caller into the specified
		<code>OutputStream</code>.
		Equivalent to <code>outputASN1().output(destination)</code>.
	
		@param destination	The <code>OutputStream</code> to receive the 
							DER representation of the caller
		@see #outputASN1() */
	public void output(OutputStream destination) throws IOException {
		this.outputASN1().output(destination);
	}
	/** Returns the ASN.1 representation of this 
		<code>PKCS12KeyBag</code>. */
	private ASN1Sequence outputASN1() {
		// Built once. Later calls return the same object until input clears it.
		if (this.contents == null) {
			ASN1Sequence	asn1 = new ASN1Sequence();
			// Add bagID tag
			asn1.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 12, 10, 1, 1));
			// outputASN1 declares no checked exception, so an encoding failure reaches callers of
			// length and output as a RuntimeException.
			try {
				// Add bag contents
				asn1.addElement((ASN1GenericConstructed) 
					ASN1Utils.addImplicitTag(
						new ASN1GenericConstructed(key.getEncoded()), 0));
			} catch (IOException x) { throw new RuntimeException(x.toString()); }
			
			// A null result means there are no bag attributes, and the optional SET is then left
			// out entirely.
			ASN1Set attrs = this.outputAttrsASN1();
			if (attrs != null)
				asn1.addElement(attrs);
			
			this.contents = asn1;
		}
		return this.contents;
	}
	/**
	 * Builds a new sequence holding version 0, the
	 * algorithm identifier and an OCTET STRING of the key payload. An IOException is rethrown
	 * unchecked, and an unsupported key type throws.
	 */
	private ASN1Sequence PKCS8Info(PrivateKey key) {
		try {
			ASN1Sequence	asn1 = 
					new ASN1Sequence();
			asn1.addElement(new ASN1Integer(0L));		// Version
			asn1.addElement(getPrivateKeyAlgorithmIdentifier(key));
			asn1.addElement(new ASN1OctetString(Utils.toBytes(getPrivateKeyContents(key))));
			return asn1;
		} catch (IOException insufficientMemory) {
			throw new RuntimeException(insufficientMemory.toString());
		}
	}
	/** Sets the private key of the caller to the specified
		<code>PrivateKey</code>.
	
		@param key		The <code>PrivateKey</code> to be carried by the 
						<code>PKCS12KeyBag</code> under construction. */
	public void setPrivateKey(PrivateKey key) {this.key = key;}
	/** Returns a <code>String</code> representation of this 
		<code>PKCS12KeyBag</code>. */
	public String toString() {
		String s = "";
		if (this.friendlyName != null)
			s += "friendlyName = \""+this.friendlyName+"\", ";
		if (this.localKeyID != null)
			s += "localKeyID = "+Utils.toHexString(this.localKeyID)+", ";
		// The key must be set. A null key makes this throw a NullPointerException.
		s += this.key.toString();
		return s;
	}
}
