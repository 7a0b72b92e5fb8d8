/*
 * Writes one XPlainVerifyStatusItem as an XML element whose children are the map name, the five
 * int status codes and the validity flag, in that order. serialize opens the element with the
 * attributes from addAttributes, adds the children through addElements and closes it. The element
 * names come from the static QName constants, whose local names match the field descriptions in
 * XPlainVerifyStatusItem_Helper, so the output lines up with the description the paired
 * deserializer is given.
 */
package Ivory;

import com.ibm.ws.webservices.engine.description.TypeDesc;
import com.ibm.ws.webservices.engine.encoding.SerializationContext;
import com.ibm.ws.webservices.engine.encoding.ser.BeanSerializer;
import com.ibm.ws.webservices.engine.utils.QNameTable;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;

/**
 * Serializer for the status of a single verified item
 */
public class XPlainVerifyStatusItem_Ser extends BeanSerializer {
    public XPlainVerifyStatusItem_Ser(Class javaType, QName qname, TypeDesc type) {
	    super(javaType, qname, type);

    }
    
    public void serialize(QName name, 
        Attributes attributes, Object object, SerializationContext context)
        throws IOException {
        // startElement has to come before addElements and endElement after it, or the children
        // would land outside this element.
        context.startElement(name, addAttributes(attributes, object, context));
        addElements(object, context);
        context.endElement();
    }

    protected Attributes addAttributes(Attributes attributes, Object object, SerializationContext context)
        throws IOException 
    {
        // The incoming attributes are passed through; no property is written as an attribute.
        return attributes;
    }

    protected void addElements(Object object, SerializationContext context)
        throws IOException 
    {
        // The cast throws ClassCastException for any other object.
        XPlainVerifyStatusItem bean = (XPlainVerifyStatusItem)object;
        // Name of the map 
        QName qname = QNAME_MAP_NAME;
        java.lang.String value = bean.getMapName();
        // A non-null name, when the context reports it should not send xsi:type, is written as
        // plain text; a null name, or a context that does send xsi:type, goes through the typed
        // serialize call with xsd:string.
        if (value != null && !context.shouldSendXSIType())
        {
            context.simpleElement(qname, null, value.toString());
        } else {
            context.serialize(qname, null, value,
                              XSD_STRING,
                              false,null);
        }
        // Its screen size status
        qname = QNAME_SCREEN_SIZE_STATUS;
        // Each int status is boxed into an Integer because context.serialize takes an Object, and
        // is passed with type xsd:int.
        context.serialize(qname, null, new Integer(bean.getScreenSizeStatus()),
                          XSD_INT,
                          true, null);
        // The attribute number status
        qname = QNAME_ATTRIBUTE_NUMBER_STATUS;
        context.serialize(qname, null, new Integer(bean.getAttributeNumberStatus()),
                          XSD_INT,
                          true, null);
        // The offsets status
        qname = QNAME_ATTRIBUTE_OFFSETS_STATUS;
        context.serialize(qname, null, new Integer(bean.getAttributeOffsetsStatus()),
                          XSD_INT,
                          true, null);
        // The text items status
        qname = QNAME_TEXT_ITEMS_STATUS;
        context.serialize(qname, null, new Integer(bean.getTextItemsStatus()),
                          XSD_INT,
                          true, null);
        // The send number status
        qname = QNAME_SEND_NUMBER_STATUS;
        context.serialize(qname, null, new Integer(bean.getSendNumberStatus()),
                          XSD_INT,
                          true, null);
        // Is this instance still valid
        qname = QNAME_INSTANCE_VALID;
        // The validity flag comes last; the order of these calls is the element order in the XML.
        context.serialize(qname, null, new Boolean(bean.isInstanceValid()),
                          XSD_BOOLEAN,
                          true, null);
    }
    
    // Static variables
    // Dealing with the instance variables
    public final static QName QNAME_SCREEN_SIZE_STATUS = QNameTable.createQName("urn:Ivory", "screenSizeStatus");
    /**
     * Each constant's local name equals a field name in the helper's TypeDesc; renaming one here
     * alone would make the written element names differ from the described ones.
     */
    public final static QName QNAME_INSTANCE_VALID = QNameTable.createQName("urn:Ivory", "instanceValid");
    public final static QName QNAME_ATTRIBUTE_NUMBER_STATUS = QNameTable.createQName("urn:Ivory", "attributeNumberStatus");
    public final static QName QNAME_ATTRIBUTE_OFFSETS_STATUS = QNameTable.createQName("urn:Ivory", "attributeOffsetsStatus");
    public final static QName QNAME_MAP_NAME = QNameTable.createQName("urn:Ivory", "mapName");
    public final static QName QNAME_TEXT_ITEMS_STATUS = QNameTable.createQName("urn:Ivory", "textItemsStatus");
    public final static QName QNAME_SEND_NUMBER_STATUS = QNameTable.createQName("urn:Ivory", "sendNumberStatus");
    // Types from other namespaces
    public final static QName XSD_BOOLEAN = QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "boolean");
    public final static QName XSD_INT = QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "int");
    public final static QName XSD_STRING = QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "string");

}
