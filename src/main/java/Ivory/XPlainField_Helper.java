/*
 * Builds the field metadata that maps each XPlainField property to an XML element in the urn:Ivory
 * namespace, once when the class loads. It hands that one shared description to every serializer
 * and deserializer it creates. The static block registers fields in the same order XPlainField_Ser
 * writes them, so a property added here needs a matching write there. Only the position, text and
 * attbBits elements are marked optional; the two boolean flags are required.
 */
package Ivory;

import com.ibm.ws.webservices.engine.description.ElementDesc;
import com.ibm.ws.webservices.engine.description.FieldDesc;
import com.ibm.ws.webservices.engine.description.TypeDesc;
import com.ibm.ws.webservices.engine.encoding.Deserializer;
import com.ibm.ws.webservices.engine.encoding.Serializer;
import com.ibm.ws.webservices.engine.utils.QNameTable;

import javax.xml.namespace.QName;

public class XPlainField_Helper
{
	// Type metadata
	private static TypeDesc typeDesc = new TypeDesc (XPlainField.class);

	static {
		// One local is reused for every field, and each block assigns a new ElementDesc before
		// configuring it.
		FieldDesc field;

		// Each ElementDesc links a bean property name to its XML element name and schema type.
		field = new ElementDesc();
		field.setFieldName("position");
		field.setXmlName(QNameTable.createQName("urn:Ivory", "position"));
		field.setXmlType(QNameTable.createQName("urn:Ivory", "XPlainPosition"));
		// Position is a nested complex type, so its XML type names the urn:Ivory XPlainPosition
		// definition rather than a built-in schema type. minOccurs 0 lets the element be absent.
		field.setMinOccursIs0(true);
		typeDesc.addFieldDesc(field);

		field = new ElementDesc();
		field.setFieldName("attbProtected");
		field.setXmlName(QNameTable.createQName("urn:Ivory", "attbProtected"));
		// Booleans map to xsd:boolean with no minOccurs setting, so the element is expected,
		// matching primitive fields that always hold a value.
		field.setXmlType(QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "boolean"));
		typeDesc.addFieldDesc(field);

		field = new ElementDesc();
		field.setFieldName("attbModified");
		field.setXmlName(QNameTable.createQName("urn:Ivory", "attbModified"));
		field.setXmlType(QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "boolean"));
		typeDesc.addFieldDesc(field);

		field = new ElementDesc();
		field.setFieldName("text");
		field.setXmlName(QNameTable.createQName("urn:Ivory", "text"));
		field.setXmlType(QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "string"));
		// Strings such as text are optional, so an absent element is accepted.
		field.setMinOccursIs0(true);
		typeDesc.addFieldDesc(field);

		field = new ElementDesc();
		field.setFieldName("attbBits");
		field.setXmlName(QNameTable.createQName("urn:Ivory", "attbBits"));
		field.setXmlType(QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "string"));
		field.setMinOccursIs0(true);
		typeDesc.addFieldDesc(field);

	};

	/**
	 * Return type metadata object
	 */
	public static TypeDesc getTypeDesc() {
		// Returns the same instance the static block filled; every caller shares it.
		return typeDesc;
	}

	/**
	 * Get Serializer
	 */
	public static Serializer getSerializer(String mechType, Class _javaType, QName _xmlType) {
		// Each call builds a new serializer bound to the requested Java and XML types and the
		// shared metadata.
		return new XPlainField_Ser(_javaType, _xmlType, typeDesc);
	};

	/**
	 * Get Deserializer
	 */
	public static Deserializer getDeserializer(String mechType, Class _javaType, QName _xmlType) {
		// Likewise a new deserializer per call, over the same shared metadata.
		return new XPlainField_Deser(_javaType, _xmlType, typeDesc);
	};

}
