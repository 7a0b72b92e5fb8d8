/*
 * Builds and serves an HTML page for copying a set of web service files from a configured source
 * directory into the deployment directory. Each GET or POST rereads the servlet settings and works
 * out the target path from the deploy directory, a fixed name, the request URI's prefix and a file
 * name. If a deploy-button value came in, it copies the source tree to the target first. It then
 * renders one of two things: a table comparing the modification dates of a version file in both
 * places, or a red message naming the missing setting.
 */
package fenvaza.ivory.server.servlet;

import fenvaza.ivory.server.config.IvoryServerConstants;
import fenvaza.ivory.server.config.ServerSettings;
import fenvaza.ivory.server.config.ServerUtil;
import fenvaza.ivory.server.logger.ILogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.ecs.html.Body;
import org.apache.ecs.html.Center;
import org.apache.ecs.html.Font;
import org.apache.ecs.html.Form;
import org.apache.ecs.html.H2;
import org.apache.ecs.html.Head;
import org.apache.ecs.html.Html;
import org.apache.ecs.html.Input;
import org.apache.ecs.html.P;
import org.apache.ecs.html.Strong;
import org.apache.ecs.html.TD;
import org.apache.ecs.html.TH;
import org.apache.ecs.html.TR;
import org.apache.ecs.html.Table;
import org.apache.ecs.html.Title;

/**
 * Deployment page for IWS.
 */
public class IvoryManageIWSServlet extends HttpServlet implements ILogger
{
   /**
    * Built through the overridable getConstants() during construction, so a subclass can supply
    * its own labels and paths.
    */
   private IvoryServerConstants constants = getConstants();

   /**
    * Registers the messages with ServerUtil once, before any request reaches doPost.
    */
   @Override
   public void init(ServletConfig config) throws ServletException
   {
      super.init(config);

      ServerUtil.setMessages(constants);
   }

   @Override
   public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
   {
      // GET is served exactly like POST, so the deploy form's submission is handled whichever
      // method it uses.
      doPost(req, res);
   }

   /**
    * Settings are rebuilt on every request, so the page always reflects the current web.xml values
    * rather than state cached at init.
    */
   @Override
   public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
   {
      // Does not need params from the servlet, but needs messages
      ServerSettings serverSettings = new ServerSettings();
      serverSettings.setMessages(constants);
      serverSettings.setLogger(this);

      IvoryServletLib.loadWebXmlSettings(constants, getServletContext(), serverSettings);
      serverSettings.loadDefaults();

      String uri = req.getRequestURI();
      // The URI part before the service path becomes a path segment. For "/ctx/manage" with
      // service path "/manage", ind is 4 and restOfUri is "/ctx". An index of 0 or -1 falls back
      // to "/".
      int ind = uri.indexOf(constants.getManageIwsServicePath());
      String restOfUri;
      if (ind <= 0)
      {
         restOfUri = "/";   // Service path not found; try it as root
      }
      else
      {
         restOfUri = uri.substring(0, ind);
      }

      String rootPath = serverSettings.getDeployDir();
      // An empty deploy directory counts as not configured, the same as null.
      if (rootPath != null && rootPath.length() == 0)
      {
         rootPath = null;
      }

      String tcaPath = null;
      if (rootPath != null)
      {
         // tcaPath is only computed when a deploy root exists and stays null otherwise; the table
         // branch below needs it non-null.
         tcaPath = resolvePath(rootPath, restOfUri, constants.getIvorTcaPath());
      }

      String internalWsSourceDir = serverSettings.getInternalWsSourceDir();
      if (internalWsSourceDir != null && internalWsSourceDir.length() == 0)
      {
         internalWsSourceDir = null;
      }
      String tcaFile = null;
      if (internalWsSourceDir != null)
      {
         // The source name is joined onto the source directory and dropped to null unless it
         // exists on disk. A null here selects the "no files" message.
         tcaFile = joinPath(internalWsSourceDir, constants.getIvorTcaName());
         if (!(new File(tcaFile)).exists())
         {
            tcaFile = null;
         }
      }

      // Main body
      Html html = new Html();
      html.setPrettyPrint(true);
      Head head = new Head();
      html.addElement(head);
      Title title = new Title();
      head.addElement(title);
      title.addElement(constants.getManageIwsTitle());
      Body body = new Body();
      html.addElement(body);

      H2 h = new H2();
      h.addElement(constants.getManageIwsTitle());

      String errMsg = null;

      // The table is shown only when the deploy root, the source directory and the source files
      // are all present; otherwise the else branch explains which one is missing.
      if (rootPath != null && internalWsSourceDir != null && tcaFile != null)
      {
         // Check if something needs to be done
         String opCode = req.getParameter(constants.getDataAccessButtonName());
         // The parameter is present only when the page's own deploy button was submitted; a plain
         // visit just displays the state.
         if (opCode != null)
         {
            if (opCode.equals(constants.getDeployLabel()))
            {
               File srcDir = new File(tcaFile);
               File destDir = new File(tcaPath);

               try
               {
                  // The copy runs before the table is built, so the deploy date row already shows
                  // the result of this request's copy.
                  copyDirectory(srcDir, destDir);
               }
               catch (IOException ex)
               {
                  // A failed copy does not abort the page; the message, naming the source and
                  // destination, is shown as a red row at the end of the table.
                  errMsg = constants.getIwsDeployFailPrefix() + tcaFile + constants.getIwsDestDirSeparator() + tcaPath + constants.getIwsErrorSeparator() + ex.getMessage();
               }
            }
         }

         // Display current state

         Center c = new Center();
         body.addElement(c);
         c.addElement(h);

         Table tbl = new Table();
         tbl.setWidth("100%");
         c.addElement(tbl);
         TR tr = new TR();
         tbl.addElement(tr);
         TH th = new TH();
         tr.addElement(th);
         th.setColSpan(2);
         th.addElement(constants.getDataAccessWizardWsLabel());

         tr = new TR();
         tbl.addElement(tr);
         TDLbl tdLbl = new TDLbl();
         tr.addElement(tdLbl);
         tdLbl.addElement(constants.getDeployDirTitle());
         TD td = new TD();
         tr.addElement(td);
         td.addElement(tcaPath);

         String str;
         File f;

         tr = new TR();
         tbl.addElement(tr);
         tdLbl = new TDLbl();
         tr.addElement(tdLbl);
         tdLbl.addElement(constants.getDeployDateTitle());
         td = new TD();
         tr.addElement(td);
         str = null;
         // The deploy date is the modification time of the version-info file in the target tree,
         // or the "none" label if that file is absent.
         String path = joinPath(tcaPath, constants.getVersionInfoServiceName());
         f = new File(path);
         if (f.exists())
         {
            Date time = new Date(f.lastModified());
            SimpleDateFormat dateFormatter = new SimpleDateFormat(constants.getDateFormatPattern());
            str = dateFormatter.format(time);
         }
         else
         {
            str = constants.getNoneLabel();
         }
         td.addElement(str);

         tr = new TR();
         tbl.addElement(tr);
         tdLbl = new TDLbl();
         tr.addElement(tdLbl);
         tdLbl.addElement(constants.getInstallerDateTitle());
         td = new TD();
         tr.addElement(td);
         str = null;
         // The same version-info file is looked up in the source tree. Its existence decides
         // whether the deploy button is offered.
         path = joinPath(tcaFile, constants.getVersionInfoServiceName());
         f = new File(path);
         boolean filesExist;
         if (f.exists())
         {
            filesExist = true;
            Date time = new Date(f.lastModified());
            SimpleDateFormat dateFormatter = new SimpleDateFormat(constants.getDateFormatPattern());
            str = dateFormatter.format(time);
         }
         else
         {
            filesExist = false;
            str = constants.getNoneLabel();
         }
         td.addElement(str);

         if (filesExist)
         {
            tr = new TR();
            tbl.addElement(tr);
            tdLbl = new TDLbl();
            tr.addElement(tdLbl);
            tdLbl.addElement(constants.getDeployCopyTitle());
            td = new TD();
            tr.addElement(td);
            // Add form with one button
            Form f2 = new Form();
            td.addElement(f2);
            // The form posts back to this service, and the button's name and value match the
            // opCode check above, so a click triggers the copy branch.
            f2.setAction(constants.getManageIwsServiceName());
            Input btn = new Input();
            f2.addElement(btn);
            btn.setValue(constants.getDeployLabel());
            btn.setName(constants.getDataAccessButtonName());
            btn.setType(constants.getSubmitLabel());
         }
         else
         {
            // When the source lacks the version file, this message replaces any copy error from
            // earlier in the request.
            errMsg = constants.getIwsFilesMissingMsg() + tcaFile + constants.getIwsFilesMissingSuffix();
         }

         if (errMsg != null)
         {
            addMessageRow(tbl, errMsg);
         }
      }
      else
      {
         Center c = new Center();
         body.addElement(c);
         c.addElement(h);

         P p = new P();
         body.addElement(p);
         Strong str = new Strong();
         p.addElement(str);
         Font font = new Font();
         str.addElement(font);
         font.setColor(constants.getRedColor());

         String msg = null;
         // The checks run in order: a missing deploy directory is reported first, then a missing
         // source directory, and only then missing files.
         if (rootPath == null)
         {
            msg = constants.getManageIwsNoDeployDirMsg();
         }
         else if (internalWsSourceDir == null)
         {
            msg = constants.getManageIwsNoSourceDirMsg();
         }
         else
         {
            msg = constants.getManageIwsNoFilesMsg();
         }
         font.addElement(msg);
      }

      // Footer/copyright
      P p = new P();
      body.addElement(p);

      p.addElement(constants.getCopyrightNotice());

      // Finish up
      try
      {
         // Marks the response as already expired so browsers refetch the page and show fresh dates
         // after a deploy.
         IVPServlet.setExpiry(res);

         res.getWriter().println(html.toString());
      }
      catch (Exception ex)
      {
         // Write errors are ignored
      }
   }

   private String resolvePath(String clientServerDirNormalized, String restOfUri, String fileNamePart)
   {
      String s = clientServerDirNormalized;

      s = joinPath(s, constants.getIvoryWebServicesName());
      s = joinPath(s, restOfUri);
      s = joinPath(s, fileNamePart);

      return s;
   }

   /**
    * Joins two path parts with exactly one separator and then converts every separator to the
    * platform's own.
    */
   private String joinPath(String s1, String s2)
   {
      String s = s1;

      boolean fParBlockEnd = false;
      if (s1.endsWith("/") || s1.endsWith("\\"))
      {
         fParBlockEnd = true;
      }
      boolean fPasBlockStart = false;
      if (s2.startsWith("/") || s2.startsWith("\\"))
      {
         fPasBlockStart = true;
      }
      // Cases: "a/" + "b" or "a" + "/b" gives "a/b" directly; "a/" + "/b" drops one slash to give
      // "a/b"; "a" + "b" inserts one, giving "a/b".
      if ((fParBlockEnd == true && fPasBlockStart == false) || (fParBlockEnd == false && fPasBlockStart == true))
      {
         // Exactly one separator already
         s = s + s2;
      }
      else if (fParBlockEnd == true && fPasBlockStart == true)
      {
         // Drop one of the separators
         s = s.substring(0, s.length() - 1);
         s = s + s2;
      }
      else
      {
         // Need to add separator
         s = s + '/' + s2;
      }

      // Normalize separators to the platform's
      char correctSep = File.separator.charAt(0);
      // On Windows '/' becomes '\', so "a/b" ends as "a\b"; on '/' platforms backslashes become
      // '/'.
      char incorrectSep = correctSep == '/' ? '\\' : '/';
      s = s.replace(incorrectSep, correctSep);

      return s;
   }

   /**
    * Adds a full-width red row (colspan 2) at the end of the table for error text.
    */
   private void addMessageRow(Table tbl, String s)
   {
      TR tr = new TR();
      tbl.addElement(tr);
      TDLbl td = new TDLbl();
      tr.addElement(td);
      td.setColSpan(2);
      Strong str = new Strong();
      td.addElement(str);
      Font font = new Font();
      str.addElement(font);
      font.setColor(constants.getRedColor());
      font.addElement(s);
   }

   // Copies all files under srcDir to dstDir.
   // If dstDir does not exist, it will be created.
   public void copyDirectory(File srcDir, File dstDir) throws IOException
   {
      // Recursive: directories are recreated and each entry is copied in turn, while plain files
      // are byte-copied.
      if (srcDir.isDirectory())
      {
         if (!dstDir.exists())
         {
            // mkdirs also creates any missing parent directories of the destination.
            dstDir.mkdirs();
         }

         String[] fileList = srcDir.list();
         for (int i = 0; i < fileList.length; i++)
         {
            File newSrc = new File(srcDir, fileList[i]);
            File newDst = new File(dstDir, fileList[i]);
            copyDirectory(newSrc, newDst);
         }
      }
      else
      {
         // FileOutputStream truncates an existing destination file, so a redeploy overwrites
         // earlier copies.
         InputStream in = new FileInputStream(srcDir);
         OutputStream out = new FileOutputStream(dstDir);

         // Transfer bytes from in to out
         byte[] buf = new byte[1024];
         int len;
         // Copies in 1024-byte chunks until read returns -1 at end of file.
         while ((len = in.read(buf)) > 0)
         {
            out.write(buf, 0, len);
         }
         in.close();
         out.close();
      }
   }

   /**
    * Overridable factory for the labels and paths that the field initializer uses.
    */
   protected IvoryServerConstants getConstants()
   {
      return new IvoryServerConstants();
   }

   /**
    * Table cell whose content is aligned to the top, used for labels and message rows.
    */
   private class TDLbl extends TD
   {
      public TDLbl()
      {
         setVAlign("top");
      }
   }
}
