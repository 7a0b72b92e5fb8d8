package minerio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ReverseStringUseCopybookParam implements IMineRio {

	public void executeMineRio( IMineRioCallback callback ) throws Exception {		
		
		int numParms = callback.getNumberOfParameters();
		if( numParms != 1 )
			throw new Exception( "ReverseStringUseCopybookParam error, number of parms = " + numParms + " but should = 1." );
				
		// the single parameter holds a 32 byte string (C2) followed by
		// a little-endian int count (C3) at offset 32
		byte[] c2c3 = callback.getParameter(0);
		// Exactly the first 32 bytes are decoded; the parameter must hold at least 36 bytes for
		// the count read at offset 32.
		String str = new String( c2c3, 0, 32, "UTF-8" );
		str = str.trim();
		StringBuffer strBuff = new StringBuffer( str );
		strBuff.reverse();
		
		// copy back into the C2 part of the buffer array
		byte[] c2 = strBuff.toString().getBytes( "UTF-8" );
		// Only the reversed bytes are copied; trimmed trailing bytes of the old string stay in
		// place, and a result over 32 bytes would overwrite the count.
		System.arraycopy( c2 , 0, c2c3, 0, c2.length );
		
		// C3 count increase by 1
		ByteBuffer bb = ByteBuffer.wrap( c2c3 );
		bb.order( ByteOrder.LITTLE_ENDIAN );
		// Read, incremented and written back little-endian, e.g. bytes 05 00 00 00 become 06 00 00
		// 00.
		int c3 = bb.getInt(32);
		c3++;
		
		ByteBuffer bbc3 = ByteBuffer.allocate( 4 );
		bbc3.order( ByteOrder.LITTLE_ENDIAN );
		bbc3.putInt(c3);
		
		System.arraycopy( bbc3.array() , 0 , c2c3, 32 , 4 );
		
	}	
}
