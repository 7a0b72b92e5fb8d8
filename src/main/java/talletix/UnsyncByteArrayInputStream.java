/*
 * Serves bytes from a caller-supplied array as an InputStream without synchronization, reading
 * from pos up to the exclusive limit count. After close sets the flag, read, skip, available and
 * reset throw IOException.
 */
package talletix;

import java.io.IOException;
import java.io.InputStream;

public class UnsyncByteArrayInputStream
    extends InputStream
{
    protected byte buf[];

    protected int pos;

    protected int mark;

    protected int count;

    private boolean isClosed;

    public UnsyncByteArrayInputStream(byte buf[])
    {
        this.buf = buf;
        this.count = buf.length;
    }

    public UnsyncByteArrayInputStream(byte buf[], int offset,
                                 int length)
    {
        this.buf = buf;
        this.pos = offset;
        this.mark = offset;
        // The limit is clamped to the array end, so an oversized length is accepted: buf length
        // 10, offset 4 and length 20 give count 10.
        this.count = Math.min(offset + length, buf.length);
    }

    private void assertOpen() throws IOException {
        if (isClosed)
            throw new IOException("input stream closed");
    }

    public int available() throws IOException {
        assertOpen();
        return count - pos;
    }

    public void close() throws IOException {
        isClosed = true;
    }
    
    /**
     * readlimit is ignored because all data stays in the array, so reset can return to the mark
     * from any distance.
     */
    public void mark(int readlimit)
    {
        mark = pos;
    }

    public boolean markSupported()
    {
        return true;
    }

    public int read() throws IOException {
        assertOpen();
        // Masking with 0xff gives 0 to 255, so -1 only means pos has reached count.
        return (pos < count) ? (buf[pos++] & 0xff) : -1;
    }

    public int read(byte b[], int off, int len)
        throws IOException {
        assertOpen();
        
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || off > b.length ||
                   len < 0 || off + len > b.length) {
            throw new IndexOutOfBoundsException();
        }
        if (pos >= count) {
            return -1;
        }
        // Reads are cut to what remains: with pos 8, count 10 and len 5, two bytes are copied and
        // 2 is returned.
        if (pos + len > count) {
            len = count - pos;
        }
        if (len <= 0) {
            return 0;
        }

        System.arraycopy(buf, pos, b, off, len);
        pos += len;
        return len;
    }

    public void reset() throws IOException {
        assertOpen();
        pos = mark;
    }

    public long skip(long n) throws IOException {
        assertOpen();
        
        // Skips are cut to the remaining bytes, and a zero or negative n leaves pos unchanged and
        // returns 0.
        if (pos + n > count) {
            n = count - pos;
        }
        if (n <= 0) {
            return 0;
        }
        pos += n;
        return n;
    }
}
