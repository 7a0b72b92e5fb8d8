/*
 * Stand-in for the IBM web-services engine API (not served by any registry): only the members
 * that the Ivory XPlain*_Ser, _Deser and _Helper classes call, handing the work on to Apache
 * Axis 1.4.
 */
package com.ibm.ws.webservices.engine.encoding;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;

/**
 * Writes through the Axis serialization context of the message being sent.
 */
public class SerializationContext {

    private final org.apache.axis.encoding.SerializationContext axis;

    public SerializationContext(org.apache.axis.encoding.SerializationContext axis) {
        this.axis = axis;
    }

    public org.apache.axis.encoding.SerializationContext getAxisContext() {
        return axis;
    }

    public void startElement(QName name, Attributes attributes) throws IOException {
        axis.startElement(name, attributes);
    }

    public void endElement() throws IOException {
        axis.endElement();
    }

    public boolean shouldSendXSIType() {
        return axis.shouldSendXSIType();
    }

    public void simpleElement(QName name, Attributes attributes, String value) throws IOException {
        axis.startElement(name, attributes);
        axis.writeSafeString(value);
        axis.endElement();
    }

    public void serialize(QName name, Attributes attributes, Object value, QName xmlType, boolean sendNull,
            Boolean sendType) throws IOException {
        axis.serialize(name, attributes, value, xmlType, sendNull, sendType);
    }
}
