package minerio.IDMS;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Maps the 20-byte SCR record: 8-byte area name, then record ID, record length and total length as
 * big-endian ints.
 */
public class GIIIDMS_SCR_Parm extends GIIIDMS_ByteTools {
// 20 bytes
	public String areaName = new String(new char[8]);
	public int recordID = 0;    // not used
	public int recordLength = 0;// not used
	public int totalLength = 0; // length of the user parameter

		// host code page, set by the caller
	public Charset HostCharset;

	private byte[] recordBytes = new byte[20];

  public GIIIDMS_SCR_Parm() {
	}

	public GIIIDMS_SCR_Parm(int newLength) {
		this.totalLength = newLength;
	}

	public boolean ResetInternalLayout(){
    	return ToInternalLayout(this.recordBytes);
	}

	public boolean ToInternalLayout(byte[] getBytes){
		try {
			this.areaName = ToUTF8Str(getBytes,0,8);
			this.recordID = BytesToInt(getBytes,8);
			this.recordLength = BytesToInt(getBytes,12);
			this.totalLength = BytesToInt(getBytes,16);
			
		return true;
    	} catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();
			return false;
		}
	}

	public boolean GetByteArray(byte[] getBytes){
    	if (getBytes.length != recordBytes.length){
        	return false;
    	}
    	try {
       if (!packFields()){
           return false;
       }
		   CopyBytesToBytes(getBytes, 0, this.recordBytes, 0, this.recordBytes.length);
			 return true;
    } catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();
			return false;
    }
	}

	public byte[] ReturnByteArray(){
    	if (!packFields()){
        	return null;
    	}
		return recordBytes;
	}

	public int GetByteSize(){
		return this.recordBytes.length;		
	}

	private boolean packFields(){
    try {
			CopyBytesToBytes(recordBytes,0,ToHostChar(areaName.toCharArray(),0,8),0,8);
			CopyBytesToBytes(recordBytes,8,IntToBytes(recordID),0,4);
			CopyBytesToBytes(recordBytes,12,IntToBytes(recordLength),0,4);
			CopyBytesToBytes(recordBytes,16,IntToBytes(totalLength),0,4);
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
		Arrays.fill(field,Math.min(v.length-pos,len),len,' ');
		CharBuffer inbuffer= CharBuffer.wrap(field);
			
		binarybuffer=HostCharset.encode(inbuffer).array();
		return binarybuffer;
	}
	

	// Use Current Charset to convert to UTF-16
	public String ToUTF8Str(byte[] v,int pos,int len) throws Exception {
		String msg = null;
		
		ByteBuffer inbuffer= ByteBuffer.wrap(v,pos,len);
			
		msg=HostCharset.decode(inbuffer).toString();
		return msg;
	}
	
} // end of Class GIIIDMS_SCR_Parm
