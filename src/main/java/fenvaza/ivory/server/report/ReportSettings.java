/*
 * Holds the fixed numbers and shared static strings that ReportBuilder uses for cipher setup, date
 * formatting, key splitting and XML element and attribute names. Constructing any instance,
 * including a ReportBuilder through its super call, runs loadSettings. The first successful load
 * fills every non-final string from the IvoryServerConstants object returned by
 * ServerUtil.getMessages, and later calls do nothing. Because the strings are static, all
 * instances read the same values, and the values are null until the first instance has been
 * constructed.
 */
package fenvaza.ivory.server.report;

import fenvaza.ivory.server.config.IvoryServerConstants;
import fenvaza.ivory.server.config.ServerUtil;

/**
 * A simple utility class holding the names and values used when building
 * reports. The string values are loaded from the server messages the first
 * time an instance is created.
 *
 */

public class ReportSettings
{

  /**
   * The cipher working mode.
   */

   protected static final int ENCRYPT_MODE = 1;


  /**
   * Maximum bytes encrypted per cycle.
   */

   protected static final int BLOCK_SIZE = 53;


   protected static final int MAX_ATTEMPTS = 4;


  /**
   * Public key modulus and exponent.
   */

   protected static final String RSA_MODULUS = "7348765935745521825660157835133868613865967530528999423698184589487827625675778263282237171115556418748922256849322879002268014686981107444713210833953179";
   /**
    * Used with RSA_MODULUS in the ReportBuilder constructor, where both are parsed as decimal
    * BigIntegers into an RSAPublicKeySpec.
    */
   protected static final String RSA_EXPONENT = "65537";


   /**
    * This value and the others below come from whichever messages getter loadSettings assigns,
    * whatever the field name suggests, so check loadSettings before relying on a value.
    */
   protected static String serverHost = null;

   protected static String serverPath = null;

   protected static String authToken = null;


  /**
   * The separator for hashtable key pieces.
   */

   protected static String keySeparator = null;


  /**
   * The pattern to be stripped from company strings.
   */

   protected static String stripPattern = null;

  /**
   * The replacement for the above.
   */

   protected static String stripReplacement = null;


   protected static String clientVersion = null;


   /**
    * Loaded from the usage timestamp pattern; ReportBuilder formats its dates with datePattern,
    * not with this field.
    */
   protected static String sessionId = null;


  /**
   * The pattern used to convert timestamps.
   */

   protected static String datePattern = null;


   protected static String reportPath = null;


   protected static String userAgent = null;


  /**
   * The marker looked for in a group key to choose its attribute names.
   */

   protected static String groupMarker = null;


  /**
   * Value for attributes that only flag a condition.
   */

   protected static String unknownValue = null;


  /**
   * Line separator.
   */

   protected static String lineSeparator = null;


  /**
   * The preferred charset name.
   */

   protected static String charsetName = null;


  /**
   * The key algorithm.
   */

   protected static String keyAlgorithm = null;


  /**
   * The cipher transformation.
   */

   protected static String cipherTransformation = null;


  /**
   * Element and attribute names, and message texts.
   */

   protected static String rootElementName = null;

   /**
    * Root name used by buildDoneReport.
    */
   protected static String doneRootName = null;

   /**
    * Root of the record that buildRequest writes after the optional envelope.
    */
   protected static String requestRootName = null;

   /**
    * Root of buildStatsReport, whose children are named by entryElementName.
    */
   protected static String statsRootName = null;

   /**
    * Root used by buildEndReport.
    */
   protected static String endRootName = null;

   /**
    * Envelope child that holds the license fields and the license file text.
    */
   protected static String requestElementName = null;

   /**
    * buildStatsReport writes one element with this name per statistics key.
    */
   protected static String entryElementName = null;

   /**
    * Carries the sanitized company name on the envelope root.
    */
   protected static String sourceAttr = null;

   /**
    * Start milliseconds, written by the envelope, request and statistics documents.
    */
   protected static String timestampAttr = null;

   /**
    * End milliseconds, written by the statistics, end and done documents.
    */
   protected static String endTimeAttr = null;

   protected static String startDateAttr = null;

   protected static String endDateAttr = null;

   /**
    * Carries the date from setLocalTime, on the envelope root only.
    */
   protected static String currentDateAttr = null;

   protected static String hostNameAttr = null;

   protected static String hostAddressAttr = null;

   /**
    * Written in place of host name and address when the local host lookup fails.
    */
   protected static String unknownHostAttr = null;

   protected static String countryAttr = null;

   protected static String languageAttr = null;

   protected static String localeNameAttr = null;

   protected static String timeZoneAttr = null;

   protected static String pathAttr = null;

   protected static String sourceIdAttr = null;

   protected static String paramsAttr = null;

   protected static String countAttr = null;

   protected static String flagAttr = null;

   protected static String headersAttr = null;

   /**
    * Flag set when the license file does not exist.
    */
   protected static String missingFileAttr = null;

   /**
    * Flag set when the file exists but readFile returned null.
    */
   protected static String readErrorAttr = null;

   /**
    * First part of a split statistics key, written on every entry.
    */
   protected static String groupKeyAttr = null;

   /**
    * Used for the second key part, and statsSubKeyAttr for the third, when the group part lacks
    * groupMarker.
    */
   protected static String statsKeyAttr = null;

   protected static String statsSubKeyAttr = null;

   /**
    * Used for the second key part, and statsSuffixAttr for the third, when the group part contains
    * groupMarker.
    */
   protected static String nameAttr = null;

   protected static String statsSuffixAttr = null;

   protected static String countStatAttr = null;

   protected static String totalTimeAttr = null;

   protected static String minTimeAttr = null;

   protected static String maxTimeAttr = null;

   protected static String cumReqLenKey = null;

   protected static String minReqLenKey = null;

   protected static String maxReqLenKey = null;

   protected static String cumRespLenKey = null;

   protected static String minRespLenKey = null;

   protected static String maxRespLenKey = null;

   /**
    * This and the following nine fields are loaded from message getters for error texts and
    * suffixes; see loadSettings for the source of each.
    */
   protected static String ackAttr = null;

   protected static String errorAttr = null;

   protected static String modeAttr = null;

   protected static String versionAttr = null;

   protected static String sessionAttr = null;

   protected static String pidAttr = null;

   protected static String processAttr = null;

   protected static String threadAttr = null;

   protected static String osAttr = null;

   protected static String jvmAttr = null;

   protected static String errorMessagePrefix = null;

   /**
    * Prefixed to the cipher exception message that encrypt passes to the listener's onMessage.
    */
   protected static String errorPrefix = null;

   /**
    * Flag set on the statistics root when the map has no entries.
    */
   protected static String emptyAttr = null;


  /**
   * Marks completion of loading.
   */

  private static boolean initialized = false;


   /**
    * Every construction calls loadSettings, but values are read only until one load completes.
    */
   public ReportSettings()
   {

      loadSettings();

   } // ReportSettings


   private synchronized void loadSettings()
   {

      // Later instances keep the values the first completed load stored.
      if (!initialized)
      {
         IvoryServerConstants messages = ServerUtil.getMessages();

         serverHost = messages.getUsageDirSegment();
         serverPath = messages.getRotateCtlFileName();
         authToken = messages.getTestFileName();
         // splitKey depends on this separator and needs at least two of them in every statistics
         // key.
         keySeparator = messages.getSlashSeparator();
         // Used as a regular expression by String.replaceAll when the company name is sanitized.
         stripPattern = messages.getSpaceString();
         stripReplacement = messages.getEmptyString();
         clientVersion = messages.getDashString();
         sessionId = messages.getUsageTimestampPattern();
         // The pattern that every date in ReportBuilder is formatted with.
         datePattern = messages.getDisplayTimestampPattern();
         reportPath = messages.getIvlExtension();
         userAgent = messages.getCopyrightLongNotice();
         groupMarker = messages.getCommareaExtension();
         // The single value written on every flag attribute, such as an unknown host, a missing or
         // unreadable license file, or empty statistics.
         unknownValue = messages.getTrueString();
         // Used by both the XML format and readFile, so document lines and license file lines end
         // the same way.
         lineSeparator = messages.getCrlfString();
         // This name and the next two feed String.getBytes, KeyFactory.getInstance and
         // Cipher.getInstance; a name the platform lacks shows up as a null report or as
         // initError.
         charsetName = messages.getUtf8Charset();
         keyAlgorithm = messages.getRsaAlgorithm();
         cipherTransformation = messages.getRsaTransform();
         rootElementName = messages.getHeaderKey();
         doneRootName = messages.getTrailerKey();
         requestRootName = messages.getServerStartupKey();
         statsRootName = messages.getUsageCollectionKey();
         endRootName = messages.getServerShutdownKey();
         requestElementName = messages.getLicenseKey();
         entryElementName = messages.getOpUsageKey();
         sourceAttr = messages.getCompanyNameKey();
         timestampAttr = messages.getStartMillisKey();
         endTimeAttr = messages.getStopMillisKey();
         startDateAttr = messages.getStartDateTimeKey();
         endDateAttr = messages.getStopDateTimeKey();
         currentDateAttr = messages.getNextRotateKey();
         hostNameAttr = messages.getMachineNameKey();
         hostAddressAttr = messages.getMachineAddressKey();
         unknownHostAttr = messages.getInetAddressProblemKey();
         countryAttr = messages.getLocaleCountryKey();
         languageAttr = messages.getLocaleLanguageKey();
         localeNameAttr = messages.getLocaleNameKey();
         timeZoneAttr = messages.getTimeZoneKey();
         emptyAttr = messages.getNoDataKey();
         pathAttr = messages.getLicenseFileKey();
         sourceIdAttr = messages.getLicenseCompanyKey();
         paramsAttr = messages.getLicenseMachineKey();
         countAttr = messages.getLicenseServiceLimitKey();
         flagAttr = messages.getLicenseSiteKey();
         headersAttr = messages.getLicenseExpirationKey();
         missingFileAttr = messages.getNoLicenseFileKey();
         readErrorAttr = messages.getCouldNotReadLicenseKey();
         groupKeyAttr = messages.getUriKey();
         statsKeyAttr = messages.getWsNameKey();
         statsSubKeyAttr = messages.getWsOpKey();
         nameAttr = messages.getCsNameKey();
         statsSuffixAttr = messages.getCsOpKey();
         countStatAttr = messages.getExCountKey();
         totalTimeAttr = messages.getCumRespTimeKey();
         minTimeAttr = messages.getMinRespTimeKey();
         maxTimeAttr = messages.getMaxRespTimeKey();
         cumReqLenKey = messages.getCumReqLenKey();
         minReqLenKey = messages.getMinReqLenKey();
         maxReqLenKey = messages.getMaxReqLenKey();
         cumRespLenKey = messages.getCumRespLenKey();
         minRespLenKey = messages.getMinRespLenKey();
         maxRespLenKey = messages.getMaxRespLenKey();
         ackAttr = messages.getUsageDirCreateErrMsg();
         errorAttr = messages.getUsageDirPermSuffix();
         modeAttr = messages.getUsageTempFileErrMsgA();
         versionAttr = messages.getUsageTempPermSuffix();
         sessionAttr = messages.getUsageTempFileErrMsgB();
         pidAttr = messages.getUsageTempPermExcSuffix();
         processAttr = messages.getUsageTempDeleteErrMsg();
         threadAttr = messages.getUsageDeletePermSuffix();
         osAttr = messages.getUsageHostErrMsg();
         jvmAttr = messages.getUsageLogErrMsg();
         errorMessagePrefix = messages.getExceptionMessageLabel();
         errorPrefix = messages.getUsageRsaErrMsg();

         // Set only after all assignments, so if a getter throws, the flag stays false and the
         // next construction loads again.
         initialized = true;
      }
   } // loadSettings

} // ReportSettings
