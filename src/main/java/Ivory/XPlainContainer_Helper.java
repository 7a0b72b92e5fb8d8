/*
 * Builds the field metadata once per class load, mapping each container property to an XML element
 * in the urn:Ivory namespace with its XML Schema or urn:Ivory type. Both factory methods hand this
 * same metadata object to a new serializer or deserializer. Any field added to the container
 * therefore needs a descriptor here, kept consistent with the serializer, which writes the
 * elements in the same order.
 */
package Ivory;

import com.ibm.ws.webservices.engine.description.ElementDesc;
import com.ibm.ws.webservices.engine.description.FieldDesc;
import com.ibm.ws.webservices.engine.description.TypeDesc;
import com.ibm.ws.webservices.engine.encoding.Deserializer;
import com.ibm.ws.webservices.engine.encoding.Serializer;
import com.ibm.ws.webservices.engine.utils.QNameTable;

import javax.xml.namespace.QName;

public class XPlainContainer_Helper {
    // Type metadata
    private static TypeDesc typeDesc =
        new TypeDesc(XPlainContainer.class);

    static {
        // Each block creates an element descriptor, sets the bean property name, the element name
        // and the schema type, then registers it. Registration follows the order in which the
        // serializer writes the fields.
        FieldDesc field;
        
        field = new ElementDesc();
        field.setFieldName("syncID");
        field.setXmlName(QNameTable.createQName("urn:Ivory", "syncID"));
        field.setXmlType(QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "string"));
        // String and nested-object elements are marked minOccurs 0, so the schema allows them to
        // be absent from a message.
        field.setMinOccursIs0(true);
        typeDesc.addFieldDesc(field);
                
        field = new ElementDesc();
        field.setFieldName("requestURI");
        field.setXmlName(QNameTable.createQName("urn:Ivory", "requestURI"));
        field.setXmlType(QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "string"));
        field.setMinOccursIs0(true);
        typeDesc.addFieldDesc(field);
        
        field = new ElementDesc();
        field.setFieldName("clientID");
        field.setXmlName(QNameTable.createQName("urn:Ivory", "clientID"));
        field.setXmlType(QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "string"));
        field.setMinOccursIs0(true);
        typeDesc.addFieldDesc(field);
        
        // The boolean elements have no minOccurs 0 setting, since their primitive properties
        // always have a value to send.
        field = new ElementDesc();
        field.setFieldName("connected");
        field.setXmlName(QNameTable.createQName("urn:Ivory", "connected"));
        field.setXmlType(QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "boolean"));
        typeDesc.addFieldDesc(field);

        // Nested objects use urn:Ivory type names rather than XML Schema types; these names match
        // the type QNames the serializer passes for the same fields.
        field = new ElementDesc();
        field.setFieldName("initParams");
        field.setXmlName(QNameTable.createQName("urn:Ivory", "initParams"));
        field.setXmlType(QNameTable.createQName("urn:Ivory", "XPlainInitParams"));
        field.setMinOccursIs0(true);
        typeDesc.addFieldDesc(field);
                
        field = new ElementDesc();
        field.setFieldName("verifyParams");
        field.setXmlName(QNameTable.createQName("urn:Ivory", "verifyParams"));
        field.setXmlType(QNameTable.createQName("urn:Ivory", "XPlainVerify"));
        field.setMinOccursIs0(true);
        typeDesc.addFieldDesc(field);
        
        field = new ElementDesc();
        field.setFieldName("verifyStatus");
        field.setXmlName(QNameTable.createQName("urn:Ivory", "verifyStatus"));
        field.setXmlType(QNameTable.createQName("urn:Ivory", "XPlainVerifyStatus"));
        field.setMinOccursIs0(true);
        typeDesc.addFieldDesc(field);
        
		field = new ElementDesc();
		field.setFieldName("screen");
		field.setXmlName(QNameTable.createQName("urn:Ivory", "screen"));
		field.setXmlType(QNameTable.createQName("urn:Ivory", "XPlainScreen"));
		field.setMinOccursIs0(true);
		typeDesc.addFieldDesc(field);
		
		field = new ElementDesc();
		field.setFieldName("cursorPosition");
		field.setXmlName(QNameTable.createQName("urn:Ivory", "cursorPosition"));
		field.setXmlType(QNameTable.createQName("urn:Ivory", "XPlainPosition"));
		field.setMinOccursIs0(true);
		typeDesc.addFieldDesc(field);
		
		field = new ElementDesc();
		field.setFieldName("aidKey");
		field.setXmlName(QNameTable.createQName("urn:Ivory", "aidKey"));
		field.setXmlType(QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "string"));
		field.setMinOccursIs0(true);
		typeDesc.addFieldDesc(field);
		
		field = new ElementDesc();
		field.setFieldName("traceData");
		field.setXmlName(QNameTable.createQName("urn:Ivory", "traceData"));
		field.setXmlType(QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "string"));
		field.setMinOccursIs0(true);
		typeDesc.addFieldDesc(field);
		
		// The last of twelve descriptors, one for each of the container's twelve properties.
		field = new ElementDesc();
		field.setFieldName("traceEnabled");
		field.setXmlName(QNameTable.createQName("urn:Ivory", "traceEnabled"));
		field.setXmlType(QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "boolean"));
		typeDesc.addFieldDesc(field);
    };

    /**
     * Return type metadata object
     */
    public static TypeDesc getTypeDesc() {
        // Returns the shared instance itself, so a change made through it affects every serializer
        // and deserializer that holds it.
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static Serializer getSerializer(
           String mechType, 
           Class _javaType,  
           QName _xmlType) {
        // mechType is not used; each call builds a new serializer around the shared metadata.
        return 
          new XPlainContainer_Ser(
            _javaType, _xmlType, typeDesc);
    }

    /**
     * Get Custom Deserializer
     */
    public static Deserializer getDeserializer(
           String mechType, 
           Class _javaType,  
           QName _xmlType) {
        // Mirrors getSerializer, ignoring mechType and reusing the same metadata.
        return 
          new XPlainContainer_Deser(
            _javaType, _xmlType, typeDesc);
    }
}
