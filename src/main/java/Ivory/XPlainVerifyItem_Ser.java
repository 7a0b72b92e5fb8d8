/*
 * Writes one XPlainVerifyItem bean as an XML element in the urn:Ivory namespace, with seven child
 * elements in a fixed order. serialize opens the element with whatever addAttributes returns,
 * which is the incoming attributes unchanged. It then lets addElements write the children and
 * closes the element, so the order of calls inside addElements is the order of elements in the
 * XML. The static QName constants supply each child's element name and the XML Schema types passed
 * with it. Each of the three string properties takes a shorter path when it can, and the screen
 * size goes to the context as a nested value of type XPlainSize.
 */
package Ivory;

import com.ibm.ws.webservices.engine.description.TypeDesc;
import com.ibm.ws.webservices.engine.encoding.SerializationContext;
import com.ibm.ws.webservices.engine.encoding.ser.BeanSerializer;
import com.ibm.ws.webservices.engine.utils.QNameTable;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;

public class XPlainVerifyItem_Ser extends BeanSerializer {
	/**
	 * Serializer for the item to be sent for VERIFY consisting of
	 * the map name, the screen size, the number of attributes,
	 * the attribute offsets, the text items, the send number
	 * and whether the instance is still valid.
	 */
    public XPlainVerifyItem_Ser(Class javaType, QName qname, TypeDesc type) {
        super(javaType, qname, type);
    }

    public void serialize(QName name, 
        Attributes attributes, Object object, SerializationContext context)
        throws IOException {
        // addAttributes runs before startElement so its result becomes this element's attributes;
        // addElements has to sit between startElement and endElement, or the children would be
        // written outside this element.
        context.startElement(name, addAttributes(attributes, object, context));
        addElements(object, context);
        context.endElement();
    }

    protected Attributes addAttributes(Attributes attributes, Object object, SerializationContext context)
        throws IOException 
    {
        // Nothing is added: no bean property is written as an XML attribute.
        return attributes;
    }

    protected void addElements(Object object, SerializationContext context)
        throws IOException 
    {
        // The cast throws ClassCastException if any other object is passed in.
        XPlainVerifyItem bean = (XPlainVerifyItem)object;
        // Name of the map to be sent
        QName qname = QNAME_MAP_NAME;
        java.lang.String value = bean.getMapName();
        // A non-null string, when the context reports it should not send xsi:type, is written
        // straight out as a plain text element; a null value, or a context that does send
        // xsi:type, goes through the full serialize call with type xsd:string.
        if (value != null && !context.shouldSendXSIType())
        {
            context.simpleElement(qname, null, value.toString());
        } else {
            context.serialize(qname, null, value,
                              XSD_STRING,
                              false,null);
        }
        // Its screen size expressed in complex data type
        context.serialize(QNAME_SCREEN_SIZE, null, bean.getScreenSize(), 
                          QNAME_XPLAIN_SIZE,
                          false, null);
        // The attribute number
        qname = QNAME_ATTRIBUTE_NUMBER;
        // The int is boxed into an Integer because context.serialize takes an Object; the send
        // number and the validity flag below are boxed the same way.
        context.serialize(qname, null, new Integer(bean.getAttributeNumber()),
                          XSD_INT,
                          true, null);
        // The attribute offsets as a string
        qname = QNAME_ATTRIBUTE_OFFSETS_STRING;
        // Same two paths as the map name: non-null without xsi:type as plain text, otherwise the
        // typed call with xsd:string.
        value = bean.getAttributeOffsetsString();
        if (value != null && !context.shouldSendXSIType())
        {
            context.simpleElement(qname, null, value.toString());
        } else {
            context.serialize(qname, null, value,
                              XSD_STRING,
                              false,null);
        }
        // The text items as a string
        qname = QNAME_TEXT_ITEMS_STRING;
        value = bean.getTextItemsString();
        if (value != null && !context.shouldSendXSIType())
        {
            context.simpleElement(qname, null, value.toString());
        } else {
            context.serialize(qname, null, value,
                              XSD_STRING,
                              false,null);
        }
        // The send number
        qname = QNAME_SEND_NUMBER;
        context.serialize(qname, null, new Integer(bean.getSendNumber()),
                          XSD_INT,
                          true, null);
        // Is this instance still valid
        qname = QNAME_INSTANCE_VALID;
        // The validity flag is written last, closing the fixed element order.
        context.serialize(qname, null, new Boolean(bean.isInstanceValid()),
                          XSD_BOOLEAN,
                          true, null);
    }
    
    // Static variables
    // Dealing with the instance variables
    public final static QName QNAME_SEND_NUMBER = QNameTable.createQName("urn:Ivory", "sendNumber");
    public final static QName QNAME_INSTANCE_VALID = QNameTable.createQName("urn:Ivory", "instanceValid");
    public final static QName QNAME_ATTRIBUTE_NUMBER = QNameTable.createQName("urn:Ivory", "attributeNumber");
    public final static QName QNAME_SCREEN_SIZE = QNameTable.createQName("urn:Ivory", "screenSize");
    public final static QName QNAME_ATTRIBUTE_OFFSETS_STRING = QNameTable.createQName("urn:Ivory", "attributeOffsetsString");
    public final static QName QNAME_MAP_NAME = QNameTable.createQName("urn:Ivory", "mapName");
    /**
     * This constant is a type name, not an element name: it is the XML type handed over with the
     * screen size value.
     */
    public final static QName QNAME_XPLAIN_SIZE = QNameTable.createQName("urn:Ivory", "XPlainSize");
    public final static QName QNAME_TEXT_ITEMS_STRING = QNameTable.createQName("urn:Ivory", "textItemsString");
    // Types from other namespaces
    public final static QName XSD_BOOLEAN = QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "boolean");
    /**
     * These XML Schema names are passed as the type argument to context.serialize, never as
     * element names.
     */
    public final static QName XSD_INT = QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "int");
    public final static QName XSD_STRING = QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "string");
}
