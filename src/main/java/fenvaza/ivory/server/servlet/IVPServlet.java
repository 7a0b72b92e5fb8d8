package fenvaza.ivory.server.servlet;

import fenvaza.ivory.server.config.IvoryServerConstants;
import fenvaza.ivory.server.config.ServerSettings;
import fenvaza.ivory.server.config.ServerUtil;
import fenvaza.ivory.server.config.StatusReport;
import fenvaza.ivory.server.logger.ILogger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.ecs.html.TD;

/**
 * IVP status page servlet.
 */
public class IVPServlet extends HttpServlet implements ILogger
{
   private static final long serialVersionId = 440L;

   /**
    * Messages and labels.
    */
   private IvoryServerConstants constants = getConstants();

   /* (non-Javadoc)
    * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
    */
   @Override
   public void init(ServletConfig config) throws ServletException
   {
      // super.init must run first: it stores the config that getServletContext in doPost depends
      // on.
      super.init(config);

      ServerUtil.setMessages(constants);
   }

   @Override
   public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
   {
      // GET and POST render the same status page.
      doPost(req, res);
   }

   @Override
   public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
   {
      StatusReport statusReport = new StatusReport();

      // Does not need params from the servlet, but needs messages
      ServerSettings serverSettings = new ServerSettings();
      serverSettings.setMessages(constants);
      serverSettings.setLogger(this);

      IvoryServletLib.loadWebXmlSettings(constants, getServletContext(), serverSettings);

      String realPath = getServletContext().getRealPath("");

      String uri = req.getRequestURI();
      int ind = uri.indexOf(constants.getIvpServicePath());
      String basePath;
      // indexOf gives -1 when the service path is absent and 0 when the URI starts with it. Both
      // leave no prefix, so both fall back to "/".
      if (ind <= 0)
      {
         basePath = "/";   // Service path not found; try it as root
      }
      else
      {
         // The part of the URI before the service path is the web app context root. For "/ctx"
         // followed by the service path, basePath is "/ctx".
         basePath = uri.substring(0, ind);
      }

      statusReport.setLabels(constants);
      statusReport.setConfig(serverSettings);
      statusReport.setIvorPropertiesError(realPath);
      statusReport.setWebAppContextRoot(basePath);
      statusReport.setDocUrl(getServletContext().getServerInfo());
      statusReport.setShowPort(showHostCodepage());
      statusReport.setShowDownload(showFollowOnTask());

      String html = statusReport.render();

      try
      {
         IVPServlet.setExpiry(res);

         res.getWriter().println(html);
      }
      catch (Exception ex)
      {
         // Write errors are ignored
      }
   }

   protected IvoryServerConstants getConstants()
   {
      return new IvoryServerConstants();
   }

   /**
    * Whether to show host codepage or not.
    * 
    * @return true to show the host codepage
    */
   protected boolean showHostCodepage()
   {
      return true;
   }

   /**
    * Whether to show follow on task/login instructions.
    * 
    * @return true to show the follow on task
    */
   protected boolean showFollowOnTask()
   {
      return true;
   }

   /**
    * Sets Date, Last-Modified and Expires to the same current GMT time, so the page counts as
    * expired as soon as it is sent.
    */
   public static void setExpiry(HttpServletResponse res)
   {
      TimeZone timeZone = TimeZone.getTimeZone("GMT");
      // The "kk" pattern counts hours 1-24, so midnight prints as 24. It is rewritten below.
      SimpleDateFormat fmt = new SimpleDateFormat("EE, dd MMM yyyy kk:mm:ss z");
      fmt.setTimeZone(timeZone);
      String timeStamp = fmt.format(new Date());

      // Cut off anything after "GMT"
      int ind = timeStamp.indexOf("GMT");
      if (ind != -1)
      {
         // ind + 3 keeps "GMT" itself and drops anything after it.
         timeStamp = timeStamp.substring(0, ind + 3);
      }
      // Hour 24 is written as 00
      ind = timeStamp.indexOf(" 24:");
      if (ind != -1)
      {
         // Example: "Mon, 01 Jan 2024 24:05:09 GMT" becomes "... 00:05:09 GMT". The prefix keeps
         // the space, and the suffix starts after "24:".
         String prefix = timeStamp.substring(0, ind + 1);
         String suffix = timeStamp.substring(ind + 4);
         timeStamp = prefix + "00:" + suffix;
      }

      res.setHeader("Date", timeStamp);
      res.setHeader("Last-Modified", timeStamp);   // There is no real timestamp
      res.setHeader("Expires", timeStamp);   // Expire immediately
   }

   private class TDLbl extends TD
   {
      public TDLbl()
      {
         setVAlign("top");
      }
   }
}
