/*
 * Builds and checks the handshake proof that the client holds the private key for its certificate.
 * The constructor finalizes copies of the running MD5 and SHA handshake hashes from the shared
 * SSLState, mixed with the master secret and pads. It must therefore be created once the state
 * holds the master secret and the hashes cover the messages to be signed. On the sending side,
 * computeSigBytes signs lazily, called from length or output; on the receiving side, input checks
 * the signature with the certificate's public key.
 */
package talletix.SSL;

import talletix.AuthenticationException;
import talletix.CipherException;
import talletix.DSA;
import talletix.DSAPrivateKey;
import talletix.DSAPublicKey;
import talletix.Key;
import talletix.MD5;
import talletix.RSAPrivateKey;
import talletix.RSAPublicKey;
import talletix.RSApkcs1;
import talletix.SHA;
import talletix.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class CertificateVerify extends HandshakeMessage {
  
  private SSLState state;
  private MD5 md5, md52;
  private SHA sha, sha2;
  private byte[] sigBytes;
  
  CertificateVerify(SSLState state) {
    this.state = state;
    
    // MD5 uses 48 pad bytes and SHA uses 40 below, following the SSL 3.0 pattern: inner =
    // hash(messages + master + pad1), then outer = hash(master + pad2 + inner).
    byte[] pad1 = new byte[48];
    byte[] pad2 = new byte[48];
    
    Utils.setArray(pad1, (byte)0x36);
    Utils.setArray(pad2, (byte)0x5C);
    
    // Cloning leaves the shared running hashes untouched, so later handshake messages can still be
    // added to them.
    md52 = (MD5)this.state.md5Handshake.clone();
    md5 = new MD5();
    
    md52.update(this.state.masterSecret);
    md52.update(pad1);
    md52.computeCurrent();
    
    md5.update(this.state.masterSecret);
    md5.update(pad2);
    md5.update(md52.digestBits);
    md5.computeCurrent();
    
    pad1 = new byte[40];
    pad2 = new byte[40];
    
    Utils.setArray(pad1, (byte)0x36);
    Utils.setArray(pad2, (byte)0x5C);
    
    sha2 = (SHA)this.state.shaHandshake.clone();
    sha = new SHA();
    
    sha2.update(this.state.masterSecret);
    sha2.update(pad1);
    sha2.computeCurrent();
    
    sha.update(this.state.masterSecret);
    sha.update(pad2);
    sha.update(sha2.digestBits);
    sha.computeCurrent();
  }
  
  private void computeSigBytes() throws IOException {
    try {
      Key privKey = state.clientCert.getPrivateKey();
      // RSA signs 36 bytes, the 16-byte MD5 digest followed by the 20-byte SHA digest, using
      // PKCS#1 under the private key.
      if (privKey.getAlgorithm().equals("RSA")) {
	RSApkcs1 alg = new RSApkcs1();
	alg.setEncryptionKey((RSAPrivateKey)privKey);
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	baos.write(md5.digestBits);
	baos.write(sha.digestBits);
	sigBytes = alg.encrypt(baos.toByteArray());
      }
      else if (privKey.getAlgorithm().equals("DSA")) {
	// DSA receives the same bytes that the outer SHA was fed in the constructor, not the finished
	// outer digest.
	byte[] pad = new byte[40];
	Utils.setArray(pad, (byte)0x5C);
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	baos.write(state.masterSecret);
	baos.write(pad);
	baos.write(sha2.digestBits);
	DSA alg = new DSA(null, (DSAPrivateKey)privKey, state.rng, baos.toByteArray());
	sigBytes = alg.getBytes();
      }
      else throw new AuthenticationException("Unknown signature algorithm " + privKey.getAlgorithm());
    } catch (AuthenticationException aex) {
      throw new IOException(aex.toString());
    } catch (CipherException cex) {
      throw new IOException(cex.toString());
    }
  }
  
  public void input(InputStream inStream) throws IOException {
    Utils.input24bit(inStream);
    // The 24-bit length is skipped, because the signature carries its own 16-bit length.
    sigBytes = new byte[Utils.inputShort(inStream) & 0xFFFF];
    Utils.inputByteArray(sigBytes, inStream);
    try {
      Key pubKey = state.clientCert.getPublicKey();
      if (pubKey.getAlgorithm().equals("RSA")) {
	RSApkcs1 alg = new RSApkcs1();
	alg.setDecryptionKey((RSAPublicKey)pubKey);
	byte[] decryptedBytes = alg.decrypt(sigBytes);
	ByteArrayInputStream bais = new ByteArrayInputStream(decryptedBytes);
	// The recovered payload must hold the MD5 digest followed by the SHA digest, and both must
	// match the values computed in the constructor.
	byte[] md5Bytes = new byte[16];
	byte[] shaBytes = new byte[20];
	Utils.inputByteArray(md5Bytes, bais);
	Utils.inputByteArray(shaBytes, bais);
	if (!md5.isEqual(md5Bytes) || !sha.isEqual(shaBytes))
	  throw new CipherException("Invalid signature");
	else if (DebugFlag.debug) SSLState.println("Valid client signature");
      }
      else if (pubKey.getAlgorithm().equals("DSA")) {
	byte[] pad = new byte[40];
	Utils.setArray(pad, (byte)0x5C);
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	baos.write(state.masterSecret);
	baos.write(pad);
	baos.write(sha2.digestBits);
	DSA alg = new DSA((DSAPublicKey)pubKey, sigBytes, baos.toByteArray());
	if (!alg.verify())
	  throw new CipherException("Invalid signature");
	else if (DebugFlag.debug) SSLState.println("Valid client signature");
      }
      else throw new AuthenticationException("Unknown signature algorithm " + pubKey.getAlgorithm());
    } catch (Exception ex) {
      // Any failure, including an unknown key type or a signature mismatch, sends level 2 with
      // description 40, which Alert names fatal handshake_failure. The socket is then aborted and
      // the failure rethrown as IOException.
      state.socket.sendAlert(2, 40);
      state.socket.abort();
      throw new IOException(ex.toString());
    }
  }
  
  public int length() {
    if (sigBytes == null) {
      // The signature is made on first need. If signing fails, the stack trace is printed and only
      // the 5-byte header size is returned.
      try { computeSigBytes(); } catch (IOException e) { e.printStackTrace(); return 5; }
    }
    // 5 is the 3-byte message length plus the 2-byte signature length.
    return 5+sigBytes.length;
  }
  
  public void output(OutputStream outStream) throws IOException {
    if (sigBytes == null) computeSigBytes();
    // The 24-bit field counts everything after itself.
    Utils.output24bit(length()-3, outStream);
    Utils.outputShort((short)sigBytes.length, outStream);
    outStream.write(sigBytes);
  }
  
  public String toString() {
    return "MD5 = " + md5 + ", SHA = " + sha;
  }
}
