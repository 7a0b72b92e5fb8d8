package talletix.SSL;

import talletix.Streamable;
import talletix.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A container class that encapsulates the SSL Handshake Protocol
 * method calls that send and receive messages to and from the SSL socket
 * that call it.
 *
 * A Handshake consists of a HandshakeType, and an array of bytes representing
 * a HandshakeMessage.
 *
 */

class Handshake implements Streamable {
  public static final int HELLO_REQUEST = HandshakeType.hello_request;
  public static final int CLIENT_HELLO = HandshakeType.client_hello;
  public static final int SERVER_HELLO = HandshakeType.server_hello;
  public static final int CERTIFICATE = HandshakeType.certificate;
  public static final int SERVER_KEY_EXCHANGE = HandshakeType.server_key_exchange;
  public static final int CERTIFICATE_REQUEST = HandshakeType.certificate_request;
  public static final int SERVER_HELLO_DONE = HandshakeType.server_hello_done;
  public static final int CERTIFICATE_VERIFY = HandshakeType.certificate_verify;
  public static final int CLIENT_KEY_EXCHANGE = HandshakeType.client_key_exchange;
  public static final int FINISHED = HandshakeType.finished;
  HandshakeType msgType;
  HandshakeMessage body;

  // raw bytes of the body
  private byte[] bodyBytes;
  private SSLState state;

  /**
   * Constructs our internal state with the specified fields via
   * <tt>this.msgType = new HandshakeType(hsType); this.body = body;</tt>.
   */
  Handshake(int hsType, HandshakeMessage body, SSLState state) {
    // Empty bodyBytes makes output() serialize body.
    msgType = new HandshakeType(hsType);
    this.body = body;
    this.state = state;
    bodyBytes = new byte[0];
  }

  /**
   * Constructs our internal state with nulls.
   */
  Handshake(SSLState state) {
    // body stays null until input() runs, so length() and output() need input() first.
    msgType = new HandshakeType();
    this.state = state;
    bodyBytes = new byte[0];
  }

  /**
   * Update fields to values read from the specified stream.
   */
  public void input(InputStream in) throws IOException {
    msgType.input(in);
    // The body length is a 24-bit value.
    int n = Utils.input24bit(in);
    bodyBytes = new byte[n];
    Utils.inputByteArray(bodyBytes, in);

    // convert the length-prefixed body into a byte array InputStream
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // The length is put back in front because each message's input() reads its own length prefix.
    Utils.output24bit(n,baos);
    baos.write(bodyBytes);
    ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());

    // now, allocate the right type of handshake message
    switch (msgType.type) {
    case HandshakeType.hello_request:
      body = new HelloRequest();
      break;
    case HandshakeType.client_hello:
      body = new ClientHello();
      break;
    case HandshakeType.server_hello:
      body = new ServerHello();
      break;
    case HandshakeType.certificate:
      body = new SSLCertificate(state, !state.client);
      break;
    case HandshakeType.server_key_exchange:
      body = new ServerKeyExchange(state);
      break;
    case HandshakeType.certificate_request:
      body = new CertificateRequest();
      break;
    case HandshakeType.server_hello_done:
      body = new ServerHelloDone();
      break;
    case HandshakeType.certificate_verify:
      body = new CertificateVerify(state);
      break;
    case HandshakeType.client_key_exchange:
      // key exchange 2 uses the server key exchange, otherwise the server certificate
      if (state.currentCS.keyExchange == 2) {
        body = new ClientKeyExchange(state.skx, state);
      } else {
        body = new ClientKeyExchange(state.serverCert, state);
      }
      break;
    case HandshakeType.finished:
      body = new Finished(state, !state.client);
      break;
    default:
      // Fatal alert 10, unexpected message.
      state.socket.sendAlert(2, 10);  // fatal, unexpected message
      state.socket.abort();
      throw new IOException("Unknown handshake type " + msgType.type);
    }

    try {
      // Let object read off the stream
      body.input(bais);
    } catch (IOException e) {
      // No second alert if the socket was already aborted during the body read.
      if (!state.aborted) {
        state.socket.sendAlert(2, 40);  // fatal, handshake failure
        state.socket.abort();
      }
      throw e;
    }
  }

  public int length() {
    // body.length() includes the message's own 3-byte length, e.g. 3 for HelloRequest.
    return msgType.length() + body.length();
  }

  /**
   * Write the Handshake onto the specified stream.
   * Use the bodyBytes instead of body if bodyBytes is non-zero length.
   */
  public void output(OutputStream out) throws IOException {

    msgType.output(out);

    // After input(), bodyBytes holds the body as received, so it is re-sent unchanged; an empty
    // received body falls back to body.output().
    if (bodyBytes.length != 0) {
      Utils.output24bit(bodyBytes.length,out);
      out.write(bodyBytes);
    } else {
      try {
        body.output(out);
      } catch (IOException e) {
        if (!state.aborted) {
          state.socket.sendAlert(2, 40);  // fatal, handshake failure
          state.socket.abort();
        }
        throw e;
      }
    }
  }

  public String toString() {
    if (body != null) {
      return "Type " + msgType.toString() + ", body= " + body.toString();
    } else {
      return "Type " + msgType.toString();
    }
  }

}
