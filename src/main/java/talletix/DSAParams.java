package talletix;

import talletix.ASN1.ASN1Header;
import talletix.ASN1.ASN1Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigInteger;

/**
 * This class encapsulates keying parameters for the DSA signature
 * algorithm.
 * See the javadoc for DSA and DSAPrivateKey for more information.
 *
 * @see DSAPrivateKey
 */
public class DSAParams implements Streamable,
	Serializable {
	/** The DSA prime. */
	private BigInteger p;
	/** The DSA subgroup order. */
	private BigInteger q;
	/** The DSA generator. */
	private BigInteger g;

	/**
	 * OID arcs for DSA keys and signatures. The raw-value constructors of DSAPrivateKey and
	 * DSAPublicKey default to dsaKeyOldOID.
	 */
	public final static int[] dsaKeyOldOID =		{1, 3, 14, 3, 2, 12};
	public final static int[] dsaSigOldOID =		{1, 3, 14, 3, 2, 13};
	public final static int[] dsaSigOldOID2 =		{1, 3, 14, 3, 2, 27};
	public final static int[] dsaKeyNewOID =		{1, 2, 840, 10040, 4, 1};
	public final static int[] dsaSigNewOID =		{1, 2, 840, 10040, 4, 3};

	/**
	 * Creates a new set of DSA parameters.
	 */
	public DSAParams(BigInteger p, BigInteger q, BigInteger g) {
		this.p = p;
		this.q = q;
		this.g = g;
	}

	/**
	 * Creates a new DSA parameters object by decoding binary data.
	 * @param is The input stream.
	 * @exception IOException if an i/o error occurs.
	 */
	public DSAParams(InputStream is) throws IOException {
		input(is);
	}

	/**
	 * Gets the generator of the subgroup of order q.
	 * @return DSA's generator.
	 */
	public BigInteger getG() {
		return g;
	}

	/**
	 * Gets the prime modulus where key calculations are performed.
	 * @return DSA's prime.
	 * @see #getQ
	 */
	public BigInteger getP() {
		return p;
	}

	/**
	 * Gets the order of the subgroup used by DSA.
	 * @return DSA's subgroup order.
	 */
	public BigInteger getQ() {
		return q;
	}

	/**
	 * The first header is the enclosing structure and is only consumed. The integers must arrive
	 * in the order p, q, g, matching output.
	 */
	public void input(InputStream is) throws IOException {
		ASN1Header h = new ASN1Header();
		h.input(is);
		h.input(is);
		p = ASN1Utils.inputASN1Integer(h, is);
		h.input(is);
		q = ASN1Utils.inputASN1Integer(h, is);
		h.input(is);
		g = ASN1Utils.inputASN1Integer(h, is);
	}

	/**
	 * Total encoded size including the outer header. DSAPrivateKey and DSAPublicKey size their own
	 * headers from this, so it must agree byte for byte with output.
	 */
	public int length() {
		ASN1Header ph = ASN1Utils.integerHeader(p);
		ASN1Header qh = ASN1Utils.integerHeader(q);
		ASN1Header gh = ASN1Utils.integerHeader(g);
		ASN1Header h = ASN1Utils.structHeader(ph.totalLength() + qh.totalLength() + gh.totalLength());
		return h.totalLength();
	}

	/**
	 * Writes a structure header whose length is the sum of the three integers' encoded lengths,
	 * then p, q and g in that order.
	 */
	public void output(OutputStream os) throws IOException {
		ASN1Header ph = ASN1Utils.integerHeader(p);
		ASN1Header qh = ASN1Utils.integerHeader(q);
		ASN1Header gh = ASN1Utils.integerHeader(g);
		ASN1Utils.structHeader(ph.totalLength() + qh.totalLength() + gh.totalLength()).output(os);
		ph.output(os);
		ASN1Utils.outputASN1Integer(p, os);
		qh.output(os);
		ASN1Utils.outputASN1Integer(q, os);
		gh.output(os);
		ASN1Utils.outputASN1Integer(g, os);
	}

	/**
	 * Returns the object's values.
	 *
	 * @return String representing the object's values.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("p = ").append(p);
		buf.append(", q = ").append(q);
		buf.append(", g = ").append(g);
		return buf.toString();
	}
}
