package talletix.SSL;

import talletix.Streamable;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An encrypted data structure

 * struct {
 *      ContentType type;
 *      ProtocolVersion version;
 *      uint16 length;
 *      select (CipherSpec.cipher_type) {
 *          case stream: GenericStreamCipher;
 *          case block: GenericBlockCipher;
 *      } fragment;
 * } SSLCiphertext;
 *
 * type
 *    The type field is identical to SSLCompressed.type.
 * 
 * version
 *    The version field is identical to SSLCompressed.version.
 * 
 * length
 *    The length (in bytes) of the following SSLCiphertext.fragment.
 * 
 * fragment
 *    The encrypted form of SSLCompressed.fragment, with the MAC.
 */
class SSLCiphertext implements Streamable
{
  /** Type of this data */
  int type;
  /** The object containing this fragment */
  GenericCipher fragment;
  /** The SSLState object */
  private SSLState state;

  SSLCiphertext(SSLState st) {
    state = st;
    fragment = new GenericCipher(st);
  }

  public void input(InputStream in) throws IOException {
    // End of stream at the type byte is reported as SSL_EOFException. End of stream later returns
    // -1 and fails the version check instead.
    type = in.read();
    if (type == -1) throw new SSL_EOFException("End of input");
    int version = in.read();
    // Only version 3.0 records are accepted: major 3, minor 0.
    if (version != 0x03) throw new IOException("Invalid version or end of input");
    int iVer = in.read();
    if (iVer != 0) throw new IOException("Invalid version or end of input");
    // The fragment must know the content type before it reads its body.
    fragment.init(type);
    fragment.input(in);
  }

  public int length() {
    // 3 is the type byte plus the two version bytes; the fragment counts the rest.
    return 3+fragment.length();
  }

  public void output(OutputStream out) throws IOException {
    out.write(type);
    // The version is always written as 3.0, matching what input() accepts.
    out.write(0x03);
    out.write(0x00);
    fragment.output(out);
  }

  public String toString(){
    return "Type "+ContentType.toString(type)+", contents= "+
      Utils.toHexString(fragment.content, fragment.off, fragment.len);
  }
}
