package fenvaza.server.webservice;

import java.util.Vector;

/**
 * Holds the WSMultiSessionMgr instances that have been initialized and not
 * yet destroyed.
 */
public class WSInstances
{
   /**
    * Access to this shared Vector is synchronized on the Vector itself by the managers that add or
    * remove themselves.
    */
   public static Vector staticInstances = new Vector();
}
