/*
 * Common base class for the bag types inside a safe. inputBag reads a bag sequence's type OID,
 * constructs the matching subclass from the whole sequence, and then applies the optional
 * attribute set at index 2. The two attributes it handles, friendly name and local key ID, are
 * held here and written back by outputAttrsASN1, which subclasses use when encoding.
 */
package talletix;

import talletix.ASN1.ASN1Object;
import talletix.ASN1.ASN1ObjectID;
import talletix.ASN1.ASN1OctetString;
import talletix.ASN1.ASN1Sequence;
import talletix.ASN1.ASN1Set;
import talletix.ASN1.ASN1String;
import talletix.ASN1.ASN1Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public abstract class PKCS12Bag implements ASN1Object
{
    String friendlyName;
    byte[] localKeyID;
    
    public String getFriendlyName() {
        return this.friendlyName;
    }
    
    public byte[] getLocalKeyID() {
        return this.localKeyID;
    }
    
    public abstract void input(final InputStream p0) throws IOException;
    
    static PKCS12Bag inputBag(final PKCS12Safe parent, final ASN1Sequence bagValue) throws IOException {
        try {
            final ASN1ObjectID bagOID = (ASN1ObjectID)bagValue.elementAt(0);
            PKCS12Bag bag = null;
            // Three OIDs under ASN1Utils.pkcs12 with 10, 1 and a last arc of 1, 2 or 3 select the
            // key, shrouded key and certificate bags; any other OID throws IOException.
            if (bagOID.equals(ASN1Utils.pkcs12, 10, 1, 1)) {
                bag = new PKCS12KeyBag(parent, bagValue);
            }
            else if (bagOID.equals(ASN1Utils.pkcs12, 10, 1, 2)) {
                bag = new PKCS12ShroudedKeyBag(parent, bagValue);
            }
            else {
                if (!bagOID.equals(ASN1Utils.pkcs12, 10, 1, 3)) {
                    throw new IOException(new StringBuffer("Unknown PKCS12Bag OID: ").append(bagOID.toString()).toString());
                }
                bag = new PKCS12CertBag(parent, bagValue);
            }
            // Attributes are optional. When present, each one is a sequence of an OID and a set of
            // values, and only the first value is used.
            if (bagValue.elements().size() > 2) {
                final Vector v = ((ASN1Set)bagValue.elementAt(2)).elements();
                for (int i = 0, count = v.size(); i < count; ++i) {
                    final ASN1Sequence attrSeq = (ASN1Sequence)v.elementAt(i);
                    final ASN1ObjectID oid = (ASN1ObjectID)attrSeq.elementAt(0);
                    // Attribute OIDs other than pkcsID 9,20 and 9,21 are skipped silently, and a
                    // repeated attribute overwrites the earlier value.
                    if (oid.equals(ASN1Utils.pkcsID, 9, 20)) {
                        bag.setFriendlyName(((ASN1String)((ASN1Set)attrSeq.elementAt(1)).elementAt(0)).getValue());
                    }
                    else if (oid.equals(ASN1Utils.pkcsID, 9, 21)) {
                        bag.setLocalKeyID(((ASN1OctetString)((ASN1Set)attrSeq.elementAt(1)).elementAt(0)).getValue());
                    }
                }
            }
            return bag;
        }
        catch (ClassCastException e2) {
            throw new IOException(e2.toString());
        }
        catch (IndexOutOfBoundsException e) {
            throw new IOException(e.toString());
        }
    }
    
    public static PKCS12Bag inputBag(final PKCS12Safe parent, final InputStream is) throws IOException {
        return inputBag(parent, new ASN1Sequence(is));
    }
    
    public abstract int length();
    
    public abstract void output(final OutputStream p0) throws IOException;
    
    public ASN1Set outputAttrsASN1() {
        final ASN1Set attrSet = new ASN1Set();
        if (this.friendlyName != null) {
            final ASN1Sequence a1 = new ASN1Sequence();
            a1.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 9, 20));
            final ASN1Set aV1 = new ASN1Set();
            // The friendly name is written as a string of ASN1 type code 30.
            aV1.addElement(new ASN1String(this.friendlyName, 30));
            a1.addElement(aV1);
            attrSet.addElement(a1);
        }
        if (this.localKeyID != null) {
            final ASN1Sequence a1 = new ASN1Sequence();
            a1.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 9, 21));
            final ASN1Set aV1 = new ASN1Set();
            aV1.addElement(new ASN1OctetString(this.localKeyID));
            a1.addElement(aV1);
            attrSet.addElement(a1);
        }
        // Returns null instead of an empty set, so callers add no attribute element when neither
        // value is set.
        return (attrSet.elements().size() > 0) ? attrSet : null;
    }
    
    public void setFriendlyName(final String name) {
        this.friendlyName = name;
    }
    
    public  void setLocalKeyID(final byte[] keyID) {
        this.localKeyID = keyID;
    }
}
