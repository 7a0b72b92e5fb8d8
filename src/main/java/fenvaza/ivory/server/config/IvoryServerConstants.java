/*
 * Holds the fixed text the server works with: init and context parameter names, file names and
 * extensions, page titles, field labels, status colors, error messages, class names to probe for,
 * usage-data keys and timestamp patterns. Every constant is a private static final value behind an
 * instance getter, so callers need an instance even though all instances share the same values.
 * The only per-instance state is serverName, which starts as the server title and can be switched
 * to the resource adapter title by useAdapterServerName. The getters whose text holds the
 * %servername% placeholder pass it through replaceServerName, so their results depend on that
 * switch, and the switch must come before the text is read. Many messages are built by
 * compile-time concatenation with the parameter-name and file-name constants, so renaming a
 * parameter here also renames it inside those messages.
 */
package fenvaza.ivory.server.config;

import java.io.Serializable;

/**
 * Only serverName is instance state, so it is the only value written when an instance is
 * serialized; the static constants are not part of the serialized form and come from the class
 * itself on the reading side.
 */
public class IvoryServerConstants implements Serializable {

	/**
	 * Fixed so that a serialized instance still reads back after the class changes; changing this
	 * value makes previously serialized instances fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 440L;

	/**
	 * Set from the ivoryServerTitle constant when a new instance is built. On deserialization this
	 * initializer does not run, because the class is Serializable and its direct superclass is
	 * Object; the value comes from the stream instead, so an instance that was switched to the
	 * adapter title stays switched.
	 */
	private String serverName = getIvoryServerTitle();

	/**
	 * Switches the text substituted for %servername% on this instance only; other instances keep
	 * their own value. Calling it again has no further effect, and the class offers no method that
	 * switches back to the default title.
	 */
	public void useAdapterServerName() {
		serverName = getResourceAdapterTitle();
	}

	// Native library names and initialization parameter names.
	private static final String nativeLibBaseName = "IvoryServer4J";
	/**
	 * Base names carry no platform prefix or extension; System.mapLibraryName, which
	 * System.loadLibrary uses, adds them per platform, for example lib<name>.so on Linux and
	 * <name>.dll on Windows. The second name is the 64 bit variant that bit64LoadFailedSuffix's
	 * text refers to.
	 */
	private static final String nativeLib64BaseName = "IvoryServer4J64";
	/**
	 * These values are parameter names, not values; the settings themselves live in the deployment
	 * descriptor. deployDirParam, hostCodepageParam, traceOverrideParam and
	 * internalWsSourceDirParam are also concatenated into messages below, so their spelling
	 * appears in user-facing text.
	 */
	private static final String nativeLibraryParam = "ivoryNativeLibrary";
	private static final String licenseKeyFileParam = "ivoryKeyLicFile";
	private static final String deployDirParam = "ivoryDeployDir";
	private static final String hostCodepageParam = "ivoryHostCodepage";
	private static final String ctgUrlParam = "ivoryCTGUrl";
	private static final String ctgKeyRingFileParam = "ivoryCTGSslKeyRingFile";
	/**
	 * Holds only the name of the parameter that carries the key ring password; the password itself
	 * is not stored in this class.
	 */
	private static final String ctgKeyRingPasswordParam = "ivoryCTGSslKeyRingPassword";
	private static final String ctgCipherSuitesParam = "ivoryCTGSslCipherSuites";
	private static final String webAppIvwParam = "ivoryWebAppIVW";
	private static final String forceIvsParam = "ivoryForceIVS";
	/**
	 * invalidTraceOverrideMsg tells users that 0, 1 and 2 are the accepted values for this
	 * parameter; nothing in this class checks the range.
	 */
	private static final String traceOverrideParam = "ivoryTraceOverride";
	private static final String traceMaxCDataLenParam = "ivoryTraceMaxCDataLen";
	private static final String traceMaxSizeParam = "ivoryTraceMaxSize";
	private static final String checkCtgParam = "ivoryCheckCTG";
	private static final String checkUniKixClientParam = "ivoryCheckUniKixClient";
	private static final String checkTcaClassParam = "ivoryCheckTcaClass";
	private static final String checkTceClassParam = "ivoryCheckTceClass";
	/**
	 * Returned by getCciBindPrefixParam; the field and getter spellings differ, so search for both
	 * when renaming.
	 */
	private static final String ccoBindPrefixParam = "ivoryCCIBindPrefix";
	private static final String internalWsSourceDirParam = "ivoryInternalWebServicesSourceDir";
	private static final String dataAccessConfigDirParam = "ivoryDataAccessConfigDir";
	private static final String tcExpressConfigDirParam = "ivoryTcExpressAccessConfigDir";
	private static final String usageLogIntervalParam = "ivoryUsageLogInterval";
	private static final String usageRotateIntervalParam = "ivoryUsageRotateInterval";
	private static final String remoteUriPrefixParam = "ivoryRemoteUriPrefix";
	/**
	 * runLocalParam and runRemoteParam are the settings that runLocalDisabledMsg and
	 * runRemoteDisabledMsg report as set to false.
	 */
	private static final String runLocalParam = "ivoryRunLocal";
	private static final String runRemoteParam = "ivoryRunRemote";

	// Properties file name.
	private static final String ivorPropertiesFileName = "ivory.properties";
	/**
	 * Each getter from here on returns the same static value whichever instance it is called on;
	 * only the getters that go through replaceServerName vary by instance.
	 */
	public String getNativeLibBaseName() {
		return nativeLibBaseName;
	}

	public String getNativeLib64BaseName() {
		return nativeLib64BaseName;
	}

	public String getNativeLibraryParam() {
		return nativeLibraryParam;
	}

	public String getLicenseKeyFileParam() {
		return licenseKeyFileParam;
	}

	public String getDeployDirParam() {
		return deployDirParam;
	}

	public String getHostCodepageParam() {
		return hostCodepageParam;
	}

	public String getCtgUrlParam() {
		return ctgUrlParam;
	}

	public String getCtgKeyRingFileParam() {
		return ctgKeyRingFileParam;
	}

	public String getCtgKeyRingPasswordParam() {
		return ctgKeyRingPasswordParam;
	}

	public String getCtgCipherSuitesParam() {
		return ctgCipherSuitesParam;
	}

	public String getWebAppIvwParam() {
		return webAppIvwParam;
	}

	public String getForceIvsParam() {
		return forceIvsParam;
	}

	public String getTraceOverrideParam() {
		return traceOverrideParam;
	}

	public String getTraceMaxCDataLenParam() {
		return traceMaxCDataLenParam;
	}

	public String getTraceMaxSizeParam() {
		return traceMaxSizeParam;
	}

	public String getCheckCtgParam() {
		return checkCtgParam;
	}

	public String getCheckUniKixClientParam() {
		return checkUniKixClientParam;
	}

	public String getCheckTcaClassParam() {
		return checkTcaClassParam;
	}

	public String getCheckTceClassParam() {
		return checkTceClassParam;
	}

	/**
	 * Returns ccoBindPrefixParam even though the getter is spelled with Cci.
	 */
	public String getCciBindPrefixParam() {
		return ccoBindPrefixParam;
	}

	public String getInternalWsSourceDirParam() {
		return internalWsSourceDirParam;
	}

	public String getDataAccessConfigDirParam() {
		return dataAccessConfigDirParam;
	}

	public String getTcExpressConfigDirParam() {
		return tcExpressConfigDirParam;
	}

	public String getUsageLogIntervalParam() {
		return usageLogIntervalParam;
	}

	public String getUsageRotateIntervalParam() {
		return usageRotateIntervalParam;
	}

	public String getRemoteUriPrefixParam() {
		return remoteUriPrefixParam;
	}

	public String getRunLocalParam() {
		return runLocalParam;
	}

	public String getRunRemoteParam() {
		return runRemoteParam;
	}

	public String getIvorPropertiesFileName() {
		return ivorPropertiesFileName;
	}

	/**
	 * The label names the availability check on the report page, while dataHubMissingMsg is the
	 * explanation text for a missing driver; the driver class names themselves are declared
	 * further down.
	 */
	private static final String dataHubCheckLabel = "Attempted Ivory Data Hub JDBC Driver availability check";
	private static final String dataHubMissingMsg = "The Ivory Data Hub JDBC Driver is not available. Projects containing Data Hub nodes will not execute correctly.";
	public String getDataHubCheckLabel() {
		return dataHubCheckLabel;
	}

	public String getDataHubMissingMsg() {
		return dataHubMissingMsg;
	}

	private static final String dataAccessCheckLabel = "Attempted DataAccess JDBC Driver availability check";
	public String getDataAccessCheckLabel() {
		return dataAccessCheckLabel;
	}

	private static final String tcExpressCheckLabel = "Attempted tcEXPRESS JDBC Driver availability check";
	public String getTcExpressCheckLabel() {
		return tcExpressCheckLabel;
	}

	private static final String ivoryWebServicesName = "IvoryWebServices";
	public String getIvoryWebServicesName() {
		return ivoryWebServicesName;
	}

	/**
	 * Ends with a slash, so appending a name gives a path segment directly, for example "tpe/"
	 * plus "abc" gives "tpe/abc".
	 */
	private static final String tpePathPrefix = "tpe/";
	public String getTpePathPrefix() {
		return tpePathPrefix;
	}

	/**
	 * Ends with a colon, so the prefix and the text after it join with no separator, as in
	 * "local:" plus "x" giving "local:x".
	 */
	private static final String localPrefix = "local:";
	public String getLocalPrefix() {
		return localPrefix;
	}

	// Post data absent HTML.
	private static final String noPostDataHtml = "<html><body>No POST data provided.</body></html>";
	/**
	 * The value is a complete HTML document, in keeping with the text/html type that
	 * getHtmlContentType returns.
	 */
	public String getNoPostDataHtml() {
		return noPostDataHtml;
	}

	// Content (MIME) type for text/html.
	private static final String htmlContentType = "text/html";
	public String getHtmlContentType() {
		return htmlContentType;
	}

	// Content-Length HTTP header.
	private static final String contentLengthHeader = "Content-Length";
	/**
	 * Under HTTP the value sent under this header counts bytes of the encoded body, not
	 * characters; with UTF-8 a multi-byte character adds more than one to the count.
	 */
	public String getContentLengthHeader() {
		return contentLengthHeader;
	}

	// Cannot run error messages.
	private static final String cannotRunPrefix = "Ivory Server cannot run, ";
	/**
	 * Folded at compile time from the prefix, "init-param ", deployDirParam and " not specified.",
	 * giving the prefix text followed by "init-param ivoryDeployDir not specified."
	 */
	private static final String cannotRunNoDeployDirMsg = cannotRunPrefix + "init-param " + deployDirParam + " not specified.";
	public String getCannotRunPrefix() {
		return cannotRunPrefix;
	}

	public String getCannotRunNoDeployDirMsg() {
		return cannotRunNoDeployDirMsg;
	}

	// Codepage messages.
	private static final String invalidCodepageNumberMsg = "Ivory Server - specified context-param " + hostCodepageParam + " is not a valid numeric value. Value specified = ";
	/**
	 * Both codepage messages embed hostCodepageParam and end with "Value specified = " including
	 * the trailing space, so a value appended directly reads as part of the sentence.
	 */
	private static final String codepageNoCharsetMsg = "Ivory Server - specified context-param " + hostCodepageParam + " is set to a value for which there is no JVM Charset support. Value specified = ";
	/**
	 * UTF-8 is one of the charsets every Java platform must support under the Charset contract, so
	 * this message covers a JVM that breaks that rule.
	 */
	private static final String noUtf8CharsetMsg = "Ivory Server - no JVM Charset support for UTF-8 encoding.";
	public String getInvalidCodepageNumberMsg() {
		return invalidCodepageNumberMsg;
	}

	public String getCodepageNoCharsetMsg() {
		return codepageNoCharsetMsg;
	}

	public String getNoUtf8CharsetMsg() {
		return noUtf8CharsetMsg;
	}

	// Trace override message.
	private static final String invalidTraceOverrideMsg = "Ivory Server - specified value of context-param " + traceOverrideParam + " is invalid. Valid values are 0,1,2. Value specified = ";
	/**
	 * The message ends with "= " so the rejected value can follow directly; the accepted values 0,
	 * 1 and 2 appear only in its text.
	 */
	public String getInvalidTraceOverrideMsg() {
		return invalidTraceOverrideMsg;
	}

	// Properties processing error message.
	private static final String propertiesProcessingErrorMsg = "Ivory Server - exception generated during the processing of " + ivorPropertiesFileName + ". Exception message = ";
	/**
	 * Embeds ivorPropertiesFileName and ends with "Exception message = ", so the exception text
	 * can be appended without extra spacing.
	 */
	public String getPropertiesProcessingErrorMsg() {
		return propertiesProcessingErrorMsg;
	}

	/**
	 * Starts with ". " so it continues a sentence already begun by the preceding text, and ends
	 * with a space so more text can follow.
	 */
	private static final String bit64LoadFailedSuffix = ". Attempt to load 64 bit native library also failed. ";
	public String getBit64LoadFailedSuffix() {
		return bit64LoadFailedSuffix;
	}

	// Ivory Server page titles.
	private static final String ivoryServerTitle = "Ivory Server";
	/**
	 * This is the text useAdapterServerName copies into serverName. resourceAdapterName near the
	 * end holds the same words as a separate constant, so editing one does not change the other.
	 */
	private static final String resourceAdapterTitle = "Ivory Server Resource Adapter";
	/**
	 * Contains the placeholder and is private, so callers reach it only through
	 * getInstallVerificationTitle, which substitutes serverName.
	 */
	private static final String installVerificationTitle = "%servername% Installation Verification Results";
	public String getIvoryServerTitle() {
		return ivoryServerTitle;
	}

	public String getResourceAdapterTitle() {
		return resourceAdapterTitle;
	}
	/**
	 * With serverName at its default, %servername% becomes the ivoryServerTitle text; after
	 * useAdapterServerName the same call yields the resourceAdapterTitle text followed by "
	 * Installation Verification Results".
	 */
	public String getInstallVerificationTitle() {
		return replaceServerName(installVerificationTitle);
	}

	// Field labels for Ivory installation verification procedure.
	private static final String requestDateTimeLabel = "Date and time of request";
	private static final String containerInfoLabel = "Container information";
	/**
	 * Holds the placeholder, so getBuildVersionLabel returns it substituted rather than raw.
	 */
	private static final String buildVersionLabel = "%servername% build version";
	/**
	 * Built from ivorPropertiesFileName at compile time, giving "Override ivory.properties in
	 * use"; renaming the properties file also changes this label and the next one.
	 */
	private static final String overrideInUseLabel = "Override " + ivorPropertiesFileName + " in use";
	private static final String propertiesExceptionLabel = "Exception processing " + ivorPropertiesFileName;
	private static final String nativeLibLogicalNameLabel = "Native library logical name";
	private static final String nativeLibPlatformNameLabel = "Native library platform name";
	private static final String nativeLibAbsPathLabel = "Native library absolute path";
	private static final String licenseFileAbsPathLabel = "License key file absolute path";
	/**
	 * Unlike the other labels here it ends with ": ", so the expiration value can be appended
	 * straight after it.
	 */
	private static final String expirationLabel = "Expiration: ";
	private static final String workVarInitFileAbsPathLabel = "Work variable initialization file absolute path";
	private static final String deployDirLabel = "Ivory project deploy directory";
	private static final String servletDeployPathLabel = "Ivory servlet deploy path";
	private static final String javaClasspathLabel = "Java Classpath";
	private static final String hostCodepageValueLabel = "Host codepage value";
	private static final String codepageCheckLabel = "Attempted host codepage availability check";
	private static final String webAppContextRootLabel = "Web application context root";
	private static final String nativeLoadLabel = "Attempted loading native library";
	private static final String buildCrossCheckLabel = "Attempted build version cross check";
	private static final String licenseKeyCheckLabel = "Attempted license key check";
	private static final String jdomCheckLabel = "Attempted JDOM compatibility check";
	private static final String ctgCheckLabel = "Attempted IBM CTG availability check";
	private static final String ctgChannelsCheckLabel = "Attempted IBM CTG Channels and Containers availability check";
	/**
	 * Both missing-classes messages use the placeholder and are returned through
	 * replaceServerName; the jar names are literal text.
	 */
	private static final String ctgClassesMissingMsg = "IBM CTG classes not available for loading. If CICS resources will be accessed by %servername% ctgclient.jar (and optionally ctgserver.jar) must be added to the classpath.";
	private static final String ctgVersionLabel = "IBM CTG version";
	private static final String ctgGatewayUrlLabel = "IBM CTG Gateway URL";
	private static final String ctgGatewayCheckLabel = "IBM CTG Gateway check";
	private static final String cciGatewayCheckLabel = "Attempted Clerity CCI Gateway availability check";
	private static final String cciClassesMissingMsg = "Clerity CCI Gateway classes not available for loading. If UniKix TPE resources will be accessed by %servername% ccigateway_client.jar, unikix_client.jar and connector.jar must be added to the classpath.";
	private static final String summaryLabel = "Summary";
	public String getRequestDateTimeLabel() {
		return requestDateTimeLabel;
	}

	public String getContainerInfoLabel() {
		return containerInfoLabel;
	}

	public String getBuildVersionLabel() {
		// Substitutes %servername% with this instance's serverName before returning.
		return replaceServerName(buildVersionLabel);
	}

	public String getOverrideInUseLabel() {
		return overrideInUseLabel;
	}

	public String getPropertiesExceptionLabel() {
		return propertiesExceptionLabel;
	}

	public String getNativeLibLogicalNameLabel() {
		return nativeLibLogicalNameLabel;
	}

	public String getNativeLibPlatformNameLabel() {
		return nativeLibPlatformNameLabel;
	}

	public String getNativeLibAbsPathLabel() {
		return nativeLibAbsPathLabel;
	}

	public String getLicenseFileAbsPathLabel() {
		return licenseFileAbsPathLabel;
	}

	public String getExpirationLabel() {
		return expirationLabel;
	}

	public String getWorkVarInitFileAbsPathLabel() {
		return workVarInitFileAbsPathLabel;
	}

	public String getDeployDirLabel() {
		return deployDirLabel;
	}

	public String getServletDeployPathLabel() {
		return servletDeployPathLabel;
	}

	public String getJavaClasspathLabel() {
		return javaClasspathLabel;
	}

	public String getHostCodepageValueLabel() {
		return hostCodepageValueLabel;
	}

	public String getCodepageCheckLabel() {
		return codepageCheckLabel;
	}

	public String getWebAppContextRootLabel() {
		return webAppContextRootLabel;
	}

	public String getNativeLoadLabel() {
		return nativeLoadLabel;
	}

	public String getBuildCrossCheckLabel() {
		return buildCrossCheckLabel;
	}

	public String getLicenseKeyCheckLabel() {
		return licenseKeyCheckLabel;
	}

	public String getJdomCheckLabel() {
		return jdomCheckLabel;
	}

	public String getCtgCheckLabel() {
		return ctgCheckLabel;
	}

	public String getCtgChannelsCheckLabel() {
		return ctgChannelsCheckLabel;
	}

	public String getCtgClassesMissingMsg() {
		// Substitutes %servername% with this instance's serverName before returning.
		return replaceServerName(ctgClassesMissingMsg);
	}

	public String getCtgVersionLabel() {
		return ctgVersionLabel;
	}

	public String getCtgGatewayUrlLabel() {
		return ctgGatewayUrlLabel;
	}

	public String getCtgGatewayCheckLabel() {
		return ctgGatewayCheckLabel;
	}

	public String getCciGatewayCheckLabel() {
		return cciGatewayCheckLabel;
	}

	public String getCciClassesMissingMsg() {
		// Substitutes %servername% with this instance's serverName before returning.
		return replaceServerName(cciClassesMissingMsg);
	}

	public String getSummaryLabel() {
		return summaryLabel;
	}

	// Ivory installation verification procedure messages.
	private static final String installSuccessMsg = "%servername% successfully installed. %servername% is available for use.";
	/**
	 * installSuccessMsg holds the placeholder twice; replaceAll replaces every occurrence, so both
	 * become the current serverName.
	 */
	private static final String installFailMsg = "%servername% cannot run in its current state. Please fix problems above and rerun this installation verification procedure.";
	private static final String ctgUnavailableMsg = "%servername% successfully installed and available for use but CICS resources cannot be accessed. Please check IBM CTG installation if access to CICS resources is required.";
	private static final String tpeUnavailableMsg = "%servername% successfully installed and available for use but UniKix TPE resources cannot be accessed. Please check Clerity CCI Gateway installation if access to UniKix TPE resources is required.";
	private static final String ctgTpeUnavailableMsg = "%servername% successfully installed and available for use but CICS resources and UniKix TPE resources cannot be accessed. Please check IBM CTG and Clerity CCI Gateway installation if access to CICS and UniKix TPE resources is required.";
	public String getInstallSuccessMsg() {
		// Each of the five result messages is returned through replaceServerName, so a report read
		// after useAdapterServerName names the adapter instead of the server.
		return replaceServerName(installSuccessMsg);
	}

	public String getInstallFailMsg() {
		return replaceServerName(installFailMsg);
	}

	public String getCtgUnavailableMsg() {
		return replaceServerName(ctgUnavailableMsg);
	}

	public String getTpeUnavailableMsg() {
		return replaceServerName(tpeUnavailableMsg);
	}

	public String getCtgTpeUnavailableMsg() {
		return replaceServerName(ctgTpeUnavailableMsg);
	}

	// Installation verification procedure text for status, colors, etc...
	private static final String succeededLabel = "Succeeded.";
	/**
	 * Colors are HTML hex values in #RRGGBB form, each paired with the status label declared just
	 * above it.
	 */
	private static final String greenColor = "#008000";
	private static final String failedLabel = "Failed.";
	private static final String redColor = "#FF0000";
	private static final String errorLabel = "Error.";
	/**
	 * Holds the same value as redColor but is a separate constant, so changing one leaves the
	 * other unchanged.
	 */
	private static final String redColorAlt = "#FF0000";
	private static final String warningLabel = "Warning, potential problem.";
	private static final String yellowColor = "#D8CE14";
	/**
	 * Shown in place of a blank value; the braces set it apart from real content.
	 */
	private static final String emptyValueLabel = "{Empty value}";
	/**
	 * Starts with a space so it can follow a name directly, as in "X" plus this giving "X has no
	 * value".
	 */
	private static final String noValueSuffix = " has no value";
	public String getSucceededLabel() {
		return succeededLabel;
	}

	public String getGreenColor() {
		return greenColor;
	}

	public String getFailedLabel() {
		return failedLabel;
	}

	public String getRedColor() {
		return redColor;
	}

	public String getErrorLabel() {
		return errorLabel;
	}

	public String getRedColorAlt() {
		return redColorAlt;
	}

	public String getWarningLabel() {
		return warningLabel;
	}

	public String getYellowColor() {
		return yellowColor;
	}

	public String getEmptyValueLabel() {
		return emptyValueLabel;
	}

	public String getNoValueSuffix() {
		return noValueSuffix;
	}

	// Follow-on installation task labels.
	private static final String followOnTaskLabel = "Follow-on installation task";
	private static final String manageIwsLabel = "Manage internal Web services";
	public String getFollowOnTaskLabel() {
		return followOnTaskLabel;
	}

	public String getManageIwsLabel() {
		return manageIwsLabel;
	}

	// Installation verification servlet name and path.
	private static final String ivpServiceName = "ivp.srv";
	/**
	 * Derived as "/" plus ivpServiceName, giving "/ivp.srv"; renaming the service name changes the
	 * path with it.
	 */
	private static final String ivpServicePath = "/" + ivpServiceName;
	public String getIvpServiceName() {
		return ivpServiceName;
	}

	public String getIvpServicePath() {
		return ivpServicePath;
	}

	// Copyright notice.
	private static final String copyrightNotice = "Copyright Acme Widgets, Inc.";
	public String getCopyrightNotice() {
		return copyrightNotice;
	}

	// Boolean label for installation and management pages.
	private static final String yesLabel = "Yes";
	private static final String noLabel = "No";
	public String getYesLabel() {
		return yesLabel;
	}

	public String getNoLabel() {
		return noLabel;
	}

	// .ini directory labels.
	private static final String dataAccessIniDirLabel = "DataAccess ini directory";
	private static final String tcExpressIniDirLabel = "tcEXPRESS ini directory";
	public String getDataAccessIniDirLabel() {
		return dataAccessIniDirLabel;
	}

	public String getTcExpressIniDirLabel() {
		return tcExpressIniDirLabel;
	}

	// Miscellaneous.
	private static final String nonNumericCodepageMsg = "Invalid non-numeric host codepage value.";
	private static final String charsetCreateFailMsg = "Charset object could not be created for host codepage. Either codepage number is invalid or lib/charsets.jar is missing from classpath.";
	public String getNonNumericCodepageMsg() {
		return nonNumericCodepageMsg;
	}

	public String getCharsetCreateFailMsg() {
		return charsetCreateFailMsg;
	}

	// Manage internal Web services page constants.
	private static final String manageIwsTitle = "Manage Ivory Server Internal Web Services";
	public String getManageIwsTitle() {
		return manageIwsTitle;
	}

	private static final String manageIwsServiceName = "manageiws.srv";
	/**
	 * Derived as "/" plus manageIwsServiceName, giving "/manageiws.srv".
	 */
	private static final String manageIwsServicePath = "/" + manageIwsServiceName;
	public String getManageIwsServiceName() {
		return manageIwsServiceName;
	}

	public String getManageIwsServicePath() {
		return manageIwsServicePath;
	}

	// Manage internal Web services page error messages.
	private static final String manageIwsNoDeployDirMsg = "Cannot manage internal Web services, context parameter " + deployDirParam + " is missing from web.xml.";
	/**
	 * Each of these messages embeds a parameter name through compile-time concatenation and names
	 * web.xml as the file where the parameter is missing.
	 */
	private static final String manageIwsNoSourceDirMsg = "Cannot manage internal Web services, context parameter " + internalWsSourceDirParam + " is missing from web.xml.";
	private static final String manageIwsNoFilesMsg = "Cannot manage internal Web services, DataAccess Wizard internal Web service files are not included in installer. Please check the value of context parameter " + internalWsSourceDirParam
			+ " in web.xml.";
	public String getManageIwsNoDeployDirMsg() {
		return manageIwsNoDeployDirMsg;
	}

	public String getManageIwsNoSourceDirMsg() {
		return manageIwsNoSourceDirMsg;
	}

	public String getManageIwsNoFilesMsg() {
		return manageIwsNoFilesMsg;
	}

	// Manage internal Web services page field labels.
	private static final String deployDirTitle = "Deploy Directory";
	private static final String deployDateTitle = "Deploy Date";
	private static final String installerDateTitle = "Current Installer Date";
	private static final String deployCopyTitle = "Deploy Current Installer Copy";
	/**
	 * In SimpleDateFormat notation HH counts hours 0 to 23 and z prints a time-zone name, unlike
	 * the kk-based usage patterns further down.
	 */
	private static final String dateFormatPattern = "MM/dd/yyyy HH:mm:ss z";
	private static final String noneLabel = "None";
	private static final String dataAccessWizardWsLabel = "DataAccess Wizard Web service";
	private static final String ivorTcaName = "ivorytca";
	/**
	 * Built as "ivoryiws/" plus ivorTcaName, giving "ivoryiws/ivorytca"; it has no leading slash,
	 * so it is relative to whatever base it is joined to.
	 */
	private static final String ivorTcaPath = "ivoryiws/" + ivorTcaName;
	private static final String versionInfoServiceName = "getVersionInfo.ivs";
	public String getDeployDirTitle() {
		return deployDirTitle;
	}

	public String getDeployDateTitle() {
		return deployDateTitle;
	}

	public String getInstallerDateTitle() {
		return installerDateTitle;
	}

	public String getDeployCopyTitle() {
		return deployCopyTitle;
	}

	public String getDateFormatPattern() {
		return dateFormatPattern;
	}

	public String getNoneLabel() {
		return noneLabel;
	}

	public String getDataAccessWizardWsLabel() {
		return dataAccessWizardWsLabel;
	}

	public String getIvorTcaName() {
		return ivorTcaName;
	}

	public String getIvorTcaPath() {
		return ivorTcaPath;
	}

	public String getVersionInfoServiceName() {
		return versionInfoServiceName;
	}

	// Additional manage internal Web services messages and button labels.
	private static final String deployLabel = "Deploy";
	/**
	 * Lower case, unlike deployLabel just above; callers comparing it should expect this exact
	 * spelling.
	 */
	private static final String submitLabel = "submit";
	public String getDeployLabel() {
		return deployLabel;
	}

	public String getSubmitLabel() {
		return submitLabel;
	}

	private static final String dataAccessButtonName = "dataAccessButton";
	/**
	 * iwsFilesMissingMsg ends with "Directory " and iwsFilesMissingSuffix starts with " does not
	 * exist", so the message, a directory path and the suffix read as one sentence.
	 */
	private static final String iwsFilesMissingMsg = "Internal Web service installation files cannot be found. Directory ";
	/**
	 * Embeds internalWsSourceDirParam at compile time, pointing the user at the parameter that
	 * sets the source directory.
	 */
	private static final String iwsFilesMissingSuffix = " does not exist or does not contain installation files. Please check context-param " + internalWsSourceDirParam + ".";
	/**
	 * The prefix ends with "= " and both separators start with " , ", so prefix, source,
	 * destination separator, destination, error separator and error text join into one line.
	 */
	private static final String iwsDeployFailPrefix = "Attempt to deploy installer version of DataAccess Wizard internal Web service failed. Source directory = ";
	private static final String iwsDestDirSeparator = " , destination directory = ";
	private static final String iwsErrorSeparator = " , error message text = ";
	public String getDataAccessButtonName() {
		return dataAccessButtonName;
	}

	public String getIwsFilesMissingMsg() {
		return iwsFilesMissingMsg;
	}

	public String getIwsFilesMissingSuffix() {
		return iwsFilesMissingSuffix;
	}

	public String getIwsDeployFailPrefix() {
		return iwsDeployFailPrefix;
	}

	public String getIwsDestDirSeparator() {
		return iwsDestDirSeparator;
	}

	public String getIwsErrorSeparator() {
		return iwsErrorSeparator;
	}

	// Class names.
	private static final String ctgEciRequestClass = "com.ibm.ctg.client.ECIRequest";
	/**
	 * Class names are fully qualified binary names, the form that Class.forName accepts when
	 * probing whether a library is on the classpath.
	 */
	private static final String ctgJavaGatewayClass = "com.ibm.ctg.client.JavaGateway";
	private static final String ctgChannelClass = "com.ibm.ctg.client.Channel";
	private static final String ctgTClass = "com.ibm.ctg.client.T";
	private static final String gatewayVersionKey = "GATEWAY_VERSION";
	/**
	 * Matches wording the JDK puts in an UnsatisfiedLinkError when a native library is already
	 * loaded by a different class loader in the same JVM.
	 */
	private static final String alreadyLoadedText = "already loaded in another classloader";
	public String getCtgEciRequestClass() {
		return ctgEciRequestClass;
	}

	public String getCtgJavaGatewayClass() {
		return ctgJavaGatewayClass;
	}

	public String getCtgChannelClass() {
		return ctgChannelClass;
	}

	public String getCtgTClass() {
		return ctgTClass;
	}

	public String getGatewayVersionKey() {
		return gatewayVersionKey;
	}

	public String getAlreadyLoadedText() {
		return alreadyLoadedText;
	}

	// Native library messages.
	private static final String nativeAlreadyLoadedPrefix = "Another Ivory Server Web application has already loaded the ";
	/**
	 * The prefix ends with "the " and the suffix starts with " native library", so prefix, a
	 * library name and suffix read as one sentence.
	 */
	private static final String nativeAlreadyLoadedSuffix = " native library. To run more than one Ivory Server Web application ivoryserver4j.jar must be moved to the JVM classpath and removed from each Web application.";
	private static final String nativeLoadFailPrefix = "Failed loading native code library ";
	/**
	 * Starts with a newline, so when appended to another message it begins on a line of its own.
	 */
	private static final String nativeMissingMsg = "\nNative library does not exist at specified path.";
	/**
	 * Ends with "Details: " so the underlying error text can be appended directly.
	 */
	private static final String jdomIncompatibleMsg = "Accessing incompatible version of JDOM. Typical problem is Web module requires \"Parent Last\" class loader mode but the Ivory Server Web module was installed with  \"Parent First\" class loader mode. Details: ";
	public String getNativeAlreadyLoadedPrefix() {
		return nativeAlreadyLoadedPrefix;
	}

	public String getNativeAlreadyLoadedSuffix() {
		return nativeAlreadyLoadedSuffix;
	}

	public String getNativeLoadFailPrefix() {
		return nativeLoadFailPrefix;
	}

	public String getNativeMissingMsg() {
		return nativeMissingMsg;
	}

	public String getJdomIncompatibleMsg() {
		return jdomIncompatibleMsg;
	}

	// UniKix CCI class names checked for availability.
	private static final String eciInteractionSpecClass = "com.unikix.cci.eci.ECIInteractionSpec";
	private static final String eciManagedConnFactoryClass = "com.unikix.cci.eci.ECIManagedConnectionFactory";
	private static final String eciConnectionSpecClass = "com.unikix.cci.eci.ECIConnectionSpec";
	private static final String eciGenericRecordClass = "com.unikix.cci.eci.GenericRecord";
	/**
	 * Builds a new array on each call, so a caller that changes the returned array does not affect
	 * later calls; the result always holds these four names in this order.
	 */
	public String[] getCciClassNames() {
		String[] classNames = new String[4];

		classNames[0] = eciInteractionSpecClass;
		classNames[1] = eciManagedConnFactoryClass;
		classNames[2] = eciConnectionSpecClass;
		classNames[3] = eciGenericRecordClass;

		return classNames;
	}

	/**
	 * Driver names are binary class names in the same form as the probe names above; the second
	 * and third have no reverse-domain package.
	 */
	private static final String ivoryJdbcDriverClass = "com.ivory.jdbcDriver.IvoryDriver";
	public String getIvoryJdbcDriverClass() {
		return ivoryJdbcDriverClass;
	}

	private static final String tcaJdbcDriverClass = "TcaJdbc.JdbcDriver";
	public String getTcaJdbcDriverClass() {
		return tcaJdbcDriverClass;
	}

	private static final String tcExpressDrdaDriverClass = "tcEXPRESS.DrdaDriver";
	public String getTcExpressDrdaDriverClass() {
		return tcExpressDrdaDriverClass;
	}

	// Native code messages.
	private static final String nativeExceptionMsg = "Exception occurred in Ivory Server native code. Please contact Acme Widgets Support and provide the following information: \n";
	/**
	 * Ends with a newline so the appended details start on the next line.
	 */
	public String getNativeExceptionMsg() {
		return nativeExceptionMsg;
	}

	// License key messages.
	private static final String keyFormatMsg = "Format of the key in the license file is incorrect.";
	private static final String signatureVerifyMsg = "Unable to verify signature contained in license file.";
	private static final String emptyLicenseKeyMsg = "The license key is empty.";
	private static final String licenseFileMissingMsg = "Unable to locate the license file.";
	private static final String licenseReadErrorMsg = "An exception occurred while attempting to read the license key";
	private static final String studioLicenseMsg = "The license is for Ivory Studio not Ivory Server.";
	private static final String companyNotDefinedMsg = "Company name not defined in license.";
	private static final String individualNoIpMsg = "Individual license, but no IP address is defined in license.";
	/**
	 * trialExpiredMsg and expiredTrialMsg are different texts for two separate cases; keep each
	 * with the case it reports.
	 */
	private static final String trialExpiredMsg = "Trial license has expired. To extend the trial, access the trial extension page UpdateTrialLicense.jsp.";
	private static final String expiredTrialMsg = "The license is an expired trial license. Please contact your Ivory supplier to extend the trial.";
	private static final String permanentExpiringMsg = "Permanent license is expiring, contact Acme Widgets support as soon as possible for a new license key.";
	private static final String permanentExpiredMsg = "Permanent license has expired.";
	private static final String trialKeyword = "TRIAL";
	/**
	 * Each variant is a three-letter prefix joined to trialKeyword at compile time, for example
	 * "GTS" plus "TRIAL" giving "GTSTRIAL"; all four therefore end with trialKeyword's value.
	 */
	private static final String gtsTrialKeyword = "GTS" + trialKeyword;
	private static final String gtuTrialKeyword = "GTU" + trialKeyword;
	private static final String gtxTrialKeyword = "GTX" + trialKeyword;
	private static final String gtzTrialKeyword = "GTZ" + trialKeyword;
	public String getKeyFormatMsg() {
		return keyFormatMsg;
	}

	public String getSignatureVerifyMsg() {
		return signatureVerifyMsg;
	}

	public String getEmptyLicenseKeyMsg() {
		return emptyLicenseKeyMsg;
	}

	public String getLicenseFileMissingMsg() {
		return licenseFileMissingMsg;
	}

	public String getLicenseReadErrorMsg() {
		return licenseReadErrorMsg;
	}

	public String getStudioLicenseMsg() {
		return studioLicenseMsg;
	}

	public String getCompanyNotDefinedMsg() {
		return companyNotDefinedMsg;
	}

	public String getIndividualNoIpMsg() {
		return individualNoIpMsg;
	}

	public String getTrialExpiredMsg() {
		return trialExpiredMsg;
	}

	public String getExpiredTrialMsg() {
		return expiredTrialMsg;
	}

	public String getPermanentExpiringMsg() {
		return permanentExpiringMsg;
	}

	public String getPermanentExpiredMsg() {
		return permanentExpiredMsg;
	}

	public String getTrialKeyword() {
		return trialKeyword;
	}

	public String getGtsTrialKeyword() {
		return gtsTrialKeyword;
	}

	public String getGtuTrialKeyword() {
		return gtuTrialKeyword;
	}

	public String getGtxTrialKeyword() {
		return gtxTrialKeyword;
	}

	public String getGtzTrialKeyword() {
		return gtzTrialKeyword;
	}

	// Usage logging constants.
	private static final String usageDirSegment = "/usage/";
	/**
	 * usageDirSegment has slashes on both sides, so it joins a base directory to a file name, as
	 * in base plus "/usage/" plus "rotate.ctl"; a base that already ends in a slash would produce
	 * a doubled slash.
	 */
	private static final String rotateCtlFileName = "rotate.ctl";
	/**
	 * A plain name with no directory part; it is joined to a directory in the same way as
	 * rotateCtlFileName.
	 */
	private static final String testFileName = "testing123.txt";
	private static final String slashSeparator = "/";
	private static final String spaceString = " ";
	private static final String emptyString = "";
	private static final String dashString = "-";
	public String getUsageDirSegment() {
		return usageDirSegment;
	}

	public String getRotateCtlFileName() {
		return rotateCtlFileName;
	}

	public String getTestFileName() {
		return testFileName;
	}

	public String getSlashSeparator() {
		return slashSeparator;
	}

	public String getSpaceString() {
		return spaceString;
	}

	public String getEmptyString() {
		return emptyString;
	}

	public String getDashString() {
		return dashString;
	}

	// JCA interface description.
	private static final String jcaDescription = "Access Ivory Server functionality via JCA interface";
	/**
	 * Holds the same text as jcaDescription but is a separate constant, so each can be edited on
	 * its own.
	 */
	private static final String jcaDescriptionAlt = "Access Ivory Server functionality via JCA interface";
	public String getJcaDescription() {
		return jcaDescription;
	}

	public String getJcaDescriptionAlt() {
		return jcaDescriptionAlt;
	}

	// Usage log timestamp patterns and file extension.
	private static final String usageTimestampPattern = "yyyyMMddkkmm";
	/**
	 * In SimpleDateFormat notation kk counts hours 1 to 24, so midnight prints as 24 rather than
	 * 00; usageTimestampPattern also has no separators, giving twelve digits.
	 */
	private static final String displayTimestampPattern = "yyyy/MM/dd kk:mm";
	/**
	 * Includes the leading dot, so it is appended to a base name directly.
	 */
	private static final String ivlExtension = ".ivl";
	public String getUsageTimestampPattern() {
		return usageTimestampPattern;
	}

	public String getDisplayTimestampPattern() {
		return displayTimestampPattern;
	}

	public String getIvlExtension() {
		return ivlExtension;
	}

	// Long copyright notice.
	private static final String copyrightLongNotice = "Copyright Acme Widgets, Inc. All rights reserved.  This file contains valuable trade secrets and proprietary assets belonging to Acme Widgets, Inc., embodying substantial creative efforts and confidential information.  Acme Widgets, Inc. retains all rights, title, and interest in and to the contents and format of the repository contained in this file, and any rights not specifically granted to you are reserved by Acme Widgets.  You may use this file only with Ivory Service Architect or other Acme Widgets products.  You may not copy, reverse engineer, disassemble, decompile, translate, convert, disclose, transfer, or otherwise attempt to derive the source code of the software, or convert the file repository contents by other means, except as allowed under any applicable law.  If applicable law permits such activities, any information so derived must be promptly disclosed to Acme Widgets, and shall be deemed to be the confidential proprietary information of Acme Widgets.  Acme Widgets, Inc., 100 Example Avenue, Suite 100, Springfield, ST 00000 555-0100";
	/**
	 * Returns the long notice as one string with no line breaks.
	 */
	public String getCopyrightLongNotice() {
		return copyrightLongNotice;
	}

	// COMMAREA file extension.
	private static final String commareaExtension = ".commarea";
	/**
	 * Includes the leading dot, so it is appended to a base name directly.
	 */
	public String getCommareaExtension() {
		return commareaExtension;
	}

	// Useful string constants.
	private static final String trueString = "true";
	/**
	 * Carriage return then line feed, the line terminator HTTP and many text protocols require.
	 */
	private static final String crlfString = "\r\n";
	/**
	 * A standard charset name that Charset.forName and String.getBytes accept.
	 */
	private static final String utf8Charset = "UTF-8";
	public String getTrueString() {
		return trueString;
	}

	public String getCrlfString() {
		return crlfString;
	}

	public String getUtf8Charset() {
		return utf8Charset;
	}

	// RSA and encryption constants.
	private static final String rsaAlgorithm = "RSA";
	/**
	 * A javax.crypto.Cipher transformation string; with PKCS1 padding each block can hold at most
	 * the key size in bytes minus 11, so a 2048 bit key fits 245 bytes of plaintext per block.
	 */
	private static final String rsaTransform = "RSA/ECB/PKCS1Padding";
	public String getRsaAlgorithm() {
		return rsaAlgorithm;
	}

	public String getRsaTransform() {
		return rsaTransform;
	}

	// Usage data element keys.
	private static final String headerKey = "header";
	/**
	 * All the key values here are distinct, so they can share one namespace. Some field names
	 * differ from their values, such as nextRotateKey holding "nextRotateDateTime" and
	 * couldNotReadLicenseKey holding "couldNotReadLicenseFile", so search by value when tracing
	 * written data.
	 */
	private static final String trailerKey = "trailer";
	private static final String serverStartupKey = "serverStartup";
	private static final String usageCollectionKey = "usageCollection";
	private static final String serverShutdownKey = "serverShutdown";
	/**
	 * Holds the data key "license" for usage records; it has nothing to do with the license key
	 * file.
	 */
	private static final String licenseKey = "license";
	private static final String opUsageKey = "opUsage";
	private static final String startMillisKey = "startMillis";
	private static final String stopMillisKey = "stopMillis";
	private static final String startDateTimeKey = "startDateTime";
	private static final String stopDateTimeKey = "stopDateTime";
	private static final String nextRotateKey = "nextRotateDateTime";
	private static final String companyNameKey = "companyName";
	private static final String machineNameKey = "machineName";
	private static final String machineAddressKey = "machineAddress";
	private static final String inetAddressProblemKey = "inetAddressProblem";
	private static final String localeCountryKey = "localeCountry";
	private static final String localeLanguageKey = "localeLanguage";
	private static final String localeNameKey = "localeName";
	private static final String timeZoneKey = "timeZone";
	private static final String noDataKey = "noData";
	private static final String licenseFileKey = "licenseFile";
	private static final String licenseCompanyKey = "licenseCompany";
	private static final String licenseMachineKey = "licenseMachine";
	private static final String licenseServiceLimitKey = "licenseServiceLimit";
	private static final String licenseSiteKey = "licenseSite";
	private static final String licenseExpirationKey = "licenseExpiration";
	private static final String noLicenseFileKey = "noLicenseFile";
	private static final String couldNotReadLicenseKey = "couldNotReadLicenseFile";
	private static final String uriKey = "uri";
	private static final String wsNameKey = "wsName";
	private static final String wsOpKey = "wsOp";
	private static final String csNameKey = "csName";
	private static final String csOpKey = "csOp";
	private static final String exCountKey = "exCount";
	/**
	 * The response-time, request-length and response-length keys each come as cum, min and max
	 * triples, so adding a measure takes three new keys to match.
	 */
	private static final String cumRespTimeKey = "cumRespTime";
	private static final String minRespTimeKey = "minRespTime";
	private static final String maxRespTimeKey = "maxRespTime";
	private static final String cumReqLenKey = "cumReqLen";
	private static final String minReqLenKey = "minReqLen";
	private static final String maxReqLenKey = "maxReqLen";
	private static final String cumRespLenKey = "cumRespLen";
	private static final String minRespLenKey = "minRespLen";
	private static final String maxRespLenKey = "maxRespLen";
	public String getHeaderKey() {
		return headerKey;
	}

	public String getTrailerKey() {
		return trailerKey;
	}

	public String getServerStartupKey() {
		return serverStartupKey;
	}

	public String getUsageCollectionKey() {
		return usageCollectionKey;
	}

	public String getServerShutdownKey() {
		return serverShutdownKey;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public String getOpUsageKey() {
		return opUsageKey;
	}

	public String getStartMillisKey() {
		return startMillisKey;
	}

	public String getStopMillisKey() {
		return stopMillisKey;
	}

	public String getStartDateTimeKey() {
		return startDateTimeKey;
	}

	public String getStopDateTimeKey() {
		return stopDateTimeKey;
	}

	public String getNextRotateKey() {
		return nextRotateKey;
	}

	public String getCompanyNameKey() {
		return companyNameKey;
	}

	public String getMachineNameKey() {
		return machineNameKey;
	}

	public String getMachineAddressKey() {
		return machineAddressKey;
	}

	public String getInetAddressProblemKey() {
		return inetAddressProblemKey;
	}

	public String getLocaleCountryKey() {
		return localeCountryKey;
	}

	public String getLocaleLanguageKey() {
		return localeLanguageKey;
	}

	public String getLocaleNameKey() {
		return localeNameKey;
	}

	public String getTimeZoneKey() {
		return timeZoneKey;
	}

	public String getNoDataKey() {
		return noDataKey;
	}

	public String getLicenseFileKey() {
		return licenseFileKey;
	}

	public String getLicenseCompanyKey() {
		return licenseCompanyKey;
	}

	public String getLicenseMachineKey() {
		return licenseMachineKey;
	}

	public String getLicenseServiceLimitKey() {
		return licenseServiceLimitKey;
	}

	public String getLicenseSiteKey() {
		return licenseSiteKey;
	}

	public String getLicenseExpirationKey() {
		return licenseExpirationKey;
	}

	public String getNoLicenseFileKey() {
		return noLicenseFileKey;
	}

	public String getCouldNotReadLicenseKey() {
		return couldNotReadLicenseKey;
	}

	public String getUriKey() {
		return uriKey;
	}

	public String getWsNameKey() {
		return wsNameKey;
	}

	public String getWsOpKey() {
		return wsOpKey;
	}

	public String getCsNameKey() {
		return csNameKey;
	}

	public String getCsOpKey() {
		return csOpKey;
	}

	public String getExCountKey() {
		return exCountKey;
	}

	public String getCumRespTimeKey() {
		return cumRespTimeKey;
	}

	public String getMinRespTimeKey() {
		return minRespTimeKey;
	}

	public String getMaxRespTimeKey() {
		return maxRespTimeKey;
	}

	public String getCumReqLenKey() {
		return cumReqLenKey;
	}

	public String getMinReqLenKey() {
		return minReqLenKey;
	}

	public String getMaxReqLenKey() {
		return maxReqLenKey;
	}

	public String getCumRespLenKey() {
		return cumRespLenKey;
	}

	public String getMinRespLenKey() {
		return minRespLenKey;
	}

	public String getMaxRespLenKey() {
		return maxRespLenKey;
	}

	// Messages for failures during usage data collection.
	private static final String usageErrorPrefix = "Usage data monitoring error - ";
	/**
	 * Only this message is built from usageErrorPrefix; the other usage messages spell the same
	 * words out, so editing the prefix changes only this one.
	 */
	private static final String usageDirCreateErrMsg = usageErrorPrefix + "could not create directory ";
	private static final String usageDirPermSuffix = ", please adjust permissions to allow Ivory Server to execute.";
	/**
	 * usageTempFileErrMsgA and usageTempFileErrMsgB2 hold the same text; getUsageTempFileErrMsgB
	 * returns the second. The matching suffixes differ: usageTempPermExcSuffix ends with
	 * "Exception information: " so exception text can follow.
	 */
	private static final String usageTempFileErrMsgA = "Usage data monitoring error - could not create a temporary file in directory ";
	private static final String usageTempPermSuffix = ", please adjust permissions to allow Ivory Server to execute.";
	private static final String usageTempFileErrMsgB2 = "Usage data monitoring error - could not create a temporary file in directory ";
	private static final String usageTempPermExcSuffix = ", please adjust permissions to allow Ivory Server to execute. Exception information: ";
	private static final String usageTempDeleteErrMsg = "Usage data monitoring error - could not delete a temporary file in directory ";
	private static final String usageDeletePermSuffix = ", please adjust permissions to allow Ivory Server to execute.";
	private static final String usageHostErrMsg = "Usage data monitoring error - could not determine host name or IP address of this machine. Please fix networking setup to allow Ivory Server to execute. Exception information: ";
	/**
	 * Ends with "Log file = "; followed by a file name, exceptionMessageLabel and the exception
	 * text, it reads as one sentence.
	 */
	private static final String usageLogErrMsg = "Usage data monitoring error - an exception occurred while attempting to log usage tracking information. Please contact Acme Widgets Support. Log file = ";
	private static final String exceptionMessageLabel = ", exception message = ";
	private static final String usageRsaErrMsg = "Usage data monitoring error - an error occurred during an attempt to RSA encrypt data. Please contact Acme Widgets Support. Error exception message = ";
	public String getUsageDirCreateErrMsg() {
		return usageDirCreateErrMsg;
	}

	public String getUsageDirPermSuffix() {
		return usageDirPermSuffix;
	}

	public String getUsageTempFileErrMsgA() {
		return usageTempFileErrMsgA;
	}

	public String getUsageTempPermSuffix() {
		return usageTempPermSuffix;
	}

	public String getUsageTempFileErrMsgB() {
		return usageTempFileErrMsgB2;
	}

	public String getUsageTempPermExcSuffix() {
		return usageTempPermExcSuffix;
	}

	public String getUsageTempDeleteErrMsg() {
		return usageTempDeleteErrMsg;
	}

	public String getUsageDeletePermSuffix() {
		return usageDeletePermSuffix;
	}

	public String getUsageHostErrMsg() {
		return usageHostErrMsg;
	}

	public String getUsageLogErrMsg() {
		return usageLogErrMsg;
	}

	public String getExceptionMessageLabel() {
		return exceptionMessageLabel;
	}

	public String getUsageRsaErrMsg() {
		return usageRsaErrMsg;
	}

	// Ivory properties file error messages.
	private static final String ivorPropertiesMissingMsg = "Cannot locate " + ivorPropertiesFileName + " file on classpath";
	/**
	 * Both messages embed ivorPropertiesFileName at compile time; the read-error message ends with
	 * "Exception text: " so the cause can follow.
	 */
	private static final String ivorPropertiesReadErrMsg = "Error attempting to read " + ivorPropertiesFileName + " file. Exception text: ";
	public String getIvorPropertiesMissingMsg() {
		return ivorPropertiesMissingMsg;
	}

	public String getIvorPropertiesReadErrMsg() {
		return ivorPropertiesReadErrMsg;
	}

	// Other messages.
	private static final String exceptionPrefix = "Exception ";
	/**
	 * Starts with a space, so exceptionPrefix, an exception name and this suffix join as
	 * "Exception X was thrown ...".
	 */
	private static final String mineRioErrSuffix = " was thrown while executing Ivory Custom Delegate . Stack trace follows.";
	private static final String ivoryArchitectName = "Ivory Service Architect";
	private static final String inputRecordTypeMsg = "Input record type unknown and cannot be processed by Ivory Server";
	private static final String outputRecordTypeMsg = "Output record type unknown and cannot be processed by Ivory Server";
	/**
	 * Names the two connection spec types that the adapter accepts; the text must match those type
	 * names if they are renamed.
	 */
	private static final String connectionSpecMsg = "ConnectionSpec invalid, must be of type IvoryLocalConnectionSpec or IvoryRemoteConnectionSpec";
	private static final String runRemoteDisabledMsg = "RunRemote configuration setting is set to false, cannot execute a remote request to Ivory Server.";
	private static final String runLocalDisabledMsg = "RunLocal configuration setting is set to false, cannot execute a local Ivory Server request.";
	/**
	 * Names both execute signatures so the user can see which overload to call instead.
	 */
	private static final String executeUnsupportedMsg = "execute(InteractionSpec,Record) is not supported by Ivory Server, must use execute(InteractionSpec iSpec,Record inRecord,Record outRecord).";
	private static final String remoteUriMissingMsg = "Mandatory IvoryRemoteConnectionSpec RemoteUriPrefix property not set, cannot execute Ivory Server request.";
	private static final String endpointMissingMsg = "Mandatory IvoryInteractionSpec Endpoint property not set, cannot execute Ivory Server request.";
	private static final String functionNameMissingMsg = "Mandatory IvoryInteractionSpec FunctionName property not set, cannot execute Ivory Server request.";
	public String getExceptionPrefix() {
		return exceptionPrefix;
	}

	public String getMineRioErrSuffix() {
		return mineRioErrSuffix;
	}

	public String getIvoryArchitectName() {
		return ivoryArchitectName;
	}

	public String getInputRecordTypeMsg() {
		return inputRecordTypeMsg;
	}

	public String getOutputRecordTypeMsg() {
		return outputRecordTypeMsg;
	}

	public String getConnectionSpecMsg() {
		return connectionSpecMsg;
	}

	public String getRunRemoteDisabledMsg() {
		return runRemoteDisabledMsg;
	}

	public String getRunLocalDisabledMsg() {
		return runLocalDisabledMsg;
	}

	public String getExecuteUnsupportedMsg() {
		return executeUnsupportedMsg;
	}

	public String getRemoteUriMissingMsg() {
		return remoteUriMissingMsg;
	}

	public String getEndpointMissingMsg() {
		return endpointMissingMsg;
	}

	public String getFunctionNameMissingMsg() {
		return functionNameMissingMsg;
	}

	// Resource adapter vendor and name.
	private static final String vendorName = "Acme Widgets, Inc.";
	/**
	 * Holds the same words as resourceAdapterTitle as a separate constant, so changing one does
	 * not change the other.
	 */
	private static final String resourceAdapterName = "Ivory Server Resource Adapter";
	private static final String specVersion = "1.5";
	public String getVendorName() {
		return vendorName;
	}

	public String getResourceAdapterName() {
		return resourceAdapterName;
	}

	/**
	 * String.replaceAll treats the first argument as a regular expression; % has no regex meaning,
	 * so "%servername%" matches literally and every occurrence is replaced. In the replacement, $
	 * and \ have special meaning, so a server name containing either would change the result or
	 * throw. The two titles assigned to serverName contain neither.
	 */
	private String replaceServerName(String text) {
		return text.replaceAll("%servername%", serverName);
	}

}
