package fenvaza.ivory.server.config;

import fenvaza.ivory.server.jniglue.Glue;
import fenvaza.ivory.server.local3270ws.IvoryServer3270wsLocal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Static helpers for loading the native library, checking that required classes
 * are available, looking up code page charsets and Base-64 encoding.
 */
public class ServerUtil {

    // Constants in this class are not translated.
    public static int defaultCodePage = 65001;
    private static final String BASE64_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private static String utf8Name = "UTF-8";
    private static String ibmPrefix = "IBM";
    private static String ibmDashPrefix = ibmPrefix + "-";
    private static String ibmLowerPrefix = "ibm";
    private static String ibmLowerDashPrefix = ibmLowerPrefix + "-";
    private static String cpPrefix = "Cp";
    private static String cpLowerPrefix = "cp";
    private static String zeroDigit = "0";
	private static IvoryServerConstants messages = null; // translatable strings
    private static boolean libraryLoaded = false;

	/**
	 * Sets the object that provides translatable message strings.
	 */
    public static synchronized void setMessages(IvoryServerConstants m) {
        // Only the first non-null value is kept, and later calls are ignored. Passing null leaves
        // the field unset, so a later call can still set it.
        if (messages == null) messages = m;
    }

	/**
	 * Gets the object that provides translatable message strings; may be null.
	 */
    public static IvoryServerConstants getMessages() {
        return messages;
    }

    /**
     * Loads the JNI library, if it has not yet been loaded by a previous invocation.
     * Returns null if the load succeeds, or if the build versions already match.
     * Otherwise an error message describing what went wrong is returned. 
     * <p>
     * Once the library has been loaded successfully, later calls do not load it again.
     * After a failed load, a later call tries again. 
     * <p>
     * If "isLibraryName" is true, "libraryName" is a plain library name which is
     * loaded with System.loadLibrary().
     * If "isLibraryName" is false, "libraryName" is a pathname which is
     * loaded with System.load(); if that file does not exist, 
     * a note saying so is appended to the error message. 
     * <p>
     * The error message includes the library file name. 
     */
	public synchronized static String loadLibrary(String libraryName, boolean isLibraryName) {

		// If the build versions match, the library is already usable.
		if (buildVersionsMatch()) return null;

        String msgPrefix, msgSuffix, localLibraryName, errorMsg = null;

        if (isLibraryName) {
            localLibraryName = System.mapLibraryName(libraryName);
        } else {
            localLibraryName = libraryName;
        }

		// Once a load has succeeded, no load is attempted again and null is returned, even if the
		// cross-check above failed.
		if (!libraryLoaded) try {
		    if (isLibraryName) {
                System.loadLibrary(libraryName);
		    } else {
		        System.load(libraryName);
		    }
			libraryLoaded = true;
		} catch (UnsatisfiedLinkError jle) {
            errorMsg = jle.getMessage();
            msgPrefix = null;

            msgSuffix = null;
            // This needs setMessages() to have been called. The already-loaded text must be lower
            // case, because it is matched against the lower-cased error message.
            if (errorMsg.toLowerCase().indexOf(messages.getAlreadyLoadedText()) >= 0) {
                msgPrefix = messages.getNativeAlreadyLoadedPrefix();
                msgSuffix = messages.getNativeAlreadyLoadedSuffix();
            } else {
                msgPrefix = messages.getNativeLoadFailPrefix();
                // The JVM's own message is kept after the prefix so the cause stays visible.
                msgSuffix = ".\n" + errorMsg;
            }
            String loadMsg = msgPrefix + localLibraryName + msgSuffix;
            // The existence check applies only to pathnames. A plain library name is resolved
            // along the library path, so there is no single file to test.
            if (!isLibraryName && !new File(libraryName).exists()) {
                loadMsg += messages.getNativeMissingMsg();
            }
            errorMsg = loadMsg;

		} catch (Exception loadEx) {

            errorMsg = messages.getNativeLoadFailPrefix() + localLibraryName + ": " + 
                    loadEx.getMessage();
		}
		return errorMsg;
	}

    /**
     * Returns true if the build version cross-check completes without throwing, 
     * otherwise returns false. 
     */
	public static boolean buildVersionsMatch() {
	    boolean result = true;

		try {
			// The returned string is ignored. Only whether the native call throws decides the
			// result.
			crossCheckVersions();

        // Catch exceptions from crossCheckVersions().
        } catch (Exception e) {
            result = false;

        // This can be UnsatisfiedLinkError, for example. 
		} catch (Error err) {
	        // Errors are caught as well, because a missing or mismatched native library shows up
	        // as UnsatisfiedLinkError rather than as an Exception.
	        result = false;
        }
		return result;
	}

    /**
     * Returns the result of the native build version cross-check. 
     */
	public static String crossCheckVersions() {
		return Glue.crossCheckBuildVersions();
	}

    /**
     * Returns null if the local server class can be instantiated
     * in the Java virtual machine being used.
     * Returns an error message otherwise. 
     */
	public static String checkLocalServer() {

        String errorMsg = null;

        try {
            // The instance is discarded. Only whether construction succeeds matters.
            IvoryServer3270wsLocal tcaServer = new IvoryServer3270wsLocal();
        } catch (Exception e) {
            // This needs setMessages() to have been called.
            errorMsg = messages.getJdomIncompatibleMsg() + e.getMessage();
        } catch (Error err) {
            errorMsg = messages.getJdomIncompatibleMsg() + err.getMessage();
        }
        return errorMsg;
    }

    /**
     * Returns true if the required Gateway classes are available; 
     * otherwise returns false.
     * Searching for these classes helps validate that the program has been installed
     * and is being run correctly. 
     * Each class is only checked if a prior one has been found. 
     * <p>
     * This method is similar to isMainClassAvailable() but searches for different classes. 
     */
	public static boolean classesAvailable() {
        boolean result;
        
        try {
        	// If the first class is missing, the exception skips the second lookup.
        	Class.forName(messages.getCtgEciRequestClass());
            Class.forName(messages.getCtgJavaGatewayClass());

            result = true;

        } catch (Error e) {
            result = false;
        } catch (Exception e) {
            result = false;
        }
		return result;
	}

    /**
     * Returns true if the Gateway channel class is available; 
     * otherwise returns false.
     * Searching for this class helps validate that 
     * the program has been installed and is being run correctly. 
     * <p>
     * This class can sometimes not be found if the application server does not 
     * have the necessary class path to find it. 
     */
	public static boolean primaryClassAvailable() {
        boolean result;
        
        try {
            Class.forName(messages.getCtgChannelClass());

            result = true;

        } catch (Exception e) {
            result = false;
        } catch (Error e) {
            result = false;
        }
		return result;
	}

    /**
     * Returns null if the Gateway channel class is available; 
     * otherwise returns the error message from trying to load it.
     * <p>
     * This class can sometimes not be found if the application server does not 
     * have the necessary class path to find it. 
     */
	public static String primaryClassError() {
        String errorMsg = null;
        
		// The load is repeated only after it has failed, to capture the failure message. If the
		// class is found, null is returned.
		if (!primaryClassAvailable()) try {
            Class.forName(messages.getCtgChannelClass());
        } catch (Error e) {
            errorMsg = e.getMessage();
        } catch (Exception e) {
            errorMsg = e.getMessage();
        }

        return errorMsg;
	}

    /**
     * Returns the value of the static version field if the class and field can be found; 
     * Otherwise returns null. 
     * Reading this field helps validate that 
     * the program has been installed and is being run correctly. 
     */
	public static String readStaticField() {
        String versionString = null;
        
        try {
            Class ctgTclass = Class.forName(messages.getCtgTClass());
			Field versionField = 
					ctgTclass.getDeclaredField(messages.getGatewayVersionKey());

			// The field is static so the first parameter should be null.
			versionString = (String) versionField.get(null);

        } catch (Error e) {
            // Ignore. 
        } catch (Exception e) {
            // Ignore. 
        }
		return versionString;
	}

    /**
     * Returns true if all the classes named by getNativeLibBaseNames() are available; 
     * otherwise returns false.
     * Each class is only checked if a prior one has been found. 
     */
	public static boolean allClassesAvailable() {
        int lcv;
        boolean result;

        try {
    		// A null array causes an exception that is caught, giving false. An empty array gives
    		// true.
    		String[] nativeLibBaseNames = messages.getCciClassNames();

            for (lcv = 0; lcv < nativeLibBaseNames.length; lcv++) {
                // The first missing class ends the loop through the catch.
                Class.forName(nativeLibBaseNames[lcv]);
            }

            result = true;

        } catch (Error e) {
            result = false;
        } catch (Exception e) {
            result = false;
        }
		return result;
	}

    /**
     * Returns true if the main class in this package is available; otherwise returns false.
     */
	public static boolean isMainClassAvailable() {
        boolean result;
        
        try {

            Class.forName(messages.getIvoryJdbcDriverClass());

            result = true;

        } catch (Error e) {
            result = false;
        } catch (Exception e) {
            result = false;
        }
		return result;
	}

    /**
     * Returns true if a class associated with the main class 
     * in this package is available; otherwise returns false.
     */
	public static boolean isSecondaryClassAvailable() {
        boolean result;
        
        try {

            Class.forName(messages.getTcaJdbcDriverClass());

            result = true;

        } catch (Error e) {
            result = false;
        } catch (Exception e) {
            result = false;
        }
		return result;
	}

    /**
     * Returns true if a class associated with the main class 
     * in this package is available; otherwise returns false.
     */
	public static boolean isTertiaryClassAvailable() {
        boolean result;
        
        try {

            Class.forName(messages.getTcExpressDrdaDriverClass());

            result = true;

        } catch (Error e) {
            result = false;
        } catch (Exception e) {
            result = false;
        }
		return result;
	}

    /**
     * Returns a string identifying the Java Virtual Machine being used, 
     * followed by an additional string specified by the caller. 
     * Appending a string helps to discover which Java Virtual Machine was actually used 
     * when running this program. 
     */
    public static String describeJvm(String extraMsg) {
        String loadMsg;
        // The vendor and version are trimmed so stray blanks do not enter the message.
        loadMsg = "JVM " + System.getProperty("java.vendor").trim() + " " + System.getProperty("java.version").trim() + ". ";
        if (extraMsg != null) {
    		loadMsg += extraMsg;
        }
		return loadMsg;
	}

    /**
     * Given a string in the form name:value, 
     * returns the name and value in the parameter "strings". 
     * Strips leading and trailing blanks from "name" and "value". 
     * If the input string does not contain a ':', or 
     * is not in the expected form, 
     * then this method changes nothing. 
     */
    public static void splitNameValue(String input, String[] strings) {
        int colonIndex;
        String name, value;

        // The split is at the first colon, so the value may itself contain colons. For example,
        // "host: a:b" gives "host" and "a:b".
        colonIndex = input.indexOf(":");
        // A colon at position 0 means an empty name, so the input is rejected.
        if (colonIndex >= 1) {
        	name = input.substring(0, colonIndex).trim();
        	value = input.substring(colonIndex + 1).trim();
            // Both parts must be non-blank after trimming, otherwise "strings" keeps its previous
            // contents. "strings" must have at least two elements.
            if (name.length() >= 1 && value.length() >= 1) {
              	strings[0] = name;
              	strings[1] = value;
            }
        }
    }

    /**
     * Returns the UTF-8 encoding of the input string. 
     * Returns null if an exception occurs getting the UTF-8 encoding, 
     * which is not expected. 
     */
    public static byte[] getUtf8Bytes(String input) {

    	byte[] result = null;

        try {
        	// The charset is chosen by name, so the checked exception has to be caught even though
        	// UTF-8 is always present.
        	result = input.getBytes(utf8Name);
        } catch (UnsupportedEncodingException uee) {
            // Not expected; null is returned.
        }
        return result;
    }

    /**
     * Creates a new string from a UTF-8 byte array. 
     * Returns null if an exception occurs getting the UTF-8 encoding, 
     * which is not expected. 
     */
    public static String toUtf8String(byte[] bytes) {

    	String result = null;

        try {
        	result = new String(bytes, utf8Name);
        } catch (UnsupportedEncodingException uee) {
            // Not expected; null is returned.
        }
        return result;
    }

    /**
     * Returns the Charset object for a code page, or null.
     * <p>
     * Some JVMs can produce different names for the same code page, 
     * for example "IBM-1113", "IBM01113" and "Cp1113", making it difficult
     * to know what to specify when creating a Charset instance. 
     * To avoid this, try as many as necessary. 
     */
	public static Charset charsetForCodePage(int cp) {

        Charset cs = null;

        // 65001 is the code page number for UTF-8.
        if (cp == defaultCodePage) {
            // 65001 maps straight to UTF-8 without trying IBM or Cp names.
            cs = lookupCharset(utf8Name);
        } else {
            // Lookup is based on the specified code page. 
            String lookupName, digits = Integer.toString(cp);
            // Candidate names depend on the digit count. For 37 the order is "ibm-37", "IBM037",
            // "IBM-037". For 1113 it starts with "IBM-1113", then "IBM01113". Five or more digits
            // yield null.
            int length = digits.length();
            if (length == 2) {
                lookupName = ibmLowerDashPrefix + digits;
                cs = lookupCharset(lookupName);
	            if (cs == null) {
	                lookupName = ibmPrefix + zeroDigit + digits;
	                cs = lookupCharset(lookupName);
		            if (cs == null) {
		                lookupName = ibmDashPrefix + zeroDigit + digits;
		                cs = lookupCharset(lookupName);
		            }
	            }
            } else if (length == 3) {
                lookupName = ibmPrefix + digits;
                cs = lookupCharset(lookupName);
	            if (cs == null) {
	            	lookupName = ibmDashPrefix + digits;
	                cs = lookupCharset(lookupName);
		            if (cs == null) {
		            	lookupName = ibmLowerPrefix + digits;
		                cs = lookupCharset(lookupName);
			            if (cs == null) {
			            	lookupName = ibmLowerDashPrefix + digits;
			                cs = lookupCharset(lookupName);
				            if (cs == null) {
				            	lookupName = cpPrefix + digits;
				                cs = lookupCharset(lookupName);
					            if (cs == null) {
					                lookupName = cpLowerPrefix + digits;
					                cs = lookupCharset(lookupName);
						            if (cs == null) {
						            	lookupName = digits;
						                cs = lookupCharset(lookupName);
						            }
					            }
				            }
			            }
		            }
	            }
            } else if (length == 4) {
                lookupName = ibmDashPrefix + digits;
                cs = lookupCharset(lookupName);
	            if (cs == null) {
	                lookupName = ibmPrefix + zeroDigit + digits;
	                cs = lookupCharset(lookupName);
		            if (cs == null) {
		                lookupName = ibmLowerPrefix + digits;
		                cs = lookupCharset(lookupName);
			            if (cs == null) {
	            			lookupName = cpPrefix + digits;
			                cs = lookupCharset(lookupName);
				            if (cs == null) {
	    	                    lookupName = cpLowerPrefix + digits;
			                    cs = lookupCharset(lookupName);
					            if (cs == null) {
		            			    lookupName = cpLowerPrefix + zeroDigit + digits;
				                    cs = lookupCharset(lookupName);
						            if (cs == null) {
						            	lookupName = digits;
						                cs = lookupCharset(lookupName);
						            }
	    	    	            }
	        	            }
		                }
			        }
	            }
            }

            // Code pages with other numbers of digits are not handled; null is returned. 
        }
        return cs;
    }

    /**
     * Returns a Charset for a given character set name, or null.
     * This avoids an exception being thrown to the caller. 
     */
    private static Charset lookupCharset(String csName) {

    	Charset result = null;

        try {
        	// Charset.forName throws for unknown, illegal or null names. Catching Exception covers
        	// all of these.
        	result = Charset.forName(csName);
        } catch (Exception ex) {
        	// Unknown or illegal name; null is returned.
        }
        return result;
    }

    /**
     * Returns the basic HTTP access authentication header, 
     * which is Basic followed by the base64 encoding of the user name, colon, password. 
     */
    public static String basicAuthHeader(String encryptedUserId, String encryptedPassword) {

		// This is just for HTTP authentication. 
		return "Basic " + ServerUtil.base64Encode(encryptedUserId + ":" + encryptedPassword);
	}

    /**
     * Returns the Base-64 encoding of the input string. 
     * This is just used for HTTP Basic authentication, 
     * usually to send a user name and password. 
     */
    public static String base64Encode(String input) {

        byte[] encodingTable, toEncode, group, toShow;
        byte b0, b1, b2, b3;
		byte equals = (byte) '=';
		StringBuffer result = new StringBuffer();

        try {
			// The table has 64 entries, so every index computed below must fall in 0 to 63.
			encodingTable = BASE64_ALPHABET.getBytes(utf8Name);
            toEncode = input.getBytes(utf8Name);
            group = new byte[4];
            toShow = new byte[1];
            int toEncodeIndex = 0;
            int lengthToEncode = toEncode.length;
            equals = "=".getBytes(utf8Name)[0];
            while (toEncodeIndex < lengthToEncode) {
                for (int i = 0; i < 4; i++) {
                    // Each group starts as all '='. Positions with no input byte behind them keep
                    // the padding, so one trailing byte ends in "==" and two trailing bytes end in
                    // "=".
                    group[i] = equals;
                }
                b0 = 0;
                b1 = 0;
                b2 = 0;
                b3 = 0;
                // The top six bits of the first byte select the first character. For "Man", 'M' is
                // 77, and 77 >> 2 = 19 gives 'T'.
                b0 = (byte) ((toEncode[toEncodeIndex] & 0xff) >> 2);
                // The low two bits of the first byte become the top of the second 6-bit value. For
                // 'M', (77 << 4) & 0x3f = 16.
                b1 = (byte) (toEncode[toEncodeIndex] << 4 & 0x3f);
                if (toEncodeIndex + 1 < lengthToEncode) {
                    // The second byte supplies the low four bits of the second value. For 'a'
                    // (97), 97 >> 4 = 6, so 16 | 6 = 22 gives 'W'.
                    b1 |= (byte) ((toEncode[toEncodeIndex + 1] & 0xff) >> 4);
                    // For 'a', (97 << 2) & 0x3f = 4. For 'n' (110), line 565 adds 110 >> 6 = 1, so
                    // 5 gives 'F'.
                    b2 = (byte) (toEncode[toEncodeIndex + 1] << 2 & 0x3f);
                }
                if (toEncodeIndex + 2 < lengthToEncode) {
                    b2 |= (byte) ((toEncode[toEncodeIndex + 2] & 0xff) >> 6);
                    // For 'n', 110 & 0x3f = 46 gives 'u', so "Man" encodes to "TWFu".
                    b3 = (byte) (toEncode[toEncodeIndex + 2] & 0x3f);
                }

                group[0] = encodingTable[b0];
                group[1] = encodingTable[b1];
                // Missing input bytes leave the '=' padding in place.
                if (toEncodeIndex + 1 < lengthToEncode) {
                    group[2] = encodingTable[b2];
                }
                if (toEncodeIndex + 2 < lengthToEncode) {
                    group[3] = encodingTable[b3];
                }

           		for (int i = 0; i < 4; i++) {
           			toShow[0] = group[i];
                    // Each table byte is a single ASCII character, so it converts to exactly one
                    // char.
                    result.append(new String(toShow, utf8Name));
           		}
                // Each pass consumes three input bytes and emits exactly four characters.
                toEncodeIndex += 3;
            }

        // The UnsupportedEncodingException is not expected. 
        } catch (UnsupportedEncodingException uee) {
        }
		return result.toString();
    }

    /**
     * Returns the Base-64 decoding of the input string. 
     * This is just used to process the authentication information 
     * supplied by the HTTP client. 
     * Decoded zero bytes are dropped. 
     */
    public static String base64Decode(String input) {

        byte[] toEncode, group, toShow;
        byte equals = (byte) '=';
		StringBuffer result = new StringBuffer();

        try {
			String temp;
        	int i;
            toEncode = input.getBytes(utf8Name);
            group = new byte[4];
            toShow = new byte[1];
            byte[] keep = new byte[3];
            ByteArrayOutputStream decoded = new ByteArrayOutputStream();
            int toEncodeIndex = 0, lengthToEncode = input.length();
            equals = "=".getBytes(utf8Name)[0];
            while (toEncodeIndex < lengthToEncode) {
                for (i = 0; i < 4; i++) {
                    group[i] = 0;
                }
                // A trailing group shorter than four characters leaves the missing positions at 0,
                // as if they were padding.
                for (i = 0; i < 4 && toEncodeIndex + i < lengthToEncode; i++) {
                    toShow[0] = toEncode[toEncodeIndex + i];
                    temp = new String (toShow, utf8Name);
                    
					int index = BASE64_ALPHABET.indexOf(temp);
					
					// '=' contributes zero bits, and characters outside the alphabet also stay 0.
					// Both are later dropped as zero bytes.
					if (temp.equals("=")) {
						
						group[i] = 0;
					} else if (index != -1) {
						
						group[i] = (byte)index;
					}
                }
		        
		        // Combine the four 6-bit values into three bytes.
		        keep[0] = (byte) (group[0] << 2);
		        keep[0] |= (byte) (group[1] >> 4);

		        keep[1] = (byte) (group[1] << 4);
		        keep[1] |= (byte) (group[2] >> 2);

		        keep[2] = (byte) (group[2] << 6);
		        keep[2] |= group[3];
           		for (i = 0; i < 3; i++) {
           			// Zero bytes are skipped, so the bytes produced by padding never appear in the
           			// result.
           			if (keep[i] != 0) {
                    decoded.write(keep[i]);
                }
                }
                // Input is consumed four characters at a time, whatever the padding.
                toEncodeIndex += 4;
            }
            result.append(new String(decoded.toByteArray(), utf8Name));
        // The UnsupportedEncodingException is not expected. 
        } catch (UnsupportedEncodingException uee) {
        }
		return result.toString();
	}

    /**
     * Returns the native exception message followed by a concatenation of the input strings, 
     * starting a new line for each string and ensuring that all are terminated 
     * by exactly one newline character. 
     */
	public static String joinLines (ArrayList errorLinesList, ArrayList extraLinesList) {

		int index;
		// This needs setMessages() to have been called.
		String line, result = messages.getNativeExceptionMsg();

	    for (index = 0; index < errorLinesList.size(); index++) {
        	// Elements must be Strings, or the cast throws. After trim() no line ends with a
        	// newline, so exactly one is always added, and an empty element becomes a blank line.
        	line = ((String) errorLinesList.get(index)).trim();
			if (!line.endsWith("\n")) line = line + "\n";
			result += line;
        }
	    for (index = 0; index < extraLinesList.size(); index++) {
        	// Extra lines follow all error lines and get the same single-newline treatment.
        	line = ((String) extraLinesList.get(index)).trim();
			if (!line.endsWith("\n")) line = line + "\n";
			result += line;
        }
		return result;
	}

}
