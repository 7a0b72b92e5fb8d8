/*
 * Reads and writes a PKCS12 container made of a version 3 sequence, a content element holding the
 * encoded list of safes, and MAC data. input parses the safes into PKCS12Safe objects. outputASN1
 * builds the structure from authSafes and the password and caches it, and verify recomputes the
 * HMAC over the stored safe bytes. The password keys the MAC, so it must be set before output or
 * verify. Malformed structures surface as IOException or AuthenticationException rather than as
 * cast or index errors.
 */
package talletix;

import talletix.ASN1.ASN1GenericConstructed;
import talletix.ASN1.ASN1Integer;
import talletix.ASN1.ASN1Object;
import talletix.ASN1.ASN1ObjectID;
import talletix.ASN1.ASN1OctetString;
import talletix.ASN1.ASN1Sequence;
import talletix.ASN1.ASN1Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class PKCS12 implements ASN1Object
{
    private Vector authSafes;
    private String passwd;
    /**
     * Holds either the parsed input or the last built structure. Once it is set, output and length
     * reuse it, so later changes to authSafes or the password are not written out.
     */
    private ASN1Sequence contents;
    
    public PKCS12() {
        this.authSafes = new Vector();
    }
    
    public PKCS12(final String pwd, final ASN1Sequence seq) throws IOException {
        this();
        this.setPassword(pwd);
        this.input(seq);
    }
    
    public PKCS12(final String pwd, final InputStream is) throws IOException {
        this();
        this.setPassword(pwd);
        this.input(is);
    }
    
    public void addAuthSafe(final PKCS12Safe authSafe) {
        this.authSafes.addElement(authSafe);
    }
    
    public Vector getAuthSafes() {
        return this.authSafes;
    }
    
    public String getPassword() {
        return this.passwd;
    }
    
    public void input(final ASN1Sequence seq) throws IOException {
        try {
            // Stored before validation so that output re-emits exactly what was read and verify
            // can read the MAC data from it.
            this.contents = seq;
            final int version = ((ASN1Integer)seq.elementAt(0)).getValue().intValue();
            if (version != 3) {
                throw new IOException(new StringBuffer("Got version ").append(version).append(" instead of 3").toString());
            }
            final ASN1Sequence pwMode = (ASN1Sequence)seq.elementAt(1);
            // Only the OID made from ASN1Utils.pkcsID with 7, 1 is accepted. Its tag-0 wrapper
            // holds an octet string whose bytes are themselves an encoded sequence of safes.
            if (!((ASN1ObjectID)pwMode.elementAt(0)).equals(ASN1Utils.pkcsID, 7, 1)) {
                throw new IOException("Expecting password integrity mode");
            }
            final byte[] safeBytes = ((ASN1OctetString)((ASN1GenericConstructed)pwMode.elementAt(1)).elementAt(0)).getValue();
            // Each element of that inner sequence becomes a PKCS12Safe with this object as parent,
            // appended in order.
            final Vector v = new ASN1Sequence(new ByteArrayInputStream(safeBytes)).elements();
            for (int i = 0, count = v.size(); i < count; ++i) {
                final ASN1Sequence safeVal = (ASN1Sequence)v.elementAt(i);
                this.addAuthSafe(new PKCS12Safe(this, safeVal));
            }
        }
        catch (ClassCastException e) {
            throw new IOException(e.toString());
        }
        catch (IndexOutOfBoundsException e2) {
            throw new IOException(e2.toString());
        }
    }
    
    public void input(final InputStream is) throws IOException {
        this.input(new ASN1Sequence(is));
    }
    
    public int length() {
        return this.outputASN1().length();
    }
    
    public void output(final OutputStream os) throws IOException {
        this.outputASN1().output(os);
    }
    
    private ASN1Sequence outputASN1() {
        if (this.contents != null) {
            return this.contents;
        }
        final ASN1Sequence seq1 = new ASN1Sequence();
        seq1.addElement(new ASN1Integer(3L));
        final ASN1Sequence pwMode = new ASN1Sequence();
        pwMode.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 7, 1));
        final ASN1Sequence safes = new ASN1Sequence();
        for (int i = 0; i < this.authSafes.size(); ++i) {
            final ASN1Object safe = (ASN1Object)this.authSafes.elementAt(i);
            safes.addElement(safe);
        }
        // These exact bytes are both wrapped into the content and MACed, so the MAC covers the
        // encoding that verify later extracts.
        final byte[] safeBytes = Utils.toBytes(safes);
        pwMode.addElement(new ASN1GenericConstructed(new ASN1OctetString(safeBytes), 0));
        seq1.addElement(pwMode);
        final ASN1Sequence auth = new ASN1Sequence();
        // A fresh 16-byte salt is drawn for each build and stored after the digest info, so verify
        // can derive the same key again.
        final byte[] srcBits = new byte[16];
        RandomBitsSource.getDefault().randomBytes(srcBits);
        final int itCount = 2048;
        // ID byte 3 selects MAC-key derivation; 20 bytes for hash ID 1 with itCount iterations.
        final byte[] key = PKCS5.pkcs12PseudoRandomBytes((byte)3, 20, 1, this.passwd, srcBits, itCount);
        try {
            final MessageDigest hmac = new HMAC(1, key);
            hmac.computeDigest(safeBytes);
            // Copied out of the HMAC's own array before being wrapped in a DigestInfo with hash ID
            // 1.
            final byte[] dig = new byte[hmac.digestBits.length];
            System.arraycopy(hmac.digestBits, 0, dig, 0, dig.length);
            final DigestInfo di = new DigestInfo(1, dig);
            // The DigestInfo is encoded and parsed back as a generic ASN1 object so it can be
            // added to the sequence.
            auth.addElement(ASN1Utils.inputASN1Object(new ByteArrayInputStream(Utils.toBytes(di))));
        }
        catch (IOException e) {
            // An IOException from MAC setup or reparsing is rethrown as a RuntimeException, since
            // outputASN1 declares no checked exceptions.
            throw new RuntimeException(e.toString());
        }
        auth.addElement(new ASN1OctetString(srcBits));
        // The iteration count is written only when it differs from 1, matching verify, which
        // assumes 1 when the field is absent.
        if (itCount != 1) {
            auth.addElement(new ASN1Integer(itCount));
        }
        seq1.addElement(auth);
        return this.contents = seq1;
    }
    
    public void setAuthSafes(final Vector authSafes) {
        this.authSafes = authSafes;
    }
    
    public void setPassword(final String pwd) {
        this.passwd = pwd;
    }
    
    @Override
    public String toString() {
        String str = "{";
        // first turns true after the first safe, so each later safe is preceded by ", "; two safes
        // give {[a], [b]}.
        boolean first = false;
        final Enumeration e = this.authSafes.elements();
        while (e.hasMoreElements()) {
            if (first) {
                str = new StringBuffer(String.valueOf(str)).append(", ").toString();
            }
            str = new StringBuffer(String.valueOf(str)).append("[").append((PKCS12Safe)e.nextElement()).append("]").toString();
            first = true;
        }
        str = new StringBuffer(String.valueOf(str)).append("}").toString();
        return str;
    }
    
    /**
     * Needs contents from input or from a prior output. Reads the digest, the salt and the
     * optional iteration count from element 2, and derives a key of the hash's digest length with
     * ID byte 3. It then HMACs the safe bytes taken from element 1's tag-0 wrapper and compares
     * the result with the stored digest.
     */
    public boolean verify() throws AuthenticationException {
        try {
            int hashID = 0;
            final ASN1Sequence seq1 = this.contents;
            final ASN1Sequence pwMode = (ASN1Sequence)seq1.elementAt(2);
            final ASN1Sequence digInfo = (ASN1Sequence)pwMode.elementAt(0);
            final ASN1Sequence hashAlgo = (ASN1Sequence)digInfo.elementAt(0);
            final ASN1ObjectID hashOID = (ASN1ObjectID)hashAlgo.elementAt(0);
            final ASN1Object hashParams = (hashAlgo.elements().size() > 1) ? hashAlgo.elementAt(1) : null;
            // Only the digest OIDs for hash IDs 5 and 1 are accepted; anything else throws
            // RuntimeException, not AuthenticationException.
            if (hashOID.equals(DigestInfo.getOID(5))) {
                hashID = 5;
            }
            else {
                if (!hashOID.equals(DigestInfo.getOID(1))) {
                    throw new RuntimeException("Unsupported hash algorithm.");
                }
                hashID = 1;
            }
            final byte[] digest = ((ASN1OctetString)digInfo.elementAt(1)).getValue();
            final byte[] srcBits = ((ASN1OctetString)pwMode.elementAt(1)).getValue();
            int itCount = 1;
            if (pwMode.elements().size() > 2) {
                itCount = ((ASN1Integer)pwMode.elementAt(2)).getValue().intValue();
            }
            final int keyLen = Utils.getDigestLength(hashID);
            final byte[] key = PKCS5.pkcs12PseudoRandomBytes((byte)3, keyLen, hashID, this.passwd, srcBits, itCount);
            final HMAC hmac = new HMAC(hashID, key);
            final byte[] safeBytes = ((ASN1OctetString)((ASN1GenericConstructed)((ASN1Sequence)seq1.elementAt(1)).elementAt(1)).elementAt(0)).getValue();
            hmac.update(safeBytes);
            hmac.computeCurrent();
            return hmac.isEqual(digest);
        }
        catch (ClassCastException e) {
            throw new AuthenticationException(e.toString());
        }
        catch (IndexOutOfBoundsException e2) {
            throw new AuthenticationException(e2.toString());
        }
    }
}
