/*
 * Stand-in for the IBM CICS ECI resource adapter (not served by any registry): only the members
 * the Ivory server calls, connecting to the in-process stand-in CICS region (cicsregion).
 */
package com.ibm.connector2.cics;

public class ECIConnectionFactory extends cicsregion.RegionConnection.Factory {
}
