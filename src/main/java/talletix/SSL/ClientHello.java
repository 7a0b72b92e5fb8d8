package talletix.SSL;

import talletix.RandomBitsSource;
import talletix.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Introductory message sent from client to server
 */
class ClientHello extends HandshakeMessage {

  /**
   * The client's highest version supported
   */
  private ProtocolVersion version=new ProtocolVersion();

  /**
   * Random values (public)
   */
  public Random random;

  /**
   * The sessionID of the connection
   */
  public SessionID sessionID;

  /**
   * The ciphers supported by the client in order of preference
   */
  public short[] cipherSuites;

  /**
   * Suites of compression methods supported by the client. 
   * 0 stands for no compression.
   */
  public byte[] compressionMethods;

  /**
   * Empty arrays let length() and output() work before input() fills the message.
   */
  public ClientHello() {
    random=new Random();
    sessionID=new SessionID();
    cipherSuites=new short[0];
    compressionMethods=new byte[0];
  }

  public ClientHello(short[] cipherSuites, RandomBitsSource rng,  SessionID sessionID) {
    this.random=new Random(rng);

		/* create new sessionID with length 0 if the sessionID is null */
    if(sessionID == null) {
      this.sessionID=new SessionID();
    } else {
      this.sessionID=sessionID;
    }

		/* make a copy of cipherSuites */
    this.cipherSuites=new short[cipherSuites.length];
    System.arraycopy(cipherSuites, 0, this.cipherSuites, 0, cipherSuites.length);

    // A single method 0 means only "no compression" is offered.
    this.compressionMethods=new byte[1]; this.compressionMethods[0]=0;
  }

  public void input(InputStream in) throws IOException {
    // The whole body is read into a buffer first, so parsing cannot run into the next message, and
    // any bytes after the compression methods are dropped.
    int length=Utils.input24bit(in);  // body length
    byte[] bodyBytes=new byte[length];
    Utils.inputByteArray(bodyBytes, in);

    ByteArrayInputStream body=new ByteArrayInputStream(bodyBytes);

    version.input(body);
    random.input(body);
    sessionID.input(body);

    // The length field counts bytes, two per suite, e.g. 6 gives 3 suites. The & 0xffff keeps
    // counts above 32767 from going negative.
    cipherSuites=new short[(Utils.inputShort(body)&0xffff)/2];
    for(int i=0; i < cipherSuites.length; i++) {
      cipherSuites[i]=Utils.inputShort(body);
    }

    // The & 0xff keeps counts from 128 to 255 from going negative.
    compressionMethods=new byte[Utils.inputByte(body)&0xff];
    for(int i=0; i < compressionMethods.length; i++) {
      compressionMethods[i]=Utils.inputByte(body);
    }

    return;
  }

  /**
   * This includes the 3-byte header that output() subtracts again; e.g. 3 suites add 2 + 6 bytes.
   */
  public int length() {
    return 3 // explicit length field
           + version.length()
           + random.length()
           + sessionID.length()
           + 2 + 2*cipherSuites.length// 2 for length of cipherSuites
           + 1 + compressionMethods.length; // 1 for length of compressionMethods
  }

  public void output(OutputStream out) throws IOException {
    Utils.output24bit(length()-3, out); // body length

    version.output(out);
    random.output(out);
    sessionID.output(out);

    Utils.outputShort((short)(2*(cipherSuites.length)), out);

    for(int i=0; i < cipherSuites.length; i++) {
      Utils.outputShort(cipherSuites[i], out);
    }

    // write(int) sends only the low 8 bits, matching the one-byte count field.
    out.write(compressionMethods.length);
    out.write(compressionMethods);

    return;
  }

  public String toString() {
    String s="Version = "+version
	  +", random = "+random
	  +", sessionID = "+sessionID
	  +", cipherSuites = "+cipherSuites.length+" {";
    for(int i=0; i < cipherSuites.length; i++) {
      s+=Integer.toString(cipherSuites[i], 16);
      if(i < cipherSuites.length-1) {
	s+=", ";
      } else {
	s+="}, ";
      }
    }
    s+="compressionMethods = "+compressionMethods.length+" {";
    for(int i=0; i < compressionMethods.length; i++) {
      s+=Integer.toString(compressionMethods[i], 16);
      if(i < compressionMethods.length-1) {
	s+=", ";
      } else {
	s+="}";
      }
    }

    return s;
  }

}
