package Ivory;

import com.ibm.ws.webservices.engine.description.TypeDesc;
import com.ibm.ws.webservices.engine.encoding.ser.BeanDeserializer;

/**
 * Deserializer for the verify status
 */
public class XPlainVerifyStatus_Deser extends BeanDeserializer {
	/**
	 * The member variable to deserialise is the array of XPlainVerifyStatusItem
	 */
    public XPlainVerifyStatus_Deser(java.lang.Class javaType, javax.xml.namespace.QName xmlType, TypeDesc typeDesc) {
	    super(javaType, xmlType, typeDesc);

    }
}
