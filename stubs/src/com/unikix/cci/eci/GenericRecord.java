/*
 * Stand-in for the UniKix CCI ECI gateway classes (not served by any registry): only the members
 * the Ivory server calls, connecting to the in-process stand-in CICS region (cicsregion).
 */
package com.unikix.cci.eci;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.resource.cci.Record;
import javax.resource.cci.Streamable;

/** A COMMAREA record. */
public class GenericRecord implements Record, Streamable {

    private byte[] bytes;
    private String name;
    private String description;

    public GenericRecord(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void read(InputStream in) throws IOException {
        bytes = in.readAllBytes();
    }

    public void write(OutputStream out) throws IOException {
        out.write(bytes);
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

    @Override
    public Object clone() throws CloneNotSupportedException {
        return new GenericRecord(bytes.clone());
    }
}
