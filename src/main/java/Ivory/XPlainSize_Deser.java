package Ivory;

/**
 * XPlainSize_Deser is a class for deserializing instances of XPlainSize
 */

public class XPlainSize_Deser extends com.ibm.ws.webservices.engine.encoding.ser.BeanDeserializer {

    /**
     * Decoding is left to BeanDeserializer with the given TypeDesc.
     */
    public XPlainSize_Deser(java.lang.Class clazz, javax.xml.namespace.QName xmlType, com.ibm.ws.webservices.engine.description.TypeDesc typeDesc) {
        super(clazz, xmlType, typeDesc);
    }
}
