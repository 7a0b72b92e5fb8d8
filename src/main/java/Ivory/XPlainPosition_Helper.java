/*
 * Builds the metadata that maps XPlainPosition's row and column to xsd:int elements in the
 * urn:Ivory namespace, once when the class loads. It shares that metadata with each serializer and
 * deserializer it creates. XPlainField_Helper refers to this type by its XPlainPosition XML type
 * name.
 */
package Ivory;

import com.ibm.ws.webservices.engine.description.ElementDesc;
import com.ibm.ws.webservices.engine.description.FieldDesc;
import com.ibm.ws.webservices.engine.description.TypeDesc;
import com.ibm.ws.webservices.engine.encoding.Deserializer;
import com.ibm.ws.webservices.engine.encoding.Serializer;
import com.ibm.ws.webservices.engine.utils.QNameTable;

import javax.xml.namespace.QName;

public class XPlainPosition_Helper
{
	// Type metadata
	private static TypeDesc typeDesc = new TypeDesc (XPlainPosition.class);

	static {
		FieldDesc field;

		// Neither field sets minOccurs 0, so both elements are expected. row is registered first,
		// matching the write order in XPlainPosition_Ser.
		field = new ElementDesc();
		field.setFieldName("row");
		field.setXmlName(QNameTable.createQName("urn:Ivory", "row"));
		field.setXmlType(QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "int"));
		typeDesc.addFieldDesc(field);

		field = new ElementDesc();
		field.setFieldName("column");
		field.setXmlName(QNameTable.createQName("urn:Ivory", "column"));
		field.setXmlType(QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "int"));
		typeDesc.addFieldDesc(field);

	};


	/**
	 * Return type metadata object
	 */
	public static TypeDesc getTypeDesc() {
		// Returns the one instance filled by the static block.
		return typeDesc;
	}

	/**
	 * Get Serializer
	 */
	public static Serializer getSerializer(String mechType, Class _javaType, QName _xmlType) {
		return new XPlainPosition_Ser(_javaType, _xmlType, typeDesc);
	};

	/**
	 * Get Deserializer
	 */
	public static Deserializer getDeserializer(String mechType, Class _javaType, QName _xmlType) {
		return new XPlainPosition_Deser(_javaType, _xmlType, typeDesc);
	};

}
