package minerio.mq;

import com.ibm.mq.MQC;
import com.ibm.mq.MQException;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

/**
 * Opens a queue only to inquire about it and reports its current depth through
 * GetReturnDataLength.
 */
public class MQDELNUM extends MQDELBSE {
	
	private boolean succeeded;
	private int returnDataLength;
	private MQQueueManager queueManager;
	private MQQueue queue;
	private int completionCode;
	private int reasonCode;
	private String reasonDescription;
	
	//Returned status codes
	//completionCode - COMPCODE - Completion code of the last request
	//reasonCode - REASON CODE - Reason code of the last request
	//returnDataLength - DATALENGTH - Queue depth from the last query
	
	//Disconnect pending queues and manager
	@Override
	public void dispose() {
		if (this.queue != null) {
			CloseQueue();
		}
		DisconnectQueue();
	}
		
	
	//Set up initial status values
	public MQDELNUM() {
		
		//Set initial status
		this.succeeded = true;
		this.returnDataLength = 0;
		
		//Initialize counters and statii
		this.completionCode = 0;
		this.reasonCode = 0;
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
	
	//Open queue for inquiry
	public final boolean OpenQueue(String queueName) {
		try {
			// The queue is opened for inquiry only, which is enough to read the depth and does not
			// allow get or put.
			this.queue = new MQQueue(this.queueManager, queueName, MQC.MQOO_INQUIRE, this.queueManager.getName(), null, null);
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
	
	//Get queue depth
	public final boolean GetDepth() {
		// The depth is reset first, so a failed query reports 0 instead of an older depth.
		this.returnDataLength = 0;
		
		//Query depth if queue is open
		if (this.queue != null && this.queue.isOpen()) {
			
			try {
				// The depth value is kept in returnDataLength, which GetReturnDataLength returns.
				this.returnDataLength = this.queue.getCurrentDepth();
				this.succeeded = true;
			}
			catch (MQException ex) {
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
			// The close error is recorded only if no earlier error is already stored, so the first
			// failure is kept.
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
			// The disconnect error is likewise recorded only when no earlier code is stored.
			if (this.completionCode == 0 && this.reasonCode == 0) {
			    this.completionCode = ex.completionCode;
			    this.reasonCode = ex.reasonCode;
			    this.reasonDescription = ex.getMessage();
			}
		    this.succeeded = false;
		}
		
		return this.succeeded;
	}
	
	//Get queue depth from the last query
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
