package fenvaza.server.webservice;

/**
 * Subclass of WSException that indicates to the web service multi-session
 *  manager implementation that the session instance needs to be removed.
 */
public class WSSessionCloseException extends WSException
{
   public WSSessionCloseException()
   {
      super();
   }

   public WSSessionCloseException(String message)
   {
      super(message);
   }
}
