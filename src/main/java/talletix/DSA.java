package talletix;

import talletix.ASN1.ASN1Header;
import talletix.ASN1.ASN1Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * This class implements the DSA signature algorithm.
 * Signatures are created with a private key and verified
 * with the matching public key.
 */
public class DSA extends Signature {
	private DSAPublicKey publicKey;
	private DSAPrivateKey privateKey;
	private RandomBitsSource rbs;

	/**
	 * Creates a new DSA signature verifier.
	 */
	public DSA() {
	}

	/**
	 * Creates a new DSA signature verifier.
	 * @param publicKey The public key to use.
	 */
	public DSA(DSAPublicKey publicKey) {
		this.publicKey = publicKey;
	}

	/**
	 * Creates a new DSA signature creator.
	 * @param publicKey The public key to use.
	 * @param privateKey The private key to use.
	 * @param rbs The randomness source.
	 */
	public DSA(DSAPublicKey publicKey, DSAPrivateKey privateKey, RandomBitsSource rbs) {
		this.publicKey = publicKey;
		this.privateKey = privateKey;
		this.rbs = rbs;
	}

	/**
	 * Creates a new DSA signature creator.
	 * @param publicKey The public key to use.
	 * @param privateKey The private key to use.
	 * @param rbs The randomness source.
	 * @param content data to sign.
	 * @exception CipherException if the signature cannot be created.
	 */
	public DSA(DSAPublicKey publicKey, DSAPrivateKey privateKey, RandomBitsSource rbs, byte[] content) throws CipherException {
		// Signs at once; the result is kept in signatureBytes.
		this(publicKey, privateKey, rbs);
		this.document = content;
		sign();
	}

	/**
	 * Creates a new DSA signature verifier.
	 * @param publicKey The public key to use.
	 * @param signature The detached signature to verify.
	 * @param content data signed.
	 */
	public DSA(DSAPublicKey publicKey, byte[] signature, byte[] content) {
		// Does not verify here; call verify() for the result.
		this(publicKey);
		this.signatureBytes = signature;
		this.document = content;
	}
	
	/**
	 * Creates a new DSA signature verifier.
	 * @param c The X.509 certificate to use.
	 * @param signature The detached signature to verify.
	 * @param content data signed.
	 */
	public DSA(X509 c, byte[] signature, byte[] content) { 
		this((DSAPublicKey)c.key, signature, content);
	}

	public String algName() {
		return "DSA";
	}

	/**
	 * Needs the private key, randomness source and document set. Computes r = (g^k mod p) mod q
	 * and s = k^-1 (e + x r) mod q, where e is the SHA digest read as an unsigned integer. Returns
	 * the encoded pair, which is also kept in signatureBytes.
	 */
	public byte[] sign() throws CipherException {
		SHA h = new SHA();
		DSAParams params = privateKey.getParams();
		BigInteger p = params.getP();
		BigInteger q = params.getQ();
		BigInteger g = params.getG();
		BigInteger x = privateKey.getX();
		h.update(document);
		h.computeCurrent();
		BigInteger e = new BigInteger(1, h.digestBits);
		
		int qLen = q.bitLength();
		BigInteger k;
		// new BigInteger(qLen, rbs) yields a value in [0, 2^qLen); redraw until 1 <= k < q so k is
		// invertible mod q.
		do {
			k = new BigInteger(qLen, rbs);
		} while(k.signum() <= 0 || k.compareTo(q) >= 0);
		BigInteger kInverse = k.modInverse(q);
		BigInteger r = g.modPow(k, p).mod(q);
		BigInteger s = e.add(x.multiply(r)).mod(q).multiply(kInverse).mod(q);
			
		try {
			// Encodes a structure of two integers, r then s. The structure header's length is the
			// sum of both integers' total encoded lengths.
			ByteArrayOutputStream temp = new ByteArrayOutputStream();
			ASN1Header h1 = ASN1Utils.integerHeader(r);
			ASN1Header h2 = ASN1Utils.integerHeader(s);
			ASN1Utils.structHeader(h1.totalLength() + h2.totalLength()).output(temp);
			h1.output(temp);
			ASN1Utils.outputASN1Integer(r, temp);
			h2.output(temp);
			ASN1Utils.outputASN1Integer(s, temp);
			signatureBytes = temp.toByteArray();
		} catch (IOException ex) {
			throw new CipherException(ex.toString());
		}
		
		return signatureBytes;
	}

	public boolean verify() throws AuthenticationException, CipherException {
		try {
			SHA h = new SHA();
			DSAParams params = publicKey.getParams();
			BigInteger p = params.getP();
			BigInteger q = params.getQ();
			BigInteger g = params.getG();
			BigInteger y = publicKey.getY();
			ByteArrayInputStream temp = new ByteArrayInputStream(signatureBytes);
			// The first header is the enclosing structure and is only consumed; h2 is then reused
			// for r and for s.
			ASN1Header h1 = new ASN1Header();
			h1.input(temp);
			ASN1Header h2 = new ASN1Header();
			h2.input(temp);
			BigInteger r = ASN1Utils.inputASN1Integer(h2, temp);
			h2.input(temp);
			BigInteger s = ASN1Utils.inputASN1Integer(h2, temp);
			// r and s must both lie strictly between 0 and q
			if (r.signum() <= 0 || r.compareTo(q) >= 0 || s.signum() <= 0 || s.compareTo(q) >= 0) {
				throw new CipherException("Invalid signature format");
			}
			h.update(document);
			h.computeCurrent();
			BigInteger e = new BigInteger(1, h.digestBits);
	
			// With w = s^-1 mod q, u1 = e w and u2 = r w, the signature holds only when (g^u1 y^u2
			// mod p) mod q equals r.
			BigInteger w = s.modInverse(q);
			BigInteger u1 = w.multiply(e).mod(q);
			BigInteger u2 = w.multiply(r).mod(q);
			BigInteger v = g.modPow(u1, p).multiply(y.modPow(u2, p)).mod(p).mod(q);
			return v.equals(r);
		} catch (IOException ex) {
			throw new CipherException(ex.toString());
		}
	}
}
