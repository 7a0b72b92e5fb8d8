package minerio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ReverseStringWorkVarParams implements IMineRio {

	public void executeMineRio( IMineRioCallback callback ) throws Exception {		
		
		int numParms = callback.getNumberOfParameters();
		if( numParms != 2 )
			throw new Exception( "ReverseStringWorkVarParams error, number of parms = " + numParms + " but should = 2." );
				
		// Reverse the string in the first parameter and write it back as UTF-8
		byte[] c2 = callback.getParameter(0);
		// The whole parameter is decoded, so its full length is reversed after trimming.
		String ebdicc2 = new String( c2, "UTF-8" );
		ebdicc2 = ebdicc2.trim();
		StringBuffer ebdicc2Buff = new StringBuffer( ebdicc2 );
		ebdicc2Buff.reverse();
		
		// copy back into the first parameter's buffer array
		byte[] utf8c2 = ebdicc2Buff.toString().getBytes( "UTF-8" );
		// Bytes beyond the reversed string are left unchanged in the buffer.
		System.arraycopy( utf8c2 , 0, c2, 0, utf8c2.length );
		
		// increase the little-endian int count in the second parameter by 1
		byte[] c3 = callback.getParameter(1);
		ByteBuffer bb = ByteBuffer.wrap( c3 );
		bb.order( ByteOrder.LITTLE_ENDIAN );
		// Only the first four bytes of the second parameter are read; it must be at least four
		// bytes long.
		int ibyte = bb.getInt();
		ibyte++;
		
		ByteBuffer bbutf8c3 = ByteBuffer.allocate( 4 );
		bbutf8c3.order( ByteOrder.LITTLE_ENDIAN );
		bbutf8c3.putInt(ibyte);
		
		// Writes the count back in place, e.g. 0x7FFFFFFF wraps to 0x80000000.
		System.arraycopy( bbutf8c3.array() , 0 , c3, 0 , 4 );
		
	}	
}
