/*
 * Input filter that lets a reader push bytes back. unread fills a fixed buffer from its end toward
 * index 0, and both read methods drain that buffer before touching the wrapped stream.
 */
package talletix;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MyPushbackInputStream extends FilterInputStream
{
    private byte[] buf;
    /**
     * Index of the next pushed-back byte; it equals buf.length when the buffer is empty.
     */
    private int pos;
    
    public MyPushbackInputStream(final InputStream in) {
        this(in, 1);
    }
    
    public MyPushbackInputStream(final InputStream in, final int size) {
        super(in);
        this.buf = new byte[size];
        this.pos = this.buf.length;
    }
    
    @Override
    public int available() throws IOException {
        return this.buf.length - this.pos + super.available();
    }
    
    @Override
    public boolean markSupported() {
        return false;
    }
    
    /**
     * Pushed-back bytes come out in reverse order of unread: with size 2, unread(1) then unread(2)
     * leaves pos at 0, so read returns 2 and then 1.
     */
    @Override
    public synchronized int read() throws IOException {
        if (this.pos < this.buf.length) {
            return this.buf[this.pos++] & 0xFF;
        }
        return super.read();
    }
    
    @Override
    public synchronized int read(final byte[] b, final int off, final int len) throws IOException {
        // pushed-back bytes are served first, the rest comes from the underlying stream
        final int k = this.buf.length - this.pos;
        if (k >= len) {
            System.arraycopy(this.buf, this.pos, b, off, len);
            this.pos += len;
            return len;
        }
        if (k > 0) {
            System.arraycopy(this.buf, this.pos, b, off, k);
        }
        this.pos = this.buf.length;
        final int n = super.read(b, off + k, len - k);
        // End of the wrapped stream is reported as -1 only if no pushed-back bytes were copied;
        // otherwise the k copied bytes are returned as the count.
        if (n == -1) {
            return (k == 0) ? -1 : k;
        }
        return k + n;
    }
    
    public void unread(final int b) throws IOException {
        // Capacity is the size given at construction, which is one byte by default.
        if (this.pos <= 0) {
            throw new IOException("Not enough room in the pushback buffer");
        }
        this.buf[--this.pos] = (byte)b;
    }
}
