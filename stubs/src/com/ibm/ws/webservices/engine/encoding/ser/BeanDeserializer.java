/*
 * Stand-in for the IBM web-services engine API (not served by any registry): only the members
 * that the Ivory XPlain*_Ser, _Deser and _Helper classes call, handing the work on to Apache
 * Axis 1.4.
 */
package com.ibm.ws.webservices.engine.encoding.ser;

import javax.xml.namespace.QName;

import com.ibm.ws.webservices.engine.description.TypeDesc;
import com.ibm.ws.webservices.engine.encoding.Deserializer;

public class BeanDeserializer extends org.apache.axis.encoding.ser.BeanDeserializer implements Deserializer {

    public BeanDeserializer(Class javaType, QName xmlType, TypeDesc typeDesc) {
        super(javaType, xmlType, typeDesc);
    }
}
