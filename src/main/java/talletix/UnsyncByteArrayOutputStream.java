/*
 * Collects written bytes in a growable array, where count marks how many leading bytes are valid.
 * Writes grow buf by doubling or to the size needed, and toByteArray, toString and writeTo expose
 * only the first count bytes. close blocks later writes and reset, but the collected result can
 * still be read afterwards.
 */
package talletix;

import java.io.IOException;
import java.io.OutputStream;

public class UnsyncByteArrayOutputStream
    extends OutputStream
{
    private final static int INITIAL_SIZE = 64;

    protected byte buf[];

    protected int count;

    private boolean isClosed;
    
    public UnsyncByteArrayOutputStream() {
        this(INITIAL_SIZE);
    }

    public UnsyncByteArrayOutputStream(int size)
    {
        if (size < 0) {
            throw new IllegalArgumentException("Negative initial size: "
                                               + size);
        }
        buf = new byte[size];
    }

    private void assertOpen() throws IOException {
        if (isClosed)
            throw new IOException("output stream closed");
    }
    
    public void close() throws IOException {
        isClosed = true;
    }

    public void reset() throws IOException {
        assertOpen();
        count = 0;
    }

    public int size()
    {
        return count;
    }

    public byte[] toByteArray()
    {
        byte newbuf[] = new byte[count];
        System.arraycopy(buf, 0, newbuf, 0, count);
        return newbuf;
    }


    public String toString()
    {
        // Decodes with the platform default charset.
        return new String(buf, 0, count);
    }

    public void write(int b) throws IOException {
        assertOpen();

        if (count == buf.length) {
            // Doubling a zero-length buffer gives zero, so taking the max with 1 lets a stream
            // built with size 0 grow.
            byte newbuf[] = new byte[Math.max(buf.length << 1, 1)];
            System.arraycopy(buf, 0, newbuf, 0, count);
            buf = newbuf;
        }
        // Only the low eight bits of b are kept.
        buf[count++] = (byte) b;
    }


    public void write(byte b[], int off, int len) throws IOException {
        assertOpen();

        if (off < 0 || off > b.length || len < 0 ||
            off + len > b.length)
        {
            throw new IndexOutOfBoundsException();
        }

        if (len == 0)
            return;
        
        int newcount = count + len;
        if (newcount > buf.length)
        {
            // Grows to double the capacity or exactly what is needed, whichever is larger:
            // capacity 64, count 60 and len 100 give newcount 160, which is above 128, so the new
            // buffer holds 160.
            byte newbuf[] = new byte[Math.max(buf.length << 1, newcount)];
            System.arraycopy(buf, 0, newbuf, 0, count);
            buf = newbuf;
        }
        System.arraycopy(b, off, buf, count, len);
        count = newcount;
    }

    public void writeTo(OutputStream out)
        throws IOException
    {
        out.write(buf, 0, count);
    }
}
