/*
 * Stand-in for the IBM web-services engine API (not served by any registry): only the members
 * that the Ivory XPlain*_Ser, _Deser and _Helper classes call, handing the work on to Apache
 * Axis 1.4.
 */
package com.ibm.ws.webservices.engine.description;

public class FieldDesc extends org.apache.axis.description.ElementDesc {

    public void setMinOccursIs0(boolean optional) {
        setMinOccurs(optional ? 0 : 1);
    }
}
