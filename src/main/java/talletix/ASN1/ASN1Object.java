package talletix.ASN1;

import talletix.Streamable;

// FIXME: This type does not describe anything special.  Drop?
public interface ASN1Object extends Streamable {
	
}
