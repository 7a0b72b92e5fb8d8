/*
 * Certificate bag: input parses a bag sequence into an X509, and outputASN1 rebuilds the bag from
 * that certificate plus the inherited attributes. Element 1 of the bag is a tag-0 wrapper around a
 * sequence containing the certificate-type OID and a second tag-0 wrapper. That second wrapper
 * holds the certificate's encoding as an octet string. The built sequence is cached in contents,
 * which length and output share.
 */
package talletix;

import talletix.ASN1.ASN1GenericConstructed;
import talletix.ASN1.ASN1ObjectID;
import talletix.ASN1.ASN1OctetString;
import talletix.ASN1.ASN1Sequence;
import talletix.ASN1.ASN1Set;
import talletix.ASN1.ASN1Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PKCS12CertBag extends PKCS12Bag
{
    private PKCS12Safe parent;
    private X509 cert;
    /**
     * Cached encoding. input clears it, but setCert and the attribute setters do not, so changes
     * made after the first length or output call are not encoded.
     */
    private ASN1Sequence contents;
    
    public PKCS12CertBag(final PKCS12Safe parent) {
        this.parent = parent;
    }
    
    public PKCS12CertBag(final PKCS12Safe parent, final ASN1Sequence seq) throws IOException {
        this(parent);
        this.input(seq);
    }
    
    public PKCS12CertBag(final PKCS12Safe parent, final X509 cert) {
        this(parent);
        this.cert = cert;
    }
    
    public PKCS12CertBag(final PKCS12Safe parent, final InputStream is) throws IOException {
        this(parent);
        this.input(is);
    }
    
    public X509 getCert() {
        return this.cert;
    }
    
    public void input(final ASN1Sequence seq) throws IOException {
        // Cleared first so that a later output rebuilds from the newly parsed certificate, even if
        // parsing then fails.
        this.contents = null;
        try {
            final ASN1GenericConstructed bagVal = (ASN1GenericConstructed)seq.elementAt(1);
            final ASN1Sequence valSeq = (ASN1Sequence)bagVal.elementAt(0);
            final ASN1ObjectID certType = (ASN1ObjectID)valSeq.elementAt(0);
            // Only the certificate type OID built from pkcsID with 9, 22, 1 is accepted; other
            // types throw IOException.
            if (!certType.equals(ASN1Utils.pkcsID, 9, 22, 1)) {
                throw new IOException(new StringBuffer("Unsupported certificate type ").append(certType).toString());
            }
            final ASN1GenericConstructed certVal = (ASN1GenericConstructed)valSeq.elementAt(1);
            // The octet string's bytes are handed to X509 as a stream, so any parse error there
            // comes from X509's constructor.
            this.cert = new X509(new ByteArrayInputStream(((ASN1OctetString)certVal.elementAt(0)).getValue()));
        }
        catch (ClassCastException e) {
            throw new IOException(e.toString());
        }
        catch (IndexOutOfBoundsException e2) {
            throw new IOException(e2.toString());
        }
    }
    
    @Override
    public void input(final InputStream is) throws IOException {
        this.input(new ASN1Sequence(is));
    }
    
    @Override
    public int length() {
        return this.outputASN1().length();
    }
    
    @Override
    public void output(final OutputStream os) throws IOException {
        this.outputASN1().output(os);
    }
    
    private ASN1Sequence outputASN1() {
        if (this.contents != null) {
            return this.contents;
        }
        final ASN1Sequence seq1 = new ASN1Sequence();
        seq1.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 12, 10, 1, 3));
        final ASN1Sequence seq2 = new ASN1Sequence();
        seq2.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 9, 22, 1));
        // The certificate's encoding from Utils.toBytes is wrapped in the same layers that input
        // unwraps.
        seq2.addElement(new ASN1GenericConstructed(new ASN1OctetString(Utils.toBytes(this.cert)), 0));
        seq1.addElement(new ASN1GenericConstructed(seq2, 0));
        // Attributes go last, and only when a friendly name or a local key ID is set.
        final ASN1Set attrSet = this.outputAttrsASN1();
        if (attrSet != null) {
            seq1.addElement(attrSet);
        }
        return this.contents = seq1;
    }
    
    public void setCert(final X509 cert) {
        this.cert = cert;
    }
    
    @Override
    public String toString() {
        // Prints the optional friendly name and the hex key ID, each followed by ", ", then the
        // certificate. cert must be non-null here, since its toString is called directly.
        String str = "";
        if (super.friendlyName != null) {
            str = new StringBuffer(String.valueOf(str)).append("friendlyName = \"").append(super.friendlyName).append("\", ").toString();
        }
        if (super.localKeyID != null) {
            str = new StringBuffer(String.valueOf(str)).append("localKeyID = ").append(Utils.toHexString(super.localKeyID)).append(", ").toString();
        }
        str = new StringBuffer(String.valueOf(str)).append(this.cert.toString()).toString();
        return str;
    }
}
