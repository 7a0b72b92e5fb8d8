package talletix;

/**
 * HMAC over SHA or MD5: input goes to the inner digest, and computeCurrent feeds its result
 * through the outer digest keyed with opad.
 */
public final class HMAC extends MessageDigest
{
  private int hashAlgID = 1;

  //
  // key member
  //
  private byte[] key;

  //
  // key length & offset
  //
  private int keyOff, keyLen;

  //
  // inner and outer padding values
  // used to xor with key to build
  // inner and outer digests
  //
  private byte[] ipad, opad;

  //
  // digest objects for inner
  // and outer digests.
  //
  private MessageDigest iHash, oHash;

  /**
   * Digest states captured right after the padded key blocks are absorbed, so init and
   * computeCurrent can rewind without rehashing the key.
   */
  private MDState iState, oState;

  //
  // public default constructor
  //
  public HMAC()
    {
    }

  //
  // public constructor
  //
  public HMAC(int algID, byte[] k)
    {
      // A null key throws here before any field is set.
      this(algID, k, 0, k.length);
    }

  //
  // public constructor
  //
  public HMAC(int algID, byte[] k, int off, int len)
    {
      //
      // save the key for reinitialization
      //
      key = k;
      // The key array is kept by reference, not copied, so changing it later and calling setKey
      // again rebuilds the pads from the new bytes.
      keyOff = off;
      keyLen = len;

      //
      // create digests based on id (1 = SHA, 5 = MD5)
      //
      switch (algID)
	{
	case 1:
	  {
	    iHash = new SHA();
	    oHash = new SHA();

	    break;
	  }

	case 5:
	  {
	    iHash = new MD5();
	    oHash = new MD5();

	    break;
	  }

	default:
	  {
	    //
	    // bad id, throw exception
	    //
	    throw new RuntimeException("Unsupported digest algorithm.");
	  }
	}

      hashAlgID = algID;

      //
      // init hmac from key
      //
      initialize();
    }

  //
  // internal constructor used for cloning
  //
  private HMAC(byte[] k, int off, int len)
    {
      //
      // save the key and offset info
      // digests are cloned with reference
      // to this object
      //
      key = k;
      // Fields are copied in clone, which runs no key setup, so this constructor must not call
      // initialize.
      keyOff = off;
      keyLen = len;
    }

  //
  // return the name of the class for identification
  //
  public String algName()
    {
      // Needs a constructor with a key or setAlgID first; after the default constructor oHash is
      // null.
      return "HMAC-" + oHash.algName();
    }

  //
  // get the message input block size
  //
  public int blockSize()
    {
      return Utils.getDigestBlockSize(hashAlgID);
    }

  //
  // clone the object including all vars
  //
  public Object clone()
    {
      HMAC h = new HMAC(key, keyOff, keyLen);

      h.hashAlgID = hashAlgID;
      h.iHash = (MessageDigest)iHash.clone();
      h.oHash = (MessageDigest)oHash.clone();
      h.iState = (MDState)iState.clone();
      h.oState = (MDState)oState.clone();
      h.ipad = (byte[])ipad.clone();
      h.opad = (byte[])opad.clone();
      // The pads, saved states and digest buffer are copied so the clone and this object never
      // share mutable state.
      h.digestBits = (byte[])digestBits.clone();

      return h;
    }

  public void computeCurrent()
    {
      // The inner digest is copied before finishing so the caller can keep adding data after
      // reading an intermediate MAC.
      MessageDigest mTemp = (MessageDigest)iHash.clone();

      iHash.computeCurrent();

      // The outer digest still holds only opad, so it yields H(opad-key || H(ipad-key || data)).
      oHash.update(iHash.digestBits);

      oHash.computeCurrent();

      System.arraycopy(oHash.digestBits, 0, digestBits, 0, digestBits.length);

      iHash = mTemp;
      // Restoring the saved outer state leaves it ready for the next computeCurrent.
      oHash.setState(oState);
    }

  public int getAlgID()
    {
      return hashAlgID;
    }

  public int getDigestLength()
    {
      return Utils.getDigestLength(hashAlgID);
    }

  //
  // this is here for interface completeness
  // it doesn't do anything useful
  //
  protected MDState getState()
    {
      // Returns null, so callers cannot save or restore an HMAC state generically.
      return null;
    }

  //
  // used to get rid of any data
  //
  public void init()
    {
      //
      // just reset the digests
      //
      if (iState != null && oState != null)
	{
	  // Both states are null until a key is set; then the call does nothing.
	  iHash.setState(iState);
	  oHash.setState(oState);
	}
    }

  //
  // initializes the hmac function
  //
  private void initialize()
    {
      // Keys longer than one block are first hashed to the digest length; shorter keys are zero
      // padded to the block by the xor loop below.
      int blkSize = Utils.getDigestBlockSize(hashAlgID);
      int digLen = Utils.getDigestLength(hashAlgID);
      byte[] tempKey;

      //
      // reduce key to digest if necessary
      //
      if (keyLen > blkSize)
	{
	  //
	  // init if for digest
	  //
	  iHash.init();

	  //
	  // update the digest with key
	  //
	  iHash.update(key, keyOff, keyLen);

	  //
	  // compute current
	  //
	  iHash.computeCurrent();

	  //
	  // use temp key now
	  //
	  tempKey = iHash.digestBits;

	  //
	  // reinit inner digest
	  //
	  iHash.init();
	}
      else
	{
	  tempKey = new byte[keyLen];

	  System.arraycopy(key, keyOff, tempKey, 0, keyLen);
	}

      //
      // init the hmac digest
      //
      digestBits = new byte[digLen];

      //
      // init paddings
      //
      ipad = new byte[blkSize];
      opad = new byte[blkSize];

      //
      // init paddings with initial values
      //
      Utils.setArray(ipad, (byte)0x36);
      Utils.setArray(opad, (byte)0x5c);

      //
      // xor key bytes with inner and outer
      // paddings
      //
      for (int i = 0, k = 0; i < tempKey.length; i++, k++)
	{
	  // Only key bytes change the pads; the bytes past the key keep plain 0x36 and 0x5c, which
	  // matches zero padding the key.
	  ipad[i] ^= tempKey[k];
	  opad[i] ^= tempKey[k];
	}

      //
      // start inner digest afresh with padding
      //
      iHash.init();
      iHash.update(ipad);
      // Finishing here moves the digest past its first block so getState holds the padded key
      // state.
      iHash.computeCurrent();

      //
      // start outer digest afresh with padding
      //
      oHash.init();
      oHash.update(opad);
      oHash.computeCurrent();

      //
      // save the digest states for reset
      //
      iState = (MDState)iHash.getState().clone();
      // Cloned so later updates do not change the saved reset points.
      oState = (MDState)oHash.getState().clone();
    }

  //
  // set the hmac algorithm type
  // key and state saved
  // digests reinitialized
  //
  public void setAlgID(int algID)
    {
      //
      // set the new hmac digests based on algID
      //
      hashAlgID = algID;

      switch (hashAlgID)
	{
	case 1:
	  {
	    iHash = new SHA();
	    oHash = new SHA();

	    break;
	  }

	case 5:
	  {
	    iHash = new MD5();
	    oHash = new MD5();

	    break;
	  }

	default:
	  {
	    //
	    // bad id, throw exception
	    //
	    throw new RuntimeException("Unsupported digest algorithm.");
	  }
	}

      //
      // init hmac from key
      //
      if (key == null)
	{
	  // With no key, only an empty key is recorded and the pads and states stay unset, so the
	  // object cannot produce a MAC until setKey.
	  key = new byte[0];

	  keyOff = 0;
	  keyLen = 0;
	}
      else
	{
	  initialize();
	}
    }

  //
  // set the key and reinitialize for use
  //
  public void setKey(byte[] k)
    {
      // A null array throws here.
      setKey(k, 0, k.length);
    }

  //
  // set the key and reinitialize for use
  //
  public void setKey(byte[] k, int off, int len)
    {
      key = k;
      keyOff = off;
      keyLen = len;

      //
      // init to hmac
      //
      initialize();
    }

  //
  // this is here for interface completeness
  // it doesn't do anything useful
  //
  protected void setState(MDState b)
    {
      //
      // this is not valid for hmac
      //
      throw new RuntimeException("setState not valid for HMAC class");
    }

  //
  // update the inner hash thru the update method
  //
  public void update(byte b)
    {
      iHash.update(b);
    }

  //
  // update the inner hash thru the update method
  //
  public void update(byte[] b, int offset, int len)
    {
      iHash.update(b, offset, len);
    }
}
