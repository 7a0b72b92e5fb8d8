/*
 * Describes how an XPlainVerifyStatusItem maps to XML and hands out its serializer and
 * deserializer. A static initializer fills one TypeDesc when the class loads, adding one
 * ElementDesc per bean property with its element name in urn:Ivory and its XML Schema type. The
 * same TypeDesc instance goes to every serializer and deserializer created here, so writing and
 * reading share one description.
 */
package Ivory;

import com.ibm.ws.webservices.engine.description.ElementDesc;
import com.ibm.ws.webservices.engine.description.TypeDesc;
import com.ibm.ws.webservices.engine.encoding.Deserializer;
import com.ibm.ws.webservices.engine.encoding.Serializer;
import com.ibm.ws.webservices.engine.utils.QNameTable;

public class XPlainVerifyStatusItem_Helper {
    // Type metadata
    private static TypeDesc typeDesc =
        new TypeDesc(XPlainVerifyStatusItem.class);

    static {
    	// Description of the name of the map this information is about
        ElementDesc elemField = new ElementDesc();
        // Each field name must match a bean property of XPlainVerifyStatusItem so that the element
        // can be tied to that property's getter and setter.
        elemField.setFieldName("mapName");
        elemField.setXmlName(QNameTable.createQName("urn:Ivory", "mapName"));
        elemField.setXmlType(QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "string"));
        // Only the map name is marked optional (minOccurs 0), since it is the one reference-typed
        // property that can be null; the other fields are primitives.
        elemField.setMinOccursIs0(true);
        typeDesc.addFieldDesc(elemField);
        // Description of the screen size status
        elemField = new ElementDesc();
        // Fields are described in the same order XPlainVerifyStatusItem_Ser writes them; keep both
        // lists in step when adding a property.
        elemField.setFieldName("screenSizeStatus");
        elemField.setXmlName(QNameTable.createQName("urn:Ivory", "screenSizeStatus"));
        elemField.setXmlType(QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "int"));
        typeDesc.addFieldDesc(elemField);
        // The attribute number status
        elemField = new ElementDesc();
        elemField.setFieldName("attributeNumberStatus");
        elemField.setXmlName(QNameTable.createQName("urn:Ivory", "attributeNumberStatus"));
        elemField.setXmlType(QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "int"));
        typeDesc.addFieldDesc(elemField);
        // The attribute offsets status
        elemField = new ElementDesc();
        elemField.setFieldName("attributeOffsetsStatus");
        elemField.setXmlName(QNameTable.createQName("urn:Ivory", "attributeOffsetsStatus"));
        elemField.setXmlType(QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "int"));
        typeDesc.addFieldDesc(elemField)
        ;
        // The status of the text items sent
        elemField = new ElementDesc();
        elemField.setFieldName("textItemsStatus");
        elemField.setXmlName(QNameTable.createQName("urn:Ivory", "textItemsStatus"));
        elemField.setXmlType(QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "int"));
        typeDesc.addFieldDesc(elemField);
        // Send number status
        elemField = new ElementDesc();
        elemField.setFieldName("sendNumberStatus");
        elemField.setXmlName(QNameTable.createQName("urn:Ivory", "sendNumberStatus"));
        elemField.setXmlType(QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "int"));
        typeDesc.addFieldDesc(elemField);
        // Instance Validity....
        elemField = new ElementDesc();
        elemField.setFieldName("instanceValid");
        elemField.setXmlName(QNameTable.createQName("urn:Ivory", "instanceValid"));
        // The validity flag is the only boolean field and uses xsd:boolean; every status before it
        // uses xsd:int.
        elemField.setXmlType(QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "boolean"));
        typeDesc.addFieldDesc(elemField);
    };

    /**
     * Return type metadata object
     */
    public static TypeDesc getTypeDesc() {
        // Returns the shared instance, not a copy, so a caller that changes it changes the
        // description used by every serializer and deserializer built here.
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static Serializer getSerializer(
           String mechType,
           Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // mechType is ignored; each call builds a new serializer from the caller's Java and XML
        // types and the shared TypeDesc.
        return 
          new XPlainVerifyStatusItem_Ser(
            _javaType, _xmlType, typeDesc);
    };

    /**
     * Get Custom Deserializer
     */
    public static Deserializer getDeserializer(
           String mechType,
           Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // As for the serializer: mechType is ignored and a new deserializer is built on each call
        // over the shared TypeDesc.
        return 
          new XPlainVerifyStatusItem_Deser(
            _javaType, _xmlType, typeDesc);
    };

}
