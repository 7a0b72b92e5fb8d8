package fenvaza.server.webservice;

/**
 * Application exception used in the web service
 */
public class WSException extends Exception
{
   public WSException()
   {
      super();
   }

   /**
    * The message becomes the exception's detail message.
    */
   public WSException(String message)
   {
      super(message);
   }
}
