package talletix;

import talletix.ASN1.ASN1Header;
import talletix.ASN1.ASN1Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * This class represents a DSA private key.
 */

public class DSAPrivateKey implements PrivateKey, Streamable {
	/**
	 * Java serialization checks this value; changing it makes previously serialized keys
	 * unreadable.
	 */
	static final long serialVersionUID = -4678983279893649356L;
	/** DSA private key. */
	private BigInteger x;
	/** DSA params. */
	private DSAParams params;
	/**
	 * Taken from the encoding when read. Keys built from raw values get dsaKeyOldOID.
	 */
	private int[] algOID;

	/**
	 * Creates a new DSA private key.
	 * @param f File holding the key.
	 * @exception IOException if an i/o error occurs.
	 */
	public DSAPrivateKey(File f) throws IOException {
		// The stream is closed even when decoding fails.
		InputStream is = new FileInputStream(f);
		try {
			input(is);
		} finally {
			is.close();
		}
	}

	/**
	 * Creates a new DSA private key.
	 * @param is Input stream holding the key.
	 * @exception IOException if an i/o error occurs.
	 */
	public DSAPrivateKey(InputStream is) throws IOException {
		input(is);
	}

	/**
	 * Creates a new DSA private key.
	 * @param x The DSA private key.
	 * @param params The DSA params.
	 */
	public DSAPrivateKey(BigInteger x, DSAParams params) {
		this.x = x;
		this.params = params;
		algOID = DSAParams.dsaKeyOldOID;
	}

	/**
	 * Creates a new DSA private key.
	 * @param data Encoded private key.
	 * @exception IOException if an i/o error occurs.
	 */
	public DSAPrivateKey(byte[] data) throws IOException {
		this(new ByteArrayInputStream(data));
	}

	public int[] getAlgOID() {
		return algOID;
	}

	public String getAlgorithm() {
		return "DSA";
	}

	public byte[] getEncoded() {
		return Utils.toBytes(this);
	}

	public String getFormat() {
		return "PKCS#8";
	}

	/**
	 * Gets the DSA params.
	 * @return The DSA params.
	 */
	public DSAParams getParams() {
		return params;
	}

	/**
	 * Gets the private key value.
	 * @return DSA x.
	 */
	public BigInteger getX() {
		return x;
	}

	/**
	 * Reads the outer structure, then a version integer whose body is skipped, then the algorithm
	 * structure holding the OID and the DSA params, then a wrapper holding x as an integer. One
	 * header object is reused for every step.
	 */
	public void input(InputStream is) throws IOException {
		ASN1Header h = new ASN1Header();
		h.input(is);
		h.input(is);
		h.skipBody(is);
		h.input(is);
		h.input(is);
		algOID = ASN1Utils.inputASN1ObjectID(h, is);
		params = new DSAParams(is);
		h.input(is);
		h.input(is);
		x = ASN1Utils.inputASN1Integer(h, is);
	}

	/**
	 * Mirrors output's layout; changing one without the other corrupts the headers. The wrapper
	 * header h covers exactly x's encoded integer.
	 */
	public int length() {
		ASN1Header vh = ASN1Utils.integerHeader(0);
		ASN1Header aoiSH = ASN1Utils.structHeader(
			ASN1Utils.objectIDHeader(algOID).totalLength() + params.length());
		ASN1Header xh = ASN1Utils.integerHeader(x);
		ASN1Header h = new ASN1Header(4, 0, 0, xh.totalLength());
		h = ASN1Utils.structHeader(
			vh.totalLength() + aoiSH.totalLength() + h.totalLength());
		return h.totalLength();
	}

	public void output(OutputStream os) throws IOException {
		ASN1Header vh = ASN1Utils.integerHeader(0);
		ASN1Header aoiOh = ASN1Utils.objectIDHeader(algOID);
		ASN1Header aoiSH = ASN1Utils.structHeader(aoiOh.totalLength() + params.length());
		ASN1Header xh = ASN1Utils.integerHeader(x);
		ASN1Header h = new ASN1Header(4, 0, 0, xh.totalLength());
		ASN1Header sh = ASN1Utils.structHeader(vh.totalLength() + aoiSH.totalLength() + h.totalLength());
		sh.output(os);
		vh.output(os);
		// The version is always written as 0.
		ASN1Utils.outputASN1Integer(0, os);
		aoiSH.output(os);
		aoiOh.output(os);
		ASN1Utils.outputASN1ObjectID(algOID, os);
		params.output(os);
		h.output(os);
		xh.output(os);
		ASN1Utils.outputASN1Integer(x, os);
	}

	/**
	 * Returns the object's values.
	 *
	 * @return String representing the object's values.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("x = ").append(x);
		// The result includes the private value x.
		buf.append(", params = {").append(params).append("}");
		return buf.toString();
	}
}
