package fenvaza.ivory.server.jca.cci;

import javax.resource.ResourceException;

/**
 * <p>Title: IvoryRecord</p>
 * <p>Description: Interface definition for the input and output records involved in all 
 *                 communications between client applications and the Ivory JCA adapter.  
 *                 Any object capable of supporting these two methods can be used for an 
 *                 input record or an output record, and therefore be passed to the adapter 
 *                 or receive data from the adapter.</p>
 */
public interface IvoryRecord {


    /**
     * This method converts the data in an object to a byte array.
     * 
     * @return
     *        Returns this record data as a byte array.
     * @throws ResourceException
     *        If the current object cannot be converted to a byte array.
     */
    public byte[] getBytes() throws ResourceException;


    /**
     * This method sets the data of the object from a byte array.
     * 
     * @param bytes
     *        The data to be stored in the object.
     * @throws ResourceException
     *        If the data could not be added to the object.
     */
    public void setBytes(byte[] bytes) throws ResourceException;


}
