/*
 * Puts messages onto one IBM MQ queue. A caller connects with SetQueueManager, opens the target
 * with OpenQueue, sends any number of buffers with PutMessage, and then releases both through
 * CloseQueue and DisconnectQueue, or through dispose. Each step reports true or false through the
 * shared success field instead of throwing. On failure it stores the MQ completion code, reason
 * code and message text, which the three getters at the end return. Connect, open and put
 * overwrite any earlier error, but close and disconnect keep an error that is already recorded.
 */
package minerio.mq;

import com.ibm.mq.MQException;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

import java.io.IOException;

public class MQDELPUT  extends MQDELBSE{
    private boolean success = true;
    private int retryCount = 0;
    private int pendingCount = 0;
    private String lastErrorText = null;
    private boolean connected = false;
    
    private MQQueueManager queueManager;
    private MQQueue queue;
    /**
     * One options object is reused for every put, and PutMessage resets its options field before
     * each put.
     */
    private MQPutMessageOptions putOptions = new MQPutMessageOptions();
    /**
     * A completionCode and reasonCode of zero together mean no error is recorded; CloseQueue and
     * DisconnectQueue test for that pair before they store their own error.
     */
    private int completionCode = 0;
    private int reasonCode = 0;
    private String reasonDescription ;    
    
    @Override
    public void dispose()  {
        // The close runs only once a queue has been opened, but the disconnect is always
        // attempted. CloseQueue never clears the queue field, so a second dispose closes again.
        if (queue != null) {
            CloseQueue();
        }
        DisconnectQueue();
    }
  
    
    public final boolean SetQueueManager(String qMgrName) {
        try{
         // The connection is made in the constructor. If it throws, the assignment never happens
         // and queueManager keeps its earlier value, which is null on a first call.
         queueManager = new MQQueueManager(qMgrName);
         success = true;
        
        }
        catch (MQException mqe){ 
            System.out.println(mqe.toString());
            mqe.printStackTrace();
            completionCode = mqe.completionCode;
            reasonCode = mqe.reasonCode;
            reasonDescription = mqe.getMessage();
            
            success = false;
        }
         return success;    
    }
    
    public final boolean OpenQueue(String qName) {
          try {
                // Opens the queue on the connected manager's own name with the options from
                // GetPutOpenOptions. This must follow a successful SetQueueManager, because
                // queueManager.getName() is called while the arguments are built.
                queue = new MQQueue(queueManager, qName, GetPutOpenOptions(), queueManager.getName(),
                null, null);
                success = true;
                
            }
            catch (MQException mqe){ 
                System.out.println(mqe.toString());
                mqe.printStackTrace();
             completionCode = mqe.completionCode;
             reasonCode = mqe.reasonCode;  
             reasonDescription = mqe.getMessage();
             success = false;
             
         }

         return success;
     }
        
         public final boolean PutMessage( byte[] messageBytesBuffer, int messageSize) {
              success = true;  
             
              // When no queue is open the method returns false without touching the error fields,
              // so the getters may still report an older failure.
              if (queue != null && queue.isOpen()) {
                  putOptions.options = GetPutMessageOptions();
                  try {
                      // Only the first messageSize bytes of the buffer are written into mMessage
                      // before the put, so messageSize must not exceed the buffer length.
                      mMessage.write(messageBytesBuffer, 0, messageSize);
                      queue.put(mMessage, putOptions);    
                      System.out.println("MQPUT successful!");
                      success=true;
                     
                  }
                  catch (MQException mqpe){
                        System.out.println(mqpe.toString());
                        mqpe.printStackTrace();
                      completionCode = mqpe.completionCode;
                      reasonCode = mqpe.reasonCode; 
                      reasonDescription = mqpe.getMessage();
                     
         
                      success=false;
                 
                  }
                  catch (IOException ioe){
                       System.out.println(ioe.toString());
                       ioe.printStackTrace();
                      // A write failure carries no MQ codes, so both codes get the fixed value
                      // 2010 and the description gets the exception text.
                      completionCode = 2010;
                      reasonCode = 2010;
                      reasonDescription = ioe.toString();
                      success=false;
                  }
              }
              else {
                  success = false;
             
              }

              return success;
           }
   
     public final boolean CloseQueue() {
           success = true;
           /* Close (clear) the queue */
           try {
                 // For example, if PutMessage failed and recorded its reason, a failing close
                 // leaves that reason in place and only sets success to false.
                 queue.close();
                 success = true;
            }
            catch (MQException mqe){
                 // keep the first error that was recorded
                 if ((completionCode == 0) && (reasonCode == 0))
                 {
                    completionCode = mqe.completionCode;
                    reasonCode = mqe.reasonCode; 
                    reasonDescription = mqe.getMessage();
                 }
                System.out.println(mqe.toString());
                mqe.printStackTrace();
                 success = false;
            }

          return success;
    }

    public final boolean DisconnectQueue() {
        /* Disconnect the queue manager */
        try {
            queueManager.disconnect();
            success = true;
        } 
        catch (MQException mqe){
               // Same first-error rule as CloseQueue: a disconnect failure after an earlier put or
               // close error keeps the earlier codes and text.
               if ((completionCode == 0) && (reasonCode == 0))
                {
                    completionCode = mqe.completionCode;
                    reasonCode = mqe.reasonCode;                    
                    reasonDescription = mqe.getMessage();
                }        
            System.out.println(mqe.toString());
            mqe.printStackTrace();
             success = false;
         }

        return success;
    }
    
    public final int GetCompletionCode()
      {
          return completionCode;
      }

      public final int GetReasonCode()
      {
          return reasonCode;
      }

      public final String GetReasonDescription()
      {
          return reasonDescription;
      }
}
