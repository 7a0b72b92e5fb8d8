/*
 * Encrypts and decrypts 8-byte blocks with DES. setKey builds two key schedules, the second
 * holding the same round keys in reverse order, so encryptOpECB and decryptOpECB share
 * ProcessBlock. The S-boxes and the P permutation are folded once into the SP lookup table. For
 * CBC, encryptOp and decryptOp chain blocks through the iv field. setKey must come before any
 * block operation, because it allocates the key schedules and the halves scratch array.
 */
package talletix;

/**
 * The DES symmetric cipher (FIPS 46-3), in ECB (mode 0) or CBC (mode 1). In CBC mode the chain
 * value carries over from block to block and from call to call; setIV starts a new chain.
 */
public class DES
    extends SymmetricCipher
    implements CBC
{
    /**
     * Each entry is a bit index from 0 to 63 into the 8-byte key, counted from the top bit of byte
     * 0; 56 entries select the key bits.
     */
    private static final int[] PC1 = {
        56, 48, 40, 32, 24, 16, 8, 0, 57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 42, 34, 26,
        18, 10, 2, 59, 51, 43, 35, 62, 54, 46, 38, 30, 22, 14, 6, 61, 53, 45, 37, 29, 21,
        13, 5, 60, 52, 44, 36, 28, 20, 12, 4, 27, 19, 11, 3 };
    /**
     * Cumulative left rotation of each 28-bit key half for each of the 16 rounds.
     */
    private static final int[] ROTATIONS = { 1, 2, 4, 6, 8, 10, 12, 14, 15, 17, 19, 21, 23, 25, 27, 28 };
    /**
     * 48 indexes into the rotated 56 bits: the first 24 fill a round's first key word and the last
     * 24 fill its second.
     */
    private static final int[] PC2 = {
        13, 16, 10, 23, 0, 4, 2, 27, 14, 5, 20, 9, 22, 18, 11, 3, 25, 7, 15, 6, 26, 19, 12, 1,
        40, 51, 30, 36, 46, 54, 29, 39, 50, 44, 32, 47, 43, 48, 38, 55, 33, 52, 45, 41, 49, 35, 28, 31 };
    /**
     * Entries are 1-based bit positions counted from the top of a 32-bit word.
     */
    private static final int[] P = {
        16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10,
        2, 8, 24, 14, 32, 27, 3, 9, 19, 13, 30, 6, 22, 11, 4, 25 };
    /**
     * Eight strings, each with 64 space-separated numbers laid out as 4 rows of 16.
     */
    private static final String[] S_BOXES = {
        "14 4 13 1 2 15 11 8 3 10 6 12 5 9 0 7 0 15 7 4 14 2 13 1 10 6 12 11 9 5 3 8 "
            + "4 1 14 8 13 6 2 11 15 12 9 7 3 10 5 0 15 12 8 2 4 9 1 7 5 11 3 14 10 0 6 13",
        "15 1 8 14 6 11 3 4 9 7 2 13 12 0 5 10 3 13 4 7 15 2 8 14 12 0 1 10 6 9 11 5 "
            + "0 14 7 11 10 4 13 1 5 8 12 6 9 3 2 15 13 8 10 1 3 15 4 2 11 6 7 12 0 5 14 9",
        "10 0 9 14 6 3 15 5 1 13 12 7 11 4 2 8 13 7 0 9 3 4 6 10 2 8 5 14 12 11 15 1 "
            + "13 6 4 9 8 15 3 0 11 1 2 12 5 10 14 7 1 10 13 0 6 9 8 7 4 15 14 3 11 5 2 12",
        "7 13 14 3 0 6 9 10 1 2 8 5 11 12 4 15 13 8 11 5 6 15 0 3 4 7 2 12 1 10 14 9 "
            + "10 6 9 0 12 11 7 13 15 1 3 14 5 2 8 4 3 15 0 6 10 1 13 8 9 4 5 11 12 7 2 14",
        "2 12 4 1 7 10 11 6 8 5 3 15 13 0 14 9 14 11 2 12 4 7 13 1 5 0 15 10 3 9 8 6 "
            + "4 2 1 11 10 13 7 8 15 9 12 5 6 3 0 14 11 8 12 7 1 14 2 13 6 15 0 9 10 4 5 3",
        "12 1 10 15 9 2 6 8 0 13 3 4 14 7 5 11 10 15 4 2 7 12 9 5 6 1 13 14 0 11 3 8 "
            + "9 14 15 5 2 8 12 3 7 0 4 10 1 13 11 6 4 3 2 12 9 5 15 10 11 14 1 7 6 0 8 13",
        "4 11 2 14 15 0 8 13 3 12 9 7 5 10 6 1 13 0 11 7 4 9 1 10 14 3 5 12 2 15 8 6 "
            + "1 4 11 13 12 3 7 14 10 15 6 8 0 5 9 2 6 11 13 8 1 4 10 7 9 5 0 15 14 2 3 12",
        "13 2 8 4 6 15 11 1 10 9 3 14 5 0 12 7 1 15 13 8 10 3 7 4 12 5 6 11 0 14 9 2 "
            + "7 11 4 1 9 12 14 2 0 6 10 13 15 3 5 8 2 1 14 7 4 10 8 13 15 12 9 0 3 5 6 11" };

    /**
     * SP[n][v]: S-box n+1 applied to the 6-bit value v, its 4 bits put through the P permutation,
     * and the result rotated left by one bit, as the round function below works on rotated
     * halves.
     */
    private static final int[][] SP = new int[8][64];

    static {
        for (int n = 0; n < 8; n++) {
            // The strings are split into 64 values and read through row * 16 + column.
            String[] values = S_BOXES[n].split(" ");
            for (int v = 0; v < 64; v++) {
                // The row comes from the outer bits 5 and 0 and the column from the middle four;
                // e.g. v = 33 (100001) gives row 3 and column 0, index 48.
                int row = ((v >> 4) & 2) | (v & 1);
                int column = (v >> 1) & 15;
                // The 4-bit output goes into nibble n of the word, with n = 0 being the top
                // nibble.
                int s = Integer.parseInt(values[row * 16 + column]) << (28 - 4 * n);
                int p = 0;
                for (int i = 0; i < 32; i++) {
                    // Output bit i, counted from the top, takes input bit P[i] from the top, which
                    // is bit 32 - P[i] counted from the low end.
                    if ((s & (1 << (32 - P[i]))) != 0) {
                        p |= 1 << (31 - i);
                    }
                }
                SP[n][v] = (p << 1) | (p >>> 31);
            }
        }
    }

    /**
     * Only 0 selects ECB; every other value runs the CBC path.
     */
    private final int mode;
    /**
     * Chain value: the IV, then each previous ciphertext block.
     */
    private byte[] iv;
    private int[] encryptKeys;
    private int[] decryptKeys;
    /**
     * Scratch for the two 32-bit halves, shared by every block this object processes.
     */
    private int[] halves;

    /**
     * @param mode 0 for ECB, 1 for CBC
     */
    public DES(int mode)
    {
        this.mode = mode;
    }

    public String algName()
    {
        return "DES";
    }

    public int blockSize()
    {
        return 8;
    }

    public void setIV(byte[] IV)
    {
        // Cloned, so later changes to the caller's array do not alter the chain.
        iv = (byte[]) IV.clone();
    }

    /**
     * Keys the cipher with the first 8 bytes of the key; a longer (DES/EDE) key is accepted.
     */
    public void setKey(Key key)
    {
        super.setKey(key);
        byte[] key8 = new byte[8];
        // Only the first 8 bytes are used; the key must have at least that many.
        System.arraycopy(key.getEncoded(), 0, key8, 0, 8);
        encryptKeys = new int[32];
        decryptKeys = new int[32];
        initKey(key8, encryptKeys, 0);
        initKey(key8, decryptKeys, 1);
        // The temporary key copy is zeroed once both schedules are built.
        Utils.setArray(key8, (byte) 0);
        halves = new int[2];
    }

    public void encryptOp(byte[] in, int inOff, byte[] out, int outOff)
        throws CipherException
    {
        if (mode == 0) {
            encryptOpECB(in, inOff, out, outOff);
            return;
        }
        // CBC encryption with no IV set draws a random one and chains from it.
        if (iv == null) {
            byte[] randomIV = new byte[8];
            RandomBitsSource.getDefault().randomBytes(randomIV);
            setIV(randomIV);
        }
        byte[] block = new byte[8];
        for (int k = 0; k < 8; k++) {
            // Plaintext is XORed with the chain value before encryption.
            block[k] = (byte) (in[inOff + k] ^ iv[k]);
        }
        encryptOpECB(block, 0, out, outOff);
        // The new ciphertext becomes the chain value for the next block.
        System.arraycopy(out, outOff, iv, 0, 8);
    }

    public void decryptOp(byte[] in, int inOff, byte[] out, int outOff)
        throws CipherException
    {
        if (mode == 0) {
            decryptOpECB(in, inOff, out, outOff);
            return;
        }
        if (iv == null) {
            throw new CipherException("No IV set for CBC decryption");
        }
        byte[] cipherText = new byte[8];
        // The ciphertext is saved first because in and out may be the same array, and decryption
        // would overwrite the chain value the next block needs.
        System.arraycopy(in, inOff, cipherText, 0, 8);
        decryptOpECB(in, inOff, out, outOff);
        for (int k = 0; k < 8; k++) {
            out[outOff + k] ^= iv[k];
        }
        iv = cipherText;
    }

    void encryptOpECB(byte[] in, int inOff, byte[] out, int outOff)
        throws CipherException
    {
        ProcessBlock(in, inOff, out, outOff, encryptKeys, halves);
    }

    void decryptOpECB(byte[] in, int inOff, byte[] out, int outOff)
        throws CipherException
    {
        ProcessBlock(in, inOff, out, outOff, decryptKeys, halves);
    }

    /**
     * Builds the 16 round keys, two words each, from an 8-byte key; decrypt 1 stores them in
     * reverse round order.
     */
    protected void initKey(byte[] key8, int[] keys32, int decrypt)
    {
        boolean[] pc1 = new boolean[56];
        boolean[] rotated = new boolean[56];
        for (int j = 0; j < 56; j++) {
            // Key bit PC1[j] is byte PC1[j] / 8, tested at bit PC1[j] % 8 from the top.
            pc1[j] = (key8[PC1[j] >>> 3] & (0x80 >>> (PC1[j] & 7))) != 0;
        }
        for (int i = 0; i < 16; i++) {
            // Round i is stored at 2i for encryption and at 2(15 - i) for decryption, so
            // decryption runs the same loop with the keys reversed.
            int m = (decrypt == 0 ? i : 15 - i) << 1;
            keys32[m] = 0;
            keys32[m + 1] = 0;
            for (int j = 0; j < 56; j++) {
                int l = j + ROTATIONS[i];
                // Each 28-bit half rotates within itself: round 0, j = 27 reads l = 28, which
                // wraps to 0; j = 55 reads 56, which wraps to 28.
                rotated[j] = pc1[(j < 28) ? (l < 28 ? l : l - 28) : (l < 56 ? l : l - 28)];
            }
            for (int j = 0; j < 24; j++) {
                if (rotated[PC2[j]]) {
                    // Bit j of the 24-bit word, counted from the top at 0x800000.
                    keys32[m] |= 0x800000 >>> j;
                }
                if (rotated[PC2[j + 24]]) {
                    keys32[m + 1] |= 0x800000 >>> j;
                }
            }
        }
        // Regroup each round key into the 6-bit fields the round function picks out.
        for (int i = 0; i < 32; i += 2) {
            int k1 = keys32[i];
            int k2 = keys32[i + 1];
            // The first word gets the first and third 6-bit groups of both words, each in the low
            // six bits of a byte, for S-boxes 1, 3, 5 and 7.
            keys32[i] = ((k1 & 0x00fc0000) << 6) | ((k1 & 0x00000fc0) << 10)
                | ((k2 & 0x00fc0000) >>> 10) | ((k2 & 0x00000fc0) >>> 6);
            // The second word gets the second and fourth groups in the same layout, for S-boxes 2,
            // 4, 6 and 8.
            keys32[i + 1] = ((k1 & 0x0003f000) << 12) | ((k1 & 0x0000003f) << 16)
                | ((k2 & 0x0003f000) >>> 4) | (k2 & 0x0000003f);
        }
    }

    /**
     * Encrypts or decrypts one 8-byte block with the given round keys; halves holds the two
     * 32-bit halves while it works.
     */
    protected void ProcessBlock(byte[] in, int inOff, byte[] out, int outOff, int[] keys32, int[] halves2)
    {
        // The block is read big-endian into two 32-bit halves.
        int left = ((in[inOff] & 0xff) << 24) | ((in[inOff + 1] & 0xff) << 16)
            | ((in[inOff + 2] & 0xff) << 8) | (in[inOff + 3] & 0xff);
        int right = ((in[inOff + 4] & 0xff) << 24) | ((in[inOff + 5] & 0xff) << 16)
            | ((in[inOff + 6] & 0xff) << 8) | (in[inOff + 7] & 0xff);
        int work;
        // Initial permutation
        work = ((left >>> 4) ^ right) & 0x0f0f0f0f; right ^= work; left ^= work << 4;
        work = ((left >>> 16) ^ right) & 0x0000ffff; right ^= work; left ^= work << 16;
        work = ((right >>> 2) ^ left) & 0x33333333; left ^= work; right ^= work << 2;
        work = ((right >>> 8) ^ left) & 0x00ff00ff; left ^= work; right ^= work << 8;
        // The right half is rotated left one bit to match the rotated layout of the SP entries.
        right = (right << 1) | (right >>> 31);
        work = (left ^ right) & 0xaaaaaaaa; left ^= work; right ^= work;
        left = (left << 1) | (left >>> 31);
        // The halves stay in the array across rounds.
        halves2[0] = left;
        halves2[1] = right;
        for (int round = 0; round < 16; round++) {
            int r = halves2[1];
            // Rotating r right by four bits lines up the input of S-boxes 1, 3, 5 and 7 in the low
            // six bits of each byte, and XOR applies their key fields.
            work = ((r << 28) | (r >>> 4)) ^ keys32[round * 2];
            int f = SP[6][work & 0x3f] | SP[4][(work >>> 8) & 0x3f]
                | SP[2][(work >>> 16) & 0x3f] | SP[0][(work >>> 24) & 0x3f];
            // The unrotated r lines up the input for S-boxes 2, 4, 6 and 8, paired with the second
            // key word.
            work = r ^ keys32[round * 2 + 1];
            f |= SP[7][work & 0x3f] | SP[5][(work >>> 8) & 0x3f]
                | SP[3][(work >>> 16) & 0x3f] | SP[1][(work >>> 24) & 0x3f];
            // Feistel step: the new right half is left XOR f, and the old right half becomes the
            // left.
            halves2[1] = halves2[0] ^ f;
            halves2[0] = r;
        }
        left = halves2[0];
        right = halves2[1];
        // Final permutation
        right = (right << 31) | (right >>> 1);
        work = (left ^ right) & 0xaaaaaaaa; left ^= work; right ^= work;
        left = (left << 31) | (left >>> 1);
        work = ((left >>> 8) ^ right) & 0x00ff00ff; right ^= work; left ^= work << 8;
        work = ((left >>> 2) ^ right) & 0x33333333; right ^= work; left ^= work << 2;
        work = ((right >>> 16) ^ left) & 0x0000ffff; left ^= work; right ^= work << 16;
        work = ((right >>> 4) ^ left) & 0x0f0f0f0f; left ^= work; right ^= work << 4;
        // Right is written before left, which undoes the swap made in the last round.
        for (int i = 0; i < 4; i++) {
            out[outOff + i] = (byte) (right >>> (24 - 8 * i));
            out[outOff + 4 + i] = (byte) (left >>> (24 - 8 * i));
        }
    }

    /** Fills an array, which may be null, with a value. */
    static void setArray(int[] array, int value)
    {
        // Allows erase before setKey, when the arrays are still null.
        if (array != null) {
            Utils.setArray(array, value);
        }
    }

    public void erase()
    {
        // The key schedules, the scratch halves and the chain value are zeroed in place.
        setArray(encryptKeys, 0);
        setArray(decryptKeys, 0);
        setArray(halves, 0);
        if (iv != null) {
            Utils.setArray(iv, (byte) 0);
        }
    }
}
