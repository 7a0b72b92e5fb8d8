package talletix;

import talletix.ASN1.ASN1Null;
import talletix.ASN1.ASN1Object;
import talletix.ASN1.ASN1ObjectID;
import talletix.ASN1.ASN1OctetString;
import talletix.ASN1.ASN1Sequence;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class to implement the PKCS#1 DigestInfo class, used for signatures.
 */
public final class DigestInfo implements ASN1Object {
	/**
	 * Only these two algorithms are recognised; the int IDs 5 and 1 map to md5 and sha1
	 * respectively.
	 */
	private static final int[] md5 = {1, 2, 840, 113549, 2, 5};
	private static final int[] sha1 =  {1, 3, 14, 3, 2, 26};

	private int digestAlgID;
	private ASN1Sequence digestAlgorithmIdentifier;
	private byte[] digest;
	/**
	 * Cached encoding, built on the first length or output call and cleared by input.
	 */
	private ASN1Sequence contents = null;

	/**
	 * Creates a new DigestInfo object.
	 * @param is the input stream holding an encoded DigestInfo
	 * @exception IOException if an i/o error occurs.
	 */
	public DigestInfo(InputStream is) throws IOException {
		input(is);
	}

	/**
	 * Creates a new DigestInfo object.
	 * @param digestAlgID an int representation of the algorithm ID
	 */
	public DigestInfo(int digestAlgID, byte[] digest) {
		// The digest array is stored as given, not copied. An unsupported ID surfaces as
		// RuntimeException.
		this.digestAlgID = digestAlgID;
		this.digest = digest;
		try {
			this.digestAlgorithmIdentifier = digestAlgIDToAlgorithmIdentifier(digestAlgID);
		}
		catch (IOException e) {
			throw new RuntimeException("Digest algorithm not supported.");
		}
	}

	/**
	 * Only the OID element is examined; any parameter element is ignored. An unknown OID raises
	 * IOException.
	 */
	private static int algorithmIdentifierToDigestAlgID(ASN1Sequence algorithm) throws IOException {
		ASN1ObjectID algObjID;
		int digestAlgID;

		algObjID = (ASN1ObjectID)algorithm.elementAt(0);
		if (algObjID.equals(md5)) {
			digestAlgID = 5;
		}
		else if (algObjID.equals(sha1)) {
			digestAlgID = 1;
		}
		else {
			throw new IOException("Unsupported hash algorithm: "+algObjID.toString());
		}
		return digestAlgID;
	}

	/**
	 * Builds the identifier as the OID followed by an ASN.1 NULL parameter. Any ID other than 5 or
	 * 1 raises IOException.
	 */
	private static ASN1Sequence digestAlgIDToAlgorithmIdentifier(int digestAlgID) throws IOException {
		ASN1Sequence algorithm = new ASN1Sequence();
		switch(digestAlgID) {
		case 5:
			algorithm.addElement(new ASN1ObjectID(md5));
			algorithm.addElement(new ASN1Null());
			break;
		case 1:
			algorithm.addElement(new ASN1ObjectID(sha1));
			algorithm.addElement(new ASN1Null());
			break;
		default:
			throw new IOException("Digest algorithm not supported.");
		}
		return algorithm;
	}
	/**
	* Checks whether a given digestInfo is equal to the digest and digestAlgID
	* of the current object
	*
    * @param digestAlgID an int representation of the algorithm id
    * @param digest a byte array containing the digest
    * @return boolean indicating whether the two DigestInfo objects are equal
	*/
	public boolean equals(int digestAlgID, byte[] digest) {
		// Compares the algorithm ID and the digest bytes, not the encoded forms.
		return ((digestAlgID == this.digestAlgID) && (Utils.areEqual(digest, this.digest)));
	}

	/**
	 * Checks whether the argument obj is equal to the current object
	 *
    * @param obj the other object with which to compare this one
    * @return boolean indicating whether obj is equal to the current object
	 */
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof DigestInfo)) {
			return false;
		}
		else {
			DigestInfo digestInfo = (DigestInfo)obj;
			return equals(digestInfo.digestAlgID, digestInfo.digest);
		}
	}

	/**
	 * Returns the value of the digest
	 *
    * @return byte[] containing the digest
	*/
	public byte[] getDigest() {
		return this.digest;
	}

	/**
	 * Returns the digest algorithm ID
	 * 
    * @return int the ID of the digest algorithm
	 */
	public int getDigestAlgID() {
		return this.digestAlgID;
	}

	/**
	 * Returns the OID for the given algorithm
	 */
	public static int[] getOID(int digestAlgID) {
		// IDs other than 1 and 5 raise RuntimeException. The returned array is the class's own
		// static array, not a copy.
		switch (digestAlgID) {
		case 1:
			return sha1;
		case 5:
			return md5;
		default:
			throw new RuntimeException("Unsupported digest algorithm.");
		}
	}

	/** 
	* Reads the current object from <tt>is</tt>.
	*
 	* @param is the input stream to read.
	* @exception IOException if an exception arises during the i/o's
	*/
	public void input(InputStream is) throws IOException {
		// This local shadows the cached field; update() clears the cache afterwards.
		ASN1Sequence contents;

		// read digestInfo
		contents = new ASN1Sequence(is);
		// Element 0 must be the algorithm identifier sequence and element 1 the octet string
		// digest; other types fail the casts.
		digestAlgorithmIdentifier = (ASN1Sequence)contents.elementAt(0);
		digestAlgID = algorithmIdentifierToDigestAlgID(digestAlgorithmIdentifier);
		digest = ((ASN1OctetString)contents.elementAt(1)).getValue();
		update();
	}

	/**
	 * Gets the length of the object in bytes
	 */
	public int length() {
		return toASN1Sequence().length();
	}

	/** 
	* Writes the current object in <tt>os</tt>.
	*
 	* @param os the output stream that shall store the data.
	* @exception IOException if exception(s) arise during the i/o's
 	* @see #length
	*/
	public void output(OutputStream os) throws IOException {
		toASN1Sequence().output(os);
	}

	/**
	 * Converts a DigestInfo object to an ASN1Sequence
	 */
	private ASN1Sequence toASN1Sequence() {
		ASN1Sequence contents;

		// Built once and reused until input clears it through update().
		if (this.contents == null) {
			contents = new ASN1Sequence();
			contents.addElement(digestAlgorithmIdentifier);
			contents.addElement(new ASN1OctetString(digest));
			this.contents = contents;
		}

		return this.contents;
	}

	/**
	* Gets a String representation of the object.
	* @return the string representation of the object
	*/
	public String toString() {
		return String.valueOf(digestAlgID)+": "+Utils.toHexString(digest);
	}

	private void update() {
		contents = null;
	}
}
