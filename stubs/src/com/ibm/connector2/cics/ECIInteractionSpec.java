/*
 * Stand-in for the IBM CICS ECI resource adapter (not served by any registry): only the members
 * the Ivory server calls, connecting to the in-process stand-in CICS region (cicsregion).
 */
package com.ibm.connector2.cics;

import javax.resource.cci.InteractionSpec;

public class ECIInteractionSpec implements InteractionSpec {

    private int interactionVerb = SYNC_SEND_RECEIVE;
    private String tpnName;
    private String tranName;
    private String functionName;
    private int commareaLength;

    public void setInteractionVerb(int verb) {
        interactionVerb = verb;
    }

    public void setTPNName(String name) {
        tpnName = name;
    }

    public void setTranName(String name) {
        tranName = name;
    }

    public void setFunctionName(String name) {
        functionName = name;
    }

    public void setCommareaLength(int length) {
        commareaLength = length;
    }
}
