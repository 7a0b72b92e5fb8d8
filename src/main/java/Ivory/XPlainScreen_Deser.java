package Ivory;

/**
 * XPlainScreen_Deser is a class for deserializing instances of XPlainScreen
 */

public class XPlainScreen_Deser extends com.ibm.ws.webservices.engine.encoding.ser.BeanDeserializer {

    /**
     * All decoding is done by the engine's BeanDeserializer, driven by the TypeDesc passed in.
     */
    public XPlainScreen_Deser(java.lang.Class clazz, javax.xml.namespace.QName xmlType, com.ibm.ws.webservices.engine.description.TypeDesc typeDesc) {
        super(clazz, xmlType, typeDesc);
    }
}
