/*
 * Wraps an RSA private key in an encrypted PKCS#8 structure using the PKCS5 helper in pkcs5.
 * output writes a plain PrivateKeyInfo into memory: version 0, an rsaEncryption algorithm
 * identifier with NULL parameters, and an OCTET STRING holding the inherited PKCS#1 encoding. It
 * encrypts that buffer and writes an outer SEQUENCE with the cipher's object ID, pkcs5's
 * parameters and the ciphertext. input reverses these steps: it loads the mode and parameters into
 * pkcs5, decrypts, checks the key algorithm and passes the inner key bytes to RSAPrivateKey.input.
 * A password must be set before either direction.
 */
package talletix;

import talletix.ASN1.ASN1Header;
import talletix.ASN1.ASN1Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * PKCS-8-stored RSA keys.
 * The PKCS-8 representation simply adds a few headers and encrypts the
 * private keys using PKCS-5.  This extends RSAPrivateKey for the key contents.
 *
 * @see RSAPublicKey
 * @see RSAKey
 * @see PKCS5
 **/
public class RSAPrivateKeyPKCS8 extends RSAPrivateKey implements Streamable {
    static final long serialVersionUID = -7508876611701323954L;
    /**
     * Holds the password, salt, count and mode used for encryption; input replaces the mode and
     * parameters with those read from the stream.
     */
    private PKCS5 pkcs5 = new PKCS5();

    public
    RSAPrivateKeyPKCS8() {
	// A null source skips the salt and count setup, leaving pkcs5 as its own constructor made it.
	this(null);
    }

	public
	RSAPrivateKeyPKCS8(RSAPrivateKey k, RandomBitsSource rbs) {
		this(rbs);
		
		// The BigInteger references are shared; BigInteger is immutable, so neither key can change
		// the other's values.
		this.modulus		= k.modulus;
		this.exponent		= k.exponent;
		this.publicExponent	= k.publicExponent;
		this.prime1			= k.prime1;
		this.prime2			= k.prime2;
		this.exponent1		= k.exponent1;
		this.exponent2		= k.exponent2;
		this.coefficient	= k.coefficient;
	}


public
RSAPrivateKeyPKCS8(RandomBitsSource rbs) {
	if (rbs != null) {
		// For writing, the count is 100 and the salt is 8 bytes drawn from rbs.
		pkcs5.setCount(100);
		byte[]	s = new byte[8];
		rbs.randomBytes(s);
		pkcs5.setSalt(s);
	}
}


public
RSAPrivateKeyPKCS8(String password, File f) 
										throws FileNotFoundException, IOException {
	// The password has to be set before input, because input decrypts straight away.
	pkcs5.setPassword(password);

	try (FileInputStream in = new FileInputStream(f)) { input(in); }
}


public
RSAPrivateKeyPKCS8(byte[] password, File f) 
										throws FileNotFoundException, IOException {
	pkcs5.setPassword(password);

	try (FileInputStream in = new FileInputStream(f)) { input(in); }
}

public RSAPrivateKey
getKey() {
	// The result has no pkcs5, so its output writes the bare PKCS#1 structure without encryption.
	RSAPrivateKey n_RSAPrivateKey = new RSAPrivateKey();
	
	n_RSAPrivateKey.modulus			= this.modulus;
	n_RSAPrivateKey.exponent		= this.exponent;
	n_RSAPrivateKey.publicExponent	= this.publicExponent;
	n_RSAPrivateKey.prime1			= this.prime1;
	n_RSAPrivateKey.prime2			= this.prime2;
	n_RSAPrivateKey.exponent1		= this.exponent1;
	n_RSAPrivateKey.exponent2		= this.exponent2;
	n_RSAPrivateKey.coefficient		= this.coefficient;
	
	return n_RSAPrivateKey;
}


public void
input(InputStream in) throws IOException
{
	ASN1Header 	mHeader = new ASN1Header();
	byte[]		mCipherText = null;
	
	// Only headers are read here, which descends into the outer SEQUENCE, then the algorithm
	// SEQUENCE, to reach the cipher object ID.
	mHeader.input(in);								// private key info
	mHeader.input(in);								// private algorithm identifier
	mHeader.input(in);									// algorithm identifier
	this.pkcs5.setMode(ASN1Utils.inputASN1ObjectID(mHeader, in));		// PKCS5 mode
	// pkcs5 parses its own parameter block, which can include the salt and count used for
	// decryption.
	this.pkcs5.input(in);									// PKCS5 params
	mHeader.input(in);								// Encrypted Octet string
	mCipherText = ASN1Utils.inputASN1OctetString(mHeader, in);
	
	try {
		mCipherText = this.pkcs5.decrypt(mCipherText);
	} catch (CipherException e) {
		// Callers see only IOException; the message keeps the CipherException text.
		throw new IOException(e.toString());
	}
	
	InputStream mCipherIn = new ByteArrayInputStream(mCipherText);
	
	mHeader.input(mCipherIn);			// Decoded Private Key Info
	// The version body is skipped without being checked.
	mHeader.input(mCipherIn);				// Version
	mHeader.skipBody(mCipherIn);
	mHeader.input(mCipherIn);			//private key algorithm id
	mHeader.input(mCipherIn);				//alg. id
	int[] objectid = ASN1Utils.inputASN1ObjectID(mHeader, mCipherIn);
	
	// The ID must start with pkcsID and be followed by 1 and then 1. The length check comes first
	// so that a short ID is rejected before those two positions are indexed.
	if(!ASN1Utils.isPrefix(ASN1Utils.pkcsID, objectid)) {
		throw new IOException("Unknown private key algorithm");
	} else if (objectid.length<ASN1Utils.pkcsID.length+2 ||
		objectid[ASN1Utils.pkcsID.length]!=1 ||
		objectid[ASN1Utils.pkcsID.length+1]!=1) {
			throw new IOException("Unknown private key algorithm");
	}
	
	mHeader.input(mCipherIn);	// NULL
	// The NULL algorithm parameters are skipped.
	mHeader.skipBody(mCipherIn);
	mHeader.input(mCipherIn);	// private key octet string
	
	// Tag 4 is an OCTET STRING whose body is the PKCS#1 SEQUENCE, which the parent parses straight
	// from the decrypted stream.
	if (mHeader.tag == 4) {
		super.input(mCipherIn);
	}
	else{
		// Otherwise the next header and its body are re-encoded into a buffer, so the parent
		// parses a complete element from it.
		mHeader.input(mCipherIn);	// inputStream now holds BIT STRING, part to be decoded by parent
		
		ByteArrayOutputStream mTempBitStringOut = new ByteArrayOutputStream();
		mHeader.output(mTempBitStringOut);
		mTempBitStringOut.write(mHeader.readBody(mCipherIn));
		
		byte[] mBytes = mTempBitStringOut.toByteArray();
		mTempBitStringOut.close();
		
		super.input(new ByteArrayInputStream(mBytes));
	}
}


/**
 * This mirrors output, but it cannot encrypt, so it asks pkcs5 what size the plaintext will have
 * once encrypted.
 */
public int
length() {
	int blockLen;
	ASN1Header 	mIntegerVersion;
	ASN1Header 	mObjectIDPrivateKeyAlg;
	ASN1Header 	mNull;
	ASN1Header	mOctetStringPrivateKeyInfo;
	ASN1Header	mSequenceContentsPrivateKeyInfo;
	ASN1Header	mSequencePrivateKeyInfo;
	ASN1Header 	mObjectIDPKCS5CipherAlg;
	ASN1Header	pkcs5HeaderEncryptedInfo;
	
	int[] pkcs5Alg = { 1, 2, 840, 113549, 1, 1, 1 };		//rsaEncryption alg id 
	
	// body of privateKeyInfo sequence
	mIntegerVersion = ASN1Utils.integerHeader(0);	// version 0
	mObjectIDPrivateKeyAlg = ASN1Utils.objectIDHeader(pkcs5Alg);
	mNull=ASN1Utils.nullHeader();
	mSequenceContentsPrivateKeyInfo =
		ASN1Utils.structHeader(mObjectIDPrivateKeyAlg.totalLength() + mNull.totalLength());
	// This first OCTET STRING header is sized to the PKCS#1 encoding, only to work out the
	// plaintext length.
	mOctetStringPrivateKeyInfo = new ASN1Header(4, 0, 0, super.length());
	
	// compute length of Cipher Text
	blockLen = ASN1Utils.structHeader(
					mIntegerVersion.totalLength() + 
					mSequenceContentsPrivateKeyInfo.totalLength() +
					mOctetStringPrivateKeyInfo.totalLength()).totalLength();
	// For a plaintext PrivateKeyInfo of N bytes, blockLen becomes encryptedLength(N), the size of
	// the ciphertext body.
	blockLen = this.pkcs5.encryptedLength(blockLen);
	
	
	mObjectIDPKCS5CipherAlg = 
		ASN1Utils.objectIDHeader(this.pkcs5.getModeID().getValue());
	pkcs5HeaderEncryptedInfo = 
		ASN1Utils.structHeader(mObjectIDPKCS5CipherAlg.totalLength() + this.pkcs5.length());

	// The header is rebuilt around the ciphertext size for the outer structure.
	mOctetStringPrivateKeyInfo = new ASN1Header(4, 0, 0, blockLen);
	mSequencePrivateKeyInfo = ASN1Utils.structHeader(
		pkcs5HeaderEncryptedInfo.totalLength() +
		mOctetStringPrivateKeyInfo.totalLength());
	
	
	return mSequencePrivateKeyInfo.totalLength();
}


public void
output(OutputStream out) throws IOException {
	ByteArrayOutputStream	mTempByteStreamWriter;
	
	ASN1Header mIntegerVersion;
	ASN1Header mObjectIDPrivateKeyAlg;
	ASN1Header mNull;
	ASN1Header mSequenceAlgId;
	ASN1Header mSequencePriveKeyInfoValue;
	ASN1Header mOctetStringContents;
	
	ASN1Header mObjectIDPKCS5CipherAlg;
	ASN1Header mOctetStringCipherText;
	ASN1Header mSequenceContentsPKCS5;
	ASN1Header mSequencePKCS5;
	
	int[] pkcs5Alg = { 1, 2, 840, 113549, 1, 1, 1 };		//rsaEncryption alg id 
	
	// body of privateKeyInfo sequence
	mIntegerVersion = ASN1Utils.integerHeader(0);	// version 0
	mObjectIDPrivateKeyAlg = ASN1Utils.objectIDHeader(pkcs5Alg);
	mNull=ASN1Utils.nullHeader();
	mSequenceAlgId =
		ASN1Utils.structHeader(mObjectIDPrivateKeyAlg.totalLength() + mNull.totalLength());
	mOctetStringContents = new ASN1Header(4, 0, 0, super.length());
	mSequencePriveKeyInfoValue = ASN1Utils.structHeader(
					mIntegerVersion.totalLength() + 
					mSequenceAlgId.totalLength() +
					mOctetStringContents.totalLength());
	
	// put together and write private key, unencrypted
	mTempByteStreamWriter = new ByteArrayOutputStream();
	// The PrivateKeyInfo is built in memory because the whole of it must be encrypted before the
	// outer headers can be sized.
	mSequencePriveKeyInfoValue.output(mTempByteStreamWriter);
	
	mIntegerVersion.output(mTempByteStreamWriter);
	ASN1Utils.outputASN1Integer(0, mTempByteStreamWriter);
	mSequenceAlgId.output(mTempByteStreamWriter);
	
	mObjectIDPrivateKeyAlg.output(mTempByteStreamWriter);
	ASN1Utils.outputASN1ObjectID(pkcs5Alg, mTempByteStreamWriter);
	
	// The NULL header carries no body, so nothing follows it.
	mNull.output(mTempByteStreamWriter);
	mOctetStringContents.output(mTempByteStreamWriter);
	
	// The parent writes exactly super.length() bytes, matching the OCTET STRING header built
	// above.
	super.output(mTempByteStreamWriter);
	
	// get private key info, without PKCS5 Encryption
	byte[] mTempBuffer = mTempByteStreamWriter.toByteArray();
	// Encryption uses the password, salt and count currently held in pkcs5.
	byte[] mByteCipherText = this.pkcs5.encrypt(mTempBuffer);
	
	
	mObjectIDPKCS5CipherAlg = 
		ASN1Utils.objectIDHeader(this.pkcs5.getModeID().getValue());
	mSequenceContentsPKCS5 = 
		ASN1Utils.structHeader(
			mObjectIDPKCS5CipherAlg.totalLength() + 
			this.pkcs5.length());
	
	// This header is sized from the actual ciphertext, so length() agrees with output only while
	// encryptedLength predicts that size.
	mOctetStringCipherText = ASN1Utils.octetStringHeader(mByteCipherText);
	mSequencePKCS5 =
		ASN1Utils.structHeader(mSequenceContentsPKCS5.totalLength() + mOctetStringCipherText.totalLength());

	mSequencePKCS5.output(out);
	mSequenceContentsPKCS5.output(out);
	mObjectIDPKCS5CipherAlg.output(out);
	ASN1Utils.outputASN1ObjectID(this.pkcs5.getModeID().getValue(), out);
	
	// pkcs5 writes its parameters here; their size is counted by pkcs5.length() in the header
	// above.
	this.pkcs5.output(out);
	mOctetStringCipherText.output(out);
	out.write(mByteCipherText);
}

	
public void
setPassword(String password) {
	pkcs5.setPassword(password);
}


public void
setPassword(byte[] password) {
	pkcs5.setPassword(password);
}

}
