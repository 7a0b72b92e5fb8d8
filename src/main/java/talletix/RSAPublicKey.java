/*
 * Parses an RSA public key from an ASN.1 SEQUENCE in one of two layouts: a bare pair of INTEGERs
 * (modulus, exponent), or an algorithm identifier SEQUENCE followed by a BIT STRING whose contents
 * encode that same pair. Both paths end in the private initialize, which stores the modulus, the
 * exponent and the parsed sequence.
 */
package talletix;

import talletix.ASN1.ASN1BitString;
import talletix.ASN1.ASN1Integer;
import talletix.ASN1.ASN1Null;
import talletix.ASN1.ASN1Object;
import talletix.ASN1.ASN1Sequence;
import talletix.ASN1.ASN1Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * RSA public keys.
 *
 * @see RSAPrivateKeyPKCS8
 * @see RSAKey
 **/
public class RSAPublicKey extends RSAKey implements PublicKey {
    static final long serialVersionUID = -823924047844034039L;
    private ASN1Sequence keyContents;

public RSAPublicKey() {
}

public RSAPublicKey(BigInteger mod, BigInteger exp) {
	super(mod, exp);
}


public RSAPublicKey(byte[] b) {
	try {
		input(new ByteArrayInputStream(b));
	} catch (IOException e) {
		// Parse failures surface here as an unchecked RuntimeException carrying only the message.
		throw new RuntimeException(e.toString());
	}
}


private void
initialize(ASN1Object obj) throws IOException {
	try {
		ASN1Sequence seq = (ASN1Sequence)obj;
		modulus = ((ASN1Integer)seq.elementAt(0)).getValue();
		exponent = ((ASN1Integer)seq.elementAt(1)).getValue();
		// keyContents is set only after both integers are read.
		keyContents = seq;
	} catch (ClassCastException e) {
		throw new IOException(e.toString());
	} catch (ArrayIndexOutOfBoundsException e) {
		throw new IOException(e.toString());
	}
}

public void
initialize(ASN1Sequence sec, ASN1Object obj) throws IOException {
	ASN1Object param = sec.elementAt(1);
	
	// Parameters must be absent or NULL; the algorithm object ID itself is not checked.
	if( param != null && !(param instanceof ASN1Null))
		throw new IOException("Invalid algorithm identifier.");
	
	initialize(obj);
}


public void
input(InputStream in) throws IOException {
	ASN1Sequence seq = new ASN1Sequence(in);

	if(seq.elements().size()!=2) {
		throw new IOException("Sequence has wrong number of components.");
	}
	// The type of the first element decides the layout: an INTEGER means the bare pair.
	if(seq.elementAt(0) instanceof ASN1Integer) {
		// just get the components of this sequence
		initialize(seq);
	}
	else {
		// check algorithm and get the modulus exponent
		// from the next part of the sequence
		ASN1Sequence algorithm = (ASN1Sequence)seq.elementAt(0);
		if(algorithm.elements().size()!=2) {
			throw new IOException("Invalid algorithm identifier.");
		}
		ByteArrayInputStream valueBytes = new ByteArrayInputStream(((ASN1BitString)seq.elementAt(1)).getValue());
		ASN1Object valueValue = ASN1Utils.inputASN1Object(valueBytes);
		initialize(algorithm, valueValue);
	}
}


public boolean
isPublic() {
	return true;
}

}
