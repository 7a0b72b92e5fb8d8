/*
 * Writes a container as one XML element whose children are its twelve properties, with the same
 * names and order as the helper's metadata. serialize opens the element with the caller's
 * attributes, lets addElements emit each child through the serialization context, then closes it.
 * Subclasses can change the attribute or child steps through the two protected hooks. Strings take
 * a short path when possible, while flags and nested objects always go through the context's
 * general serialize call.
 */
package Ivory;

import com.ibm.ws.webservices.engine.description.TypeDesc;
import com.ibm.ws.webservices.engine.encoding.SerializationContext;
import com.ibm.ws.webservices.engine.encoding.ser.BeanSerializer;
import com.ibm.ws.webservices.engine.utils.QNameTable;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;

public class XPlainContainer_Ser extends BeanSerializer {
    /**
     * Constructor
     */
    public XPlainContainer_Ser(
           Class _javaType,
           QName _xmlType,
           TypeDesc _typeDesc) {
        super(_javaType, _xmlType, _typeDesc);
    }

    /**
     * Serialize an XML element, using the specified name
     * as the element name.
     */
    public void serialize(QName name, Attributes attributes,
              Object value, SerializationContext context)
              throws IOException {
        // startElement must come before the children and endElement after them, or the children
        // would not be nested inside this element.
        context.startElement(name, addAttributes(attributes, value, context));
        
        addElements(value, context);
        
        context.endElement();
    }

    protected Attributes addAttributes(Attributes attributes,
              Object value, SerializationContext context) 
              throws IOException {
        // No attributes of its own are added; the incoming set is passed through unchanged.
        return attributes;
    }
    
    protected void addElements(Object value, SerializationContext context)
            throws IOException {
        // The cast throws ClassCastException if value is not a container.
        XPlainContainer bean = (XPlainContainer) value;    
        
        QName name = null;
        
        name = QName_0_0;
        Object fieldValue = bean.getSyncID();
        // A non-null string is written directly as element text when the context is not asked to
        // send xsi:type. A null string, or a context that wants type information, goes through the
        // general serialize call with the XML Schema string type. The same rule is repeated for
        // each string property below.
        if (fieldValue != null && !context.shouldSendXSIType()) {
            context.simpleElement(name, null, fieldValue.toString());
        } else {
            context.serialize(name, null, fieldValue, QName_1_12, false, null);
        }
        
        name = QName_0_1;
        fieldValue = bean.getRequestURI();
        if (fieldValue != null && !context.shouldSendXSIType()) {
            context.simpleElement(name, null, fieldValue.toString());
        } else {
            context.serialize(name, null, fieldValue, QName_1_12, false, null);
        }
        
        name = QName_0_2;            
        fieldValue = bean.getClientID();
        if (fieldValue != null && !context.shouldSendXSIType()) {
            context.simpleElement(name, null, fieldValue.toString());
        } else {
            context.serialize(name, null, fieldValue, QName_1_12, false, null);
        }    
          
        // Primitive flags are boxed first because the general serialize call takes an Object, and
        // they pass true where the string and nested-object calls pass false.
        context.serialize(QName_0_3, null, 
                new Boolean( bean.isConnected()), QName_1_13, true, null);

        // Nested objects are handed to the context with their urn:Ivory type names, even when
        // null.
        context.serialize(QName_0_4, null, 
                bean.getInitParams(), QName_0_14, false, null);

        context.serialize(QName_0_5, null, 
                bean.getVerifyParams(), QName_0_15, false, null);

        context.serialize(QName_0_6, null, 
                bean.getVerifyStatus(), QName_0_16, false, null);
        
		context.serialize(QName_0_7, null, 
				bean.getScreen(), QName_0_17, false, null);
		
		context.serialize(QName_0_8, null, 
				bean.getCursorPosition(), QName_0_18, false, null);
                
        name = QName_0_9;
        fieldValue = bean.getAidKey();
        if (fieldValue != null && !context.shouldSendXSIType()) {
            context.simpleElement(name, null, fieldValue.toString());
        } else {
            context.serialize(name, null, fieldValue, QName_1_12, false, null);
        }           
        
        name = QName_0_10;            
        fieldValue = bean.getTraceData();
        if (fieldValue != null && !context.shouldSendXSIType()) {
            context.simpleElement(name, null, fieldValue.toString());
        } else {
            context.serialize(name, null, fieldValue, QName_1_12, false, null);
        } 
        
		// Last child, matching the helper's descriptor order, whose last entry is also
		// traceEnabled.
		context.serialize(QName_0_11, null, 
				new Boolean( bean.isTraceEnabled()), QName_1_13, true, null);
    }

    /**
     * Static constants holding the element and type names used above. They are initialised when
     * the class loads, before any instance can serialise, so their declaration order does not
     * matter.
     */
    public static final QName QName_0_18 = QNameTable.createQName("urn:Ivory", "XPlainPosition");
    public static final QName QName_0_17 = QNameTable.createQName("urn:Ivory", "XPlainScreen");
    public static final QName QName_0_4 = QNameTable.createQName("urn:Ivory", "initParams");
    public static final QName QName_0_16 = QNameTable.createQName("urn:Ivory", "XPlainVerifyStatus");
    public static final QName QName_0_10 = QNameTable.createQName("urn:Ivory", "traceData");
    public static final QName QName_0_15 = QNameTable.createQName("urn:Ivory", "XPlainVerify");
    public static final QName QName_0_14 = QNameTable.createQName("urn:Ivory", "XPlainInitParams");
    public static final QName QName_0_6 = QNameTable.createQName("urn:Ivory", "verifyStatus");
    public static final QName QName_1_12 = QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "string");
    public static final QName QName_0_9 = QNameTable.createQName("urn:Ivory", "aidKey");
    public static final QName QName_0_0 = QNameTable.createQName("urn:Ivory", "syncID");
    public static final QName QName_1_13 = QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "boolean");
    public static final QName QName_0_7 = QNameTable.createQName("urn:Ivory", "screen");
    public static final QName QName_0_2 = QNameTable.createQName("urn:Ivory", "clientID");
    public static final QName QName_0_1 = QNameTable.createQName("urn:Ivory", "requestURI");
    public static final QName QName_0_11 = QNameTable.createQName("urn:Ivory", "traceEnabled");
    public static final QName QName_0_5 = QNameTable.createQName("urn:Ivory", "verifyParams");
    public static final QName QName_0_8 = QNameTable.createQName("urn:Ivory", "cursorPosition");
    public static final QName QName_0_3 = QNameTable.createQName("urn:Ivory", "connected");

}
