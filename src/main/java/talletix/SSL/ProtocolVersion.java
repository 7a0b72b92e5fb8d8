package talletix.SSL;

import talletix.Streamable;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A Hello Protocol (record protocol Type) message object.
 *
 * Send in semi-cleartext at the beginning of an SSL and TLS
 * communication, and some later messages.
 */

class ProtocolVersion implements Streamable {

    /**
     * Instance Fields.
     */
    public int major;
    public int minor;  // unsigned bytes

    /**
     * The default constructor makes minor/major values for SSL 3.0
     */
    public ProtocolVersion() {
        // (3, 0) is SSL 3.0; TLS 1.0 is (3, 1).
        this(3, 0);
    }

    /**
     * Init our internal state.
     */
    public ProtocolVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    /**
     * <tt>this.major = inputByte(in);
     * this.minor = inputByte(in);</tt>.
     */
    public void input(InputStream in) throws IOException {
        major = Utils.inputByte(in);
        minor = Utils.inputByte(in);
    }

    public int length() {
        return 2;
    }

    public void output(OutputStream out) throws IOException {
        // write(int) sends only the low 8 bits, so values above 255 are truncated.
        out.write(major);
        out.write(minor);
    }

    public String toString() {
        return major + "." + minor;
    }

}
