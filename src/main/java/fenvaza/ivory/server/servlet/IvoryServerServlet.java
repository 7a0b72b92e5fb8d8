/*
 * Bridges HTTP requests to a native processing layer. realInit loads settings from web.xml and
 * defaults, validates them through PathResolver and caches the results in fields, optionally
 * starts a request monitor, and runs one-time native initialization. Every HTTP method ends in
 * handleRequest. It copies request data and the cached configuration into a GlueParamsContainer,
 * reads the body into one direct ByteBuffer and calls Glue.processRequest. During that call the
 * native side calls back writeResponse, writeHeader, setStatusCode and getHeaderValue, passing
 * back the per-request WriterContainer or request object it was given. When tracing is enabled,
 * each request's duration and sizes are recorded afterwards.
 */
package fenvaza.ivory.server.servlet;

import fenvaza.ivory.server.config.IvoryServerConstants;
import fenvaza.ivory.server.config.PathResolver;
import fenvaza.ivory.server.config.ServerSettings;
import fenvaza.ivory.server.config.ServerUtil;
import fenvaza.ivory.server.jniglue.Glue;
import fenvaza.ivory.server.jniglue.GlueParamsContainer;
import fenvaza.ivory.server.license.LicenseManager2;
import fenvaza.ivory.server.logger.ILogger;
import fenvaza.ivory.server.report.ReportManager;
import fenvaza.ivory.server.writer.IResponseWriter;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet passes HTTP requests to the native Glue layer.
 */
public class IvoryServerServlet extends HttpServlet implements IResponseWriter, ILogger, GlueParamsContainer.IGetHeader
{
   /**
    * Chunk size for reading request bodies of unknown length.
    */
   private static final int bufferSize = 1024 * 4;

   /**
    * Obtained through the overridable getConstants() while the object is constructed.
    */
   private IvoryServerConstants constants = getConstants();

   /**
    * Filled once in realInit; handleRequest still reads the CTG key ring, cipher and IVW values
    * from it on every request.
    */
   private ServerSettings settings = new ServerSettings();

   /**
    * Validates the settings in realInit, then supplies the charsets, the class-availability flags
    * and the license checker.
    */
   private PathResolver initializer = new PathResolver();

   /**
    * Created only through initRequestMonitor when traceEnabled is true; every use is guarded by
    * traceEnabled.
    */
   private ReportManager requestMonitor = null;

   // Config

   private String serverName = null;
   private String containerName = null;
   private String deployDir = null;
   private String ctgUrl = null;
   private String cciBindPrefix = null;
   private String tcaConfigDir = null;
   private String tceConfigDir = null;

   private Charset hostCharset = null;
   private Charset utf8Charset = null;

   /**
    * Starting value only; realInit replaces it with the configured codepage.
    */
   private int hostCodepage = 37;

   private int traceOverride = 0;

   private int traceCDataLen = 0;
   private int traceMaxSize = 0;

   /**
    * Copied from the PathResolver results in realInit and handed unchanged to each request's
    * container.
    */
   private boolean fCTGClasses = false;
   private boolean fCTGChannels = false;
   private boolean fUniKixClasses = false;
   private boolean fTcaClasses = false;
   private boolean fTceClasses = false;

   private boolean fForceIVS = false;

   /**
    * Set from the license checker's feature test; gates request timing, stats recording and the
    * monitor.
    */
   private boolean traceEnabled = false;

   /*
    * (non-Javadoc)
    * 
    * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
    */
   @Override
   public void init(ServletConfig config) throws ServletException
   {
      // realInit reports failure as a returned string; UnavailableException turns it into a
      // servlet that the container will not put into service.
      String error = realInit(config);

      if (error != null)
      {
         throw new UnavailableException(error);
      }
   }

   /**
    * Returns null on success or an error message. super.init must come first so that
    * getServletContext() works in the later steps.
    */
   protected String realInit(ServletConfig config) throws ServletException
   {
      try
      {
         super.init(config);
      }
      catch (ServletException ex)
      {
         return ex.getMessage();
      }

      ServerUtil.setMessages(constants);

      settings.setMessages(constants);
      settings.setLogger(this);

      // Load params from web.xml, then defaults
      IvoryServletLib.loadWebXmlSettings(constants, getServletContext(), settings);
      // Applied after the web.xml values have been loaded into the same settings object.
      settings.loadDefaults();

      // Sanity check
      String err = initializer.checkRequest(constants, settings, this, true);
      // A failed check returns before any cached field is set and before native initialization.
      if (err != null)
      {
         return err;
      }

      // These fields are read on every request, so the per-request work copies them rather than
      // consulting the settings again.
      containerName = ServerUtil.describeJvm(getServletContext().getServerInfo());
      serverName = settings.getDataDir();
      deployDir = settings.getDeployDirWithoutSlash();
      tcaConfigDir = settings.getDataAccessConfigDirNormalized();
      tceConfigDir = settings.getTcExpressConfigDirNormalized();
      hostCodepage = settings.getHostCodepage();
      traceOverride = settings.getTraceOverrideChecked();
      traceCDataLen = settings.getTraceMaxCDataLen();
      traceMaxSize = settings.getTraceMaxSize();
      ctgUrl = settings.getCtgUrlOrDefault();
      cciBindPrefix = settings.getCciBindPrefixWithSlash();
      fForceIVS = settings.isForceIvs();

      hostCharset = initializer.getPrimaryCharset();
      utf8Charset = initializer.getFallbackCharset();

      fCTGClasses = initializer.isLocalFound();
      fCTGChannels = initializer.isRemoteFound();
      fUniKixClasses = initializer.isDefaultsFound();
      fTcaClasses = initializer.isWritable();
      fTceClasses = initializer.isCached();

      LicenseManager2 lic = initializer.getChecker();
      traceEnabled = lic.hasFeature();
      if (traceEnabled)
      {
         // Start request monitor
         String startStatus = initRequestMonitor(lic, settings.getUsageLogInterval(), settings.getUsageRotateInterval());
         // A monitor start failure is logged and returned, making init throw; native
         // initialization is then skipped.
         if (startStatus != null)
         {
            log(startStatus);

            return startStatus;
         }
      }

      // Reached only after every check has passed, once per successful init.
      Glue.performOneTimeNativeInitialization();

      return null;
   }

   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
   {
      // An unknown length (-1) becomes 0, so a bodiless GET goes through the no-data check instead
      // of reading the input to end of stream.
      int dataLen = req.getContentLength();
      if (dataLen == -1)
      {
         dataLen = 0;
      }

      handleRequest(req, res, dataLen);
   }

   /*
    * Handles the HTTP <code>POST</code> method.
    * 
    * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
    */
   @Override
   protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
   {
      // -1 is passed through, which makes handleRequest read the body until end of stream.
      int dataLen = req.getContentLength();

      handleRequest(req, res, dataLen);
   }

   /*
    * Handles the HTTP <code>PUT</code> method.
    * 
    * @see javax.servlet.http.HttpServlet#doPut(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
    */
   @Override
   protected void doPut(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
   {
      int dataLen = req.getContentLength();
      if (dataLen == -1)
      {
         dataLen = 0;
      }

      dataLen = req.getContentLength();

      handleRequest(req, res, dataLen);
   }

   /*
    * Handles the HTTP <code>DELETE</code> method.
    * 
    * @see javax.servlet.http.HttpServlet#doDelete(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
    */
   @Override
   protected void doDelete(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
   {
      // The raw length goes through; -1 selects the read-to-end path in handleRequest.
      int dataLen = req.getContentLength();

      handleRequest(req, res, dataLen);
   }

   /*
    * Handles the HTTP <code>HEAD</code> method.
    * 
    * @see javax.servlet.http.HttpServlet#doHead(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
    */
   @Override
   protected void doHead(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
   {
      int dataLen = req.getContentLength();
      if (dataLen == -1)
      {
         dataLen = 0;
      }

      dataLen = req.getContentLength();

      handleRequest(req, res, dataLen);
   }

   /*
    * Handles the HTTP <code>OPTIONS</code> method.
    * 
    * @see javax.servlet.http.HttpServlet#doOptions(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
    */
   @Override
   protected void doOptions(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
   {
      int dataLen = req.getContentLength();

      handleRequest(req, res, dataLen);
   }

   /**
    * dataLen is 0 for no body, a positive declared length, or -1 for unknown length. It is
    * replaced by the count of bytes actually read, and that count is what gets recorded in the
    * stats.
    */
   private void handleRequest(HttpServletRequest req, HttpServletResponse res, int dataLen) throws ServletException, IOException
   {
      long startTs = 0;

      if (traceEnabled)
      {
         // The clock is read only when tracing, since the duration is used only for stats.
         startTs = System.currentTimeMillis();
      }

      String qsString = req.getQueryString();
      if (qsString != null)
      {
         // Decoded once here, so the container sees "a%20b" as "a b"; URLDecoder also turns '+'
         // into a space.
         qsString = URLDecoder.decode(qsString, "UTF-8");
      }
      String uriString = req.getRequestURI();

      // Matches URIs such as "/x/svc.rest/op" or "/x/svc.rest". REST requests are processed even
      // without a body or query string.
      boolean restRequest = uriString.contains(".rest/") || uriString.endsWith(".rest");

      System.out.println("URI = " + uriString);

      // The fixed no-data page is sent only for non-REST requests with length 0 and an empty
      // query. A length of -1 is not treated as empty.
      if (!restRequest && dataLen == 0 && (qsString == null || qsString.length() == 0))
      {
         // No data
         res.setContentType(constants.getHtmlContentType());
         res.getWriter().write(constants.getNoPostDataHtml());
      }
      else
      {
         GlueParamsContainer container = new GlueParamsContainer();

         // Get parameters

         container.uriString = req.getRequestURI();
         container.qsString = qsString;
         container.ctString = req.getContentType();
         // An IPv6 address like "0:0:0:0:0:0:0:1" becomes "0.0.0.0.0.0.0.1".
         container.raString = req.getRemoteAddr().replaceAll(":", ".");   // Replace ':' (e.g. IPv6) with '.'
         container.saString = req.getHeader("SOAPAction");
         container.authString = req.getHeader("Authorization");
         container.deployDirString = deployDir;
         container.containerString = containerName;
         container.ctgUrlString = ctgUrl;
         container.ctgSslKeyRingFileString = settings.getCtgKeyRingFile();
         container.ctgSslKeyRingPasswordString = settings.getCtgKeyRingPassword();
         container.ctgSslCipherSuitesString = settings.getCtgCipherSuites();
         container.webAppIVWString = settings.getWebAppIvw();
         container.httpverb = req.getMethod();
         container.cciBindPrefixString = cciBindPrefix;
         container.tcaConfigDirString = tcaConfigDir;
         container.tceConfigDirString = tceConfigDir;

         container.hostCodepage = hostCodepage;
         container.hostCharset = hostCharset;
         container.utf8Charset = utf8Charset;

         container.traceOverride = traceOverride;
         container.traceCDataLen = traceCDataLen;
         container.traceMaxSize = traceMaxSize;

         container.fCTGClasses = fCTGClasses;
         container.fCTGChannels = fCTGChannels;
         container.fUniKixClasses = fUniKixClasses;
         container.fTcaClasses = fTcaClasses;
         container.fTceClasses = fTceClasses;

         container.fForceIVS = fForceIVS;

         container.logger = this;

         // Set header access and request stash
         container.getHeaderImpl = this;
         // The native layer hands this request back to getHeaderValue, which casts it to read
         // headers.
         container.getHeaderRequestStash = req;

         // Is it a web service or .commarea request ?
         container.isWSReq = !container.uriString.endsWith(".commarea");
         // For ".commarea" URIs, the parsed parameters are copied into a Hashtable, and only when
         // a query string exists.
         if (!container.isWSReq)
         {
            if (container.qsString != null)
            {
               container.qsHash = new Hashtable<String, String[]>(req.getParameterMap());
            }
         }

         container.writer = this;
         // Per-request writing state lives in this object instead of servlet fields, because one
         // servlet instance serves concurrent requests.
         WriterContainer wContainer = new WriterContainer();
         wContainer.request = req;
         wContainer.response = res;
         wContainer.writeChannel = Channels.newChannel(res.getOutputStream());
         container.writerStash = wContainer;

         // Declared length: chunks of at most 4096 bytes. For 10000 bytes these are 4096, 4096 and
         // 1808, stopping early if the stream ends first.
         if (dataLen > 0)
         {
            // Read in chunks up to the declared length, so memory follows the data actually received
            ReadableByteChannel readChannel = Channels.newChannel(req.getInputStream());
            ArrayList<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
            // remaining counts down to 0 at the declared length; totalRead counts what actually
            // arrived.
            int remaining = dataLen;
            int totalRead = 0;
            boolean fEOF = false;
            while (remaining > 0 && !fEOF)
            {
               ByteBuffer buffer2 = ByteBuffer.allocate(Math.min(bufferSize, remaining));
               buffers.add(buffer2);
               while (buffer2.hasRemaining())
               {
                  int bytesRead = readChannel.read(buffer2);
                  if (bytesRead == -1)
                  {
                     fEOF = true;
                     break;
                  }
                  totalRead += bytesRead;
                  remaining -= bytesRead;
                  // Keep looping til buffer is full
               }
            }
            // Copy chunks into one direct buffer
            container.dataBuffer = ByteBuffer.allocateDirect(totalRead);
            for (int i = 0; i < buffers.size(); i++)
            {
               ByteBuffer buf = buffers.get(i);
               // flip limits each chunk to the bytes actually read, so put copies a partly filled
               // last chunk correctly.
               buf.flip();
               container.dataBuffer.put(buf);
            }
            // Rewind the filled buffer
            container.dataBuffer.position(0);
            // After an early end of stream this is smaller than the declared length, and the
            // container gets the true count.
            dataLen = totalRead;
            container.dataLen = dataLen;
         }
         else if (dataLen == -1)
         {
            // No request Content-Length header, keep reading in chunks until end of stream
            ReadableByteChannel readChannel = Channels.newChannel(req.getInputStream());
            ArrayList<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
            boolean fEOF = false;
            dataLen = 0;
            while (true)
            {
               // Unknown length: fixed 4096-byte chunks are added until read returns -1.
               ByteBuffer buffer2 = ByteBuffer.allocate(bufferSize);
               buffers.add(buffer2);
               while (true)
               {
                  if (!buffer2.hasRemaining())
                  {
                     break;
                  }
                  int bytesRead = readChannel.read(buffer2);
                  if (bytesRead == -1)
                  {
                     fEOF = true;
                     break;
                  }
                  dataLen += bytesRead;
                  // Keep looping til buffer is full
               }
               // The outer loop ends only at end of stream; a full chunk just starts another one.
               if (fEOF)
               {
                  break;
               }
            }
            // Copy chunks into one direct buffer
            if (dataLen > 0)
            {
               // With zero bytes read no buffer is allocated, and dataLen stays 0.
               container.dataBuffer = ByteBuffer.allocateDirect(dataLen);
               for (int i = 0; i < buffers.size(); i++)
               {
                  ByteBuffer buf = buffers.get(i);
                  buf.flip();
                  container.dataBuffer.put(buf);
               }
            }
            container.dataLen = dataLen;
         }

         Glue glue = new Glue();

         // The native callbacks into this servlet happen during this call. Afterwards the
         // container holds the service name, operation name, status code and any native error.
         glue.processRequest(container);

         // Log ?
         if (traceEnabled && container.serviceNameString != null && container.operationNameString != null)
         {
            long durationMs = System.currentTimeMillis() - startTs;

            String uri = req.getRequestURI();
            // For example "/ctx/svc" + "/" + "Orders" + '/' + "get" gives "/ctx/svc/Orders/get".
            String reportItem = uri + "/" + container.serviceNameString + '/' + container.operationNameString;

            // The request size is the byte count actually read; the response size was summed by
            // writeResponse.
            requestMonitor.recordStat(reportItem, durationMs, dataLen, wContainer.responseLength);
         }

         // If the native side set a status through setStatusCode, that status is kept. Otherwise a
         // non-OK container status is applied here without closing the channel, and any native
         // error is raised after that.
         if (wContainer.fStatusSet)
         {
            // Close out writing
            wContainer.writeChannel.close();
         }
         else
         {
            if (container.statusCode == HttpServletResponse.SC_OK)
            {
               // Close out writing
               wContainer.writeChannel.close();
            }
            else
            {
               res.setStatus(container.statusCode);
            }
            if (container.nativeExceptionMsg != null)
            {
               // Report native error as servlet error
               throw new ServletException(container.nativeExceptionMsg);
            }
         }
      }
   }

   /**
    * When tracing, the servlet is attached to the monitor as its logger during shutdown.
    */
   public void destroy()
   {
      if (traceEnabled)
      {
         requestMonitor.attachLogger(this);
      }
   }

   // The following is called from Glue, via native methods:

   public void writeResponse(Object o, ByteBuffer buffer)
   {
      // The difference in position before and after the write gives the bytes written. Writing 500
      // bytes from position 0 adds 500. On an IOException nothing is added.
      int expectedLen = buffer.position();

      try
      {
         WriterContainer wContainer = (WriterContainer) o;

         wContainer.writeChannel.write(buffer);

         wContainer.responseLength += (long) (buffer.position() - expectedLen);
      }
      catch (IOException ex)
      {
         // Write errors are ignored
      }
   }

   /**
    * Content-Length headers from the native side are dropped; other headers are split into name
    * and value and set only when a name was found.
    */
   public void writeHeader(Object o, String header)
   {
      // header in form "Header-Name: blah".

      if (!header.startsWith(constants.getContentLengthHeader()))
      {
         String[] parts = new String[2];
         parts[0] = null;
         parts[1] = null;
         ServerUtil.splitNameValue(header, parts);
         if (parts[0] != null)
         {
            WriterContainer wContainer = (WriterContainer) o;

            wContainer.response.setHeader(parts[0], parts[1]);
         }
      }
   }

   /**
    * The flag stops handleRequest from overriding this status with the container's status code
    * afterwards.
    */
   public void setStatusCode(Object o, int code)
   {
      WriterContainer wContainer = (WriterContainer) o;

      wContainer.response.setStatus(code);

      // Mark status as set
      wContainer.fStatusSet = true;
   }

   /**
    * The stash is the request stored in the container; getHeader returns null for a missing
    * header.
    */
   public String getHeaderValue(Object requestStash, String key)
   {
      HttpServletRequest req = (HttpServletRequest) requestStash;
      String s = req.getHeader(key);

      return s;
   }

   protected IvoryServerConstants getConstants()
   {
      return new IvoryServerConstants();
   }

   /**
    * Synchronized and guarded by the null check, so at most one monitor is created. The monitor's
    * output text is returned as the error, and the logger is attached only when that output is
    * null.
    */
   private synchronized String initRequestMonitor(LicenseManager2 lic, int windowSize, int frameCount)
   {
      String res = null;

      if (requestMonitor == null)
      {
         requestMonitor = new ReportManager();

         requestMonitor.start(lic, serverName, deployDir, windowSize, frameCount);
         res = requestMonitor.getOutput();

         if (res == null)
         {
            requestMonitor.setLogger(this);
         }
      }

      return res;
   }

   /**
    * Per-request object passed to the native layer and received back in the write callbacks. It
    * carries the response channel, the byte total and whether a status was set.
    */
   private class WriterContainer
   {
      public HttpServletRequest request = null;
      public HttpServletResponse response = null;
      public WritableByteChannel writeChannel = null;
      public long responseLength = 0;
      public boolean fStatusSet = false;
   }
}
