package talletix;

/**
 * Identity stream cipher: both directions copy bytes unchanged. The array forms copy into a fresh
 * array of size bytes, the Op forms copy one byte at a time, and pad is ignored.
 */
public class NullCipher extends StreamCipher
{
    @Override
    public String algName() {
        return "NullCipher";
    }
    
    @Override
    public byte[] decrypt(final byte[] c, final int offset, final int size, final boolean pad) {
        final byte[] d = new byte[size];
        System.arraycopy(c, offset, d, 0, size);
        return d;
    }
    
    @Override
    public void decryptOp(final byte[] c, final int co, final byte[] d, final int dox) {
        d[dox] = c[co];
    }
    
    @Override
    public byte[] encrypt(final byte[] d, final int offset, final int size, final boolean pad) {
        final byte[] c = new byte[size];
        System.arraycopy(d, offset, c, 0, size);
        return c;
    }
    
    @Override
    public void encryptOp(final byte[] d, final int dox, final byte[] c, final int co) {
        c[co] = d[dox];
    }
    
    /**
     * No fields are declared here, so there is nothing to clear.
     */
    @Override
    public void erase() {
    }
}
