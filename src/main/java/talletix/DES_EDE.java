package talletix;

/**
 * The DES/EDE symmetric cipher.
 */
public class DES_EDE extends DES {
	/** First encryption key. */
	private int[] kEnc;

	/** Second encryption key. */
	private int[] kEnc2;

	/** Third encryption key. */
	private int[] kEnc3;

	/** First decryption key. */
	private int[] kDec;

	/** Second decryption key. */
	private int[] kDec2;

	/** Third decryption key. */
	private int[] kDec3;

	/** Temporary storage. */
	private int[] halves = new int[2];

	/** Inner buffers used for ECB mode. */
	private byte[] buf1, buf2;

	/**
	 * Creates a new DES/EDE cipher.
	 */
	public DES_EDE() {
		this(0);
	}

	/**
	 * Creates a new DES/EDE cipher.
	 * @param blockLength The block length.
	 */
	public DES_EDE(int blockLength) {
		super(blockLength);
	}

	/**
	 * Undoes encryptOpECB by running its passes in reverse: third key's decryption schedule,
	 * second key's encryption schedule, then first key's decryption schedule. buf1 and buf2 exist
	 * only after setKey.
	 */
	void decryptOpECB(byte[] in, int inBase, byte[] out, int outBase) throws CipherException {
		ProcessBlock(in, inBase, buf1, 0, kDec3, halves);
		ProcessBlock(buf1, 0, buf2, 0, kEnc2, halves);
		ProcessBlock(buf2, 0, out, outBase, kDec, halves);
	}

	/**
	 * Three passes per 8-byte block: encrypt with the first key, decrypt with the second, encrypt
	 * with the third. Intermediate results pass through buf1 and buf2.
	 */
	void encryptOpECB(byte[] in, int inBase, byte[] out, int outBase) throws CipherException {
		ProcessBlock(in, inBase, buf1, 0, kEnc, halves);
		ProcessBlock(buf1, 0, buf2, 0, kDec2, halves);
		ProcessBlock(buf2, 0, out, outBase, kEnc3, halves);
	}

	/**
	 * Zeroes every key schedule and both block buffers in place; the arrays stay allocated.
	 */
	public void erase() {
		super.erase();
		setArray(kEnc, 0);
		setArray(kEnc2, 0);
		setArray(kEnc3, 0);
		setArray(kDec, 0);
		setArray(kDec2, 0);
		setArray(kDec3, 0);
		talletix.Utils.setArray(buf1, (byte)0);
		talletix.Utils.setArray(buf2, (byte)0);
	}
	
	public void setKey(Key key) {
		super.setKey(key);
		
		// The key must hold at least 24 bytes: bytes 0-7, 8-15 and 16-23 become the three DES
		// keys.
		byte[] k1 = new byte[8];
		byte[] k2 = new byte[8];
		byte[] k3 = new byte[8];
		System.arraycopy(((SymmetricKey)key).getBytes(), 0, k1, 0, 8);
		System.arraycopy(((SymmetricKey)key).getBytes(), 8, k2, 0, 8);
		System.arraycopy(((SymmetricKey)key).getBytes(), 16, k3, 0, 8);

		kEnc = new int[32];
		kDec = new int[32];
		kEnc2 = new int[32];
		kDec2 = new int[32];
		kEnc3 = new int[32];
		kDec3 = new int[32];
	
		// Each key gets both an encryption and a decryption schedule of 32 ints, chosen by the
		// last argument.
		initKey(k1, kEnc, 0);
		initKey(k1, kDec, 1);
		initKey(k2, kEnc2, 0);
		initKey(k2, kDec2, 1);
		initKey(k3, kEnc3, 0);
		initKey(k3, kDec3, 1);
		buf1 = new byte[8];
		buf2 = new byte[8];
		
		// The key copies are zeroed once the schedules are built.
		talletix.Utils.setArray(k1, (byte)0);
		talletix.Utils.setArray(k2, (byte)0);
		talletix.Utils.setArray(k3, (byte)0);
	}

}
