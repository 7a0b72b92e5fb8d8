package fenvaza.ivory.server.config;

import fenvaza.properties.CaseInsensitiveProperties;
import fenvaza.ivory.server.logger.ILogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Server configuration read from a properties stream. Logger and messages are transient, so they
 * must be set again after deserialization before load or any getter that uses messages.
 */
public class ServerSettings implements Serializable {
	private transient ILogger logger = null;
	private transient IvoryServerConstants messages = null;

	private String dataDir = null;
	private String homeDir = null;
	private String rootPath = null;
	private String configDir = null;
	private String cacheDir = null;
	private String uploadDir = null;
	private String tempPath = null;
	private String pluginDir = null;
	private String libDir = null;
	private String jarDir = null;
	private String modelDir = null;
	private String appDir = null;
	private String workDir = null;
	private String logDir = null;
	private String invalidMaxConnections = null;
	private String invalidMode = null;
	private String invalidPort = null;
	private String invalidTimeout = null;
	private String invalidBufferSize = null;
	private String invalidThreadCount = null;

	/**
	 * Used as the host code page when the property is absent.
	 */
	private int maxConnections = 37;
	private int mode = 0;
	private int port = 0;
	private int timeout = 0;
	private int bufferSize = 0x8;
	private int threadCount = 0x7;

	private boolean enabled = true;
	private boolean verbose = true;
	private boolean strict = false;
	private boolean secure = true;
	private boolean trace = false;
	private boolean readOnly = false;
	private boolean autoReload = false;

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

	public String getHomeDir() {
		return this.homeDir;
	}

	public void setHomeDir(String dir) {
		this.homeDir = dir;
	}

	public String getRootPath() {
		return this.rootPath;
	}

	/**
	 * Strips one trailing separator: "/srv/app/" gives "/srv/app", and "a//" gives "a/".
	 */
	public String getRootPathWithoutSlash() {
		String path = this.rootPath;
		if (path != null && (path.endsWith("/") || path.endsWith("\\")))
			path = path.substring(0, path.length() - 1);
		return path;
	}

	public void setRootPath(String path) {
		this.rootPath = path;
	}

	public String getConfigDir() {
		return this.configDir;
	}

	/**
	 * Null or empty falls back to the local prefix from messages.
	 */
	public String getConfigDirOrDefault() {
		String url = this.configDir;
		if (url == null || url.length() == 0) {
			url = messages.getLocalPrefix();
		}
		return url;
	}

	public void setConfigDir(String url) {
		this.configDir = url;
	}

	public String getCacheDir() {
		return this.cacheDir;
	}

	public void setCacheDir(String keyRingLoc) {
		this.cacheDir = keyRingLoc;
	}

	public String getUploadDir() {
		return this.uploadDir;
	}

	public void setUploadDir(String uploadDir) {
		this.uploadDir = uploadDir;
	}

	public String getTempPath() {
		return this.tempPath;
	}

	public void setTempPath(String tempPath) {
		this.tempPath = tempPath;
	}

	public String getPluginDir() {
		return this.pluginDir;
	}

	public void setPluginDir(String pluginDir) {
		this.pluginDir = pluginDir;
	}

	public String getLibDir() {
		return this.libDir;
	}

	public void setLibDir(String libDir) {
		this.libDir = libDir;
	}

	public String getLibraryDir() {
		return this.jarDir;
	}

	public void setJarDir(String libraryDir) {
		this.jarDir = libraryDir;
	}

	public String getModelDir() {
		return this.modelDir;
	}

	/**
	 * Null or empty uses the prefix from messages. A missing "/" is appended, so "models" gives
	 * "models/".
	 */
	public String getModelDirWithSlash() {
		String path = this.modelDir;
		if (path == null || path.length() == 0) {
			path = messages.getTpePathPrefix();
		}

		if (!path.endsWith("/"))
			path += "/";
		return path;
	}

	public void setModelDir(String tpePath) {
		this.modelDir = tpePath;
	}

	public String getAppDir() {
		return this.appDir;
	}

	/**
	 * Empty gives null. Where the separator is "\", a trailing separator is added, so "C:\x" gives
	 * "C:\x\". Elsewhere one trailing separator is removed, so "/x/" gives "/x".
	 */
	public String getAppDirNormalized() {
		String fileCheckDir = this.appDir;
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

	public void setAppDir(String fileCheckDir) {
		this.appDir = fileCheckDir;
	}

	public String getWorkDir() {
		return this.workDir;
	}

	/**
	 * Same rules as getAppDirNormalized, applied to workDir.
	 */
	public String getWorkDirNormalized() {
		String fileCheckDir = this.workDir;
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

	public void setWorkDir(String fileCheckDir) {
		this.workDir = fileCheckDir;
	}

	public String getLogDir() {
		return this.logDir;
	}

	public void setLogDir(String LogDir) {
		this.logDir = LogDir;
	}

	public int getMaxConnections() {
		return this.maxConnections;
	}
			
	/**
	 * Null leaves both the value and the invalid marker unchanged and returns true. Unparsable
	 * text keeps the old value, records the raw text and returns false.
	 */
	public boolean setMaxConnections(String code) {
		boolean f = true;
		if (code != null) {
			int i = parseInt(code);

			if (!parseFailed) {
				invalidMaxConnections = null;
				this.maxConnections = i;
			} else {
				invalidMaxConnections = code;
				f = false;
			}
		}
		return f;
	}

	public String getInvalidMaxConnections() {
		return this.invalidMaxConnections;
	}

	public int getMode() {
		return this.mode;
	}

	/**
	 * Values outside 0 to 2 are logged and replaced by 0. Unparsable text is also logged, though
	 * the stored value stays as it was.
	 */
	public int getModeChecked() {
		int n = mode;
		if (n < 0 || n > 2) {
			logError(messages.getInvalidTraceOverrideMsg() + Integer.toString(n));
			n = 0;
		}

		if (invalidMode != null)
			logError(messages.getInvalidTraceOverrideMsg() + invalidMode);
		return n;
	}
			
	public boolean setMode(String mode) {
		boolean f = true;
		if (mode != null) {
			int i = parseInt(mode);

			if (!parseFailed) {
				invalidMode = null;
				this.mode = i;
			} else {
				invalidMode = mode;
				f = false;
			}
		}
		return f;
	}

	public String getInvalidMode() {
		return this.invalidMode;
	}

	public int getPort() {
		return this.port;
	}
			
	public boolean setPort(String port) {
		boolean f = true;
		if (port != null) {
			int i = parseInt(port);

			if (!parseFailed) {
				invalidPort = null;
				this.port = i;
			} else {
				invalidPort = port;
				f = false;
			}
		}
		return f;
	}

	public String getInvalidPort() {
		return this.invalidPort;
	}

	public int getTimeout() {
		return this.timeout;
	}
			
	public boolean setTimeout(String timeout) {
		boolean f = true;
		if (timeout != null) {
			int i = parseInt(timeout);

			if (!parseFailed) {
				invalidTimeout = null;
				this.timeout = i;
			} else {
				invalidTimeout = timeout;
				f = false;
			}
		}
		return f;
	}

	public String getInvalidTimeout() {
		return this.invalidTimeout;
	}

	public int getBufferSize() {
		return this.bufferSize;
	}
			
	public boolean setBufferSize(String bufferSize) {
		boolean f = true;
		// An empty string counts as absent. Only positive values are accepted; zero or a negative
		// number is recorded as invalid.
		if (bufferSize != null && bufferSize.length() > 0) {
			int i = parseInt(bufferSize);

			if (!parseFailed && i > 0) {
				invalidBufferSize = null;
				this.bufferSize = i;
			} else {
				invalidBufferSize = bufferSize;
				f = false;
			}
		}
		return f;
	}

	public String getInvalidBufferSize() {
		return this.invalidBufferSize;
	}

	public int getThreadCount() {
		return this.threadCount;
	}
			
	public boolean setThreadCount(String threadCount) {
		boolean f = true;
		if (threadCount != null && threadCount.length() > 0) {
			int i = parseInt(threadCount);

			// Accepts 1 to 99 only.
			if (!parseFailed && i > 0 && i < 100) {
				invalidThreadCount = null;
				this.threadCount = i;
			} else {
				invalidThreadCount = threadCount;
				f = false;
			}
		}
		return f;
	}

	public String getInvalidThreadCount() {
		return this.invalidThreadCount;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * Null gives true. Any other text is true only for "true" in any case.
	 */
	public void setEnabled(String enabled) {
		if (enabled == null)
			this.enabled = true;
		else
			this.enabled = new Boolean(enabled).booleanValue();
	}

	public boolean isVerbose() {
		return this.verbose;
	}

	public void setVerbose(String verbose) {
		if (verbose == null)
			this.verbose = true;
		else
			this.verbose = new Boolean(verbose).booleanValue();
	}

	public boolean isStrict() {
		return this.strict;
	}

	/**
	 * Null or any text other than "true" gives false.
	 */
	public void setStrict(String strict) {
		this.strict = new Boolean(strict).booleanValue();
	}

	public boolean isSecure() {
		return this.secure;
	}

	public void setSecure(String secure) {
		if (secure == null)
			this.secure = true;
		else
			this.secure = new Boolean(secure).booleanValue();
	}

	public boolean isTrace() {
		return this.trace;
	}

	public void setTrace(String trace) {
		this.trace = new Boolean(trace).booleanValue();
	}

	public boolean isReadOnly() {
		return this.readOnly;
	}

	public void setReadOnly(String readOnly) {
		this.readOnly = new Boolean(readOnly).booleanValue();
	}

	public boolean isAutoReload() {
		return this.autoReload;
	}

	public void setAutoReload(String autoReload) {
		this.autoReload = new Boolean(autoReload).booleanValue();
	}

	public boolean loadDefaults() {
		boolean found = false;
		// Looks the file up on the classpath by the name messages supplies, so messages must be
		// set first.
		InputStream input = this.getClass().getClassLoader().getResourceAsStream(messages.getIvorPropertiesFileName());

		if (input != null) {
			load(input);

			found = true;
		}
		return found;
	}

	/**
	 * Each lookup defaults to the current value, so missing keys keep it. Numbers and booleans
	 * pass through toString and back through the setters. The input is closed only when no
	 * exception occurs. On IOException, fields read before the failure stay set and the error is
	 * logged.
	 */
	public void load(InputStream input) {
		String errorMsg = null;
		String temp = null;
		CaseInsensitiveProperties props = new CaseInsensitiveProperties();

		try {
			props.load(input);
			this.dataDir = props.getProperty(messages.getLicenseKeyFileParam(), this.dataDir);
			this.homeDir = props.getProperty(messages.getNativeLibraryParam(), this.homeDir);
			this.rootPath = props.getProperty(messages.getDeployDirParam(), this.rootPath);
			this.appDir = props.getProperty(messages.getDataAccessConfigDirParam(), this.appDir);
			this.workDir = props.getProperty(messages.getTcExpressConfigDirParam(), this.workDir);
			this.configDir = props.getProperty(messages.getCtgUrlParam(), this.configDir);
			this.cacheDir = props.getProperty(messages.getCtgKeyRingFileParam(), this.cacheDir);
			this.uploadDir = props.getProperty(messages.getCtgKeyRingPasswordParam(), this.uploadDir);
			this.tempPath = props.getProperty(messages.getCtgCipherSuitesParam(), this.tempPath);
			this.libDir = props.getProperty(messages.getWebAppIvwParam(), this.libDir);
			this.modelDir = props.getProperty(messages.getCciBindPrefixParam(), this.modelDir);
			this.pluginDir = props.getProperty(messages.getRemoteUriPrefixParam(), this.pluginDir);
			this.logDir = props.getProperty(messages.getInternalWsSourceDirParam(), this.logDir);

			temp = props.getProperty(messages.getHostCodepageParam(), Integer.toString(this.maxConnections));
			setMaxConnections(temp);

			temp = props.getProperty(messages.getTraceOverrideParam(), Integer.toString(this.mode));
			setMode(temp);

			temp = props.getProperty(messages.getTraceMaxCDataLenParam(), Integer.toString(this.port));
			setPort(temp);
			temp = props.getProperty(messages.getTraceMaxSizeParam(), Integer.toString(this.timeout));
			setTimeout(temp);

			temp = props.getProperty(messages.getForceIvsParam(), Boolean.toString(this.strict));
			setStrict(temp);

			temp = props.getProperty(messages.getCheckUniKixClientParam(), Boolean.toString(this.trace));
			setTrace(temp);

			temp = props.getProperty(messages.getCheckTcaClassParam(), Boolean.toString(this.readOnly));
			setReadOnly(temp);

			temp = props.getProperty(messages.getCheckTceClassParam(), Boolean.toString(this.autoReload));
			setAutoReload(temp);

			temp = props.getProperty(messages.getUsageLogIntervalParam(), Integer.toString(this.bufferSize));
			setBufferSize(temp);
			temp = props.getProperty(messages.getUsageRotateIntervalParam(), Integer.toString(this.threadCount));
			setThreadCount(temp);

			temp = props.getProperty(messages.getCheckCtgParam(), Boolean.toString(this.secure));
			setSecure(temp);

			temp = props.getProperty(messages.getRunLocalParam(), Boolean.toString(this.enabled));
			setEnabled(temp);

			temp = props.getProperty(messages.getRunRemoteParam(), Boolean.toString(this.verbose));
			setVerbose(temp);

			input.close();
		} catch (IOException e) {
			errorMsg = messages.getPropertiesProcessingErrorMsg() + e.getMessage();
		}

		if (errorMsg != null)
			logError(errorMsg);
	}

	/**
	 * parseFailed is shared state, so callers must check it right after this call. The method
	 * returns 0 when parsing fails.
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

	private void logError(String s) {
		if (logger != null)
			logger.log(s);
	}
}
