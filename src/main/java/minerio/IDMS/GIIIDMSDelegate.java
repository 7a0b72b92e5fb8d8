/*
 * Runs one call to a remote program through an HTTP web service, using a 724-byte control block
 * passed as parameter 0 and up to 20 further byte-array parameters that are updated in place. The
 * block is decoded in the host charset into a GIIIDMS_Parms, checked, and given offsets and
 * lengths for every parameter. The re-encoded block, followed by each parameter's bytes or its
 * 20-byte GIIIDMS_SCR_Parm header, is posted by getPost. On status 200 the reply's block and
 * parameter data are copied back into the caller's arrays. On other statuses, and on some
 * validation failures, a return code and message are written into the caller's block instead of
 * throwing.
 */
package minerio.IDMS;

import minerio.IMineRio;
import minerio.IMineRioCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Sends the IDMS request block and the user parameters to the Ivory web service and copies the results back.
public class GIIIDMSDelegate implements IMineRio {
	public void executeMineRio(IMineRioCallback callback)
			throws Exception {

		byte[] ivbytes;
		int IVPos;
		GIIIDMS_Parms p=new GIIIDMS_Parms();
		int num;
		String url1;
		
		num = callback.getNumberOfParameters();
		// Accepted counts run from 2 to 21 inclusive, so there are at most 20 user parameters,
		// which matches the 20-entry arrays used below.
		if (num<2) {
			throw new Exception("Number of Parameters error, number of parms = "+ num + " but should be > 2.");
		} else if (num>21) {
			throw new Exception("Number of Parameters error, number of parms = "+ num + " but should be < 21.");
		}
		
		ivbytes=callback.getParameter(0);
		// The fixed layout read by ToInternalLayout needs at least 724 bytes.
		if (ivbytes.length<724) {
			throw new Exception("First parameter is not the IVORY IDMS Client control Block. Invalid Length:"+ivbytes.length);
		}

		// Must be set before ToInternalLayout, whose decoding uses HostCharset.
		p.HostCharset = callback.getHostCharset();
		
		p.ToInternalLayout(ivbytes);
		
		if (p.debug_flag.equalsIgnoreCase("1")) {
			callback.writeToTrace("IDMS Request Block before processing");
			callback.dumpToTrace(ivbytes,0,ivbytes.length);
		}
		
		// This only matches when the block was decoded with the right host charset, so a wrong
		// charset also ends up here.
		if (!p.eye_catcher.equalsIgnoreCase("<IVORY IDMS CLIENT> ")) {
			throw new Exception("First paramater is not the IDMS Request Block or Please check JAVA Charcter Encding as Host Code Page / Big Endian ");
		}
		
		if (!p.version.equalsIgnoreCase("01") && !p.version.equalsIgnoreCase("02")) {
			throw new Exception("Invalid IVORY IDMS Request block version. " + p.version + " should be 02");
		}
		
		// Blanks become NUL and trim strips both from the ends, so a blank-padded field such as
		// "myhost" plus 58 blanks becomes "myhost".
		String ip = new String(p.IPaddress.replace(' ',(char) 0x0).trim());
		String pt = new String(p.port.replace(' ',(char) 0x0).trim());
		String ssl="http://";
		if (ip.toUpperCase().startsWith("SSL:")) {
			ssl="https://";
			ip=ip.substring(4);
		}
		url1 = new String(new char[120]);
		url1 = ssl + ip + ":" + pt + "/IvoryWS/gtivory.commarea";
		// parameters from this position on are passed as SCR records
		int ParmScrStart= num;

		// Fewer than 3 non-blank characters sets code 1698 in the caller's block and returns
		// without sending anything.
		if (p.Program_to_call.replace(' ',(char) 0x0).trim().length()<3) {
			p.return_code=1698;
			p.return_msg="Please specify the target program name:" + p.Program_to_call;
			// ReturnByteArray packs the current fields, and the copy overwrites the caller's block
			// so it sees return_code and return_msg.
			System.arraycopy(p.ReturnByteArray(), 0, ivbytes,0, ivbytes.length);
			return;
		}
		p.Raw_UserID_Pwd = p.Userid.replace(' ',(char) 0x0).trim()+":"+p.Password.replace(' ',(char) 0x0).trim(); 

		// A user ID without a password sets code 1697 and returns.
		if (p.Userid.replace(' ',(char) 0x0).trim().length()>0 && p.Password.replace(' ',(char) 0x0).trim().length()<1) {
			p.return_code=1697;
			p.return_msg="Please specify the password: UserID specified, but Pwd not specified.";
			System.arraycopy(p.ReturnByteArray(), 0, ivbytes,0, ivbytes.length);
			return;
		}
		// A value of 0 or of num leaves every parameter raw, while k from 2 to num-1 sends
		// parameters k onward as SCR headers. For example, with num=5 and k=3, parameters 1 and 2
		// go raw and 3 and 4 as SCR. Version 01 always sends every parameter raw.
		if (p.version.equalsIgnoreCase("02")){
			//  Version 02 requires parm_Scratch_record
			if (p.parm_Scratch_record<0 || p.parm_Scratch_record==1 || p.parm_Scratch_record>num) {
				p.return_code=1699;
				p.return_msg="Use Scratch record must not be negative or 1, and cannot exceed the number of parameters.";
				System.arraycopy(p.ReturnByteArray(), 0, ivbytes,0, ivbytes.length);
				return;
			}
			if (p.parm_Scratch_record==0) {
				ParmScrStart=num;
			} else {
				ParmScrStart=p.parm_Scratch_record;
			}
		}
	
		// Parameter 0 is the block itself and is not counted.
		p.parm_counter = num - 1;
		// content_len starts at the block size, while offsets and total_len count only the bytes
		// after the block. Raw parameters of 10 and 30 bytes give offsets 0 and 10, total_len 40
		// and content_len 764.
		p.content_len = ivbytes.length;
		p.total_len=0;
		byte[][] ParmBytes = new byte[20][];
		GIIIDMS_SCR_Parm scr[] = new GIIIDMS_SCR_Parm[20];
		IVPos = 0;
		for (int x=1;x<num;x++) {
			ParmBytes[IVPos]=callback.getParameter(x);

			p.parm_offset[IVPos] =p.total_len;
			if (x < ParmScrStart) {
				p.parm_length[IVPos]=ParmBytes[IVPos].length;
				p.total_len = p.total_len + p.parm_length[IVPos];
				p.content_len = p.content_len + p.parm_length[IVPos];
			} else {
				// An SCR parameter adds only a 20-byte header, which carries the user array's
				// length in totalLength; its data is not sent.
				scr[IVPos] =new GIIIDMS_SCR_Parm();  
				scr[IVPos].HostCharset = callback.getHostCharset();
				scr[IVPos].totalLength=ParmBytes[IVPos].length;
				
				p.parm_length[IVPos]=scr[IVPos].GetByteSize();
				p.total_len = p.total_len + scr[IVPos].GetByteSize();
				p.content_len = p.content_len + scr[IVPos].GetByteSize();
			}
			IVPos++;
		}
		byte[] sndbytes = new byte[p.content_len];
		int sndlen=0;
		// Packing happens after the counter, offsets and lengths are set, so the sent block
		// carries them.
		System.arraycopy(p.ReturnByteArray(), 0, sndbytes,0, ivbytes.length);
		sndlen=ivbytes.length;
		for (int x=0; x<p.parm_counter; x++) {
			// Stored offsets are relative to the end of the block, so the block length is added.
			IVPos=p.parm_offset[x]+ivbytes.length;
			// x here is zero-based while ParmScrStart counts parameter positions, so x+1 is
			// compared to match the test above.
			if (x+1<ParmScrStart) {
				System.arraycopy(ParmBytes[x], 0, sndbytes,IVPos, p.parm_length[x]);
				callback.writeToTrace("User Parm " + x +" before processing:");
				callback.dumpToTrace(ParmBytes[x],0,ParmBytes[x].length);
			} else {
				byte[] ScrBytes = new byte[scr[x].GetByteSize()];
				
				scr[x].GetByteArray(ScrBytes);
				System.arraycopy(ScrBytes, 0, sndbytes,IVPos, p.parm_length[x]);
				callback.writeToTrace("User Parm " + x +" before processing (passed as SCR record):");
				callback.dumpToTrace(ParmBytes[x],0,ParmBytes[x].length);
			}			
		}
		
		if (p.debug_flag.equalsIgnoreCase("1")) {
			callback.writeToTrace("Data being sent to IDMS:");
			callback.dumpToTrace(sndbytes,0,sndbytes.length);
		}
		// getPost sets p.http_ret_code; ret is null if the status is not 200 or the body is empty.
		byte[] ret = getPost(url1, sndbytes,p);
	
		if (p.http_ret_code==200) {
			IVPos=0;
			// The reply must begin with a full control block.
			if (ret==null || ret.length<ivbytes.length) {
				throw new Exception("Returned data length was " + (ret==null ? 0 : ret.length) + " but should be >= " + ivbytes.length);
			}
			System.arraycopy(ret, 0, ivbytes,0,ivbytes.length);
			// The lengths are replaced with those the reply declares at 568+8x; a zero length
			// means nothing comes back for that parameter.
			p.SetParamLengths(ivbytes);
			if (p.debug_flag.equalsIgnoreCase("1")) {
			    callback.writeToTrace("IDMS Request Block after processing");
			    callback.dumpToTrace(ivbytes,0,ivbytes.length);
			}

			// Returned parameter data follows the block back to back, in parameter order, skipping
			// zero-length entries; the sent offsets are not used here.
			IVPos=ivbytes.length;
			for (int x=0; x<p.parm_counter; x++) {
				if (p.parm_length[x]>0) { 
					if (ret.length-IVPos<p.parm_length[x]) {
						throw new Exception("Returned size of parameter " + x + " was " + p.parm_length[x] + " but only " + (ret.length-IVPos) + " bytes were returned");
					}
					if (x<ParmScrStart) {
						// Returned data must fit the caller's array; a shorter reply overwrites
						// only the leading bytes and leaves the rest. SCR parameters also receive
						// their returned data into the user array.
						if (ParmBytes[x].length>=p.parm_length[x]) {
							System.arraycopy(ret, IVPos, ParmBytes[x], 0, p.parm_length[x]);
						} else {
							throw new Exception("Returned size of parameter " + x + " was " + p.parm_length[x] + " but should be <= " + ParmBytes[x].length);
						}
					} else {
						if (ParmBytes[x].length>=p.parm_length[x]) {
							System.arraycopy(ret, IVPos, ParmBytes[x], 0, p.parm_length[x]);
						} else {
							throw new Exception("Returned size of parameter " + x + " was " + p.parm_length[x] + " but should be <= " + ParmBytes[x].length);
						}
					}
					IVPos=IVPos+p.parm_length[x];
				}
				callback.writeToTrace("User Parm " + x +" after processing:");
				callback.dumpToTrace(ParmBytes[x],0,ParmBytes[x].length);
			}	
		} else {
			// A non-200 status becomes the return code, and a message is chosen by status: 404,
			// 403/401, 400, or any other value.
			p.return_code=p.http_ret_code;
			if (p.http_ret_code==404) {
				//Program Not Found
				p.return_msg="Program " + p.Program_to_call +" was not found in IDMS/DC.";
				System.arraycopy(p.ReturnByteArray(), 0, ivbytes,0, ivbytes.length);
			}
			if (p.http_ret_code==403) {
				// Not Authorized
				p.return_msg="Not Authorized returned from IDMS/DC.";
				System.arraycopy(p.ReturnByteArray(), 0, ivbytes,0, ivbytes.length);
			}
			if (p.http_ret_code==401) {
				// Not Authorized
				p.return_msg="Not Authorized returned from IDMS/DC.";
				System.arraycopy(p.ReturnByteArray(), 0, ivbytes,0, ivbytes.length);
			}
			if (p.http_ret_code==400) {
				p.return_msg="Invaild Parameter returned from IDMS/DC. Please read IDMS Log";
				System.arraycopy(p.ReturnByteArray(), 0, ivbytes,0, ivbytes.length);
			}
			if (p.http_ret_code!=400 && p.http_ret_code!=401 && p.http_ret_code!=403 && p.http_ret_code!=404) {
				p.return_msg="Internal Error returned from IDMS/DC. Please read IDMS Log.";
				System.arraycopy(p.ReturnByteArray(), 0, ivbytes,0, ivbytes.length);
			}
			callback.writeToTrace("commarea after processing");
			callback.dumpToTrace(ivbytes,0,ivbytes.length);
		}
	} // end execute method
	
	/**
	 * Posts the body with a fixed Content-Length and returns the response body only on status 200.
	 * A known length is read into an exact-size array, while an unknown length (-1) is read to end
	 * of stream in 4096-byte chunks. Any failure disconnects and is rethrown as an IOException
	 * that keeps only the message.
	 */
	public byte[] getPost(String url, byte[] postContent,GIIIDMS_Parms p)
			throws IOException {

		URL url2;
		HttpURLConnection http = null;
		OutputStream output;

		byte[] buffer;
		int count = 0;
		
		byte[] ret = null;
		buffer = new byte[4096];

		int clen;
		clen = postContent.length;
		try {
			url2 = new URL(url);
			http = (HttpURLConnection) url2.openConnection();
			http.setDoInput(true);
			http.setDoOutput(true);
			http.setUseCaches(false);
			http.setRequestMethod("POST");
			http.setRequestProperty("Content-Type",	"application/binary");
			http.setConnectTimeout(3000);
			http.addRequestProperty("User-Agent", "IVORY JAVA GIIIDMS");
			http.addRequestProperty("Accept", "application/binary, */*");
			// Declares the body length up front, so exactly clen bytes must be written.
			http.setFixedLengthStreamingMode(clen);
			output = http.getOutputStream();
			if (postContent!=null){
				output.write(postContent);
			}
			// Sends the request and blocks until the status line arrives.
			p.http_ret_code = http.getResponseCode();

			if (p.http_ret_code==200) {
				int blen = http.getContentLength();
				if (blen>0) {
					ret = new byte[blen];
					InputStream is = http.getInputStream();
					count = 0;
					int cnt = 0;
					int slen = blen;
					// Reads until slen reaches 0 or the stream ends; if fewer than blen bytes
					// arrive, the tail of ret stays zero.
					while (count != -1) {
						count = is.read(ret, cnt, slen);	
						cnt=cnt+count;
						if (count==-1) {
							break;
						}
						slen=slen-count;							
					}
				}
				if (blen<0) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					InputStream is = http.getInputStream();
					count = 0;
					while (count != -1) {
						count = is.read(buffer, 0, buffer.length);
					  if (count == -1) {
					    break;
					  }
					  bos.write(buffer, 0, count);
					}
					ret = bos.toByteArray();
				}
			}
		} catch (Exception e) {
			if (http != null) {
				http.disconnect();
			}
			throw new IOException(e.getMessage());
		} // end of try/catch. Net I/O
		
		http.disconnect();

		return ret;
	} // end getPost								                   
}
