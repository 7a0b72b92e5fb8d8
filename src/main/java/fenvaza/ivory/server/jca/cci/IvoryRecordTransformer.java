package fenvaza.ivory.server.jca.cci;

import fenvaza.ivory.server.config.ServerUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.resource.ResourceException;
import javax.resource.cci.Record;
import javax.resource.cci.Streamable;

/**
 * <p>Title: IvoryRecordTransformer</p>
 * <p>Description: Contains static methods available for transferring data between 
 *                 client application parameter objects and server application parameter objects.  
 *                 Methods are available for both constructing server parameter objects and 
 *                 extracting data from server parameter objects, so that the Ivory adapter can 
 *                 utilize these parameter objects during communications with client applications.</p>
 */
public class IvoryRecordTransformer
{

    /**
     * This method extracts the data contained in the input parameter object and stores 
     * this data in a byte array.
     * 
     * @param iRecord
     *        A native parameter object originating from a client application.
     * @return
     *        A byte array to which the client application data was transferred.
     * @throws ResourceException
     *        If the data cannot be properly extracted from the parameter object.
     */
    public static byte[] getBytesFromRecord(Record iRecord) throws ResourceException 
    {
        // Null input yields null, which callers treat as "no data".
        byte[] bytes = null;
        if (iRecord != null) {
            // IvoryRecord is checked first, so a record implementing both interfaces uses
            // getBytes.
            if (iRecord instanceof IvoryRecord) {
                bytes = ((IvoryRecord)iRecord).getBytes();
            } else if (iRecord instanceof javax.resource.cci.Streamable) {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ((Streamable)iRecord).write(baos);
                    // An empty stream yields null rather than a zero-length array.
                    if (baos.size() > 0) bytes = baos.toByteArray();
                } catch (Exception ex) { throw new ResourceException(ex.toString() + " " + ex.getMessage()); }
            } else { throw new ResourceException(ServerUtil.getMessages().getInputRecordTypeMsg()); }
        }
        return bytes;
    }

    /**
     * This method checks whether an output parameter object is an instance of the 
     * IvoryRecord or the Streamable interface.
     * 
     * @param recType
     *        A native parameter object destined for delivery to a calling application.
     * @throws ResourceException
     *        If the recType record is not an instance of the IvoryRecord or Streamable interface.
     */
    public static void isValidIvoryRecordType(Record recType) throws ResourceException
    {
        // Null passes this check, since constructRecordFromBytes ignores a null output record.
        if (recType != null && !(recType instanceof IvoryRecord) && !(recType instanceof Streamable)) {
            throw new ResourceException(ServerUtil.getMessages().getOutputRecordTypeMsg());
        }
    }

    /**
     * This method constructs a response parameter object, by copying a byte array of 
     * response data from a server-side process into an instance of an IvoryRecord or 
     * Streamable object.
     * 
     * @param oRecord
     *        A native parameter object that will include the response data.
     * @param bytes
     *        The server-side response data.
     * @throws ResourceException
     *        If the data cannot be properly placed into the output parameter oRecord.
     */
    public static void constructRecordFromBytes(Record oRecord, byte[] bytes) throws ResourceException 
    {
        // A null output record is silently skipped, and the response is dropped.
        if (oRecord != null) {
            if (oRecord instanceof IvoryRecord) {
                ((IvoryRecord)oRecord).setBytes(bytes);
            } else if (oRecord instanceof javax.resource.cci.Streamable) {
                try {
                    // A null byte array causes an exception here, which is rethrown as a
                    // ResourceException.
                    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                    ((Streamable)oRecord).read(bais);
                } catch (Exception ex) { throw new ResourceException(ex.toString() + " " + ex.getMessage()); }
            } else { throw new ResourceException(ServerUtil.getMessages().getOutputRecordTypeMsg()); }
        }
    }

}
