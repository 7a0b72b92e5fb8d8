package minerio.mq;

import com.ibm.mq.MQC;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

import java.io.IOException;

/**
 * Gets or browses messages from a single queue. Each call records its result in succeeded and
 * records MQ codes for the caller to read afterwards.
 */
public class MQDELGET extends MQDELBSE {
	
	private boolean succeeded;
	private String pendingName;
	private boolean browseMode;
	private int returnDataLength;
	private MQQueueManager queueManager;
	private MQQueue queue;
	private MQGetMessageOptions getMessageOptionsHolder;
	private int unusedCounter;
	private int completionCode;
	private int reasonCode;
	private String reasonDescription;
	
	//Returned status codes
	//completionCode - COMPCODE - Completion code of the last request
	//reasonCode - REASON CODE - Reason code of the last request
	//returnDataLength - DATALENGTH - Length of data returned in the buffer
	
	public MQDELGET() {
		
		//Set initial status
		this.succeeded = true;
		this.pendingName = null;
		this.browseMode = false;
		this.returnDataLength = 0;
		
		//Create IBM MQ delegate objects
		this.getMessageOptionsHolder = new MQGetMessageOptions();
		
		//Initialize counters and statii
		this.unusedCounter = 0;
		this.completionCode = 0;
		this.reasonCode = 0;
	}
	
	//Disconnect pending queues and manager
	@Override
	public void dispose() {
		if (this.queue != null) CloseQueue();
		DisconnectQueue();
	}
			
	//Set wait time for message get functions
	public final void SetWaitInterval(int waitInterval) {
		this.getMessageOptionsHolder.waitInterval = waitInterval;
		// A wait interval of -1 or less means no wait, and the interval stored on the options is
		// then not used by the get.
		if (waitInterval > -1) {
			this.mMQGMO_WAIT = MQC.MQGMO_WAIT;
		} else {
			this.mMQGMO_WAIT = 0;
		}
	}
	
	//Set flag for browse mode
	public final void SetBrowseMode(int browseMode) {
		if (browseMode != 0) {
			this.browseMode = true;		
		} else {
			this.browseMode = false;
		}
		if (this.browseMode) {
			this.mMQOO_BROWSE = MQC.MQOO_BROWSE;
		} else {
			this.mMQOO_BROWSE = 0;
		}
	}
	
	//Set Queue Manager
	public final boolean SetQueueManager(String queueManagerName) {
		try {
			this.queueManager = new MQQueueManager(queueManagerName);
			this.succeeded = true;
		}
		catch (MQException ex) {
		    this.completionCode = ex.completionCode;
		    this.reasonCode = ex.reasonCode;
		    this.reasonDescription = ex.getMessage();
		    this.succeeded = false;
		}
		
		return this.succeeded;
	}
	
	//Open queue for reading
	public final boolean OpenQueue(String queueName) {
		try {
			// Browse mode must be set before the queue is opened, because the browse flag is added
			// to the open options here.
			this.queue = new MQQueue(this.queueManager, queueName, GetGetOpenOptions() + this.mMQOO_BROWSE, this.queueManager.getName(), null, null);
			this.succeeded = true;
		}
		catch (MQException ex) {
		    this.completionCode = ex.completionCode;
		    this.reasonCode = ex.reasonCode;
		    this.reasonDescription = ex.getMessage();
		    this.succeeded = false;
		}
		
		return this.succeeded;
	}
	
	//Read next available message from queue
	public final boolean GetMessage(byte[] returnMsgToken, byte[] returnDataBuffer, int dataBufferLength) {
		this.returnDataLength = 0;
		
		//Read MQ message if queue is open
		if (this.queue != null && this.queue.isOpen()) {
			
			//Set Get Message Options
			//Add MQGMO_SYNCPOINT when using default options outside browse mode
			if (this.UsingDefaultGetMessageOptions() && !this.browseMode) {
				this.getMessageOptionsHolder.options = this.GetGetMessageOptions() + MQC.MQGMO_SYNCPOINT;
			} else {
				this.getMessageOptionsHolder.options = this.GetGetMessageOptions();
			}
			this.getMessageOptionsHolder.matchOptions = this.GetGetMatchOptions();
			
			try {
				this.queue.get(this.mMessage, this.getMessageOptionsHolder);

				//Store length of data recovered from queue
				this.returnDataLength = this.mMessage.getMessageLength();
				// The whole message is read into the caller's buffer before its length is compared
				// with dataBufferLength, so a buffer smaller than the message throws and is
				// reported as a failure.
				this.mMessage.readFully(returnDataBuffer, 0, this.returnDataLength);

				//Return message token if in browse mode
				if (this.browseMode) System.arraycopy(this.getMessageOptionsHolder.msgToken, 0, returnMsgToken, 0, returnMsgToken.length);
				this.succeeded = true;
			}
			catch (IOException ex) {
			    // A read failure is reported with 2010 in both the completion code and the reason
			    // code.
			    this.completionCode = 2010; //MQException codes
			    this.reasonCode = 2010; //MQException codes
			    this.reasonDescription = ex.toString();
				System.out.println(ex.toString());
			    this.succeeded = false;
			} catch (MQException ex) {
			    this.completionCode = ex.completionCode;
			    this.reasonCode = ex.reasonCode;
			    this.reasonDescription = ex.getMessage();
				System.out.println(ex.toString());
			    this.succeeded = false;
			}			
			catch (Exception e) {
				this.completionCode = -1;
			    this.reasonCode = -1;
			    this.reasonDescription = e.toString();
				System.out.println(e.toString());
			    this.succeeded = false;
			}
			
			//Fail if the message is longer than the caller's buffer
			if (this.returnDataLength > dataBufferLength) {
				this.succeeded = false;
			} else if (this.returnDataLength < dataBufferLength ) {
			}  
		} else {
			this.succeeded = false;
		}
		
		return this.succeeded;
	}
	
	//Browse the message identified by the token, or only reposition to it
	public final boolean GetMessageByToken(byte[] returnMsgToken, byte[] returnDataBuffer, int dataBufferLength, int MQTokenAction) {
		GIIMQ_Functions giimq = new GIIMQ_Functions();
		this.returnDataLength = 0;
		
		//Read MQ message if queue is open
		if (this.queue != null && this.queue.isOpen()) {
			
			try {
				//Set Get Message Options
				this.getMessageOptionsHolder.options = MQC.MQGMO_BROWSE_FIRST;
				this.getMessageOptionsHolder.matchOptions = MQC.MQMO_MATCH_MSG_TOKEN;
				System.arraycopy(returnMsgToken, 0, this.getMessageOptionsHolder.msgToken, 0, returnMsgToken.length);
				
				this.queue.get(this.mMessage, this.getMessageOptionsHolder);
				if (MQTokenAction == giimq.MQBrowseByToken) {
					System.arraycopy(this.getMessageOptionsHolder.msgToken, 0, returnMsgToken, 0, returnMsgToken.length);
								
					//Store length of data recovered from queue
					this.returnDataLength = this.mMessage.getMessageLength();
					this.mMessage.readFully(returnDataBuffer, 0, this.returnDataLength);
				}
				this.succeeded = true;
			}
			catch (MQException ex) {
				this.completionCode = ex.completionCode;
			    this.reasonCode = ex.reasonCode;
			    this.reasonDescription = ex.getMessage();
				//Flag the failed reposition in the token buffer
				System.arraycopy("RepositionFailed".getBytes(), 0, returnMsgToken, 0, returnMsgToken.length);
				System.out.println(ex.toString());
				this.succeeded = false;
			}
			catch (Exception e) {
				this.completionCode = -1;
			    this.reasonCode = -1;
				this.reasonDescription = e.toString();
				System.out.println(e.toString());
				this.succeeded = false;	
			}
			
			//Fail if the message is longer than the caller's buffer
			if (this.returnDataLength > dataBufferLength) {
				this.succeeded = false;
			} else if (this.returnDataLength < dataBufferLength ) {
			}  
		} else {
			this.succeeded = false;
		}
		
		return this.succeeded;
	}
	
	//Browse the next message after the current position
	public final boolean GetNextByToken(byte[] returnMsgToken, byte[] returnDataBuffer, int dataBufferLength) {
		GIIMQ_Functions giimq = new GIIMQ_Functions();
		this.returnDataLength = 0;
		
		//Read MQ message if queue is open
		if (this.queue != null && this.queue.isOpen()) {
			
			try {
				//Set Get Message Options
				this.getMessageOptionsHolder.options = MQC.MQGMO_BROWSE_NEXT;
				this.getMessageOptionsHolder.matchOptions = MQC.MQMO_NONE;
				
				this.queue.get(this.mMessage, this.getMessageOptionsHolder);
				System.arraycopy(this.getMessageOptionsHolder.msgToken, 0, returnMsgToken, 0, returnMsgToken.length);

				//Store length of data recovered from queue
				this.returnDataLength = this.mMessage.getMessageLength();
				this.mMessage.readFully(returnDataBuffer, 0, this.returnDataLength);
				this.succeeded = true;
			}
			catch (IOException ex) {
			    this.completionCode = 2010; //MQException codes
			    this.reasonCode = 2010; //MQException codes
			    this.reasonDescription = ex.toString();
				System.out.println(ex.toString());
			    this.succeeded = false;
			}
			catch (MQException ex) {
				this.completionCode = ex.completionCode;
			    this.reasonCode = ex.reasonCode;
			    this.reasonDescription = ex.getMessage();
				System.out.println(ex.toString());
				//Mark the end of the browse list in the token buffer
				System.arraycopy("EndOfListReached".getBytes(), 0, returnMsgToken, 0, returnMsgToken.length);
			    this.succeeded = false;
			}			
			catch (Exception e) {
				this.completionCode = -1;
			    this.reasonCode = -1;
				this.reasonDescription = e.toString();
				System.out.println(e.toString());
			    this.succeeded = false;	
			}
			
			//Fail if the message is longer than the caller's buffer
			if (this.returnDataLength > dataBufferLength) {
				this.succeeded = false;
			} else if (this.returnDataLength < dataBufferLength ) {
			}  
		} else {
			this.succeeded = false;
		}
		
		return this.succeeded;
	}
	
	//Close queue and return success
	public final boolean CloseQueue() {
		
		this.succeeded = true;
		
		try {
			this.queue.close();
			this.succeeded = true;
		}
		catch (MQException ex) {
			// The close error is recorded only when no earlier code is stored, so the first error
			// is kept.
			if (this.completionCode == 0 && this.reasonCode == 0) {
			    this.completionCode = ex.completionCode;
			    this.reasonCode = ex.reasonCode;
			    this.reasonDescription = ex.getMessage();
			}
			System.out.println(ex.toString());
		    this.succeeded = false;
		}
		
		return this.succeeded;
	}
	
	//Disconnect manager and return success
	public final boolean DisconnectQueue() {
		
		try {
			this.queueManager.disconnect();
			this.succeeded = true;
		}
		catch (MQException ex) {
			// As with closing, an earlier error code is kept in preference to this one.
			if (this.completionCode == 0 && this.reasonCode == 0) {
			    this.completionCode = ex.completionCode;
			    this.reasonCode = ex.reasonCode;
			    this.reasonDescription = ex.getMessage();
			}
		    this.succeeded = false;
		}
		
		return this.succeeded;
	}
	
	//Get data actually loaded into buffer from last retrieval
	public final int GetReturnDataLength() {
		return this.returnDataLength;
	}
	
	//Get status of last call to MQ
	public final int GetCompletionCode() {
		return this.completionCode;
	}
	
	//Get reason code of last call to MQ
	public final int GetReasonCode() {	
		return this.reasonCode;
	}
	
	//Get reason description of last call to MQ
	public final String GetReasonDescription() {
		return this.reasonDescription;
	}
}
