/*
 * Runs one SQL statement through the tcEXPRESS JDBC driver, filling the state it inherits from
 * TcaJDBCSupport: stmt, rset, returnCode, errorMsg and the record counters.
 * initializeDataAndExcecuteQuery resets that state, then loads the driver, connects and executes,
 * stopping at the first step that fails. Each failing step records an error code and message and
 * closes whatever it had opened. Column values are read through driver-specific metadata and
 * re-encoded into the host charset.
 */
package fenvaza.ivory.server.tcajdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

public class TcExpressJDBCSupport extends TcaJDBCSupport {
	/**
	 * The prefix ends in a space, and every option adds its own leading space.
	 */
	private static String connectionUrlPrefix = "jdbc:tcEXPRESS ";
	private static String driverClassName2 ="tcEXPRESS.DrdaDriver";
	
	protected Connection tceconn=null;
	

	public void prepareForRequest(){
		// The previous request's data source and lifetime are cleared before the superclass resets
		// the rest, so they do not carry over.
		db2DataSource=null;
		db2LifeTime=null;
		super.prepareForRequest();
	}
	
	public void setDb2DataSource(String ds){
		db2DataSource=ds;
	}

	public void setDb2LifeTime(String lt){
		db2LifeTime=lt;
	}

	
	protected int getColumnLength(int col){
		int result=0;
		try{
			// Column size comes from the tcEXPRESS metadata types, which is why rset is cast. A
			// failure gives -1 and sets errorGettingColumnLength.
			result=((tcEXPRESS.ResultSetMetaData)(((tcEXPRESS.ResultSet)rset).getMetaData())).getColumnSize(col);
		}catch(Exception e){
			returnCode=errorGettingColumnLength;
			errorMsg=e.getMessage();
			result=-1;
		}
		return result;
	}

	protected boolean createStatementAndExecuteQuery(){
		boolean result=true;
		try{
			stmt=tceconn.createStatement();
		}catch(Exception e){
			result=false;
			errorMsg=e.getMessage();
			returnCode=errorCreatingStatement;
			closeConnection();
		}
		if(result){
			try{
				// A non-null outputBuffer means rows are expected, so a query is run. Otherwise
				// the statement runs as an update and leaves rset null.
				if(outputBuffer!=null)
					rset=stmt.executeQuery(sqlStatement);
				else
					stmt.executeUpdate(sqlStatement);
			}catch(Exception e){
				result=false;
				errorMsg=e.getMessage();
				returnCode=errorExecutingStatement;
				closeStatement();
				closeConnection();
			}
		}
		return result;
	}

	protected boolean initializeDataAndExcecuteQuery(){
		tceconn=null;
		stmt=null;
		rset=null;
		fMoreData=false;
		returnCode=0;
		errorMsg=null;
		recordLength=0;
		numberOfRecordThanCanBePlacedInBuffer=0;
		numRecsReturned=0;
		totalRecordsReturned=0;
		currentRecordData=null;
		// Each step runs only if the one before it succeeded.
		boolean result=loadTcExpressJDBCDriver();
		if(result){
			result=getConnection();
			if(result)
				result=createStatementAndExecuteQuery();
		}
		return result;
	}
	
	public boolean loadTcExpressJDBCDriver(){
		boolean result=true;
		try{
			// Loading the class registers the driver with DriverManager so that getConnection can
			// find it.
			Class.forName(driverClassName2).newInstance();
		}catch(Exception e){
			result=false;
			errorMsg=e.getMessage();
			returnCode=errorLoadingJDBCDriverClass;
		}
		return result;
	}

	

	protected String buildConnectionString(){
	
		String connstring = connectionUrlPrefix;

		if (db2DataSource != null){
			connstring = connstring + " /DS:" + db2DataSource;
		}
		// The lifetime is skipped when null or empty, while the data source is checked for null
		// only.
		if ((db2LifeTime != null) && (!db2LifeTime.equals("")))
			connstring = connstring + " /LT:" + db2LifeTime;
		
		return connstring;
		
	}
	
	
	public boolean getConnection(){
		boolean result=true;
		try{
			String connstring = buildConnectionString();
			String cDir = getConfigDir();
			// With data source "X", lifetime "30" and config dir "/cfg", the string becomes
			// "jdbc:tcEXPRESS  /DS:X /LT:30 /ID:/cfg", with two spaces after the prefix.
			if (cDir != null)
				connstring = connstring + " /ID:" + cDir;
			tceconn = DriverManager.getConnection(connstring,new Properties());

		}catch(Exception e){
			result=false;
			returnCode=errorConnectingToTcAccess;
			errorMsg=e.getMessage();
			closeConnection();
		}
		return result;
	}

	
	protected byte[] getColumnValueAsByteArray(int col,java.sql.ResultSetMetaData rsmd){
			byte[] result=null;
			try{
				int colDisplaySize=rsmd.getColumnDisplaySize(col);
				int colWidth=getColumnLength(col);
				String colName=rsmd.getColumnName(col);
				if(isValidType(rsmd.getColumnType(col))){
				result=rset.getBytes(col);
				if(result!=null){
					// The bytes are decoded with the platform default charset and encoded again in
					// hostCharset. A null value falls back to a size-based array, and any
					// exception falls back to a type-based one.
					String str2=new String(result);
					result=null;
					if(str2!=null)
						result=str2.getBytes(hostCharset.name());
					}
				if(result==null)
					result=getByteArrayBasedOnColumnSize(col,rsmd);
				}
			}catch(Exception e){
				result=getByteArrayBasedOnColumnType(col,rsmd);
			}
			return result;
		}
		
	protected void closeConnection(){
			if(tceconn!=null){
				try{
				tceconn.close();
				tceconn=null;
				}catch(Exception e){
					// Appends the close error to the message of the failure that led here, so both
					// stay visible.
					errorMsg+=e.getMessage();
					returnCode=errorClosingConnection;
					tceconn=null;
				}
			}
		}

	protected String getConfigDir(){
		// A null value leaves "/ID:" out of the connection string.
		return gpc.tceConfigDirString;
	}
	

}
