package talletix;

/**
 * Generates pseudorandom bits by counting how often a spinning thread
 * runs during a fixed sleep.
 *
 */

public class SpinnerRandomBitsSource extends RandomBitsSource 
                                 implements Runnable {
	private int count;
	private volatile boolean stop;
	private int sleepTime = 100;	// default 100 ms

	/**
	 * Each call starts a new spinning thread for sleepTime ms and returns its loop count, so one
	 * random byte costs about sleepTime (100 ms by default).
	 */
	public synchronized int
	getCount() {
		Thread mSpinner = new Thread(this);
	
		stop = false;
		count = 0;

		mSpinner.start();

		try {
			Thread.sleep(sleepTime);
		} catch (InterruptedException e) {
			//	interrupted -- stop spinning early
		}			

		stop = true;		//	let spinner thread die

		// join() is retried after an interrupt, so count is final before it is read.
		while(true) {
			try {
				mSpinner.join();
				break;
			} catch (InterruptedException e) {
				//	try again
			}			
		}
		
		return count;			//	return counter
	}
	
	public int
	getSleepTime() {
		return sleepTime;
	}
	
	public synchronized byte
	randomByte() {
		// Only the low 8 bits of the count are used.
		return (byte)((getCount()) % 256);	
	}
	
	public void
	run() {
		while (! stop) {
			count++;
			Thread.yield();
		}
	}

	public synchronized void
	seed(byte[] seed) {
		//	do nothing
	}
	
	public void
	setSleepTime(int sleepTime) {
		this.sleepTime = sleepTime;
	}

}
