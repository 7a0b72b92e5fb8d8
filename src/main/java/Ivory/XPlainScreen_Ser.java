package Ivory;

/**
  * XPlainScreen_Ser is the serializer class for XPlainScreen
  */

public class XPlainScreen_Ser extends com.ibm.ws.webservices.engine.encoding.ser.BeanSerializer {

    // QNames for field names and types
    public static final javax.xml.namespace.QName instanceValidName = 
        com.ibm.ws.webservices.engine.utils.QNameTable.createQName("urn:Ivory", "instanceValid");
    /**
     * Used both as the element name and as the declared type of each array item.
     */
    public static final javax.xml.namespace.QName XPlainFieldName = 
        com.ibm.ws.webservices.engine.utils.QNameTable.createQName("urn:Ivory", "XPlainField");
    public static final javax.xml.namespace.QName booleanType = 
        com.ibm.ws.webservices.engine.utils.QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "boolean");
    public static final javax.xml.namespace.QName XPlainSizeType = 
        com.ibm.ws.webservices.engine.utils.QNameTable.createQName("urn:Ivory", "XPlainSize");
    public static final javax.xml.namespace.QName sizeName = 
        com.ibm.ws.webservices.engine.utils.QNameTable.createQName("urn:Ivory", "size");
    public static final javax.xml.namespace.QName unformattedName = 
        com.ibm.ws.webservices.engine.utils.QNameTable.createQName("urn:Ivory", "unformatted");

    public XPlainScreen_Ser (java.lang.Class _javaType, javax.xml.namespace.QName _xmlType,  com.ibm.ws.webservices.engine.description.TypeDesc typeDesc) {
        super(_javaType, _xmlType, typeDesc);
    }


    /**
     * Writes the start tag, then the child elements, then the end tag. The order is required for
     * well-formed XML.
     */
    public void serialize(javax.xml.namespace.QName name, org.xml.sax.Attributes attributes, 
                          java.lang.Object value, com.ibm.ws.webservices.engine.encoding.SerializationContext context)
    throws java.io.IOException {
        // No attributes of its own are added, so the caller's attributes pass straight through.
        context.startElement(name, addAttributes(attributes, value, context));
        addElements(value, context);
        context.endElement();
    }

    // Add attributes of this bean
    protected org.xml.sax.Attributes addAttributes(org.xml.sax.Attributes attributes, java.lang.Object value, 
                                          com.ibm.ws.webservices.engine.encoding.SerializationContext context) 
    throws java.io.IOException {
        org.xml.sax.Attributes _attributes = attributes;
        return _attributes;
    }

    // Add elements of this bean
    protected void addElements(java.lang.Object value, com.ibm.ws.webservices.engine.encoding.SerializationContext context)
    throws java.io.IOException {
        // Output the fields
        XPlainScreen bean = (XPlainScreen) value;
   
        // Write the field value
        context.serialize(sizeName, null, 
            bean.getSize(), 
                        XPlainSizeType, 
                        false, null);  // Field name:  size Field Type: XPlainSize Local part: size 
        // Write the field value
        javax.xml.namespace.QName XPlainFieldQName = XPlainFieldName;
        // A null array writes nothing. Each item becomes a repeated sibling element, with no
        // wrapper element.
        XPlainField[] XPlainFieldValue = bean.getXPlainField();
        if  (XPlainFieldValue != null) {
            for (int XPlainFieldIndex = 0; XPlainFieldIndex < java.lang.reflect.Array.getLength(XPlainFieldValue); XPlainFieldIndex++) {
                // The item type argument is the shared XPlainField QName, which serves as both the
                // name and the type.
                context.serialize(XPlainFieldQName, null, 
                    java.lang.reflect.Array.get(XPlainFieldValue, XPlainFieldIndex), 
                                  XPlainFieldName, 
                                  true, null);  // Field name:  XPlainField Field Type: XPlainField Local part: XPlainField 
            }
        }

        // Write the field value
        context.serialize(unformattedName, null, 
            new java.lang.Boolean(bean.isUnformatted()), 
                        booleanType, 
                        true, null);  // Field name:  unformatted Field Type: boolean Local part: unformatted 
        // Write the field value
        context.serialize(instanceValidName, null, 
            new java.lang.Boolean(bean.isInstanceValid()), 
                        booleanType, 
                        true, null);  // Field name:  instanceValid Field Type: boolean Local part: instanceValid 

    }



}
