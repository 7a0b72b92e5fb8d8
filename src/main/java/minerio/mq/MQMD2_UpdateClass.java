/*
 * Keeps one 4-byte integer slot for each MQMD2 field, 27 slots in MQMD2 field order, from Report
 * at index 0 to OriginalLength at index 26, in a 108-byte array. Slots are filled all at once from
 * a 108-byte array through InitByteArrayData or the two-argument constructor, or one at a time
 * through SetFlag. Every per-field getter reads through readField. readField returns 0 for any
 * slot unless a full array has been loaded, so the populated flag gates every read.
 */
package minerio.mq;

/**
 * This class is used to track which fields from an MQMD2 data structure
 * are to be read or updated in MQ.
 */
public class MQMD2_UpdateClass extends GIIMQ_ByteTools {
    /**
     * This value is what readField returns for an index past the last slot or while the data is
     * not populated.
     */
    private int defaultValue;    
    private int fieldCount;    
    private int fieldSize;    
    private int dataLength;    
    private boolean populated;    
    /**
     * Holds the result of the most recent readField call and is overwritten by every getter.
     */
    private int lastValue;  
    private byte []data;    
    
    public int GetByteSize()  {  
        return data.length;    
     }    
    
    private void initialize() {    
        defaultValue = 0;
        populated = false;    
        fieldCount = 27;    
        fieldSize = 4;    
        // 27 slots of 4 bytes give a 108-byte array.
        dataLength = fieldCount * fieldSize;    
        populated = false;  
        data = new byte[dataLength];    
        
        for (int ictr=0; ictr < dataLength; ictr++) {  
            data[ictr] = 0;    
         }    
    }    
    
    private int readField(int index) {    
        // Index 27 or above returns the default 0, while index 26 reads the last slot at offset
        // 104.
        if (index >= fieldCount) {  
            lastValue = defaultValue;    
        }   
        else if (IsPopulated()) {  
            // A slot is read at offset index times 4. For example, index 5 (CodedCharSetId) reads
            // bytes 20 to 23.
            lastValue = BytesToInt(data, index * 4); // 4 = C int length
        }   
        else {  
            lastValue = defaultValue;    
         }    
        
        return lastValue;    
    }    
    
    public MQMD2_UpdateClass(){
     initialize();
    }
    
    public MQMD2_UpdateClass(byte []byteArray, int byteArrayLength) {    
        initialize();    
        InitByteArrayData(byteArray, byteArrayLength);
    }       
    
    public void dispose()  {  
    
    }    
    
    public final boolean InitByteArrayData(byte[] byteSourceArray, int byteSourceArrayLength) {    
        // The old contents are discarded before the length check, so a mismatch leaves a zeroed
        // array with populated false. The check trusts the length argument, so the source array
        // must hold at least that many bytes. Passing a 364-byte MQMD2 image returns false.
        data = new byte[dataLength];    
        if (byteSourceArrayLength == dataLength) {  
            for (int ictr=0; ictr < dataLength; ictr++) {  
                data[ictr] = byteSourceArray[ictr];    
            }   
            
            populated = true;    
        }   
        else {  
            populated = false;    
         }    
        
        return populated;    
    }    
    
    public final boolean IsPopulated() {    
        return populated;    
    }    
    
    public final byte[] ReturnByteArray() {    
        // Returns the internal array itself, so writes by the caller change the slots directly.
        return data;    
    }    
    
    public final void SetFlag(int index) {    
        // Only the last byte of the slot is set, and populated is not changed. After the
        // no-argument constructor the getters therefore still return 0 until InitByteArrayData
        // succeeds.
        data[(index * 4) + 3] = (byte)1; // sets the last byte of the 4-byte field
    }    
    
    public final int GetReportFlag() {    
        return readField(  0  );    
    }
    
    public final int GetMsgTypeFlag() {     
        return readField(  1  );    
    
    }
    
    public final int GetExpiryFlag() {    
        return readField(  2  );    
    }
    
    public final int GetFeedbackFlag() {    
        return readField(  3  );    
    }    
    
    public final int GetEncodingFlag() {    
    
        return readField(  4  );    
    }    
    
    public final int GetCodedCharSetIdFlag() {    
    
        return readField(  5  );    
    }    
    
    public final int GetFormatFlag() {    
    
        return readField(  6  );    
    }    
    
    public final int GetPriorityFlag() {    
    
        return readField(  7  );    
    }    
    
    public final int GetPersistenceFlag() {    
    
        return readField(  8  );    
    }    
    
    public final int GetMsgIdFlag() {    
    
        return readField(  9  );    
    }    
    
    public final int GetCorrelIdFlag() {    
    
        return readField(  10  );    
    }    
    
    public final int GetBackoutCountFlag() {    
    
        return readField(  11  );    
    }    
    
    public final int GetReplyToQFlag() {    
    
        return readField(  12  );    
    }    
    
    public final int GetReplyToQMgrFlag() {    
    
        return readField(  13  );    
    }    
    
    public final int GetUserIdentifierFlag() {    
    
        return readField(  14  );    
    }    
    
    public final int GetAccountingTokenFlag() {    
    
        return readField(  15  );    
    }    
    
    public final int GetApplIdentityDataFlag() {    
    
        return readField(  16  );    
    }    
    
    public final int GetPutApplTypeFlag() {    
    
        return readField(  17  );    
    }    
    
    public final int GetPutApplNameFlag() {    
    
        return readField(  18  );    
    }    
    
    public final int GetPutDateFlag() {    
    
        return readField(  19  );    
    }    
    
    public final int GetPutTimeFlag() {    
    
        return readField(  20  );    
    }    
    
    public final int GetApplOriginDataFlag() {    
    
        return readField(  21  );    
    }    
    
    public final int GetGroupIdFlag() {    
    
        return readField(  22  );    
    }    
    
    public final int GetMsgSeqNumberFlag() {    
    
        return readField(  23  );    
    }    
    
    public final int GetOffsetFlag() {    
    
        return readField(  24  );    
    }    
    
    public final int GetMsgFlagsFlag() {    
    
        return readField(  25  );    
    }    
    
    public final int GetOriginalLengthFlag() {    
    
        return readField(  26  );    
    }    
    
    @Override
    public final String toString() {  
        String value = "";
        int ictr;
        int iReturnValue;
        StringBuffer outputString = new StringBuffer();
        for (ictr=0; ictr < fieldCount; ictr++) {  
            // Emits the 27 slot values, each followed by ", ".
            outputString.append(readField(ictr));    
            outputString.append(", ");    
        }   
        
        // Here ictr is 27, one past the last slot, so readField returns the default. The string
        // therefore holds 28 numbers and always ends in "0."; an unpopulated object prints 28
        // zeros.
        iReturnValue = readField(ictr);    
        outputString.append(iReturnValue);    
        outputString.append(".");    
        value = outputString.toString();    
        
        return value;    
    }

}
