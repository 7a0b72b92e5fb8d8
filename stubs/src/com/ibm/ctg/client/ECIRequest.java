/*
 * Stand-in for IBM CICS Transaction Gateway classes (not served by any registry): only the
 * members the Ivory server calls. Requests flow to the in-process stand-in CICS region, which
 * gives the COMMAREA or containers back with return code 0.
 */
package com.ibm.ctg.client;

public class ECIRequest {

    public static final int ECI_NO_EXTEND = 0;
    public static final int ECI_EXTEND = 1;
    public static final int ECI_COMMIT = 2;
    public static final int ECI_BACKOUT = 4;

    public int Call_Type;
    public String Server;
    public String Userid;
    public String Password;
    public String Transid;
    public String Program;
    public byte[] Commarea;
    public int Commarea_Length;
    public int Extend_Mode;
    public String Abend_Code;
    public Channel channel;

    private int cicsRc;

    void setCicsRc(int rc) {
        cicsRc = rc;
    }

    public int getCicsRc() {
        return cicsRc;
    }

    public String getCicsRcString() {
        return cicsRc == 0 ? "ECI_NO_ERROR" : "ECI_ERR_" + (-cicsRc);
    }
}
