package minerio.mq;

import com.ibm.mq.MQC;
import com.ibm.mq.MQMessage;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

/**
 * Holds one MQMessage plus the option state used to open queues and to build get, match and put
 * options; subclasses read and write through mMessage, so the setters here shape the next get or
 * put.
 */
public class MQDELBSE extends GIIMQ_ByteTools  {
		
	private int unusedHandle;
	private int expiryTicks;
	private int replyToQState;
	private int msgIdPutOption;
	private int correlIdPutOption;
	private boolean hasCorrelId;
	private boolean hasMsgId;
	private boolean hasGroupId;
	private boolean hasMsgSeqNumber;
	private int defaultPutOpenOptions;
	private int defaultGetOpenOptions;
	private int openOptionsOverride;
	private int getMessageOptions;
	private int getMessageOptionsOverride;
	private int putMessageOptions;
	private int putMessageOptionsOverride;
	private int getMatchOptions;
	
	protected MQMessage mMessage;
	protected int mMQOO_BROWSE;
	protected int mMQGMO_WAIT;
	protected MQMD2_UpdateClass mMQMD2_Update;
	protected MQMD2 mMQMD2;
	
	public MQDELBSE() {
		this.mMessage = new MQMessage();
		this.mMQMD2_Update = new MQMD2_UpdateClass();
		this.mMQMD2 = new MQMD2();
		
		this.unusedHandle = 0;
		this.msgIdPutOption = MQC.MQPMO_NEW_MSG_ID;
		this.correlIdPutOption = MQC.MQPMO_NEW_CORREL_ID;
		// The value 2 means no reply queue has been set; SetReplyToQ changes it to 1 only when it
		// receives a non-empty name.
		this.replyToQState = 2;
		this.mMQGMO_WAIT = 0;
		this.mMQOO_BROWSE = 0;
		this.hasCorrelId = false;
		this.hasGroupId = false;
		this.hasMsgId = false;
		this.hasMsgSeqNumber = false;
		// A value of -1 means no override is set; each option getter uses its override only when
		// the override is zero or more.
		this.openOptionsOverride = -1;
		// The flags are added rather than ORed, which works only because each constant is a
		// separate bit and is added once.
		this.defaultGetOpenOptions = MQC.MQOO_FAIL_IF_QUIESCING + MQC.MQOO_INPUT_AS_Q_DEF;
		this.defaultPutOpenOptions = MQC.MQOO_FAIL_IF_QUIESCING + MQC.MQOO_OUTPUT;
		this.getMessageOptionsOverride = -1;
		this.getMessageOptions = 0;
		this.getMatchOptions = 0;
		this.putMessageOptionsOverride = -1;
		this.putMessageOptions = 0;
	}
	
	//This object doesn't cache data required for disposal, so nothing happens
	public void dispose() {
		return;
	}
	
	//Set real MQ message fields from MQMD2Update data
	public final void ParseMQMD2(byte[] MQMD2UpdateClass, byte[] MQMD2Class, int[] expiryDuration) {
		// The flag block is loaded before the descriptor values so that each Get...Flag call below
		// refers to this call's input.
		this.mMQMD2_Update.InitByteArrayData(MQMD2UpdateClass, MQMD2UpdateClass.length);
		this.mMQMD2.ToInternalLayout(MQMD2Class);
		
		// Only fields whose update flag is non-zero are copied onto mMessage; every other field
		// keeps what the last get or set left there.
		if (this.mMQMD2_Update.GetReportFlag() != 0) SetReport(this.mMQMD2.Report);
		if (this.mMQMD2_Update.GetMsgTypeFlag() != 0) SetMsgType(this.mMQMD2.MsgType);
		// An explicit Expiry flag takes priority over expiryDuration, which is used only when it
		// has exactly five entries and at least one of them is positive.
		if (this.mMQMD2_Update.GetExpiryFlag() != 0) {
			SetExpiry(this.mMQMD2.Expiry);
		} else if (expiryDuration.length == 5 && (expiryDuration[0] > 0 || expiryDuration[1] > 0 || expiryDuration[2] > 0 || expiryDuration[3] > 0 || expiryDuration[4] > 0)) {
				SetExpiry(expiryDuration);
			}
		if (this.mMQMD2_Update.GetFeedbackFlag() != 0) SetFeedback(this.mMQMD2.Feedback);
		if (this.mMQMD2_Update.GetEncodingFlag() != 0) SetEncoding(this.mMQMD2.Encoding);
		if (this.mMQMD2_Update.GetCodedCharSetIdFlag() != 0) SetCodedCharSetId(this.mMQMD2.CodedCharSetId);
		if (this.mMQMD2_Update.GetFormatFlag() != 0) SetFormat(this.mMQMD2.Format);
		if (this.mMQMD2_Update.GetPriorityFlag() != 0) SetPriority(this.mMQMD2.Priority);
		if (this.mMQMD2_Update.GetPersistenceFlag() != 0) SetPersistence(this.mMQMD2.Persistence);
		// SetMsgId and SetCorrelId also change the put options and the get match options, so
		// turning on either flag affects the next put and the next get.
		if (this.mMQMD2_Update.GetMsgIdFlag() != 0) SetMsgId(this.mMQMD2.MsgId);
		if (this.mMQMD2_Update.GetCorrelIdFlag() != 0) SetCorrelId(this.mMQMD2.CorrelId);
		if (this.mMQMD2_Update.GetReplyToQFlag() != 0) SetReplyToQ(this.mMQMD2.ReplyToQ);
		if (this.mMQMD2_Update.GetReplyToQMgrFlag() != 0) SetReplyToQMgr(this.mMQMD2.ReplyToQMgr);
		if (this.mMQMD2_Update.GetUserIdentifierFlag() != 0) SetUserIdentifier(this.mMQMD2.UserIdentifier);
		if (this.mMQMD2_Update.GetAccountingTokenFlag() != 0) SetAccountingToken(this.mMQMD2.AccountingToken);
		if (this.mMQMD2_Update.GetApplIdentityDataFlag() != 0) SetApplIdentityData(this.mMQMD2.ApplIdentityData);
		if (this.mMQMD2_Update.GetPutApplTypeFlag() != 0) SetPutApplType(this.mMQMD2.PutApplType);
		if (this.mMQMD2_Update.GetPutApplNameFlag() != 0) SetPutApplName(this.mMQMD2.PutApplName);
		if (this.mMQMD2_Update.GetApplOriginDataFlag() != 0) SetApplOriginData(this.mMQMD2.ApplOriginData);
		if (this.mMQMD2_Update.GetGroupIdFlag() != 0) SetGroupId(this.mMQMD2.GroupId);
		if (this.mMQMD2_Update.GetMsgSeqNumberFlag() != 0) SetMsgSeqNumber(this.mMQMD2.MsgSeqNumber);
		if (this.mMQMD2_Update.GetOffsetFlag() != 0) SetOffset(this.mMQMD2.Offset);
		if (this.mMQMD2_Update.GetMsgFlagsFlag() != 0) SetMsgFlags(this.mMQMD2.MsgFlags);
		if (this.mMQMD2_Update.GetOriginalLengthFlag() != 0) SetOriginalLength(this.mMQMD2.OriginalLength);
	}
	
	//Copy the MQ message fields into the MQMD2 structure
	public final void UpdateMQMD2() {
		// This is the reverse of ParseMQMD2 and copies every field, including BackoutCount,
		// PutDate and PutTime, which ParseMQMD2 never writes.
		this.mMQMD2.Report = GetReport();
		this.mMQMD2.MsgType = GetMsgType();
		this.mMQMD2.Expiry = GetExpiry();
		this.mMQMD2.Feedback = GetFeedback();
		this.mMQMD2.Encoding = GetEncoding();
		this.mMQMD2.CodedCharSetId = GetCodedCharSetId();
		this.mMQMD2.Format = GetFormat();
		this.mMQMD2.Priority = GetPriority();
		this.mMQMD2.Persistence = GetPersistence();
		this.mMQMD2.MsgId = GetMsgId();
		this.mMQMD2.CorrelId = GetCorrelId();
		this.mMQMD2.BackoutCount = GetBackoutCount();
		this.mMQMD2.ReplyToQ = GetReplyToQ();
		this.mMQMD2.ReplyToQMgr = GetReplyToQMgr();
		this.mMQMD2.UserIdentifier = GetUserIdentifier();
		this.mMQMD2.AccountingToken = GetAccountingToken();
		this.mMQMD2.ApplIdentityData = GetApplIdentityData();
		this.mMQMD2.PutApplType = GetPutApplType();
		this.mMQMD2.PutApplName = GetPutApplName();
		// PutDate and PutTime come from the put time stored on the message.
		this.mMQMD2.PutDate = GetPutDate();
		this.mMQMD2.PutTime = GetPutTime();
		this.mMQMD2.ApplOriginData = GetApplOriginData();
		this.mMQMD2.GroupId = GetGroupId();
		this.mMQMD2.MsgSeqNumber = GetMsgSeqNumber();
		this.mMQMD2.Offset = GetOffset();
		this.mMQMD2.MsgFlags = GetMsgFlags();
		this.mMQMD2.OriginalLength = GetOriginalLength();
	}
		
	//Get report
	public final int GetReport() {
		return this.mMessage.report;
	}
		
	//Set report for put messages
	public final void SetReport(int Report) {
		this.mMessage.report = Report;
	}
		
	//Get message type
	public final int GetMsgType() {
		return this.mMessage.messageType;
	}
		
	//Set message type for put messages
	public final void SetMsgType(int MsgType) {
		this.mMessage.messageType = MsgType;
	}
		
	//Get expiry in tenths of a second
	public final int GetExpiry() {
		return this.mMessage.expiry;
	}
		
	//Set expiry in tenths of a second for put messages
	public final void SetExpiry(int Expiry) {
		this.mMessage.expiry = Expiry;
	}
	
	//Set expiry from days, hours, minutes, seconds and tenths of a second
	public final void SetExpiry(int[] expiry) {
		this.expiryTicks = 0;
		this.expiryTicks += expiry[0] * 24 * 60 * 60 * 10;
		this.expiryTicks += expiry[1] * 60 * 60 * 10;
		this.expiryTicks += expiry[2] * 60 * 10;
		this.expiryTicks += expiry[3] * 10;
		this.expiryTicks += expiry[4];
		// When the int sum overflows to a negative number, expiry is set to unlimited instead of a
		// negative value.
		if (this.expiryTicks < 0) this.expiryTicks = MQC.MQEI_UNLIMITED;
		 
		this.mMessage.expiry = this.expiryTicks;
	}
		
	//Get feedback
	public final int GetFeedback() {
		return this.mMessage.feedback;
	}
		
	//Set message feedback for put messages
	public final void SetFeedback(int Feedback) {
		this.mMessage.feedback = Feedback;
	}
		
	//Get encoding value
	public final int GetEncoding() {
		return this.mMessage.encoding;
	}
		
	//Set encoding for put messages
	public final void SetEncoding(int Encoding) {
		this.mMessage.encoding = Encoding;
	}
		
	//Get CodedCharSetId
	public final int GetCodedCharSetId() {
		return this.mMessage.characterSet;
	}
		
	//Set CCSID for put messages
	public final void SetCodedCharSetId(int CharacterSet) {
		this.mMessage.characterSet = CharacterSet;
	}
		
	//Get message format
	public final String GetFormat() {
		return this.mMessage.format;
	}
		
	//Set message format for put messages
	public final void SetFormat(String Format) {
		this.mMessage.format = Format;
	}
		
	//Get message priority
	public final int GetPriority() {
		return this.mMessage.priority;
	}
		
	//Set message priority for put messages
	public final void SetPriority(int Priority) {
		this.mMessage.priority = Priority;
	}
	
	//Get message persistence
	public final int GetPersistence() {
		return this.mMessage.persistence;
	}
		
	//Set message persistence for put messages
	public final void SetPersistence(int Persistence) {
		this.mMessage.persistence = Persistence;
	}
	
	//Get MsgId
	public final byte[] GetMsgId() {
		return this.mMessage.messageId;
	}
		
	//Set message id for the next put message
	public final void SetMsgId(byte[] MsgId) {
        // A non-empty id turns off MQPMO_NEW_MSG_ID so the next put keeps this id, and it also
        // turns on id matching for the next get. An empty id restores the new-id option.
        this.msgIdPutOption = 0;
		if (MsgId.length > 0) {
			this.hasMsgId = true;
		} else {
			this.hasMsgId = false;
			this.msgIdPutOption = MQC.MQPMO_NEW_MSG_ID;
		}
		// Only min(existing length, input length) bytes are copied into the existing array, so a
		// longer input is truncated and a shorter one leaves the trailing bytes unchanged.
		CopyBytesToBytes(this.mMessage.messageId, 0, MsgId, 0, Math.min(this.mMessage.messageId.length, MsgId.length));
	}
		
	//Get CorrelId
	public final byte[] GetCorrelId() {
		return this.mMessage.correlationId;
	}
		
	//Set correlation id for the next put message
	public final void SetCorrelId(byte[] CorrelId) {
		// This follows the same rule as SetMsgId: a non-empty value keeps the id on put and
		// matches on it on get, and an empty value asks MQ for a new one.
		this.correlIdPutOption = 0;
		if (CorrelId.length > 0) {
			this.hasCorrelId = true;
		} else {
			this.hasCorrelId = false;
			this.correlIdPutOption = MQC.MQPMO_NEW_CORREL_ID;
		}
		CopyBytesToBytes(this.mMessage.correlationId, 0, CorrelId, 0, Math.min(this.mMessage.correlationId.length, CorrelId.length));
	}
	
	//Get BackoutCount
	public final int GetBackoutCount() {
		return this.mMessage.backoutCount;
	}
		
	//Get ReplyToQ
	public final String GetReplyToQ() {
		return this.mMessage.replyToQueueName;
	}
		
	//Set queue name for reply messages
	public final void SetReplyToQ(String ReplyToQ) {
		// An empty name is ignored, which leaves the previous reply queue and replyToQState as
		// they were.
		if (ReplyToQ.length() > 0) {
			this.replyToQState = 1;
			this.mMessage.replyToQueueName = ReplyToQ;
		}
	}
		
	//Get ReplyToQMgr
	public final String GetReplyToQMgr() {
		return this.mMessage.replyToQueueManagerName;
	}
		
	//Set Queue Manager for reply messages
	public final void SetReplyToQMgr(String ReplyToQMgr) {
		// An empty name is ignored, which keeps the previous queue manager name.
		if (ReplyToQMgr.length() > 0) {
			this.mMessage.replyToQueueManagerName = ReplyToQMgr;
		}
	}
	
	//Get UserIdentifier
	public final String GetUserIdentifier() {
		return this.mMessage.userId;
	}
		
	//Set UserIdentifier for the next put message
	public final void SetUserIdentifier(String UserIdentifier) {
		this.mMessage.userId = UserIdentifier;
	}
	
	//Get AccountingToken
	public final byte[] GetAccountingToken() {
		return this.mMessage.accountingToken;
	}
		
	//Set accounting token for the next put message
	public final void SetAccountingToken(byte[] AccountingToken) {
		this.mMessage.accountingToken = AccountingToken;
	}
	
	//Get appl identity data
	public final String GetApplIdentityData() {
		return this.mMessage.applicationIdData;
	}	
		
	//Set appl identity data for the next put message
	public final void SetApplIdentityData(String ApplIdentityData) {
		this.mMessage.applicationIdData = ApplIdentityData;
	}
	
	//Get appl type
	public final int GetPutApplType() {
		return this.mMessage.putApplicationType;
	}
		
	//Set appl type for the next put message
	public final void SetPutApplType(int PutApplType) {
		this.mMessage.putApplicationType = PutApplType;
	}
	
	//Get appl name
	public final String GetPutApplName() {
		return this.mMessage.putApplicationName;
	}
		
	//Set appl name for the next put message
	public final void SetPutApplName(String PutApplName) {
		this.mMessage.putApplicationName = PutApplName;
	}
	
	//Get put date, formatted from the message's put time
	public final String GetPutDate() {
		// Eight spaces is the fallback if formatting throws. Otherwise the result is yyyyMMdd from
		// the message's put time, for example 20240131.
		String putDate = "        ";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat ("yyyyMMdd");
			GregorianCalendar gc = this.mMessage.putDateTime;
            putDate = sdf.format(gc.getTime());
        } catch (Exception e) {}
		return putDate.toString();
	}
	
	//Get put time, formatted from the message's put time
	public final String GetPutTime() {
		String putTime = "        ";
        try {
            // The format HHmmssSSS produces nine characters, for example 134502123, while the
            // fallback value is eight spaces.
            SimpleDateFormat sdf = new SimpleDateFormat ("HHmmssSSS");
			GregorianCalendar gc = this.mMessage.putDateTime;
            putTime = sdf.format(gc.getTime());
            System.out.println(putTime.toString());
        } catch (Exception e) {}
		return putTime.toString();
	}
	
	//Get put appl data
	public final String GetApplOriginData() {
		return this.mMessage.applicationOriginData;
	}
	
	//Set application origin data for the next put message
	public final void SetApplOriginData(String ApplOriginData) {
		this.mMessage.applicationOriginData = ApplOriginData;
	}
	
	//Get GroupId
	public final byte[] GetGroupId() {
		return this.mMessage.groupId;
	}
	
	//Set GroupId for the next put message
	public final void SetGroupId(byte[] GroupId) {
		// A non-empty group id turns on group-id matching for the next get. Unlike SetMsgId, the
		// array is assigned directly instead of copied.
		if (GroupId.length > 0) {
			this.hasGroupId = true;
		} else {
			this.hasGroupId = false;
		}
		this.mMessage.groupId = GroupId;
	}
		
	//Get MsgSeqNumber
	public final int GetMsgSeqNumber() {
		return this.mMessage.messageSequenceNumber;
	}
	
	//Set MsgSeqNumber for the next put message
	public final void SetMsgSeqNumber(int MsgSeqNumber) {
		// Only a positive sequence number turns on sequence-number matching; zero or a negative
		// number turns it off.
		if (MsgSeqNumber > 0) {
			this.hasMsgSeqNumber = true;	
		} else {
			this.hasMsgSeqNumber = false;
		}
		this.mMessage.messageSequenceNumber = MsgSeqNumber;		
	}
	
	//Get offset
	public final int GetOffset() {
		return this.mMessage.offset;
	}
	
	//Set offset for the next put message
	public final void SetOffset(int Offset) {
		this.mMessage.offset = Offset;
	}
	
	//Get message flags
	public final int GetMsgFlags() {
		return this.mMessage.messageFlags;
	}
	
	//Set message flags for the next put message
	public final void SetMsgFlags(int MsgFlags) {
		this.mMessage.messageFlags = MsgFlags;
	}
	
	//Get original length
	public final int GetOriginalLength() {
		return this.mMessage.originalLength;
	}
	
	//Set original length for the next put message
	public final void SetOriginalLength(int OriginalLength) {
		this.mMessage.originalLength = OriginalLength;
	}

	//- - - - - - - - - MQ Parameter Methods - - - - - - - - - - - - - - - - - - - - - - - -
	
	public final void OverrideOpenOptions(int openOption) {
		this.openOptionsOverride = openOption;
	}
	
	public final int GetPutOpenOptions() {
		// A single override applies to both put and get opens whenever it is zero or more.
		if (this.openOptionsOverride >= 0) return this.openOptionsOverride;
		else return this.defaultPutOpenOptions;
	}
	
	public final int GetGetOpenOptions() {
		if (this.openOptionsOverride >= 0) return this.openOptionsOverride;
		else return this.defaultGetOpenOptions;
	}
	
	public final void OverrideGetMessageOptions(int openOption) {
		this.getMessageOptionsOverride = openOption;
	}
	
	/**
	 * The default is the wait flag plus MQGMO_BROWSE_FIRST when browse mode is on; both come from
	 * the setters in MQDELGET.
	 */
	public final int GetGetMessageOptions() {
		if (this.getMessageOptionsOverride >= 0) return this.getMessageOptionsOverride;
		else {
			this.getMessageOptions = this.mMQGMO_WAIT;
			if (this.mMQOO_BROWSE > 0) this.getMessageOptions += MQC.MQGMO_BROWSE_FIRST;
			return this.getMessageOptions;
		}
	}
	
	public final int GetGetMatchOptions() {
		// This is rebuilt on every call from the has... flags set by the most recent id, group and
		// sequence setters.
		this.getMatchOptions = 0;
		if (this.hasCorrelId) this.getMatchOptions += MQC.MQMO_MATCH_CORREL_ID;
		if (this.hasGroupId) this.getMatchOptions += MQC.MQMO_MATCH_GROUP_ID;
		if (this.hasMsgId) this.getMatchOptions += MQC.MQMO_MATCH_MSG_ID;
		if (this.hasMsgSeqNumber) this.getMatchOptions += MQC.MQMO_MATCH_MSG_SEQ_NUMBER;
		return this.getMatchOptions;
	}
	
	public final boolean UsingDefaultGetMessageOptions() {
		if (this.getMessageOptionsOverride < 0) return true;
		else return false;
	}
	
	public final void OverridePutMessageOptions(int openOption) {
		this.putMessageOptionsOverride = openOption;
	}
	
	public final int GetPutMessageOptions() {
		if (this.putMessageOptionsOverride >= 0) return this.putMessageOptionsOverride;
		else {
			// The default puts outside syncpoint and adds the new-id options that SetMsgId and
			// SetCorrelId leave on.
			this.putMessageOptions = MQC.MQPMO_NO_SYNCPOINT + this.msgIdPutOption + this.correlIdPutOption;
			return this.putMessageOptions;
		}
	}
}
