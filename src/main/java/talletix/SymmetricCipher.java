package talletix;

/**
 * Superclass for symmetric key methods.
 * Both the getKey() and setKey() methods exist for convenience.  The
 * getEncryptionKey() and setEncryptionKey() methods both
 * point to the same specific SymmetricKey without any problems.
 *
 *
 */
public abstract class
SymmetricCipher extends Cipher {

public void
generateKey(RandomBitsSource rand, int bits) {
	// Rounds up to whole bytes: 12 bits gives 2 bytes, 128 bits gives 16.
	byte[] keyBytes = new byte[(bits + 7) / 8];
	
	rand.randomBytes(keyBytes);
	setKey(new SymmetricKey(keyBytes, algName()));
}


public void
generateKeys(RandomBitsSource rand, int bits) {
	generateKey(rand, bits);
}


public Key
getDecryptionKey() {
	return getKey();
}


public Key
getEncryptionKey() {
	return getKey();
}


public Key
getKey() {
	return super.getEncryptionKey();
}


public void
setDecryptionKey(Key bk) {
	// Throws ClassCastException for a key that is not a SymmetricKey.
	setKey((SymmetricKey)bk);
}


public void
setEncryptionKey(Key bk) {
	setKey((SymmetricKey)bk);
}

public void
setKey(Key key) {
	// Both slots always hold the same key object.
	super.setEncryptionKey(key);
	super.setDecryptionKey(key);
}

}
