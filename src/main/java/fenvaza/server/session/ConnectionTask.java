package fenvaza.server.session;

import fenvaza.emulator.Screen3270;

public class ConnectionTask implements Runnable
{
	private Screen3270 connection = null;
	private boolean connect = false;
	
	/**
	 * Creates a new ConnectionTask with the supplied connection instance that
	 * will be connected or reconnected according to the value of the second
	 * parameter.  If <code>true</code> then the connection will be created by
	 * calling <code>connect()</code> on the connection instance.  If
	 * <code>false</code> then the connection will be created by calling
	 * <code>reconnect()</code> on the connection instance.
	 * @param connection a Screen3270 instance that needs to be connected
	 * @param connect boolean indicating if the instance needs to be connected
	 * or reconnected
	 */
	public ConnectionTask(Screen3270 connection, boolean connect)
	{
		this.connection = connection;
		this.connect = connect;
	}

	/**
	 * Implementation of Runnable interface.
	 * @see Runnable#run()
	 */	
	public void run()
	{
		if (connection != null)
		{
			try
			{
				// yield() is a static method, so this only hints that the current thread may give
				// up the processor before the blocking connect.
				Thread.currentThread().yield();
				
				if (connect == true)
				{
					connection.connect();
				}
				else
				{
					connection.reconnect();
				}
			}
			catch (Exception ex)
			{
			}
			// The reference is dropped after one run, so running the task a second time does
			// nothing.
			connection = null;
		}
	}
}
