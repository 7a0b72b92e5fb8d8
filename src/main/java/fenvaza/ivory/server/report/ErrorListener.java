package fenvaza.ivory.server.report;

import java.io.IOException;

 /**
  * Callback interface for reporting errors and messages.
  */
 public interface ErrorListener {

   /**
    * Notifies an I/O error.
    */

   public void onIoError(IOException e);


   /**
    * Notifies an error.
    */

   public void onError(Exception e);


   /**
    * Notifies a message.
    */

   public void onMessage(String message);

 } // ErrorListener
