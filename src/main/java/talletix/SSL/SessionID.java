/*
 * Holds a session identifier of up to 32 bytes, read and written with a one-byte length prefix,
 * and usable as a hash key through byte-wise equals and a matching hashCode.
 */
package talletix.SSL;

import talletix.MessageDigest;
import talletix.RandomBitsSource;
import talletix.Streamable;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

class SessionID implements Streamable, Serializable
{
    byte[] id;

    public SessionID()
    {
        id = new byte[0];
    }
    /**
     * New IDs are 32 bytes: four bytes from the current time in seconds, then 28 random bytes.
     */
    public SessionID(RandomBitsSource rbs)
    {
        id = new byte[32];
        System.arraycopy(Utils.wordToBytes((int)(System.currentTimeMillis() / 1000)), 0, id, 0, 4);
        byte[] b = new byte[32-4];
        rbs.randomBytes(b);
        System.arraycopy(b, 0, id, 4, 32-4);
    }
    public SessionID(byte[] id)
    {
        this.id = id;
    }
    public boolean equals(Object o)
    {
        if(!(o instanceof SessionID))
            return false;
        return MessageDigest.isEqual(id, ((SessionID) o).id);
    }
    /**
     * Rotates left by 8 bits and XORs in each byte, so equal IDs hash alike; e.g. {1,2} gives
     * (1<<8)^2 = 258, and negative bytes are sign-extended.
     */
    public int hashCode()
    {
        int sum = 0;
        for(int i = 0; i < id.length; i += 1)
            sum = Utils.rotl(sum, 8)^id[i];
        return sum;
    }
    public void input(InputStream is) throws IOException
    {
        int len = Utils.inputByte(is)&0xff;
        if (len > 32) throw new IOException("Session ID too long: "+len);
        id = new byte[len];
        Utils.inputByteArray(id, is);
    }
    public int length()
    {
        return 1 + id.length;
    }
    public void output(OutputStream os) throws IOException
    {
        os.write((byte)id.length);
        os.write(id);
    }
    public String toString()
    {
        return "Length = "+id.length+" "+Utils.toHexString(id);
    }
}
