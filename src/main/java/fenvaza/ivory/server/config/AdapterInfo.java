package fenvaza.ivory.server.config;

/**
 * Version of the Ivory server's Java code. The native engine reports its own build version, which
 * must equal buildVersion (Glue.crossCheckBuildVersions).
 */
public class AdapterInfo {

    /**
     * Reported as the EIS product version by IvoryConnection.getMetaData.
     */
    public static String version = "4.40";

    public static String buildVersion = "4.40.0";
}
