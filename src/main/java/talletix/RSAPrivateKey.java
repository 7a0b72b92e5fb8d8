/*
 * Reads and writes an RSA private key as an ASN.1 SEQUENCE of nine INTEGERs: version, modulus,
 * public exponent, private exponent, the two primes, the two CRT exponents and the coefficient.
 * input reads the sequence header, then a header and an integer body for each field in that fixed
 * order; anything after the coefficient, such as otherPrimeInfos, is left unread in the stream.
 * output and length each build a header for every integer and add up their total lengths to size
 * the outer structure header, so the two agree only while they build the same headers.
 */
package talletix;

import talletix.ASN1.ASN1Header;
import talletix.ASN1.ASN1Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * RSA private key, stored as the PKCS#1 RSAPrivateKey ASN.1 structure.
 **/
public class RSAPrivateKey extends RSAKey 
                          implements PrivateKey, Streamable {

	/**
	 * e; the private exponent d is kept in the inherited exponent field rather than here.
	 */
	BigInteger	publicExponent;
	BigInteger	prime1;
	BigInteger	prime2;
	/**
	 * exponent1 and exponent2 are d mod (p-1) and d mod (q-1); coefficient is the inverse of q mod
	 * p.
	 */
	BigInteger	exponent1;
	BigInteger	exponent2;
	BigInteger	coefficient;
	static final long serialVersionUID = 375033671101195985L;

public
RSAPrivateKey() {}

public
RSAPrivateKey(File f) throws FileNotFoundException, IOException {
	// try-with-resources closes the file even when parsing throws.
	try (FileInputStream in = new FileInputStream(f)) { input(in); }
}


public	
RSAPrivateKey(InputStream in) throws IOException {
	this.input(in);
}


public
RSAPrivateKey(BigInteger mod, BigInteger memberExp) {
	// Only modulus and exponent are set; publicExponent, the primes, the CRT exponents and the
	// coefficient stay null.
	super(mod, memberExp);
}


public RSAPublicKey
getPublicKey() {
	// The key is built from the modulus and the public exponent alone, so it depends on
	// publicExponent having been read or set.
	return new RSAPublicKey(this.modulus, this.publicExponent);
}

/*
	RSAPrivateKey ::= SEQUENCE {
	version Version,
	modulus INTEGER, -- n
	publicExponent INTEGER, -- e
	privateExponent INTEGER, -- d
	prime1 INTEGER, -- p
	prime2 INTEGER, -- q
	exponent1 INTEGER, -- d mod (p-1)
	exponent2 INTEGER, -- d mod (q-1)
	coefficient INTEGER, -- (inverse of q) mod p
	otherPrimeInfos OtherPrimeInfos OPTIONAL
	}
 */
public void
input(InputStream in) throws IOException
{
	ASN1Header h = new ASN1Header();
	// Reading only the outer SEQUENCE header steps into its contents without consuming them.
	h.input(in);	// Key contents
	h.input(in);	// Version
	// The version value is read to move past it and is neither stored nor checked; output always
	// writes 0.
	ASN1Utils.inputASN1Integer(h, in);
	// Each field needs its own header read first, because inputASN1Integer takes the body length
	// from h.
	h.input(in);	// modulus
	this.modulus = ASN1Utils.inputASN1Integer(h, in);
	h.input(in);	// publicExponent
	this.publicExponent = ASN1Utils.inputASN1Integer(h, in);
	h.input(in);	// privateExponent
	// d goes into the inherited exponent field, where RSAKey code reads the key's exponent.
	this.exponent = ASN1Utils.inputASN1Integer(h, in);
	h.input(in);	// prime1
	this.prime1 = ASN1Utils.inputASN1Integer(h, in);
	h.input(in);	// prime2
	this.prime2 = ASN1Utils.inputASN1Integer(h, in);
	h.input(in);	// exponent1
	this.exponent1 = ASN1Utils.inputASN1Integer(h, in);
	h.input(in);	// exponent2
	this.exponent2 = ASN1Utils.inputASN1Integer(h, in);
	h.input(in);	// coefficient
	this.coefficient = ASN1Utils.inputASN1Integer(h, in);
}


public boolean
isPublic() {
	return false;
}


public int
length() {
	// These are the same headers that output builds, so length matches the bytes output writes.
	ASN1Header mIntegerVersion		= ASN1Utils.integerHeader(0);
	ASN1Header mIntegerModulus 		= ASN1Utils.integerHeader(this.modulus);
	ASN1Header mIntegerPublicExp 	= ASN1Utils.integerHeader(this.publicExponent);
	ASN1Header mIntegerPrivExp		= ASN1Utils.integerHeader(this.exponent);
	ASN1Header mIntegerPrime1		= ASN1Utils.integerHeader(this.prime1);
	ASN1Header mIntegerPrime2		= ASN1Utils.integerHeader(this.prime2);
	ASN1Header mIntegerExponent1	= ASN1Utils.integerHeader(this.exponent1);
	ASN1Header mIntegerExponent2	= ASN1Utils.integerHeader(this.exponent2);
	ASN1Header mIntegerCoefficient	= ASN1Utils.integerHeader(this.coefficient);
		
	// Each totalLength counts a header plus its body. For example, integer parts adding up to 300
	// bytes give a SEQUENCE header built for 300, and the result is that header's size plus 300.
	int mKeyContentsLength	= mIntegerVersion.totalLength()
							+ mIntegerModulus.totalLength()
							+ mIntegerPublicExp.totalLength()
							+ mIntegerPrivExp.totalLength()
							+ mIntegerPrime1.totalLength()
							+ mIntegerPrime2.totalLength()
							+ mIntegerExponent1.totalLength()
							+ mIntegerExponent2.totalLength()
							+ mIntegerCoefficient.totalLength();
	
	ASN1Header header = ASN1Utils.structHeader(mKeyContentsLength);
	
	return header.totalLength();
}


public void
output(OutputStream out) throws IOException
{
	// These must match the headers built in length, or callers that size buffers from length will
	// disagree with what is written.
	ASN1Header mIntegerVersion		= ASN1Utils.integerHeader(0);
	ASN1Header mIntegerModulus 		= ASN1Utils.integerHeader(this.modulus);
	ASN1Header mIntegerPublicExp 	= ASN1Utils.integerHeader(this.publicExponent);
	ASN1Header mIntegerPrivExp		= ASN1Utils.integerHeader(this.exponent);
	ASN1Header mIntegerPrime1		= ASN1Utils.integerHeader(this.prime1);
	ASN1Header mIntegerPrime2		= ASN1Utils.integerHeader(this.prime2);
	ASN1Header mIntegerExponent1	= ASN1Utils.integerHeader(this.exponent1);
	ASN1Header mIntegerExponent2	= ASN1Utils.integerHeader(this.exponent2);
	ASN1Header mIntegerCoefficient	= ASN1Utils.integerHeader(this.coefficient);
		
	int 	mKeyContentsLength	= mIntegerVersion.totalLength()
								+ mIntegerModulus.totalLength()
								+ mIntegerPublicExp.totalLength()
								+ mIntegerPrivExp.totalLength()
								+ mIntegerPrime1.totalLength()
								+ mIntegerPrime2.totalLength()
								+ mIntegerExponent1.totalLength()
								+ mIntegerExponent2.totalLength()
								+ mIntegerCoefficient.totalLength();
	
	// The 'entire' header
	ASN1Header mStructContentsKey = ASN1Utils.structHeader(mKeyContentsLength);
	
	// Write headers first
	mStructContentsKey.output(out);
	
	// Each header is written just before its integer body, in PKCS#1 field order, which is the
	// order input expects.
	mIntegerVersion.output(out);
	ASN1Utils.outputASN1Integer(0, out);
	
	mIntegerModulus.output(out);
	ASN1Utils.outputASN1Integer(this.modulus, out);
	
	mIntegerPublicExp.output(out);
	ASN1Utils.outputASN1Integer(this.publicExponent, out);
	
	mIntegerPrivExp.output(out);
	ASN1Utils.outputASN1Integer(this.exponent, out);
	
	mIntegerPrime1.output(out);
	ASN1Utils.outputASN1Integer(this.prime1, out);
	
	mIntegerPrime2.output(out);
	ASN1Utils.outputASN1Integer(this.prime2, out);
	
	mIntegerExponent1.output(out);
	ASN1Utils.outputASN1Integer(this.exponent1, out);
	
	mIntegerExponent2.output(out);
	ASN1Utils.outputASN1Integer(this.exponent2, out);
	
	mIntegerCoefficient.output(out);
	ASN1Utils.outputASN1Integer(this.coefficient, out);

}


}
