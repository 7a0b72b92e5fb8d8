package talletix;

/**
 * Class for digital signature algorithms.
 * Typical use is step-by-step: setDocument(), setKey(), sign().
 *
 * <P>This class has setDocument() and getDocument() methods for the
 * document as well as methods for the signature bytes.  Subclasses
 * supply the key handling.
 *
 **/

public abstract class Signature {
	/**
	 * Both arrays are stored by reference, not copied, and are null until set; changes a caller
	 * makes afterwards affect sign() and verify().
	 */
	byte signatureBytes[];
	byte document[];

/**
 * Returns the name of the signature algorithm.
 **/
public abstract String
algName();


/**
 * Returns the signature as bytes.
 * To enable signature verification, the public key and this 
 * signature (as bytes) are needed.
 *
 * @return 		the signature in byte-form.  
 **/
public byte[]
getBytes() {
	// Reads the same field as getSigBytes(), through that method, so an override of getSigBytes()
	// changes this too.
	return getSigBytes();
}


/**
 * Returns the bytes representing the message document that was signed.
 *
 * @return 	document to be signed/verified
 **/
public byte[]
getDocument() {
	return document;
}


/**
 * Returns the signature as bytes.
 * To enable signature verification, the public key and this 
 * signature (as bytes) are needed.
 *
 * @return 		the signature in byte-form.  
 **/
public byte[]
getSigBytes() {
	return signatureBytes;
}


/**
 * Sets the signature from the specified bytes.
 * Useful to verify the signature from a stored byte-form.
 *
 * @param 	bytes	Bytes of signature
 **/
public void
setBytes(byte[] bytes) {
	// Delegates to setSigBytes(), so an override there also applies here.
	setSigBytes(bytes);
}


/**
 * Sets the bytes representing the message document to sign.
 * The document is simply set and stored inside the signature object.
 *
 * @param 	bytes	document to be signed/verified
 **/
public void
setDocument(byte[] bytes) {
	document = bytes;
}

/**
 * Sets the signature from the specified bytes.
 * Useful to verify the signature from a stored byte-form.
 *
 * @param 	bytes	Bytes of signature
 **/

public void
setSigBytes(byte[] bytes) {
	signatureBytes = bytes;
}


/**
 * Computes the signature on the document.
 * Based on the algorithm, the appropriate key(s) must be set first.
 *
 * @return 		the signature bytes.
 **/
public abstract byte[]
sign() throws CipherException;


/**
 * Verifies the signature on the document.
 * Based on the algorithm, the appropriate key(s) must be set first.
 * The method may throw AuthenticationException when the signature
 * comes out wrong, signaling a problem (possibly tampering).  This is 
 * different from returning false, which indicates an error.
 *
 * @return 		true if verification succeeds.
 **/
public abstract boolean
verify() throws CipherException, AuthenticationException;


}
