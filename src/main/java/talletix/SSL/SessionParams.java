package talletix.SSL;

import talletix.Utils;

import java.io.Serializable;

/**
 * A class for holding session information.
 */
public class SessionParams implements Serializable
{
    /**
     * The peer certificate
     */
    public SSLCertificate peerCertificate;
    /**
     * The session ID
     */
    public SessionID sessionID;
    /**
     * Master secret
     */
    public byte[] masterSecret;
    /**
     * Cipher suite
     */
    public short cipherSuite;

    /**
     * Fixed so that serialized sessions stay readable as long as the fields remain compatible.
     */
    static final long serialVersionUID = 2937575871125968379L;

    public String toString()
    {
        // The cipher suite is shown in hexadecimal.
        return ("sessionID = "+sessionID+", "+"peerCertificate = "+peerCertificate+", "+"cipherSuite = "+Integer.toString(cipherSuite, 16)+", masterSecret = "+Utils.toHexString(masterSecret));
    }
}
