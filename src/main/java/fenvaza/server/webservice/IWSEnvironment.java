package fenvaza.server.webservice;

/**
 * The interface for getting environment parameters from the servlet
 * environment.  An implementation of this interface must wrap the data so
 * the WSMultiSessionMgr implementation can be used with any server
 */
public interface IWSEnvironment
{
   /**
    * Get the string value of the specified init parameter
    */
   public String getInitParam(String name);

   /**
    * Get the request URI of the request
    */
   public String getRequestURI();
}
