package talletix;

/**
 * Superclass for symmetric (i.e., private) keys.
 * Used by all of the symmetric key algorithms.
 *
 */
public class SymmetricKey implements Key
{
	/**
	 * Stored by reference; getBytes() and getEncoded() return this same array, so caller changes
	 * alter the key.
	 */
	private	byte[] keyBytes;
	private String algorithm;
	
public
SymmetricKey() {
}

public
SymmetricKey(byte[] bytes)
{
	// The algorithm name becomes the empty string.
	this(bytes, "");
}


public
SymmetricKey(byte[] bytes, String mAlgorithm)
{
	this.setBytes(bytes);
	this.algorithm = mAlgorithm;
}

public String
getAlgorithm() {
        return algorithm;
}


/**
 * Returns the raw bytes of the symmetric key.
 */
public byte[]
getBytes() {
	return keyBytes;
}


/**
 * Returns the raw key bytes as the encoded form.
 */

public byte[]
getEncoded(){
	return getBytes();
}


public String
getFormat() {
        return "Unencoded";
}



/**
 * Returns the length of the symmetric key in bytes.
 */

public int
keySize()
{
	// Throws NullPointerException if no bytes were ever set.
	return keyBytes.length;
}


public void
setBytes(byte[] bytes) {
	keyBytes = bytes;
}


}
