package talletix.SSL;

import talletix.CipherException;
import talletix.RSAPrivateKey;
import talletix.RSApkcs1;
import talletix.RandomBitsSource;
import talletix.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 *The client sends this message to the server in the form of either the
 *client's ephemeral DH parameters or a value encrypted with the
 *server's public RSA key.
 */
class ClientKeyExchange extends HandshakeMessage {

  /**
   * Shared SSLState amongst the messages in this phase of the connection
   */
  private SSLState state;

  /**
   * The client's ephemeral public DH parameter (for DH key exchange)
   */
  Biguint gx;

  /**
   * The client's temporary DH parameters
   */
  private DiffieHellman dh;

  /**
   * The server's key exchange message (for DH key exchange)
   */
  private ServerKeyExchange skx;

  /**
   * The Diffie-Hellman key (for DH key exchange)
   */
  private BigInteger k;  // the DH key

  /**
   * The server's certificate
   */
  private SSLCertificate serverCert;

  /**
   * The pre-master secret
   */
  private byte[] pms, encryptedPMS;


  /**
   * For RSA key exchange on the client, this builds the pre-master secret as the protocol version
   * followed by 46 random bytes, then encrypts it for the server.
   */
  ClientKeyExchange(SSLCertificate serverCert, RandomBitsSource rng, SSLState state) {
    this.state=state;

    this.serverCert=serverCert;

    if(rng == null) return; // just an empty message for length calc etc.

    byte[] pmsNum=new byte[46];  // 46 bytes of pre-master stuff (after version)

    rng.randomBytes(pmsNum);

    // tack on the version
    ByteArrayOutputStream out=new ByteArrayOutputStream();
    // The checked IOException is rethrown unchecked because the constructor declares none.
    try {
      new ProtocolVersion().output(out);
      out.write(pmsNum);
    } catch(IOException e) { throw new IllegalStateException(e.toString()); }

    pms=out.toByteArray();

    try {
      RSApkcs1 cipher=new RSApkcs1();

      cipher.setRandomBitsSource(rng);

      // A ServerKeyExchange on the certificate's state means the server sent a temporary key,
      // which is used in place of the certificate key.
      if(this.serverCert.state.skx == null) { // non-export server certificate
	cipher.setEncryptionKey(this.serverCert.getPublicKey() );
      } else {                            // we have a temp key, use it
	cipher.setEncryptionKey(this.serverCert.state.skx.getPublicKey() );
      }

      encryptedPMS=cipher.encrypt(pms);
    } catch(CipherException e) { throw new IllegalStateException(e.toString()); }
  }

  ClientKeyExchange(SSLCertificate serverCert, SSLState state) {
    this(serverCert, (RandomBitsSource)null, state);
  }

  /**
   * For DH, with an rng (client side) the shared key is computed at once from the server's
   * parameters. Without one, gx starts empty for input() to fill.
   */
  ClientKeyExchange(ServerKeyExchange skx, RandomBitsSource rng, SSLState state) {
    this.state=state;
    this.skx=skx;

    if(rng != null) {
      dh=new DiffieHellman(skx.p.val, skx.g.val, rng);
      gx=new Biguint(dh.myValue());
      k=dh.getKey(skx.gx.val);
    } else {
      gx=new Biguint();
    }
  }

  ClientKeyExchange(ServerKeyExchange skx, SSLState state) {
    this(skx, null, state);
  }

  /**
   * Erase the pre-master-secret
   */
  void erasePMS() {
    if(skx != null) {
      k=BigInteger.valueOf(0);
    } else {
      Utils.setArray(pms, (byte)0x00);
    }
  }

  public void input(InputStream in) throws IOException {
    int length=Utils.input24bit(in);

    // On the server side, k comes from the server's own DH value in skx and the client's gx.
    if(skx != null) {
      gx.input(in);

      k=skx.dh.getKey(gx.val);
    } else {                 // RSA key exchange
      // For RSA the whole body is the encrypted secret, so the length field sets its size.
      encryptedPMS=new byte[length];
      
      Utils.inputByteArray(encryptedPMS, in);

      try {
	RSApkcs1 cipher=new RSApkcs1();

	// A tempKey, when set, is used in place of the certificate's private key.
	if(state.tempKey != null) { // there's a temp key to decrypt with
	  cipher.setDecryptionKey(state.tempKey);
	} else {                    // use server's real certificate
	  cipher.setDecryptionKey((RSAPrivateKey)serverCert.getPrivateKey() );
	}

	pms=cipher.decrypt(encryptedPMS);
      } catch(CipherException e) {
	// on decryption failure, continue with a random pre-master secret
	// instead of reporting the error
	pms=new byte[48];
	// The secret then differs from the peer's, so the handshake fails later when the Finished
	// hashes do not match.
	state.rng.randomBytes(pms);
      }
    }

    return;
  }

  public int length() {
    return 3 // length field 
	 + ((skx != null)? gx.length() : encryptedPMS.length);
  }

  public void output(OutputStream out) throws IOException {
    Utils.output24bit(length()-3, out);

    if(skx != null) {
      gx.output(out);
    } else {
      out.write(encryptedPMS);
    }

    return;
  }

  /**
   * Return the pre-master secret (ciphered, DH key, etc)
   */
  byte[] preMasterSecret() {
    // This returns a copy, so erasePMS() does not clear what the caller holds, and the caller
    // cannot change the stored secret.
    if(skx != null) {   // DH key exchange
      return new Biguint(k).toByteArray();
    } else {            // RSA key exchange
      byte[] myPMS=new byte[pms.length];

      System.arraycopy(pms, 0, myPMS, 0, pms.length);

      return myPMS;
    }
  }

  public String toString() {
    if(skx != null) {
      return "gx = "+gx+", dh = "+dh+", skx = {"+skx+"}, k = "+k;
    } else {
      return "pms = "+Utils.toHexString(pms);
    }
  }

}
