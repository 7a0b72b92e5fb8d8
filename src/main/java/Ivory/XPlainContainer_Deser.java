/*
 * Rebuilds containers from XML by passing the type, XML name and field metadata to the library
 * bean deserializer unchanged.
 */
package Ivory;

import com.ibm.ws.webservices.engine.description.TypeDesc;
import com.ibm.ws.webservices.engine.encoding.ser.BeanDeserializer;

import javax.xml.namespace.QName;

public class XPlainContainer_Deser extends BeanDeserializer {
    /**
     * Constructor
     */
    public XPlainContainer_Deser(Class javaType, QName xmlType, TypeDesc typeDesc) {
        super(javaType, xmlType, typeDesc);
    }

}
