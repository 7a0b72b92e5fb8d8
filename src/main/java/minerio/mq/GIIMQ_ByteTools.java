package minerio.mq;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GIIMQ_ByteTools {

	/**
	 * Reads 4 bytes big-endian starting at srcPos. If fewer than 4 bytes remain, the exception is
	 * printed and 0 is returned, which looks the same as a real zero.
	 */
	public int BytesToInt( byte [] srcBytes, int srcPos) {
		
		int returnValue = 0;
		
		try {
			
			ByteBuffer bb = ByteBuffer.allocate(4);
			bb.order( ByteOrder.BIG_ENDIAN );
			bb.position( 0 );
			// have to load 4 bytes into buffer to translate
			bb.put( srcBytes, srcPos, 4 );
			bb.position( 0 );
			returnValue = bb.getInt();
			
		} catch ( BufferUnderflowException be) {
		
			System.out.println(be.toString());
			be.printStackTrace();
			
		} catch (Exception e) {
			
			System.out.println(e.toString());
			e.printStackTrace();
			
		}

		return returnValue;

	}

	//
	// Method...: IntToBytes
	//
	// Purpose..: convert an integer to a 4 byte big-endian array
	//
	// destroys.: nothing
	//
	// returns..: the converted bytes
	//
	//
	public byte[] IntToBytes(int i) {
		
	    byte[] byteArray = new byte[4];

	    try {
			
			ByteBuffer bb = ByteBuffer.allocate(4);
			bb.order( ByteOrder.BIG_ENDIAN );
			bb.position( 0 );
			bb.putInt( i );
			bb.position( 0 );
			bb.get( byteArray, 0, 4 );
			
		} catch ( BufferUnderflowException be) {
		
			System.out.println(be.toString());
			be.printStackTrace();
			
		} catch (Exception e) {
			
			System.out.println(e.toString());
			e.printStackTrace();
			
		}

		return byteArray;

	}

	//
	// Method...: CopyBytesToBytes
	//
	// Purpose..: copy the contents of 1 bytes arrary to another
	//			  to allow for changes to a pre-allocated byte array
	//
	// destroys.: contents of destArray
	//
	// returns..: true if the arrays are copied; false on error.
	//
	//
	public boolean CopyBytesToBytes(byte[] destArray, int destPos, byte[] srcArray, int srcPos, int length) {
		
		try {

			// if the source is less than the length required, then pad
			if ( srcArray.length < length ) {
				
				System.arraycopy( srcArray, srcPos, destArray, destPos, srcArray.length );
				
				// pad the destArray with spaces
				for (int i = srcArray.length; i < length; ++i) {
				  // The padding index is offset by destPos.
				  destArray[i+destPos] = 0x20;
				}
		
			} else {
								
				System.arraycopy( srcArray, srcPos, destArray, destPos, length );
							
			}

			return true;

		} catch (Exception e) {
			
			System.out.println(e.toString());
			e.printStackTrace();
			return false;
	
		}
		
	}

	//
	// Method...: CopyStringToBytes
	//
	// Purpose..: copy the contents of 1 string to a bytes arrary
	//			  to allow for changes to a pre-allocated byte array
	//
	// destroys.: contents of byteArray
	//
	// returns..: true if the arrays are copied; false on error.
	//
	//
	public boolean CopyStringToBytes(byte[] byteArray, int b_pos, String s, int s_pos, int length) {
		
		try {
		
			// if the source is less than the length required, then pad
			if ( s.length() < length ) {
				
		        // temp is sized s_pos+length; s.getBytes() uses the platform charset, so multibyte
		        // characters can make the byte count differ from s.length().
		        byte[] temp = new byte[s_pos+length];
				System.arraycopy( s.getBytes(), s_pos, temp, 0, s.length() );
				
				// pad the destArray with spaces
				for (int i = s.length(); i < length; ++i) {
					temp[i] = 0x20;
				}
				
				System.arraycopy( temp, 0, byteArray, b_pos, length );
				
			} else {
				System.arraycopy( s.getBytes(), s_pos, byteArray, b_pos, length );
			}
						
			return true;

		} catch (Exception e) {
			
			System.out.println(e.toString());
			e.printStackTrace();
			return false;
	
		}
		
	}

	//
	// Method...: BytesToString
	//
	// Purpose..: takes an array of bytes and returns a string
	//			  of a given length starting from a given position
	//
	// destroys.: nothing
	//
	// returns..: the string, or an empty string on error
	//
	//
	public String BytesToString(byte[] byteArray, int pos, int length) {
		
		try {
			
			// Decoding uses the platform default charset.
			String s = new String(byteArray, pos, length);
			return s;
			
		} catch (Exception e) {

			System.out.println(e.toString());
			e.printStackTrace();
			return ("");
			
		}
		
	}

}
