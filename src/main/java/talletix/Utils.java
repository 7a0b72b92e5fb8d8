package talletix;

import talletix.ASN1.ASN1Integer;
import talletix.ASN1.ASN1Sequence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;

/**
 * Static helpers for big-endian conversions, stream reads that fail on early end, UTF-8, hex and
 * date parsing.
 */
public class Utils {
    /**
     * The SHA (160 bits) (ie - SHA-1) message digest algorithm.
     */
    public static final int SHA_HASH = 1;
    /**
     * The SHA-1 (160 bits) message digest algorithm.
     */
    public static final int SHA1_HASH = SHA_HASH;
    /**
     * The MD2 (128 bits) message digest algorithm
     */
    public static final int MD2_HASH = 2;
    /**
     * The MD5 (128 bits) message digest algorithm
     */
    public static final int MD5_HASH = 5;
    
    /**
     * Identical references, including two nulls, are equal, but a single null is not. The loop
     * stops at the first differing byte.
     */
    public static boolean areEqual(byte[] one, byte[] two) {
        if (one == two)
            return true;

        if (one == null || two == null)
            return false;
            
        if (one.length != two.length)
            return false;

        for (int i = 0, len = one.length; i < len; i++) {
            if (one[i] != two[i])
                return false;
        }
        return true;
    }   

    /**
     * Conversion utility for two bytes to a 16-bit short integer.
     */
    public static short bytesToShort(int firstByte, int secondByte) {
        // The masks drop the sign extension of bytes passed as int. The result is signed, so 0xff,
        // 0xfe gives -2.
        return (short) ((((firstByte) & 0xff) << 8) |
                        (((secondByte) & 0xff)));
    }
    
    /**
     * Conversion utility for a byte array to a short array.
     */
    public static void bytesToShorts(byte[] in, short[] out) {
        int j = 0;
        for (int i = 0; i < out.length; i++) {
            // in must hold at least 2 * out.length bytes.
            out[i] = (short) ((((in[j++]) & 0xff) << 8) |
                              (((in[j++]) & 0xff)));
        } 
    }
    
    /**
     * Conversion utility for four bytes to a 32-bit integer.
     */
    public static int bytesToWord(int firstByte, int secondByte,
                                  int thirdByte, int fourthByte) {
        // The result is a signed int, so a first byte of 0x80 or more gives a negative value.
        return (int) (((((firstByte) & 0xff) << 24) |
                       (((secondByte) & 0xff) << 16) |
                       (((thirdByte) & 0xff) << 8) |
                       (((fourthByte) & 0xff))));
    }

    /**
     * Converts from a byte array to a word array.
     *
     * @param in the input bytes
     * @param inOff the offset into the byte array
     * @param out the ouput array of words
     * @param outOff the offset into the word array
     * @param len the number of words
     */
    public static void bytesToWords(byte[] in, int inOff,
                                    int[] out, int outOff, int len) {
        int j = inOff;
        // in must hold 4 * len bytes starting at inOff.
        for (int i = outOff; i < outOff + len; i++) {
            out[i] = (int) (((in[j++] & 0xff) << 24) |
                            ((in[j++] & 0xff) << 16) |
                            ((in[j++] & 0xff) << 8) |
                            ((in[j++] & 0xff)));
        }
    }

    /**
     * Converts from a byte array to a word array.
     *
     * @param in the input bytes
     * @param out the ouput array of words
     */
    public static void bytesToWords(byte[] in, int[] out) {
        bytesToWords(in, 0, out, 0, out.length);
    }

    /**
     * Conversion utility for an array of characters to an array of bytes
     * interpreting the char as two bytes in "big-endian" order.
     *
     * @param t the char array.
     * @param b the byte array used to store the result.
     */
    public static void charsToBytes(char[] t, byte[] b) {
        int j = 0;
        for (int i = 0; i < t.length; i++) {
            // b must be at least twice the length of t. The high byte is written first.
            b[j++] = (byte) (t[i] >> 8);
            b[j++] = (byte) t[i];
        }
    }

    /**
     * Conversion utility to transform from a hexa decimal string representation to
     * a byte array.
     *
     * @param src the string to convert.
     * @returns the converted array of bytes.
     */
    public static byte[] fromHexString(String src) {
        // An odd trailing character is ignored, and a non-hex pair throws NumberFormatException.
        // "ff" parses to 255, and the byte cast stores it as -1.
        byte[] out = new byte[src.length() / 2];
        for (int i = 0; i < src.length() / 2; i++)
            out[i] = (byte) Integer.parseInt(src.substring(2 * i,
                                                           2 * i + 2),
                                             16);
        return out;
    }

    /**
     * Converts a UTF-8 byte array to a string.
     *
     * @param in the byte array
     * @return the string that corresponds to this byte array in Java encoding
     */
    public static String fromUTF8(byte[] in) {
        // Throws RuntimeException on a truncated sequence, a bad continuation byte, or a lead byte
        // of 0x80..0xbf or 0xf8 and above.
        int i = 0, ch, ch2, ch3, ch4;
        StringBuffer buf = new StringBuffer(in.length);
    
        while (i < in.length) {
            ch = in[i++] & 0xff;
            if (ch < 0x80) {
                // A single byte of UTF-8
                buf.append((char) ch);
                continue;
            } else if ((ch & 0xe0) == 0xc0) {
                // Two bytes of UTF-8
                if (i == in.length)
                    throw new RuntimeException("Illegal UTF encoding");
                ch2 = in[i++] & 0xff;
                if ((ch2 & 0xc0) != 0x80)
                    throw new RuntimeException("Illegal UTF encoding");
                buf.append((char) (((ch & 0x1f) << 6) | (ch2 & 0x3f)));
                continue;
            } else if ((ch & 0xf0) == 0xe0) {
                // Three bytes of UTF-8
                if (i >= in.length - 1)
                    throw new RuntimeException("Illegal UTF encoding");
                ch2 = in[i++] & 0xff;
                ch3 = in[i++] & 0xff;
                if ((ch2 & 0xc0) != 0x80 || (ch3 & 0xc0) != 0x80)
                    throw new RuntimeException("Illegal UTF encoding");
                buf.append((char) (((ch & 0x0f) << 12)
                                   | ((ch2 & 0x3f) << 6)
                                   | (ch3 & 0x3f)));
                continue;
            } else if ((ch & 0xf8) == 0xf0) {
                // Four bytes of UTF-8
                if (i >= in.length - 2)
                    throw new RuntimeException("Illegal UTF encoding");
                ch2 = in[i++] & 0xff;
                ch3 = in[i++] & 0xff;
                ch4 = in[i++] & 0xff;
                if ((ch2 & 0xc0) != 0x80 || (ch3 & 0xc0) != 0x80
                    || (ch4 & 0xc0) != 0x80)
                    throw new RuntimeException("Illegal UTF encoding");
                // Subtracting 0x10000 leaves 20 bits for a surrogate pair. For example, U+1F600
                // gives 0xF600, which becomes 0xD83D followed by 0xDE00.
                ch = (((ch & 0x07) << 18) | ((ch2 & 0x3f) << 12)
                      | ((ch3 & 0x3f) << 6) | (ch4 & 0x3f)) - 0x10000;
                buf.append((char) (0xd800 + (ch >> 10)));
                buf.append((char) (0xdc00 + (ch & 0x03ff)));
                continue;
            } else {
                throw new RuntimeException("Illegal UTF encoding");
            }
        }
        return buf.toString();
    }

    /**
     * Returns the block size in bytes of the specified digest algorithm.
     *
     * @param algorithm the digest algorithm
     * @return the block size of the digest algorithm
     */
    public static int getDigestBlockSize(int algorithm) {
        // Only SHA_HASH and MD5_HASH are handled here. Any other value, MD2_HASH included, throws.
        switch (algorithm) {
        case SHA_HASH:
            return 64;
        case MD5_HASH:
            return 64;
        default:
            throw new RuntimeException("Unsupported digest algorithm.");
        }
    }

    /**
     * Returns the Digest length in bytes for the specified 
     * digest algorithm.
     *
     * @param algorithm One of SHA_HASH, MD5_HASH.
     */
    public static int getDigestLength(int algorithm) {
        switch (algorithm) {
        case SHA_HASH:
            return 20;
        case MD5_HASH:
            return 16;
        default:
            throw new RuntimeException("Unsupported digest algorithm.");
        }
    }

    /**
     * Reads three bytes from a data input stream and returns them
     * interpreted as a single 24 bit unsigned integer stored in network byte
     * order (ie - big endian).
     */
    public static int input24bit(InputStream in) throws IOException {
        int byte1 = in.read();
        int byte2 = in.read();
        int byte3 = in.read();
        
        if (byte1 == -1 || byte2 == -1 || byte3 == -1)
            throw new IOException("End of input");
        
        // A zero top byte keeps the result within 0..16777215, so it is never negative.
        return Utils.bytesToWord(0, byte1, byte2, byte3);
    }

    /**
     * Reads data from an unbuffered input stream, interprets it as a bignum.
     *
     * @param length the length in bytes of the bignum
     * @param in the input stream
     */
    public static BigInteger inputBignum(int length, InputStream in)
        throws IOException {
        byte[] byteArray = new byte[length];
        inputByteArray(byteArray, in);
        BigInteger bn = BigInteger.valueOf(0L);
        try {
            // Signum 1 reads the bytes as an unsigned magnitude, and a zero length gives zero.
            bn = new BigInteger(1, byteArray);
        } catch (NumberFormatException e) {
            throw new IOException(e.toString());
        }
        return bn;
    }

    /**
     * This is a helper method for reading a single byte from an unbuffered
     * input stream.
     *
     * @param in the input stream
     * @return the read byte
     */
    public static byte inputByte(InputStream in) throws IOException {
        int b;

        // The -1 test must come before the narrowing cast, because after the cast a 0xff byte
        // would also be -1.
        if ((b = in.read()) == -1)
            throw new IOException("End of input");
        return (byte) b;
    }

    /**
     * Helper method for defensive reading from an unbuffered input stream.
     *
     * @param foobar the array to read
     * @param off the offset into the array at which to start storing
     * @param length the number of bytes to read
     * @param in the input stream
     */
    public static void inputByteArray(byte[] foobar, int off, int length,
                                      InputStream in) throws IOException {
        // Make sure we read what we expect
        int nread;
        int end = off + length;
        // Loops because read may return fewer bytes than asked. On end of input it throws, leaving
        // any bytes already read in foobar.
        while (off < end) {
            nread = in.read(foobar, off, end - off);
            if (nread == -1)
                throw new IOException("End of input");
            off += nread;
        }        
    }

    /**
     * Helper method for defensive reading from an unbuffered input stream.
     *
     * @param foobar the array to read
     * @param in the input stream
     * @return the read byte array
     * @see java.io.InputStream#read
     */
    public static byte[] inputByteArray(byte[] foobar, InputStream in)
        throws IOException {
        inputByteArray(foobar, 0, foobar.length, in);
        return foobar;
    }

    /**
     * Reads the requested number of bytes from an unbuffered input stream.
     *
     * @param in the input stream
     * @param length the number of bytes to read
     * @return the read fully read byte array
     */
    public static byte[] inputBytes(InputStream in, int length)
        throws IOException {
        return inputByteArray(new byte[length], in);
    }

    /**
     * Input a DSA private key in ASN.1 encoding.
     *
     * @param file the file to read ASN.1 encoded DSA private key
     * @return the read DSA private key
     * @throws IOException
     */
    public static PrivateKey inputDSAPrivateKey(File file) throws IOException {
        return new DSAPrivateKey(file);
    }    
    
    /**
     * Input a DSA private key in ASN.1 encoding.
     *
     * @param in the input stream containing the ASN.1 encoded DSA private key
     * @return the read DSA private key
     * @throws IOException
     */
    public static PrivateKey inputDSAPrivateKey(InputStream in) 
        throws IOException {
        return new DSAPrivateKey(in);
    }    

    /**
     * Input a private key in ASN.1 encoding.
     *
     * @param seq the parsed ASN.1 sequence
     * @return the read RSA or DSA private key
     * @throws IOException
     */
    public static PrivateKey inputPrivateKey(ASN1Sequence seq)
        throws IOException {
        // An ASN1Integer at index 1 selects RSA, anything else DSA. The sequence is re-encoded
        // with toBytes and parsed again by the key constructor.
        if (seq.elementAt(1) instanceof ASN1Integer)
            return new RSAPrivateKey(new ByteArrayInputStream(toBytes(seq)));
        else
            return inputDSAPrivateKey(new ByteArrayInputStream(toBytes(seq)));
    }

    /**
     * Input a private key in ASN.1 encoding.
     *
     * @param in the input stream containing the ASN.1 encoded private key
     * @return the read RSA or DSA private key
     * @throws IOException
     */
    public static PrivateKey inputPrivateKey(InputStream in) throws IOException {
        return inputPrivateKey(new ASN1Sequence(in));
    }    
    
    /**
     * Conversion utility for reading two bytes from an unbuffered input
     * stream and converting them to a 16-bit short integer.
     */
    public static short inputShort(InputStream in) throws IOException {
        int byte1 = in.read();
        int byte2 = in.read();
        if (byte1 == -1 || byte2 == -1)
            throw new IOException("End of input");
        // The result is signed, so values of 0x8000 and above come back negative.
        return Utils.bytesToShort(byte1, byte2);
    }

    /**
     * Reads four bytes from an unbuffered input stream and returns them
     * interpreted as a single 32 bit unsigned integer stored in network byte
     * order (ie - big endian).
     */
    public static int inputWord(InputStream in) throws IOException {
        int byte1 = in.read();
        int byte2 = in.read();
        int byte3 = in.read();
        int byte4 = in.read();
        
        if (byte1 == -1 || byte2 == -1 || byte3 == -1 || byte4 == -1)
            throw new IOException("End of input");
        
        // Despite being called unsigned, values of 2^31 and above come back as negative ints.
        return Utils.bytesToWord(byte1, byte2, byte3, byte4);
    }

    /**
     * Returns the number of bytes needed to store the specified number.
     *
     * @param bignum the number to query length of
     * @return the length in bytes of the specified number
     */
    public static int length(BigInteger bignum) {
        int bits = bignum.bitLength();
        // Zero still needs one byte. bitLength excludes the sign bit, so 255 gives 8 bits and 1
        // byte, and 256 gives 9 bits and 2 bytes.
        return ((bits == 0) ? 1 : ((bits - 1) / 8) + 1);
    }

    /**
     * Conversion utility for a 64 bit long integer to an array of bytes in
     * "big-endian" order.
     */
    public static byte[] longToBytes(long l) {
        byte[] byteArray = new byte[8];
        byteArray[0] = (byte) (l >> 56);
        byteArray[1] = (byte) (l >> 48);
        byteArray[2] = (byte) (l >> 40);
        byteArray[3] = (byte) (l >> 32);
        byteArray[4] = (byte) (l >> 24);
        byteArray[5] = (byte) (l >> 16);
        byteArray[6] = (byte) (l >> 8);
        byteArray[7] = (byte) l;
        return byteArray;
    }
    
    /**
     * Conversion utility for an array of long to a byte array
     * using big-endian conventions.
     */
    public static void longsToBytes(long[] ten, byte[] out) {
        int j = 0;
        for (int i = 0; i < ten.length; i++) {
            out[j++] = (byte) (ten[i] >> 56);
            out[j++] = (byte) (ten[i] >> 48);
            out[j++] = (byte) (ten[i] >> 40);
            out[j++] = (byte) (ten[i] >> 32);
            out[j++] = (byte) (ten[i] >> 24);
            out[j++] = (byte) (ten[i] >> 16);
            out[j++] = (byte) (ten[i] >> 8);
            out[j++] = (byte) ten[i];
        }
    }

    /**
     * Outputs an integer to the specified output stream.
     */
    public static void output(int out, OutputStream stream)
        throws IOException {
        Utils.outputWord(out, stream);
    }

    /**
     * Outputs a long to the specified output stream.
     */
    public static void output(long out, OutputStream stream)
        throws IOException {
        Utils.outputLong(out, stream);
    }
    
    /**
     * Outputs a big number to a stream using a minimum number of bytes.
     */
    public static void output(BigInteger out, OutputStream stream)
        throws IOException {
        Utils.outputBignum(out, stream);
    }
    
    /**
     * Outputs a short to the specified output stream.
     */
    public static void output(short out, OutputStream stream)
        throws IOException {
        Utils.outputShort(out, stream);
    }
    
    /**
     * Outputs the lower three bytes of the specified integer to a stream
     * using network byte order conventions (ie - big-endian).
     */
    public static void output24bit(int out, OutputStream stream)
        throws IOException {
        stream.write((byte) (out >> 16));
        stream.write((byte) (out >> 8));
        stream.write((byte) out);
    }

    /**
     * Outputs a big number to a stream using a minimum number of bytes.
     */
    public static void outputBignum(BigInteger out, OutputStream stream) 
        throws IOException {
        // Writes the minimal unsigned bytes with no length prefix, so a reader must know the
        // length, as inputBignum requires.
        stream.write(Utils.toByteArray(out));
    }
    
    /**
     * Outputs a 64 bit long integer to the specified output stream using
     * big-endian conventions.
     */
    public static void outputLong(long out, OutputStream stream)
        throws IOException {
        stream.write((byte) (out >> 56));
        stream.write((byte) (out >> 48));
        stream.write((byte) (out >> 40));
        stream.write((byte) (out >> 32));
        stream.write((byte) (out >> 24));
        stream.write((byte) (out >> 16));
        stream.write((byte) (out >> 8));
        stream.write((byte) out);
    }
    
    /**
     * Outputs the lower two bytes of the specified integer to a stream
     * using network byte order conventions (ie - big-endian).
     */
    public static void outputShort(int out, OutputStream stream)
        throws IOException {
        stream.write((byte) (out >> 8));
        stream.write((byte) out);
    }

    /**
     * Writes an integer to an output stream in network byte order
     * (ie - big-endian).
     */
    public static void outputWord(int out, OutputStream stream)
        throws IOException {
        stream.write((byte) (out >> 24));
        stream.write((byte) (out >> 16));
        stream.write((byte) (out >> 8));
        stream.write((byte) out);
    }

    /**
     * Parse date.
     */
    public static Date parseDate(String s) {
        if (s == null)
            return null;

        // off starts at -2 so that each "off += 2" before a field lands on that field, the first
        // at 0.
        int off = -2;
        int century = 0;
        int year = 0;

        // A zone marker at index 14 means a four-digit year (yyyyMMddHHmm...). Otherwise a
        // two-digit year form yyMMddHHmm[ss] is assumed.
        if ((s.indexOf('Z') == 14)
            || (s.indexOf('+') == 14)
            || (s.indexOf('-') == 14)) {
            off += 2;
            century = 100 * parseDateInt(s, off);
            off += 2;
            year += parseDateInt(s, off);
        } else {
            off += 2;
            year = 1900 + parseDateInt(s, off);
            // Two-digit years 70..99 map to 1970..1999, and 00..69 to 2000..2069.
            if (year < 1970)
                year += 100;
        }
        off += 2;
        int month = parseDateInt(s, off);
        off += 2;
        int day = parseDateInt(s, off);
        off += 2;
        int hour = parseDateInt(s, off);
        off += 2;
        int minute = parseDateInt(s, off);

        int sec = 0;

        // Seconds are optional. They are read only when the character after the minutes is a
        // digit.
        if ((s.charAt(off + 2) >= '0')
            && (s.charAt(off + 2) <= '9')) {
            off += 2;
            sec = parseDateInt(s, off);
        }
        off += 2;

        int offset = 0;

        // off now points at the zone character. 'Z' means UTC. Otherwise the following hhmm
        // becomes milliseconds, for example +0130 gives 90 minutes, or 5400000.
        if (s.charAt(off) != 'Z')
        {
            int o = parseDateInt(s, off + 1);
            o *= 60;
            o += parseDateInt(s, off + 3);
            o *= 60;
            o *= 1000;
            offset = (s.charAt(off) == '-') ? -o : o;
        }

        Calendar calendar = Calendar
            .getInstance(new SimpleTimeZone(offset, ""));
        // Calendar months are 0-based.
        calendar.set(century + year, month - 1, day, hour, minute, sec);
        return calendar.getTime();
    }

    private static int parseDateInt(String s, int i) {
        // Digits are not checked, so a non-digit yields an arbitrary value. A string that is too
        // short throws StringIndexOutOfBoundsException.
        return 10 * (s.charAt(i) - '0') + s.charAt(i + 1) - '0';
    }
    
    /**
     * Helper method for rotating a 32-bit word left.
     */
    public static int rotl(int word, int bits) {
        // Java takes int shift distances mod 32, so bits of 0 or 32 return word unchanged.
        return (int) ((word << bits) | (word >>> (32 - bits)));
    }

    /**
     * Helper method for rotating a 32-bit word right.
     */
    public static int rotr(int word, int bits) {
        return (int) ((word >>> bits) | (word << (32 - bits)));
    }

    /**
     * Sets all the elements of the specified array to the specified value.
     */
    public static void setArray(byte[] array, byte value) {
        if (array == null)
            return;
        for (int i = 0; i < array.length; i++)
            array[i] = value;
    }
    
    /**
     * Sets the range [off, off + len) of the specified array to the specified
     * value.
     */
    public static void setArray(byte[] array, int off, int len, byte value) {
        if (array == null)
            return;
        // No range checks beyond those of the array itself.
        for (int i = off; i < off + len; i++)
            array[i] = value;
    }

    /**
     * Sets all elements of the specified array to the specified value.
     */
    public static void setArray(int[] array, int value) {
        if (array == null)
            return;
        for (int i = 0; i < array.length; i++)
            array[i] = value;
    }

    /**
     * Conversion utility for 16 bit short integer to an array of bytes in
     * "big-endian" order.
     */
    public static byte[] shortToBytes(short l) {
        byte[] byteArray = new byte[2];
        byteArray[0] = (byte) (l >> 8);
        byteArray[1] = (byte) l;
        return byteArray;
    }
    
    /**
     * Conversion utility for an array of short to a byte array using
     * big-endian conventions.
     */
    public static void shortsToBytes(short[] ten, byte[] out) {
        int j = 0;
        for (int i = 0; i < ten.length; i++) {
            out[j++] = (byte) (ten[i] >> 8);
            out[j++] = (byte) ten[i];
        }
    }

    /**
     * Converts big number to byte array.
     */
    public static byte[] toByteArray(BigInteger bignum) {
        byte[] byteArray = bignum.toByteArray();
        
        // BigInteger.toByteArray prepends a zero sign byte when the top bit is set, and dropping
        // it gives the unsigned magnitude. For example, 128 gives {0x00, 0x80}, which becomes
        // {0x80}. Zero stays {0x00}, and negative values keep their two's complement form.
        if ((byteArray[0] == 0) && (byteArray.length != 1)) {
            byte[] tmp = new byte[byteArray.length - 1];
            System.arraycopy(byteArray, 1, tmp, 0, tmp.length);
            byteArray = tmp;
        }
        return byteArray;
    }

    /**
     * Sets the byte array to the data of the <code>BigInteger</code> argument.
     * <p>If the <code>data</code> is larger than the destination byte array,
     * an <code>ArithmeticException</code> is thrown; otherwise, the data is 
     * copied into the destination byte array aligned to the most significant 
     * bit.</p>
     * 
     * @exception <code>ArithmeticException</code> if the data does not fit in
     * the destination byte array.
     */
    public static void toByteArray(BigInteger data, byte[] out, int off,
                                   int len) throws ArithmeticException {
        byte[] temp = toByteArray(data);
        if (temp.length > len)
            throw new ArithmeticException("The argument is too big to fit in "
                                          + "the destination buffer");
        // Zeroing the whole range first leaves the padding bytes zero. The value is right-aligned,
        // so 0x0102 with len 4 gives 00 00 01 02.
        setArray(out, off, len, (byte) 0x00);
        System.arraycopy(temp, 0, out, off + (len - temp.length), temp.length);
    }

    /**
     * Writes a streamable object to an internal buffer. If an
     * <code>IOError</code> occurs, an internal inconsistent state must have
     * been attained (since nothing should fail with a memory based stream).
     */
    public static byte[] toBytes(Streamable s) {
        byte[] b;
        try {
            b = toBytesUnsafe(s);
        } catch (IOException e) {
            // Writing to a ByteArrayOutputStream declares no IOException, so any IOException comes
            // from s.output and is rethrown unchecked.
            throw new IllegalStateException(e.toString());
        }
        return b;
    }
    
    /**
     * Writes a streamable object to a byte array.
     */
     public static byte[] toBytesUnsafe(Streamable s) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        s.output(out);
        return out.toByteArray();
    }
    
    /**
     * Conversion utility for converting a byte array into a hexa decimal
     * string representation of the byte array in ascii.
     *
     * @param src the byte array to convert.
     * @return the converted string.
     */
    public static String toHexString(byte[] src) {
        // A null array gives an empty string.
        if (src == null)
            return "";
        return toHexString(src, 0, src.length);
    }

    /**
     * Conversion utility for converting a byte array into a hexa decimal
     * string representation of the byte array in ascii.
     *
     * @param bytes the byte array to convert.
     * @param offset the offset of the first byte to convert.
     * @param count the number of bytes to convert.
     * @return the converted string.
     */
    public static String toHexString(byte[] bytes, int offset, int count) {
        String digits = "0123456789abcdef";
        StringBuffer sb = new StringBuffer();
        for (int i = offset; i < offset + count; i++) {
            // High nibble first. The 0xff mask keeps a negative byte from giving a negative index.
            sb.append(digits.charAt((bytes[i] & 0xff) >> 4));
            sb.append(digits.charAt(bytes[i] & 0x0f));
        }
        return sb.toString();
    }

    /**
     * Converts a string to a byte array in UTF-8 encoding
     *
     * @param s the input string.
     * @return the byte array that represents s in UTF-8 encoding
     */
    public static byte[] toUTF8(String s) {
        ByteArrayOutputStream out
            = new ByteArrayOutputStream(s.length() * 2);
        int ch;
        
        for (int i = 0; i < s.length(); i++) {
            ch = s.charAt(i);
            if (ch < 0x80) {
                // One byte encoding
                out.write((byte) ch);
            } else if (ch < 0x800) {
                // Two bytes encoding
                out.write(0xc0 | (ch >> 6));
                out.write(0x80 | (ch & 0x3f));
            } else if (((ch >= 0xd800) && (ch < 0xdc00))
                       && (i != s.length() - 1)
                       && ((s.charAt(i + 1) >= 0xdc00)
                           && (s.charAt(i + 1) < 0xe000))) {
                // Four byte encoding
                ch = ((ch - 0xd800) << 10) + (s.charAt(i+1)-0xdc00) + 0x10000;
                // the low surrogate is consumed by this code point
                i++;
                // A high surrogate directly followed by a low surrogate was combined into one code
                // point, for example D83D DE00 giving 0x1F600. An unpaired surrogate falls to the
                // three-byte branch and is encoded as it is.
                out.write(0xf0 | (ch >> 18));
                out.write(0x80 | ((ch >> 12) & 0x3f));
                out.write(0x80 | ((ch >> 6) & 0x3f));
                out.write(0x80 | (ch & 0x3f));
            } else { // 0x800 <= ch <=0xd7ff or 0xe000 <= ch
                // Three byte encoding
                out.write(0xe0 | (ch >> 12));
                out.write(0x80 | ((ch >> 6) & 0x3f));
                out.write(0x80 | (ch & 0x3f));
            }
        }
        return out.toByteArray();        
    }

    /**
     * Converts a string into a byte array containing the unicode
     * representation of it's characters.
     *
     * @param in the string to convert
     * @return the converted byte array
     */
    public static byte[] unicodeToBytes(String in) {
        char[] temp = new char[in.length()];
        // Two bytes per char, high byte first, with no byte order mark.
        byte[] b = new byte[temp.length << 1];
        
        in.getChars(0, temp.length, temp, 0);
        charsToBytes(temp, b);
        return b;
    }

    /**
     * Conversion utility for a 32-bit integer to four bytes in
     * "big-endian" order.
     */
    public static byte[] wordToBytes(int w) {
        byte[] ret = new byte[4];
        ret[0] = (byte) (w >> 24);
        ret[1] = (byte) (w >> 16);
        ret[2] = (byte) (w >> 8);
        ret[3] = (byte) w;
        return ret;
    }

    /**
     * Conversion utility for an array of 32-bit integers to an array of bytes in
     * network byte order.
     *
     * @param in the array of 32-bit integers.
     * @param b the byte array used to store the result.
     */
    public static void wordsToBytes(int[] in, byte[] b) {
        int j = 0;
        for (int i = 0; i < in.length; i++) {
            // b must hold at least 4 * in.length bytes.
            b[j++] = (byte) (in[i] >> 24);
            b[j++] = (byte) (in[i] >> 16);
            b[j++] = (byte) (in[i] >> 8);
            b[j++] = (byte) in[i];
        }
    }
}
