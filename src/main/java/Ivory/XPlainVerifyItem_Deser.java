package Ivory;

/**
 * XPlainVerifyItem_Deser is a class for deserializing instances of XPlainVerifyItem
 */

public class XPlainVerifyItem_Deser extends com.ibm.ws.webservices.engine.encoding.ser.BeanDeserializer {

    /**
     * BeanDeserializer does the work, using the TypeDesc from XPlainVerifyItem_Helper.
     */
    public XPlainVerifyItem_Deser(java.lang.Class clazz, javax.xml.namespace.QName xmlType, com.ibm.ws.webservices.engine.description.TypeDesc typeDesc) {
        super(clazz, xmlType, typeDesc);
    }
}
