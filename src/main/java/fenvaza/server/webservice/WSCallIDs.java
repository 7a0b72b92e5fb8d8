/*
 * Distinct call codes that select init, process or destroy handling.
 */
package fenvaza.server.webservice;

public class WSCallIDs
{
   public static final int INIT = 10;
   public static final int PROCESS = 20;
   public static final int DESTROY = 30;
}
