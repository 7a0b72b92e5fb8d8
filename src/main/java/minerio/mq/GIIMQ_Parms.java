package minerio.mq;

/**
 * Fixed 256-byte parms block. Offsets: eye_catcher 0, debug_flag 8, function 12, queue_manager 16,
 * queue 64, open_parms 112, put_get_parms 116, expiry 120-139, wait_interval 140,
 * return_data_length 144, completion_code 148, reason_code 152, return_code 156, rc_description
 * 160, message_token 240-255.
 */
public class GIIMQ_Parms extends GIIMQ_ByteTools {

	public String eye_catcher = new String(new char[8]);
	public int debug_flag;
	public int function;
	public String queue_manager = new String(new char[48]);
	public String queue = new String(new char[48]);
	public int open_parms;    //MQOO_INQUIRE, MQOO_INPUT_SHARED, MQOO_INPUT_AS_Q_DEF etc. 
	public int put_get_parms; //MQPMO_NONE, MQPMO_NO_SYNCPOINT, MQPMO_LOGICAL_ORDER etc. 
	public int[] expiry = new int[5];
	public int wait_interval; // -1 keeps the default
	public int return_data_length;
	public int completion_code;
	public int reason_code;
	public int return_code;
	public String rc_description = new String(new char[80]);
	public byte[] message_token = new byte[16];
	
	/**
	 * The layout totals exactly 256 bytes. Adding a field without resizing this array overruns it
	 * during serialisation.
	 */
	private byte[] internalLayout = new byte[256];
	
	
	public GIIMQ_Parms() {
		
	}
	
	public boolean ResetInternalLayout() {
		
		// This parses the internal buffer back into the fields; it does not clear them.
		return ToInternalLayout(internalLayout);
		
	}
	
	/**
	 * Field order and widths here must match serializeFields exactly, or values shift between read
	 * and write.
	 */
	public boolean ToInternalLayout(byte[] parmsBytes) {
		
		int pos = 0;
		
		try {

			eye_catcher = BytesToString(parmsBytes, pos, 8);
			pos += 8;
	
			debug_flag = BytesToInt( parmsBytes, pos );
			pos += 4;
	
			function = BytesToInt( parmsBytes, pos );
			pos += 4;
	
			queue_manager = BytesToString(parmsBytes, pos, 48); 
			pos += 48;

			queue = BytesToString(parmsBytes, pos, 48);
			pos += 48;

			open_parms = BytesToInt( parmsBytes, pos );
			pos += 4; 

			put_get_parms = BytesToInt( parmsBytes, pos ); 
			pos += 4; 

			expiry[0] = BytesToInt( parmsBytes, pos );
			pos += 4;
			expiry[1] = BytesToInt( parmsBytes, pos );
			pos += 4;
			expiry[2] = BytesToInt( parmsBytes, pos );
			pos += 4;
			expiry[3] = BytesToInt( parmsBytes, pos );
			pos += 4;
			expiry[4] = BytesToInt( parmsBytes, pos );
			
			pos += 4;
			
			wait_interval = BytesToInt( parmsBytes, pos );
			pos += 4;
	
			return_data_length = BytesToInt( parmsBytes, pos );
			pos += 4;
	
			completion_code = BytesToInt( parmsBytes, pos );
			pos += 4;
	
			reason_code = BytesToInt( parmsBytes, pos );
			pos += 4;
	
			return_code = BytesToInt( parmsBytes, pos );
			pos += 4;
	
			rc_description = BytesToString(parmsBytes, pos, 80);
			pos += 80;

			// message_token holds exactly 16 bytes, so a shorter source never reaches the padding
			// branch.
			CopyBytesToBytes( message_token, 0, parmsBytes, pos, 16);
			pos += 16;

			return true;
	
		} catch (Exception e) {

			System.out.println(e.toString());
			e.printStackTrace();
			return false;
			
		}
	}

	//
	// Method...: GetByteArray
	//
	// Purpose..: Takes an array of bytes and populates it with a serialized
	//			  internal layout of this object.
	//
	// destroys.: contents of targetArray
	//
	// returns..: true or false
	//
	//
	public boolean GetByteArray(byte[] targetArray) {
		
		// Only a 256-byte target is accepted; any other size returns false and the target is left
		// untouched.
		if ( targetArray.length != internalLayout.length ) {
			
			return false;
			
		}
		
		try {
			
			serializeFields();
			CopyBytesToBytes(targetArray, 0, internalLayout, 0, internalLayout.length);
				
			return true;
			
		}
		catch (Exception e) {
			
			System.out.println(e.toString());
			e.printStackTrace();
			return false;
			
		}

	}
	
	//
	// Method...: ReturnByteArray
	//
	// Purpose..: Returns an array of bytes populated with a serialized
	//			  internal layout of this object.
	//
	// destroys.: contents of internalLayout
	//
	// returns..: the internal layout array
	//
	//
	public byte[] ReturnByteArray() {
		
		serializeFields();
		
		// This returns the internal array itself, not a copy; the next serialisation overwrites
		// it.
		return internalLayout;
				
	}

	//
	// Method...: GetByteSize
	//
	// Purpose..: Returns the size of the internal array
	//
	// destroys.: nothing
	//
	// returns..: length of the internal array
	//
	//
	public int GetByteSize() {
		
		return internalLayout.length;
		
	}

	//
	// Method...: serializeFields
	//
	// Purpose..: Serializes the classes member variables into
	//			  internal layout byte array.
	//
	// destroys.: contents of internalLayout
	//
	// returns..: true or false
	//
	//
	private boolean serializeFields() 
	{
		
		try {

			int pos = 0;
			
			// Strings longer than their slot are truncated; shorter ones are padded with spaces,
			// so values read back can carry trailing spaces or NUL characters.
			CopyStringToBytes(internalLayout, pos, eye_catcher, 0, 8);
			pos += 8;
	
			CopyBytesToBytes( internalLayout, pos, IntToBytes(debug_flag), 0, 4 );
			pos += 4;

			CopyBytesToBytes( internalLayout, pos, IntToBytes(function), 0, 4 );
			pos += 4;

			CopyStringToBytes(internalLayout, pos, queue_manager, 0, 48);
			pos += 48;

			CopyStringToBytes(internalLayout, pos, queue, 0, 48);
			pos += 48;

			CopyBytesToBytes( internalLayout, pos, IntToBytes(open_parms), 0, 4 );
			pos += 4; 

			CopyBytesToBytes( internalLayout, pos, IntToBytes(put_get_parms), 0, 4 );
			pos += 4; 

			CopyBytesToBytes( internalLayout, pos, IntToBytes(expiry[0]), 0, 4 );
			pos += 4;
			CopyBytesToBytes( internalLayout, pos, IntToBytes(expiry[1]), 0, 4 );
			pos += 4;
			CopyBytesToBytes( internalLayout, pos, IntToBytes(expiry[2]), 0, 4 );
			pos += 4;
			CopyBytesToBytes( internalLayout, pos, IntToBytes(expiry[3]), 0, 4 );
			pos += 4;
			CopyBytesToBytes( internalLayout, pos, IntToBytes(expiry[4]), 0, 4 );
			
			pos += 4;

			CopyBytesToBytes( internalLayout, pos, IntToBytes(wait_interval), 0, 4 );
			pos += 4;
	
			CopyBytesToBytes( internalLayout, pos, IntToBytes(return_data_length), 0, 4 );
			pos += 4;
	
			CopyBytesToBytes( internalLayout, pos, IntToBytes(completion_code), 0, 4 );
			pos += 4;
	
			CopyBytesToBytes( internalLayout, pos, IntToBytes(reason_code), 0, 4 );
			pos += 4;
	
			CopyBytesToBytes( internalLayout, pos, IntToBytes(return_code), 0, 4 );
			pos += 4;
	
			CopyStringToBytes(internalLayout, pos, rc_description, 0, 80);
			pos += 80;

			CopyBytesToBytes( internalLayout, pos, message_token, 0, 16);
			pos += 16;

			return true;

		}
		catch (Exception e) {
			
			System.out.println(e.toString());
			e.printStackTrace();
			return false;

		}

	}

}
