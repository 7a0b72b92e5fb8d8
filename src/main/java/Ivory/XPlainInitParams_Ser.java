/*
 * Writes an XPlainInitParams as an XML element whose children follow the order host, port,
 * secured, model, codePage, timeoutMins, luName, unbindClear, instanceValid. That order matches
 * the metadata order in XPlainInitParams_Helper. serialize opens the element with the attributes
 * returned by addAttributes, emits the children through addElements, then closes it, so the
 * children always nest inside. String fields choose between a typed write and a plain text
 * element; numeric and boolean fields are boxed and always written.
 */
package Ivory;

import com.ibm.ws.webservices.engine.description.TypeDesc;
import com.ibm.ws.webservices.engine.encoding.SerializationContext;
import com.ibm.ws.webservices.engine.encoding.ser.BeanSerializer;
import com.ibm.ws.webservices.engine.utils.QNameTable;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;

public class XPlainInitParams_Ser
	extends BeanSerializer
{
	// Declaration of the elements
	public static final javax.xml.namespace.QName INSTANCE_VALID_NAME = 
		QNameTable.createQName("urn:Ivory","instanceValid");
	public static final javax.xml.namespace.QName PORT_NAME = 
		QNameTable.createQName("urn:Ivory","port");
	public static final javax.xml.namespace.QName LU_NAME_NAME = 
		QNameTable.createQName("urn:Ivory","luName");
	public static final javax.xml.namespace.QName MODEL_NAME = 
		QNameTable.createQName("urn:Ivory","model");
	public static final javax.xml.namespace.QName UNBIND_CLEAR_NAME = 
		QNameTable.createQName("urn:Ivory","unbindClear");
	public static final javax.xml.namespace.QName SECURED_NAME = 
		QNameTable.createQName("urn:Ivory","secured");
	public static final javax.xml.namespace.QName CODE_PAGE_NAME = 
		QNameTable.createQName("urn:Ivory","codePage");
	/**
	 * One constant per schema type, shared by every field of that type.
	 */
	public static final javax.xml.namespace.QName BOOLEAN_TYPE = 
		QNameTable.createQName("http://www.w3.org/2001/XMLSchema","boolean");
	public static final javax.xml.namespace.QName TIMEOUT_MINS_NAME = 
		QNameTable.createQName("urn:Ivory","timeoutMins");
	public static final javax.xml.namespace.QName HOST_NAME = 
		QNameTable.createQName("urn:Ivory","host");
	public static final javax.xml.namespace.QName INT_TYPE = 
		QNameTable.createQName("http://www.w3.org/2001/XMLSchema","int");
	public static final javax.xml.namespace.QName STRING_TYPE = 
		QNameTable.createQName("http://www.w3.org/2001/XMLSchema","string");

	public XPlainInitParams_Ser(Class javaType, QName xmlType, TypeDesc typeDesc) {
		super(javaType, xmlType, typeDesc);
	}

	/**
	 * Writes the start tag, the child elements and the end tag
	 */ 
	public void serialize(QName name, Attributes attributes, Object value, SerializationContext _context)
	throws IOException
	{
		// Attributes are computed before the start tag is written because they belong on it.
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
		// Returns the incoming attributes as they are; this type adds none.
		return _attributes;
	}

	/**
	 * Add in any elements
	 */ 
	protected void addElements(Object _value, SerializationContext _context)
	throws IOException
	{
		// Throws ClassCastException if the value is not an XPlainInitParams.
		XPlainInitParams value = (XPlainInitParams) _value;
		{
			QName qName = HOST_NAME;
			String host = value.getHost();
			// A null host, or a request for xsi:type, goes through the full serialize call with
			// xsd:string. Otherwise simpleElement writes the text directly, and the null test
			// keeps host.toString() from running on null.
			if (host == null || _context.shouldSendXSIType()) {
				_context.serialize( qName, null, host, STRING_TYPE, false, null);
			}
			else {
				_context.simpleElement( qName, null, host.toString() );
			}
		}
		// Ints and booleans are boxed for the Object parameter and pass true as the fifth
		// argument, unlike the nullable strings, which pass false.
		_context.serialize( PORT_NAME, null, new Integer ( value.getPort() ), INT_TYPE, true, null );
		_context.serialize( SECURED_NAME, null, new Boolean ( value.isSecured() ), BOOLEAN_TYPE, true, null );
		{
			QName qName = MODEL_NAME;
			String model = value.getModel();
			// Same choice as host: a null model, or any model when xsi:type is requested, goes to
			// serialize; a non-null model otherwise goes to simpleElement.
			if (model == null || _context.shouldSendXSIType()) {
				_context.serialize( qName, null, model, STRING_TYPE, false, null);
			}
			else {
				_context.simpleElement( qName, null, model.toString() );
			}
		}
		// codePage and timeoutMins are written as xsd:int even when zero, since primitives are
		// never absent.
		_context.serialize( CODE_PAGE_NAME, null, new Integer ( value.getCodePage() ), INT_TYPE, true, null );
		_context.serialize( TIMEOUT_MINS_NAME, null, new Integer ( value.getTimeoutMins() ), INT_TYPE, true, null );
		{
			QName qName = LU_NAME_NAME;
			String luName = value.getLuName();
			// luName follows the same null and xsi:type rule as host and model.
			if (luName == null || _context.shouldSendXSIType()) {
				_context.serialize( qName, null, luName, STRING_TYPE, false, null);
			}
			else {
				_context.simpleElement( qName, null, luName.toString() );
			}
		}
		// The two trailing flags close the child list, matching the last two metadata entries.
		_context.serialize( UNBIND_CLEAR_NAME, null, new Boolean ( value.isUnbindClear() ), BOOLEAN_TYPE, true, null );
		_context.serialize( INSTANCE_VALID_NAME, null, new Boolean ( value.isInstanceValid() ), BOOLEAN_TYPE, true, null );
	}

}
