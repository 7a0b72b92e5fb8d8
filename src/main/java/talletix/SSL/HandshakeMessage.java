package talletix.SSL;

import talletix.Streamable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An abstract base class for an SSL hand shake message.
 *
 * There are ten classes that extend HandshakeMessage:
 * @see ClientHello
 * @see CertificateVerify
 * @see ClientKeyExchange
 * @see Finished
 * @see HelloRequest
 * @see ServerHelloDone
 * @see ServerKeyExchange
 * @see ServerHello
 * @see SSLCertificate
 * @see CertificateRequest
 */

abstract class HandshakeMessage implements Streamable {
  /**
   * Implementations read and write their own 24-bit length prefix; Handshake relies on this both
   * ways.
   */
  public abstract void input(InputStream in) throws IOException;
  public abstract int length();
  public abstract void output(OutputStream out) throws IOException;
}
