/*
 * Function codes 0 to 5 matched against the decoded parameter block's function field.
 */
package minerio.mq;

public class GIIMQ_Functions {

	public int MQGETFCT = 0;
	public int MQPUTFCT = 1;
	public int MQBrowseFirst = 2;
	public int MQBrowseNext = 3;
	public int MQGetQueueDepth = 4;
	public int MQBrowseByToken = 5;
	
	
	public GIIMQ_Functions() {
		
	}
	
}
