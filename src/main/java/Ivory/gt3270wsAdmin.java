/*
 * Serves an admin page for both GET and POST. pageLoad copies the request URI and up to four
 * optional request parameters into a WsAdminHtmlBuild. It then renders the builder to a string and
 * writes that string using the builder's content type.
 */
package Ivory;

import fenvaza.server.webservice.WsAdminHtmlBuild;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class gt3270wsAdmin extends HttpServlet implements Servlet
{

  public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    pageLoad(req, resp);
  }

  public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    pageLoad(req, resp);
  }

  private void pageLoad(HttpServletRequest request, HttpServletResponse response) throws ServletException,
      IOException
  {

    WsAdminHtmlBuild buildpage = new WsAdminHtmlBuild();
    buildpage.setParameter("requestURI", request.getRequestURI());

    String cmd = request.getParameter("_ID_command");
    // setParameter is called only for parameters the request actually carried, so the builder
    // never receives a null value from here.
    if (cmd != null) buildpage.setParameter("_ID_command", cmd);

    String dataURI = request.getParameter("URI");
    if (dataURI != null) buildpage.setParameter("URI", dataURI);

    String dataID = request.getParameter("_ID_gtselected");
    if (dataID != null) buildpage.setParameter("_ID_gtselected", dataID);

    String instanceURI = request.getParameter("instanceURI");
    if (instanceURI != null) buildpage.setParameter("instanceURI", instanceURI);

    String outgtpage = buildpage.toHtmlString();

    // The content type is set before getWriter, since the servlet API ignores a charset given
    // after the writer has been obtained.
    response.setContentType(buildpage.getContentType());
    PrintWriter pw = response.getWriter();
    pw.print(outgtpage);
  }

}
