package talletix;

import talletix.ASN1.ASN1GenericConstructed;
import talletix.ASN1.ASN1ObjectID;
import talletix.ASN1.ASN1Sequence;
import talletix.ASN1.ASN1Set;
import talletix.ASN1.ASN1Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** 
 *	Implements the PKCS<sub><font size="-1">12</font></sub> ShroudedKeyBag,
 *	a PKCS<sub><font size="-1">12</font></sub> Bag containing an encrypted 
 *	key of type PKCS8.
 *	
 *	@see Bag
 *	@see BagAttributes
 *	@see PKCS12Bag
 *	@see PKCS12Safe
 */
public class PKCS12ShroudedKeyBag extends PKCS12Bag {

	/** The <code>PKCS12Safe</code> that contains this 
		<code>PKCS12ShroudedKeyBag</code>. */
	private PKCS12Safe		parent;

	/** The <code>PrivateKeyPKCS8</code> carried by this
		<code>PKCS12ShroudedKeyBag</code>. */
	private PrivateKeyPKCS8	pkcs8;

	/**
	 * Cached DER form, built on the first length or output call and never reset, so later changes
	 * to pkcs8 or the password are not reflected.
	 */
	private ASN1Sequence	contents;
	/** Constructs a <code>PKCS12ShroudedKeyBag</code> to be contained by the 
		specified <code>PKCS12Safe</code>.
	
		@param parent	The <code>PKCS12Safe</code> that will contain the 
						<code>PKCS12ShroudedKeyBag</code> under construction. */
	public PKCS12ShroudedKeyBag(PKCS12Safe parent) {
		this.parent = parent;
	}
	/** Constructs a <code>PKCS12ShroudedKeyBag</code> to be contained by the 
		specified <code>PKCS12Safe</code> from the specified 
		<code>ASN1Sequence</code>.
	
		@param parent	The <code>PKCS12Safe</code> that will contain the 
						<code>PKCS12ShroudedKeyBag</code> under construction.
		@param asn1		The <code>ASN1Sequence</code> representing the 
						<code>PKCS12ShroudedKeyBag</code> under construction. */
	public PKCS12ShroudedKeyBag(PKCS12Safe parent, ASN1Sequence asn1) 
												throws IOException {
		this(parent);
		this.input(asn1);
	}
	/** Constructs a <code>PKCS12ShroudedKeyBag</code> to be contained by the 
		specified <code>PKCS12Safe</code> from the specified 
		<code>PrivateKeyPKCS8</code>.
	
		@param parent	The <code>PKCS12Safe</code> that will contain the 
						<code>PKCS12ShroudedKeyBag</code> under construction.
		@param pkcs8	The <code>PKCS8</code> object of the 
						<code>PKCS12ShroudedKeyBag</code> under construction. */
	public PKCS12ShroudedKeyBag(PKCS12Safe parent, PrivateKeyPKCS8 pkcs8) {
		this(parent);
		this.pkcs8 = pkcs8;
	}
	/** Constructs a <code>PKCS12ShroudedKeyBag</code> to be contained by the 
		specified <code>PKCS12Safe</code> from the specified 
		<code>InputStream</code>.
		Equivalent to <code>PKCS12ShroudedKeyBag(parent, 
		<code>ASN1Sequence(source)</code>)</code>.
	
		@param parent	The <code>PKCS12Safe</code> that will contain the 
						<code>PKCS12ShroudedKeyBag</code> under construction.
		@param source	The <code>InputStream</code> from which to read the DER
						representation of the <code>PKCS12ShroudedKeyBag</code> 
						under construction.
		@see ASN1Sequence#ASN1Sequence(InputStream) */
	public PKCS12ShroudedKeyBag(PKCS12Safe parent, InputStream source) 
												throws IOException {
		this(parent);
		this.input(source);
	}
	/** Returns the <code>PrivateKeyPKCS8</code> of the caller. */
	public PrivateKeyPKCS8 getPKCS8() { return this.pkcs8; }
	/** Returns the <code>PrivateKey</code> of the caller. */
	public PrivateKey getPrivateKey() {
		// Returns null when no PKCS8 object has been set yet.
		return ((this.pkcs8 == null)?(null):(this.pkcs8.getKey()));
	}
	/** Parses the specified <code>ASN1Sequence</code> into this
		<code>PKCS12ShroudedKeyBag</code>.
	
		@param asn1		The <code>ASN1Sequence</code> representing the 
						<code>PKCS12ShroudedKeyBag</code> under construction. */
	public void input(ASN1Sequence asn1) throws IOException {
			// Same SafeBag layout as a key bag: the encrypted PKCS8 structure is the first element
			// inside the explicit [0] at index 1. The parent's password is handed over here, so it
			// must be available at parse time.
			ASN1Sequence	x = (ASN1Sequence) 
					((ASN1GenericConstructed) asn1.elementAt(1)).elementAt(0);
			this.pkcs8 = new PrivateKeyPKCS8(this.parent.getPassword(), ASN1Utils.toStream(x));
	}
	/** Parses the specified <code>InputStream</code> into this
		<code>PKCS12ShroudedKeyBag</code>.  Equivalent to
		<code>input(new ASN1Sequence(source))</code>.
	
		@param source	The <code>InputStream</code> from which to parse the 
						DER representation of the <code>PKCS12ShroudedKeyBag</code>
						under construction. 
		@see #input(ASN1Sequence) */
	public void input(InputStream source) throws IOException {
		this.input(new ASN1Sequence(source));
	}
	/** Returns the length of the DER representation of the caller, in bytes,
		or 0 if it could not be generated.
	
		@see #output(OutputStream) */
	public int length() {
		// A result of 0 means the encoding failed, not that the bag is empty.
		try { return this.outputASN1().length(); } 
		catch (IOException ignore) { return 0; }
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
		<code>PKCS12ShroudedKeyBag</code>. 
		
		@throws	IOException						The <code>PKCS8</code> encoding
												of the private key could not be
												generated. */
	private ASN1Sequence outputASN1() throws IOException {
		if (this.contents != null)
			return this.contents;
		else {
			// Settings are applied on the first encoding: mode 3, iteration count 2048 and a fresh
			// random 8-byte salt. They override whatever the supplied PrivateKeyPKCS8 carried, and
			// pkcs8 must be non-null.
			this.pkcs8.setPassword(this.parent.getPassword());
			this.pkcs8.setMode(3);
			this.pkcs8.setCount(2048);
			this.pkcs8.setSalt(
				RandomBitsSource.getDefault().randomBytes(new byte[8]));

			ASN1Sequence	asn1 = new ASN1Sequence();
			// With pkcsID as 1 2 840 113549 1, this gives 1 2 840 113549 1 12 10 1 2, the PKCS#12
			// pkcs8ShroudedKeyBag type.
			asn1.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 12, 10, 1, 2));
			asn1.addElement(new ASN1GenericConstructed(this.pkcs8, 0));
			
			// A null result means there are no attributes, and the optional SET is then left out.
			ASN1Set	attrs = this.outputAttrsASN1();
			if (attrs != null)
				asn1.addElement(attrs);

			this.contents = asn1;
			return asn1;
		}
	}
	/** Sets the private key of the caller to the specified
		<code>PKCS8</code>.
	
		@param pkcs8	The <code>PrivateKeyPKCS8</code> to be carried by the 
						<code>PKCS12ShroudedKeyBag</code> under construction. */
	public void setPKCS8(PrivateKeyPKCS8 pkcs8) {this.pkcs8 = pkcs8;}
	/** Returns a <code>String</code> representation of this 
		<code>PKCS12ShroudedKeyBag</code>. */
	public String toString() {
		String s = "";
		if (this.friendlyName != null)
			s += "friendlyName = \""+this.friendlyName+"\", ";
		if (this.localKeyID != null)
			s += "localKeyID = "+Utils.toHexString(this.localKeyID)+", ";
		// Requires pkcs8 to be set. A null value throws a NullPointerException.
		s += this.pkcs8.toString();
		return s;
	}
}
