/*
 * Reads XPlainPosition values from XML by passing the class, XML type and row and column metadata
 * unchanged to the library's bean deserializer.
 */
package Ivory;

import com.ibm.ws.webservices.engine.description.TypeDesc;
import com.ibm.ws.webservices.engine.encoding.ser.BeanDeserializer;

import javax.xml.namespace.QName;

public class XPlainPosition_Deser
	extends BeanDeserializer
{
	public XPlainPosition_Deser(Class javaType, QName xmlType, TypeDesc typeDesc) {
		super(javaType, xmlType, typeDesc);
	}
}
