/*
 * Queues single-byte writes in a 16384-byte buffer and passes data to the socket's sendData in
 * pieces of at most 16384 bytes. Array writes first flush any queued bytes and then send their own
 * data unbuffered. Every write and flush throws once the socket state is null, closed or aborted,
 * and a failed send aborts the socket before the exception is rethrown.
 */
package talletix.SSL;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class creates an OutputStream that can be used by the application.
 *
 */
class SSLSocketOutputStream extends OutputStream
{
  /** Size of the output buffer. */
  private static final int BUF_SIZE = 16384;
  /** Largest chunk of data sent at once. */
  private static final int maxChunk = BUF_SIZE;
  private SSLSocket socket;
  private byte[] buf = new byte[BUF_SIZE];
  private int count = 0;

  public SSLSocketOutputStream(SSLSocket socket){
    this.socket = socket;
  }

  public synchronized void flush()
     throws IOException
  {
    if (socket.state==null||socket.state.closed||socket.state.aborted) 
          throw new IOException("Trying to write into a closed socket");
    if (count>0) {
      sendBuffer(buf, 0, count);
      count = 0;
    }
  }

  private void sendBuffer(byte b[], int off, int len)
     throws IOException
  {
    try {
      while (len > 0) {
        // For example, len 20000 sends 16384 bytes and then 3616; after the last piece len goes to
        // zero or below, which ends the loop.
        socket.sendData(b, off, (len<maxChunk)? len : maxChunk);
        off = off+maxChunk; len = len-maxChunk;
      }
    } catch (IOException ie) {socket.abort(); throw ie;}
  }

  public synchronized void write(int b)
      throws IOException
  {
    if (socket.state==null || socket.state.closed || 
	socket.state.aborted) 
      throw new IOException("Trying to write into a closed socket");
    if (count>=buf.length)
      flush();
    buf[count++] = (byte)b;
  }

  public synchronized void write(byte b[], int off, int len)
    throws IOException
  {
    if (socket.state==null||socket.state.closed||socket.state.aborted) 
      throw new IOException("Trying to write into a closed socket");
    // Flushing first keeps earlier single-byte writes ahead of this array on the wire.
    if (count>0) {
      flush();
    }
    sendBuffer(b, off, len);
  }
}
