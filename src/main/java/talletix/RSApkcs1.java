package talletix;

import java.math.BigInteger;

/**
 * RSA cipher with PKCS#1 block padding.
 */
 public class RSApkcs1 extends Cipher {
	RandomBitsSource rbs;
	Key encryptionKey;
	Key decryptionKey;

public String
algName() {
	return "RSA PKCS1";
}


public int
blockSize() {
	// the block size depends on the key's modulus length, so none is fixed here
	return 0;
}


public byte[]
decrypt(byte[] s) throws CipherException {
	RSAKey k = (RSAKey)decryptionKey;
	int mlen = Utils.length(k.modulus); 
	
	// The ciphertext must be exactly the modulus length in bytes.
	if(s.length!=mlen) {
		throw new CipherException("Incorrect block length "+s.length+" (modulus length "+mlen+")");
	}
	
	BigInteger block = new BigInteger(1, s);
	
	// check that encrypted data isn't larger than the modulus
	if(block.compareTo(k.modulus)>=0) {
		throw new CipherException("Encrypted data is greater than the modulus");
	}
	
	RSA rsa = new RSA(k);

	block = rsa.performOp(block);
	byte[] temp = Utils.toByteArray(block);
	byte[] buff = new byte[mlen];
	int i;

	// left-pad the result with zeros to the modulus length
	for(i=0 ; i< mlen-temp.length ; i++) {
         	buff[i] = (byte)0;
	}
	System.arraycopy(temp, 0, buff, mlen-temp.length, temp.length);
	
	// Expected layout: 00 | block type | padding | 00 | data.
	if(buff[0]!=0) {
         	throw new CipherException("Incorrect encrypted block");
	}
	switch(buff[1]) {
	case 0x01:
		// block type 1 is only decrypted with a public key
		if(!k.isPublic()) {
			throw new CipherException("Incorrect encrypted block");
		}
		// Type 1 padding is 0xFF bytes. The i<10 test demands at least 8 padding bytes (indexes 2
		// to 9) before the 00 separator.
		for(i=2 ; i<mlen && (buff[i]& 0xff) == 255 ; i++) {
		}
		if(i>=mlen || i<10 || buff[i]!=0x00) {
			throw new CipherException("Incorrect encrypted block");
		}
		i++;
		break;
	case 0x02:
		// block type 2 is only decrypted with a private key
		if(k.isPublic()) {
			throw new CipherException("Incorrect encrypted block");
		}
		// Type 2 padding is nonzero random bytes ending at the first 00.
		for(i=2 ; i<mlen && buff[i]!=0 ; i++) {
			;
		}
		if(i>=mlen || i<10 || buff[i]!=0x00) {
			throw new CipherException("Incorrect encrypted block");
		}
		i++;
		break;
	default: {
		throw new CipherException("Incorrect encrypted block");
		}
	}

	// The data after the separator; it is empty if the separator is the last byte.
	temp = new byte[mlen-i];
	System.arraycopy(buff, i, temp, 0, temp.length);
	return temp;
}


/**
 * You can't use this method because of the different block lengths
 * involved, full block operations should be done instead.
 *
 * @see	RSApkcs1#decrypt
 **/
public void
decryptOp(byte[] in, int inoff, byte[] out, int outoff)
	throws CipherException 
{
	throw new CipherException("decryptOp illegally used with RSApkcs1");
}

public byte[]
encrypt(byte[] s) throws CipherException {
	RSAKey k = (RSAKey)encryptionKey;
	int mlen = Utils.length(k.modulus); 
	
	// 11 bytes of overhead: 2 header bytes, at least 8 padding bytes and 1 separator. A 128-byte
	// modulus allows at most 117 data bytes.
	if(s.length>mlen-11) {
		throw new CipherException("Data too long");
	}
	
	// build the padded block: 00 | block type | padding | 00 | data
	byte[] temp = new byte[mlen];
	temp[0] = 0x00;
	// A public key gives type 2 (random padding); a private key gives type 1 (0xFF padding).
	temp[1] = (byte)(k.isPublic() ? 0x02 : 0x01);
	// Fills indexes 2 through mlen-2-s.length, so the padding is mlen-3-s.length bytes, at least
	// 8.
	for(int i=2 ; i<mlen-1-s.length ; i++) {
		if(temp[1]!=0x01) {
			// Zero bytes are redrawn, because a zero would end the padding early on decryption.
			// rbs must be set before encrypting with a public key.
			while((temp[i] = rbs.randomByte()) == 0) {
			}
		}
		else {
			temp[i] = (byte)0xff;
		}
	}
	
	temp[mlen-1-s.length] = 0x00;
	System.arraycopy(s, 0, temp, mlen-s.length, s.length);

	BigInteger block = new BigInteger(1, temp);
	RSA rsa = new RSA(k);
	temp = Utils.toByteArray(rsa.performOp(block));
	
	byte[] buff = new byte[mlen];
	
	// left-pad the result with zeros to the modulus length
	for(int i=0 ; i<mlen-temp.length ; i++) {
		buff[i] = (byte)0;
	}
	System.arraycopy(temp, 0, buff, mlen-temp.length, temp.length);
	return buff;
}


/**
 * You can't use this method because of the different block lengths
 * involved, full block operations should be done instead.
 *
 * @see	RSApkcs1#encrypt
 **/

public void
encryptOp(byte[] in, int inoff, byte[] out, int outoff) throws CipherException
{
	throw new CipherException("encryptOp illegally used with RSApkcs1");
}


public void
erase()
{
}

/**
 * Initialize the cipher.
 * Note that no keys are supplied to this method, 
 * setEncryptionKey() and setDecryptionKey() must be used to supply keys
 * to the cipher.  This method only supplies a random source.
 * Note that the encrypted block must be less than the modulus.
 */
public void
initialize(RandomBitsSource rbs, int modulus) {
	// The modulus argument is ignored; keys come only from the setters.
	setRandomBitsSource(rbs);
}

public void
setDecryptionKey(Key k) {
	this.decryptionKey = k;
}

public void
setEncryptionKey(Key k) {
	this.encryptionKey = k;
}


public void
setRandomBitsSource(RandomBitsSource rbs) {
	this.rbs = rbs;
}


}
