/*
 * Turns server state into RSA-encrypted XML records. A caller first sets the license request, file
 * path, times and statistics through the setters, then calls one of the build methods. Each build
 * method assembles a JDOM document, serializes it with the shared pretty format and passes the
 * bytes to encrypt. encrypt splits the bytes into BLOCK_SIZE chunks and encrypts each one with the
 * public key built in the constructor, returning one ciphertext row per chunk. Element, attribute,
 * charset and cipher names all come from the inherited ReportSettings strings, and the three time
 * setters share one Calendar and date format.
 */
package fenvaza.ivory.server.report;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;

import fenvaza.ivory.server.license.LicenseManager2;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * This class handles XML report generation and encryption.
 */
public class ReportBuilder extends ReportSettings
{
   /**
    * Fixed plaintext that getEncryptionError encrypts as a check that the key and cipher work.
    */
   private static final String PING_PAYLOAD = "HelloWorld";
   /**
    * Keys are split by splitKey and values are TimingStats; buildStatsReport reads this map, so it
    * must be set before that call.
    */
   private HashMap stats = null;

   private ErrorListener errorListener = null;

   /**
    * Read by writeEnvelope, so setRequest must run before buildReport or buildRequest(true).
    */
   private LicenseManager2 request = null;

   private String filePath = null;

   private String sanitizedId = null;

   private long startTime = 0;

   private long endTime = 0;

   /**
    * This and the next two dates are formatted with datePattern by their setters and stay null
    * until that setter runs.
    */
   private String startDate = null;

   private String endDate = null;

   private String currentDate = null;

   private BigInteger modulus = null;

   private BigInteger exponent = null;

   private RSAPublicKeySpec keySpec = null;

   private KeyFactory keyFactory = null;

   private PublicKey publicKey = null;

   private Cipher cipher = null;

   /**
    * Holds the first failure from key or cipher setup or from the test encryption; once set,
    * getEncryptionError returns it without testing again.
    */
   private String initError = null;

   private Format format = null;

   private Calendar calendar = null;

   private SimpleDateFormat dateFormat = null;


   /**
    * The ReportSettings constructor runs before this body, so RSA_MODULUS, keyAlgorithm and the
    * other settings are already loaded here.
    */
   public ReportBuilder(ErrorListener listener)
   {
      this.errorListener = listener;

      modulus = new BigInteger(RSA_MODULUS);
      exponent = new BigInteger(RSA_EXPONENT);
      keySpec = new RSAPublicKeySpec(modulus, exponent);

      // A setup failure is not thrown: its message goes to initError for getEncryptionError, and
      // publicKey or cipher may stay null.
      try
      {
         keyFactory = KeyFactory.getInstance(keyAlgorithm);
         publicKey = keyFactory.generatePublic(keySpec);
         cipher = Cipher.getInstance(cipherTransformation);
      }
      catch (Exception e)
      {
         initError = e.getMessage();
      }

      format = Format.getPrettyFormat();
      // Omitting the declaration lets buildRequest put two documents in one writer without a
      // declaration between them; PRESERVE keeps text such as the license file as given.
      format.setOmitDeclaration(true);
      format.setLineSeparator(lineSeparator);
      format.setTextMode(Format.TextMode.PRESERVE);

      calendar = Calendar.getInstance();
      dateFormat = new SimpleDateFormat(datePattern);
   }


   public void setStats(HashMap stats)
   {
      this.stats = stats;
   }


   public void setRequest(LicenseManager2 req)
   {
      this.request = req;

      // Calls getCompany at once, so a null request throws NullPointerException; stripPattern is
      // applied as a regular expression by replaceAll.
      sanitizedId = request.getCompany().replaceAll(stripPattern, stripReplacement);
   }


   public void setFilePath(String path)
   {
      this.filePath = path;
   }


   public void setStartTime(long start)
   {
      // The raw milliseconds feed the timestamp attribute and the formatted text feeds the date
      // attribute.
      startTime = start;

      calendar.setTimeInMillis(startTime);
      startDate = dateFormat.format(calendar.getTime());
   }


   public void setEndTime(long end)
   {
      endTime = end;

      calendar.setTimeInMillis(endTime);
      endDate = dateFormat.format(calendar.getTime());
   }


   public void setLocalTime(long now)
   {
      calendar.setTimeInMillis(now);
      currentDate = dateFormat.format(calendar.getTime());
   }


   /**
    * Test the cipher and return the last encryption error, if any.
    */
   public String getEncryptionError()
   {
      // An error is never cleared once set; while there is none, every call reruns the test and
      // returns null on success.
      if (initError == null)
      {
         byte[] testData = PING_PAYLOAD.getBytes();

         try
         {
            cipher.init(ENCRYPT_MODE, publicKey);
            cipher.doFinal(testData, 0, testData.length);
         }
         catch (Exception e)
         {
            initError = e.getMessage();
         }
      }

      return initError;
   }


   /**
    * Assemble and encrypt the report.
    */
   public byte[][] buildReport()
   {
      // Null only when charsetName is unsupported, because encrypt reports its own failures to the
      // listener instead of throwing.
      byte[][] encryptedReport = null;
      StringWriter sw = new StringWriter();

      writeEnvelope(sw);

      try
      {
         encryptedReport = encrypt(sw.toString().getBytes(charsetName));
      }
      catch (Exception e)
      {
      }
      return encryptedReport;
   }

   /**
    * Writes the envelope document to sw: sanitized source id, host, locale, time zone, start and
    * current times, and a child holding the license fields and file text; needs setRequest,
    * setFilePath, setStartTime and setLocalTime first.
    */
   private void writeEnvelope(StringWriter sw)
   {
      Document doc = new Document();

      Element root = new Element(rootElementName);
      doc.setRootElement(root);

      root.setAttribute(sourceAttr, sanitizedId);

      try
      {
         InetAddress addr = InetAddress.getLocalHost();
         String hostName = addr.getHostName();
         String hostAddr = addr.getHostAddress();

         root.setAttribute(hostNameAttr, hostName);
         root.setAttribute(hostAddressAttr, hostAddr);
      }
      catch (UnknownHostException uhe)
      {
         // When the local host cannot be resolved, this flag replaces both the name and the
         // address attributes.
         root.setAttribute(unknownHostAttr, unknownValue);
      }

      Locale locale = Locale.getDefault();

      root.setAttribute(countryAttr, locale.getDisplayCountry());
      root.setAttribute(languageAttr, locale.getDisplayLanguage());
      root.setAttribute(localeNameAttr, locale.getDisplayName());
      root.setAttribute(timeZoneAttr, TimeZone.getDefault().getDisplayName());

      root.setAttribute(timestampAttr, Long.toString(startTime));
      root.setAttribute(startDateAttr, startDate);
      root.setAttribute(currentDateAttr, currentDate);

      Element entry = new Element(requestElementName);
      root.addContent(entry);

      entry.setAttribute(pathAttr, filePath);
      entry.setAttribute(sourceIdAttr, request.getCompany());
      entry.setAttribute(paramsAttr, request.getMachine());
      entry.setAttribute(countAttr, Integer.toString(request.getFeatureLimit()));
      entry.setAttribute(flagAttr, Boolean.toString(request.isSite()));
      entry.setAttribute(headersAttr, request.getExpiryText());

      // read license file
      File licFile = new File(filePath);

      // A missing or unreadable file only sets a flag attribute, so the envelope is still produced
      // without the license text.
      if (licFile.exists())
      {
         String licData = readFile(licFile);

         if (licData != null)
            entry.addContent(licData);
         else
            entry.setAttribute(readErrorAttr, unknownValue);
      }
      else
      {
         entry.setAttribute(missingFileAttr, unknownValue);
      }

      XMLOutputter outputter = new XMLOutputter(format);

      try
      {
         outputter.output(doc, sw);
      }
      catch (Exception e)
      {
      }
   }


   /**
    * Build the start record, optionally preceded by the envelope.
    */
   public byte[][] buildRequest(boolean includeEnvelope)
   {
      byte[][] encryptedRequest = null;
      StringWriter sw = new StringWriter();

      // With the envelope, one encrypted payload carries two XML documents back to back: the
      // envelope first, then the request record.
      if (includeEnvelope)
      {
         writeEnvelope(sw);
      }

      Document doc = new Document();

      Element root = new Element(requestRootName);
      doc.setRootElement(root);
      root.setAttribute(timestampAttr, Long.toString(startTime));
      root.setAttribute(startDateAttr, startDate);

      try
      {
         new XMLOutputter(format).output(doc, sw);
         encryptedRequest = encrypt(sw.toString().getBytes(charsetName));
      }
      catch (Exception e)
      {
      }
      return encryptedRequest;
   }


   /**
    * Create the service usage statistics document.
    */
   public byte[][] buildStatsReport()
   {
      byte[][] encryptedReport = null;

      Document doc = new Document();

      Element root = new Element(statsRootName);
      doc.setRootElement(root);

      root.setAttribute(timestampAttr, Long.toString(startTime));
      root.setAttribute(endTimeAttr, Long.toString(endTime));
      root.setAttribute(startDateAttr, startDate);
      root.setAttribute(endDateAttr, endDate);

      // A null map throws here; an empty map yields a root carrying only the empty flag.
      if (stats.isEmpty())
      {
          root.setAttribute(emptyAttr, unknownValue);
      }
      else
      {
         Element entry = null;
         // HashMap order is unspecified, so entry order in the output can differ between runs.
         Iterator keys = stats.keySet().iterator();

         String key = null;
         String[] subKeys = null;
         TimingStats countData = null;
         boolean isWs = false;

         while (keys.hasNext())
         {
            key = (String)keys.next();
            subKeys = splitKey(key);
            countData = (TimingStats)stats.get(key);

            // If the group part contains groupMarker, the other two parts go under nameAttr and
            // statsSuffixAttr; otherwise they go under statsKeyAttr and statsSubKeyAttr.
            isWs = (subKeys[0].indexOf(groupMarker) != -1);

            entry = new Element(entryElementName);
            root.addContent(entry);

            entry.setAttribute(groupKeyAttr, subKeys[0]);

            if (isWs)
            {
               entry.setAttribute(nameAttr, subKeys[1]);
               entry.setAttribute(statsSuffixAttr, subKeys[2]);
            }
            else
            {
               entry.setAttribute(statsKeyAttr, subKeys[1]);
               entry.setAttribute(statsSubKeyAttr, subKeys[2]);
            }

            // A TimingStats built by record always has a sample, so min and max are real values
            // rather than -1.
            entry.setAttribute(countStatAttr, Long.toString(countData.getCount()));
            entry.setAttribute(totalTimeAttr, Long.toString(countData.getTotalTime()));
            entry.setAttribute(minTimeAttr, Long.toString(countData.getMinTime()));
            entry.setAttribute(maxTimeAttr, Long.toString(countData.getMaxTime()));
            entry.setAttribute(cumReqLenKey, Long.toString(countData.getTotalSize()));
            entry.setAttribute(minReqLenKey, Long.toString(countData.getMinSize()));
            entry.setAttribute(maxReqLenKey, Long.toString(countData.getMaxSize()));
            entry.setAttribute(cumRespLenKey, Long.toString(countData.getTotalResponseSize()));
            entry.setAttribute(minRespLenKey, Long.toString(countData.getMinResponseSize()));
            entry.setAttribute(maxRespLenKey, Long.toString(countData.getMaxResponseSize()));
         }
      }

      try
      {
         StringWriter sw = new StringWriter();
         new XMLOutputter(format).output(doc, sw);

         encryptedReport = encrypt(sw.toString().getBytes(charsetName));
      }
      catch (Exception e)
      {
      }
      return encryptedReport;
   }


   /**
    * Build an end-of-session report.
    */
   public byte[][] buildEndReport()
   {
      byte[][] encryptedReport = null;

      Document doc = new Document();

      Element root = new Element(endRootName);
      doc.setRootElement(root);

      // Carries only the end time, so setEndTime must have run; buildDoneReport writes the same
      // two attributes under a different root.
      root.setAttribute(endTimeAttr, Long.toString(endTime));
      root.setAttribute(endDateAttr, endDate);

      try
      {
         StringWriter sw = new StringWriter();
         new XMLOutputter(format).output(doc, sw);

         encryptedReport = encrypt(sw.toString().getBytes(charsetName));
      }
      catch (Exception e)
      {
      }
      return encryptedReport;
   }


   /**
    * Build a termination record.
    */
   public byte[][] buildDoneReport()
   {
      byte[][] encryptedReport = null;
      Document doc = new Document();

      Element root = new Element(doneRootName);
      doc.setRootElement(root);

      root.setAttribute(endTimeAttr, Long.toString(endTime));
      root.setAttribute(endDateAttr, endDate);

      try
      {
         StringWriter sw = new StringWriter();
         new XMLOutputter(format).output(doc, sw);

         encryptedReport = encrypt(sw.toString().getBytes(charsetName));
      }
      catch (Exception e)
      {
      }
      return encryptedReport;
   }


   /**
    * Split a key into its components.
    */
   private String[] splitKey(String key)
   {
      String[] elements = new String[3];
      // Works from the right: the last separator isolates the trimmed third part, the one before
      // it isolates the second, and everything earlier is the first. With '/' as an example,
      // "a/b/c/d" gives "a/b", "c", "d". A key with fewer than two separators makes substring
      // throw StringIndexOutOfBoundsException.
      int index = key.lastIndexOf(keySeparator);

      elements[2] = key.substring(index + 1).trim();

      int prevIndex = index;

      index = key.lastIndexOf(keySeparator, prevIndex - 1);

      elements[1] = key.substring(index + 1, prevIndex);

      elements[0] = key.substring(0, index);

      return elements;
   }


   /**
    * Read a simple text file.
    */
   private String readFile(File file)
   {
      String content = null;
      StringBuilder str = new StringBuilder();

      try
      {
         // FileReader uses the platform default charset; an IOException while opening or reading
         // leaves content null.
         BufferedReader in = new BufferedReader(new FileReader(file));

         try
         {
            String line = null;

            while ((line = in.readLine()) != null)
            {
               str.append(line);
               // Every line, the last included, ends with lineSeparator, which replaces whatever
               // line endings the file had.
               str.append(lineSeparator);
            }

            content = str.toString();
         }
         finally
         {
            in.close();
         }
      }
      catch (IOException io)
      {
      }

      return content;
   }


   /**
    * Perform message encryption.
    */
   private byte[][] encrypt(byte[] payload)
   {
      byte[][] encrypted = null;
      boolean smallIndivisible = false;
      // With BLOCK_SIZE 53, a 120-byte payload gives 2 full rounds plus 1 for the 14 leftover
      // bytes, at offsets 0, 53 and 106. A 30-byte payload gives one 30-byte round. A 106-byte
      // payload gives two 53-byte rounds, and an empty payload yields an empty array.
      int encryptionRounds = (payload.length / BLOCK_SIZE);
      int residualBytes = 0;

      if (payload.length % BLOCK_SIZE > 0)// many divisible plus one smaller or one smaller indivisible
      {
         ++encryptionRounds;

         if (encryptionRounds > 1)// one or more divisible plus one smaller
            residualBytes = (payload.length % BLOCK_SIZE);
         else// one smaller indivisible
            smallIndivisible = true;
      }

      encrypted = new byte[encryptionRounds][];

      int bytesToEncrypt = -1;

      if (smallIndivisible)
         bytesToEncrypt = payload.length;
      else
         bytesToEncrypt = BLOCK_SIZE;

      try
      {
         for (int i = 0; i < encrypted.length; i++)
         {
            if ((residualBytes != 0) && (i == (encrypted.length - 1)))
               bytesToEncrypt = residualBytes;

            // Each chunk gets its own init and doFinal, so each row is the complete ciphertext of
            // one chunk.
            cipher.init(ENCRYPT_MODE, publicKey);
            encrypted[i] = cipher.doFinal(payload, i * BLOCK_SIZE, bytesToEncrypt);
         }
      }
      catch (Exception e)
      {
         // The loop stops at the failure, rows from the failing chunk onward stay null, and the
         // partly filled array is still returned.
         errorListener.onMessage(errorPrefix + e.getMessage());
      }
      return encrypted;
   }


} // ReportBuilder
