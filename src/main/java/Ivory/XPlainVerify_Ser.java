/*
 * Writes an XPlainVerify bean as one XML element whose children are one XPlainVerifyItem per array
 * entry, followed by a single timeoutSecs int. serialize opens the element with the attributes
 * from addAttributes, which returns them unchanged. It then lets addElements write the children
 * and closes the element. The QName constants supply the element names and the XML Schema int
 * type.
 */
package Ivory;

import com.ibm.ws.webservices.engine.utils.QNameTable;

import java.lang.reflect.Array;

// Java class XPlainVerify_Ser
public class XPlainVerify_Ser extends com.ibm.ws.webservices.engine.encoding.ser.BeanSerializer
{

  public XPlainVerify_Ser(Class javaType, javax.xml.namespace.QName xmlType,
      com.ibm.ws.webservices.engine.description.TypeDesc typeDesc)
  {
    super(javaType, xmlType, typeDesc);
  }

  @Override
  public void serialize(javax.xml.namespace.QName name, org.xml.sax.Attributes attributes, Object value,
      com.ibm.ws.webservices.engine.encoding.SerializationContext context) throws java.io.IOException
  {
    context.startElement(name, addAttributes(attributes, value, context));
    addElements(value, context);
    context.endElement();
  }

  protected org.xml.sax.Attributes addAttributes(org.xml.sax.Attributes attr, Object bean,
      com.ibm.ws.webservices.engine.encoding.SerializationContext context) throws java.io.IOException
  {
    return attr;
  }

  protected void addElements(Object bean, com.ibm.ws.webservices.engine.encoding.SerializationContext context)
      throws java.io.IOException
  {
    // Throws ClassCastException if the bean is not an XPlainVerify.
    XPlainVerify raw = (XPlainVerify) bean;
    javax.xml.namespace.QName fieldname = null;
    Object value = null;
    Object[] objarray;
    int i;
    int len;
    fieldname = XPLAIN_VERIFY_ITEM_QNAME;
    objarray = raw.getXPlainVerifyItem();
    // A null array and an empty array both write no items, while a three-entry array writes three
    // sibling XPlainVerifyItem elements.
    if (objarray != null)
    {
      len = Array.getLength(objarray);
      for (i = 0; i < len; i++)
      {
        value = Array.get(objarray, i);
        // The type QName equals the element QName here, matching the XmlType set in
        // XPlainVerify_Helper.
        context.serialize(fieldname, null, value, XPLAIN_VERIFY_ITEM_QNAME, true, null);
      }
    }
    fieldname = TIMEOUT_SECS_QNAME;
    // The primitive is boxed so it can pass through context.serialize; timeoutSecs is always
    // written, even when it is zero.
    value = new Integer(raw.getTimeoutSecs());
    context.serialize(fieldname, null, value, INT_TYPE_QNAME, true, null);
  }

  // Constant Propagated Fields
  public static final javax.xml.namespace.QName XPLAIN_VERIFY_ITEM_QNAME = QNameTable.createQName("urn:Ivory",
      "XPlainVerifyItem");
  public static final javax.xml.namespace.QName INT_TYPE_QNAME = QNameTable.createQName(
      "http://www.w3.org/2001/XMLSchema", "int");
  public static final javax.xml.namespace.QName TIMEOUT_SECS_QNAME = QNameTable.createQName("urn:Ivory",
      "timeoutSecs");
}
