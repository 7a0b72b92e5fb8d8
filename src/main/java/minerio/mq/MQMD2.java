/*
 * Holds every field of a version-2 MQ message descriptor as public members and converts it between
 * a fixed 364-byte flat layout, these Java fields, and an IBM MQ MQMD object. ToInternalLayout
 * parses the flat bytes into the fields. updateByteArray packs the fields back into the private
 * byteBuffer at the same offsets, and GetByteArray or ReturnByteArray hand out that packed result.
 * WSMQMDToMQMD2 and MQMD2ToWSMQMD copy field by field to and from an MQMD, turning its calendar
 * put time into the eight-character date and time strings and back.
 */
package minerio.mq;

import com.ibm.mq.MQMD;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

/**
 *
 * This class mimics the MQ MQMD 2 structure. It provides methods for creating /
 * initializing an MQMD2 object from a byte array of data, returning a byte
 * array of data from a populated MQMD2 object, copying data from an IBM WebSphere MQ's
 * com.ibm.mq.MQMD object to an MQMD2 object / data structure, and
 * copying data from an MQMD2 object / data structure to an
 * com.ibm.mq.MQMD object.
 */
public class MQMD2 extends GIIMQ_ByteTools {
    public String StrucId;
    public int Version;
    public int Report;
    public int MsgType;
    public int Expiry;
    public int Feedback;
    public int Encoding;
    public int CodedCharSetId;
    public String Format; //L=8
    public int Priority;
    public int Persistence;
    public byte[] MsgId; //L=24
    public byte[] CorrelId; //L=24
    public int BackoutCount;
    public String ReplyToQ; //L=48
    public String ReplyToQMgr; //L=48
    public String UserIdentifier; //L=12
    public byte[] AccountingToken; //L=32
    public String ApplIdentityData; //L=32 - CHAR32
    public int PutApplType;
    public String PutApplName; //L=28
    public String PutDate; //L=8
    public String PutTime; //L=8
    public String ApplOriginData; //L=4 - CHAR4
    public byte[] GroupId; //L=24
    public int MsgSeqNumber;
    public int Offset;
    public int MsgFlags;
    public int OriginalLength;
    /**
     * Sized to 364 bytes because the last slot, OriginalLength, starts at offset 360 and is 4
     * bytes wide. The same array is refilled on every pack.
     */
    private byte[] byteBuffer;


    public MQMD2() {
        // Strings and arrays are pre-sized to their slot widths, with strings filled with NUL
        // characters, so an object that is packed before anything is assigned still has a value of
        // slot length for each field.
        StrucId = new String(new char[4]);
        Format = new String(new char[8]);
        MsgId = new byte[24];
        CorrelId = new byte[24];
        ReplyToQ = new String(new char[48]);
        ReplyToQMgr = new String(new char[48]);
        UserIdentifier = new String(new char[12]);
        AccountingToken = new byte[32];
        ApplIdentityData = new String(new char[32]);
        PutApplName = new String(new char[28]);
        PutDate = new String(new char[8]);
        PutTime = new String(new char[8]);
        ApplOriginData = new String(new char[4]);
        GroupId = new byte[24];
        byteBuffer = new byte[364];
    }

    public boolean ToInternalLayout(byte[] data) {
      try {
        // Strings are decoded with the platform default charset. The input must hold at least 364
        // bytes. Otherwise an exception is caught and false is returned, but fields parsed before
        // the failure keep their new values. For example, a 100-byte array gets through
        // BackoutCount at offset 96 and fails at ReplyToQ at offset 100.
        StrucId = new String(data, 0, 4);
        Version = BytesToInt(data, 4);
        Report = BytesToInt(data, 8);
        MsgType = BytesToInt(data, 12);
        Expiry = BytesToInt(data, 16);
        Feedback = BytesToInt(data, 20);
        Encoding = BytesToInt(data, 24);
        CodedCharSetId = BytesToInt(data, 28);
        Format = new String(data, 32, 8);
        Priority = BytesToInt(data, 40);
        Persistence = BytesToInt(data, 44);
        // The argument order is destination, destination offset, source, source offset, length, so
        // this fills the existing 24-byte MsgId array from offset 48 of the input.
        CopyBytesToBytes(MsgId, 0, data, 48, 24);
        CopyBytesToBytes(CorrelId, 0, data, 72, 24);
        BackoutCount = BytesToInt(data, 96);
        ReplyToQ = new String(data, 100, 48);
        ReplyToQMgr = new String(data, 148, 48);
        UserIdentifier = new String(data, 196, 12);
        CopyBytesToBytes(AccountingToken, 0, data, 208, 32);
        ApplIdentityData = new String(data, 240, 32);
        PutApplType = BytesToInt(data, 272);
        PutApplName = new String(data, 276, 28);
        PutDate = new String(data, 304, 8);
        PutTime = new String(data, 312, 8);
        ApplOriginData = new String(data, 320, 4);
        CopyBytesToBytes(GroupId, 0, data, 324, 24);
        MsgSeqNumber = BytesToInt(data, 348);
        Offset = BytesToInt(data, 352);
        MsgFlags = BytesToInt(data, 356);
        OriginalLength = BytesToInt(data, 360);
        return true;
      } catch (Exception e) {
        return false;
      }
    }

    public boolean GetByteArray(byte[] data) {
      // The caller's array must be exactly 364 bytes. A 363- or 365-byte array returns false
      // before any packing happens.
      if (data.length != byteBuffer.length) {
        return false;
      } else {
        try {
          if (!updateByteArray()) {
            return false;
          }
          CopyBytesToBytes(data, 0, byteBuffer, 0, byteBuffer.length);
          return true;
        } catch (Exception e) {
          return false;
        }
      }
    }
    
    public byte[] ReturnByteArray() {
        // The pack result is ignored and the internal buffer itself is returned, not a copy.
        // Writes by the caller change it, and the next pack overwrites them.
        updateByteArray();
        return byteBuffer;
    }
    
    public int GetByteSize()  {
        return byteBuffer.length;
    }
    
    public boolean WSMQMDToMQMD2(MQMD MQMDObj) {
      try {
        // StrucId and Version are fixed to "MQMD" and 2 rather than taken from the MQMD object.
        StrucId = "MQMD";
        Version = 2;
          Report = MQMDObj.report;
          MsgType = MQMDObj.messageType;
          Expiry = MQMDObj.expiry;
          Feedback = MQMDObj.feedback;
          Encoding = MQMDObj.encoding;
          CodedCharSetId = MQMDObj.characterSet;
          Format = MQMDObj.format;
          Priority = MQMDObj.priority;
          Persistence = MQMDObj.persistence;
          // The arrays are assigned by reference, so this object and the MQMD share MsgId,
          // CorrelId, AccountingToken and GroupId, and a change through either one is seen by
          // both. The strings are taken as they are, not padded to slot width.
          MsgId = MQMDObj.messageId;
          CorrelId = MQMDObj.correlationId;
          BackoutCount = MQMDObj.backoutCount;
          ReplyToQ = MQMDObj.replyToQueueName;
          ReplyToQMgr = MQMDObj.replyToQueueManagerName;
          UserIdentifier = MQMDObj.userId;
        AccountingToken = MQMDObj.accountingToken;
          ApplIdentityData = MQMDObj.applicationIdData;
          PutApplType = MQMDObj.putApplicationType;
          PutApplName = MQMDObj.putApplicationName;
        try {
          // yyyyMMdd gives exactly eight characters. Any failure, such as a null putDateTime,
          // leaves eight spaces instead.
          java.text.SimpleDateFormat sdfDate = new java.text.SimpleDateFormat("yyyyMMdd");
          java.util.GregorianCalendar gcCalDate = MQMDObj.putDateTime;
          PutDate = sdfDate.format(gcCalDate.getTime());
        } catch (Exception fx) {
          PutDate = "        ";
        }
        try {
          // HHmmssSSS gives nine characters. For example, 14:05:09.007 becomes "140509007", and
          // MQMD2ToWSMQMD reads back only the first six.
          java.text.SimpleDateFormat sdfTime = new java.text.SimpleDateFormat("HHmmssSSS");
          java.util.GregorianCalendar gcCalTime = MQMDObj.putDateTime;
          PutTime = sdfTime.format(gcCalTime.getTime());
        } catch (Exception fx) {
          PutTime = "        ";
        }
          ApplOriginData = MQMDObj.applicationOriginData;
          GroupId = MQMDObj.groupId;
          MsgSeqNumber = MQMDObj.messageSequenceNumber;
          Offset = MQMDObj.offset;
          MsgFlags = MQMDObj.messageFlags;
          OriginalLength = MQMDObj.originalLength;
          return true;
      } catch (Exception e) {
        return false;
      }
    }

    public boolean MQMD2ToWSMQMD(MQMD MQMDObj) {
      try {
        Integer i_Year;
        Integer i_Month;
        Integer i_Day;
        Integer i_Hour;
        Integer i_Minute;
        Integer i_Second;
        // PutDate is YYYYMMDD, PutTime starts with HHMMSS
        try {
          // Year comes from characters 0 to 3, month from 4 to 5 and day from 6 to 7. A PutTime of
          // "140509007" gives 14, 5 and 9. Space or NUL content, such as the fallback strings or
          // the constructor's defaults, fails to parse, and every part then falls back to zero
          // together.
          i_Year = new Integer(PutDate.substring(0, 4));
          i_Month = new Integer(PutDate.substring(4, 6));
          i_Day = new Integer(PutDate.substring(6, 8));
          i_Hour = new Integer(PutTime.substring(0, 2));
          i_Minute = new Integer(PutTime.substring(2, 4));
          i_Second = new Integer(PutTime.substring(4, 6));
          } catch (Exception fx) {
            i_Year = new Integer(0);
            i_Month = new Integer(0);
            i_Day = new Integer(0);
            i_Hour = new Integer(0);
            i_Minute = new Integer(0);
            i_Second = new Integer(0);
          }
          MQMDObj.report = Report;
            MQMDObj.messageType = MsgType;
            MQMDObj.expiry = Expiry;
            MQMDObj.feedback = Feedback;
            MQMDObj.encoding = Encoding;
            MQMDObj.characterSet = CodedCharSetId;
      MQMDObj.format = Format;
            MQMDObj.priority = Priority;
            MQMDObj.persistence = Persistence;
            // As in WSMQMDToMQMD2, the arrays are handed over by reference rather than copied.
            MQMDObj.messageId = MsgId;
            MQMDObj.correlationId = CorrelId;
            MQMDObj.backoutCount = BackoutCount;
            MQMDObj.replyToQueueName = ReplyToQ;
            MQMDObj.replyToQueueManagerName = ReplyToQMgr;
            MQMDObj.userId = UserIdentifier;
      MQMDObj.accountingToken = AccountingToken;
            MQMDObj.applicationIdData = ApplIdentityData;
            MQMDObj.putApplicationType = PutApplType;
            MQMDObj.putApplicationName = PutApplName;
            // The month is reduced by one because GregorianCalendar months count from zero, so
            // "03" becomes 2. Milliseconds in PutTime are not carried over.
            MQMDObj.putDateTime = new java.util.GregorianCalendar(
              i_Year.intValue(),
              i_Month.intValue() - 1,
              i_Day.intValue(),
              i_Hour.intValue(),
              i_Minute.intValue(),
              i_Second.intValue()
            );
            MQMDObj.applicationOriginData = ApplOriginData;
            MQMDObj.groupId = GroupId;
            MQMDObj.messageSequenceNumber = MsgSeqNumber;
            MQMDObj.offset = Offset;
            MQMDObj.messageFlags = MsgFlags;
            MQMDObj.originalLength = OriginalLength;
      return true;
      } catch (Exception e) {
        return false;
      }
    }

    private boolean updateByteArray() {
      try {
        // Writes each field at the same offset ToInternalLayout reads it from, so a changed slot
        // must be changed in both places. For example, GroupId spans 324 to 347, which is why
        // MsgSeqNumber starts at 348.
        CopyStringToBytes(byteBuffer, 0, StrucId, 0, 4);
        CopyBytesToBytes(byteBuffer, 4, IntToBytes(Version), 0, 4);
        CopyBytesToBytes(byteBuffer, 8, IntToBytes(Report), 0, 4);
        CopyBytesToBytes(byteBuffer, 12, IntToBytes(MsgType), 0, 4);
        CopyBytesToBytes(byteBuffer, 16, IntToBytes(Expiry), 0, 4);
        CopyBytesToBytes(byteBuffer, 20, IntToBytes(Feedback), 0, 4);
        CopyBytesToBytes(byteBuffer, 24, IntToBytes(Encoding), 0, 4);
        CopyBytesToBytes(byteBuffer, 28, IntToBytes(CodedCharSetId), 0, 4);
        CopyStringToBytes(byteBuffer, 32, Format, 0, 8);
        CopyBytesToBytes(byteBuffer, 40, IntToBytes(Priority), 0, 4);
        CopyBytesToBytes(byteBuffer, 44, IntToBytes(Persistence), 0, 4);
        // Each copy uses the fixed slot length, so a source array shorter than its slot makes the
        // copy throw, and the whole pack returns false.
        CopyBytesToBytes(byteBuffer, 48, MsgId, 0, 24);
        CopyBytesToBytes(byteBuffer, 72, CorrelId, 0, 24);
        CopyBytesToBytes(byteBuffer, 96, IntToBytes(BackoutCount), 0, 4);
        CopyStringToBytes(byteBuffer, 100, ReplyToQ, 0, 48);
        CopyStringToBytes(byteBuffer, 148, ReplyToQMgr, 0, 48);
        CopyStringToBytes(byteBuffer, 196, UserIdentifier, 0, 12);
        CopyBytesToBytes(byteBuffer, 208, AccountingToken, 0, 32);
        CopyStringToBytes(byteBuffer, 240, ApplIdentityData, 0, 32);
        CopyBytesToBytes(byteBuffer, 272, IntToBytes(PutApplType), 0, 4);
        CopyStringToBytes(byteBuffer, 276, PutApplName, 0, 28);
        CopyStringToBytes(byteBuffer, 304, PutDate, 0, 8);
        CopyStringToBytes(byteBuffer, 312, PutTime, 0, 8);
        CopyStringToBytes(byteBuffer, 320, ApplOriginData, 0, 4);
        CopyBytesToBytes(byteBuffer, 324, GroupId, 0, 24);
        CopyBytesToBytes(byteBuffer, 348, IntToBytes(MsgSeqNumber), 0, 4);
        CopyBytesToBytes(byteBuffer, 352, IntToBytes(Offset), 0, 4);
        CopyBytesToBytes(byteBuffer, 356, IntToBytes(MsgFlags), 0, 4);
        CopyBytesToBytes(byteBuffer, 360, IntToBytes(OriginalLength), 0, 4);
        return true;
      } catch (Exception e) {
        return false;
      }
    }
}
