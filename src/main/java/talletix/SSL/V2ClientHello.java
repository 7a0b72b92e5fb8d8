/*
 * Reads and writes a client hello in the layout with a two-byte record header, and converts its
 * fields for the rest of the handshake. output() and input() both feed the message body, without
 * the header, into state's MD5 and SHA handshake digests, so those digests track the bytes sent or
 * received. getCipherSuites, getRandom and getSessionID turn the parsed fields into 16-bit suite
 * codes, a 32-byte Random and a SessionID.
 */
package talletix.SSL;

import talletix.RandomBitsSource;
import talletix.Streamable;
import talletix.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The Client hello message used to initiate a connection, with SSLv2 formatting.
 */

class V2ClientHello implements Streamable
{
    private SSLState state;
    /**
     * The protocol version will be the highest version supported by the client.
     */
    public ProtocolVersion version;
    /**
     * The cipher specs offered, each a 24-bit value.
     */
    public int[] cipherSpecs;
    /**
     * The identification number for a session that can be resumed.
     */
    public byte[] sessionID;
    public byte[] challenge;
    /**
     * Constructs an empty message
     */
    public V2ClientHello(SSLState state)
    {
        this.state = state;
        version = new ProtocolVersion();
        cipherSpecs = new int[0];
        sessionID = new byte[0];
        challenge = new byte[0];
    }
    /**
     * Constructs a message with the supplied parameters.
     */
    public V2ClientHello(short[] cipherSuites, RandomBitsSource rbs, SessionID sessionID, SSLState state)
    {
        this.state = state;
        version = new ProtocolVersion();
        cipherSpecs = new int[cipherSuites.length];
        for(int i = 0; i < cipherSuites.length; i += 1)
            cipherSpecs[i] = cipherSuites[i]&0xffff;
        if(sessionID == null)
            this.sessionID = new byte[0];
        else
            this.sessionID = sessionID.id;
        challenge = Utils.toBytes(new Random(rbs));
    }
    public short[] getCipherSuites()
    {
        // Keeps only specs whose top byte is zero, counting first to size the array; specs
        // 0x000004 and 0x010080 yield just 0x0004.
        int count = 0;
        for(int i = 0; i < cipherSpecs.length; i += 1)
            if((cipherSpecs[i]&0xff0000) == 0)
                count += 1;
        short[] cs = new short[count];
        int j = 0;
        for(int i = 0; i < cipherSpecs.length; i += 1)
            if((cipherSpecs[i]&0xff0000) == 0)
                cs[j++] = (short)cipherSpecs[i];
        return cs;
    }
    public Random getRandom()
    {
        byte[] b = new byte[32];
        Utils.setArray(b,(byte)0);
        // Right-aligns the challenge in 32 zero bytes, keeping only its last 32 bytes if longer; a
        // 16-byte challenge lands at offsets 16 to 31.
        System.arraycopy(challenge, Math.max(challenge.length-32,0),
                b, Math.max(32-challenge.length,0), Math.min(challenge.length, 32));
        Random random = new Random();
        try
        {
            random.input(new ByteArrayInputStream(b));
        }
        catch (IOException e){}
        return random;
    }
    public SessionID getSessionID()
    {
        return new SessionID(sessionID);
    }
    /**
     * Reads the value of the object from an input stream.
     */
    public void input(InputStream is) throws IOException
    {
        // The top bit of the first byte marks this header form and is dropped; the other 15 bits
        // give the body length, so 0x80 0x2e means 46 bytes.
        int high = Utils.inputByte(is)&0x7f;
        int low = Utils.inputByte(is)&0xff;
        int length = (high<<8)|low;
        byte[] b = new byte[length];
        Utils.inputByteArray(b, is);
        state.md5Handshake.update(b);
        state.shaHandshake.update(b);
        is = new ByteArrayInputStream(b);
        if(Utils.inputByte(is) != 1)
            throw new IOException("Incorrect message type");
        version.input(is);
        // The spec count is the byte length divided by three, and all three lengths are read
        // before the data they size.
        cipherSpecs = new int[Utils.inputShort(is)/3];
        sessionID = new byte[Utils.inputShort(is)];
        challenge = new byte[Utils.inputShort(is)];
        for(int i = 0; i < cipherSpecs.length; i += 1)
            cipherSpecs[i] =  Utils.input24bit(is);
        Utils.inputByteArray(sessionID, is);
        Utils.inputByteArray(challenge, is);
    }
    public int length()
    {
        // The 3 counts the two header bytes and the type byte; the three 2-byte length fields
        // follow the version.
        return 3 + version.length() + 2 + 2 + 2
                + 3*cipherSpecs.length + sessionID.length + challenge.length;
    }
    /**
     * Writes the value of the object to an output stream.
     */
    public void output(OutputStream os) throws IOException
    {
        // The header holds the body length without its own two bytes, with the top bit set as
        // input() expects.
        int length = length()-2;
        os.write(0x80|((length>>8)&0xff));
        os.write(length&0xff);
        ByteArrayOutputStream dos = new ByteArrayOutputStream();
        dos.write(1);
        version.output(dos);
        Utils.outputShort((short)(3*cipherSpecs.length), dos);
        Utils.outputShort((short)sessionID.length, dos);
        Utils.outputShort((short)challenge.length, dos);
        for(int i = 0; i < cipherSpecs.length; i += 1)
            Utils.output24bit(cipherSpecs[i], dos);
        dos.write(sessionID);
        dos.write(challenge);
        byte[] b = dos.toByteArray();
        state.md5Handshake.update(b);
        state.shaHandshake.update(b);
        os.write(b);
    }
    public String toString()
    {
        String s = "";
        s = s+"version = "+version+", ";
        s = s+"cipherSpecs = "+cipherSpecs.length+" {";
        for(int i = 0; i < cipherSpecs.length; i += 1)
        {
            s = s+Integer.toString(cipherSpecs[i], 16);
            if(i < cipherSpecs.length - 1)
                s = s+", ";
            else
                s = s+"}, ";
        }
        s = s+"sessionID = "+sessionID.length+" "+Utils.toHexString(sessionID)+", ";
        s = s+"challenge = "+challenge.length+" "+Utils.toHexString(challenge);
        return s;
    }
}
