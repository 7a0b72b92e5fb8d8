/*
 * Carries out one queue request for a callback that passes four byte arrays: a parameter block, an
 * input MQMD2 area, an output MQMD2 area and a message buffer. The parameter block is decoded into
 * a GIIMQ_Parms, and its function code selects the put, get/browse or queue-depth routine. Each
 * routine runs the same steps in order: set queue manager, open queue, do the operation, close,
 * disconnect. The first step that fails stores its description, completion code and reason code in
 * parms. Parms is then serialized with the return code and copied back into the caller's first
 * array, so the caller reads results in place.
 */
package minerio.mq;

import minerio.IMineRio;
import minerio.IMineRioCallback;

public class GIIMQDelegate implements IMineRio {

	public void executeMineRio( IMineRioCallback callback ) throws Exception {
		
		// The function codes are instance fields rather than constants, so an instance is needed
		// to compare against them.
		GIIMQ_Functions functions = new GIIMQ_Functions();
		GIIMQ_Parms parms = new GIIMQ_Parms();
		byte[] parmsBytes;
		byte[] MQMD2InBytes;
		byte[] MQMD2OutBytes;
		byte[] messageBytes;
		
		int argument_count = callback.getNumberOfParameters();
		
		// Any count other than four throws before a parameter is read, so the caller's arrays stay
		// untouched.
		if ( argument_count != 4 ) {
			throw new Exception( "Number of Parameters error, number of parms = " + 
					Integer.toString(argument_count) + " but should = 4." );
		}
		
		// The write-back copies parmsBytes.length bytes from the 256-byte serialized layout, so
		// this array may be at most 256 bytes long or that copy throws.
		parmsBytes = callback.getParameter( 0 );
		parms.ToInternalLayout( parmsBytes );
		MQMD2InBytes = callback.getParameter( 1 );
		MQMD2OutBytes = callback.getParameter( 2 );
		messageBytes = callback.getParameter( 3 );
		int rc;
		
		// Plain get, browse-first, browse-next and browse-by-token all go through getMessage,
		// which uses the passed function to choose its retrieval call.
		if (parms.function == functions.MQPUTFCT) {
			
			rc = putMessage(parms, MQMD2InBytes, MQMD2OutBytes, messageBytes);
	
		} else if (parms.function == functions.MQGETFCT) {
	
			rc = getMessage(parms, MQMD2InBytes, MQMD2OutBytes, messageBytes, parms.function);
			
		} else if (parms.function == functions.MQBrowseFirst) {
	
			rc = getMessage(parms, MQMD2InBytes, MQMD2OutBytes, messageBytes, parms.function);
	
		} else if (parms.function == functions.MQBrowseNext) {
	
			rc = getMessage(parms, MQMD2InBytes, MQMD2OutBytes, messageBytes, parms.function);
	
		} else if (parms.function == functions.MQGetQueueDepth) {
	
			rc = getQueueDepth(parms);
	
		} else if (parms.function == functions.MQBrowseByToken) {
	
			rc = getMessage(parms, MQMD2InBytes, MQMD2OutBytes, messageBytes, parms.function);
	
		} else {
			
			// An unknown code makes no queue call, and completion and reason codes keep the values
			// decoded from the input block.
			rc = 99;
		
		}
		

		//set rc in parms
		parms.return_code = rc;
		// update the call back parms array with the new parms
		System.arraycopy( parms.ReturnByteArray(), 0, parmsBytes, 0, parmsBytes.length);
		
		rc = 99;
		rc = rc + 1;
		
	}

	/**
	 * Returns 0 on success, 1, 4 or 5 when the queue manager, open or put step fails, and -1 or -2
	 * when the put worked but close or disconnect failed.
	 */
	private int putMessage(
			GIIMQ_Parms parms,
			byte[] MQMD2InBytes,
			byte[] MQMD2OutBytes,
			byte[] messageBytes)
	{
		
		MQDELPUT mqdp = new MQDELPUT();

		int rc = 0;
			
		mqdp.ParseMQMD2(MQMD2InBytes, MQMD2OutBytes, parms.expiry);
		
		if ( mqdp.SetQueueManager(parms.queue_manager) == false ) {
			
			parms.rc_description = "MQPUT: Set Queue Manager Error";
			parms.completion_code = mqdp.GetCompletionCode();
			parms.reason_code = mqdp.GetReasonCode();
			rc = 1;
	
		} else {
			
			// if there are options for the open and put verbs, then override the default values.
			if (parms.open_parms > -1) {
				mqdp.OverrideOpenOptions(parms.open_parms);
			}
			
			// As with open options, a negative value such as -1 leaves the helper's default put
			// options in place.
			if (parms.put_get_parms > -1) {
				mqdp.OverridePutMessageOptions(parms.put_get_parms);
			}

			if (mqdp.OpenQueue(parms.queue) == false) {
				
				parms.rc_description = "MQPUT: Open Queue Error";
				parms.completion_code = mqdp.GetCompletionCode();
				parms.reason_code = mqdp.GetReasonCode();
	
				rc = 4;
			
			} else {
	
				// The whole buffer length is sent, so the caller must size the message array to
				// exactly the message.
				if ( mqdp.PutMessage(messageBytes, messageBytes.length) == false ) { 
					
					// update the MQMD2 out with the message Id and other info
					mqdp.UpdateMQMD2();
					// The output MQMD2 is filled even when the put fails, so the caller can
					// inspect the descriptor either way.
					mqdp.mMQMD2.GetByteArray(MQMD2OutBytes);
		
					parms.rc_description = "MQPUT: Put Message Error";
					// Codes are captured before the cleanup calls below, so they describe the put
					// failure rather than the close or disconnect.
					parms.completion_code = mqdp.GetCompletionCode();
					parms.reason_code = mqdp.GetReasonCode();
					mqdp.CloseQueue();
					mqdp.DisconnectQueue();
					
					rc = 5;
	
				} else {
					
					// update the MQMD2 out with the message Id and other info
					mqdp.UpdateMQMD2();
					mqdp.mMQMD2.GetByteArray(MQMD2OutBytes);
		
					if ( mqdp.CloseQueue() == false ) { 
				
						parms.rc_description = "MQPUT: Close Queue Error";
						parms.completion_code = mqdp.GetCompletionCode();
						parms.reason_code = mqdp.GetReasonCode();
		
						// A close failure skips the disconnect step.
						rc = -1;
					
					} else {	
						
						if ( mqdp.DisconnectQueue() == false ) {
			
							parms.rc_description = "MQPUT: Disconnect Queue Error";
							parms.completion_code = mqdp.GetCompletionCode();
							parms.reason_code = mqdp.GetReasonCode();
			
							rc = -2;
			
						}
					}	
				}
			}
		}

		return rc;
	
	}

	/**
	 * Uses the same return codes as putMessage, and also sets return_data_length whenever the open
	 * succeeds.
	 */
	private int getMessage(
			GIIMQ_Parms parms,
			byte[] MQMD2InBytes,
			byte[] MQMD2OutBytes,
			byte[] messageBytes,
			int	   function)
	{
		
		int rc = 0;
		boolean success = true;
	
		GIIMQ_Functions functions = new GIIMQ_Functions();
		MQDELGET mqdg = new MQDELGET();
	
		mqdg.ParseMQMD2(MQMD2InBytes, MQMD2OutBytes, parms.expiry);
	
		if ( mqdg.SetQueueManager(parms.queue_manager) == false ) {
			
			parms.rc_description = "MQGET: Set Queue Manager Error";
			parms.completion_code = mqdg.GetCompletionCode();
			parms.reason_code = mqdg.GetReasonCode();
			
			rc = 1;
	
		} else {
	
			// Browse mode is set only for browse-first and browse-next, so browse-by-token and
			// plain get read without it.
			if ( function == functions.MQBrowseFirst || function == functions.MQBrowseNext )
				mqdg.SetBrowseMode( 1 );
			
			// A wait interval of -1 or below keeps the helper's default.
			if ( parms.wait_interval > -1 )
				mqdg.SetWaitInterval( parms.wait_interval );
			

			if (mqdg.OpenQueue(parms.queue) == false) {
	
				parms.rc_description = "MQGET: Open Queue Error";
				parms.completion_code = mqdg.GetCompletionCode();
				parms.reason_code = mqdg.GetReasonCode();
				
				rc = 4;
					
			} else {
			
				if ( function == functions.MQBrowseNext ) {
					
					// get the current message by the token, then get the next
					success = mqdg.GetMessageByToken(parms.message_token, messageBytes, messageBytes.length, function);
					// If the token lookup fails, the next-message read is skipped and the failure
					// path below reports it. Otherwise the buffer ends up holding the message
					// after the token's one.
					if ( success==true )
						success = mqdg.GetNextByToken(parms.message_token, messageBytes, messageBytes.length);
					
					
				} else if ( function == functions.MQBrowseFirst ) {					

					// Browse-first makes the same call as a plain get. It differs only through the
					// browse mode set earlier.
					success = mqdg.GetMessage(parms.message_token, messageBytes, messageBytes.length);
					
				} else if ( function == functions.MQBrowseByToken ) {					

					success = mqdg.GetMessageByToken(parms.message_token, messageBytes, messageBytes.length, function);
					
				} else {				
					
					success = mqdg.GetMessage(parms.message_token, messageBytes, messageBytes.length);
					
				}
				
				if ( !success ) {
					
					// update the MQMD2 out with the message Id and other info
					mqdg.UpdateMQMD2();
					mqdg.mMQMD2.GetByteArray(MQMD2OutBytes);
																
					// The length is reported even on failure, together with the MQMD2 output.
					parms.return_data_length = mqdg.GetReturnDataLength();
					
					parms.rc_description = "MQGET: Get Message Error";
					parms.completion_code = mqdg.GetCompletionCode();
					parms.reason_code = mqdg.GetReasonCode();
					// Cleanup results are ignored here, so the reported codes stay those of the
					// failed read.
					mqdg.CloseQueue();
					mqdg.DisconnectQueue();
					rc = 5;
				
				} else {

					// update the MQMD2 out with the message Id and other info
					mqdg.UpdateMQMD2();
					mqdg.mMQMD2.GetByteArray(MQMD2OutBytes);
					
					parms.return_data_length = mqdg.GetReturnDataLength();
	
					if ( mqdg.CloseQueue() == false ) { 
				
						parms.rc_description = "MQGET: Close Queue Error";
						parms.completion_code = mqdg.GetCompletionCode();
						parms.reason_code = mqdg.GetReasonCode();
		
						rc = -1;
						
					} else {	
						
						if ( mqdg.DisconnectQueue() == false ) {
			
							parms.rc_description = "MQGET: Disconnect Queue Error";
							parms.completion_code = mqdg.GetCompletionCode();
							parms.reason_code = mqdg.GetReasonCode();
			
							rc = -2;
			
						}
					}	
				}
			}
		}

		return rc;
	
	}

	//
	// Method...: getQueueDepth
	//
	// Purpose..: get Queue Depth
	//
	// destroys.: parms
	//
	// returns..: return code (rc)
	//
	//
	private int getQueueDepth(
			GIIMQ_Parms parms)
	{
		
		int rc = 0;
	
		// The depth request needs only queue manager and queue, so neither MQMD2 area nor the
		// message buffer is used.
		MQDELNUM mqdn = new MQDELNUM();
	
		if ( mqdn.SetQueueManager(parms.queue_manager) == false ) {
			
			// The descriptions reuse the MQGET prefix, so callers cannot tell a depth failure from
			// a get failure by text alone.
			parms.rc_description = "MQGET: Set Queue Manager Error";
			parms.completion_code = mqdn.GetCompletionCode();
			parms.reason_code = mqdn.GetReasonCode();
			
			rc = 1;
	
		} else {
		
			if (mqdn.OpenQueue(parms.queue) == false) {
	
				parms.rc_description = "MQGET: Open Queue Error";
				parms.completion_code = mqdn.GetCompletionCode();
				parms.reason_code = mqdn.GetReasonCode();
				
				rc = 4;
					
			} else {
				
				if ( mqdn.GetDepth() == false ) { 
					
					// The length is zeroed on failure so no stale value from the input block is
					// returned.
					parms.return_data_length = 0;
					
					parms.rc_description = "MQGET: Get Queue Depth Error";
					parms.completion_code = mqdn.GetCompletionCode();
					parms.reason_code = mqdn.GetReasonCode();
					mqdn.CloseQueue();
					mqdn.DisconnectQueue();
					
					rc = 5;
	
				} else {
				
					// The depth comes back through return_data_length, and the caller reads it
					// from the copied-back parameter block.
					parms.return_data_length = mqdn.GetReturnDataLength();
					
					if ( mqdn.CloseQueue() == false ) { 
				
						parms.rc_description = "MQGET: Close Queue Error";
						parms.completion_code = mqdn.GetCompletionCode();
						parms.reason_code = mqdn.GetReasonCode();
		
						rc = -1;
					
					} else {	
						
						if ( mqdn.DisconnectQueue() == false ) {
			
							parms.rc_description = "MQGET: Disconnect Queue Error";
							parms.completion_code = mqdn.GetCompletionCode();
							parms.reason_code = mqdn.GetReasonCode();
			
							rc = -2;
			
						}
					}	
				}
			}
		}
	
		return rc;
	
	}

}
