/*
 * Builds the type description for XPlainSize once, at class load, mapping width and height to
 * urn:Ivory elements typed as schema int. It passes that description to each serializer and
 * deserializer it creates. Static initializers run in textual order, so typeDesc exists before the
 * static block fills it. The entries are added width first, then height, matching the order
 * XPlainSize_Ser writes them.
 */
package Ivory;

public class XPlainSize_Helper
{
    // Type desc
    private static com.ibm.ws.webservices.engine.description.TypeDesc typeDesc = new com.ibm.ws.webservices.engine.description.TypeDesc(XPlainSize.class);

    static {
        com.ibm.ws.webservices.engine.description.FieldDesc field;
        
        //  width
        //  element field
        field = new com.ibm.ws.webservices.engine.description.ElementDesc();                        
        // Neither entry calls setMinOccursIs0, unlike the reference fields in XPlainScreen_Helper,
        // since a primitive int can never be null.
        field.setFieldName("width");
        field.setXmlName(com.ibm.ws.webservices.engine.utils.QNameTable.createQName("urn:Ivory", "width"));
        field.setXmlType(com.ibm.ws.webservices.engine.utils.QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "int"));
        typeDesc.addFieldDesc(field);
        
        //  height
        //  element field
        field = new com.ibm.ws.webservices.engine.description.ElementDesc();                        
        field.setFieldName("height");
        field.setXmlName(com.ibm.ws.webservices.engine.utils.QNameTable.createQName("urn:Ivory", "height"));
        field.setXmlType(com.ibm.ws.webservices.engine.utils.QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "int"));
        typeDesc.addFieldDesc(field);
        
    }

    /**
     * getTypeDesc
     *
     * @return com.ibm.ws.webservices.engine.description.TypeDesc Service description for this type
     */

    public static com.ibm.ws.webservices.engine.description.TypeDesc getTypeDesc() {
        // Returns the one shared instance, so any change made to it is seen by serializers and
        // deserializers built from it.
        return typeDesc;
    }

    /**
     * getSerializer
     *
     * @return com.ibm.ws.webservices.engine.encoding.Serializer Service serializer for this type
     */

    public static com.ibm.ws.webservices.engine.encoding.Serializer getSerializer(java.lang.String mechType, java.lang.Class _javaType, javax.xml.namespace.QName _xmlType) {
        // mechType is not used; a new XPlainSize_Ser sharing typeDesc is made on each call.
        return new XPlainSize_Ser(_javaType, _xmlType, typeDesc);
    }

    /**
     * getDeserializer
     *
     * @return com.ibm.ws.webservices.engine.encoding.Deserializer Service deserializer for this type
     */

    public static com.ibm.ws.webservices.engine.encoding.Deserializer getDeserializer(java.lang.String mechType, java.lang.Class _javaType, javax.xml.namespace.QName _xmlType) {
        // mechType is not used; a new XPlainSize_Deser sharing typeDesc is made on each call.
        return new XPlainSize_Deser(_javaType, _xmlType, typeDesc);
    }
}
