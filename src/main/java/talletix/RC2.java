/*
 * Implements a 64-bit block cipher whose key is expanded into 64 sixteen-bit subkeys, with CBC
 * chaining built on the single-block routines. setKey must run before any block call, and
 * setEffectiveKeyLength only affects expansion if it is called before setKey. encryptOp XORs each
 * plaintext block into the chaining array iv, encrypts it with encryptOpECB and keeps the
 * ciphertext as the next chaining value. decryptOp does the reverse through decryptOpECB. Because
 * iv changes after every block, blocks must be processed in order on one instance.
 */
package talletix;

public class RC2
    extends SymmetricCipher
    implements CBC
{
    /**
     * Keeps the array passed to setIV, returned by getIV; while it is null, encryptOp generates a
     * random IV.
     */
    private byte[] iv0;
    /**
     * Working chaining value, a copy of the IV that is overwritten with each ciphertext block.
     */
    byte[] iv;
    int mode;
    private final int blockSize = 8;
    // RC2 "PITABLE" substitution box used by the key expansion
    protected static byte[] sBox = new byte[]
        {
        -39, 120, -7, -60, 25, -35, -75, -19, 40, -23, -3, 121, 74, -96, -40,
        -99, -58, 126, 55, -125, 43, 118, 83, -114, 98, 76, 100, -120, 68,
        -117, -5, -94, 23, -102, 89, -11, -121, -77, 79, 19, 97, 69, 109,
        -115, 9, -127, 125, 50, -67, -113, 64, -21, -122, -73, 123, 11,
        -16, -107, 33, 34, 92, 107, 78, -126, 84, -42, 101, -109, -50, 96,
        -78, 28, 115, 86, -64, 20, -89, -116, -15, -36, 18, 117, -54, 31,
        59, -66, -28, -47, 66, 61, -44, 48, -93, 60, -74, 38, 111, -65, 14,
        -38, 70, 105, 7, 87, 39, -14, 29, -101, -68, -108, 67, 3, -8, 17,
        -57, -10, -112, -17, 62, -25, 6, -61, -43, 47, -56, 102, 30, -41,
        8, -24, -22, -34, -128, 82, -18, -9, -124, -86, 114, -84, 53, 77,
        106, 42, -106, 26, -46, 113, 90, 21, 73, 116, 75, -97, -48, 94, 4,
        24, -92, -20, -62, -32, 65, 110, 15, 81, -53, -52, 36, -111, -81,
        80, -95, -12, 112, 57, -103, 124, 58, -123, 35, -72, -76, 122, -4,
        2, 54, 91, 37, 85, -105, 49, 45, 93, -6, -104, -29, -118, -110, -82,
        5, -33, 41, 16, 103, 108, -70, -55, -45, 0, -26, -49, -31, -98, -88,
        44, 99, 22, 1, 63, 88, -30, -119, -87, 13, 56, 52, 27, -85, 51, -1,
        -80, -69, 72, 12, 95, -71, -79, -51, 46, -59, -13, -37, 71, -27,
        -91, -100, 119, 10, -90, 32, 104, -2, 127, -63, -83
    };
    /**
     * Effective key length in bits: 1 to 1024 when set explicitly, otherwise key byte count times
     * 8, filled in by setKey.
     */
    protected int effectiveKeyLength;
    /**
     * When false, setKey overwrites effectiveKeyLength from the key size; erase clears it so the
     * next key derives it again.
     */
    private boolean effectiveKeyLength_specified = false;
    /**
     * The 64 subkey words built by setKey: mixing rounds read them in order, and mashing rounds
     * index them by a register's low 6 bits.
     */
    protected short[] expKey;

    public String algName()
    {
        return "RC2";
    }

    public int blockSize()
    {
        return blockSize;
    }

    public void decryptOp(byte input[], int inOff, byte output[], int outOff)
        throws CipherException
    {
        // Decrypts the block first, then XORs it with the previous ciphertext; the input block
        // then becomes the chaining value for the next block.
        decryptOpECB(input, inOff, output, outOff);
        for (int k = outOff; k < outOff + 8; k++)
            output[k] = (byte) (output[k] ^ iv[k - outOff]);

        System.arraycopy(input, inOff, iv, 0, 8);
    }

    protected void decryptOpECB(byte input[], int inOff, byte output[], int outOff)
        throws CipherException
    {
        // Each word is little-endian, low byte first: & 0xff stops the low byte sign-extending,
        // and the cast to short drops the high byte's sign bits, so bytes 0x34, 0x12 give 0x1234.
        short r0 = (short) (input[inOff++] & 0xff | input[inOff++] << 8);
        short r1 = (short) (input[inOff++] & 0xff | input[inOff++] << 8);
        short r2 = (short) (input[inOff++] & 0xff | input[inOff++] << 8);
        short r3 = (short) (input[inOff++] & 0xff | input[inOff++] << 8);
        // Walks the subkeys from 63 down to 0, undoing the 16 encryption rounds in reverse; each
        // pass consumes four subkeys.
        for (int keyIndex = 63; keyIndex >= 0;)
        {
            // reverse mashing rounds
            if ((keyIndex == 19) | (keyIndex == 43))
            {
                // Runs before the round is undone: at 43, subkeys 44 to 63 are already undone,
                // which reverses the mash encryption applies at 44. Registers go r3 to r0 because
                // each encrypt step read the register changed just before it.
                r3 -= expKey[r2 & 0x3f];
                r2 -= expKey[r1 & 0x3f];
                r1 -= expKey[r0 & 0x3f];
                r0 -= expKey[r3 & 0x3f];
            }
            // Right rotations by 5, 3, 2 and 1 undo the left rotations, then the same selection
            // terms and subkey the encrypt step added are subtracted, wrapping mod 2^16.
            r3 = (short) (rotrShort(r3, 5) - (r0 & ~r2) - (r1 & r2) - expKey[keyIndex--]);
            r2 = (short) (rotrShort(r2, 3) - (r3 & ~r1) - (r0 & r1) - expKey[keyIndex--]);
            r1 = (short) (rotrShort(r1, 2) - (r2 & ~r0) - (r3 & r0) - expKey[keyIndex--]);
            r0 = (short) (rotrShort(r0, 1) - (r1 & ~r3) - (r2 & r3) - expKey[keyIndex--]);
        }

        // Writes the words back little-endian; the byte cast keeps bits 8 to 15 whatever the sign
        // extension from >>>.
        output[outOff++] = (byte) r0;
        output[outOff++] = (byte) (r0 >>> 8);
        output[outOff++] = (byte) r1;
        output[outOff++] = (byte) (r1 >>> 8);
        output[outOff++] = (byte) r2;
        output[outOff++] = (byte) (r2 >>> 8);
        output[outOff++] = (byte) r3;
        output[outOff++] = (byte) (r3 >>> 8);
    }

    public void encryptOp(byte input[], int inOff, byte output[], int outOff)
        throws CipherException
    {
        // no IV set yet: start the chain with a random one
        if (iv0 == null)
        {
            // The generated IV is kept in iv0, so the caller can read it with getIV to decrypt.
            byte randomIV[] = new byte[8];
            RandomBitsSource.getDefault().randomBytes(randomIV);
            setIV(randomIV);
        }
        // Folds the plaintext into iv in place, so iv itself is the input to the block encryption.
        for (int k = 0; k < 8; k++)
            iv[k] = (byte) (input[inOff + k] ^ iv[k]);

        encryptOpECB(iv, 0, output, outOff);
        // The ciphertext becomes the chaining value for the next block.
        System.arraycopy(output, outOff, iv, 0, 8);
    }

    protected void encryptOpECB(byte input[], int inOff, byte output[], int outOff)
        throws CipherException
    {
        short r0 = (short) (input[inOff++] & 0xff | input[inOff++] << 8);
        short r1 = (short) (input[inOff++] & 0xff | input[inOff++] << 8);
        short r2 = (short) (input[inOff++] & 0xff | input[inOff++] << 8);
        short r3 = (short) (input[inOff++] & 0xff | input[inOff++] << 8);
        for (int keyIndex = 0; keyIndex < 64;)
        {
            // Each register adds itself, bits taken from two others as selected by a third, and
            // the next subkey, then rotates left by 1, 2, 3 or 5. The sum is in int and rotlShort
            // masks it to 16 bits.
            r0 = rotlShort(r0 + (r1 & ~r3) + (r2 & r3) + expKey[keyIndex++], 1);
            r1 = rotlShort(r1 + (r2 & ~r0) + (r3 & r0) + expKey[keyIndex++], 2);
            r2 = rotlShort(r2 + (r3 & ~r1) + (r0 & r1) + expKey[keyIndex++], 3);
            r3 = rotlShort(r3 + (r0 & ~r2) + (r1 & r2) + expKey[keyIndex++], 5);
            // mashing rounds after the 5th and 11th mixing rounds
            if ((keyIndex == 20) | (keyIndex == 44))
            {
                // Each register adds the subkey picked by the low 6 bits of the register updated
                // just before it, so r0 uses this round's r3.
                r0 += expKey[r3 & 0x3f];
                r1 += expKey[r0 & 0x3f];
                r2 += expKey[r1 & 0x3f];
                r3 += expKey[r2 & 0x3f];
            }
        }

        output[outOff++] = (byte) r0;
        output[outOff++] = (byte) (r0 >>> 8);
        output[outOff++] = (byte) r1;
        output[outOff++] = (byte) (r1 >>> 8);
        output[outOff++] = (byte) r2;
        output[outOff++] = (byte) (r2 >>> 8);
        output[outOff++] = (byte) r3;
        output[outOff++] = (byte) (r3 >>> 8);
    }

    public void erase()
    {
        // Only the effective-length settings are reset.
        effectiveKeyLength = 0;
        effectiveKeyLength_specified = false;
    }

    public int getEffectiveKeyLength()
    {
        return effectiveKeyLength;
    }

    public byte[] getIV()
    {
        return iv0;
    }

    private static short rotlShort(int value, int shift)
    {
        // Masking first drops carries from the additions and sign bits from short promotion:
        // 0x8001 rotated by 1 gives 0x10003, cast to 0x0003.
        value &= 65535;
        return (short) (value << shift | value >> 16 - shift);
    }

    private static short rotrShort(int value, int shift)
    {
        value &= 65535;
        // For example, 0x0003 rotated right by 1 gives 0x18001, which the cast reduces to 0x8001.
        return (short) (value >> shift | value << 16 - shift);
    }
    public void setEffectiveKeyLength(int length)
    {
        // Valid range is 1 to 1024 bits, matching the 128-byte expansion buffer.
        if ((length < 1) | (length > 1024))
            throw new IllegalArgumentException();
        else
        {
            effectiveKeyLength = length;
            effectiveKeyLength_specified = true;
            return;
        }
    }

    public void setIV(byte newIV[])
    {
        try
        {
            // iv0 keeps the caller's array as passed, while iv is a copy so chaining never changes
            // the caller's array; a null argument fails at clone and the exception is rethrown
            // unchanged.
            iv0 = newIV;
            iv = (byte[]) newIV.clone();
        } catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    public void setKey(Key key)
    {
        super.setKey(key);
        byte encoded[] = key.getEncoded();
        // Only the first 128 key bytes are used, and an empty key is rejected.
        int keyLength = Math.min(encoded.length, 128);
        if (keyLength < 1)
            throw new IllegalArgumentException("Invalid RC2 key.");
        // The default is the full key size, for example 16 bytes gives 128 bits.
        if (!effectiveKeyLength_specified)
            effectiveKeyLength = keyLength * 8;
        // effective key length in bytes and the mask for its top byte
        int effectiveBytes = (effectiveKeyLength + 7) / 8;
        // Subtraction binds before the shift, so the mask keeps only the effective bits of the top
        // byte: 40 bits gives 5 bytes and mask 255, while 63 bits gives 8 bytes and mask 127.
        int mask = 255 >> (8 * effectiveBytes) - effectiveKeyLength;
        byte expanded[] = new byte[128];
        System.arraycopy(encoded, 0, expanded, 0, keyLength);
        // Addition binds before &, so each new byte is looked up by the previous byte plus the
        // byte keyLength back, mod 256.
        for (int l = keyLength; l < 128; l++)
            expanded[l] = sBox[expanded[l - 1] + expanded[l - keyLength] & 0xff];

        // Masks and substitutes byte 128 minus effectiveBytes, then the backward loop rewrites
        // every lower byte from the byte after it and the byte effectiveBytes ahead; for 40 bits,
        // byte 123 is masked and bytes 122 to 0 are rewritten.
        expanded[128 - effectiveBytes] = sBox[(expanded[128 - effectiveBytes] & mask) & 0xff];
        for (int i1 = 127 - effectiveBytes; i1 >= 0; i1--)
            expanded[i1] = sBox[(expanded[i1 + 1] ^ expanded[i1 + effectiveBytes]) & 0xff];

        expKey = new short[64];
        // Pairs bytes little-endian into words, with & 0xff keeping the low byte from
        // sign-extending over the high one.
        for (int j1 = 0; j1 < 128; j1 += 2)
            expKey[j1 / 2] = (short) (expanded[j1 + 1] << 8 | expanded[j1] & 0xff);

    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable)
        throws T
    {
        // The unchecked cast lets the compiler infer T as RuntimeException at the call site, and
        // the return type lets callers write throw rethrow(...).
        throw (T) throwable;
    }


}
