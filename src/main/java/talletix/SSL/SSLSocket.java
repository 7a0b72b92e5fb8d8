/*
 * Implements the client and server sides of an SSL 3.0 connection over a TCP socket, either the
 * socket this class extends or a wrapped one. A constructor or
 * performClientHandshake/performAcceptHandshake calls initialize, which builds the
 * per-content-type record streams, the buffered raw streams and the SSLState, then runs clientInit
 * or serverInit to drive the handshake. getData reads one record at a time and routes its fragment
 * to the change-cipher-spec, alert, handshake or application-data stream, then handles alerts,
 * renegotiation and out-of-order data. Outgoing handshake messages pass through sendHandshake,
 * which adds them to the MD5 and SHA transcript hashes and either queues them in handshakeBuf or
 * sends them at once. sendRecord frames and writes every outgoing record. The shared SSLState
 * carries the flags handshakeInProgress, finishedReceived, closeSent, closed and aborted, which
 * decide how records are treated.
 */
package talletix.SSL;

import talletix.MyPushbackInputStream;
import talletix.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Can be used where a Socket is expected: after initialization getInputStream returns the
 * decrypted application-data stream, and getOutputStream returns a record-writing stream.
 */
public class SSLSocket extends Socket {

  /**
   * Stores the parameters only; the implicit Socket() leaves this socket unconnected, so the
   * caller must connect it and then call performClientHandshake or performAcceptHandshake, both of
   * which reject a null par.
   */
  public SSLSocket(SSLParams par) 
    throws IOException {
    this.par = par;
  }

  public SSLSocket(String host, int port)
    throws UnknownHostException, IOException {
    this(host, port, new SSLParams());
  }

  public SSLSocket(String host, int port, SSLParams params)
    throws UnknownHostException, IOException {
    this(host, port, params, true);
  }

  /**
   * Connects through the superclass, then runs the client handshake unless performHandshake is
   * false, in which case state stays null until a perform method is called. The shorter overloads
   * pass default SSLParams and true.
   */
  public SSLSocket(String host, int port, SSLParams par, 
		   boolean performHandshake)
    throws UnknownHostException, IOException {
    super(host, port);
    if (DebugFlag.debug)
      SSLState.println("Connected to " + host + ":" + port);
    this.par = par;
    if (performHandshake) performClientHandshake();
  }

  public SSLSocket(String host, int port, InetAddress localAddr,
		   int localPort)
    throws UnknownHostException, IOException {
    this(host, port, localAddr, localPort, new SSLParams());
  }

  public SSLSocket(String host, int port, InetAddress localAddr,
		   int localPort, SSLParams params)
    throws UnknownHostException, IOException {
    this(host, port, localAddr, localPort, params, true);
  }

  public SSLSocket(String host, int port, InetAddress localAddr,
		   int localPort, SSLParams par,
		   boolean performHandshake)
    throws UnknownHostException, IOException {
    super(host, port, localAddr, localPort);
    if (DebugFlag.debug)
      SSLState.println("Connected to " + host + ":" + port);
    this.par = par;
    if (performHandshake) performClientHandshake();
  }

  public SSLSocket(InetAddress host, int port)
    throws IOException {
    this(host, port, new SSLParams());
  }

  public SSLSocket(InetAddress host, int port, SSLParams params)
    throws IOException {
    this(host, port, params, true);
  }

  public SSLSocket(InetAddress host, int port, SSLParams par, 
		   boolean performHandshake)
    throws IOException {
    super(host, port);
    if (DebugFlag.debug)
      SSLState.println("Connected to " + host + ":" + port);
    this.par = par;
    if (performHandshake) performClientHandshake();
  }

  public SSLSocket(InetAddress host, int port, InetAddress localAddr,
		   int localPort)
    throws IOException {
    this(host, port, localAddr, localPort, new SSLParams());
  }

  public SSLSocket(InetAddress host, int port, InetAddress localAddr,
		   int localPort, SSLParams params)
    throws IOException {
    this(host, port, localAddr, localPort, params, true);
  }

  public SSLSocket(InetAddress host, int port, InetAddress localAddr,
		   int localPort, SSLParams par, 
		   boolean performHandshake)
    throws IOException {
    super(host, port, localAddr, localPort);
    if (DebugFlag.debug)
      SSLState.println("Connected to " + host + ":" + port);
    this.par = par;
    if (performHandshake) performClientHandshake();
  }

  /**
   * Layers SSL over an already connected socket: rawSocket then carries all reads, writes and
   * closes, and the client handshake runs at once through initialize. handshakePerformed is not
   * set on this path because the perform methods are bypassed.
   */
  public SSLSocket(Socket socket, SSLParams par)
    throws IOException {
    this.par = par;
    rawSocket = socket;
    initialize(true, this.par);
  }  
  /**
   * Ends the connection without sending close_notify: it calls removeSession and eraseSecrets on
   * the state and closes whichever socket carries the data. Many error paths call it before
   * throwing, and the catch blocks in clientInit, serverInit2 and getData call it again; the
   * aborted flag turns those repeated calls into no-ops.
   */
  public void abort()
    throws IOException {
    if (state.aborted) return;
    if (DebugFlag.debug)
      SSLState.println("Aborting session");
    state.removeSession();
    state.eraseSecrets();
    if (rawSocket == null)
      super.close();
    else
      rawSocket.close();
    state.aborted = true;
  }

  /**
   * Reads records until something sets state.closed, such as a close_notify handled in
   * processAlert or an ignored EOF in getData. Any other read failure propagates out of getData as
   * an exception.
   */
  public void awaitClose()
    throws IOException {
    while (!state.closed) getData();
  }

  /**
   * Runs a full or resumed client handshake on the shared state; used for the first handshake, for
   * renegotiate and when a server HelloRequest arrives.
   */
  void clientInit()
    throws IOException {
    try {
      // While the buffer exists, sendHandshake queues messages so that flushHandshake can send
      // several in one record; the buffer is dropped at the end, so later handshake messages each
      // go out in their own record.
      if (handshakeBuf == null) {
	handshakeBuf = new ByteArrayOutputStream();
      }
      // While this flag is set, getData leaves handshake and change_cipher_spec data in their
      // streams for this method to read, instead of treating it as renegotiation or as unexpected.
      state.handshakeInProgress = true;
      state.finishedReceived = false;
      // Restarting both hashes makes the transcript cover only this handshake.
      state.md5Handshake.init();
      state.shaHandshake.init();
      // A V2-format hello is sent only when no session is offered for resumption; renegotiate
      // clears useV2Hello, so later handshakes use the V3 form.
      if (state.params.useV2Hello && state.sessionID == null) {
	V2ClientHello ch = new V2ClientHello(state.params.clientCipherSuites, 
					     state.rng, 
					     state.sessionID,
					     state);
	state.clientRandom = ch.getRandom();
	ch.output(os);
	os.flush();
	if (DebugFlag.debug)
	  SSLState.println("V2 client hello sent: " + ch);
      } else {
	ClientHello ch = new ClientHello(state.params.clientCipherSuites, 
					 state.rng, 
					 state.sessionID);
	state.clientRandom = ch.random;
	sendHandshake(Handshake.CLIENT_HELLO, ch);
	flushHandshake();
	if (DebugFlag.debug)
	  SSLState.println("V3 client hello sent: " + ch);
      }
      // The first reply must be ServerHello; any other message is fatal.
      Handshake handshake = getHandshake();
      if (DebugFlag.debug)
	SSLState.println("Received " + handshake);
      if (handshake.msgType.type != Handshake.SERVER_HELLO) {
	sendAlert(Alert.FATAL, Alert.UNEXPECTED_MESSAGE);
	abort();
	throw new IOException("Unexpected message");
      }
      ServerHello sh = (ServerHello)handshake.body;
      state.serverRandom = sh.random;
      if (DebugFlag.debug)
	SSLState.println("state.sessionID = " + state.sessionID + ", " +
			 "sh.sessionID = " + sh.sessionID + ", " +
			 "state.currentCS.cipherSuite = " + state.currentCS.cipherSuite + ", " + 
			 "sh.cipherSuite = " + sh.cipherSuite);
      // A full handshake runs unless the client offered a session ID and the server echoed the
      // same non-empty ID with the suite already in currentCS. Example: the client offers ID X
      // with suite 0x0004 and the server answers X with 0x0005, so the suites differ and the full
      // path runs with the server's ID.
      if (state.sessionID == null ||
	  sh.sessionID.id.length == 0 ||
	  !state.sessionID.equals(sh.sessionID) ||
	  sh.cipherSuite != state.currentCS.cipherSuite) {
	state.sessionID = sh.sessionID;
	// The server may only pick a suite from this client's own list.
	if (!supportedClientCS(sh.cipherSuite)) {
	  sendAlert(Alert.FATAL, Alert.HANDSHAKE_FAILURE);
	  abort();
	  throw new IOException("Unsupported ciphersuite requested");
	} else {
	  if (DebugFlag.debug)
	    SSLState.println("Using ciphersuite " + Integer.toString(sh.cipherSuite, 16));
	  state.currentCS = new CipherSpec(sh.cipherSuite);
	}
	// Remembers a CertificateRequest until ServerHelloDone, when the client answers it.
	boolean certRequested = false;
	// Reads server messages until ServerHelloDone. Certificate, CertificateRequest and
	// ServerKeyExchange are accepted in any order here, but each is checked against the negotiated
	// suite.
	outerloop: 
	while (true) {
	  handshake = getHandshake();
	  if (DebugFlag.debug)
	    SSLState.println("Received " + handshake);
	  switch (handshake.msgType.type) {
	  case Handshake.CERTIFICATE:
	    // Certificate received
	    state.serverCert = (SSLCertificate)handshake.body;
	    // serverCertType 3 requires a DSA key, 1 an RSA key, and 0 forbids any certificate; other
	    // values pass without a key check.
	    switch (state.currentCS.serverCertType) {
	    case 3:
	      if (!state.serverCert.getPublicKey().getAlgorithm().equals("DSA")) {
		sendAlert(Alert.FATAL, Alert.UNSUPPORTED_CERTIFICATE);
		abort();
		throw new IOException("Certificate of type " +
				      state.serverCert.
				      getPublicKey().getAlgorithm() +
				      " was received instead of DSA");
	      }
	      break;
	    case 1:
	      if (!state.serverCert.getPublicKey().getAlgorithm().equals("RSA")) {
		sendAlert(Alert.FATAL, Alert.UNSUPPORTED_CERTIFICATE);
		abort();
		throw new IOException("Certificate of type " +
				      state.serverCert.
				      getPublicKey().getAlgorithm() +
				      " was received instead of RSA");
	      }
	      break;
	    case 0:
	      sendAlert(Alert.FATAL, Alert.UNEXPECTED_MESSAGE);
	      abort();
	      throw new IOException("An anonymous server sent a certificate");
	    }
	    break;
	  case Handshake.CERTIFICATE_REQUEST:
	    if (state.currentCS.serverCertType == 0) {
	      sendAlert(Alert.FATAL, Alert.HANDSHAKE_FAILURE);
	      abort();
	      throw new IOException("An anonymous server requesting client certificate");
	    }
	    certRequested = true;
	    break;
	  case Handshake.SERVER_HELLO_DONE:
	    // For a suite whose serverCertType is not 0, the certificate must arrive before
	    // ServerHelloDone.
	    if (state.currentCS.serverCertType != 0 &&
		state.serverCert == null) {
	      sendAlert(Alert.FATAL, Alert.HANDSHAKE_FAILURE);
	      abort();
	      throw new IOException("No certificate was received");
	    }
	    if (certRequested) {
	      // With no client certificate configured, the client answers the request with a
	      // warning-level no_certificate alert.
	      if (state.clientCert == null) {
		// Send warning
		sendAlert(Alert.WARNING, Alert.NO_CERTIFICATE);
	      } else {
		// Send certificate
		sendHandshake(Handshake.CERTIFICATE, state.clientCert);
		if (DebugFlag.debug)
		  SSLState.println("Certificate sent: " + state.clientCert);
	      }
	    }
	    break outerloop;
	  case Handshake.SERVER_KEY_EXCHANGE:
	    if (state.currentCS.serverCertType != 0 &&
		state.serverCert == null) {
	      sendAlert(Alert.FATAL, Alert.HANDSHAKE_FAILURE);
	      abort();
	      throw new IOException("ServerKeyExchange received before certificate");
	    }
	    state.skx = (ServerKeyExchange)handshake.body;
	    break;
	  default:
	    sendAlert(Alert.FATAL, Alert.UNEXPECTED_MESSAGE);
	    abort();
	    throw new IOException("Unexpected message");
	  }
	}
	// key exchange 2 is Diffie-Hellman
	if (state.currentCS.keyExchange == 2 &&
	    state.skx == null) {
	  sendAlert(Alert.FATAL, Alert.HANDSHAKE_FAILURE);
	  abort();
	  throw new IOException("No serverKeyExchange was received for DH");
	}
	ClientKeyExchange ckx;
	// For keyExchange 2 the client key exchange is built from the server's parameters in skx;
	// otherwise it is built from the server certificate.
	if (state.currentCS.keyExchange == 2)
	  ckx = new ClientKeyExchange(state.skx, state.rng, state);
	else
	  ckx = new ClientKeyExchange(state.serverCert, state.rng, state);
	sendHandshake(Handshake.CLIENT_KEY_EXCHANGE, ckx);
	if (DebugFlag.debug)
	  SSLState.println("ClientKeyExchange sent: " + ckx);
	
	// The pre-master secret is copied into the state and erased from the message before the master
	// secret is computed.
	state.preMasterSecret = ckx.preMasterSecret();
	ckx.erasePMS();
	state.computeMasterSecret();
	// CertificateVerify is sent only when a certificate was requested and one is configured, and
	// it follows ClientKeyExchange, so the transcript hashes already include that message.
	if (certRequested && state.clientCert != null) {
	  CertificateVerify certVer = new CertificateVerify(state);
	  sendHandshake(Handshake.CERTIFICATE_VERIFY, certVer);
	  if (DebugFlag.debug)
	    SSLState.println("CertificateVerify sent: " + certVer);
	}
	// Flushing here sends the queued messages ahead of the change_cipher_spec record, because
	// sendChangeCipherSpec enables the write cipher right after writing it.
	flushHandshake();
	// Key material must be computed before either direction switches cipher.
	state.computeSecrets();
	sendChangeCipherSpec();
	if (DebugFlag.debug)
	  SSLState.println("ChangeCipherSpec sent");
	// finishHandshake is called after each change_cipher_spec and before the Finished that follows
	// it is built or read.
	state.finishHandshake();
	Finished finished = new Finished(state, true);
	sendHandshake(Handshake.FINISHED, finished);
	flushHandshake();
	if (DebugFlag.debug) 
	  SSLState.println("Finished sent: " + finished);
	// On the full path the client sends its Finished first, then waits for the server's
	// change_cipher_spec and Finished.
	getChangeCipherSpec();
	if (DebugFlag.debug)
	  SSLState.println("ChangeCipherSpec received");
	if (DebugFlag.debug)
	  SSLState.println("cipherSpec = " + state.currentCS);
	state.finishHandshake();
	handshake = getHandshake();
	if (DebugFlag.debug)
	  SSLState.println("Received " + handshake);
	// Setting finishedReceived is what lets getData accept application data and getOutputStream
	// return a record stream.
	if (handshake.msgType.type == Handshake.FINISHED) {
	  state.finishedReceived = true;
	} else {
	  sendAlert(Alert.FATAL, Alert.UNEXPECTED_MESSAGE);
	  abort();
	  throw new IOException("Unexpected message");
	}
      } else {
	// Resume session
	if (DebugFlag.debug) {
	  SSLState.println("Resuming session " + state.sessionID);
	  SSLState.println("Using session params " + state.getSessionParams());
	}
	state.currentCS = new CipherSpec(sh.cipherSuite);
	state.computeSecrets();
	getChangeCipherSpec();
	if (DebugFlag.debug)
	  SSLState.println("ChangeCipherSpec received");
	state.finishHandshake();
	handshake = getHandshake();
	if (DebugFlag.debug)
	  SSLState.println("Received " + handshake);
	if (handshake.msgType.type == Handshake.FINISHED) {
	  state.finishedReceived = true;
	} else {
	  sendAlert(Alert.FATAL, Alert.UNEXPECTED_MESSAGE);
	  abort();
	  throw new IOException("Unexpected message");
	}
	sendChangeCipherSpec();
	if (DebugFlag.debug)
	  SSLState.println("ChangeCipherSpec sent");
	if (DebugFlag.debug)
	  SSLState.println("cipherSpec = " + state.currentCS);
	state.finishHandshake();
	Finished finished = new Finished(state, true);
	sendHandshake(Handshake.FINISHED, finished);
	flushHandshake();
	if (DebugFlag.debug) 
	  SSLState.println("Finished sent: " + finished);
      }
      // Leaving handshake mode: with handshakeBuf null, later handshake messages go out
      // immediately, and the hashes restart for any later handshake.
      handshakeBuf = null;
      state.handshakeInProgress = false;
      state.md5Handshake.init();
      state.shaHandshake.init();
    } catch (IOException e) {
      abort();
      throw e; 
    }
  }

  /**
   * Sends close_notify without waiting for the peer's reply.
   */
  public void close()
    throws IOException {
    close(false);
  }

  /**
   * Does nothing if there is no state yet or the connection is already aborted, closed or has sent
   * close_notify. A failure to send the alert is ignored, and the finally block always closes the
   * socket, erases the secrets and sets closed, even if waiting fails. During awaitClose, a
   * received close_notify calls close(false) again, which returns at once because closeSent is
   * already set.
   */
  public void close(boolean waitForClose)
    throws IOException {
    if (state == null || state.aborted || state.closed || state.closeSent)
      return;
    if (DebugFlag.debug)
      SSLState.println("Closing SSL socket");
    try {
      if (!state.closeSent) {
	try {
	  sendAlert(Alert.WARNING, Alert.CLOSE_NOTIFY);
	  if (DebugFlag.debug)
	    SSLState.println("Close notify sent");
	} catch (IOException e) { }
	state.closeSent = true;
      }
      if (waitForClose) awaitClose();
    } finally {
      if (rawSocket == null)
	super.close();
      else
	rawSocket.close();
      state.eraseSecrets();
      state.closed = true;
    }
  }

  /**
   * Linear search; an empty array gives false.
   */
  private boolean containsCS(short[] clientSuites, short suite) {
    for (int i = 0; i < clientSuites.length; i++)
      if (clientSuites[i] == suite) return true;
    return false;
  }

  /**
   * Closes with close_notify when the object is garbage-collected; errors are swallowed because no
   * caller could handle them.
   */
  public void finalize() {
    try {
      close();
    } catch (IOException e) { }
  }

  /**
   * Sends all queued handshake bytes as one record and empties the buffer; sends nothing if the
   * buffer is null or empty.
   */
  private void flushHandshake()
    throws IOException {
    if (handshakeBuf == null) return;
    byte[] hs = handshakeBuf.toByteArray();
    if (hs.length != 0) {
      sendRecord(RecordLayerMessage.HANDSHAKE, hs);
    }
    handshakeBuf.reset();
  }

  /**
   * Reads one change_cipher_spec message, then resets inSeqNum and calls enableReadCipher; the
   * reset is needed because getRecord counts every record it reads.
   */
  private void getChangeCipherSpec()
    throws IOException {
    (new ChangeCipherSpec()).input(ccsStream);
    state.inSeqNum = 0;
    if (DebugFlag.debug)
      SSLState.println("Enabling read cipher");
    state.enableReadCipher();
  }

  public SSLCertificate getClientCert() {
    return state.clientCert;
  }

  /**
   * Reads exactly one record and appends its fragment to the stream for its content type. Alerts
   * are handled at once. Handshake data outside a handshake is treated as renegotiation. A
   * change_cipher_spec outside a handshake, or application data before the peer's Finished, is
   * fatal. During a handshake, handshake and change_cipher_spec data wait in their streams for the
   * handshake code to read.
   */
  void getData()
    throws IOException {
    try {
      getRecord();
      SSLCiphertext ct = state.readRecord;
      RecordInputStream in = null;
      switch(ct.type) {
      case RecordLayerMessage.HANDSHAKE:
	in = handshakeStream;
	break;
      case RecordLayerMessage.ALERT:
	in = alertStream;
	break;
      case RecordLayerMessage.CHANGE_CIPHER_SPEC:
	in = ccsStream;
	break;
      case RecordLayerMessage.APPLICATION_DATA:
	in = dataStream;
	break;
      default:
	sendAlert(Alert.FATAL, Alert.UNEXPECTED_MESSAGE);
	abort();
	throw new IOException("Invalid content type " + ct.type);
      }
      in.addData(ct.fragment.content, ct.fragment.off, ct.fragment.len);
      if (ct.type == RecordLayerMessage.ALERT) {
	processAlerts();
      } else if (ct.type == RecordLayerMessage.HANDSHAKE && !state.handshakeInProgress) {
	processHandshakes();
      } else if (ct.type == RecordLayerMessage.CHANGE_CIPHER_SPEC && !state.handshakeInProgress) {
	sendAlert(Alert.FATAL, Alert.UNEXPECTED_MESSAGE);
	abort();
	throw new IOException("Unexpected change_cipher_spec received");
      } else if (ct.type == RecordLayerMessage.APPLICATION_DATA && !state.finishedReceived) {
	sendAlert(Alert.FATAL, Alert.UNEXPECTED_MESSAGE);
	abort();
	throw new IOException("Application data received before finished");
      }
    } catch (SSL_EOFException e) {
      // With getIgnoreUnexpectedEOF set, an EOF outside a handshake ends the connection quietly:
      // the connection is aborted and marked closed. During a handshake, or when the option is
      // off, the exception is rethrown.
      if (!state.handshakeInProgress && 
	  state.params.getIgnoreUnexpectedEOF()) {
	abort();
	state.closed = true;
      } else throw e;
    } catch (IOException e) {
      abort();
      throw e;
    }
  }

  /**
   * Reads the next handshake message and adds its bytes to both hashes. Outside a handshake, a
   * HelloRequest is hashed and skipped and the next message is read; during a handshake every
   * message, HelloRequest included, is returned.
   */
  private Handshake getHandshake()
    throws IOException {
    Handshake handshake = new Handshake(state);
    do {
      handshake.input(handshakeStream);
      byte[] hs = Utils.toBytes(handshake);
      state.md5Handshake.update(hs);
      state.shaHandshake.update(hs);
      state.md5Handshake.computeCurrent();
      state.shaHandshake.computeCurrent();
    } while (!state.handshakeInProgress &&
	     handshake.msgType.type == Handshake.HELLO_REQUEST);
    return handshake;
  }

  /**
   * Returns the raw socket stream before initialize has run and the application-data stream after
   * it; returns null if the raw stream cannot be obtained.
   */
  public InputStream getInputStream() {
    if (state != null) return dataStream;
    else try {
      return getRawInputStream();
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Returns null during a handshake. After the peer's Finished it returns a new
   * SSLSocketOutputStream on each call. Before state exists, or before a Finished has been
   * received, it returns the raw output stream, or null if that stream cannot be obtained.
   */
  public OutputStream getOutputStream() {
    if (state != null) {
      if (state.handshakeInProgress) return null;
      else if (!state.handshakeInProgress && state.finishedReceived) {
	return new SSLSocketOutputStream(this);
      } else try {
	return getRawOutputStream();
      } catch (IOException e) {
	return null;
      }
    } else try {
      return getRawOutputStream();
    } catch (IOException e) {
      return null;
    }
  }

  public SSLParams getParams() {
    return state.params;
  }

  /**
   * Caches the stream from rawSocket if one is set, otherwise from this socket, so repeated calls
   * return the same object.
   */
  public InputStream getRawInputStream() throws IOException {
    if (rawInputStream != null) return rawInputStream;
    if (rawSocket == null)
      rawInputStream = super.getInputStream();
    else
      rawInputStream = rawSocket.getInputStream();
    return rawInputStream;
  }

  public OutputStream getRawOutputStream() throws IOException {
    if (rawOutputStream != null) return rawOutputStream;
    if (rawSocket == null)
      rawOutputStream = super.getOutputStream();
    else
      rawOutputStream = rawSocket.getOutputStream();
    return rawOutputStream;
  }

  /**
   * Reads one record into state.readRecord and counts it in inSeqNum, which getChangeCipherSpec
   * resets.
   */
  private void getRecord()
    throws IOException {
    state.readRecord.input(is);
    state.inSeqNum++;
    if (DebugFlag.debug)
      SSLState.println("Received record " + state.readRecord);
  }

  public SSLCertificate getServerCert() {
    return state.serverCert;
  }

  public SessionParams getSessionParams() {
    return state.getSessionParams();
  }

  public boolean handshakePerformed() {
    return handshakePerformed;
  }

  /**
   * The order matters: the four record streams must exist before clientInit or serverInit reads
   * anything. The 20480-byte buffers wrap the raw streams of rawSocket or of this socket, and the
   * pushback wrapper lets useV2Hello look at the first byte without consuming it.
   */
  private void initialize(boolean client, SSLParams par) 
    throws IOException {
    ccsStream = new RecordInputStream(this, RecordLayerMessage.CHANGE_CIPHER_SPEC);
    alertStream = new RecordInputStream(this, RecordLayerMessage.ALERT);
    handshakeStream = new RecordInputStream(this, RecordLayerMessage.HANDSHAKE);
    dataStream = new RecordInputStream(this, RecordLayerMessage.APPLICATION_DATA);
    is = new MyPushbackInputStream(new BufferedInputStream(getRawInputStream(),
							   20480));
    os = new BufferedOutputStream(getRawOutputStream(), 20480);
    state = new SSLState(this, client, par);
    if (client) clientInit();
    else serverInit();
  }

  /**
   * Returns the number of bytes readable from the buffered raw input without blocking; returns 0
   * once the connection is closed or if an I/O error occurs.
   */
  private int inputAvailable() {
    if (state.closed) return 0;
    try {
      return is.available();
    } catch (IOException e) { }
    return 0;
  }

  /**
   * Runs the server handshake; valid only on a socket that has params but no state yet, such as
   * one built with performHandshake false or with the SSLParams-only constructor.
   */
  public void performAcceptHandshake()
    throws IOException {
    if (par == null || state != null)
      throw new IOException("performAcceptHandshake() must be invoked " +
			    "on uninitialized sockets");
    initialize(false, par);
    handshakePerformed = true;
  }

  /**
   * Same preconditions as performAcceptHandshake; the constructors that take a performHandshake
   * flag of true call this method.
   */
  public void performClientHandshake()
    throws IOException {
    if (par == null || state != null)
      throw new IOException("performClientHandshake() cannot be " +
			    "invoked after the handshake is done");
    initialize(true, par);
    handshakePerformed = true;
  }

  /**
   * A fatal alert becomes an IOException, which getData turns into an abort. A close_notify is
   * answered through close(false), which also closes the socket. Setting closed here still matters
   * when close returns early because close_notify was already sent. Other warnings are only
   * logged.
   */
  private void processAlert(Alert alert)
    throws IOException {
    if (DebugFlag.debug)
      SSLState.println("Received alert " + alert);
    if (alert.level == Alert.FATAL) {
      throw new IOException("Alert: " + alert);
    }
    switch (alert.description) {
    case Alert.CLOSE_NOTIFY:
      close(false);
      state.closed = true;
    }
  }

  /**
   * If the record just read left alertStream empty but more input is already buffered, that input
   * is read with getData first. Then every alert in the stream is parsed and handled, reusing one
   * Alert object.
   */
  private void processAlerts()
    throws IOException {
    Alert alert = new Alert();
    if (alertStream.available() == 0 && inputAvailable() > 0) {
      while (inputAvailable() > 0) getData();
    }
    while (alertStream.available() > 0) {
      if (DebugFlag.debug)
	SSLState.println("Available on alertStream: " + alertStream.available());
      alert.input(alertStream);
      processAlert(alert);
    }
  }

  /**
   * Handles handshake messages that arrive outside a handshake. A client answers HelloRequest with
   * a new clientInit, which restarts the hashes. A server treats ClientHello as renegotiation: it
   * hashes the message itself, because the message did not come through getHandshake, and runs
   * serverInit2 directly. Setting renegotiated releases a waiting renegotiate call. Any other
   * message is fatal.
   */
  private void processHandshake(Handshake handshake) 
    throws IOException {
    if (state.client && handshake.msgType.type == Handshake.HELLO_REQUEST) {
      clientInit();
    } else if (!state.client && handshake.msgType.type == Handshake.CLIENT_HELLO) {
      byte[] hs = Utils.toBytes(handshake);
      state.md5Handshake.update(hs);
      state.shaHandshake.update(hs);
      state.md5Handshake.computeCurrent();
      state.shaHandshake.computeCurrent();
      state.handshakeInProgress = true;
      state.finishedReceived = false;
      ClientHello ch = (ClientHello)handshake.body;
      state.clientRandom = ch.random;
      serverInit2(ch.cipherSuites, ch.sessionID);
      state.renegotiated = true;
    } else {
      sendAlert(Alert.FATAL, Alert.UNEXPECTED_MESSAGE);
      abort();
      throw new IOException("Unexpected handshake message received: " + handshake);
    }
  }

  /**
   * Parses messages while bytes remain in handshakeStream, reusing one Handshake object.
   */
  private void processHandshakes()
    throws IOException {
    Handshake handshake = new Handshake(state);
    while (handshakeStream.available() > 0) {
      handshake.input(handshakeStream);
      processHandshake(handshake);
    }
  }

  /**
   * Starts a new full handshake with the given params: clearing sessionID prevents resumption, and
   * V2 hellos are turned off. A server sends HelloRequest and restarts the hashes, which leaves
   * the request out of the transcript, then reads records until processHandshake completes the
   * client's new handshake. A client runs clientInit at once.
   */
  public void renegotiate(SSLParams params)
    throws IOException {
    try {
      state.setParams(params);
      state.sessionID = null;
      state.params.useV2Hello = false;
      if (!state.client) {
	HelloRequest hr = new HelloRequest();
	sendHandshake(Handshake.HELLO_REQUEST, hr);
	state.md5Handshake.init();
	state.shaHandshake.init();
	if (DebugFlag.debug)
	  SSLState.println("Hello request sent");
	state.renegotiated = false;
	while (!state.renegotiated) getData();
      } else {
	clientInit();
      }
    } catch (IOException e) {
      abort();
      throw e;
    }
  }

  /**
   * Alerts always go out as their own record; they never pass through handshakeBuf.
   */
  void sendAlert(int level, int description)
    throws IOException {
    Alert alert = new Alert(level, description);
    byte[] alertMsg = Utils.toBytes(alert);
    sendRecord(RecordLayerMessage.ALERT, alertMsg);
  }

  /**
   * The change_cipher_spec record is written before enableWriteCipher is called, so the message
   * itself goes out under the old spec. outSeqNum is reset after sendRecord has counted that
   * record.
   */
  private void sendChangeCipherSpec()
    throws IOException {
    ChangeCipherSpec ccs = new ChangeCipherSpec();
    byte[] ccsMsg = Utils.toBytes(ccs);
    sendRecord(RecordLayerMessage.CHANGE_CIPHER_SPEC, ccsMsg);
    state.outSeqNum = 0;
    if (DebugFlag.debug)
      SSLState.println("Enabling write cipher");
    state.enableWriteCipher();
  }

  /**
   * A zero-length write sends nothing, so no empty application-data record is produced.
   */
  void sendData(byte[] data, int off, int len)
    throws IOException {
    if (len == 0) return;
    sendRecord(RecordLayerMessage.APPLICATION_DATA, data, off, len);
    if (DebugFlag.debug)
      SSLState.println("Sent application data " +
		       Utils.toHexString(data, off, len));
  }

  /**
   * Each outgoing handshake message is hashed before it is queued or sent, so the transcript
   * hashes include it in sending order. While handshakeBuf exists the bytes wait for
   * flushHandshake; otherwise they go out as their own record.
   */
  private void sendHandshake(int type, HandshakeMessage hm)
    throws IOException {
    Handshake handshake = new Handshake(type, hm, state);
    byte[] msg = Utils.toBytes(handshake);
    state.md5Handshake.update(msg);
    state.shaHandshake.update(msg);
    state.md5Handshake.computeCurrent();
    state.shaHandshake.computeCurrent();
    if (handshakeBuf != null)
      handshakeBuf.write(msg);
    else
      sendRecord(RecordLayerMessage.HANDSHAKE, msg);
  }

  private void sendRecord(int type, byte[] data)
    throws IOException {
    sendRecord(type, data, 0, data.length);
  }

  /**
   * Refuses to write before state exists or once the connection is closed or aborted. Writes the
   * content type and protocol version 3.0, lets writeFragment, loaded with the data, write the
   * rest of the record, then flushes and counts the record in outSeqNum.
   */
  private void sendRecord(int type, byte[] data, int off, int len)
    throws IOException {
    if (state == null || state.closed ||
	state.aborted)
      throw new IOException("Trying to write into a closed socket");
    state.writeFragment.init(type, data, off, len);
    os.write(type);
    os.write(3);
    os.write(0);
    state.writeFragment.output(os);
    os.flush();
    state.outSeqNum++;
  }

  // First client suite, in client order, that the server also supports
  private int serverCipherSuite(short[] clientSuites)
    throws IOException {
    for (int i = 0; i < clientSuites.length; i++) 
      for (int k = 0; k < state.params.serverCipherSuites.length; k++) {
	if (clientSuites[i] == state.params.serverCipherSuites[k])
	  return clientSuites[i] & 0xffff;
      }
    return -1;
  }

  /**
   * Waits for the client's first message. A V2-format hello is parsed directly from the raw input
   * and must report major version 3; a V3 hello is read as a normal handshake message. Both paths
   * pass the client random, the offered suites and the session ID to serverInit2.
   */
  private void serverInit()
    throws IOException {
    try {
      state.handshakeInProgress = true;
      state.finishedReceived = false;
      state.md5Handshake.init();
      state.shaHandshake.init();
      if (useV2Hello()) {
	if (DebugFlag.debug)
	  SSLState.println("Client is not using V3 hello");
	V2ClientHello ch = new V2ClientHello(state);
	ch.input(is);
	if (DebugFlag.debug)
	  SSLState.println("Received " + ch);
	if (ch.version.major != 3) {
	  abort();
	  throw new IOException("Client does not support SSL3");
	}
	state.clientRandom = ch.getRandom();
	serverInit2(ch.getCipherSuites(), ch.getSessionID());
      } else {
	if (DebugFlag.debug)
	  SSLState.println("Client is using V3 hello");
	Handshake handshake = getHandshake();
	if (DebugFlag.debug)
	  SSLState.println("Received " + handshake);
	if (handshake.msgType.type != Handshake.CLIENT_HELLO) {
	  sendAlert(Alert.FATAL, Alert.UNEXPECTED_MESSAGE);
	  abort();
	  throw new IOException("Unexpected message");
	}
	ClientHello ch = (ClientHello)handshake.body;
	state.clientRandom = ch.random;
	serverInit2(ch.cipherSuites, ch.sessionID);
      }
    } catch (IOException e) {
      abort();
      throw e;
    }
  }

  /**
   * Runs the server side of a full or resumed handshake, using the suites and session ID the
   * client offered.
   */
  private void serverInit2(short[] clientSuites, SessionID sid)
    throws IOException {
    try {
      if (handshakeBuf == null) {
	handshakeBuf = new ByteArrayOutputStream();
      }
      state.handshakeInProgress = true;
      state.finishedReceived = false;
      boolean resume = false;
      // A session is resumed only when resumable sessions are enabled, a cache exists, the ID is
      // in the cache and the client still offers the cached suite.
      if (state.params.resumableSessions && state.sessionCache != null) {
	if (DebugFlag.debug)
	  SSLState.println("Checking whether " + sid + 
			   " is in cache");
	if (state.sessionCache.containsKey(sid)) {
	  if (DebugFlag.debug)
	    SSLState.println("Session in cache");
	  SessionParams sp = (SessionParams)state.sessionCache.get(sid);
	  if (containsCS(clientSuites, sp.cipherSuite)) {
	    resume = true;
	    if (DebugFlag.debug)
	      SSLState.println("Using session params " + sp);
	    state.setSessionParams(sp);
	  }
	}
      }
      // A new session gets a random ID when sessions are resumable, and otherwise a SessionID
      // built with the no-argument constructor.
      if (state.params.resumableSessions && !resume) 
	state.sessionID = new SessionID(state.rng);
      else if (!resume) state.sessionID = new SessionID();
      if (!resume) {
	// Picks the client's most-preferred suite that the server also allows.
	int cipherSuite = serverCipherSuite(clientSuites);
	if (cipherSuite == -1) {
	  sendAlert(Alert.FATAL, Alert.HANDSHAKE_FAILURE);
	  abort();
	  throw new IOException("Unsupported ciphersuites requested");
	} else {
	  if (DebugFlag.debug)
	    SSLState.println("Using ciphersuite " + Integer.toString(cipherSuite, 16));
	  ServerHello sh = new ServerHello((short)cipherSuite, state.sessionID, state.rng);
	  state.serverRandom = sh.random;
	  state.currentCS = new CipherSpec(sh.cipherSuite);
	  // selectServerCert runs before the checks below, which require serverCert whenever
	  // serverCertType is not 0.
	  state.selectServerCert();
	  sendHandshake(Handshake.SERVER_HELLO, sh);
	  if (DebugFlag.debug)
	    SSLState.println("Server hello sent: " + sh);
	  if (state.currentCS.serverCertType != 0) {
	    if (state.serverCert == null) {
	      abort();
	      throw new IOException("No server certificate set");
	    }
	    if (state.currentCS.serverCertType == 1 &&
		!state.serverCert.getPublicKey().getAlgorithm().equals("RSA")) {
	      abort();
	      throw new IOException("RSA server certificate expected, " +
				    state.serverCert.getPublicKey().getAlgorithm() + 
				    " present");
	    }
	    if (state.currentCS.serverCertType == 3 &&
		!state.serverCert.getPublicKey().getAlgorithm().equals("DSA")) {
	      abort();
	      throw new IOException("DSA server certificate expected, " +
				    state.serverCert.getPublicKey().getAlgorithm() + 
				    " present");
	    }
	    sendHandshake(Handshake.CERTIFICATE, state.serverCert);
	    if (DebugFlag.debug)
	      SSLState.println("Server certificate sent: " + state.serverCert);
	  }
	  // For keyExchange 2, fresh parameters built from dhModulus and dhGenerator are always sent.
	  // For keyExchange 1, a ServerKeyExchange carrying tempKey's public key is sent only when
	  // tempKey is set.
	  if (state.currentCS.keyExchange == 2) {
	    ServerKeyExchange skx = new ServerKeyExchange(state.rng, 
							  state.params.dhModulus, 
							  state.params.dhGenerator,
							  state);
	    state.skx = skx;
	    sendHandshake(Handshake.SERVER_KEY_EXCHANGE, skx);
	    if (DebugFlag.debug)
	      SSLState.println("Server key exchange sent: " + skx);
	  }
	  if (state.currentCS.keyExchange == 1 &&
	      state.tempKey != null) {
	    ServerKeyExchange skx = new ServerKeyExchange(state.tempKey.getPublicKey(), state);
	    state.skx = skx;
	    sendHandshake(Handshake.SERVER_KEY_EXCHANGE, skx);
	    if (DebugFlag.debug)
	      SSLState.println("Server key exchange sent: " + skx);
	  }
	  // A client certificate is never requested when serverCertType is 0.
	  if (state.params.requestClientCert &&
	      state.currentCS.serverCertType != 0) {
	    CertificateRequest cr = 
	      new CertificateRequest(state.params.clientCertTypes,
				     state.params.clientRootCAs);
	    sendHandshake(Handshake.CERTIFICATE_REQUEST, cr);
	    if (DebugFlag.debug)
	      SSLState.println("Certificate request sent: " + cr);
	  }
	  sendHandshake(Handshake.SERVER_HELLO_DONE, 
			new ServerHelloDone());
	  flushHandshake();
	  if (DebugFlag.debug)
	    SSLState.println("ServerHelloDone sent");
	  // The client may answer with Certificate, accepted only if one was requested, followed by
	  // ClientKeyExchange and CertificateVerify. It may also send ClientKeyExchange alone, unless
	  // requireClientCert is set.
	  Handshake handshake = getHandshake();
	  if (DebugFlag.debug)
	    SSLState.println("Received " + handshake);
	  if (handshake.msgType.type == Handshake.CERTIFICATE &&
	      state.params.requestClientCert &&
	      state.currentCS.serverCertType != 0) {
	    state.clientCert = (SSLCertificate)handshake.body;
	    if (!state.clientCert.getPublicKey().getAlgorithm().equals("RSA") &&
	        !state.clientCert.getPublicKey().getAlgorithm().equals("DSA")) {
	      sendAlert(Alert.FATAL, Alert.UNSUPPORTED_CERTIFICATE);
	      abort();
	      throw new IOException("Certificate of type " +
				    state.clientCert.
				    getPublicKey().getAlgorithm() +
				    " was received instead of RSA or DSA");
	    }
	    handshake = getHandshake();
	    if (DebugFlag.debug)
	      SSLState.println("Received " + handshake);
	    if (handshake.msgType.type != Handshake.CLIENT_KEY_EXCHANGE) {
	      sendAlert(Alert.FATAL, Alert.UNEXPECTED_MESSAGE);
	      abort();
	      throw new IOException("Unexpected message");
	    }
	    ClientKeyExchange ckx = (ClientKeyExchange)handshake.body;
	    state.preMasterSecret = ckx.preMasterSecret();
	    ckx.erasePMS();
	    state.computeMasterSecret();
	    
	    handshake = getHandshake();
	    if (DebugFlag.debug)
	      SSLState.println("Received " + handshake);
	    if (handshake.msgType.type != Handshake.CERTIFICATE_VERIFY) {
	      sendAlert(Alert.FATAL, Alert.UNEXPECTED_MESSAGE);
	      abort();
	      throw new IOException("Unexpected message");
	    }
	  } else if (handshake.msgType.type == Handshake.CLIENT_KEY_EXCHANGE) {
	    if (state.params.requireClientCert) {
	      sendAlert(Alert.FATAL, Alert.BAD_CERTIFICATE);
	      abort();
	      throw new IOException("No client certificate received");
	    }
	    ClientKeyExchange ckx = (ClientKeyExchange)handshake.body;
	    state.preMasterSecret = ckx.preMasterSecret();
	    ckx.erasePMS();
	    state.computeMasterSecret();
	  } else {
	    sendAlert(Alert.FATAL, Alert.UNEXPECTED_MESSAGE);
	    abort();
	    throw new IOException("Unexpected message");
	  }
	  // On the full path the server reads the client's change_cipher_spec and Finished before
	  // sending its own, the reverse of the client's order in clientInit.
	  state.computeSecrets();
	  getChangeCipherSpec();
	  if (DebugFlag.debug)
	    SSLState.println("ChangeCipherSpec received");
	  state.finishHandshake();
	  handshake = getHandshake();
	  if (DebugFlag.debug)
	    SSLState.println("Received " + handshake);
	  if (handshake.msgType.type == Handshake.FINISHED) {
	    state.finishedReceived = true;
	  } else {
	    sendAlert(Alert.FATAL, Alert.UNEXPECTED_MESSAGE);
	    abort();
	    throw new IOException("Unexpected message");
	  }
	  sendChangeCipherSpec();
	  if (DebugFlag.debug)
	    SSLState.println("ChangeCipherSpec sent");
	  if (DebugFlag.debug)
	    SSLState.println("cipherSpec = " + state.currentCS);
	  state.finishHandshake();
	  Finished finished = new Finished(state, false);
	  sendHandshake(Handshake.FINISHED, finished);
	  flushHandshake();
	  if (DebugFlag.debug)
	    SSLState.println("Finished sent: " + finished);
	}
      } else {
	// On resumption the server sends ServerHello, flushes it, then sends its change_cipher_spec
	// and Finished before expecting the client's.
	if (DebugFlag.debug)
	  SSLState.println("Resuming session " + state.sessionID);
	ServerHello sh = new ServerHello(state.currentCS.cipherSuite, 
					 state.sessionID, 
					 state.rng);
	state.serverRandom = sh.random;
	sendHandshake(Handshake.SERVER_HELLO, sh);
	flushHandshake();
	if (DebugFlag.debug)
	  SSLState.println("Server hello sent: " + sh);
	state.computeSecrets();
	sendChangeCipherSpec();
	if (DebugFlag.debug)
	  SSLState.println("ChangeCipherSpec sent");
	state.finishHandshake();
	Finished finished = new Finished(state, false);
	sendHandshake(Handshake.FINISHED, finished);
	flushHandshake();
	if (DebugFlag.debug)
	  SSLState.println("Finished sent: " + finished);
	getChangeCipherSpec();
	if (DebugFlag.debug)
	  SSLState.println("ChangeCipherSpec received");
	if (DebugFlag.debug)
	  SSLState.println("cipherSpec = " + state.currentCS);
	state.finishHandshake();
	Handshake handshake = getHandshake();
	if (DebugFlag.debug)
	  SSLState.println("Received " + handshake);
	if (handshake.msgType.type == Handshake.FINISHED) {
	  state.finishedReceived = true;
	} else {
	  sendAlert(Alert.FATAL, Alert.UNEXPECTED_MESSAGE);
	  abort();
	  throw new IOException("Unexpected message");
	}
      }
      // Only newly created sessions are cached; a resumed session is already in the cache.
      if (state.params.resumableSessions && !resume) {
	state.cacheSession();
      }
      // As in clientInit, leaving handshake mode makes later handshake messages go out unbuffered
      // and restarts the hashes.
      handshakeBuf = null;
      state.handshakeInProgress = false;
      state.md5Handshake.init();
      state.shaHandshake.init();
    } catch (IOException e){
      abort();
      throw e;
    }
  }

  /**
   * Returns true only if cs is in this socket's own client suite list.
   */
  private boolean supportedClientCS(short cs) {
    for (int i = 0; i < state.params.clientCipherSuites.length; i++)
      if (state.params.clientCipherSuites[i] == cs) return true;
    return false;
  }

  /**
   * Reads the first byte and pushes it back. A V3 record starts with the handshake content type,
   * so any other first byte is taken as a V2 hello. End of input aborts the connection and throws
   * SSL_EOFException.
   */
  private boolean useV2Hello()
    throws IOException {
    int b = is.read();
    if (b == -1) {
      abort();
      throw new SSL_EOFException("End of input");
    }
    is.unread(b);
    if (b == RecordLayerMessage.HANDSHAKE) return false;
    else return true;
  }

  /**
   * Null until initialize runs; close, getInputStream, getOutputStream, sendRecord and the perform
   * methods test for that.
   */
  SSLState state;
  /**
   * Kept for a handshake that runs after construction; the perform methods refuse a null value.
   */
  private SSLParams par;
  private MyPushbackInputStream is;
  private OutputStream os;
  /**
   * Non-null only while a handshake runs; sendHandshake queues messages into it during that time.
   */
  private ByteArrayOutputStream handshakeBuf;
  /**
   * One stream per content type, filled by getData.
   */
  private RecordInputStream ccsStream, alertStream, handshakeStream;
  private RecordInputStream dataStream;
  /**
   * When set, all reads, writes and closes go through this socket instead of the inherited one.
   */
  private Socket rawSocket = null;
  private InputStream rawInputStream;
  private OutputStream rawOutputStream;
  /**
   * Set only by the perform methods, and only after their handshake succeeds.
   */
  private boolean handshakePerformed = false;
}
