/*
 * Stand-in for the IBM web-services engine API (not served by any registry): only the members
 * that the Ivory XPlain*_Ser, _Deser and _Helper classes call, handing the work on to Apache
 * Axis 1.4.
 */
package com.ibm.ws.webservices.engine.encoding.ser;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;

import com.ibm.ws.webservices.engine.description.TypeDesc;
import com.ibm.ws.webservices.engine.encoding.SerializationContext;
import com.ibm.ws.webservices.engine.encoding.Serializer;

/**
 * An Axis bean serializer whose work is done by serialize(..., SerializationContext), which the
 * generated serializers override.
 */
public class BeanSerializer extends org.apache.axis.encoding.ser.BeanSerializer implements Serializer {

    public BeanSerializer(Class javaType, QName xmlType, TypeDesc typeDesc) {
        super(javaType, xmlType, typeDesc);
    }

    @Override
    public void serialize(QName name, Attributes attributes, Object value,
            org.apache.axis.encoding.SerializationContext context) throws IOException {
        serialize(name, attributes, value, new SerializationContext(context));
    }

    public void serialize(QName name, Attributes attributes, Object value, SerializationContext context)
            throws IOException {
        super.serialize(name, attributes, value, context.getAxisContext());
    }
}
