/*
 * Runs one SQL statement through a JDBC driver loaded by class name and writes the rows into a
 * caller-supplied ByteBuffer as binary records, one page at a time. A caller sets the connection
 * and query fields, the output buffer and its length, then calls processRequest; while isMoreData
 * reports true it calls getMoreData for each next page, reading getNumRecsReturned and
 * getReturnCode after each call. processRequest loads the driver, connects and executes, then
 * processResults pulls rows through gotoNextRow, getCurrentRecord and placeRecordInBuffer until
 * the page is full or the rows run out. Each column becomes a byte array, either the driver's raw
 * bytes or a type-based conversion, padded up to the driver's column size. The connection,
 * statement and result set stay open between pages and are closed once a call fails or the rows
 * are exhausted.
 */
package fenvaza.ivory.server.tcajdbc;

import fenvaza.ivory.server.jniglue.Glue;
import fenvaza.ivory.server.jniglue.GlueParamsContainer;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.LinkedList;

public class TcaJDBCSupport {
	
	/**
	 * Compared with databaseType in buildConnectionString: a match on db2Type adds "DB2 ", a match
	 * on sqlType adds "SQL ", and any other value adds no type text after "/D:".
	 */
	public int db2Type = 1;
	public int sqlType = 2;
	
	/**
	 * Codes stored in returnCode on failure; 0 means no error has been recorded since the last
	 * reset.
	 */
	protected static int errorLoadingJDBCDriverClass = 1;
	protected static int errorConnectingToTcAccess = 2;
	protected static int errorClosingResultSet = 3;		
	protected static int errorClosingConnection = 4;
	protected static int errorClosingStatement = 5;
	protected static int errorReadingNextRow = 6;
	protected static int errorCreatingStatement = 7;
	protected static int errorExecutingStatement = 8;	
	protected static int errorCaluclatingRecordLength = 9;
	protected static int errorGettingCurrentRecord = 10;
	protected static int errorUnExpectedException = 11;
	protected static int errorGettingByteArrayBasedOnColumnType = 12;
	protected static int errorGettingByteArrayBasedOnColumnSize = 13;
	protected static int errorMaximumNumberOfRowsProcessed = 14;
	protected static int errorColumnTypeNotSupported = 15;
	protected static int errorGettingColumnLength = 16;
	
	/**
	 * The trailing space separates the prefix from the "/D:" option that buildConnectionString
	 * appends.
	 */
	private static String connectionPrefix = "jdbc:TCAJDBC ";		
	private static String driverClassName = "TcaJdbc.JdbcDriver";	
	/**
	 * Used to encode character, date and time values in getByteArrayBasedOnColumnType.
	 * prepareForRequest does not clear it, so it carries over between requests.
	 */
	protected Charset hostCharset = null;
	
	protected String hostName = null;
	protected String port = null;
	protected String sqlStatement = null;

	protected String userid = null;	
	protected String password = null;	
	protected String errorMsg = null;
	/**
	 * When null, createStatementAndExecuteQuery runs the statement as an update and no result set
	 * is read.
	 */
	protected ByteBuffer outputBuffer = null;	

	/**
	 * getConfigDir reads a field of this container, so it must be set before processRequest; if it
	 * is null, getConnection fails with errorConnectingToTcAccess.
	 */
	protected GlueParamsContainer gpc = null;
	protected String db2DataSource = null;
	protected String db2LifeTime = null;
	/**
	 * Only used as the dividend when computing how many records fit in one page; it is not checked
	 * against the buffer's real capacity.
	 */
	protected int outputBufferLen = 0;
	protected int returnCode = 0;
	/**
	 * Zero means the first record of the current query has not been measured yet;
	 * processResultSetRow uses that to trigger setBufferLimitsBasedOnRecordLength once per query.
	 */
	protected int recordLength = 0;
	protected int numRecsReturned = 0;
	/**
	 * Limit on totalRecordsReturned across all pages of one query, not per page.
	 */
	protected int maxRecords = 0;
	protected int databaseType = 0;	
	
	/**
	 * True while the cursor was not on the last row before the latest move, so false only after an
	 * attempt to move past the last row; processRequest and getMoreData close the JDBC resources
	 * when it is false.
	 */
	protected boolean fMoreData = false;
	/**
	 * These three handles outlive a single call so getMoreData can continue from the same cursor.
	 */
	protected Connection tcaconn = null;
	protected Statement stmt = null;
	protected ResultSet rset = null;	
	/**
	 * Records per page, set from the first record's length; stays 0 until a record has been
	 * measured.
	 */
	protected int numberOfRecordThanCanBePlacedInBuffer = 0;	
	/**
	 * Holds one byte array per column of the row last read, in column order; replaced for every
	 * row.
	 */
	protected LinkedList currentRecordData = null;
	/**
	 * Counts records placed across all pages of the query and is compared with maxRecords.
	 */
	protected int totalRecordsReturned = 0;		
	
/**
 * This method prepares this object for it's next 
 * set of execution controls.
 */
public void prepareForRequest(){
	
	// Clears request parameters and results only; hostCharset, gpc and any open connection,
	// statement and result set are left as they are.
	hostName = null;
	port = null;
	sqlStatement = null;
	userid = null;	
	password = null;	
	errorMsg = null;
	outputBuffer = null;	     
	outputBufferLen = 0;
	returnCode = 0;
	recordLength = 0; 
	numRecsReturned = 0;   	
	maxRecords = 0;
	databaseType = 0;	
	fMoreData = false;
	
}
/**
 * This method will set the Host Charset for this JDBC Object
 * @param hostCharset
 */
public void setHostCharset(Charset hostCharset){
    this.hostCharset = hostCharset;
}
	
/**
 * This method will set the glue params container holding common glue params across the different glues.
 * @param parms glue params container.
 */
public void setGlueParamsContainer(Object parms){
	// A non-GlueParamsContainer argument makes this cast throw a ClassCastException to the caller.
	gpc = (GlueParamsContainer)parms;
	
}	
/**
 * This method will set the host name 
 * @param String hostName.
 */
public void setHostName(String hostName){
	this.hostName = hostName;
}	

/**
 * This method will set the port 
 * @param String port.
 */
public void setPort(String port){
	this.port = port;
}	

/**
 * This method will set the SQL Statement to execute 
 * @param String sqlStatement
 */
public void setSQLStatement(String sqlStatement){
	this.sqlStatement = sqlStatement;
}	
/**
 * This method will set the UserId to use when connecting to the database.
 * @param String userid
 */
public void setUserid(String userid){
	this.userid = userid;
}	
/**
 * This method will set the password to use when connecting to the database.
 * @param String password.
 */
public void setPassword(String password){
	this.password = password;
}	
/**
 * This method will set the Maxiumum Number of Records to be returned in one query
 * @param int maxRecords.
 */
public void setMaxRecords(int maxRecords){
	this.maxRecords = maxRecords;
}	

/**
 * Accepts the data source name; the value is ignored.
 * @param String db2DataSource.
 */
public void setDb2DataSource(String db2DataSource){
	;
}	
/**
 * Accepts the DB2LifeTime parameter; the value is ignored.
 * @param db2LifeTime
 */
public void setDb2LifeTime(String db2LifeTime){
	;
}	

/**
 * This method will set the DatabaseType 
 * @param databaseType.
 */  
public void setDatabaseType(int databaseType){
	this.databaseType = databaseType;
}	
/**
 * This method will set the outputBuffer
 * @param ByteBuffer outputBuffer
 */  
 
public void setOutputBuffer(ByteBuffer outputBuffer){  
	this.outputBuffer = outputBuffer;  
	// This sets the byte order on the caller's own buffer object.
	this.outputBuffer.order(ByteOrder.BIG_ENDIAN);
}

/**
 * This method will set the outputBufferLength
 * @param int outputBufferLen
 */  
public void setOutputBufferLength(int outputBufferLen){
	this.outputBufferLen = outputBufferLen;	
}

/**
 * This method will return the ByteBuffer used for outputting data.
 * @return ByteBuffer outputBuffer
 */ 
public ByteBuffer getOutputBuffer(){
	return outputBuffer;
}

/**
 * This method will return the return code
 * @return int returnCode
 */ 
public int getReturnCode(){
	return returnCode;
}
/************************
 * This method will return the recordLength for one record
 * @return int recordLength
 */
 
public int getRecordLength(){
	return recordLength;
}

/************************
 * This method will return the Number of Records returned
 * for one request
 * @return int numRecsReturned
 */ 
public int getNumRecsReturned(){
	return numRecsReturned;
}

/**
 * This method will return the moreData flag
 * @return boolean fMoreData
 */ 
public boolean isMoreData(){
	return fMoreData;
}
/**
 * This method will return the Error Message
 * @return String errorMsg
 */ 
public String getErrorMsg(){
	return errorMsg;
}
/**
 * This method will process the SQL Request
 * @return boolean: True  = if everything set OK
 *                  False = if error occured
 */   
	public boolean processRequest(){
		boolean fSuccess = true;				
		
		try{
			// The query step must succeed first, since processResults reads from the result set it
			// creates.
			fSuccess = initializeDataAndExcecuteQuery();  	
			if(fSuccess)
			  fSuccess = processResults();
			
			} catch(Exception e){//We should never get here!
				fSuccess = false;
				errorMsg = e.getMessage();
				returnCode = errorUnExpectedException;	
		        } finally {
		        	// Resources stay open only when the first page succeeded and more rows remain,
		        	// so that getMoreData can continue.
		        	if(!fSuccess || !fMoreData)
				   cleanUpJDBCResources();
		         }   
		        return fSuccess;
	};      //End Of processRequest

/**
 * This method will retrieve the next set of available data
 * @return boolean: True  = if everything set OK
 *                  False = if error occured
 */      

public boolean getMoreData(){
	boolean fSuccess = true;
	// Only the per-page count is reset; recordLength and the page capacity from the first page
	// still apply, and writing continues at the buffer's current position.
	numRecsReturned = 0;
	try {      
		  fSuccess = processResults();

	} catch(Exception e){//We should never get here!
		fSuccess = false;
		errorMsg = e.getMessage();
		returnCode = errorUnExpectedException;
         }  
	finally{
	  	   if(!fSuccess || !fMoreData)   
		    cleanUpJDBCResources();
	      }
     return fSuccess;
	
      }     
	
protected byte[] getByteArrayBasedOnColumnSize(int column, ResultSetMetaData rsmd){
	byte[] byte_buffer = null;
	try{ 
        // The driver's column size, or -1 if it could not be read.
        int columnDisplaySize = getColumnLength(column);         
        // For a size of 0 or -1 the result stays null, which makes getCurrentRecord fail the row.
        if(columnDisplaySize > 0){
        	
        	byte_buffer = new byte[columnDisplaySize];
        	//initialize byte_buffer elements to zero
        	for(int i = 0;i<columnDisplaySize;i++)byte_buffer[i] = 0;            		 
         }
	  }   catch(Exception e){
    	  errorMsg = e.getMessage();
    	  returnCode = errorGettingByteArrayBasedOnColumnSize;
     }
	return byte_buffer;
}  
/**	This method will allocate a byte buffer(endianness is BigEndian)
 *  based on the given integer size. 
 *  @param int size.  
 *  @return ByteBuffer allocated byte buffer for given size. 
 */

protected ByteBuffer allocateByteBuffer(int size) {
    
	// A fresh big-endian buffer, so putInt and putShort below store the most significant byte
	// first.
	ByteBuffer bb = ByteBuffer.allocate(size);
	bb.order(ByteOrder.BIG_ENDIAN);
    return bb;
}


protected int getColumnLength(int index){
    int columnDisplaySize = 0;
    try {
	    ResultSet rsError = rset;
	    // Casts to the driver's own result set and metadata classes; if rset is of any other class
	    // the cast throws and the catch returns -1. getFields is called first and its result is
	    // not used here.
	    TcaJdbc.ResultSetMetaData rsmdError = (TcaJdbc.ResultSetMetaData) ((TcaJdbc.ResultSet) rsError).getMetaData();
	    rsmdError.getFields();
	    columnDisplaySize = rsmdError.getColumnSize(index);
	        
     } catch(Exception e){
	       returnCode = errorGettingColumnLength;
	       errorMsg = e.getMessage();	           
	       // Callers treat -1 as a failed column, together with the codes set here.
	       columnDisplaySize = -1;	        
     }
	
	return columnDisplaySize;
}

protected byte[] getByteArrayBasedOnColumnType(int column, ResultSetMetaData rsmd){
	byte[] byte_buffer = null;
	boolean fException = false;
	try{
		
		int columnType = rsmd.getColumnType(column);			
		// Reached only when rset.getBytes throws; each branch leaves byte_buffer null for an SQL
		// NULL value, which then falls back to the zero-filled column-size array below.
		switch(columnType){
           case Types.DECIMAL:
        	   String stringFromBigDecimal = null;
        	   // DECIMAL becomes packed decimal exactly as wide as the driver's column size; see
        	   // getBytesFromDecimal.
        	   BigDecimal myDecimal = rset.getBigDecimal(column);
        	   if(myDecimal != null)
        		 stringFromBigDecimal = myDecimal.toPlainString();
	           if (stringFromBigDecimal != null)
	           byte_buffer = getBytesFromDecimal(stringFromBigDecimal,getColumnLength(column)); 
		    break;	        		
           case Types.TIME:
    		 String stringValue = null;
    	     Time timeValue = rset.getTime(column);
    	     if(timeValue != null)
    	    	 stringValue = timeValue.toString();
    	     if (stringValue != null)
    	         byte_buffer = hostCharset.encode(stringValue).array();
   		 break;            	    
           case Types.DATE:
       		 stringValue = null;
        	 Date dateValue = rset.getDate(column);
        	 if(dateValue != null)
        	   stringValue = dateValue.toString();
        	 if (stringValue != null)
        	    byte_buffer = hostCharset.encode(stringValue).array();
       		 break;            
           case Types.TIMESTAMP:
        		stringValue = null;
        		Timestamp timestampValue = rset.getTimestamp(column);
        		if(timestampValue != null)
        		  stringValue = timestampValue.toString();
        		if (stringValue != null)
        		   byte_buffer = hostCharset.encode(stringValue).array();
        		 break;            
           case Types.CHAR:
           case Types.VARCHAR:
           case Types.LONGVARCHAR:
           case Types.BOOLEAN:
        		stringValue = rset.getString(column);
        		if (stringValue != null)
        		   byte_buffer = hostCharset.encode(stringValue).array();
        		 break;            
           case Types.INTEGER:
        	  int intValue = rset.getInt(column);
               // Four big-endian bytes, e.g. 258 becomes 00 00 01 02.
               byte_buffer = allocateByteBuffer(4).putInt(intValue).array();
           break;
            
           case Types.SMALLINT:
        	   short shortValue = rset.getShort(column);
        	   byte_buffer = allocateByteBuffer(2).putShort(shortValue).array(); 
           break;
           case Types.FLOAT:
        	  rset.getFloat(column);
        	  byte_buffer = null;  // float values are not converted; the column-size filler is used
           break;  
           case Types.DOUBLE:
        	  double doubleValue = rset.getDouble(column);
        	  // The double is converted by the Glue helper, which returns the bytes used as this
        	  // column's value.
        	  byte_buffer = Glue.convertToIBMDouble(doubleValue);
           break; 
           default:
        	// Leaves byte_buffer null without an exception, so an unsupported type still gets the
        	// zero-filled column-size array while returnCode records the error.
        	returnCode = errorColumnTypeNotSupported;	
        	errorMsg = "SQL Type " + columnType + " not support in column.";  
          break; //default	       			
         } //case	        		        	
           		        		
	 } catch(Exception e){
        	fException = true;    
        	errorMsg = e.getMessage();
    	    returnCode = errorGettingByteArrayBasedOnColumnType;
    	    byte_buffer = null;
   	     }
	 // After an exception null is returned as is; only a null value without an exception gets the
	 // column-size filler.
	 if(!fException && byte_buffer == null)	    
        byte_buffer = getByteArrayBasedOnColumnSize(column, rsmd);

	return byte_buffer;
}  
protected boolean isValidType(int columnType){
	boolean fValid = false;
     // Accepts the same twelve types that getByteArrayBasedOnColumnType converts, so that method's
     // default branch is not reached through getColumnValueAsByteArray.
     switch(columnType){
        case Types.CHAR:
          fValid = true;
        break;	        	
        case Types.DATE:
       	  fValid = true;
         break;            
         case Types.TIMESTAMP:
       	   fValid = true;  
         break;            
         case Types.INTEGER:
    	   fValid = true;  
         break;
         case Types.SMALLINT:
      	    fValid = true;       	
          break;  
         case Types.TIME:
         	fValid = true;     	
            break;  
         case Types.VARCHAR:
         	fValid = true;        	
            break; 
          case Types.FLOAT:
      	     fValid = true;        	
             break; 
           case Types.DOUBLE:
      	      fValid = true;        	
              break; 
           case Types.DECIMAL:
        	      fValid = true;        	
                break; 
            case Types.LONGVARCHAR:
        	      fValid = true;        	
                break; 
            case Types.BOOLEAN:
        	      fValid = true;        	
                break; 
        default:
     	  returnCode = errorColumnTypeNotSupported;	
     	  errorMsg = "SQL Type " + columnType + " not supported.";        		 
       break; //default	       			
     } //case	 
	return fValid;		
};
public byte[] getBytesFromDecimal(String strDecimal, int columnDisplaySize)
// Encodes the value as packed decimal with sign nibble 0xC (positive) or 0xD (negative)
{
    // Example: "-123.45" with size 4 gives digits 1,2,3,4,5 and sign 0xD, producing 00 12 34 5D.
    // The decimal point is dropped, so the scale is not encoded in the bytes.
    byte[] decimalBuffer = new byte[columnDisplaySize];
    byte[] inbuf = null;
    StringBuffer decimal = new StringBuffer(strDecimal);
    Byte decimalByte = null;
    // 13 is 0xD for a leading minus, 12 is 0xC otherwise; the sign goes in the low nibble of the
    // last byte.
    int packedDecimalSign =  (strDecimal.startsWith("-")) ?  13 : 12;
    
    if (strDecimal.startsWith("-")) { decimal.deleteCharAt(0); }
    
    int decimalPoint = decimal.indexOf(".");
    if (decimalPoint >= 0)
       decimal.deleteCharAt(decimalPoint);
    
    inbuf = new byte[decimal.length()];
    
    for (int i = 0; i < inbuf.length; i++)
        inbuf[i] = (byte) Character.digit(decimal.charAt(i),10);
    
    // an even digit count leaves the first digit alone in the low nibble of the first byte
    boolean oddBytes = (inbuf.length % 2 == 0) ? true : false;
    // Bytes needed for the digits plus the sign nibble: 5 digits need (5+1)/2 = 3 bytes, while 4
    // digits need 4/2+1 = 3 bytes with the first digit alone in a byte.
    int bytes = 0;
    if(oddBytes == true){
    	bytes = (inbuf.length / 2) +1;
    }
    else {
    	bytes = (inbuf.length+1) / 2;
    }
    
    // If the digits do not fit, only the leading digits that fit are written: "12345" in 2 bytes
    // gives 12 3C.
    if (bytes > columnDisplaySize)  {
    	bytes = columnDisplaySize;
    	oddBytes = false;
    }
    int inbyte = 0;
    int inbufIdx = 0;
    // Unused leading bytes are zero, so narrower values are right-aligned in the field.
    int Idx = columnDisplaySize - bytes;
    while(Idx > 0){
       decimalBuffer[inbyte] = (byte) 0;
       inbyte  = inbyte + 1;
       Idx--;
    }
    // Even digit count: "1234" in 3 bytes writes 01 first, then 23 and 4C.
    if (oddBytes) {		
    	decimalByte = (byte)((inbuf[inbufIdx] & 0xf));
    	decimalBuffer[inbyte] =  decimalByte.byteValue();
		 inbyte = inbyte + 1;		
		 inbufIdx = inbufIdx + 1;
	}
    while (inbyte < columnDisplaySize) {
    	
		decimalByte = (byte)(inbuf[inbufIdx] << 4);
		int i = inbufIdx + 1;
		// Every byte but the last takes two digits; the last takes one digit and the sign nibble.
		if((inbyte+1) < columnDisplaySize){
			decimalByte = (byte)(decimalByte | (inbuf[i] & 0xf));
		}
		else
		{
			decimalByte = (byte)(decimalByte | packedDecimalSign);
		}	
		decimalBuffer[inbyte] =  decimalByte.byteValue();
		inbyte = inbyte + 1;			
		inbufIdx = inbufIdx + 2;
    }

    return decimalBuffer;
}

		
	
	protected void padArray(byte[] byteArray, byte b, int start, int numberOfBytesToPad){
		// Writes b into numberOfBytesToPad consecutive slots from start; the caller guarantees the
		// range fits.
		for(int index = 0; index<numberOfBytesToPad;index++){
			byteArray[start++] = b;
		}
	}
	protected byte[] padByteArrayIfNeeded(byte[] byteArray, int length,int type){
		byte[] paddedArray = byteArray;
		// Only shorter arrays are copied and padded; an array already at or above length is
		// returned unchanged, so a record can be longer than the column sizes suggest.
		if(byteArray != null && byteArray.length < length){			
			paddedArray = new byte[length];
			System.arraycopy(byteArray,0,paddedArray,0,byteArray.length);

			// VARCHAR and LONGVARCHAR pad with 0x40 and TIMESTAMP with 0xF0; every other type
			// keeps the zero bytes of the new array.
			switch(type){
				case Types.LONGVARCHAR:
					padArray(paddedArray,(byte)0x40,byteArray.length,length-byteArray.length);

				break;
				case Types.TIMESTAMP:
					padArray(paddedArray,(byte)0xF0,byteArray.length,length-byteArray.length);
				break;
				case Types.VARCHAR:
					padArray(paddedArray,(byte)0x40,byteArray.length,length-byteArray.length);
				break;
				default:
				break;
			} // case
		} // if
			
		return paddedArray;
	} // method
			

	protected byte[] getColumnValueAsByteArray(int column, ResultSetMetaData rsmd){            
		    byte[] byte_buffer = null;
		    try{ 			    	
		    	
		    	int columnDisplaySize = rsmd.getColumnDisplaySize(column); 
		    	// The driver's column size replaces the display size read on the line before.
		    	columnDisplaySize = getColumnLength(column);
		    	String columnLabelStr = rsmd.getColumnName(column);
		    	int columnType = rsmd.getColumnType(column);
		    	
		    	// isValidType has already set returnCode and errorMsg; the null return makes
		    	// getCurrentRecord fail the row.
		    	if(!isValidType(columnType))
		    	  return byte_buffer;
		    	
	            // The driver's raw bytes are used first for every supported type; type-based
	            // conversion is only the fallback when this call throws.
	            byte_buffer = rset.getBytes(column);  

	            if (byte_buffer == null){
	            	// A SQL NULL becomes a zero-filled array of the column size.
	            	byte_buffer = getByteArrayBasedOnColumnSize(column, rsmd);
	            }
										
		    	} catch(Exception e){		    		    		
		    	  // On any exception the value is rebuilt from its column type instead.
		    	  byte_buffer = getByteArrayBasedOnColumnType(column, rsmd);
		        }

		return byte_buffer; 
		            	
	} // getColumnValueAsByteArray

protected boolean getCurrentRecord(){
	boolean fSuccess = true;
	currentRecordData = null;
	try {
		// Columns are 1-based in JDBC, so the loop runs from 1 to the column count inclusive. The
		// first failing column stops the row and leaves currentRecordData partly filled.
		ResultSetMetaData rsmd = rset.getMetaData();
	    int cols = rsmd.getColumnCount(); 
	    currentRecordData = new LinkedList();
	    byte[] byte_buffer = null;	    
	    
	    for(int column_number = 1; column_number <= cols; column_number++) {

	        byte_buffer = getColumnValueAsByteArray(column_number,rsmd);
	        if(byte_buffer == null){
	        	fSuccess = false;    		    	  
	    	    break;  
	    	    }
            int columnDisplaySize = getColumnLength(column_number);            
            
            // A size of 0 or -1 cannot give a field width, so the row is rejected.
            if(columnDisplaySize <= 0) {                	
                fSuccess = false;
                break;
                 }   
            
            String columnLabelStr = rsmd.getColumnName(column_number);
            // Padding to the column size gives each column a field width of at least that size in
            // the record.
            byte[] paddedByteArray = padByteArrayIfNeeded(byte_buffer,columnDisplaySize,rsmd.getColumnType(column_number));  	        	        						
	    		    	
	        currentRecordData.add(paddedByteArray);	   

	        }//For
					
			} //try
		   	catch(Exception e){
	    		fSuccess = false;
	    		errorMsg = e.getMessage();
	    		returnCode = errorGettingCurrentRecord;	    		
	    	}

	  return fSuccess;
}//getcurrentRecord

protected boolean bufferFull(){
	boolean fResult = false;
	
	// Full once this page's count reaches the capacity; with capacity still 0 this reports full.
	if(numRecsReturned < numberOfRecordThanCanBePlacedInBuffer)
		fResult = false;
	else
		fResult = true;
	return fResult;
}

protected void 	setBufferLimitsBasedOnRecordLength(){
	if(currentRecordData != null){
		for(int column_number = 0;column_number<currentRecordData.size();column_number++){
		   byte[] currentValue = (byte[])currentRecordData.get(column_number);
	       if(currentValue != null){
	    	   recordLength += currentValue.length;	    	   	    	   
		   }
		}//for
	   // Example: padded columns of 10, 4 and 8 bytes give recordLength 22, and an outputBufferLen
	   // of 1000 allows 1000/22 = 45 records per page.
	   numberOfRecordThanCanBePlacedInBuffer = outputBufferLen/recordLength;	
		}//if
	}

protected boolean processResults()
{
	boolean fProcessedRowOK = true;	
    while(true){
    	// One row per pass; the loop stops on a full page, no more rows, or a failed row,
    	// whichever comes first.
    	fProcessedRowOK = processResultSetRow();
    	if(bufferFull() || !fMoreData || !fProcessedRowOK) break;
    }
	return fProcessedRowOK;
}
protected void placeRecordInBuffer(){
    for(int column_number = 0; column_number<currentRecordData.size();column_number++) {

        byte[] currentValue = (byte[])currentRecordData.get(column_number);
        // If the buffer has less room than the record, put throws and the caller's catch reports
        // errorUnExpectedException.
        outputBuffer.put(currentValue);
        }	
    numRecsReturned = numRecsReturned + 1;
    totalRecordsReturned = totalRecordsReturned + 1;
}

protected boolean processResultSetRow(){
	boolean fSuccess = true;
	
	// false with returnCode 0 means the rows are exhausted; false with a nonzero code means
	// reading failed.
	boolean fGoToNextRowResult = gotoNextRow();				

       if(!fGoToNextRowResult && returnCode != 0) {
    	   fSuccess = false;	  
    	} 
    	else {
    	   if(!fGoToNextRowResult && returnCode == 0) {
    		    fMoreData = false;
            	} 
    	   else {
    		   
    		   fSuccess = getCurrentRecord();
    		   if(fSuccess){
					// Need to determine row size ..
    				if(recordLength == 0)
    					setBufferLimitsBasedOnRecordLength();
    				// The row beyond the limit has already been fetched when this fails; with
    				// maxRecords at 0 the first row fails.
    				if(totalRecordsReturned < maxRecords){
    	                placeRecordInBuffer();
    	                }
    	            else {                	
                	    fSuccess = false;
                	    errorMsg = "Maximum number of rows processed.";
                	    returnCode = errorMaximumNumberOfRowsProcessed;
                	    }
    		   	  }
				    
			  }
	}
	return fSuccess;			
	
} // processResultSetRow

protected boolean initializeDataAndExcecuteQuery(){
	 // Resets the cursor state and counters that prepareForRequest leaves alone, so capacity and
	 // the maxRecords count start fresh for each query.
	 tcaconn = null;
	 stmt = null;
	 rset = null;
	 fMoreData = false;
	 returnCode = 0;
	 errorMsg = null;
	 recordLength = 0;
	 numberOfRecordThanCanBePlacedInBuffer = 0;
	 numRecsReturned = 0;   
	 totalRecordsReturned = 0;
	 currentRecordData = null;
  
	 boolean fSuccess = true;
	 // Driver loading, connecting and executing run in this order, and each step runs only if the
	 // one before succeeded.
	 fSuccess = loadTcAccessJDBCDriver();

	 if (fSuccess) {
		 fSuccess = getConnection();
		 if (fSuccess)
			 fSuccess = createStatementAndExecuteQuery();
	 }

	 return fSuccess;
} //End of initializeDataAndExcecuteQuery.

public boolean loadTcAccessJDBCDriver(){
 boolean fSuccess = true;
 try {
      // Loading the class lets it register itself with DriverManager, which getConnection relies
      // on.
      Class.forName(driverClassName).newInstance(); 
     
      } catch (Exception e) {
        fSuccess = false;
        errorMsg = e.getMessage();
        returnCode = errorLoadingJDBCDriverClass;
      }
return fSuccess;
}

protected String buildConnectionString(){
	String connectionString = null;

	String tempString = "/D:";
	connectionString = connectionPrefix + tempString;

	// Example: databaseType 1, hostName "dbhost" and port "5000" give "jdbc:TCAJDBC /D:DB2
	// /H:dbhost /P:5000".
	if(databaseType == db2Type){	       	          		
		tempString = "DB2 ";	       			
		connectionString = connectionString + tempString;
	}
	else{
		if(databaseType == sqlType){
	         tempString = "SQL ";	
	         connectionString = connectionString + tempString;		
		}
	}


	tempString = "/H:" + hostName;	
	connectionString = connectionString + tempString;
	
	tempString = " /P:" + port;
	connectionString = connectionString + tempString;
	
	return connectionString;
	
}

protected boolean getConnection(){
	
	boolean fSuccess = true;
	
    try {
	    		    		
	    String tcaConnectionString = buildConnectionString();
	    String tcaConfigDirString = getConfigDir();
	    if (tcaConfigDirString != null)
	        tcaConnectionString = tcaConnectionString + " /Y:" + tcaConfigDirString;
	    // userid and password are passed separately and are not part of the connection string.
	    tcaconn = DriverManager.getConnection(tcaConnectionString, userid, password);
    	} catch (Exception e) {
           fSuccess = false;
           returnCode = errorConnectingToTcAccess;
	       errorMsg = e.getMessage();
     	}
    return fSuccess;

}

protected void closeResultSet(){
	
	// Each close method clears its handle even when close throws, so a later cleanup does not try
	// it again; close errors are appended to errorMsg.
	if (rset != null)
	 	try {
			rset.close();
			rset = null;
        	} catch (Exception e) {       		         		
           errorMsg += e.getMessage();
           returnCode = errorClosingResultSet;	   
		   rset = null;		
          }       	    	
       
	
}

protected void closeStatement(){

	if (stmt != null)
        try {
            stmt.close();  
            stmt = null;         
            } catch (Exception e) { 
           errorMsg += e.getMessage();
           returnCode = errorClosingStatement;	   
		   stmt = null;         
          }   		    	

	
}

protected void closeConnection(){

    if (tcaconn != null)
	    try {
            tcaconn.close();
            tcaconn = null;      
           } catch (Exception e) {          		         		
           errorMsg += e.getMessage();
           returnCode = errorClosingConnection;	   
		   tcaconn = null;         		    	
        }       	    	
	
}

protected void cleanUpJDBCResources(){

    // Closed in reverse order of creation: result set, statement, then connection.
    closeResultSet();
    closeStatement();        
    closeConnection();

}

protected boolean gotoNextRow()
{
	boolean fSuccess = false;	
	try{	
	    if(rset != null){
	    	// isLast is checked before moving, so with 3 rows fMoreData is still true after row 3
	    	// and only becomes false on the next call, when next returns false.
	    	if(rset.isLast())
	    		fMoreData = false;
	    	else	
	    	   fMoreData = true;
	    	// With rset null, for example after an update statement, this stays false and the
	    	// caller sees no more rows.
	    	fSuccess = rset.next();
	    	}
	 	} catch(Exception e) {
	 		   // A read error closes everything at once and forces fMoreData false, so no further
	 		   // page is attempted.
	 		   cleanUpJDBCResources();
		       errorMsg = e.getMessage();
		       fMoreData = false;
		       returnCode = errorReadingNextRow;
		    }			    	
	   return fSuccess;
}

protected boolean createStatementAndExecuteQuery(){
        boolean fSuccess = true;    	    
		try {		
			 // A scrollable result set is requested because gotoNextRow calls isLast, which JDBC
			 // drivers need not support on forward-only result sets.
			 stmt = tcaconn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
		
	    } catch (Exception e) {
	    	  fSuccess = false;
	    	  errorMsg = e.getMessage();
	    	  returnCode = errorCreatingStatement;
	          closeConnection();		    	           
	    }
		if (fSuccess)
        try {
        	// With an output buffer the statement is run as a query; without one it is run as an
        	// update and rset stays null.
        	if (outputBuffer != null)  //Execute SQL to return 
               rset = stmt.executeQuery(sqlStatement);
        	else 					   //Execute DDL
        	   stmt.executeUpdate(sqlStatement);
        	
        } catch (Exception e) {
          fSuccess = false;
          errorMsg = e.getMessage();
          returnCode = errorExecutingStatement;
          closeStatement();
          closeConnection();
        } 

    return fSuccess;
}
/*
 * Get the configuration directory parameter
 */
protected String getConfigDir()
{
	// Throws if no glue params container was set; getConnection catches this as a connection
	// error.
	return this.gpc.tcaConfigDirString;
}
 
}
