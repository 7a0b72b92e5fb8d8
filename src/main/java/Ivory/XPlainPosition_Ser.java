/*
 * Writes an XPlainPosition as an element containing a row child followed by a column child, both
 * typed xsd:int. serialize opens the element with the attributes from addAttributes, writes the
 * two children, then closes it. Both values are primitives, so both children are always written,
 * zeros included.
 */
package Ivory;

import com.ibm.ws.webservices.engine.description.TypeDesc;
import com.ibm.ws.webservices.engine.encoding.SerializationContext;
import com.ibm.ws.webservices.engine.encoding.ser.BeanSerializer;
import com.ibm.ws.webservices.engine.utils.QNameTable;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;

public class XPlainPosition_Ser
	extends BeanSerializer
{
	// Declaration of the elements
	public static final javax.xml.namespace.QName COLUMN_NAME = 
		QNameTable.createQName("urn:Ivory","column");
	public static final javax.xml.namespace.QName INT_TYPE = 
		QNameTable.createQName("http://www.w3.org/2001/XMLSchema","int");
	public static final javax.xml.namespace.QName ROW_NAME = 
		QNameTable.createQName("urn:Ivory","row");

	public XPlainPosition_Ser(Class javaType, QName xmlType, TypeDesc typeDesc) {
		super(javaType, xmlType, typeDesc);
	}

	/**
	 * Writes the start tag, the child elements and the end tag
	 */ 
	public void serialize(QName name, Attributes attributes, Object value, SerializationContext _context)
	throws IOException
	{
		// Attributes are resolved first so they can go on the opening tag; the children must come
		// after it and before endElement.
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
		// No attributes are added for positions.
		return _attributes;
	}

	/**
	 * Add in any elements
	 */ 
	protected void addElements(Object _value, SerializationContext _context)
	throws IOException
	{
		// A value that is not an XPlainPosition fails the cast with ClassCastException.
		XPlainPosition value = (XPlainPosition) _value;
		// Each int is boxed for the Object parameter; row 3, column 5 yields a row element of 3
		// followed by a column element of 5.
		_context.serialize( ROW_NAME, null, new Integer ( value.getRow() ), INT_TYPE, true, null );
		_context.serialize( COLUMN_NAME, null, new Integer ( value.getColumn() ), INT_TYPE, true, null );
	}

}
