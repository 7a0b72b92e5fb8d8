package fenvaza.ivory.server.logger;

import java.io.Serializable;

/**
 * Interface which is used by logger clients.
 */
public interface ILogger extends Serializable
{
   /**
    * Log to the servlet context using servlet container's logger.
    * @param s        String to log
    */
   void log(String s);
}
