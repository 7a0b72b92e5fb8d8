/*
 * Runs a subclass's execute() on its own thread after a delay given in minutes, optionally first
 * sleeping one extra minute and calling the onFirstMinute hook before the main wait starts.
 */
package fenvaza.connect;

abstract public class DelayedTask extends Thread
{
	public static final String copyright = "Copyright 1999, 2006 Example Corp. All rights reserved.";

	private static final int millisPerMinute = 60 * 1000;

	private int delayMinutes = 0;
	private boolean waitFirstMinute = false;
	abstract public void execute();

	public DelayedTask(int minutes, boolean forFirstMinute)
	{
		delayMinutes = minutes;
		waitFirstMinute = forFirstMinute;
	}

	/**
	 * An interrupt during either sleep ends the thread silently, and execute() is then skipped.
	 */
	public void run()
	{
		try
		{
			if(waitFirstMinute)
			{
				Thread.sleep(millisPerMinute);
				onFirstMinute();
			}
			// The product is computed in int milliseconds, so a delay above about 35,791 minutes
			// overflows.
			Thread.sleep(delayMinutes * millisPerMinute);
			execute();
		} catch(InterruptedException err1)
		{
		}
	}

	public void onFirstMinute()
	{
	}
}
