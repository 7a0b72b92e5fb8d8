/*
 * Extends a trial license in response to a POST request. It loads the license file named by an
 * init parameter, accepts only a trial with status 4096 whose key has been activated, and turns
 * the "userlevel" parameter into a version number. That number must be greater than the key's
 * getYear() value before LicenseKey.extend is called. The result is written as a one-line XHTML
 * message, and the whole sequence runs under one lock.
 */
package fenvaza.ivory.server.servlet;

import fenvaza.ivory.server.config.IvoryServerConstants;
import fenvaza.ivory.server.config.ServerUtil;
import fenvaza.ivory.server.license.LicenseInfo;
import fenvaza.ivory.server.license.LicenseKey;
import fenvaza.ivory.server.license.LicenseManager;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
* Use this servlet to extend a trial period.
*/
public class UpdateTrialLicenseServlet extends HttpServlet{
private static final String CONTENT_TYPE="text/html; charset=windows-1252";
private static final String DOCTYPE="<!DOCTYPE html "+" \"-//W3C//DTD XHTML 1.0 Strict//EN\"\n"+"\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">";
/**
 * Makes concurrent POSTs run one at a time, so loading and rewriting the license file never
 * overlap.
 */
private Object lock=new Object();
/**
 * Set through the overridable getConstants during construction, so a subclass can supply other
 * constants. Its override runs before the subclass's own fields are initialized.
 */
private IvoryServerConstants constants=getConstants();


public void init(ServletConfig config)throws ServletException{
super.init(config);
ServerUtil.setMessages(constants);
}


public void doPost(HttpServletRequest request,HttpServletResponse response)throws ServletException,IOException{
String errorMessage=null;
String licenseFile=getServletContext().getInitParameter(constants.getLicenseKeyFileParam());
synchronized(lock){

  LicenseInfo li=null;
  try{
  LicenseManager manager=new LicenseManager();
  manager.setLicensePath(licenseFile);
  li=manager.load();
  // Any status other than 4096, or a license that is not a trial, is rejected. Otherwise the key
  // must report hasKey.
  if((li.getStatus()!=4096)||(!li.isTrial())){
  errorMessage="Invalid or permanent license.";
  }else{
  if((li.getStatus()==4096)&&li.isTrial()){
  if((li.getKey()!=null)&&(!li.getKey().hasKey())){
  errorMessage="License has not been activated yet.";
  }
  }
  }
  }catch(Exception e){
  errorMessage="Exception occurred trying to obtain license: "+e.getMessage();
  }
  if(errorMessage==null){
  int newVersion=0;
  String reqVersion=request.getParameter("userlevel");
  // Each keyword maps to a fixed number from 1977 to 1981. A string that matches none of them is
  // rejected.
  if(reqVersion.equals(constants.getTrialKeyword()))
  newVersion=1977;
  else if(reqVersion.equals(constants.getGtsTrialKeyword()))
  newVersion=1978;
  else if(reqVersion.equals(constants.getGtuTrialKeyword()))
  newVersion=1979;
  else if(reqVersion.equals(constants.getGtxTrialKeyword()))
  newVersion=1980;
  else if(reqVersion.equals(constants.getGtzTrialKeyword()))
  newVersion=1981;
  else{
  errorMessage="Invalid user level specified.";
  }
  if(errorMessage==null){
  LicenseKey licenseKey=li.getKey();
  if(!licenseKey.isOldVersion()){
  errorMessage="Trial license cannot be extended.";
  }else{
  // The trial keyword gives 1977, so a key whose getYear() is already 1977 or higher is refused. A
  // level can therefore only move upward.
  if(newVersion<=licenseKey.getYear()){
  errorMessage="Invalid user level specified.";
  }else{
  try{
  // The new key is stored only when extend reports success. A false result or an exception becomes
  // the message shown.
  if(licenseKey.extend(li,newVersion,licenseFile))
  li.setKey(licenseKey);
  else
  errorMessage="Could not extend trial period.";
  }catch(Exception e){
  errorMessage="Exception occurred trying to extend license: "+e.getMessage();
  }
  }
  }
  }
  }
  // The page is written inside the lock, and it shows either the first error found or the success
  // text.
  response.setContentType(CONTENT_TYPE);
  PrintWriter out=response.getWriter();
  out.println("<?xml version=\"1.0\"?>");
  out.println(DOCTYPE);
  out.println("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\">");
  out.println("<head><title>UpdateTrialLicenseServlet</title></head>");
  out.println("<body>");
  out.println((errorMessage!=null)?errorMessage:"Trial license extended for 30 days.");
  out.println("</body></html>");
  out.close();
}
}

protected IvoryServerConstants getConstants(){
return new IvoryServerConstants();
}


}
