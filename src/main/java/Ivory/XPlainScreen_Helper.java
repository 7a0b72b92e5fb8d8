/*
 * Builds a type description once, at class load, that tells the web-services engine how
 * XPlainScreen maps to XML in the urn:Ivory namespace. Every serializer and deserializer it
 * creates is handed that same description. Static initializers run in textual order, so typeDesc
 * exists before the static block adds field entries to it. The entries are added as size,
 * XPlainField, unformatted, instanceValid, the same order in which XPlainScreen_Ser writes the
 * elements.
 */
package Ivory;

public class XPlainScreen_Helper
{
    // Type desc
    private static com.ibm.ws.webservices.engine.description.TypeDesc typeDesc = new com.ibm.ws.webservices.engine.description.TypeDesc(XPlainScreen.class);

    static {
        // One variable is reused, but each block assigns a fresh ElementDesc before configuring
        // it, so no entry is shared.
        com.ibm.ws.webservices.engine.description.FieldDesc field;
        
        //  size
        //  element field
        field = new com.ibm.ws.webservices.engine.description.ElementDesc();                        
        field.setFieldName("size");
        field.setXmlName(com.ibm.ws.webservices.engine.utils.QNameTable.createQName("urn:Ivory", "size"));
        field.setXmlType(com.ibm.ws.webservices.engine.utils.QNameTable.createQName("urn:Ivory", "XPlainSize"));
        // size may be absent from the XML, matching a Java value that may be null; the two boolean
        // entries below are not marked this way.
        field.setMinOccursIs0(true);
        typeDesc.addFieldDesc(field);
        
        //  XPlainField
        //  element field
        field = new com.ibm.ws.webservices.engine.description.ElementDesc();                        
        // The name matches the property exposed by getXPlainField and setXPlainField rather than
        // the Java field named fields.
        field.setFieldName("XPlainField");
        field.setXmlName(com.ibm.ws.webservices.engine.utils.QNameTable.createQName("urn:Ivory", "XPlainField"));
        // The XML type reuses the same urn:Ivory local name as the element itself.
        field.setXmlType(com.ibm.ws.webservices.engine.utils.QNameTable.createQName("urn:Ivory", "XPlainField"));
        field.setMinOccursIs0(true);
        typeDesc.addFieldDesc(field);
        
        //  unformatted
        //  element field
        field = new com.ibm.ws.webservices.engine.description.ElementDesc();                        
        field.setFieldName("unformatted");
        field.setXmlName(com.ibm.ws.webservices.engine.utils.QNameTable.createQName("urn:Ivory", "unformatted"));
        // Schema boolean type from the XML Schema namespace, matching the primitive Java field.
        field.setXmlType(com.ibm.ws.webservices.engine.utils.QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "boolean"));
        typeDesc.addFieldDesc(field);
        
        //  instanceValid
        //  element field
        field = new com.ibm.ws.webservices.engine.description.ElementDesc();                        
        field.setFieldName("instanceValid");
        field.setXmlName(com.ibm.ws.webservices.engine.utils.QNameTable.createQName("urn:Ivory", "instanceValid"));
        field.setXmlType(com.ibm.ws.webservices.engine.utils.QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "boolean"));
        typeDesc.addFieldDesc(field);
        
    }

    /**
     * getTypeDesc
     *
     * @return com.ibm.ws.webservices.engine.description.TypeDesc Service description for this type
     */

    public static com.ibm.ws.webservices.engine.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }

    /**
     * getSerializer
     *
     * @return com.ibm.ws.webservices.engine.encoding.Serializer Service serializer for this type
     */

    public static com.ibm.ws.webservices.engine.encoding.Serializer getSerializer(java.lang.String mechType, java.lang.Class _javaType, javax.xml.namespace.QName _xmlType) {
        // mechType is not used; every call builds a new serializer around the one shared typeDesc.
        return new XPlainScreen_Ser(_javaType, _xmlType, typeDesc);
    }

    /**
     * getDeserializer
     *
     * @return com.ibm.ws.webservices.engine.encoding.Deserializer Service deserializer for this type
     */

    public static com.ibm.ws.webservices.engine.encoding.Deserializer getDeserializer(java.lang.String mechType, java.lang.Class _javaType, javax.xml.namespace.QName _xmlType) {
        // mechType is not used; every call builds a new deserializer around the one shared
        // typeDesc.
        return new XPlainScreen_Deser(_javaType, _xmlType, typeDesc);
    }
}
