package talletix.SSL;

import talletix.CipherException;
import talletix.MessageDigest;
import talletix.NullCipher;
import talletix.StreamCipher;
import talletix.Streamable;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A convenience class for encrypting/decrypting/MACing
 * the generic content of SSLCiphertext/SSLPlaintext, respectively.
 */

class GenericCipher implements Streamable {
  /**
   * content, off and len mark the record data; input() always resets off to 0 and copies into its
   * own content array.
   */
  byte[] content;
  int off;
  int len;
  private SSLState state;
  private int type;
  private byte[] MAC;
  /**
   * -1 means no padding and no length byte (stream or null cipher); otherwise the count of pad
   * bytes before the one length byte.
   */
  private int padLen;

  // shared buffers for reading/writing, start at 256 bytes and grow on demand
  private byte[] buffer;
  private byte[] outBuf;

  GenericCipher(SSLState state) {
    buffer = new byte[256];
    outBuf = new byte[256];
    content = new byte[256];
    this.state = state;
  }

  /**
   * Checks the validity of <tt>MAC</tt> against a MAC produced from values
   * of other fields, using the current read sequence number of the state.
   * A bad MAC can be a sign of active attack.
   */
  private boolean checkMAC() {
    // Uses the read side and inSeqNum, so type, content, len and MAC must already hold the
    // received record.
    byte[] computed = generateMAC(state.inSeqNum, state.readMACalg,
                                  true,
                                  state.readMACsecret);
    return MessageDigest.isEqual(MAC, computed);
  }

  /**
   * Generates a MAC from the specified parameters and the instance fields.
   * It does not touch the <tt>MAC</tt> field but merely returns it.
   * @param seqNum the sequence number of the state to use
   * @param alg the MAC algorithm number to use
   * @param read true if to use the "read" MACalgs of our state object.
              Uses the "write" MACalgs if this is false.
   * @param secret the MAC secret to use in the MAC computation
   * @returns the MAC represented by the instance fields <tt>type</tt>,
   *          <tt>len</tt>, <tt>content</tt>,
   *          unless alg == 0 in which case it returns the value
   *          null.
   */
  private byte[] generateMAC(long seqNum, int alg, boolean read,
                             byte[] secret) {
    // Algorithm 0 means no MAC; callers treat a null MAC as zero length.
    if (alg == 0) return null;

    long t = 0;
    if (DebugFlag.debug) {
      state.println("Computing MAC of " + len + " bytes...");
      t = System.currentTimeMillis();
    }

    // pick the digests for the requested direction
    MessageDigest outer, inner;
    if (read) {
      // Index [0] is the outer digest and [1] the inner one, for both directions.
      outer = state.readMACalgs[alg][0];
      inner = state.readMACalgs[alg][1];
    } else {
      outer = state.writeMACalgs[alg][0];
      inner = state.writeMACalgs[alg][1];
    }

    // set up keys
    outer.init();
    inner.init();
    // Each digest is keyed with the secret first, then its pad: pad2 for outer, pad1 for inner.
    outer.update(secret);
    outer.update(CipherSpec.pad2[alg]);
    inner.update(secret);
    inner.update(CipherSpec.pad1[alg]);

    // do the real computation
    inner.update(seqNum);
    // After the sequence number, the inner hash takes type byte, 16-bit length and content in this
    // order; the peer must use the same order or every record fails the MAC check.
    inner.update((byte)type);
    inner.update((short)len);
    inner.update(content, off, len);
    inner.computeCurrent(); // generate inner hash
    // The outer hash covers only the inner digest, so the MAC length is the outer digest's size.
    outer.update(inner.digestBits);
    outer.computeCurrent();

    if (DebugFlag.debug) {
      // If under a millisecond passed, secs is 0 and the double division gives Infinity instead of
      // throwing.
      double secs = (System.currentTimeMillis() - t) / 1000.0;  // get seconds from millis
      state.println("MAC of " + len + " bytes: throughput = " +
                     len/secs + " bytes/sec");
    }

    // done
    return outer.digestBits;
  }

  /**
   * Initialize us for writing from an SSLPlaintext.
   */
  void init(int type) {
    // Only the type changes; content, MAC and padLen keep their earlier values.
    this.type = type;
  }

  /**
   * Initialize us for writing from an SSLCompressed.
   */
  void init(int type, byte[] content, int off, int len) {
    this.type = type;
    this.content = content;
    this.off = off;
    this.len = len;
    // The MAC uses the write-side keys and outSeqNum over the compressed content just set.
    this.MAC = generateMAC(state.outSeqNum, state.writeMACalg,
                           false, state.writeMACsecret);
    // if stream cipher we don't need to calculate anything
    if (!(state.writeCipher instanceof StreamCipher)) {
      // get the minimum number of bytes required for padding
      int blockSize = state.writeCipher.blockSize();
      // Pads data plus MAC plus the length byte to a block multiple, e.g. len 10, MAC 20, block 8:
      // 31 % 8 = 7, padLen 1, total 32.
      this.padLen = blockSize - ((len + MAC.length + 1) % blockSize);
      // if minimum number of bytes required for padding would be
      // a whole block of extra bytes then reset to 0
      // otherwise use minimal length
      this.padLen = padLen == blockSize ? 0 : padLen;
      // else we don't  need any padding for stream ciphers so we set
      // it to -1 as a flag that there isn't any padding added
    } else this.padLen = -1;
  }

  /**
   * Reads a block (byte fragment) from <tt>in</tt>, decrypts it,
   * verifies the MAC, and updates this object's state to represent
   * with the validated plaintext of the block.
   *
   * @throws BadMACException if the calculated MAC does not match
   *         the MAC on the block just read from <tt>in</tt>.
   * @throws IOException if the fragment is too long, cannot be decrypted,
   *         or is too short to hold the MAC and padding.
   */
  public void input(InputStream in) throws IOException {
    short fragSize = Utils.inputShort(in);
    // inputShort gives a signed short, so lengths above 32767 arrive negative.
    if (fragSize < 0) throw new IOException("negative fragment length");
    // The limit is 2^14 + 2048 = 18432 bytes.
    if (fragSize > (1 << 14) + 2048) throw new IOException("fragment longer than 2^14+2048 bytes");
    if (fragSize > buffer.length) {
      // grow the buffers to the fragment size, capped at 20480 bytes
      int newSize = fragSize < 20480 ? fragSize : 20480;
      if (fragSize > newSize) throw new IOException("SLLCiphertext.fragment too large.");
      if (DebugFlag.debug) state.println("Allocating new GenericCipher.buffer and outBuf of size " + newSize);
      buffer = new byte[newSize];
      outBuf = new byte[newSize];
    }
    // Plaintext goes straight into outBuf so the rest of the method reads one buffer on both
    // paths.
    if (state.readCipher instanceof NullCipher) {
      Utils.inputByteArray(outBuf, 0, fragSize, in);
      padLen = -1;
    } else {
      Utils.inputByteArray(buffer, 0, fragSize, in);
      long t = 0;
      if (DebugFlag.debug) {
        state.println("Received encrypted: " + Utils.toHexString(buffer,0,fragSize));
        state.println("Decrypting " + fragSize + " bytes...");
        t = System.currentTimeMillis();
      }
      try {
        state.readCipher.decrypt(buffer, 0, fragSize, outBuf, 0);
      } catch (CipherException e) {
        throw new IOException(e.toString());
      }
      if (DebugFlag.debug) {
        double secs = (System.currentTimeMillis() - t) / 1000.0;  // get seconds from millis
        state.println("Finished decrypting " + fragSize + " bytes");
        state.println("Read throughput = " + fragSize/secs + " bytes/sec");
      }

      if(!(state.readCipher instanceof StreamCipher)) {
        if (fragSize < 1) {
          state.socket.sendAlert(2, 47);  // fatal
          state.socket.abort();
          throw new IOException("Invalid encryption block");
        }
        // The last decrypted byte gives the pad length, 0 to 255.
        padLen = outBuf[fragSize-1] & 0xFF;
      } else
        padLen = -1;  // we don't want padding for stream cipher this is just a flag
    }

    // MAC length can be zero
    if (state.readMACalg == 0) MAC = null;
    else if ((MAC == null) || (MAC.length != CipherSpec.hashSize[state.readMACalg])) {
      if (DebugFlag.debug) state.println("Allocating new GenericCipher.MAC of size " + CipherSpec.hashSize[state.readMACalg]);
      MAC = new byte[CipherSpec.hashSize[state.readMACalg]];
    }
    // check that there's the minimum amount of fragment, taking into account MAC/PAD
    int actualLength = (fragSize-(MAC==null?0:MAC.length));  // actual length of the data in the APDU
    if (padLen >= 0) actualLength -= padLen+1;
    if (DebugFlag.debug) state.println( "contentLen = " + actualLength + ", padLen = " + padLen +
                                        ", MAC.length = " + (MAC==null?0:MAC.length) +
                                        ", inLen = " +  fragSize);
    // Checked before copying so arraycopy never gets a negative length.
    if (actualLength < 0) {
      state.socket.sendAlert(2, 47);  // fatal
      state.socket.abort();
      throw new IOException("Invalid encryption block");
    }

    // finally, extract fragment, mac and validate
    // grow the data buffer if necessary, capped at 20480 bytes
    if (actualLength > content.length) {
      int newSize = actualLength < 20480 ? actualLength : 20480;
      if (DebugFlag.debug) state.println("Allocating new GenericCipher.content of size " + newSize);
      content = new byte[newSize];
    }
    off = 0;
    len = actualLength;
    // Content comes first and the MAC follows it directly; the pad bytes are not compared.
    System.arraycopy(outBuf, 0, content, 0, len);
    // The MAC array is reallocated above only when the hash size changes, otherwise reused.
    if (MAC != null) System.arraycopy(outBuf, len, MAC, 0, MAC.length);
    if (!checkMAC()) {
      state.socket.sendAlert(2, 20);  // fatal, bad record MAC
      state.socket.abort();
      throw new BadMACException("Bad MAC on type " + type + ", content " + Utils.toHexString(content,off,len));
    }
  }

  public int length() {
    // 2 is the record length header; padLen + 1 counts the pad bytes plus the length byte.
    return 2 + len + (MAC == null? 0 : MAC.length) + (padLen < 0? 0 : padLen + 1);
  }

  /**
   * Generate MAC (and optionally pad after), encrypts the
   * specified block, and writes it onto <tt>out</tt>,
   * including the one-byte padLen and the header.
   */
  public void output(OutputStream out) throws IOException {
    // fragSize leaves out the 2-byte header written next.
    int fragSize = length() - 2;
    int myLen = len;  // save a copy
    // The length header is written before and outside the encryption.
    Utils.outputShort(fragSize, out);  // output SSL APDU length
    long t = 0;
    if (DebugFlag.debug) {
      state.println("Encrypting " + fragSize + " bytes...");
      t = System.currentTimeMillis();
    }

    if (fragSize > buffer.length) {
      // grow the buffers to the fragment size, but not past MAX FRAGMENT LENGTH + 2048
      int newSize = fragSize < (1 << 14) + 2048 ? fragSize : (1 << 14) + 2048;
      if (fragSize > newSize) throw new IllegalStateException("SLLCiphertext.fragment too large.");
      if (DebugFlag.debug) state.println("Allocating new GenericCipher.buffer and outBuf of size " + newSize);
      buffer = new byte[newSize];
      outBuf = new byte[newSize];
    }

    // write the data
    System.arraycopy(content, off, buffer, 0, len);
    if (MAC != null) {   // write the mac
      // myLen is the next write position in buffer.
      System.arraycopy(MAC, 0, buffer, myLen, MAC.length);
      myLen += MAC.length;
    }

    // write the pad, unless we've the null cipher, which doesn't require padding
    if (padLen >= 0) {
      int i = 0;
      while (i < padLen) {
        buffer[myLen] = (byte)0;  // padding bytes are zero
        i++;
        myLen++;
      }
      // The final byte holds the pad length, matching what input() reads back.
      buffer[myLen] = (byte)padLen;
    }

    if (state.writeCipher instanceof NullCipher) {
      // send it as is on the net
      out.write(buffer, 0, fragSize);
    } else {
      try {
        state.writeCipher.encrypt(buffer, 0, fragSize, outBuf, 0);
      } catch (CipherException e) {
        throw new IOException(e.toString());
      }
      // send it encrypted on the net
      out.write(outBuf, 0, fragSize);
    }
    if (DebugFlag.debug) {
      double secs = (System.currentTimeMillis() - t) / 1000.0;  // get seconds from millis
      state.println("Finished encrypting " + fragSize + " bytes");
      state.println("Write throughput = " + fragSize/secs + " bytes/sec");
    }
  }

}
