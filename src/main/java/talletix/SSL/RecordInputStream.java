package talletix.SSL;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class is used for providing the application-layer APIs
 * in SSL to getInputStream on an SSL Socket.
 *
 * It handles fragmentation and reassembly of the Record
 * protocol layer.
 *
 */
class RecordInputStream extends InputStream {
  private SSLSocket socket;
  private byte[] buf;
  /**
   * count is the index of the next unread byte in buf, left the number unread from there.
   */
  private int count;
  private int left;
  private int type;

  public RecordInputStream(SSLSocket socket, int type) {
    this.socket = socket;
    left = 0;
    count = 0;
    buf = new byte[256];
    this.type = type;
  }

  /**
   * Adds a chunk of data read from the net.
   * @param data the byte array of data
   * @param offset the offset into the data array
   * @param length the length of meaningful data in the data array
   */
  synchronized void addData(byte[] data, int offset, int length) {
    // The old array is kept because buf may be replaced before the leftover bytes are copied.
    byte[] bigbuf = buf;
    int newSize = left + length;

    // concatenation of old data with new data and copy to buf
    if (buf.length < newSize) {
      if (DebugFlag.debug) SSLState.println("Allocating new RecordInputStream.buf of size " + newSize);
      buf = new byte[newSize];
    }
    if (left != 0) {
      // Unread bytes move to the front, ahead of the new data.
      System.arraycopy(bigbuf, count, buf, 0, left);
    }
    System.arraycopy(data, offset, buf, left, length);
    count = 0;
    left = newSize;
  }

  /**
   * Returns the number of bytes left in the buffered data.
   * Does not read off the network to retrieve more data.
   * @returns <tt>left</tt>.
   */
  public synchronized int available() throws IOException {
    return left;
  }

  /**
   * Blocking read until at least data is available, then read off the buffer.
   * Returns -1 once the socket is closed or aborted and no data is left.
   * @throws IOException - if reading from the socket fails
   */
  public synchronized int read() throws IOException {
    try {
      // Keeps calling getData until data arrives here or the state is closed or aborted.
      while (left == 0 && !socket.state.closed && !socket.state.aborted) {
        socket.getData();
      }
      // Buffered bytes are still returned after close; -1 comes only once they are used up.
      if (left == 0 && (socket.state.closed || socket.state.aborted)) {
        return -1;
      }
      count++;
      left--;
      // The mask gives 0 to 255, so a 0xFF byte is not taken for end of stream.
      return buf[count-1] & 0xFF;
    } catch (IOException e) {
      // Any read failure aborts the socket before the exception is rethrown.
      socket.abort();
      throw e;
    }
  }

  /**
   * Perform a Blocking read until at least data is available, then read off the buffer
   * up to <tt>n</tt> bytes to <tt>b</tt>.
   * @returns the number of bytes read, or -1 once the socket is closed or aborted
   * @throws IOException - if reading from the socket fails.
   */
  public synchronized int read(byte[] b, int off, int n) throws IOException {
    try {
      while (left == 0 && !socket.state.closed && !socket.state.aborted) {
        socket.getData();
      }
      if (left == 0 && (socket.state.closed || socket.state.aborted)) {
        return -1;
      }

      if (n > left) {
        // Returns fewer than n bytes when less is buffered, without waiting for more.
        n = left;
      }
      System.arraycopy(buf, count, b, off, n);
      count += n;
      left -= n;
      return n;
    } catch (IOException e) {
      socket.abort();
      throw e;
    }
  }
}
