package talletix;

import talletix.ASN1.ASN1Header;
import talletix.ASN1.ASN1Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds the attributes of an X.500 name. The encoded form is cached in contents; every setter
 * clears it, and it is rebuilt on the next length() or output().
 */
public class X500Name extends Entity implements Streamable {

static final long serialVersionUID = 2194092012892817318L;

/** 
    Country name. 
*/
private String countryName; 

/** 
    State name. 
*/
private String stateName; 

/**
    Locality name. 
*/
private String localityName; 

/**
    Organization name. 
*/
private String organizationName; 


/**
    Organizational unit name. 
*/
private String orgUnitName; 

/**
    Email. 
*/
private String email; 


/** Raw byte-stream representation of the name. */
private byte[] contents;


/**
 * Two names are equal only when the common name and all six attributes match; a null field matches
 * only another null field.
 */
public boolean equals(X500Name n) {
    if (n.name == null) { if (name != null) return false; }
    else if (!n.name.equals(name)) return false;
    if (n.countryName == null) { if (countryName != null) return false; }
    else if (!n.countryName.equals(countryName)) return false;
    if (n.stateName == null) { if (stateName != null) return false; }
    else if (!n.stateName.equals(stateName)) return false;
    if (n.localityName == null) { if (localityName != null) return false; }
    else if (!n.localityName.equals(localityName)) return false;
    if (n.organizationName == null) { if (organizationName != null) 
	return false; }
    else if (!n.organizationName.equals(organizationName)) return false;
    if (n.orgUnitName == null) { if (orgUnitName != null) return false; }
    else if (!n.orgUnitName.equals(orgUnitName)) return false;
    if (n.email == null) { if (email != null) return false; }
    else if (!n.email.equals(email)) return false;
    return true;
}


public boolean equals(Object o) {
    if (o instanceof X500Name) return equals((X500Name) o);
    else return false;
}

/**
 * Attributes are written in a fixed order: C, ST, L, O, OU, CN, then email. Each present attribute
 * is a SET holding a SEQUENCE of an object ID and a string.
 */
private void generateContents() {
    try {
	ByteArrayOutputStream os = new ByteArrayOutputStream();
	ByteArrayOutputStream os2 = new ByteArrayOutputStream();
	writeX500Attr(countryName, 6, os2);
	writeX500Attr(stateName, 8, os2);
	writeX500Attr(localityName, 7, os2);
	writeX500Attr(organizationName, 10, 
	    os2);
	writeX500Attr(orgUnitName, 11, os2);
	writeX500Attr(name, 3, os2);
	writePKCS9Attr(email, 1, os2);
	byte[] b = os2.toByteArray();
	// The outer header needs the body length, so the attributes are written to a second buffer
	// first and then copied after the header.
	ASN1Utils.structHeader(b.length).output(os);
	os.write(b);
	contents = os.toByteArray();
    } catch (IOException e) { }
}


/**
    @return The country name. */
public String getCountryName() { return countryName; }

/**
    @return The email. */
public String getEmail() { return email; }

/**
    @return The locality name. */
public String getLocalityName() { return localityName; }

/**
    @return The organizational unit name. */
public String getOrgUnitName() { return orgUnitName; }

/**
    @return The organization name. */
public String getOrganizationName() { return organizationName; }

/**
    @return The state name. */
public String getStateName() { return stateName; }


/**
 @see java.lang.Object#hashCode()
 */
public int hashCode() { return toString().hashCode(); }


/**
    Input.
    @param is Input stream.
    @throws IOException on error. */
public void input(InputStream is) throws IOException {
    // Attributes missing from the new input must not keep values from an earlier read.
    countryName = null; stateName = null; localityName = null;
    organizationName = null; orgUnitName = null; email = null;
    ASN1Header h = new ASN1Header();
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    // The whole element, header included, is kept so that output() writes back exactly the bytes
    // that were read.
    h.input(is); h.output(os); os.write(h.readBody(is));
    contents = os.toByteArray();
    ByteArrayInputStream is2 = new ByteArrayInputStream(contents);
    // Walk all nested headers; each object ID is followed by its value.
    while (is2.available() > 0) {
	h.input(is2);
	// Tag 6 is an object identifier. Set and sequence headers are read without skipping their
	// bodies, so the loop steps into them. The header after each identifier is taken to be the
	// value string.
	if (h.tag == 6) {
	    int oid[] = ASN1Utils.inputASN1ObjectID(h, is2);
	    h.input(is2);
	    String val = ASN1Utils.inputASN1String(h, is2);
	    parseAttr(oid, val);
	}
    }
}

/**
 * True for letters, digits, space and ' ( ) + , - . / : = ?
 */
private static boolean isASN1Printable(char c) {
    return (c >= 65 && c <= 90) || (c >= 97 && c <= 122) || 
	(c >= 48 && c <= 57) || c == 32 || c == 39 || c == 40 || c == 41 || 
	c == 43 || c == 44 || c == 45 || c == 46 || c == 47 || c == 58 || 
	c == 61 || c == 63;
}


/**
 * @see talletix.Streamable#length()
 */
public int length() {
    if (contents == null) generateContents();
    return contents.length;
}


/**
    Output.
    @param os The output stream.
    @throws IOException on error. */
public void output(OutputStream os) throws IOException {
    if (contents == null) generateContents();
    os.write(contents);
}


/**
    Parse attribute value.
    @param oid Object ID.
    @param val Attribute value.
    */
private void parseAttr(int[] oid, String val) {
    // The arc after the attribute-type prefix selects the field; arcs not listed are ignored.
    // Email is the PKCS prefix followed by 9.1.
    if (ASN1Utils.isPrefix(ASN1Utils.attrTypeID, oid)) {
	switch (oid[ASN1Utils.attrTypeID.length]) {
	    case 6: countryName = val; break;
	    case 3: name = val; break;
	    case 7: localityName = val; break;
	    case 10: 
		organizationName = val; break;
	    case 11: orgUnitName = val; break;
	    case 8: stateName = val; break;
	}
    } else if (ASN1Utils.isPrefix(ASN1Utils.pkcsID, oid) && 
	    oid[ASN1Utils.pkcsID.length] == 9 && 
	    oid[ASN1Utils.pkcsID.length + 1] == 1) 
	email = val;
}

/**
    @param s Common name. */
public void setName(String s) { super.setName(s); contents = null; }

/**
    @param s Country name. */
public void setCountryName(String s) { countryName = s; contents = null; }

/**
    @param s Email. */
public void setEmail(String s) { email = s; contents = null; }

/**
    @param s Locality name. */
public void setLocalityName(String s) { localityName = s; contents = null; }

/**
    @param s Organizational unit name. */
public void setOrgUnitName(String s) { orgUnitName = s; contents = null; }

/**
    @param s Organization name. */
public void setOrganizationName(String s) { organizationName = s; contents = null; }

/**
    @param s State name. */
public void setStateName(String s) { stateName = s; contents = null; }


/**
    @return String representation. */
public String toString() {
    // Fields are listed in the reverse of the encoding order, e.g. "CN=a,C=b". hashCode relies on
    // this, so equal names give equal hashes. If no field is set, the result is an empty string.
    StringBuffer s = new StringBuffer();
    if (email != null) s.append("Email=" + email + ",");
    if (name != null) s.append("CN=" + name + ",");
    if (orgUnitName != null) s.append("OU=" + orgUnitName + ",");
    if (organizationName != null) s.append("O=" + organizationName + ",");
    if (localityName != null) s.append("L=" + localityName + ",");
    if (stateName != null) s.append("ST=" + stateName + ",");
    if (countryName != null) s.append("C=" + countryName + ",");
    // Drops the trailing comma.
    if (s.length() != 0) s.setLength(s.length() - 1);
    return s.toString();
}


/**
    Write X.500 attribute.
    @param val Attribute value.
    @param id Attribute ID.
    @param os Output stream.
    @throws IOException on error.
    */
private void writeAttr(String val, int[] id, OutputStream os) 
	throws IOException {
    // A null value means the attribute is left out.
    if (val == null) return;
    // PrintableString is used when every character qualifies; otherwise IA5String is used.
    boolean isPrintable = true;
    for (int i = 0; i < val.length(); i++) 
	if (!isASN1Printable(val.charAt(i))) { 
	    isPrintable = false; 
	    break; 
	}
    ASN1Header idH = ASN1Utils.objectIDHeader(id);
    ASN1Header valH = isPrintable ? ASN1Utils.printableStringHeader(val) : 
	ASN1Utils.IA5StringHeader(val);
    // The sequence length is the total length of the ID element plus the value element. The set
    // header then wraps the total length of the sequence.
    ASN1Header h = ASN1Utils.structHeader(idH.totalLength() + 
	valH.totalLength());
    ASN1Utils.setHeader(h.totalLength()).output(os); h.output(os);
    idH.output(os); ASN1Utils.outputASN1ObjectID(id, os); valH.output(os);
    // Only the low 8 bits of each char are written.
    for (int i = 0; i < val.length(); i++) os.write((byte) val.charAt(i));
}

/**
    Write PKCS #9 attribute.
    @param val Value.
    @param id Attribute ID.
    @param os Output stream.
    @throws IOException on error.
    */
private void writePKCS9Attr(String val, int id, OutputStream os) 
	throws IOException {
    if (val == null) return;
    // The ID is the PKCS prefix followed by 9 and id; with id 1 this is the arc parseAttr reads as
    // email.
    int[] b = new int[ASN1Utils.pkcsID.length + 2];
    System.arraycopy(ASN1Utils.pkcsID, 0, b, 0, b.length - 2);
    b[b.length - 2] = 9; b[b.length - 1] = id;
    writeAttr(val, b, os);
}


/**
    Write X.500 common attribute.
    @param val Value.
    @param id Attribute ID.
    @param os Output stream.
    @throws IOException on error.
    */
private void writeX500Attr(String val, int id, OutputStream os) 
	throws IOException {
    if (val == null) return;
    // The ID is the attribute-type prefix followed by id; for example, 3 gives the common name.
    int[] b = new int[ASN1Utils.attrTypeID.length + 1];
    System.arraycopy(ASN1Utils.attrTypeID, 0, b, 0, b.length - 1);
    b[b.length - 1] = id;
    writeAttr(val, b, os);
}

}
