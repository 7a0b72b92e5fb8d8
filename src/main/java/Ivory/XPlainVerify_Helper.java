/*
 * Builds one shared TypeDesc for XPlainVerify once, when the class loads, and hands it to every
 * serializer and deserializer it creates. Both directions therefore map the same two XML elements
 * in the urn:Ivory namespace.
 */
package Ivory;

import com.ibm.ws.webservices.engine.utils.QNameTable;

// Java class XPlainVerify_Helper
public class XPlainVerify_Helper
{

  /**
   * Return type metadata object
   */
  public static com.ibm.ws.webservices.engine.description.TypeDesc getTypeDesc()
  {
    return typeDesc;
  }

  /**
   * Static initializers run in source order, so this field is assigned before the static block
   * below adds field descriptions to it.
   */
  private static com.ibm.ws.webservices.engine.description.TypeDesc typeDesc = new com.ibm.ws.webservices.engine.description.TypeDesc(
      XPlainVerify.class);
  /**
   * XPlainVerifyItem is registered before timeoutSecs; XPlainVerify_Ser writes the child elements
   * in this same order.
   */
  static
  {
    com.ibm.ws.webservices.engine.description.FieldDesc fieldDesc;
    fieldDesc = new com.ibm.ws.webservices.engine.description.ElementDesc();
    fieldDesc.setFieldName("XPlainVerifyItem");
    fieldDesc.setXmlName(QNameTable.createQName("urn:Ivory", "XPlainVerifyItem"));
    fieldDesc.setXmlType(QNameTable.createQName("urn:Ivory", "XPlainVerifyItem"));
    // Only XPlainVerifyItem is marked as allowed to be absent; timeoutSecs is not given this flag.
    fieldDesc.setMinOccursIs0(true);
    typeDesc.addFieldDesc(fieldDesc);
    fieldDesc = new com.ibm.ws.webservices.engine.description.ElementDesc();
    fieldDesc.setFieldName("timeoutSecs");
    fieldDesc.setXmlName(QNameTable.createQName("urn:Ivory", "timeoutSecs"));
    fieldDesc.setXmlType(QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "int"));
    typeDesc.addFieldDesc(fieldDesc);
  }

  /**
   * Return serializer
   */
  public static com.ibm.ws.webservices.engine.encoding.Serializer getSerializer(String mechType, Class _javaType,
      javax.xml.namespace.QName _xmlType)
  {
    // mechType is not used; each call returns a new serializer bound to the shared typeDesc.
    return new XPlainVerify_Ser(_javaType, _xmlType, typeDesc);
  }

  /**
   * Return deserializer
   */
  public static com.ibm.ws.webservices.engine.encoding.Deserializer getDeserializer(String mechType,
      Class _javaType, javax.xml.namespace.QName _xmlType)
  {
    return new XPlainVerify_Deser(_javaType, _xmlType,
        typeDesc);
  }
}
