/*
 * Stand-in for the IBM CICS ECI resource adapter (not served by any registry): only the members
 * the Ivory server calls, connecting to the in-process stand-in CICS region (cicsregion).
 */
package com.ibm.connector2.cics;

import java.util.HashMap;

import javax.resource.cci.MappedRecord;

/** A channel: its containers by name. */
public class ECIChannelRecord extends HashMap implements MappedRecord {

    private String name;
    private String description;

    public ECIChannelRecord(String name) {
        this.name = name;
    }

    public String getRecordName() {
        return name;
    }

    public void setRecordName(String name) {
        this.name = name;
    }

    public String getRecordShortDescription() {
        return description;
    }

    public void setRecordShortDescription(String description) {
        this.description = description;
    }
}
