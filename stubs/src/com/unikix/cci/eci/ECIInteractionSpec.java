/*
 * Stand-in for the UniKix CCI ECI gateway classes (not served by any registry): only the members
 * the Ivory server calls, connecting to the in-process stand-in CICS region (cicsregion).
 */
package com.unikix.cci.eci;

import javax.resource.cci.InteractionSpec;

public class ECIInteractionSpec implements InteractionSpec {

    private int interactionVerb = SYNC_SEND_RECEIVE;
    private String functionName;

    public void setInteractionVerb(int verb) {
        interactionVerb = verb;
    }

    public void setFunctionName(String name) {
        functionName = name;
    }
}
