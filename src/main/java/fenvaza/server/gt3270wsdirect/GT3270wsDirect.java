package fenvaza.server.gt3270wsdirect;

import Ivory.XPlainContainer;

import fenvaza.server.grid.ScreenContainer;
import fenvaza.server.session.TerminalSession;

/**
 * This class gives direct access to the 3270 services.  It maintains the
 * client state and lets the calling code pass and receive data in an
 * XPlainContainer.
 */
public class GT3270wsDirect
{
   /**
    * Index 0 is used for a null request and index 1 for a call out of order.
    */
   private final String[] messages = {"Method called but 3270ws parameters are null",
                                      "Invalid method call order"};
   private TerminalSession  session = null;

   // these variables used to simulate the internal state set up by the client,
   // typically done in an API client instance
   private String  syncId = null;
   private boolean traceEnabled = false;
   private String  traceData = null;


   public GT3270wsDirect()
   {
   }

   /**
    * This method should be called only once after GT3270wsDirect is constructed.
    * This method creates a new session with the server.  Returns an XPlainContainer
    * instance with the server's response.
    * @param clientRequest XPlainContainer instance that contains the client request
    * @return XPlainContainer instance with the server's response
    */
   public XPlainContainer initialize(XPlainContainer clientRequest) throws Exception
   {
      XPlainContainer response = null;

      String error = null;
      if (clientRequest == null)
      {
         error = messages[0];
      }
      else if (session != null)
      {
         error = messages[1];
      }
      if (error != null)
      {
         throw new Exception(error);
      }

      // normalize the container
      clientRequest = ScreenContainer.normalize(clientRequest);

      // save the client state as indicated by the request
      saveState(clientRequest);

      if (session == null)
      {
         session = new TerminalSession();
      }
      response = session.connect(clientRequest);
      // A missing response or a response marked not connected ends the session; the next process()
      // call then fails as out of order until initialize() is called again.
      if ( (response == null) ||
           (response.connected == false) )
      {
         session.disconnect();
         session = null;
         response = buildContainer();
      }

      // The state is cleared after each call so a later call never echoes stale values.
      saveState(null);

      return response;
   }

   /**
    * This method should be called only after a successful call to <code>initialize()</code>.
    * This method processes the client request.  Returns an XPlainContainer instance with
    * the server's response.
    * @param clientRequest XPlainContainer instance that contains the client request
    * @return XPlainContainer instance with the server's response
    * @see #initialize(Ivory.XPlainContainer)
    */
   public XPlainContainer process(XPlainContainer clientRequest) throws Exception
   {
      XPlainContainer response = null;

      String error = null;
      if (clientRequest == null)
      {
         error = messages[0];
      }
      else if (session == null)
      {
         error = messages[1];
      }
      if (error != null)
      {
         throw new Exception(error);
      }

      // normalize the container
      clientRequest = ScreenContainer.normalize(clientRequest);

      // save the client state as indicated by the request
      saveState(clientRequest);

      response = session.getBuffer(clientRequest);
      if ( (response == null) ||
           (response.connected == false) )
      {
         session.disconnect();
         session = null;
         response = buildContainer();
      }

      saveState(null);

      return response;
   }

   /**
    * This method ends the session.  Returns an XPlainContainer instance with
    * the server's response.
    * @param clientRequest XPlainContainer instance that contains the client request
    * @return XPlainContainer instance with the server's response
    * @see #initialize(Ivory.XPlainContainer)
    */
   public XPlainContainer destroy(XPlainContainer clientRequest) throws Exception
   {
      XPlainContainer response = null;

      // normalize the container
      clientRequest = ScreenContainer.normalize(clientRequest);

      // save the client state as indicated by the request
      saveState(clientRequest);

      if (session != null)
      {
         session.disconnect();
         session = null;
      }
      // The response always reports disconnected, whether or not a session existed.
      response = buildContainer();

      saveState(null);

      return response;
   }

   private void saveState(XPlainContainer clientRequest)
   {
      // Simulate what the API client's internal state would have been when
      // it constructed the XPlainContainer that was passed to the method
      // just called
      if (clientRequest != null)
      {
         syncId = clientRequest.syncID;
         traceEnabled = clientRequest.traceEnabled;
         traceData = clientRequest.traceData;
      }
      else
      {
         syncId = null;
         traceEnabled = false;
         traceData = null;
      }
   }

   private XPlainContainer buildContainer()
   {
       XPlainContainer container = new XPlainContainer();
       container.syncID = syncId;
       container.connected = false;
       container.traceEnabled = traceEnabled;
       container.traceData = traceData;

       return container;
   }
}
