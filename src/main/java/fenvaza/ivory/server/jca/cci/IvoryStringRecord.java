package fenvaza.ivory.server.jca.cci;

import java.io.UnsupportedEncodingException;

import javax.resource.ResourceException;

/**
 * <p>Title: IvoryStringRecord</p>
 * <p>Description: Provides a String-based interface definition for the input and output 
 *                 records involved in all communications between client applications and 
 *                 the Ivory adapter for appropriate XML or SOAP data structures.  Any 
 *                 object capable of supporting these two methods can be used for an input 
 *                 record or an output record, and therefore be passed to the adapter or 
 *                 receive data from the adapter.</p>
 */
public class IvoryStringRecord extends IvoryBaseRecord 
{

    /**
     * Same constant value as the other record classes.
     */
    static private final long serialVersion = 440;

    /**
     * Used in both directions of conversion; changing it does not re-encode any cached bytes or
     * string.
     */
    private String charsetName = "UTF-8";
    private String string = null;
    /**
     * Only one of string and bytes is authoritative at a time; each setter clears the other, and
     * each getter fills its own form lazily.
     */
    private byte[] bytes = null;


    /**
     * This constructor sets the inner string object storage area to null.
     */
    public IvoryStringRecord() { string = null; }


    /**
     * This constructor sets the inner string object storage area to the specified parameter 
     * value.
     * 
     * @param s
     *        A valid java.lang.String value.
     */
    public IvoryStringRecord (String s) { string = s; }


    /**
     * This method determines whether the parameter object and "this" object are the same 
     * object, or if two objects have the same inner String value.
     * 
     * @param other
     *        Another object to which "this" object should be compared.
     * @return
     *        True or false, depending on whether the other object is the same object or 
     *        has the same internal String as "this" object.
     */
    public boolean equals(Object other) {
        if (!(other instanceof IvoryStringRecord))
            return false;
        if (other == this)
            return true;
        // Compares the stored strings only, so a record holding just bytes has a null string here.
        String otherString = ((IvoryStringRecord) other).string;
        return otherString == null ? string == null : otherString.equals(string);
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
     * This method returns the contents of the inner string object storage area as a 
     * byte array of data. 
     * 
     * @return
     *        Returns the byte array form of the inner String object.
     * @throws ResourceException
     *        If the current String object cannot be converted to a byte array.
     */
    public byte[] getBytes() throws javax.resource.ResourceException
    {
        // Caches the encoded bytes. A later setCharsetName call does not affect bytes that are
        // already cached.
        if (bytes == null && string != null) {
            try {
                bytes = string.getBytes(charsetName);
            } catch (UnsupportedEncodingException e) { throw new ResourceException(e.getMessage()); }
        }
        // Null when neither a string nor bytes are set.
        return bytes;
    }


    /**
     * This method sets the internal byte array of the object and clears the inner String.
     * 
     * @param bytes
     *        The byte array form of the inner String object.
     * @throws ResourceException
     *        If the current String object cannot be converted from the specified byte 
     *        array.
     */
    public void setBytes(byte[] bytes) throws javax.resource.ResourceException { this.bytes = bytes; string = null; }


    /**
     * This method gets the current internal String representation of the object.
     * 
     * @return
     *        The String form of the inner byte array object.
     * @throws ResourceException
     *        If the current String object cannot be converted from the internal byte array.
     */
    public String getString() throws javax.resource.ResourceException
    {
        if (string == null && bytes != null) {
            try { 
                // Decoded with the current charset and cached until the next setter call.
                string = new String(bytes, charsetName);
            } catch (UnsupportedEncodingException e) { throw new ResourceException(e.getMessage()); }
        }
        return string;
    }


    /**
     * This method sets the current internal String representation of the object.
     * 
     * @param obj
     *        A String to be assigned as the inner java.lang.String instance of the 
     *        resource adapter logic.
     * @throws ResourceException
     *        If the current String object cannot be set to the specified String.
     */
    public void setString(String obj) throws javax.resource.ResourceException { string = obj; bytes = null; }


    /**
     * This method returns the default or user-specified character encoding name.
     * 
     * @return
     *        The character encoding name.
     */
    public String getCharsetName() { return charsetName; }


    /**
     * This method sets the character encoding name that will be used to convert the content 
     * of a byte array into text.  Unless specific text encoding requirements are identified, 
     * the default UTF-8 text encoding should work for most adapter execution requests.
     * 
     * @param charset
     *        The character encoding name.
     */
    public void setCharsetName(String charset) { charsetName = charset; }


}
