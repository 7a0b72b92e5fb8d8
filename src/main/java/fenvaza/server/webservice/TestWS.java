package fenvaza.server.webservice;

import Ivory.XPlainContainer;

/**
 * Test driver for the web service.  It passes the init, process and destroy
 * calls on to a multi-session manager.
 * @see fenvaza.server.webservice.WSMultiSessionMgr
 */
public class TestWS
{
   private WSMultiSessionMgr manager = null;

   /**
    * Constructor
    */
   public TestWS()
   {
      manager = new WSMultiSessionMgr();
      manager.init();
   }

   public XPlainContainer init(XPlainContainer clientRequest)
   {
      return processClientRequest(WSCallIDs.INIT, clientRequest);
   }

   public XPlainContainer process(XPlainContainer clientRequest)
   {
      return processClientRequest(WSCallIDs.PROCESS, clientRequest);
   }

   public XPlainContainer destroy(XPlainContainer clientRequest)
   {
      return processClientRequest(WSCallIDs.DESTROY, clientRequest);
   }

   /**
    * Delegates the request to the manager.  Returns <code>null</code> if the
    * manager rejects the request.
    */
   public XPlainContainer processClientRequest(int callId, XPlainContainer clientRequest)
   {
      XPlainContainer response = null;
      try
      {
         // A WSException leaves the response null, so the caller only sees null for a rejected
         // request.
         response = manager.processClientRequest(callId, clientRequest);
      }
      catch (WSException ex)
      {
         // use default response
      }

      return response;
   }

   /**
    * Method for the web service to call when it is being terminated
    */
   public void shutdown()
   {
      manager.shutdown();
   }

}
