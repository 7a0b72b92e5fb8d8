package talletix;

/**
 * MD2 digest over 16-byte blocks; the state, checksum and digest are each 16 bytes.
 */
public class MD2 extends MessageDigest
{
    class MD2State extends MDState
    {
        //message digest variables
        
        public byte[] state = new byte[16];
        public byte[] checksum = new byte[16];
        
        /**
         * Stays in 0..15; it wraps to 0 each time a full block has been processed.
         */
        public int count; //number of valid bytes in the buffer
        public byte[] buffer;
        
        //constructor
        public MD2State()
        {
            super();
            Utils.setArray(state, (byte)0);
            Utils.setArray(checksum, (byte)0);
            count = 0;
            buffer = new byte[16];
        }
        
        //clones a md2 state object
        public Object clone()
        {
            // Deep copy, so updating the clone never changes this state.
            MD2State newState = new MD2State();
            
            newState.count = count;
            System.arraycopy(state, 0, newState.state, 0, 16);
            System.arraycopy(checksum, 0, newState.checksum, 0, 16);
            System.arraycopy(buffer, 0, newState.buffer, 0, 16);
            return newState;
        }
        
        public void copyTo(MDState state)
        {
            throw new RuntimeException("Method not supported in this" +
            " class.");
        }
    }
    
    //the state object
    MD2State state;
    
    //an MD2 specific substitution table
    private int[] substitutionTable =
    {
        41,46,67,201,162,216,124,1,61,54,84,161,236,240,6,
        19,98,167,5,243,192,199,115,140,152,147,43,217,188,
        76,130,202,30,155,87,60,253,212,224,22,103,66,111,24,
        138,23,229,18,190,78,196,214,218,158,222,73,160,251,
        245,142,187,47,238,122,169,104,121,145,21,178,7,63,
        148,194,16,137,11,34,95,33,128,127,93,154,90,144,50,
        39,53,62,204,231,191,247,151,3,255,25,48,179,72,165,
        181,209,215,94,146,42,172,86,170,198,79,184,56,210,
        150,164,125,182,118,252,107,226,156,116,4,241,69,157,
        112,89,100,113,135,32,134,91,207,101,230,45,168,2,27,
        96,37,173,174,176,185,246,28,70,97,105,52,64,126,15,
        85,71,163,35,221,81,175,58,195,92,249,206,186,197,234,
        38,44,83,13,110,133,40,132,9,211,223,205,244,65,129,
        77,82,106,220,55,200,108,193,171,250,36,225,123,8,12,
        189,177,74,120,136,149,139,227,99,232,109,233,203,213,
        254,59,0,29,57,242,239,183,14,102,88,208,228,166,119,
        114,248,235,117,75,10,49,68,80,180,143,237,31,26,219,
        153,141,51,159,17,131,20
    };
    
    //no args constructor
    public MD2()
    {
        super();
    }
    
    //returns "MD2"
    public String algName()
    {
        return "MD2";
    }
    
    //clone
    public Object clone()
    {
        MD2 newObj = new MD2();
        
        // The digest array is copied too, so the two objects never share output.
        newObj.state = (MD2State)state.clone();
        newObj.digestBits = new byte[16];
        System.arraycopy(digestBits, 0, newObj.digestBits, 0, 16);
        return newObj;
    }
    
    //compute the current digest
    public void computeCurrent()
    {
        int numPadBytes;

        MD2State tempState;

        //must work on a clone copy
        tempState = (MD2State) state.clone();
        // Always 1..16, so at least one pad byte is added; a full block of value 16 is added when
        // count is 0. With count 13, three bytes of value 3 are added.
        numPadBytes = 16 - state.count;
        
        //add padding
        for (int i = 0; i < numPadBytes; i++)
            update((byte)numPadBytes);
        
        //add the checksum
        byte[] checksum = new byte[16];
        // Taken after the padding has been transformed, and copied first because updating with it
        // changes state.checksum.
        System.arraycopy(state.checksum, 0, checksum, 0, 16);
        update(checksum);
        
        //copy over the state
        System.arraycopy(state.state, 0, digestBits, 0, 16);
        
        //restore state
        state = tempState;
        // Padding and checksum were fed into a clone, so more updates can follow as if no digest
        // had been taken.
        return;
    }
    
    protected MDState getState()
    {
        throw new RuntimeException("Method not supported in this " +
        "class.");
    }
    
    public void init()
    {
        //allocate a new state object
        state = new MD2State();
        //clear current digest
        digestBits = new byte[16];
    }
    
    protected void setState(MDState state)
    {
        throw new RuntimeException("Method not supported in this " +
        "class.");
    }
    
    //performs a md2transform algorithm on the current state buffer...
    private void transform()
    {
        int t;
        // Three 16-byte parts: the state, the block, and their XOR.
        byte[] x = new byte[48]; //scratch pad
        
        //initialize scratchpad
        System.arraycopy(state.state, 0, x, 0, 16);
        System.arraycopy(state.buffer, 0, x, 16, 16);
        
        for (int i = 0; i < 16; i++)
            x[32 + i] = (byte)(state.state[i] ^ state.buffer[i]);
        
        t = 0;
        
        //process the scratch pad using the substitution box...
        for (int i = 0; i < 18; i++)
        {
            for (int j = 0; j < 48; j++)
            {
                x[j] ^= substitutionTable[t];
                // Masking keeps t in 0..255, a valid table index.
                t = x[j] & 0xFF;
            }
            // The round number is added after each of the 18 passes.
            t = (t + i) & 0xFF;
        }
        
        //save the current state
        System.arraycopy(x, 0, state.state, 0, 16);
        
        //update the checksum
        t = state.checksum[15] & 0xff;
        for (int i = 0; i < 16; i++)
        {
            // Both operands are in 0..255, so the index stays in range.
            state.checksum[i] ^= substitutionTable[state.buffer[i] & 0xff ^ t];
            t = state.checksum[i] & 0xff;
        }
    }
    
    //insert b into the message stream
    public void update(byte b)
    {
        //insert into the message buffer
        int count = state.count;
        // At 16 the count wraps to 0 and the full buffer is transformed.
        state.count = (count + 1) & 0xF;
        state.buffer[count] = b;
        
        //perform transformation
        if (state.count == 0)
            transform();
    }
}
