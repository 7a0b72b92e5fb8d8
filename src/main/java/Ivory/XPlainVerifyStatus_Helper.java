/*
 * Builds the XML description of XPlainVerifyStatus once at class load and hands out its serializer
 * and deserializer, all sharing that single TypeDesc. The three element descriptions follow the
 * order XPlainVerifyStatus_Ser writes them: selected index, status items, timeout flag.
 */
package Ivory;

import com.ibm.ws.webservices.engine.description.ElementDesc;
import com.ibm.ws.webservices.engine.description.TypeDesc;
import com.ibm.ws.webservices.engine.encoding.Deserializer;
import com.ibm.ws.webservices.engine.encoding.Serializer;
import com.ibm.ws.webservices.engine.utils.QNameTable;

public class XPlainVerifyStatus_Helper {
    // Type metadata
    private static TypeDesc typeDesc =
        new TypeDesc(XPlainVerifyStatus.class);

    static {
    	// The selected item index sent back
        ElementDesc elemField = new ElementDesc();
        elemField.setFieldName("selectedItemIndex");
        elemField.setXmlName(QNameTable.createQName("urn:Ivory", "selectedItemIndex"));
        elemField.setXmlType(QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "int"));
        typeDesc.addFieldDesc(elemField);
        // The array of items (optional)
        elemField = new ElementDesc();
        // The field name is the property named by getXPlainVerifyStatusItem and
        // setXPlainVerifyStatusItem, not the field verifyStatusItems; JavaBeans naming keeps the
        // capital X because the first two letters are upper case. Its XML type is the item type
        // that XPlainVerifyStatusItem_Helper describes.
        elemField.setFieldName("XPlainVerifyStatusItem");
        elemField.setXmlName(QNameTable.createQName("urn:Ivory", "XPlainVerifyStatusItem"));
        elemField.setXmlType(QNameTable.createQName("urn:Ivory", "XPlainVerifyStatusItem"));
        // Optional, because a null or empty array leads the serializer to write no item elements.
        elemField.setMinOccursIs0(true);
        typeDesc.addFieldDesc(elemField);
        // Whether a timeout has occured or not
        elemField = new ElementDesc();
        elemField.setFieldName("requestTimedout");
        elemField.setXmlName(QNameTable.createQName("urn:Ivory", "requestTimedout"));
        elemField.setXmlType(QNameTable.createQName("http://www.w3.org/2001/XMLSchema", "boolean"));
        typeDesc.addFieldDesc(elemField);
    };

    /**
     * Return type metadata object
     */
    public static TypeDesc getTypeDesc() {
        // Returns the shared instance itself, so a change made through it reaches every serializer
        // and deserializer built here.
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static Serializer getSerializer(
           String mechType,
           Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // mechType is unused; each call makes a new serializer over the shared TypeDesc.
        return 
          new XPlainVerifyStatus_Ser(
            _javaType, _xmlType, typeDesc);
    };

    /**
     * Get Custom Deserializer
     */
    public static Deserializer getDeserializer(
           String mechType,
           Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        return 
          new XPlainVerifyStatus_Deser(
            _javaType, _xmlType, typeDesc);
    };

}
