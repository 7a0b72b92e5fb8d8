package talletix;

/**
 * Superclass for stream ciphers.
 * The block size is one byte, and changing the key re-initializes
 * the cipher.
 */
public abstract class
StreamCipher extends SymmetricCipher {

public int
blockSize() {
	return 1;
}

/**
 * Sets the key for this stream cipher.  If the key is already set, this
 * method does not reset it, so the initialize() method should be used
 * in order to make sure that the stream cipher is in the beginning of
 * its initialized state.
 */

public void
setKey(Key k) {
	// This is a reference comparison: passing the same key object again keeps the stream state,
	// while a different object with equal bytes reinitializes.
	if (k!=getKey()) {	//	only alter if changing keys
		super.setKey(k);
		initialize();
	}
}


}
