/*
 * Writes an XPlainVerifyStatus as an XML element holding the selected item index, one
 * XPlainVerifyStatusItem element per array entry, and the timeout flag. serialize places
 * addElements between startElement and endElement, and addAttributes adds no attributes. Each
 * array entry is handed back to the context together with the item's XML type, so it is written as
 * a nested element rather than by this class.
 */
package Ivory;

import com.ibm.ws.webservices.engine.description.TypeDesc;
import com.ibm.ws.webservices.engine.encoding.SerializationContext;
import com.ibm.ws.webservices.engine.encoding.ser.BeanSerializer;
import com.ibm.ws.webservices.engine.utils.QNameTable;

import java.io.IOException;
import java.lang.reflect.Array;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;

/**
 * Serializer for the verify status
 */
public class XPlainVerifyStatus_Ser extends BeanSerializer {
	/**
	 * The member variable to serialise is an array of XPlainVerifyStatusItem,
	 * each element being written as its own element.
	 */
    public XPlainVerifyStatus_Ser(Class javaType, QName qname, TypeDesc type) {
        super(javaType, qname, type);
        
    }

    
    public void serialize(QName name, 
        Attributes attributes, Object object, SerializationContext context)
        throws IOException {
        // The children must be written between startElement and endElement so they nest inside
        // this element.
        context.startElement(name, addAttributes(attributes, object, context));
        addElements(object, context);
        context.endElement();
    }

    protected Attributes addAttributes(Attributes attributes, Object object, SerializationContext context)
        throws IOException 
    {
        return attributes;
    }

    protected void addElements(Object object, SerializationContext context)
        throws IOException 
    {
        XPlainVerifyStatus bean = (XPlainVerifyStatus)object;
        //The index of the item this status is for
        QName qname = QNAME_SELECTED_ITEM_INDEX;
        context.serialize(qname, null, new Integer(bean.getSelectedItemIndex()),
                          XSD_INT,
                          true, null);
        //The status items, one element each
        qname = QNAME_XPLAIN_VERIFY_STATUS_ITEM;
        Object[] array = bean.getXPlainVerifyStatusItem();
        // A null array writes no item elements, and an empty one writes none either; the helper
        // marks the element optional for this case.
        if (array != null) {
            // Entries become repeated sibling elements with no wrapper, in array order; a
            // three-entry array gives three XPlainVerifyStatusItem elements between the index and
            // the timeout flag.
            for (int i = 0; i < Array.getLength(array); i++) {
                Object itemValue = Array.get(array, i);
                // The same QName serves as the element name and as the XML type of each entry.
                context.serialize(qname, null,
                    itemValue
                    ,
                	  QNAME_XPLAIN_VERIFY_STATUS_ITEM,
                    true, null);
            }
        }
        //The general status in the status
        qname = QNAME_REQUEST_TIMEDOUT;
        // The timeout flag is boxed into a Boolean and written last, after all item elements.
        context.serialize(qname, null, new Boolean(bean.isRequestTimedout()),
                          XSD_BOOLEAN,
                          true, null);
    }
    
    // Static variables
    // Instance variables
    public final static QName QNAME_REQUEST_TIMEDOUT = QNameTable.createQName("urn:Ivory", "requestTimedout");
    public final static QName QNAME_XPLAIN_VERIFY_STATUS_ITEM = QNameTable.createQName("urn:Ivory", "XPlainVerifyStatusItem");
    public final static QName QNAME_SELECTED_ITEM_INDEX = QNameTable.createQName("urn:Ivory", "selectedItemIndex");
    // Types from other namespaces
    public final static QName XSD_BOOLEAN = QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "boolean");
    public final static QName XSD_INT = QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "int");
}
