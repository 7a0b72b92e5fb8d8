/*
 * Finds and loads a key properties file for a given kind code, from one of three sources: an
 * explicit file path, a directory worked out from the JVM class path, or a URL. loadProperties
 * chooses the source, calls findLibDirectory and openKeyFile for the class-path case, and parses
 * the stream with Properties. A failure returns null and leaves a message in lastError, which
 * getLastError reads afterwards.
 */
package fenvaza.connect;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

public class KeyFileLoader implements ConnectionType
{
	public static final String copyright3 = "Copyright 1999, 2006 Example Corp. All rights reserved.";
	
	private static final String servletJarName = "gtservlet.jar";
	private static final String designJarName = "gtdesign.jar";
	private static final String webDirName = "gtweb";
	private static final String keyFileName = "vckey.txt";
	private static final String emulator3270JarName = "gt3270.jar";
	private static final String emulator5250JarName = "gt5250.jar";
	private static final String emulatorJarName = "gtemulator.jar";
	private static final String printJarName = "gtprint.jar";
	
	private static final String keyFileSetMessage = "vckeyfile is set in ConnectServlet ini file but file cannot found at the specified path: ";
	private static final String omKeyNotFoundMessage = "omkey.txt file was not found at the specified path: ";
	private static final String libDirNotFoundMessage = "Cannot locate VisualConnect lib subdirectory in CLASSPATH";
	private static final String keyFileNotInLibMessage = "vckey.txt does not exist in VisualConnect lib subdirectory";
	private static final String malformedKeyUrlMessage = "Malformed URL detected when attempting retrieve vckey.txt from server";
	private static final String keyUrlSecurityMessage = "Security error detected when attempting to retrieve vckey.txt from server";
	private static final String keyFileNotOnServerMessage = "Cannot locate vckey.txt file on server";
	private static final String keyReadFailureMessage = "Connection failure when attempting to read vckey.txt file from server";

	/**
	 * Only failures write this field, and it is cleared only just before the kindSeven retry, so
	 * after a successful load it can still hold a message from an earlier call.
	 */
	private String lastError= null;

	public Properties loadProperties(int kind)
	{
		// Passing null sends kindFour into the class-path branch instead of the explicit-file
		// branch.
		return loadProperties(kind, null);
	}

	public Properties loadProperties(int kind, String keyFileSetting)
	{
		Properties keyProperties = null;
		InputStream keyInputStream = null;
		
		// kindEight always reads keyFileSetting as a file path, while kindFour does so only when a
		// setting is given.
		if(kind == kindEight || (kind == kindFour && keyFileSetting != null))
		{
			try
			{
				InputStream newInputStream = new FileInputStream(keyFileSetting);
				
				if(newInputStream != null)
					keyInputStream = newInputStream;
			} catch (FileNotFoundException err)
			{
				// The message is chosen by kind, but both carry the path that could not be opened.
				if(kind == kindEight)
					lastError = omKeyNotFoundMessage + keyFileSetting;
				else
					lastError = keyFileSetMessage + keyFileSetting;
				return keyProperties;
			}
		} else if(kind == kindThree || (kind == kindTwo && keyFileSetting == null) || (kind == kindSix && keyFileSetting == null) || kind == kindSeven || kind == kindFour)
		{
			String libDirectory = findLibDirectory(kind);
			
			if(libDirectory == null)
			{
				lastError = libDirNotFoundMessage;
				return keyProperties;
			}

			// openKeyFile appends the file name directly, so this relies on libDirectory ending
			// with its separator, which findLibDirectory returns when the class path entry is a
			// full jar path.
			keyInputStream = openKeyFile(libDirectory);
			
			if(keyInputStream == null)
			{
				if(kind == kindSeven)
				{
					lastError = null;
					
					String keyFile1;
					
					// Retry without the character before the trailing one of the directory path
					if(libDirectory.length() > 0)
					{
						String lastChr = libDirectory.substring(libDirectory.length() - 1);
						// Drops the second-to-last character and keeps the last: "/opt/vc/lib/"
						// becomes "/opt/vc/li/".
						keyFile1 = libDirectory.substring(0, libDirectory.length() - 2) + lastChr;
					} else
						keyFile1 = "../lib/";
					
					// If this retry also fails, openKeyFile sets lastError again, replacing the
					// null set above.
					keyInputStream = openKeyFile(keyFile1);
					
					if(keyInputStream == null)
						return keyProperties;
				} else
					return keyProperties;
			}
		} else
		{
			URL keyURL = null;
			URLConnection keyURLConnection = null;
			
			try
			{
				keyURL = new URL(keyFileSetting);
			} catch(MalformedURLException err9)
			{
				lastError = malformedKeyUrlMessage;
				return keyProperties;
			} catch(SecurityException err10)
			{
				lastError = keyUrlSecurityMessage;
				return keyProperties;
			}

			try
			{
				// A missing file on an HTTP server typically surfaces as FileNotFoundException,
				// which is caught before the more general IOException.
				keyURLConnection = keyURL.openConnection();
				keyInputStream = keyURLConnection.getInputStream();
			} catch(FileNotFoundException err11)
			{
				lastError = keyFileNotOnServerMessage;
				return keyProperties;
			} catch(IOException err12)
			{
				lastError = keyReadFailureMessage;
				return keyProperties;
			}
		}
		
		// The null check matters because the class-path branches can reach here only with a
		// stream, but the load step must not run on a failed open.
		if(keyInputStream != null)
		{
			try
			{
				keyProperties = new Properties();
				keyProperties.load(keyInputStream);
				keyInputStream.close();
				// A parse failure here returns null without setting lastError, so the caller may
				// see a stale or null message.
				keyInputStream = null;
			} catch(IOException err13)
			{
				keyProperties = null;
			}
		}
		
		return keyProperties;
	}


	/**
	 * Picks a marker jar or directory name by kind and returns the class path text between the
	 * preceding path separator and that name. For example, with class path
	 * "/a/x.jar:/opt/vc/lib/gtdesign.jar" and kindThree, it returns "/opt/vc/lib/". It returns
	 * null if the marker does not occur.
	 */
	private String findLibDirectory(int kind)
	{
		String libDirectory = null;
		String classPath = System.getProperty("java.class.path");
		String pathSeparator = System.getProperty("path.separator");
		String jarName = emulator3270JarName;

		if(kind == kindThree)
			jarName = designJarName;
		else if(kind == kindTwo)
			jarName = webDirName;
		else if(kind == kindSeven)
			jarName = printJarName;
		else if(kind == kindSix)
		{
			// For kindSix, the first emulator jar found in this order wins, and if none is present
			// the 3270 jar name stays as the default.
			if(classPath.indexOf(emulator3270JarName) > -1)
				jarName = emulator3270JarName;
			else if(classPath.indexOf(emulator5250JarName) > -1)
				jarName = emulator5250JarName;
			else if(classPath.indexOf(emulatorJarName) > -1)
				jarName = emulatorJarName;
		} else
			jarName = servletJarName;
		
		// indexOf matches the name anywhere in the class path, not only as a whole entry, and only
		// the first occurrence is used.
		int jarNameIndex = classPath.indexOf(jarName);

		if(jarNameIndex >= 0)
		{
			int startIndex = classPath.substring(0, jarNameIndex).lastIndexOf(pathSeparator);
			
			// No separator before the match means the marker sits in the first class path entry,
			// so the whole prefix is the directory.
			if(startIndex < 0)
				libDirectory = classPath.substring(0, jarNameIndex);
			else
				libDirectory = classPath.substring(startIndex + 1, jarNameIndex);
		}
		
		return libDirectory;
	}


	/**
	 * Returns an open stream on the key file in the given directory, or null with lastError set
	 * when the file is missing.
	 */
	private InputStream openKeyFile(String libraryPath)
	{
		InputStream readInputStream = null;
		
		try
		{
			readInputStream = new FileInputStream(libraryPath + keyFileName);
		} catch(FileNotFoundException err)
		{
			lastError = keyFileNotInLibMessage;
		}
		
		return readInputStream;
	}

	public String getLastError()
	{
		return lastError;
	}	
}
