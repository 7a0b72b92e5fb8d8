package fenvaza.ivory.server.jca.cci;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.io.StringWriter;

/**
 * <p>Title: IvoryJDomDocumentRecord</p>
 * <p>Description: Record implementation that holds a JDOM Document and exchanges it with 
 *                 the Ivory JCA adapter as UTF-8 encoded XML.  It can be used as an input 
 *                 record or an output record, and therefore be passed to the adapter 
 *                 or receive data from the adapter.</p>
 */
public class IvoryJDomDocumentRecord extends IvoryBaseRecord {

    /**
     * The value 440 is used as it stands; the same constant appears in the other record and
     * interaction classes of this package.
     */
    static private final long serialVersion = 440;

    /**
     * Transient, so only xmlString carries the document through serialization; after
     * deserialization it is rebuilt from that string.
     */
    private transient org.jdom.Document document = null;
    /**
     * Set only while the object is being written out, and cleared again once the document has been
     * rebuilt from it.
     */
    private String xmlString = null;


    /**
     * This constructor sets the inner org.jdom.Document object to null.
     */
    public IvoryJDomDocumentRecord() { document = null; xmlString = null; }


    /**
     * This constructor sets the inner org.jdom.Document object to the specified 
     * parameter.
     * 
     * @param doc
     *        A JDom Document object.
     */
    public IvoryJDomDocumentRecord(org.jdom.Document doc) { document = doc; }


    /**
     * This method determines whether the parameter object and "this" object are the same 
     * object.  For this class, two objects are equal only if they are the same object.
     * 
     * @param other
     *        Another object to which "this" object should be compared.
     * @return
     *        True or false, depending on whether the other object is the same object 
     *        as "this" object.
     */
    public boolean equals(Object other) {
        // Equality is identity only, so two records holding equal documents are still unequal.
        boolean result = false;
        if (other instanceof IvoryJDomDocumentRecord) { if (other == this) result = true; }
        return result;
    }


    /**
     * This method calls the Object.clone method to create and return a copy of "this" 
     * object.
     * 
     * @return
     *        Returns a copy of "this" object.
     * @throws CloneNotSupportedException
     *        Thrown if an attempt is made to clone an object that does not implement the 
     *        Cloneable interface.
     */
    public Object clone() throws CloneNotSupportedException { return super.clone(); }


    /**
     * This method returns the byte array form of the inner JDom Document object, which 
     * in this case is the UTF-8 representation of the Document object.
     * 
     * @return
     *        Returns the byte array form of the inner org.jdom.document object.
     * @throws ResourceException
     *        If the current Document object cannot be converted to a byte array.
     */
    public byte[] getBytes() throws javax.resource.ResourceException { return getXmlUtf8Bytes(); }


    /**
     * This method returns the byte array form of the inner JDom Document object, which 
     * in this case is the UTF-8 representation of the Document object.  Much like the 
     * getBytes method, this is a convenience method for extracting the UTF-8 data from a 
     * org.jdom.Document object.
     * 
     * @return
     *        Returns the UTF-8 form of the inner org.jdom.Document object.
     * @throws ResourceException
     *        If the current Document object cannot be converted to a byte array.
     */
    public byte[] getXmlUtf8Bytes() throws javax.resource.ResourceException {
        // A null document yields null rather than an empty array, so callers such as the record
        // transformer send no data.
        byte[] bytes = null;
        if (document != null) {
            // Raw format with no XML declaration and preserved text, so the bytes hold exactly the
            // document content. getXmlString uses the same settings, so both outputs match.
            org.jdom.output.Format format = org.jdom.output.Format.getRawFormat();
            // quiet down the default whitespace and XML declaration output
            format.setOmitDeclaration(true);
            format.setTextMode(org.jdom.output.Format.TextMode.PRESERVE);
            org.jdom.output.XMLOutputter outputter = new org.jdom.output.XMLOutputter(format);
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // XMLOutputter writes to a stream in the format's encoding, which is UTF-8 by
                // default; that matches the UTF-8 reader used in setXmlUtf8Bytes.
                outputter.output(document, buffer);
                bytes = buffer.toByteArray();
            } catch (Exception e) { throw new javax.resource.ResourceException(e.getMessage()); }
        }
        // This is also null when the document is null, as noted above.
        return bytes;
    }


    /**
     * This method sets the inner JDom Document object from its byte array form, which 
     * in this case is the UTF-8 representation of the Document object.
     * 
     * @param bytes
     *        The UTF-8 encoded XML data.
     * @throws ResourceException
     *        If the byte array cannot be converted to a Document object.
     */
    public void setBytes(byte[] bytes) throws javax.resource.ResourceException {  setXmlUtf8Bytes(bytes); }


    /**
     * This method sets the inner JDom Document object, which 
     * in this case is expected to be an equivalent UTF-8 representation of the XML Document, 
     * and is transformed into an instance of of org.jdom.Document, if all goes well.
     * 
     * @param bytes
     *        The UTF-8 encoded XML data.
     * @throws ResourceException
     *        If the byte array cannot be converted to a Document object.
     */
    public void setXmlUtf8Bytes(byte[] bytes) throws javax.resource.ResourceException
    {
        // Any parse or decode failure is rethrown as a ResourceException carrying only the
        // message, and the previous document is then kept. A null array fails inside this try
        // block.
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            // The reader decodes the bytes as UTF-8 before parsing, so an encoding named in an XML
            // declaration inside the bytes is not used to decode them.
            InputStreamReader isReader = new InputStreamReader(bais, "UTF-8");
            // A fresh builder is created per call, so no parser state is shared between records.
            document = newSaxBuilder().build(isReader);
        } catch (Exception e) { throw new javax.resource.ResourceException(e.getMessage()); }
    }


    /**
     * This method returns the string form of the inner JDom Document object, which 
     * in this case is the java.lang.String representation of the Document object.  
     * This is a convenience method for extracting the raw XML data from a 
     * org.jdom.Document object.
     * 
     * @return
     *        Returns the java.lang.String form of the inner org.jdom.Document object.
     * @throws ResourceException
     *        If the current Document object cannot be converted to a String object.
     */
    public String getXmlString() throws javax.resource.ResourceException
    {
        // Unlike getXmlUtf8Bytes, there is no null check here; a null document is passed straight
        // to the outputter.
        String strResult = null;
        org.jdom.output.Format format = org.jdom.output.Format.getRawFormat();
        // quiet down the default whitespace and XML declaration output
        format.setOmitDeclaration(true);
        format.setTextMode(org.jdom.output.Format.TextMode.PRESERVE);
        org.jdom.output.XMLOutputter outputter = new org.jdom.output.XMLOutputter(format);
        StringWriter strWriter = new StringWriter();
        try {
            outputter.output(document, strWriter);
            strResult = strWriter.toString();
        } catch (Exception e) { throw new javax.resource.ResourceException(e.getMessage()); }
        return strResult;
    }


    /**
     * This method sets the inner JDom Document object, which 
     * in this case is expected to be an equivalent java.lang.String representation 
     * of the XML Document, and is transformed into an instance of of org.jdom.Document, 
     * if all goes well.  
     * 
     * @param xmlStr
     *        The java.lang.String form of the inner org.jdom.document object.
     * @throws ResourceException
     *        If the current Document object cannot be converted from a String to a Document.
     */
    public void setXmlString(String xmlStr) throws javax.resource.ResourceException
    {
        try {
            // Replaces the document only if parsing succeeds; on failure the old document stays in
            // place.
            document = newSaxBuilder().build(new StringReader(xmlStr));
        } catch (Exception e) { throw new javax.resource.ResourceException(e.getMessage()); }
    }


    /**
     * This method returns the actual org.jdom.Document object stored within an instance 
     * of IvoryJDomDocumentRecord.
     * 
     * @return
     *        Returns the org.jdom.Document object stored within an instance 
     *        of IvoryJDomDocumentRecord.
     */
    public org.jdom.Document getJDomDocument() { return document; }


    /**
     * This method sets the actual org.jdom.Document object stored within an instance 
     * of IvoryJDomDocumentRecord.
     * 
     * @param doc
     *        A JDOM document object.
     */
    public void setJDomDocument(org.jdom.Document doc) { document = doc; }


    // Builds a parser that does not resolve external entities.
    private static org.jdom.input.SAXBuilder newSaxBuilder() {
        // Both external-entity features are turned off, so DOCTYPE references to outside files or
        // URLs are not fetched while parsing.
        org.jdom.input.SAXBuilder builder = new org.jdom.input.SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return builder;
    }


    /*
     * The following methods keep the inner Document object as an XML string during 
     * serialization, since the Document itself is transient, and rebuild the Document 
     * from that string afterwards.
     */
    private void writeObject(ObjectOutputStream out) throws java.io.IOException
    {
        // Conversion errors are swallowed; in that case xmlString keeps its prior value, which may
        // be null.
        try { if (document != null) { xmlString = getXmlString(); } } catch (Exception ex) { }
        // The document field is transient, so only the string and the base-class state are
        // written.
        out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        // The string must be read first, because the document is rebuilt from it.
        in.defaultReadObject();
        if (xmlString != null) {
            try {
                setXmlString(xmlString);
                // Cleared only after a successful parse; if parsing fails, the string remains and
                // the document stays null.
                xmlString = null;
            } catch (Exception ex) { }
        }
    }


}
