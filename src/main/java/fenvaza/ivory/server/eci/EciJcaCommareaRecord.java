package fenvaza.ivory.server.eci;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.resource.cci.Record;
import javax.resource.cci.Streamable;

/**
 * Commarea data proxy for JCA support.
 */
public class EciJcaCommareaRecord implements Record, Streamable {

	private byte[] commarea = null;
	private String recordName = null;
	private String recordShortDescription = null;

	private String errorMessage = null;

	/**
	 * Set commarea (contains the data exchanged with the CICS program).
	 * 
	 * @param data
	 */
	public void setCommarea(byte[] data) {
		commarea = data;
	}

	/**
	 * Get commarea (contains the data exchanged with the CICS program).
	 * 
	 * @return the data
	 */
	public byte[] getCommarea() {
		return commarea;
	}

	/**
	 * Get error message.
	 * 
	 * @return the error message
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setRecordName(String newName) {
		recordName = newName;
	}

	public String getRecordName() {
		return recordName;
	}

	public void setRecordShortDescription(String newDescription) {
		recordShortDescription = newDescription;
	}

	public String getRecordShortDescription() {
		return recordShortDescription;
	}

	/**
	 * The copy shares the same commarea array, so writes through either record are seen by both.
	 */
	public Object clone() throws CloneNotSupportedException {
		EciJcaCommareaRecord r = new EciJcaCommareaRecord();
		r.commarea = commarea;
		r.recordName = recordName;
		r.recordShortDescription = recordShortDescription;
		r.errorMessage = errorMessage;

		return r;
	}

	public void read(InputStream in) throws IOException {
		try {
			if (in.available() > 0) {
				// Reads into the existing commarea array, so setCommarea must have been called
				// first; at most commarea.length bytes are read and the count is not kept.
				// Failures are stored in errorMessage; I/O errors are also rethrown.
				in.read(commarea);
			}
		} catch (IOException e) {
			errorMessage = e.getMessage();
			throw e;
		} catch (Exception e) {
			errorMessage = e.getMessage();
		}
	}

	public void write(OutputStream out) throws IOException {
		try {
			// Failures, including a null commarea, are stored in errorMessage; I/O errors are
			// also rethrown.
			out.write(commarea);
		} catch (IOException e) {
			errorMessage = e.getMessage();
			throw e;
		} catch (Exception e) {
			errorMessage = e.getMessage();
		}
	}

}
