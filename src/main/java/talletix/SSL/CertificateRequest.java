/*
 * Reads and writes the certificate request handshake body, which lists accepted certificate type
 * codes and certificate authority names. The wire layout is a 24-bit length, then a one-byte count
 * and the type codes, then a 16-bit total for the name list, and finally each name as a 16-bit
 * length plus its encoding. length and CAsLength compute the sizes that output writes ahead of the
 * data, so they must agree with what output emits.
 */
package talletix.SSL;

import talletix.ASN1.ASN1Utils;
import talletix.Utils;
import talletix.X500Name;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

class CertificateRequest extends HandshakeMessage {
  
  public static final int rsa_sign = 1, dss_sign = 2,
    rsa_fixed_dh = 3, dss_fixed_dh = 4,
    rsa_ephemeral_dh = 5, dss_ephemeral_dh = 6,
    fortezza_dms = 20;
  
  private byte[] certTypes;
  private X500Name[] CAs;
  
  public CertificateRequest() {}
  
  public CertificateRequest(byte[] certTypes, X500Name[] CAs) {
    this.certTypes = certTypes;
    this.CAs = CAs;
  }
  
  int CAsLength() {
    int len = 0;
    for (int i = 0; i < CAs.length; i++) len += nameLength(CAs[i]);
    return len;
  }
  
  public void input(InputStream inStream) throws IOException {
    // The 24-bit message length is read and discarded; the counts of the inner fields drive
    // parsing.
    Utils.input24bit(inStream);
    certTypes = new byte[Utils.inputByte(inStream) & 0xFF];
    Utils.inputByteArray(certTypes, inStream);
    Vector vect = new Vector();
    int size = Utils.inputShort(inStream) & 0xFFFF;
    // Each name reduces size by its 2-byte length field plus its body, so a total of 20 holding
    // two 8-byte names goes 20, 10, 0 and stops.
    while (size > 0) {
      int nameLen = Utils.inputShort(inStream) & 0xFFFF;
      size -= 2+nameLen;
      vect.addElement(inputX500Name(inStream, nameLen));
    }
    CAs = new X500Name[vect.size()];
    vect.copyInto(CAs);
  }
  
  X500Name inputX500Name(InputStream inStream, int length) throws IOException {
    byte[] arr = new byte[length];
    Utils.inputByteArray(arr, inStream);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // Add a SEQUENCE header if the name arrives without one
    if (arr.length == 0 || arr[0] != 0x30) ASN1Utils.structHeader(length).output(baos);
    baos.write(arr);
    ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
    X500Name name = new X500Name(); name.input(bais); return name;
  }
  
  public int length() {
    // 4 covers the 3-byte message length and the 1-byte type count; 2 covers the 16-bit total of
    // the name list.
    return 4 + certTypes.length + 2 + CAsLength();
  }
  
  int nameLength(X500Name name) {
    return 2 + name.length();
  }
  
  public void output(OutputStream outStream) throws IOException {
    // The 24-bit field counts everything after itself, so its own 3 bytes are left out.
    Utils.output24bit(length()-3, outStream);
    outStream.write(certTypes.length);
    outStream.write(certTypes);
    Utils.outputShort((short)CAsLength(), outStream);
    for (int i = 0; i < CAs.length; i++) {
      outputX500Name(CAs[i], outStream);
    }
  }
  
  void outputX500Name(X500Name name, OutputStream outStream)
    throws IOException {
    Utils.outputShort((short)name.length(), outStream);
    name.output(outStream);
  }
  
  public String toString() {
    // Each type code is used directly as an index into this array, so fortezza_dms sits at index
    // 20 and the unused positions hold empty strings.
    String[] arr = new String[]{"", "rsa_sign", "dss_sign",
				"rsa_fixed_dh", "dss_fixed_dh",
				"rsa_ephemeral_dh", "dss_ephemeral_dh",
				"", "", "", "", "", "", "", "", 
				"", "", "", "", "", "fortezza_dms"};
    StringBuffer buffer = new StringBuffer();
    buffer.append("certTypes = {" + arr[certTypes[0]]);
    for (int i = 1; i < certTypes.length; i++) buffer.append(", " + arr[certTypes[i]]);
    buffer.append("}, CAs = \n");
    for (int i = 0; i < CAs.length; i++) {
      buffer.append(String.valueOf(CAs[i]) + ";\n");
    }
    return buffer.toString();
  }
}
