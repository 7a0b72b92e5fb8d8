/*
 * Writes an XPlainField as an XML element whose children are, in order, position, attbProtected,
 * attbModified, text and attbBits. serialize opens the element with the attributes returned by
 * addAttributes, lets addElements emit the children, then closes it, so every child write must
 * stay between those two calls. The QName constants fix each element name and schema type. The
 * nested position value is handed back to the context together with the XPlainPosition type name.
 */
package Ivory;

import com.ibm.ws.webservices.engine.description.TypeDesc;
import com.ibm.ws.webservices.engine.encoding.SerializationContext;
import com.ibm.ws.webservices.engine.encoding.ser.BeanSerializer;
import com.ibm.ws.webservices.engine.utils.QNameTable;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;

public class XPlainField_Ser
	extends BeanSerializer
{
	// Declaration of the elements
	public static final javax.xml.namespace.QName ATTB_BITS_NAME = 
		QNameTable.createQName("urn:Ivory","attbBits");
	/**
	 * One constant per schema type, reused by every field of that type.
	 */
	public static final javax.xml.namespace.QName BOOLEAN_TYPE = 
		QNameTable.createQName("http://www.w3.org/2001/XMLSchema","boolean");
	public static final javax.xml.namespace.QName X_PLAIN_POSITION_TYPE = 
		QNameTable.createQName("urn:Ivory","XPlainPosition");
	public static final javax.xml.namespace.QName ATTB_MODIFIED_NAME = 
		QNameTable.createQName("urn:Ivory","attbModified");
	public static final javax.xml.namespace.QName TEXT_NAME = 
		QNameTable.createQName("urn:Ivory","text");
	public static final javax.xml.namespace.QName STRING_TYPE = 
		QNameTable.createQName("http://www.w3.org/2001/XMLSchema","string");
	public static final javax.xml.namespace.QName ATTB_PROTECTED_NAME = 
		QNameTable.createQName("urn:Ivory","attbProtected");
	public static final javax.xml.namespace.QName POSITION_NAME = 
		QNameTable.createQName("urn:Ivory","position");

	public XPlainField_Ser(Class javaType, QName xmlType, TypeDesc typeDesc) {
		super(javaType, xmlType, typeDesc);
	}

	/**
	 * Writes the start tag, the child elements and the end tag
	 */ 
	public void serialize(QName name, Attributes attributes, Object value, SerializationContext _context)
	throws IOException
	{
		// addAttributes runs before startElement so its result can be placed on the opening tag.
		_context.startElement(name, addAttributes(attributes, value, _context) );
		addElements(value, _context);
		_context.endElement();
	}

	/**
	 * Add in any attributes which the writer needs
	 */ 
	protected Attributes addAttributes(Attributes _attributes, Object _value, SerializationContext _context)
	throws IOException
	{
		// Passes the caller's attributes through unchanged; this type adds none.
		return _attributes;
	}

	/**
	 * Add in any elements
	 */ 
	protected void addElements(Object _value, SerializationContext _context)
	throws IOException
	{
		// The cast expects an XPlainField; any other object throws ClassCastException here.
		XPlainField value = (XPlainField) _value;
		// position may be null, so it always goes through the full serialize call with its complex
		// type name and false as the fifth argument, unlike the boxed primitives below.
		_context.serialize( POSITION_NAME, null, value.getPosition(), X_PLAIN_POSITION_TYPE, false, null);
		// Primitive flags are boxed because serialize takes an Object; they can never be null and
		// pass true as the fifth argument.
		_context.serialize( ATTB_PROTECTED_NAME, null, new Boolean ( value.isAttbProtected() ), BOOLEAN_TYPE, true, null );
		_context.serialize( ATTB_MODIFIED_NAME, null, new Boolean ( value.isAttbModified() ), BOOLEAN_TYPE, true, null );
		{
			QName qName = TEXT_NAME;
			String text = value.getText();
			// A null string, or a context asking for xsi:type information, takes the full
			// serialize path. Only a non-null string without type information is written as a
			// plain text element, which also keeps text.toString() from running on null.
			if (text == null || _context.shouldSendXSIType()) {
				_context.serialize( qName, null, text, STRING_TYPE, false, null);
			}
			else {
				_context.simpleElement( qName, null, text.toString() );
			}
		}
		{
			QName qName = ATTB_BITS_NAME;
			String attbBits = value.getAttbBits();
			// Same rule as text: an attbBits of null always goes through serialize, while a value
			// such as abc is written by simpleElement unless xsi:type is requested.
			if (attbBits == null || _context.shouldSendXSIType()) {
				_context.serialize( qName, null, attbBits, STRING_TYPE, false, null);
			}
			else {
				_context.simpleElement( qName, null, attbBits.toString() );
			}
			
		}
	}
}
