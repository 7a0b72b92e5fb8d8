/*
 * Helpers for big-endian 4-byte integers, length-bounded copies with blank padding, and strings in
 * the platform default charset. Failures are printed and reported through a fallback return value
 * (0, false or "") rather than thrown.
 */
package minerio.IDMS;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// byte tools class
public class GIIIDMS_ByteTools {

 	/**
 	 * Reads 4 bytes at offset as a big-endian int, so bytes 00 00 01 2C give 300; out-of-range
 	 * input prints the error and returns 0.
 	 */
 	public int BytesToInt(byte[] srcBytes, int offset) {
		int ret = (int) 0;
		try {
			ByteBuffer ByteBuf = ByteBuffer.allocate(4);
			ByteBuf.order(ByteOrder.BIG_ENDIAN);
			ByteBuf.position(0);
			ByteBuf.put(srcBytes, offset, 4);
			ByteBuf.position(0);
			ret = ByteBuf.getInt();
		} catch (BufferUnderflowException e) {
			System.out.println(e.toString());
			e.printStackTrace();
		} catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();
		}
		return ret;
	}
		
	/**
	 * The reverse of BytesToInt: 300 gives 00 00 01 2C.
	 */
	public byte[] IntToBytes(int aa) {
		byte[] ret = new byte[4];
		try {
			ByteBuffer ByteBuf = ByteBuffer.allocate(4);
			ByteBuf.order(ByteOrder.BIG_ENDIAN);
			ByteBuf.position(0);
			ByteBuf.putInt(aa);
			ByteBuf.position(0);
			ByteBuf.get(ret,0,4);
		} catch (BufferUnderflowException e) {
			System.out.println(e.toString());
			e.printStackTrace();
		} catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * If the source is shorter than len, all of it is copied and the rest is filled with byte
	 * 0x20. A 3-byte source copied with len 6 gives 3 data bytes and 3 bytes of 0x20.
	 */
	public boolean CopyBytesToBytes(byte[] dstBytes, int dpos, byte[] srcBytes, int spos, int len){
		try {
			if (srcBytes.length<len){
				System.arraycopy(srcBytes,spos,dstBytes,dpos,srcBytes.length);
				for (int x=srcBytes.length;x<len;x++) {
					dstBytes[x+dpos]=' ';
				}
			} else {
				System.arraycopy(srcBytes,spos,dstBytes,dpos,len);
			}
	    return true;
		} catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Converts with the platform default charset, not a host charset; a failed copy returns false.
	 */
	public boolean CopyStringToBytes(byte[] dstBytes, int dpos, String srcString, int spos, int len){
		try {
			if (srcString.length()<len){
				byte[] getn= new byte[spos+len];
				System.arraycopy(srcString.getBytes(),spos,getn,0,srcString.length());
				for (int x=srcString.length();x<len;x++) {
					getn[x]=' ';
				}
				System.arraycopy(getn,0,dstBytes,dpos,len);
			} else {
				System.arraycopy(srcString.getBytes(),spos,dstBytes,dpos,len);
			}
	    return true;
		} catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Decodes with the platform default charset and returns "" on any failure.
	 */
	public String BytesToString(byte[] getBytes, int spos, int len) {
		try {
			return new String(getBytes, spos, len);
   	} catch (Exception e) {
		System.out.println(e.toString());
		e.printStackTrace();
		return "";
   	}

	}

}
