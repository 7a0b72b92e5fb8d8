package Ivory;

/**
  * XPlainSize_Ser is the serializer class for XPlainSize
  */

public class XPlainSize_Ser extends com.ibm.ws.webservices.engine.encoding.ser.BeanSerializer {

    // QNames for field names and types
    public static final javax.xml.namespace.QName intType = 
        com.ibm.ws.webservices.engine.utils.QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "int");
    /**
     * Element name for width. It must match the Helper's XML name so round trips agree.
     */
    public static final javax.xml.namespace.QName widthName = 
        com.ibm.ws.webservices.engine.utils.QNameTable.createQName("urn:Ivory", "width");
    public static final javax.xml.namespace.QName heightName = 
        com.ibm.ws.webservices.engine.utils.QNameTable.createQName("urn:Ivory", "height");

    public XPlainSize_Ser (java.lang.Class _javaType, javax.xml.namespace.QName _xmlType,  com.ibm.ws.webservices.engine.description.TypeDesc typeDesc) {
        super(_javaType, _xmlType, typeDesc);
    }


    /**
     * Writes the start element, then children, then the end element, in that order.
     */
    public void serialize(javax.xml.namespace.QName name, org.xml.sax.Attributes attributes, 
                          java.lang.Object value, com.ibm.ws.webservices.engine.encoding.SerializationContext context)
    throws java.io.IOException {
        context.startElement(name, addAttributes(attributes, value, context));
        addElements(value, context);
        context.endElement();
    }

    // Add attributes of this bean
    protected org.xml.sax.Attributes addAttributes(org.xml.sax.Attributes attributes, java.lang.Object value, 
                                          com.ibm.ws.webservices.engine.encoding.SerializationContext context) 
    throws java.io.IOException {
        // No attributes are added. The incoming set is returned unchanged.
        org.xml.sax.Attributes _attributes = attributes;
        return _attributes;
    }

    // Add elements of this bean
    protected void addElements(java.lang.Object value, com.ibm.ws.webservices.engine.encoding.SerializationContext context)
    throws java.io.IOException {
        // Output the fields
        XPlainSize bean = (XPlainSize) value;
   
        // Write the field value
        context.serialize(widthName, null, 
            new java.lang.Integer(bean.getWidth()), 
                        intType, 
                        true, null);  // Field name:  width Field Type: int Local part: width 
        // Write the field value
        context.serialize(heightName, null, 
            new java.lang.Integer(bean.getHeight()), 
                        intType, 
                        true, null);  // Field name:  height Field Type: int Local part: height 

    }



}
