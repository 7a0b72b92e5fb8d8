package fenvaza.ivory.server.eci;

import java.nio.ByteBuffer;

/**
 * Provides the API for accessing the IBM CICS Transaction Gateway environment.
 */
public interface IEciJni {

	/**
	 * Create a session.
	 * 
	 * @param server
	 *            Name of the CICS server.
	 * @param userid
	 *            CICS user ID. Could also be null.
	 * @param password
	 *            CICS password. Could also be null.
	 * @param transid
	 *            Transaction ID used to invoke target program. Could also be
	 *            null.
	 * @param uow
	 *            true if a unit of work is to be started.
	 * @return session ID.
	 */
	Object createSession(String server, String userid, String password,
			String transid, boolean uow);

	/**
	 * Do 2nd level link preparation. This operation is only required if you are
	 * using containers.
	 * 
	 * @param sess
	 *            Session ID.
	 * @param channel
	 *            Name of the channel.
	 */
	void prepareForLink(Object sess, String channel);

	/**
	 * Issue the LINK to target CICS program.
	 * 
	 * @param sess
	 *            Session ID.
	 * @param program
	 *            Name of the CICS program being invoked.
	 * @param comm
	 *            COMMAREA to be sent to target CICS program.
	 * @param commlen
	 *            The length of comm.
	 * @return 0 on success, otherwise an error code.
	 */
	int issueLink(Object sess, String program, byte[] comm, int commlen);

	/**
	 * Get the current byte array representing the COMMAREA passed to the last
	 * successful LINK operation.
	 * 
	 * @return current byte array.
	 */
	byte[] getCurrentComm();

	/**
	 * Do UOW commit or rollback operation. Does nothing in the absence of an
	 * active UOW.
	 * 
	 * @param sess
	 *            Session ID.
	 * @param commit
	 *            true to commit UOW, false to rollback UOW.
	 */
	void commitRoll(Object sess, boolean commit);

	/**
	 * Create a new container.
	 * 
	 * @param sess
	 *            Session ID.
	 * @param channel
	 *            Name of the channel.
	 * @param container
	 *            Name of the container to be updated.
	 * @param data
	 *            Input data for the new container.
	 */
	void putContainer(Object sess, String channel, String container,
			byte[] data);

	/**
	 * Get an existing container.
	 * 
	 * @param sess
	 *            Session ID.
	 * @param channel
	 *            Name of the channel.
	 * @param container
	 *            Name of the container to be retrieved.
	 * @param BITData
	 *            Buffer receiving the container data.
	 * @param BITLength
	 *            Maximum number of bytes to copy.
	 * 
	 * @return the number of bytes copied into BITData.
	 */
	int getContainer(Object sess, String channel, String container,
			ByteBuffer BITData, int BITLength);

	/**
	 * Destroy the session. An open UOW may first be committed or rolled back
	 * as requested.
	 * 
	 * @param sess
	 *            Session ID.
	 * @param roll
	 *            true to commit UOW, false to rollback UOW.
	 */
	void destroySession(Object sess, boolean roll);

	/**
	 * Get any connection or CTG outcome error strings associated with the
	 * current ECI operation for the specified session.
	 * 
	 * @param sess
	 *            Session ID.
	 * @return error string (null if no error was encountered).
	 */
	String getErrorString(Object sess);

	/**
	 * Get any container error strings. This is only relevant if containers are
	 * being used.
	 * 
	 * @see fenvaza.ivory.server.eci.IEciJni#getErrorString(java.lang.Object)
	 * @param sess
	 *            Session ID.
	 * @return error string (null if no error was encountered).
	 */
	String getContainerErrorString(Object sess);

}
