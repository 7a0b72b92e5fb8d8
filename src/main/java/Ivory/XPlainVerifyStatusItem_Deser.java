package Ivory;

import com.ibm.ws.webservices.engine.description.TypeDesc;
import com.ibm.ws.webservices.engine.encoding.ser.BeanDeserializer;

/**
 * Deserializer for the status of a single verified item
 */
public class XPlainVerifyStatusItem_Deser extends BeanDeserializer {
    public XPlainVerifyStatusItem_Deser(java.lang.Class javaType, javax.xml.namespace.QName xmlType, TypeDesc typeDesc) {
	    super(javaType, xmlType, typeDesc);

    }
}
