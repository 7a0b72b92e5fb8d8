package talletix;

import java.util.Date;

public class MD5RandomBitsSource extends RandomBitsSource
{
    //random pool
    private byte[] pool = new byte[16];
    
    //current random block
    private byte[] current; //rest of bytes
    private long count; //number of blocks generated so far
    private int index = 0; //current index into the current array
    
    //hash used
    private MessageDigest md;
    
    //no arg constructor
    public MD5RandomBitsSource()
    {
        super();
        count = 0; //initialize count to 0
        current = new byte[0];
        
        //create the MD5 instance
        md = new MD5();
    }
    
    //constructor if we want to specify whether we want an entropic seed
    public MD5RandomBitsSource(boolean entropy)
    {
        this();
        if (entropy) seed();
    }
    
    //returns a random byte from the pool
    public synchronized byte randomByte()
    {
        //check if we need to change to next index
        if (index == current.length)
        {
            //need to rehash the pool
            md.init();
            md.update(pool);
            // The counter keeps consecutive blocks from the same pool distinct.
            md.update(count++);
            md.computeCurrent();
            current = md.digestBits;
            index = 0; //reset index
        }
        // The empty start array makes the first call hash a block.
        return current[index++];
    }
    
    //fills an array with random bytes
    public synchronized byte[] randomBytes(byte[] b)
    {
        int len, off;
        // Leftover bytes from the last block are used before any new block is hashed.
        len = Math.min(current.length - index, b.length);
        System.arraycopy(current, index, b, 0, len);
        index += len;
        off = len;
        
        //loop until b is full
        while (off < b.length)
        {
            //need to rehash the pool
            md.init();
            md.update(pool);
            md.update(count++);
            md.computeCurrent();
            current = md.digestBits;
            //adjust the amount of bits to copy
            len = Math.min(current.length, b.length - off);
            // Any unused tail of the last block is kept for the next call. With 4 bytes left over
            // and a 24-byte array, the copies are 4, 16 and 4 bytes, and index ends at 4.
            index = len;
            //copy as much into b as possible
            System.arraycopy(md.digestBits, 0, b, off, len);
            off += len;
        }
        
        return b;
    }
    
    //seeds with a default seed
    public synchronized void seed()
    {
        //seed with the current time
        seed(new Date());
        
        //seed with entropy bits using a spinner
        RandomBitsSource random = new SpinnerRandomBitsSource();
        byte[] b = new byte[20 * 8];
        random.randomBytes(b); //fill b with random bits
        // Mixed in after the time, so both add to the same pool.
        seed(b); //seed the pool
    }
    
    //seeds the randomBitsSource with the given object
    public synchronized void seed(Object o)
    {
        md.init();
        md.update(pool);
        // o must be non-null.
        md.update(o.hashCode());
        md.update(o.toString());
        md.computeCurrent();
        //copy computed digest into the current pool
        pool = md.digestBits;
        
        // Drops the buffered block so the next output comes from the new pool. count is not reset.
        index = 0; //reset index
        current = new byte[0];
    }
    
    //seeds this source with the byte array given
    public synchronized void seed(byte[] b)
    {
        // Returns without effect while md is unset.
        if (md == null) return;
        md.init();
        // The old pool is hashed in, so seeding adds to the pool rather than replacing it.
        md.update(pool);
        md.update(b);
        md.computeCurrent();
        //copy computed digest into the current pool
        pool = md.digestBits;
        index = 0; //reset index
        current = new byte[0];
    }
}
