package talletix;

import talletix.ASN1.ASN1GenericConstructed;
import talletix.ASN1.ASN1GenericPrimitive;
import talletix.ASN1.ASN1Integer;
import talletix.ASN1.ASN1Object;
import talletix.ASN1.ASN1ObjectID;
import talletix.ASN1.ASN1OctetString;
import talletix.ASN1.ASN1Sequence;
import talletix.ASN1.ASN1Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/** Implements the PKCS<sub><font size="-1">12</font></sub> SafeBag 
	type, whose bags are <code>PKCS12Bag</code>s.
	
	@see PKCS12Bag
	@see PKCS12CertBag
	@see PKCS12KeyBag
	@see PKCS12ShroudedKeyBag
	@see PKCS12 */
public class PKCS12Safe implements ASN1Object {
	/** The <code>PKCS12</code> containing the caller. */
	private PKCS12			parent;
	/** The mode of encryption of the caller. */
	private int				mode			= -2; // no encryption
	/** The <code>PKCS5</code> object representing the encryption of the caller,
		if encrypted. */
	private PKCS5			pkcs5;
	/** A <code>Vector</code> of the <code>PKCS12Bag</code>s included by the 
		caller. */
	private Vector			bags;
	/** Temporary storage for the ASN.1 representation of the content
		of the caller */
	private ASN1Sequence	contents;

	/** Constructs a <code>PKCS12Safe</code> to be contained by the specified
		PKCS<sub><font size="-1">12</font></sub> file.
	
		@param parent					The containing 
										PKCS<sub><font size="-1">12</font></sub>
										file.
		@throws	OutOfMemoryError		Insufficient memory for the <code>
										PKCS12Safe</code> under construction. */
	public PKCS12Safe(PKCS12 parent) {
		// A new safe starts empty and in mode -2, the unencrypted data mode.
		this.parent = parent;
		this.bags = new Vector();
	}
	/** Constructs a PKCS<sub><font size="-1">12</font></sub>
		<code>PKCS12Safe</code> from the specified <code>PKCS12</code>,
		encrypted with the same mode specified by the
		specified <code>int</code> mode.
	
		@param parent					The containing 
										PKCS<sub><font size="-1">12</font></sub>
										file.
		@param mode						The mode of encryption used to encrypt
										the <code>PKCS12Safe</code> under 
										construction.
		@throws	OutOfMemoryError		Insufficient memory for the 
										<code>PKCS12Safe</code> under 
										construction. 
		@see #setMode(int) */
	public PKCS12Safe(PKCS12 parent, int mode) {
		this(parent);
		this.setMode(mode);
	}
	/** Constructs a PKCS<sub><font size="-1">12</font></sub>
		<code>PKCS12Safe</code> from the specified <code>PKCS12</code>
		and <code>ASN1Sequence</code>.
	
		@param parent					The containing 
										PKCS<sub><font size="-1">12</font></sub>
										file.
		@param asn1						The <code>ASN1Sequence</code>
										representing the 
										<code>PKCS12Safe</code> under
										construction.
		@throws IOException				The specified <code>ASN1Sequence</code>
										does not represent a valid 
										<code>PKCS12Safe</code>.
		@throws	OutOfMemoryError		Insufficient memory for the 
										<code>PKCS12Safe</code> under 
										construction. */
	public PKCS12Safe(PKCS12 parent, ASN1Sequence asn1) 
												throws IOException {
		this(parent);
		this.input(asn1);
	}
	/** Constructs a PKCS<sub><font size="-1">12</font></sub>
		<code>PKCS12Safe</code> from the specified <code>PKCS12</code>
		and <code>InputStream</code>.
	
		@param parent					The containing 
										PKCS<sub><font size="-1">12</font></sub>
										file.
		@param source					The <code>InputStream</code> containing
										the ASN.1 representation of the
										<code>PKCS12Safe</code> under
										construction.
		@throws IOException				The ASN.1 representation of the
										<code>PKCS12Safe</code> could not be
										parsed from the specified 
										<code>InputStream</code>.
		@throws	OutOfMemoryError		Insufficient memory for the 
										<code>PKCS12Safe</code> under 
										construction. */
	public PKCS12Safe(PKCS12 parent, InputStream source) 
												throws IOException {
		this(parent);
		this.input(source);
	}
	/** Adds the specified <code>PKCS12Bag</code> to this 
		<code>PKCS12Safe</code>. */
	public void	addBag(PKCS12Bag bag) {
		this.bags.addElement(bag);
	}
	/** Returns the <code>Vector</code> containing the caller's
		<code>PKCS12Bag</code>s. */
	public Vector	getBags() { return this.bags; }
	/** Returns the mode of encryption of the caller. */
	public int		getMode() { return this.mode; }
	/** Returns the password of the containing
		PKCS<sub><font size="-1">12</font></sub> file. */
	public String	getPassword()	{ return this.parent.getPassword(); }
	/** Parses the specified <code>ASN1Sequence</code> into this
		PKCS<sub><font size="-1">12</font></sub> <code>PKCS12Safe</code>,
		decrypting its contents if they are encrypted.
	
		@param asn1		The <code>ASN1Sequence</code> representing the
						<code>PKCS12Safe</code> under construction.
		@throws IOException	The specified <code>ASN1Sequence</code>
							does not represent a valid 
							<code>PKCS12Safe</code>. */
	public void		input(ASN1Sequence asn1) throws IOException {

		// A safeBag is extracted from the AuthenticatedSafe structure either
		// by the dataMode or by the encryptedData mode:
		
		// dataMode:
		//		octetString data = direct extraction from
		//		safeContents = ContentInfo.content
		// encryptedDataMode:
		//		octetString data = password-based decryption
		//		of encryptedData = ContentInfo.content

		byte[]	plaintext;
		try {
			// ContentInfo layout: element 0 is the content type, and element 1 is the explicit [0]
			// wrapper holding the content.
			ASN1ObjectID	contentType = (ASN1ObjectID) asn1.elementAt(0);
			ASN1GenericConstructed	content = (ASN1GenericConstructed) asn1.elementAt(1);

			// Where the content type is 1 2 840 113549 1 7 6 --
			//	Decrypt the contents, get the octetString, and convert it
			//	into a safeContents structure....
			// Where the content type is 1 2 840 113549 1 7 1 --
			//	Get the octetString contents and convert it into a
			//	safeContents structure....
			
			if (contentType.equals(ASN1Utils.pkcsID, 7, 1)) {
			
				// data (1 2 840 113549 1 7 1)

				this.mode = -2;
				// In data mode the safeContents bytes are carried directly as an OCTET STRING.
				plaintext =
					((ASN1OctetString) content.elementAt(0)).getValue();
			}
			else if (contentType.equals(ASN1Utils.pkcsID, 7, 6)) {
			
				// encryptedData (1 2 840 113549 1 7 6)
				
				ASN1Sequence	encryptedData =
					(ASN1Sequence) ((ASN1Sequence) content.elementAt(0)).elementAt(1);
				// The [0] content is EncryptedData {version, EncryptedContentInfo}. Index 1
				// selects EncryptedContentInfo, whose element 1 is the algorithm identifier and
				// element 2 is the implicitly tagged ciphertext.
				ASN1Sequence	algID =
					(ASN1Sequence) encryptedData.elementAt(1);

				// The mode is read from the algorithm identifier, so re-encoding this safe uses
				// the same encryption mode.
				this.pkcs5 = new PKCS5();
				this.pkcs5.inputAlgID(algID);
				this.mode = this.pkcs5.getMode();

				byte[]	encryptedContents;
				ASN1Object	elt = encryptedData.elementAt(2);
				// A primitive [0] is an implicitly tagged OCTET STRING; retagging it to 4 (OCTET
				// STRING) lets it be read as one.
				if (elt instanceof ASN1GenericPrimitive) {
					encryptedContents =
						((ASN1OctetString) 
							((ASN1GenericPrimitive) elt).
								withTag(4)).getValue();
				}
				else if (elt instanceof ASN1GenericConstructed) {
					// A constructed [0] carries the ciphertext in segments. They are concatenated
					// in order, so pieces of 8 and 16 bytes give one 24-byte array.
					Vector	octetStrings =
								((ASN1GenericConstructed) elt).elements();
					byte[][]	cipherTexts = new byte[octetStrings.size()][0];
								// ASN.1 decoding of
								// ASN1DerivedOctetString
								// constructed contents
					int	length = 0;
					for (int i = 0; i<cipherTexts.length; i++) {
						cipherTexts[i] =
							((ASN1OctetString) octetStrings.elementAt(i)).getValue();
						length += cipherTexts[i].length;
					}
					encryptedContents =
						new byte[length];
					int	i = 0;
					for (int j = 0; j<cipherTexts.length; j++) {
						System.arraycopy(cipherTexts[j], 0,
							encryptedContents, i, cipherTexts[j].length);
						i += cipherTexts[j].length;
					}
				}
				else
					throw new IOException("Cound not read encrypted content.");
				// The password comes from the containing PKCS12, so it must be set there before
				// this safe is parsed.
				this.pkcs5.setPassword(this.parent.getPassword());
				plaintext = this.pkcs5.decrypt(encryptedContents);
			}
			else
				throw new IOException("Unrecognized ContentType "+
										contentType);
			// Extract the bags from the safeContents
			ASN1Sequence	safeBags =
									new ASN1Sequence(new ByteArrayInputStream(plaintext));
			// Parsed bags are appended to any already present, so calling input twice keeps the
			// bags from both calls. The cached encoding is not cleared here.
			for (int i = 0; i<safeBags.elements().size(); i++)
				this.addBag(PKCS12Bag.inputBag(this, (ASN1Sequence) safeBags.elementAt(i)));
		} catch (ClassCastException x) {
			// Casting and index failures from a malformed structure are reported as a checked
			// IOException, as are decryption failures.
			throw new IOException(x.toString());
		} catch (IndexOutOfBoundsException x) {
			throw new IOException(x.toString());
		} catch (CipherException x) {
			throw new IOException(x.toString());
		}
	}
	/** Parses a PKCS<sub><font size="-1">12</font></sub>
		<code>PKCS12Safe</code> from the specified input stream.
	
		@param source					The <code>InputStream</code> containing
										the ASN.1 representation of the
										<code>PKCS12Safe</code> under
										construction.
		@throws IOException				The ASN.1 representation of the
										<code>PKCS12Safe</code> could not be
										parsed from the specified 
										<code>InputStream</code>.
		@throws	OutOfMemoryError		Insufficient memory for the 
										<code>PKCS12Safe</code> under 
										construction. */
	public void		input(InputStream source) throws IOException {
		this.input(new ASN1Sequence(source));
	}
	/** Returns the length of this PKCS<sub><font size="-1">12</font></sub>
		<code>PKCS12Safe</code> in its DER encoding. */
	public int		length() { return this.outputASN1().length(); }
	/** Writes, into the specified output stream, the DER encoding of this 
		PKCS<sub><font size="-1">12</font></sub>
		<code>PKCS12Safe</code>. Equivalent to
		<code>outputASN1().output(destination)</code>.
	
		@param destination	The <code>OutputStream</code> where the DER
							representation is to be written.
		@see #outputASN1() */
	public void		output(OutputStream destination) throws IOException {
		this.outputASN1().output(destination);
	}
	/** Returns the ASN.1 representation of the caller. */
	private ASN1Sequence	outputASN1() {
		// Cached after the first call. Bags added or a mode changed afterwards do not appear in
		// the output.
		if (this.contents != null)
			return this.contents;
		
		ASN1Sequence	contents = new ASN1Sequence();

		// A SafeBag is embedded into the AuthenticatedSafe structure either
		// by the dataMode or by the encryptedDataMode:
		
		// dataMode:
		//		safeContents = ContentInfo.content = direct insertion of the plaintext
		// encryptedDataMode:
		//		encryptedData = ContentInfo.content = password-based encryption

		ASN1Sequence	safeBags = new ASN1Sequence();
		// Every element must be an ASN1Object. setBags does not check this, so a foreign element
		// fails here with a ClassCastException.
		for (int i = 0; i<this.bags.size(); i++)
			safeBags.addElement((ASN1Object) this.bags.elementAt(i));
		byte[]	safeBagsBytes = Utils.toBytes(safeBags);
		if (this.mode == -2) {
			contents.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 7, 1));
			contents.addElement(new ASN1GenericConstructed
						(new ASN1OctetString(safeBagsBytes), 0));
		}
		else {
			// A fresh PKCS5 with iteration count 2048 and the default random source replaces any
			// PKCS5 kept from input.
			this.pkcs5 = new PKCS5(this.mode, 2048, RandomBitsSource.getDefault());
			this.pkcs5.setPassword(this.parent.getPassword().getBytes());
			byte[]	encryptedBytes =
				this.pkcs5.encrypt(safeBagsBytes);
			contents.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 7, 6));
			ASN1Sequence	encryptedData = new ASN1Sequence();
			// EncryptedData version 0, followed by an EncryptedContentInfo whose inner content
			// type is data.
			encryptedData.addElement(new ASN1Integer(0L));
			ASN1Sequence	v = new ASN1Sequence();
			v.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 7, 1));
			v.addElement(this.pkcs5.outputAlgIDASN1());
			// The implicit primitive [0] is the form input accepts as a single ciphertext block.
			v.addElement(new ASN1GenericPrimitive(new ASN1OctetString(encryptedBytes), 0));
			encryptedData.addElement(v);
			contents.addElement(new ASN1GenericConstructed(encryptedData, 0));
		}
		this.contents = contents;
		return contents;
	}
	/** Sets this <code>PKCS12Safe</code>'s vector of bags to the specified
		<code>Vector</code>.  Note that this method does not check that the
		<code>Vector</code> consists only of <code>PKCS12Bag</code>s. 
		
		@param bags		The <code>Vector</code> of <code>PKCS12Bag</code>s
						to be included by the <code>PKCS12Safe</code>
						under construction. */
	public void	setBags(Vector bags) { this.bags = bags; }
	/** Sets the mode of encryption of the <code>PKCS12Safe</code> under
		construction. Note that this method does not actually do the encryption,
		as the password is not necessarily set yet. */
	public void	setMode(int mode) { this.mode = mode; }
	/** Returns a <code>String</code> representing this PKCS<sub><font
		size="-1">12</font></sub> <code>PKCS12Safe</code>. */
	public String		toString() {
		String	s;
		// An encrypted safe that has been parsed or written shows its PKCS5 details; otherwise
		// only the mode name is shown.
		if (this.pkcs5 != null)
			s = "pkcs5 = {" + this.pkcs5 + "}";
		else
			s = "mode = " + PKCS5.modeString(this.mode);
		Enumeration	e = this.bags.elements();
		while (e.hasMoreElements())
			s += ", {" + (PKCS12Bag) e.nextElement() + "}";
		return s;
	}
}
