/*
 * Reads XPlainInitParams values from XML by passing the class, XML type and field metadata
 * unchanged to the library's bean deserializer.
 */
package Ivory;

import com.ibm.ws.webservices.engine.description.TypeDesc;
import com.ibm.ws.webservices.engine.encoding.ser.BeanDeserializer;

import javax.xml.namespace.QName;

public class XPlainInitParams_Deser
	extends BeanDeserializer
{
	public XPlainInitParams_Deser(Class javaType, QName xmlType, TypeDesc typeDesc) {
		super(javaType, xmlType, typeDesc);
	}

}
