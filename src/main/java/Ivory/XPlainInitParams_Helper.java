/*
 * Builds the field metadata that maps all nine XPlainInitParams properties to elements in the
 * urn:Ivory namespace, once when the class loads. It shares that one description with every
 * serializer and deserializer it creates. The static block registers fields in the same order
 * XPlainInitParams_Ser writes them: host, port, secured, model, codePage, timeoutMins, luName,
 * unbindClear, instanceValid. Only the three string fields are marked optional; the int and
 * boolean fields, which as primitives always hold a value, are required.
 */
package Ivory;

import com.ibm.ws.webservices.engine.description.ElementDesc;
import com.ibm.ws.webservices.engine.description.FieldDesc;
import com.ibm.ws.webservices.engine.description.TypeDesc;
import com.ibm.ws.webservices.engine.encoding.Deserializer;
import com.ibm.ws.webservices.engine.encoding.Serializer;
import com.ibm.ws.webservices.engine.utils.QNameTable;

import javax.xml.namespace.QName;

public class XPlainInitParams_Helper
{
	// Type metadata
	private static TypeDesc typeDesc = new TypeDesc (XPlainInitParams.class);

	static {
		// One local is reused for every field, and each block assigns a new ElementDesc before
		// configuring it.
		FieldDesc field;

		// Strings map to xsd:string and are marked minOccurs 0, so a missing host element is
		// allowed.
		field = new ElementDesc();
		field.setFieldName("host");
		field.setXmlName(QNameTable.createQName("urn:Ivory", "host"));
		field.setXmlType(QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "string"));
		field.setMinOccursIs0(true);
		typeDesc.addFieldDesc(field);

		field = new ElementDesc();
		// Primitive ints map to xsd:int with no minOccurs setting, so the element is expected.
		field.setFieldName("port");
		field.setXmlName(QNameTable.createQName("urn:Ivory", "port"));
		field.setXmlType(QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "int"));
		typeDesc.addFieldDesc(field);

		field = new ElementDesc();
		field.setFieldName("secured");
		field.setXmlName(QNameTable.createQName("urn:Ivory", "secured"));
		field.setXmlType(QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "boolean"));
		typeDesc.addFieldDesc(field);

		field = new ElementDesc();
		field.setFieldName("model");
		field.setXmlName(QNameTable.createQName("urn:Ivory", "model"));
		field.setXmlType(QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "string"));
		field.setMinOccursIs0(true);
		typeDesc.addFieldDesc(field);

		field = new ElementDesc();
		field.setFieldName("codePage");
		field.setXmlName(QNameTable.createQName("urn:Ivory", "codePage"));
		field.setXmlType(QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "int"));
		typeDesc.addFieldDesc(field);

		field = new ElementDesc();
		field.setFieldName("timeoutMins");
		field.setXmlName(QNameTable.createQName("urn:Ivory", "timeoutMins"));
		field.setXmlType(QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "int"));
		typeDesc.addFieldDesc(field);

		field = new ElementDesc();
		// luName follows the same optional-string pattern as host and model.
		field.setFieldName("luName");
		field.setXmlName(QNameTable.createQName("urn:Ivory", "luName"));
		field.setXmlType(QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "string"));
		field.setMinOccursIs0(true);
		typeDesc.addFieldDesc(field);

		field = new ElementDesc();
		field.setFieldName("unbindClear");
		field.setXmlName(QNameTable.createQName("urn:Ivory", "unbindClear"));
		field.setXmlType(QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "boolean"));
		typeDesc.addFieldDesc(field);

		field = new ElementDesc();
		field.setFieldName("instanceValid");
		field.setXmlName(QNameTable.createQName("urn:Ivory", "instanceValid"));
		field.setXmlType(QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "boolean"));
		typeDesc.addFieldDesc(field);

	};


	/**
	 * Return type metadata object
	 */
	public static TypeDesc getTypeDesc() {
		// Returns the instance filled by the static block, which has always run before any static
		// method of this class executes.
		return typeDesc;
	}

	/**
	 * Get Serializer
	 */
	public static Serializer getSerializer(String mechType, Class _javaType, QName _xmlType) {
		// Builds a new serializer per call, bound to the caller's Java and XML types and the
		// shared metadata.
		return new XPlainInitParams_Ser(_javaType, _xmlType, typeDesc);
	};

	/**
	 * Get Deserializer
	 */
	public static Deserializer getDeserializer(String mechType, Class _javaType, QName _xmlType) {
		// Likewise builds a new deserializer per call over the same shared metadata.
		return new XPlainInitParams_Deser(_javaType, _xmlType, typeDesc);
	};

}
