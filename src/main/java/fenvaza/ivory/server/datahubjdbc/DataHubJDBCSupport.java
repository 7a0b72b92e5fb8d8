package fenvaza.ivory.server.datahubjdbc;

import fenvaza.ivory.server.jniglue.GlueParamsContainer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Runs one JDBC request per call against connections cached by URL. The cache keeps connections
 * open across calls until a close-all request arrives.
 */
public class DataHubJDBCSupport {
	private static int REQUEST_QUERY =        1;
	private static int REQUEST_UPDATE =       2;
	private static int REQUEST_CONNECT =      3;
	private static int REQUEST_OTHER =        4;
	private static int REQUEST_COMMIT =       5;
	private static int REQUEST_ROLLBACK =     6;
	private static int REQUEST_CLOSE_ALL =    7;
	
	private static int ERR_DRIVER_LOAD =               1;
	private static int ERR_CONNECT =                   2;
	private static int ERR_CLOSE_RESULT =              3;
	private static int ERR_CLOSE_STATEMENT =           4;
	private static int ERR_COMMIT_NOT_CONNECTED =      5;
	private static int ERR_ROLLBACK_NOT_CONNECTED =    6;
	private static int ERR_COMMIT_FAILED =             7;
	private static int ERR_ROLLBACK_FAILED =           8;
	private static int ERR_STATEMENT_CREATE =          9;
	private static int ERR_EXECUTE =                  10;
	private static int ERR_NO_ROWS =                  11;
	private static int ERR_SIMULATION_FILE_MISSING = 999;

	
	private static String IVORY_DRIVER_CLASS = "com.ivory.jdbcDriver.IvoryDriver";
	private static String VIA_DRIVER_CLASS =  "com.viaserv.jdbcDriver.ViaSqlDriver";

	private HashMap connectionCache = new HashMap(1);
	
	private String resultsXml = null;
	private String errorMsg = null;
	private GlueParamsContainer glueParams = null;
	private int returnCode = 0; 
	private int sqlReturnCode = 0;

	private Connection connection = null;
	private Statement statement = null;
	private ResultSet resultSet = null;
	
	/**
	 * Keeps a reference to the parameters container.
	 */
	public void setGlueParamsContainer(Object incomingParameters) {
		glueParams = (GlueParamsContainer) incomingParameters;
	}
	
	public String getResultsXml() {
		return resultsXml;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public int getSqlReturnCode() {
		return sqlReturnCode;
	}
	
	/**
	 * Process the DataHub request for an SQL command.  The request is sent to the database url
	 * passed in on the request.
	 * 
	 * @param sqlCommand = The String containing the command to be issued via the JDBC driver.
	 * @param url = The URL the target JDBC driver will use to establish the connection to the database.
	 * @param requestType = The kind of request: query, commit, rollback, close all connections,
	 *  	or any other value for an update.
	 * @param viaDriver = A boolean indicating whether the Ivory JDBC driver (true) or the VIA-SQL 
	 *  	driver (false) should be loaded and used to execute the SQL command.
	 * @param autoCompleteTransaction = A boolean indicating if this update operation should be implicitly
	 * 		committed (true) to finalize its transaction.  Only relevant for that context.
	 * @return = integer value indicating the return code for the operation.  Non-zero values are
	 * 		internally generated and provide error information on various operations.  When the JDBC driver
	 * 		reports an error, getSqlReturnCode() should be called to retrieve the actual JDBC return code. 
	 */
	public int processRequest(String sqlCommand, String url, int requestType, boolean viaDriver, boolean autoCompleteTransaction) {
		errorMsg = null;
		resultsXml = null;
		returnCode = 0;
		sqlReturnCode = 0;
		
		// The labelled block allows a driver-load or connect failure to skip straight to cleanup
		// while still trimming the message.
		request: {
			// special mode to close all open connections
			if (requestType == REQUEST_CLOSE_ALL) {
				closeAllConnections();
			} else {
				connection = (Connection) connectionCache.get(url); 

				// Commit and rollback use only a connection already cached for the URL; they never
				// open one, and report not-connected instead.
				if (requestType != REQUEST_COMMIT && requestType != REQUEST_ROLLBACK) {
					if (null == connection) {
						// A connection is cached only after a successful connect, so a failed
						// attempt is retried on the next request.
						if (loadDriver(viaDriver) && connect(url, viaDriver)) {
							connectionCache.put(url, connection);
						} else {
							break request;
						}
					}
					if (createStatement()) {
						if (requestType == REQUEST_QUERY) {
							if (executeQuery(sqlCommand)) {
								;
							}
						} else if (executeUpdate(sqlCommand)) {
							// An update touching zero rows returns false with ERR_NO_ROWS, so the
							// transaction is not auto-completed.
							if (returnCode == 0) {
								if (autoCompleteTransaction) {
									endTransaction(true);
								}
							}
						}
					}
				} else {
					endTransaction (requestType == REQUEST_COMMIT);
				}
			}
		}
		// Runs on every path, so the statement and result set never outlive a call; the connection
		// is kept.
		closeResources();
		if (null != errorMsg) {
			errorMsg = errorMsg.trim();
		}
		return returnCode;
	}
	
	private boolean loadDriver(boolean viaDriver) {
		boolean result = true;
		try {
			// When viaDriver is true, the class named IVORY_DRIVER_CLASS is loaded, and the VIA
			// class is loaded otherwise. Instantiating it lets the driver register with
			// DriverManager.
			Class.forName(viaDriver ? IVORY_DRIVER_CLASS : VIA_DRIVER_CLASS).newInstance();
		} catch (Exception e) {
			result = false;
			errorMsg = e.getMessage();
			returnCode = ERR_DRIVER_LOAD;
		}
		
		return result;
	}

	private boolean connect(String url, boolean viaDriver) {
		boolean result = true;
		try {
			connection = DriverManager.getConnection(url);
			connection.setAutoCommit(false);
		}
		catch (SQLException sqlError) {
			result = false;
			returnCode = ERR_CONNECT;
			sqlReturnCode = sqlError.getErrorCode();
			errorMsg = sqlError.getMessage();
		}
		catch (Exception e) {
			result = false;
			returnCode = ERR_CONNECT;
			errorMsg = e.getMessage();
		}
		return result;
	}

	private boolean createStatement() {
		boolean result = true;
		try {
			statement = connection.createStatement();
		}
		catch (SQLException sqlError) {
			result = false;
			returnCode = ERR_STATEMENT_CREATE;
			sqlReturnCode = sqlError.getErrorCode();
			errorMsg = sqlError.getMessage();
		}
		catch (Exception e) {
			result = false;
			returnCode = ERR_STATEMENT_CREATE;
			errorMsg = e.getMessage();
		}
		return result;
	}

	private boolean executeQuery(String sqlCommand) {
		boolean result = true;
		try {
			resultSet = statement.executeQuery(sqlCommand);
			if (resultSet != null) {
				boolean nextRow = resultSet.next();
				while (nextRow) {
					if (resultsXml == null) {
						// Column 1 of every row is joined with no separator. A query with no rows
						// leaves resultsXml null, not empty.
						resultsXml = resultSet.getString(1);
					} else {
						resultsXml = resultsXml + resultSet.getString(1);
					}
					nextRow = resultSet.next();
				}
			}
		}
		catch (SQLException sqlError) {
			result = false;
			returnCode = ERR_EXECUTE;
			sqlReturnCode = sqlError.getErrorCode();
			errorMsg = sqlError.getMessage();
		}
		catch (Exception e) {
			result = false;
			returnCode = ERR_EXECUTE;
			errorMsg = e.getMessage();
		}
		return result;
	}

	private boolean executeUpdate(String sqlCommand) {
		boolean result = true;
		try {
			if (statement.executeUpdate(sqlCommand) == 0) {
				result = false;
				returnCode = ERR_NO_ROWS;
			}
		}
		catch (SQLException  sqlError) {
			result = false;
			returnCode = ERR_EXECUTE;
			sqlReturnCode = sqlError.getErrorCode();
			errorMsg = sqlError.getMessage();
		}
		catch (Exception e) {
			result = false;
			returnCode = ERR_EXECUTE;
			errorMsg = e.getMessage();
		}
		return result;
	}
	
	private void endTransaction(boolean commit) {
		try {
			if (null != connection) {
				if (commit) {
					connection.commit();
				} else {
					connection.rollback();
				}
			} else {
				returnCode = commit ? ERR_COMMIT_NOT_CONNECTED : ERR_ROLLBACK_NOT_CONNECTED;
			}
		}
		catch (SQLException sqlError) {
			returnCode = commit ? ERR_COMMIT_FAILED : ERR_ROLLBACK_FAILED;
			sqlReturnCode = sqlError.getErrorCode();
			errorMsg = sqlError.getMessage();
		}
		catch (Exception e) {
			returnCode = commit ? ERR_COMMIT_FAILED : ERR_ROLLBACK_FAILED;			
			errorMsg = e.getMessage();
		}
	}
	
	private void closeResources() {
		if (resultSet != null) {
			try {
				resultSet.close();
				resultSet = null;
			}
			catch (SQLException sqlError) {
				returnCode = ERR_CLOSE_RESULT;
				sqlReturnCode = sqlError.getErrorCode();
				errorMsg = sqlError.getMessage();									
			}
			catch (Exception e) {
				// errorMsg may be null here, and the concatenation then begins with "null".
				errorMsg += e.getMessage();
				returnCode = ERR_CLOSE_RESULT;
				resultSet = null;
			}
		}
		if (statement != null) {
			try {
				statement.close();
				statement = null;
			}
			catch (SQLException sqlError) {
				returnCode = ERR_CLOSE_STATEMENT;
				sqlReturnCode = sqlError.getErrorCode();
				errorMsg = sqlError.getMessage();									
			}
			catch (Exception e) {
				errorMsg += e.getMessage();
				returnCode = ERR_CLOSE_STATEMENT;
				statement = null;
			}
		}
	}

	private void closeAllConnections() {
		if (connectionCache.size() > 0) {
			
			// close each cached connection
			Iterator buffers = connectionCache.values().iterator();
			while (buffers.hasNext()) {
				// The shared connection field is reused as the loop variable and left null
				// afterwards.
				connection = (Connection) buffers.next();
				
				try {
					connection.close();
				} catch (Exception e) {
					// just ignore and don't report on this error
				}
				connection = null;				
			}
			
			// clear out the cache
			connectionCache.clear();			
		}
	}

	/**
	 * Treats sqlCommand as a file path and returns the file's lines joined without line breaks as
	 * resultsXml. No database is touched.
	 */
	public int simulateProcessRequest(String sqlCommand) {
		errorMsg = null;
		resultsXml = null;
		returnCode = 0;
		sqlReturnCode = 0;
		File simulFile = null;
		try {
			simulFile = new File(sqlCommand);
			if (! simulFile.exists()) {
				errorMsg = "Simulation results file " + sqlCommand + " does not exist";
				returnCode = ERR_SIMULATION_FILE_MISSING;
			} else {
				BufferedReader in = new BufferedReader(new FileReader(simulFile));
				StringBuilder sb = new StringBuilder();
				String line = in.readLine();
				while (null != line) {
					sb.append(line);
					line = in.readLine();
				}
				resultsXml = sb.toString();
				in.close();
			}
		} catch (Exception e) {
			errorMsg = e.getMessage();
			// A read error gets the same code as a missing file, so callers cannot tell the two
			// apart by code.
			returnCode = ERR_SIMULATION_FILE_MISSING;
		}
		
		return returnCode;
	}
	
}
