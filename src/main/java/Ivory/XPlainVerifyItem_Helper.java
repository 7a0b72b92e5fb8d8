/*
 * Builds, once at class load, the type description that maps each of XPlainVerifyItem's seven
 * properties to an element in the urn:Ivory namespace. It hands out that description directly or
 * wrapped in a new serializer or deserializer. Static initializers run in textual order, so
 * typeDesc exists before the static block adds entries. The String and XPlainSize properties are
 * marked as allowed to be absent, while the int and boolean ones are not.
 */
package Ivory;

public class XPlainVerifyItem_Helper
{
    // Type desc
    private static com.ibm.ws.webservices.engine.description.TypeDesc typeDesc = new com.ibm.ws.webservices.engine.description.TypeDesc(XPlainVerifyItem.class);

    static {
        // One variable is reused, and each block assigns a fresh ElementDesc before configuring
        // it, so the seven entries stay separate.
        com.ibm.ws.webservices.engine.description.FieldDesc field;
        
        //  mapName
        //  Element field
        field = new com.ibm.ws.webservices.engine.description.ElementDesc();                        
        field.setFieldName("mapName");
        field.setXmlName(com.ibm.ws.webservices.engine.utils.QNameTable.createQName("urn:Ivory", "mapName"));
        // Schema string type from the XML Schema namespace, matching the Java String property.
        field.setXmlType(com.ibm.ws.webservices.engine.utils.QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "string"));
        // mapName may be absent from the XML, in line with a Java value that may be null.
        field.setMinOccursIs0(true);
        typeDesc.addFieldDesc(field);
        
        //  screenSize
        //  Element field
        field = new com.ibm.ws.webservices.engine.description.ElementDesc();                        
        field.setFieldName("screenSize");
        field.setXmlName(com.ibm.ws.webservices.engine.utils.QNameTable.createQName("urn:Ivory", "screenSize"));
        // screenSize uses the urn:Ivory XPlainSize type, which XPlainSize_Helper describes with
        // width and height.
        field.setXmlType(com.ibm.ws.webservices.engine.utils.QNameTable.createQName("urn:Ivory", "XPlainSize"));
        field.setMinOccursIs0(true);
        typeDesc.addFieldDesc(field);
        
        //  attributeNumber
        //  Element field
        field = new com.ibm.ws.webservices.engine.description.ElementDesc();                        
        field.setFieldName("attributeNumber");
        field.setXmlName(com.ibm.ws.webservices.engine.utils.QNameTable.createQName("urn:Ivory", "attributeNumber"));
        // attributeNumber is a schema int and is not marked optional, as its Java type is a
        // primitive that cannot be null.
        field.setXmlType(com.ibm.ws.webservices.engine.utils.QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "int"));
        typeDesc.addFieldDesc(field);
        
        //  attributeOffsetsString
        //  Element field
        field = new com.ibm.ws.webservices.engine.description.ElementDesc();                        
        field.setFieldName("attributeOffsetsString");
        field.setXmlName(com.ibm.ws.webservices.engine.utils.QNameTable.createQName("urn:Ivory", "attributeOffsetsString"));
        field.setXmlType(com.ibm.ws.webservices.engine.utils.QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "string"));
        // attributeOffsetsString is optional like the other String properties.
        field.setMinOccursIs0(true);
        typeDesc.addFieldDesc(field);
        
        //  textItemsString
        //  Element field
        field = new com.ibm.ws.webservices.engine.description.ElementDesc();                        
        field.setFieldName("textItemsString");
        field.setXmlName(com.ibm.ws.webservices.engine.utils.QNameTable.createQName("urn:Ivory", "textItemsString"));
        field.setXmlType(com.ibm.ws.webservices.engine.utils.QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "string"));
        field.setMinOccursIs0(true);
        typeDesc.addFieldDesc(field);
        
        //  sendNumber
        //  Element field
        field = new com.ibm.ws.webservices.engine.description.ElementDesc();                        
        field.setFieldName("sendNumber");
        field.setXmlName(com.ibm.ws.webservices.engine.utils.QNameTable.createQName("urn:Ivory", "sendNumber"));
        // sendNumber, like attributeNumber, is a required schema int.
        field.setXmlType(com.ibm.ws.webservices.engine.utils.QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "int"));
        typeDesc.addFieldDesc(field);
        
        //  instanceValid
        //  Element field
        field = new com.ibm.ws.webservices.engine.description.ElementDesc();                        
        field.setFieldName("instanceValid");
        field.setXmlName(com.ibm.ws.webservices.engine.utils.QNameTable.createQName("urn:Ivory", "instanceValid"));
        // instanceValid maps to a schema boolean and is not marked optional.
        field.setXmlType(com.ibm.ws.webservices.engine.utils.QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "boolean"));
        typeDesc.addFieldDesc(field);
        
    }

    /**
     * getTypeDesc
     *
     * @return com.ibm.ws.webservices.engine.description.TypeDesc Service description for this type
     */

    public static com.ibm.ws.webservices.engine.description.TypeDesc getTypeDesc() {
        // Returns the single shared instance, so a change made to it is seen by every serializer
        // and deserializer built from it.
        return typeDesc;
    }

    /**
     * getSerializer
     *
     * @return com.ibm.ws.webservices.engine.encoding.Serializer Service serializer for this type
     */

    public static com.ibm.ws.webservices.engine.encoding.Serializer getSerializer(java.lang.String mechType, java.lang.Class _javaType, javax.xml.namespace.QName _xmlType) {
        // mechType is not used; every call builds a new XPlainVerifyItem_Ser around the shared
        // typeDesc.
        return new XPlainVerifyItem_Ser(_javaType, _xmlType, typeDesc);
    }

    /**
     * getDeserializer
     *
     * @return com.ibm.ws.webservices.engine.encoding.Deserializer Service deserializer for this type
     */

    public static com.ibm.ws.webservices.engine.encoding.Deserializer getDeserializer(java.lang.String mechType, java.lang.Class _javaType, javax.xml.namespace.QName _xmlType) {
        // mechType is not used; every call builds a new XPlainVerifyItem_Deser around the shared
        // typeDesc.
        return new XPlainVerifyItem_Deser(_javaType, _xmlType, typeDesc);
    }
}
