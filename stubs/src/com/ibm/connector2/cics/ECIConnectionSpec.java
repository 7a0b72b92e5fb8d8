/*
 * Stand-in for the IBM CICS ECI resource adapter (not served by any registry): only the members
 * the Ivory server calls, connecting to the in-process stand-in CICS region (cicsregion).
 */
package com.ibm.connector2.cics;

import javax.resource.cci.ConnectionSpec;

public class ECIConnectionSpec implements ConnectionSpec {

    private String userName;
    private String password;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
