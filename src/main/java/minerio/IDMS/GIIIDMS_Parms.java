/*
 * Holds the 724-byte control block as Java fields. ToInternalLayout decodes the text fields from
 * HostCharset, reads the scratch-record number, and zeroes the counters and the 20-entry arrays.
 * packFields writes every field back into controlBlock at fixed offsets, and ReturnByteArray and
 * GetByteArray expose the result. HostCharset must be set before decoding or packing, and
 * parm_counter must be set before SetParamLengths.
 */
package minerio.IDMS;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

public class GIIIDMS_Parms extends GIIIDMS_ByteTools {
	// 724 bytes
	
	public String eye_catcher = new String(new char[20]);
	  
	public String version = new String(new char[2]);

	public String IPaddress = new String(new char[64]);
	
	public String port = new String(new char[6]);
	public String Userid = new String(new char[40]);
	public String Password = new String(new char[40]);
	
	public String Program_to_call = new String(new char[8]);
	
	public int return_code; // returned to user
	public String return_msg = new String(new char[120]); // return message returned to user

	public String trace_stor_char = new String(new char[2]); // reserved

	public String error_stor_char = new String(new char[2]); // reserved

	public String trace_flag= new String(new char[1]);
  
	public String debug_flag= new String(new char[1]);
 
	public int total_len;
	public int content_len;
	public int[] parm_offset;
	public int parm_counter;
	public int[] parm_ptr; // reserved
	public int[] parm_length;

	public int http_ret_code; // returned

	public int parm_Scratch_record;

	public String Raw_UserID_Pwd = new String(new char[20]); // for internal use only

	// host code page, set by the caller
	public Charset HostCharset;

	
	/**
	 * Layout: text fields at 0-179, return code at 180, message at 184, flags at 304-309, totals
	 * at 312 and 316, and 20 offsets at 320-399. The scratch-record number is at 400, the counter
	 * at 560, and 20 pointer/length pairs in 8-byte steps from 564 to 723.
	 */
	private byte[] controlBlock=new byte[724];
	
	/**
	 * Decodes the internal buffer, which only packFields ever writes.
	 */
	public boolean ResetInternalLayout() {
		return ToInternalLayout(controlBlock);
	}

	/**
	 * Reads only parm_counter entries, the length half of each 8-byte pair.
	 */
	public boolean SetParamLengths(byte[] getBytes) {
		for (int x=0; x<this.parm_counter;x++) {
			this.parm_length[x]=BytesToInt(getBytes,568+(8*x));
		}
		return true;
	}

	/**
	 * Only text fields and the scratch-record number at 400 are read; everything else is reset,
	 * not taken from the input. A null HostCharset throws inside and yields false.
	 */
	public boolean ToInternalLayout(byte[] getBytes){
		try {
			this.eye_catcher = ToUTF8Str(getBytes,0,20);

			this.version = ToUTF8Str(getBytes,20,2);
			
			this.IPaddress = ToUTF8Str(getBytes,22,64);
			
			this.port = ToUTF8Str(getBytes,86,6);
			
			this.Userid = ToUTF8Str(getBytes,92,40);
			
			this.Password = ToUTF8Str(getBytes,132,40);
			
			this.Program_to_call = ToUTF8Str(getBytes,172,8);
			
			this.return_code = 0;
			
			this.return_msg = ToUTF8Str(getBytes,184,120);;
			
			this.trace_stor_char = ToUTF8Str(getBytes,304,2);;
			
			this.error_stor_char = ToUTF8Str(getBytes,306,2);;
			
			this.trace_flag = ToUTF8Str(getBytes,308,1);

			this.debug_flag = ToUTF8Str(getBytes,309,1);

			this.total_len = 0;
			
			this.content_len = 0;
			
			this.parm_offset = new int[20];
			for (int x=0; x<20; x++){
				this.parm_offset[x]=0;
			}			
			
			//From IDMS 
			this.parm_Scratch_record = BytesToInt(getBytes,400);						
			this.parm_counter = 0;
			
			this.parm_ptr = new int[20];
			this.parm_length=new int[20];
			for (int x=0; x<20; x++){
				this.parm_ptr[x]=0;
			}
			for (int x=0; x<20; x++){
				this.parm_length[x]=0;
			}

      return true;
	 	} catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();
			return false;
    }		
	}

	/**
	 * The target must be exactly 724 bytes, otherwise false is returned with nothing copied.
	 */
	public boolean GetByteArray(byte[] getBytes){
    	if (getBytes.length != controlBlock.length){
        	return false;
    	}
    	try {
       if (!packFields()){
           return false;
       }
		   CopyBytesToBytes(getBytes, 0, this.controlBlock, 0, this.controlBlock.length);
			 return true;
    	} catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();
			return false;
    	}
	}

	/**
	 * Each call repacks and returns the same internal array, so a later pack overwrites what an
	 * earlier caller holds.
	 */
	public byte[] ReturnByteArray(){
    	if (!packFields()){
        	return null;
    	}
		return controlBlock;
	}

	public int GetByteSize(){
		   return this.controlBlock.length;
	}

	private boolean packFields(){
		try {
			// Each field is blank-padded or cut to its fixed width, then encoded; this assumes one
			// byte per character in the host charset.
			CopyBytesToBytes(controlBlock,0,  ToHostChar(eye_catcher.toCharArray(),0,20),0,20);
			CopyBytesToBytes(controlBlock,20,  ToHostChar(version.toCharArray(),0,2),0,2);
			
			CopyBytesToBytes(controlBlock,22,  ToHostChar(IPaddress.toCharArray(),0,64),0,64);
			CopyBytesToBytes(controlBlock,86,  ToHostChar(port.toCharArray(),0,6),0,6);
			CopyBytesToBytes(controlBlock,92,  ToHostChar(Userid.toCharArray(),0,40),0,40);
			CopyBytesToBytes(controlBlock,132,  ToHostChar(Password.toCharArray(),0,40),0,40);
			
			CopyBytesToBytes(controlBlock,172,  ToHostChar(Program_to_call.toCharArray(),0,8),0,8);
			
			CopyBytesToBytes(controlBlock,180,  IntToBytes(return_code),0,4);
			CopyBytesToBytes(controlBlock,184,  ToHostChar(return_msg.toCharArray(),0,120),0,120);
			
			CopyBytesToBytes(controlBlock,304,  ToHostChar(trace_stor_char.toCharArray(),0,2),0,2);
			CopyBytesToBytes(controlBlock,306,  ToHostChar(error_stor_char.toCharArray(),0,2),0,2);
			CopyBytesToBytes(controlBlock,308,  ToHostChar(trace_flag.toCharArray(),0,1),0,1);
  		CopyBytesToBytes(controlBlock,309,  ToHostChar(debug_flag.toCharArray(),0,1),0,1);

  		CopyBytesToBytes(controlBlock,312,  this.IntToBytes(total_len),0,4);
			CopyBytesToBytes(controlBlock,316,  this.IntToBytes(content_len),0,4);
			int offpos=320;
			for (int x=0; x<20; x++){
				CopyBytesToBytes(controlBlock,offpos, this.IntToBytes(parm_offset[x]),0,4);
				offpos=offpos+4;				
			}
			// Bytes 404-559 are never written and stay zero.
			CopyBytesToBytes(controlBlock,400,  this.IntToBytes(parm_Scratch_record),0,4);
			CopyBytesToBytes(controlBlock,560,  this.IntToBytes(parm_counter),0,4);
			int ppos=564;
			// Pointers and lengths interleave: pointer x at 564+8x and length x at 568+8x, so the
			// last length ends at byte 723.
			for (int x=0; x<20; x++){
				CopyBytesToBytes(controlBlock,ppos, this.IntToBytes(parm_ptr[x]),0,4);
				ppos=ppos+8;				
			}
			ppos=568;
			for (int x=0; x<20; x++){
				CopyBytesToBytes(controlBlock,ppos, this.IntToBytes(parm_length[x]),0,4);
				ppos=ppos+8;				
			}

			return true;
    	} catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();
			return false;
		}
	}
	
	// Use Current Charset to convert to byte codes
	public byte[] ToHostChar(char[] v,int pos,int len) throws Exception {
		byte[] binarybuffer = null;
		// A value shorter than len is padded with blanks, so the pad is a blank of the host charset.
		char[] field = Arrays.copyOfRange(v,pos,pos+len);
		// Values longer than len are cut. Past the value's end, copyOfRange leaves NUL characters,
		// which fill replaces with blanks, so "PGM1" with len 8 becomes "PGM1" plus 4 blanks.
		Arrays.fill(field,Math.min(v.length-pos,len),len,' ');
		CharBuffer inbuffer= CharBuffer.wrap(field);
			
		// The backing array may be longer than the encoded bytes; packFields copies only the first
		// len bytes.
		binarybuffer=HostCharset.encode(inbuffer).array();
		return binarybuffer;
	}
	

	// Use Current Charset to convert to UTF-16
	public String ToUTF8Str(byte[] v,int pos,int len) throws Exception {
		String msg = null;
		
		// Decodes exactly len bytes from pos, so the string's length depends on the charset.
		ByteBuffer inbuffer= ByteBuffer.wrap(v,pos,len);
			
		msg=HostCharset.decode(inbuffer).toString();
		return msg;
	}
	

} // End of Class GIIIDMS_Parms
