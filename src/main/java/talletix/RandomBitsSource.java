package talletix;

import java.util.Random;

/** 
 * A random bit generator -- may or may not be cryptographically strong.
 * It is an abstract subclass of java.util.Random in order to make this
 * a transparent API extension.
 */

public abstract class RandomBitsSource extends Random {

	private static RandomBitsSource defaultRNG=null;

/**
 * Returns a default RandomBitsSource.
 **/
public static synchronized RandomBitsSource
getDefault() {
	// Created lazily on first use; setDefault(null) makes the next call create a new one.
	if (defaultRNG == null) {
		defaultRNG = new MD5RandomBitsSource(true);
	}
	
	return defaultRNG;
}


/**
 * Returns a random int with the specified number of bits.
 *
 * @param bits The length of the random int in bits, between 1 and 32.
 **/
public synchronized int
next (int bits) {
	byte[] temp = new byte[4];

	randomBytes(temp);
	// The unsigned shift keeps the top `bits` bits, e.g. bits=8 gives 0 to 255. bits=0 shifts by
	// 32, which Java treats as 0, returning all 32 bits.
	return Utils.bytesToWord(temp[0], temp[1], temp[2], temp[3])>>>(32-bits);
}


/**
 * Returns a random byte.
 **/
public abstract byte
randomByte();


/**
 * Fills the passed array with random bytes and returns it.
 *
 * @param  rand	The byte array to fill with random bits.
 **/
public synchronized byte[]
randomBytes(byte[] rand) {
	for (int i=0 ; i<rand.length ; i++) {
		// Synchronized, so concurrent callers never interleave bytes within one array.
		rand[i] = randomByte();
	}

	return rand;
}


/**
 * Seeds the random bits source.
 **/
public abstract void	
seed(byte[] seed);


/**
 * Sets a default RandomBitsSource
 **/
public static synchronized void
setDefault(RandomBitsSource rand) {
	defaultRNG = rand;
}


}
