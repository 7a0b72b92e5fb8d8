/*
 * Holds the server configuration as fields read from a properties stream. Each numeric setting
 * keeps its parsed int, and when parsing fails the raw text is stored in a matching invalid* field
 * so callers can report it later. loadDefaults finds the properties resource on the class path and
 * passes it to load, which routes numeric and boolean values through the setters. setMessages must
 * be called before loading and before the getters that fall back to message text, because
 * parameter names and fallback values come from messages. logger and messages are transient, so
 * after deserialization they are null until set again.
 */
package fenvaza.ivory.server.config;

import fenvaza.properties.CaseInsensitiveProperties;
import fenvaza.ivory.server.logger.ILogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public class ServerSettings implements Serializable {
	/**
	 * Optional; logError skips logging when it is null.
	 */
	private transient ILogger logger = null;
	private transient IvoryServerConstants messages = null;

	/**
	 * Filled in load from the license key file parameter; setDataDir's argument carries the same
	 * meaning.
	 */
	private String dataDir = null;
	private String nativeLibrary = null;
	private String deployDir = null;
	private String ctgUrl = null;
	private String ctgKeyRingFile = null;
	private String ctgKeyRingPassword = null;
	private String ctgCipherSuites = null;
	private String remoteUriPrefix = null;
	private String webAppIvw = null;
	private String libraryDir = null;
	private String cciBindPrefix = null;
	private String dataAccessConfigDir = null;
	private String tcExpressConfigDir = null;
	private String internalWsSourceDir = null;
	/**
	 * Each invalid* field holds the raw text of the most recently rejected value for its setting;
	 * null means the last value given was accepted or none was given.
	 */
	private String invalidHostCodepage = null;
	private String invalidTraceOverride = null;
	private String invalidTraceMaxCDataLen = null;
	private String invalidTraceMaxSize = null;
	private String invalidUsageLogInterval = null;
	private String invalidUsageRotateInterval = null;

	/**
	 * Defaults that stay in force until load or a setter replaces them; load also passes them as
	 * the fallback for absent keys.
	 */
	private int hostCodepage = 37;
	private int traceOverride = 0;
	private int traceMaxCDataLen = 0;
	private int traceMaxSize = 0;
	private int usageLogInterval = 0x8;
	private int usageRotateInterval = 0x7;

	private boolean runLocal = true;
	private boolean runRemote = true;
	private boolean forceIvs = false;
	private boolean checkCtg = true;
	private boolean checkUniKixClient = false;
	private boolean checkTcaClass = false;
	private boolean checkTceClass = false;

	/**
	 * Shared result flag written by every parseInt call, so each setter reads it straight after
	 * its own parse, before any other parse can overwrite it.
	 */
	private boolean parseFailed = false;

	public ServerSettings() { }

	public void setMessages(IvoryServerConstants messages) {
		this.messages = messages;
	}

	public void setLogger(ILogger logger) {
		this.logger = logger;
	}
	
	public String getDataDir() {
		return this.dataDir;
	}

	public void setDataDir(String licenseKeyFile) {
		this.dataDir = licenseKeyFile;
	}

	public String getNativeLibrary() {
		return this.nativeLibrary;
	}

	public void setNativeLibrary(String dir) {
		this.nativeLibrary = dir;
	}

	public String getDeployDir() {
		return this.deployDir;
	}

	/**
	 * Removes only one trailing separator, so "/opt/app//" gives "/opt/app/"; a null deployDir is
	 * returned as null.
	 */
	public String getDeployDirWithoutSlash() {
		String path = this.deployDir;
		if (path != null && (path.endsWith("/") || path.endsWith("\\")))
			path = path.substring(0, path.length() - 1);
		return path;
	}

	public void setDeployDir(String path) {
		this.deployDir = path;
	}

	public String getCtgUrl() {
		return this.ctgUrl;
	}

	/**
	 * Needs messages to be set whenever ctgUrl is null or empty, otherwise a NullPointerException
	 * follows.
	 */
	public String getCtgUrlOrDefault() {
		String url = this.ctgUrl;
		if (url == null || url.length() == 0) {
			url = messages.getLocalPrefix();
		}
		return url;
	}

	public void setCtgUrl(String url) {
		this.ctgUrl = url;
	}

	public String getCtgKeyRingFile() {
		return this.ctgKeyRingFile;
	}

	public void setCtgKeyRingFile(String keyRingLoc) {
		this.ctgKeyRingFile = keyRingLoc;
	}

	public String getCtgKeyRingPassword() {
		return this.ctgKeyRingPassword;
	}

	public void setCtgKeyRingPassword(String ctgKeyRingPassword) {
		this.ctgKeyRingPassword = ctgKeyRingPassword;
	}

	public String getCtgCipherSuites() {
		return this.ctgCipherSuites;
	}

	public void setCtgCipherSuites(String ctgCipherSuites) {
		this.ctgCipherSuites = ctgCipherSuites;
	}

	public String getRemoteUriPrefix() {
		return this.remoteUriPrefix;
	}

	public void setRemoteUriPrefix(String remoteUriPrefix) {
		this.remoteUriPrefix = remoteUriPrefix;
	}

	public String getWebAppIvw() {
		return this.webAppIvw;
	}

	public void setWebAppIvw(String webAppIvw) {
		this.webAppIvw = webAppIvw;
	}

	public String getLibraryDir() {
		return this.libraryDir;
	}

	public void setLibraryDir(String libraryDir) {
		this.libraryDir = libraryDir;
	}

	public String getCciBindPrefix() {
		return this.cciBindPrefix;
	}

	/**
	 * Null or empty uses the prefix from messages. A missing "/" is appended, so "eis" gives
	 * "eis/".
	 */
	public String getCciBindPrefixWithSlash() {
		String path = this.cciBindPrefix;
		if (path == null || path.length() == 0) {
			path = messages.getTpePathPrefix();
		}

		if (!path.endsWith("/"))
			path += "/";
		return path;
	}

	public void setCciBindPrefix(String cciBindPrefix) {
		this.cciBindPrefix = cciBindPrefix;
	}

	public String getDataAccessConfigDir() {
		return this.dataAccessConfigDir;
	}

	/**
	 * Empty text becomes null. When the file separator is a backslash, a trailing separator is
	 * added if neither slash kind ends the path ("C:\cfg" gives "C:\cfg\"); otherwise one trailing
	 * slash or backslash is removed ("/etc/cfg/" gives "/etc/cfg").
	 */
	public String getDataAccessConfigDirNormalized() {
		String fileCheckDir = this.dataAccessConfigDir;
		if (fileCheckDir == null)
			return fileCheckDir;
		if (fileCheckDir.length() == 0) {
			fileCheckDir = null;
		} else if (File.separator.equals("\\")) {
			if (!fileCheckDir.endsWith("/") && !fileCheckDir.endsWith("\\"))
				fileCheckDir = fileCheckDir + File.separator;
		} else if (fileCheckDir.endsWith("/") || fileCheckDir.endsWith("\\"))
			fileCheckDir = fileCheckDir.substring(0, fileCheckDir.length() - 1);
		return fileCheckDir;
	}

	public void setDataAccessConfigDir(String fileCheckDir) {
		this.dataAccessConfigDir = fileCheckDir;
	}

	public String getTcExpressConfigDir() {
		return this.tcExpressConfigDir;
	}

	/**
	 * Same rules as getDataAccessConfigDirNormalized, applied to tcExpressConfigDir.
	 */
	public String getTcExpressConfigDirNormalized() {
		String fileCheckDir = this.tcExpressConfigDir;
		if (fileCheckDir == null)
			return fileCheckDir;
		if (fileCheckDir.length() == 0) {
			fileCheckDir = null;
		} else if (File.separator.equals("\\")) {
			if (!fileCheckDir.endsWith("/") && !fileCheckDir.endsWith("\\"))
				fileCheckDir = fileCheckDir + File.separator;
		} else if (fileCheckDir.endsWith("/") || fileCheckDir.endsWith("\\"))
			fileCheckDir = fileCheckDir.substring(0, fileCheckDir.length() - 1);
		return fileCheckDir;
	}

	public void setTcExpressConfigDir(String fileCheckDir) {
		this.tcExpressConfigDir = fileCheckDir;
	}

	public String getInternalWsSourceDir() {
		return this.internalWsSourceDir;
	}

	public void setInternalWsSourceDir(String internalWsSourceDir) {
		this.internalWsSourceDir = internalWsSourceDir;
	}

	public int getHostCodepage() {
		return this.hostCodepage;
	}
			
	/**
	 * Null changes nothing and returns true. On a parse failure the previous hostCodepage is kept,
	 * the text is stored in invalidHostCodepage and false is returned; for example "abc" leaves 37
	 * and records "abc". A later valid value clears the invalid marker.
	 */
	public boolean setHostCodepage(String code) {
		boolean f = true;
		if (code != null) {
			int i = parseInt(code);

			if (!parseFailed) {
				invalidHostCodepage = null;
				this.hostCodepage = i;
			} else {
				invalidHostCodepage = code;
				f = false;
			}
		}
		return f;
	}

	public String getInvalidHostCodepage() {
		return this.invalidHostCodepage;
	}

	public int getTraceOverride() {
		return this.traceOverride;
	}

	/**
	 * A stored value outside 0 to 2 is logged and 0 is returned without changing the field.
	 * Rejected raw text is logged separately, even though the returned value is valid, because a
	 * failed set keeps the earlier number.
	 */
	public int getTraceOverrideChecked() {
		int n = traceOverride;
		if (n < 0 || n > 2) {
			logError(messages.getInvalidTraceOverrideMsg() + Integer.toString(n));
			n = 0;
		}

		if (invalidTraceOverride != null)
			logError(messages.getInvalidTraceOverrideMsg() + invalidTraceOverride);
		return n;
	}
			
	public boolean setTraceOverride(String traceOverride) {
		boolean f = true;
		if (traceOverride != null) {
			int i = parseInt(traceOverride);

			if (!parseFailed) {
				invalidTraceOverride = null;
				this.traceOverride = i;
			} else {
				invalidTraceOverride = traceOverride;
				f = false;
			}
		}
		return f;
	}

	public String getInvalidTraceOverride() {
		return this.invalidTraceOverride;
	}

	public int getTraceMaxCDataLen() {
		return this.traceMaxCDataLen;
	}
			
	public boolean setTraceMaxCDataLen(String traceMaxCDataLen) {
		boolean f = true;
		if (traceMaxCDataLen != null) {
			int i = parseInt(traceMaxCDataLen);

			if (!parseFailed) {
				invalidTraceMaxCDataLen = null;
				this.traceMaxCDataLen = i;
			} else {
				invalidTraceMaxCDataLen = traceMaxCDataLen;
				f = false;
			}
		}
		return f;
	}

	public String getInvalidTraceMaxCDataLen() {
		return this.invalidTraceMaxCDataLen;
	}

	public int getTraceMaxSize() {
		return this.traceMaxSize;
	}
			
	public boolean setTraceMaxSize(String traceMaxSize) {
		boolean f = true;
		if (traceMaxSize != null) {
			int i = parseInt(traceMaxSize);

			if (!parseFailed) {
				invalidTraceMaxSize = null;
				this.traceMaxSize = i;
			} else {
				invalidTraceMaxSize = traceMaxSize;
				f = false;
			}
		}
		return f;
	}

	public String getInvalidTraceMaxSize() {
		return this.invalidTraceMaxSize;
	}

	public int getUsageLogInterval() {
		return this.usageLogInterval;
	}
			
	public boolean setUsageLogInterval(String usageLogInterval) {
		boolean f = true;
		// Unlike the codepage and trace setters, empty text is ignored here, and zero or negative
		// numbers are rejected: "0" keeps the old interval and records "0" as invalid.
		if (usageLogInterval != null && usageLogInterval.length() > 0) {
			int i = parseInt(usageLogInterval);

			if (!parseFailed && i > 0) {
				invalidUsageLogInterval = null;
				this.usageLogInterval = i;
			} else {
				invalidUsageLogInterval = usageLogInterval;
				f = false;
			}
		}
		return f;
	}

	public String getInvalidUsageLogInterval() {
		return this.invalidUsageLogInterval;
	}

	public int getUsageRotateInterval() {
		return this.usageRotateInterval;
	}
			
	public boolean setUsageRotateInterval(String usageRotateInterval) {
		boolean f = true;
		if (usageRotateInterval != null && usageRotateInterval.length() > 0) {
			int i = parseInt(usageRotateInterval);

			// Accepts only 1 to 99, so "100" is rejected and the interval stays at its previous
			// value (7 by default).
			if (!parseFailed && i > 0 && i < 100) {
				invalidUsageRotateInterval = null;
				this.usageRotateInterval = i;
			} else {
				invalidUsageRotateInterval = usageRotateInterval;
				f = false;
			}
		}
		return f;
	}

	public String getInvalidUsageRotateInterval() {
		return this.invalidUsageRotateInterval;
	}

	public boolean isRunLocal() {
		return this.runLocal;
	}

	/**
	 * Null restores true. Otherwise only "true", in any letter case, gives true, so "yes" sets
	 * false. setRunRemote and setCheckCtg follow the same rule.
	 */
	public void setRunLocal(String runLocal) {
		if (runLocal == null)
			this.runLocal = true;
		else
			this.runLocal = new Boolean(runLocal).booleanValue();
	}

	public boolean isRunRemote() {
		return this.runRemote;
	}

	public void setRunRemote(String runRemote) {
		if (runRemote == null)
			this.runRemote = true;
		else
			this.runRemote = new Boolean(runRemote).booleanValue();
	}

	public boolean isForceIvs() {
		return this.forceIvs;
	}

	public void setForceIvs(String forceIvs) {
		// No null branch here: a null argument parses as false. The same holds for the UniKix, Tca
		// and Tce flags.
		this.forceIvs = new Boolean(forceIvs).booleanValue();
	}

	public boolean isCheckCtg() {
		return this.checkCtg;
	}

	public void setCheckCtg(String checkCtg) {
		if (checkCtg == null)
			this.checkCtg = true;
		else
			this.checkCtg = new Boolean(checkCtg).booleanValue();
	}

	public boolean isCheckUniKixClient() {
		return this.checkUniKixClient;
	}

	public void setCheckUniKixClient(String checkUniKixClient) {
		this.checkUniKixClient = new Boolean(checkUniKixClient).booleanValue();
	}

	public boolean isCheckTcaClass() {
		return this.checkTcaClass;
	}

	public void setCheckTcaClass(String checkTcaClass) {
		this.checkTcaClass = new Boolean(checkTcaClass).booleanValue();
	}

	public boolean isCheckTceClass() {
		return this.checkTceClass;
	}

	public void setCheckTceClass(String checkTceClass) {
		this.checkTceClass = new Boolean(checkTceClass).booleanValue();
	}

	/**
	 * Needs messages for the resource name. Returns false, with every field unchanged, when the
	 * resource is not found by the class loader.
	 */
	public boolean loadDefaults() {
		boolean found = false;
		InputStream input = this.getClass().getClassLoader().getResourceAsStream(messages.getIvorPropertiesFileName());

		if (input != null) {
			load(input);

			found = true;
		}
		return found;
	}

	public void load(InputStream input) {
		String errorMsg = null;
		String temp = null;
		CaseInsensitiveProperties props = new CaseInsensitiveProperties();

		try {
			props.load(input);
			// Each lookup falls back to the field's current value, so a key missing from the
			// stream keeps what an earlier load or setter left.
			this.dataDir = props.getProperty(messages.getLicenseKeyFileParam(), this.dataDir);
			this.nativeLibrary = props.getProperty(messages.getNativeLibraryParam(), this.nativeLibrary);
			this.deployDir = props.getProperty(messages.getDeployDirParam(), this.deployDir);
			this.dataAccessConfigDir = props.getProperty(messages.getDataAccessConfigDirParam(), this.dataAccessConfigDir);
			this.tcExpressConfigDir = props.getProperty(messages.getTcExpressConfigDirParam(), this.tcExpressConfigDir);
			this.ctgUrl = props.getProperty(messages.getCtgUrlParam(), this.ctgUrl);
			this.ctgKeyRingFile = props.getProperty(messages.getCtgKeyRingFileParam(), this.ctgKeyRingFile);
			this.ctgKeyRingPassword = props.getProperty(messages.getCtgKeyRingPasswordParam(), this.ctgKeyRingPassword);
			this.ctgCipherSuites = props.getProperty(messages.getCtgCipherSuitesParam(), this.ctgCipherSuites);
			this.webAppIvw = props.getProperty(messages.getWebAppIvwParam(), this.webAppIvw);
			this.cciBindPrefix = props.getProperty(messages.getCciBindPrefixParam(), this.cciBindPrefix);
			this.remoteUriPrefix = props.getProperty(messages.getRemoteUriPrefixParam(), this.remoteUriPrefix);
			this.internalWsSourceDir = props.getProperty(messages.getInternalWsSourceDirParam(), this.internalWsSourceDir);

			// Numeric and boolean values go through their setters, so bad text is recorded in
			// invalid* fields instead of throwing. For an absent key the current number is turned
			// back into text and parsed again, which also clears any earlier invalid marker.
			temp = props.getProperty(messages.getHostCodepageParam(), Integer.toString(this.hostCodepage));
			setHostCodepage(temp);

			temp = props.getProperty(messages.getTraceOverrideParam(), Integer.toString(this.traceOverride));
			setTraceOverride(temp);

			temp = props.getProperty(messages.getTraceMaxCDataLenParam(), Integer.toString(this.traceMaxCDataLen));
			setTraceMaxCDataLen(temp);
			temp = props.getProperty(messages.getTraceMaxSizeParam(), Integer.toString(this.traceMaxSize));
			setTraceMaxSize(temp);

			temp = props.getProperty(messages.getForceIvsParam(), Boolean.toString(this.forceIvs));
			setForceIvs(temp);

			temp = props.getProperty(messages.getCheckUniKixClientParam(), Boolean.toString(this.checkUniKixClient));
			setCheckUniKixClient(temp);

			temp = props.getProperty(messages.getCheckTcaClassParam(), Boolean.toString(this.checkTcaClass));
			setCheckTcaClass(temp);

			temp = props.getProperty(messages.getCheckTceClassParam(), Boolean.toString(this.checkTceClass));
			setCheckTceClass(temp);

			temp = props.getProperty(messages.getUsageLogIntervalParam(), Integer.toString(this.usageLogInterval));
			setUsageLogInterval(temp);
			temp = props.getProperty(messages.getUsageRotateIntervalParam(), Integer.toString(this.usageRotateInterval));
			setUsageRotateInterval(temp);

			temp = props.getProperty(messages.getCheckCtgParam(), Boolean.toString(this.checkCtg));
			setCheckCtg(temp);

			temp = props.getProperty(messages.getRunLocalParam(), Boolean.toString(this.runLocal));
			setRunLocal(temp);

			temp = props.getProperty(messages.getRunRemoteParam(), Boolean.toString(this.runRemote));
			setRunRemote(temp);

			input.close();
		} catch (IOException e) {
			// A read failure is logged, not thrown. If props.load fails, no field has been changed
			// yet.
			errorMsg = messages.getPropertiesProcessingErrorMsg() + e.getMessage();
		}

		if (errorMsg != null)
			logError(errorMsg);
	}

	/**
	 * Returns 0 both for "0" and for text that does not parse, so callers must test parseFailed
	 * rather than the value.
	 */
	private int parseInt(String s) {
		int i = 0;
		try {
			i = Integer.parseInt(s);
			parseFailed = false;
		} catch (NumberFormatException e) {
			parseFailed = true;
		}
		return i;
	}

	/**
	 * Errors are dropped silently when no logger has been set.
	 */
	private void logError(String s) {
		if (logger != null)
			logger.log(s);
	}
}
