/*
 * Loads a named class by reflection, optionally keeps one instance per class name, and runs it as
 * an IMineRio delegate. It passes itself as the callback, so the delegate can read byte-array
 * parameters, write to a native trace, get the host charset and read a properties resource.
 * Callers reset state with prepareForExecution, queue data with addParameter, then call
 * executeMineRio, which returns an ERR_ code and leaves the text in getErrorMessage.
 * executeEjbMineRio instead looks an object up through JNDI and invokes its executeMineRio method
 * by reflection with this same callback.
 */
package fenvaza.ivory.server.minerio;

import minerio.IMineRio;
import minerio.IMineRioCallback;

import fenvaza.ivory.server.config.IvoryServerConstants;
import fenvaza.ivory.server.config.ServerUtil;
import fenvaza.ivory.server.jniglue.Glue;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.naming.InitialContext;

public class MineRioSupport implements IMineRioCallback {
	private static final int ERR_CLASS_NOT_FOUND =       7;
	private static final int ERR_CONSTRUCTOR_LOOKUP =    8;
	private static final int ERR_INSTANTIATION =         9;
	private static final int ERR_NOT_CUSTOM_DELEGATE =   10;
	private static final int ERR_EXECUTION_EXCEPTION =   11;
	private static final int ERR_CLASS_DEFINITION =      12;
	private static final int ERR_EXECUTION_ERROR =       13;
	
	private static final String CALLBACK_INTERFACE_NAME = "minerio.IMineRioCallback";
	private static final String EXECUTE_METHOD_NAME = "executeMineRio"; 

	private static final String SUPPORT_CLASS_NAME = "fenvaza.ivory.server.minerio.MineRioSupport";

	/**
	 * Maps class name to delegate instance; an entry is added only when prepareForExecution runs
	 * with useCache true and the new instance implements IMineRio.
	 */
	private Hashtable delegateCache = new Hashtable();
	/**
	 * Byte arrays queued by addParameter and read back by index; cleared at the start of each
	 * prepareForExecution.
	 */
	private Vector parameters = new Vector();
	private Glue glue = null;
	private HashMap ivoryProperties = null;	
	private String ivoryPropertiesError = null;	
	private Object delegate = null;
	private String errorMessage = null;
	private long traceCase = 0;
	
	public MineRioSupport(Glue paramGlue) {
		glue = paramGlue;
	}
	
	/**
	 * Returns 0 on success or one ERR_ code. On any failure the delegate stays null, so a failed
	 * prepare must not be followed by executeMineRio.
	 */
	public int prepareForExecution(String className, long paramTraceCase, boolean useCache) {
		int result = 0;
		delegate = null;
		
		parameters.clear();
		traceCase = paramTraceCase;
		
		// A cached delegate is reused as it is, so no new instance is built and the returned code
		// is 0.
		if (useCache && delegateCache.containsKey(className)) {
			delegate = delegateCache.get(className);
		} else {
			Class delegateClass = null;			
			try {
				delegateClass = Class.forName(className);
			} catch (Error|Exception e) {
				result = ERR_CLASS_NOT_FOUND;		
			}
			if (delegateClass != null) {
				Constructor constructor = null;
				
				try {
					Constructor[] allConstructors = delegateClass.getConstructors();
					if (allConstructors != null && allConstructors.length > 0) {
						// The first public constructor in the reflection array is called with no
						// arguments, so a class whose first constructor needs arguments ends with
						// ERR_INSTANTIATION.
						constructor = allConstructors[0];
					}					
				} catch (Exception e) {
					result = ERR_CONSTRUCTOR_LOOKUP;
				}
				if (constructor != null) {
					try {
						delegate =  constructor.newInstance((Object[])null);
					} catch (Exception e) {
						result = ERR_INSTANTIATION;
					}
					if (delegate != null) {
						if (delegate instanceof IMineRio) {
							if (useCache) {
								delegateCache.put(className, delegate);
							}							
						} else {
							// The instance is dropped when it is not an IMineRio, leaving delegate
							// null.
							result = ERR_NOT_CUSTOM_DELEGATE;
							delegate = null;
						}
					}
				}
			}
		}
		return result;
	}
	
	
	public void addParameter(byte[] data) {
		parameters.add(data);
	}
	
	public int executeMineRio() {
		int result = 0;		
		try {
			((IMineRio)delegate).executeMineRio(this);
		} catch (Exception e) {
			// Exceptions are logged through glue with the message prefix and MineRio suffix, then
			// frame by frame from the innermost frame outward.
			result = ERR_EXECUTION_EXCEPTION;
			errorMessage = e.getMessage();
			if (null == errorMessage) {
				errorMessage = e.toString();
			}
			IvoryServerConstants messages = ServerUtil.getMessages();
			String logString = messages.getExceptionPrefix() + errorMessage + messages.getMineRioErrSuffix();
			glue.logMessage(logString);
			StackTraceElement[] stack = e.getStackTrace();
			if (null != stack && stack.length > 0) {
				String className = null;
				// log the stack frames up to the first frame of this class
				for (int i=0; i<stack.length; i++) {
					className = stack[i].getClassName();
					if (className == SUPPORT_CLASS_NAME) {
						break;
					}
					// Each frame is written as "class, method, file:line".
					glue.logMessage(className + ", " + stack[i].getMethodName() + ", " + stack[i].getFileName() + ":" + stack[i].getLineNumber());
				}
			}
		} catch (NoClassDefFoundError e2) {
			// NoClassDefFoundError is a subclass of Error, so it must be caught before the general
			// Error clause to get its own code, 12, rather than 13.
			result = ERR_CLASS_DEFINITION;
			errorMessage = e2.getMessage();
		} catch (Error e) {
			result = ERR_EXECUTION_ERROR;
			errorMessage = e.getMessage();
			if (null == errorMessage) {
				errorMessage = e.toString();
			}
		}
		return result;
	}
	
	/**
	 * errorMessage is the only result here: it stays null on success; otherwise it holds the
	 * exception message, or the exception's toString when that message is null.
	 */
	public void executeEjbMineRio(String jndiName) {
		errorMessage = null;
		try {
			InitialContext context = new InitialContext();
			Object bean = context.lookup(jndiName);
			Class ejbClass = bean.getClass();				
			Class callbackClass = Class.forName(CALLBACK_INTERFACE_NAME);
			Class[] parameters = new Class[1];
			parameters[0] = callbackClass;
			// getDeclaredMethod finds only a method declared on the bean's own runtime class that
			// takes exactly one IMineRioCallback, not an inherited one.
			Method ejbMethod = ejbClass.getDeclaredMethod(EXECUTE_METHOD_NAME, parameters);
			Object[] arguments = new Object[1];
			arguments[0] = this;				
			ejbMethod.invoke(bean,arguments);
		} catch (Exception e) {
			errorMessage = e.getMessage();
			if (null == errorMessage) {
				errorMessage = e.toString();
			}
		}		
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}

	public int getNumberOfParameters() {
		return parameters.size();
	}

	public byte[] getParameter(int index) {
		byte[] result = null;
		// An index at or past the size returns null; a negative index reaches elementAt, which
		// throws.
		if (index < parameters.size()) {
			result = (byte[]) parameters.elementAt(index);
		}		
		return result;
	}
	
	public void dumpToTrace(byte[] data, int offset, int length) {
		if (null != data) {
			int realLength = data.length;
			// Trims length to what fits in data: with 10 bytes, offset 4 and length 8, length
			// becomes 8 - (12 - 10) = 6, covering bytes 4 to 9. Nothing is sent when the trimmed
			// length is 0 or less.
			if (realLength < offset + length) {
				length = length - (offset + length - realLength);
			}
			if (length > 0) {
				IvoryServerDelegateCallbackDumpToTrace(traceCase, data, offset, length);
			}
		}
	}

	public void writeToTrace(String message) {
		// Null or empty messages are dropped before the native call.
		if (null != message && message.length() > 0) {
			IvoryServerDelegateCallbackWriteToTrace(traceCase, message);
		}
	}

	public Charset getHostCharset() {		
		return glue.getHostCharset();
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public HashMap getIvoryProperties() {
		// The map is built once and then reused. While it is still null, as after a missing
		// resource or a failed props.load, each call tries again and sets ivoryPropertiesError
		// anew.
		if (null == ivoryProperties) {
			IvoryServerConstants messages = ServerUtil.getMessages();
	        ClassLoader loader = getClass().getClassLoader();

	        InputStream inStream = loader.getResourceAsStream(messages.getIvorPropertiesFileName());
	        if (null != inStream) {
	            Properties props = new Properties();
		        try {
		           	props.load(inStream);
		           	ivoryProperties = new HashMap();
		            Set set = props.keySet();
		            Iterator iter = set.iterator();			
		            while (iter.hasNext()) {
		            	String key = (String) iter.next();
		            	// Each key is copied as a String into a plain HashMap, with its value as
		            	// stored.
		            	ivoryProperties.put(key, props.get(key));
		            }
		            inStream.close();
		        }  catch (Exception e) {	        		        	
		        	ivoryPropertiesError = messages.getIvorPropertiesReadErrMsg() + e.getMessage(); 		        	
		        }
	        } else { 
	        	ivoryPropertiesError = messages.getIvorPropertiesMissingMsg(); 
	        }	
		}
		return ivoryProperties;
	}

	public String getIvoryPropertiesErrorMsg() {
		return ivoryPropertiesError;
	}	
	
	/**
	 * Both native entry points receive the traceCase saved by the most recent prepareForExecution.
	 */
	native void IvoryServerDelegateCallbackDumpToTrace(long traceCase, byte[] data, int offset, int length);
	native void IvoryServerDelegateCallbackWriteToTrace(long traceCase, String message);
}
