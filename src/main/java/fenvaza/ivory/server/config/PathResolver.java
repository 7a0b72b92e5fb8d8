package fenvaza.ivory.server.config;

import fenvaza.ivory.server.license.LicenseManager2;
import fenvaza.ivory.server.logger.ILogger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

/**
 * Runs the startup checks once and keeps their results: the license checker, the host charsets and
 * the class-availability flags.
 */
public class PathResolver implements Serializable {

	private static final long serialVersionUID = 440;

	// Supplied to checkRequest
	private IvoryServerConstants messages = null;
	private ServerSettings settings = null;
	private ILogger logger = null;

	// Resource and license checking results
	private LicenseManager2 checker = null;
	/**
	 * Charsets and the decoder are not serialized; readObject rebuilds them from the settings.
	 */
	private transient Charset primaryCharset = null;
	private transient Charset fallbackCharset = null;
	private transient CharsetDecoder decoder = null;
	private boolean localFound = false;
	private boolean remoteFound = false;
	private boolean defaultsFound = false;
	private boolean writable = false;
	private boolean cached = false;

	/*
	 * Checks the native library (when localMode is set), the license, the host code page and the deploy directory, and
	 * records which classes are available. Returns the error message, or null when the server can run.
	 */
	public String checkRequest(IvoryServerConstants m, ServerSettings s, ILogger l, boolean localMode) {
		// Kept in fields so resolveLocalPath, loadCharsets and log can reach them after this call.
		messages = m;
		settings = s;
		logger = l;
		String errorMessage = null;
		
		String homePath = settings.getDataDir();
		settings.getNativeLibrary();
		String rootPath = settings.getDeployDir();
		// Each check returns on its first failure, so later checks are skipped and the
		// availability flags keep their earlier values.
		if (localMode) {
			if ((errorMessage = resolveLocalPath()) != null) { return errorMessage; }
		}
		errorMessage = ServerUtil.checkLocalServer();
		if (errorMessage != null) {
			errorMessage = messages.getCannotRunPrefix() + errorMessage;
			log(errorMessage);
			return errorMessage;
		} // Check the license
		checker = new LicenseManager2();
		// The license is activated from the data directory setting.
		errorMessage = checker.activate(homePath);
		if (errorMessage != null) {
			errorMessage = messages.getCannotRunPrefix() + errorMessage;
			log(errorMessage);
			return errorMessage;
		} else if (checker.isTrialActive()) {
			log(messages.getPermanentExpiringMsg());
		} // Check to see whether there was a parameter problem that prevented
			// its interpretation
		
		String paramPresent = settings.getInvalidHostCodepage();
		// A non-null value is the raw host code page text that failed to parse; it is appended to
		// the message.
		if (paramPresent != null) {
			errorMessage = messages.getInvalidCodepageNumberMsg() + settings.getInvalidHostCodepage();
			log(errorMessage);
			return errorMessage;
		} // Find character encoding to use for server<->host communication
		// Charsets are checked before the deploy directory, so a charset error is reported first.
		errorMessage = loadCharsets();
		if (errorMessage != null) {
			log(errorMessage);
			return errorMessage;
		} // A deploy directory is required
		if (rootPath == null) {
			errorMessage = messages.getCannotRunNoDeployDirMsg();
			log(errorMessage);
			return messages.getCannotRunNoDeployDirMsg();
		} // Record class availability
		// These flags are set only when every check above has passed.
		localFound = ServerUtil.classesAvailable();
		remoteFound = ServerUtil.primaryClassAvailable();
		defaultsFound = ServerUtil.allClassesAvailable();
		writable = ServerUtil.isSecondaryClassAvailable();
		cached = ServerUtil.isTertiaryClassAvailable();
		
		return null;
	}

	/*
	 * Loads the native library from the configured path, or by its base names when none is set, then checks its version.
	 * Returns the error message, or null on success.
	 */
	public String resolveLocalPath() {
		String errorMessage = null;
		
		String localPath = settings.getNativeLibrary();
		// With no path set, the base library name is tried first, then the 64-bit name. The
		// message joins both errors only when both loads fail.
		if (localPath == null || localPath.length() == 0) {
			errorMessage = ServerUtil.loadLibrary(messages.getNativeLibBaseName(), true);
			if (errorMessage != null) {
				String libraryName64 = messages.getNativeLib64BaseName();
				String error64 = ServerUtil.loadLibrary(libraryName64, true);
				if (error64 == null) {
					errorMessage = null;
				} else {
					String lossMessage = messages.getBit64LoadFailedSuffix();
					errorMessage = errorMessage + lossMessage + error64;
				}
			}
		} else {
			// A configured path is passed with false as the second argument, unlike the base-name
			// loads.
			errorMessage = ServerUtil.loadLibrary(localPath, false);
		}
		if (errorMessage != null) {
			errorMessage = messages.getCannotRunPrefix() + errorMessage;
			log(errorMessage);
		} else {
			// check for mismatch
			errorMessage = ServerUtil.crossCheckVersions();
			if (errorMessage != null) {
				errorMessage = messages.getCannotRunPrefix() + errorMessage;
				log(errorMessage);
			}
		}
		return errorMessage;
	}

	public boolean isLocalFound() {
		return localFound;
	}

	public boolean isRemoteFound() {
		return remoteFound;
	}

	public boolean isDefaultsFound() {
		return defaultsFound;
	}

	public boolean isWritable() {
		return writable;
	}

	public boolean isCached() {
		return cached;
	}

	public LicenseManager2 getChecker() {
		return checker;
	}

	public Charset getPrimaryCharset() {
		return primaryCharset;
	}

	public Charset getFallbackCharset() {
		return fallbackCharset;
	}

	public CharsetDecoder getDecoder() {
		// Built lazily from the fallback charset, not the primary one, and reused after the first
		// call.
		if (decoder == null) {
			decoder = fallbackCharset.newDecoder();
		}
		return decoder;
	}

	/*
	 * Load charsets for communicating with host.
	 */
	private String loadCharsets() {
		String errorMessage = null;
		
		// The host code page number is read through getMaxConnections.
		int hostPageNum = settings.getHostCodepage();
		primaryCharset = ServerUtil.charsetForCodePage(hostPageNum);
		fallbackCharset = ServerUtil.charsetForCodePage(ServerUtil.defaultCodePage);
		// When both lookups fail, only the primary charset's message is returned.
		if (primaryCharset == null) {
			errorMessage = messages.getCodepageNoCharsetMsg() + hostPageNum;
		} else if (fallbackCharset == null) {
			errorMessage = messages.getNoUtf8CharsetMsg();
		}
		return errorMessage;
	} /*
        * Log errors.
        * param description Problem description.
        */

	private void log(String description) {
		// With no logger, messages are dropped.
		if (logger != null) {
			logger.log(description);
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	} /*
        * Reads the fields, then reloads the charsets and the decoder.
        */

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Restores the serialized fields first, because loadCharsets needs settings and messages.
		in.defaultReadObject();
		loadCharsets();
		getDecoder();
	}
}
