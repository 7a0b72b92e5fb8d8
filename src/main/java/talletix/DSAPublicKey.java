package talletix;

import talletix.ASN1.ASN1Header;
import talletix.ASN1.ASN1Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * This class represents a DSA public key.
 */
public class DSAPublicKey implements PublicKey, Streamable {
	static final long serialVersionUID = -3520239407716880514L;
	/** DSA public key. */
	private BigInteger y;
	/** DSA params. */
	private DSAParams params;
	private int[] algOID;

	/**
	 * Creates a new DSA public key.
	 * @param is Input stream holding the key.
	 * @exception IOException if an i/o error occurs.
	 */
	public DSAPublicKey(InputStream is) throws IOException {
		input(is);
	}

	/**
	 * Creates a new DSA public key.
	 * @param y The DSA public key.
	 * @param params The DSA params.
	 */
	public DSAPublicKey(BigInteger y, DSAParams params) {
		this.y = y;
		this.params = params;
		// Keys built from raw values carry dsaKeyOldOID.
		algOID = DSAParams.dsaKeyOldOID;
	}

	/**
	 * Creates a new DSA public key.
	 * @param data Encoded public key
	 * @exception IOException if an i/o error occurs.
	 */
	public DSAPublicKey(byte[] data) throws IOException {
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
		return "X.509";
	}

	/**
	 * Gets the DSA params.
	 * @return The DSA params.
	 */
	public DSAParams getParams() {
		return params;
	}

	/**
	 * Gets the public key value.
	 * @return DSA y.
	 */
	public BigInteger getY() {
		return y;
	}

	/**
	 * Reads the outer structure, then the algorithm structure holding the OID and params, then a
	 * wrapper whose content starts with one byte that is skipped here, then y as an integer.
	 * Unlike the private key, there is no version field.
	 */
	public void input(InputStream is) throws IOException {
		ASN1Header h = new ASN1Header();
		h.input(is);
		h.input(is);
		h.input(is);
		algOID = ASN1Utils.inputASN1ObjectID(h, is);
		params = new DSAParams(is);
		h.input(is);
		Utils.inputByte(is);
		h.input(is);
		y = ASN1Utils.inputASN1Integer(h, is);
	}

	/**
	 * The +1 counts the zero byte output writes ahead of y's header. This must match output
	 * exactly.
	 */
	public int length() {
		ASN1Header aoiSH = ASN1Utils.structHeader(ASN1Utils.objectIDHeader(algOID).totalLength() + params.length());
		ASN1Header yh = ASN1Utils.integerHeader(y);
		ASN1Header h = new ASN1Header(3, 0, 0, yh.totalLength() + 1);
		h = ASN1Utils.structHeader(aoiSH.totalLength() + h.totalLength());
		return h.totalLength();
	}

	public void output(OutputStream os) throws IOException {
		ASN1Header aoiOh = ASN1Utils.objectIDHeader(algOID);
		ASN1Header aoiSH = ASN1Utils.structHeader(aoiOh.totalLength() + params.length());
		ASN1Header yh = ASN1Utils.integerHeader(y);
		ASN1Header h = new ASN1Header(3, 0, 0, yh.totalLength() + 1);
		ASN1Header sh = ASN1Utils.structHeader(aoiSH.totalLength() + h.totalLength());
		sh.output(os);
		aoiSH.output(os);
		aoiOh.output(os);
		ASN1Utils.outputASN1ObjectID(algOID, os);
		params.output(os);
		h.output(os);
		// The single zero byte that input skips with inputByte.
		os.write(0);
		yh.output(os);
		ASN1Utils.outputASN1Integer(y, os);
	}

	/**
	 * Returns the object's values.
	 *
	 * @return String representing the object's values.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("y = ").append(y);
		buf.append(", params = {").append(params).append("}");
		return buf.toString();
	}
}
