/*
 * Base class for byte-oriented hash and MAC engines. Subclasses supply init, the single-byte
 * update and computeCurrent, and every other update overload turns its input into bytes and ends
 * up in update(byte). The result is read from the public digestBits array, as PKCS12 does after
 * computeDigest. Calls must run in the order init, then updates, then computeCurrent;
 * computeDigest does all three in that order for one array.
 */
package talletix;

import java.io.IOException;
import java.io.InputStream;

public abstract class MessageDigest
{
    /**
     * Callers read this directly after computeCurrent; toString prints it only when it is
     * non-null.
     */
    public byte[] digestBits;
    private int algID;
    
    /**
     * init is called here, so a subclass's init runs before that subclass's own field initializers
     * and constructor body.
     */
    public MessageDigest() {
        this.init();
    }
    
    public abstract String algName();
    
    public abstract Object clone();
    
    public abstract void computeCurrent();
    
    public void computeDigest(final byte[] m) {
        this.init();
        this.update(m);
        this.computeCurrent();
    }
    
    protected abstract MDState getState();
    
    public abstract void init();
    
    public boolean isEqual(final byte[] other) {
        return isEqual(this.digestBits, other);
    }
    
    /**
     * The same reference returns true at once. Otherwise the lengths must match and the bytes are
     * compared one by one, stopping at the first difference.
     */
    public static boolean isEqual(final byte[] mdBytes1, final byte[] mdBytes2) {
        if (mdBytes1 == mdBytes2) {
            return true;
        }
        if (mdBytes1.length != mdBytes2.length) {
            return false;
        }
        for (int i = 0; i < mdBytes1.length; ++i) {
            if (mdBytes1[i] != mdBytes2[i]) {
                return false;
            }
        }
        return true;
    }
    
    protected abstract void setState(final MDState p0);
    
    @Override
    public String toString() {
        return new StringBuffer(String.valueOf(this.algName())).append((this.digestBits != null) ? new StringBuffer(" ").append(Utils.toHexString(this.digestBits)).toString() : "").toString();
    }
    
    public abstract void update(final byte p0);
    
    public synchronized void update(final int i) {
        this.update(Utils.wordToBytes(i));
    }
    
    public synchronized void update(final long l) {
        this.update(Utils.longToBytes(l));
    }
    
    /**
     * Reads in 4096-byte chunks until read returns -1; a short read feeds only the n bytes
     * actually read.
     */
    public void update(final InputStream is) throws IOException {
        final byte[] buf = new byte[4096];
        while (true) {
            final int n = is.read(buf);
            if (n == -1) {
                break;
            }
            this.update(buf, 0, n);
        }
    }
    
    /**
     * Each char becomes two bytes via Utils.charsToBytes, so "ab" feeds four bytes.
     */
    public void update(final String s) {
        final char[] data = new char[s.length()];
        final byte[] mdb = new byte[data.length << 1];
        s.getChars(0, data.length, data, 0);
        Utils.charsToBytes(data, mdb);
        this.update(mdb);
    }
    
    public synchronized void update(final short i) {
        this.update(Utils.shortToBytes(i));
    }
    
    public synchronized void update(final boolean b) {
        if (b) {
            this.update((byte)1);
        }
        else {
            this.update((byte)0);
        }
    }
    
    public synchronized void update(final byte[] m) {
        this.update(m, 0, m.length);
    }
    
    /**
     * Feeds bytes offset through offset+len-1 one at a time; a len of zero feeds nothing.
     */
    public synchronized void update(final byte[] m, final int offset, final int len) {
        for (int i = offset; i < offset + len; ++i) {
            this.update(m[i]);
        }
    }
    
    public synchronized void update(final int[] w) {
        final byte[] m = new byte[w.length << 2];
        Utils.wordsToBytes(w, m);
        this.update(m);
    }
    
    public synchronized void update(final long[] l) {
        final byte[] m = new byte[l.length << 3];
        Utils.longsToBytes(l, m);
        this.update(m);
    }
    
    public synchronized void update(final short[] s) {
        final byte[] m = new byte[s.length << 1];
        Utils.shortsToBytes(s, m);
        this.update(m);
    }
    
    public void updateASCII(final String s) {
        for (int i = 0; i < s.length(); ++i) {
            this.update((byte)s.charAt(i));
        }
    }
    
    /**
     * Opaque snapshot type used by getState and setState; each subclass provides its own copyTo
     * and clone.
     */
    abstract class MDState
    {
        @Override
        public abstract Object clone();
        
        public abstract void copyTo(final MDState p0);
    }
}
