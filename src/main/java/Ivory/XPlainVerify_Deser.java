package Ivory;

import com.ibm.ws.webservices.engine.description.TypeDesc;
import com.ibm.ws.webservices.engine.encoding.ser.BeanDeserializer;

/**
 * Bean deserializer driven by the given type description
 */
public class XPlainVerify_Deser extends BeanDeserializer {
    /**
     * The deserializer is configured entirely by the class, the XML type and the type description
     * passed in.
     */
    public XPlainVerify_Deser(java.lang.Class javaType, javax.xml.namespace.QName xmlType, TypeDesc typeDesc)
    {
        super(javaType, xmlType, typeDesc);
    }
}
