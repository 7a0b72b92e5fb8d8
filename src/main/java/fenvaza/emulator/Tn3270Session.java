package fenvaza.emulator;

import fenvaza.io.ByteReader;
import fenvaza.io.ByteWriter;
import fenvaza.net.Connection2;
import fenvaza.net.ConnectionFactory2;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;
import java.util.BitSet;
import java.util.Vector;

public class Tn3270Session implements Runnable, ScreenHost {
	public static final String COPYRIGHT = "Copyright 1999, 2006 Sample Company. All rights reserved.";

	private Connection2 connection = null;
	protected ByteReader input;
	protected ByteWriter output;
	protected Thread thread;
	protected IdleWatchdog handler = null;

// Option to use SSL is controled by a public method
	private boolean useSsl = false;

// Buffers
	private byte[] readBuffer = new byte[8192];
	byte[] writeBuffer = new byte[8192];
	private int readLength = 0;
	private short[] dataBuffer = new short[8192];
	private short[] tempBuffer = new short[8192];

// These variables are copied from the received TN3270E data-header
	private int sequenceNumber = -1;
	private int dataLength = 0;
	private short dataType = 0;
	private byte dataFlags = 0;
	private byte respHigh = 0;
	private byte respLow = 0; 

// Telnet option replies already sent, so each one is sent only once
	private boolean ttypeSent = false;
	private boolean unusedFlagBd = false;
	
	private boolean binarySent = false;
	private boolean binaryWill = false;
	
	private boolean eorSent = false;
	private boolean eorWill = false;
	
	private boolean nawsSent = false;
	private boolean nawsWill = false;
	
	private boolean echoDontSent = false;
	private boolean echoWontSent = false;
	
	private boolean sgaDontSent = false;
	private boolean sgaWontSent = false;

	private boolean timingSent = false;
	private boolean timingMarkSeen = false;
	
	private boolean sgaSent = false;
	private boolean sgaWillSent = false;
	
	// Negotiated transmission modes
	protected boolean transmitBinary;
	protected boolean tn3270Mode;
	
	// Telnet options the server asked the client to DO
	protected BitSet serverOptions;
	
	// Telnet options the server WILL do
	protected BitSet clientOptions;
	
	// TN3270E function codes in use
	protected BitSet functions; 
	
	// TN3270E function codes received from the server
	protected BitSet requestedFunctions; 
	
	// Function codes received in a FUNCTIONS REQUEST, echoed back in the reply
	private Vector pendingFunctionCodes = new Vector();

	// Telnet states
	private static final short STATE_DATA = 0;
	private static final short STATE_IAC = 1;
	private static final short STATE_DO = 2;
	private static final short STATE_DONT = 3;
	private static final short STATE_WILL = 4;
	private static final short STATE_WONT = 5;
	private static final short STATE_SB = 6;
	private static final short STATE_SB_TTYPE = 7;
	private static final short STATE_SB_TN3270E = 8;
	private static final short STATE_SB_TN3270E_SEND = 9;
	private static final short STATE_SB_DEVICE_TYPE = 10;
	private static final short STATE_SB_DEVICE_NAME = 11;
	private static final short STATE_SB_TERM_NAME = 12;
	private static final short STATE_SB_DEVICE_REJECT = 13;
	private static final short STATE_SB_TN3270E_SUBTYPE = 14;
	private static final short STATE_SB_FUNCTIONS_REQUEST = 15;
	private static final short STATE_SB_FUNCTIONS_IS = 16;
	private static final short STATE_SB_REJECT_REASON = 17;

	// Device types
	private final String TYPE_3278_2 = "IBM-3278-2";
	private final String TYPE_3278_3 = "IBM-3278-3";
	private final String TYPE_3278_4 = "IBM-3278-4";
	private final String TYPE_3278_5 = "IBM-3278-5";
	private final String TYPE_3278_2E = "IBM-3278-2-E";
	private final String TYPE_3278_3E = "IBM-3278-3-E";
	private final String TYPE_3278_4E = "IBM-3278-4-E";
	private final String TYPE_3278_5E = "IBM-3278-5-E";
	
	// Buffer to capture Device Type
	private StringBuffer deviceTypeBuffer;
	private String deviceType = null;
	
	// LU name requested
	private String luName = null;
	
	// Device name sent with ASSOCIATE in printer mode
	private String termType = null;
	
	// Buffer to capture response Device Name
	private StringBuffer deviceNameBuffer;

	// TN3270E negotiation state
	private boolean serverTn3270e = false;	// Did the server do TN3270E?
	private boolean functionsAgreed = false;	// Set once the functions negotiation is complete

	// The Telnet state
	private short telnetState = STATE_DATA;

	// Telnet command codes
	static final short IAC = 0xff; 	// octal 377
	static final short DONT = 0xfe;
	static final short DO = 0xfd;
	static final short WONT = 0xfc;
	static final short WILL = 0xfb;
	static final short SB = 0xfa;
	static final short GA = 0xf9;
	static final short EL = 0xf8;
	static final short EC = 0xf7;
	static final short AYT = 0xf6;
	static final short AO = 0xf5;
	static final short IP = 0xf4;
	static final short BREAK = 0xf3;
	static final short DM = 0xf2;
	static final short NOP = 0xf1;
	static final short SE = 0xf0;
	static final short EOR = 0xef;	// 239
	
	static final short CODE_0 = 0x00;
	static final short CODE_1 = 0x01;
	static final short CODE_2 = 0x02;
	static final short CODE_3 = 0x03;
	static final short CODE_4 = 0x04;
	static final short CODE_5 = 0x05;
	static final short CODE_6 = 0x06;
	static final short EOR_OPTION = 0x07;
	static final short CODE_8 = 0x08;
	static final short CODE_9 = 0x09;
	static final short TERMINAL_TYPE_OPTION = 0x0a;	// 10 decimal
	static final short CODE_11 = 0x0b;
	static final short CODE_12 = 0x0c;
	static final short CODE_13 = 0x0d;
	static final short SUB_UNKNOWN = 0x0e;
	static final short CODE_15 = 0x0f;
	static final short CODE_16 = 0x10;
	static final short CODE_17 = 0x11;
	static final short CODE_18 = 0x12;
	static final short CODE_19 = 0x13;
	static final short CODE_20 = 0x14;
	static final short CODE_21 = 0x15;
	static final short CODE_22 = 0x16;
	static final short CODE_23 = 0x17;
	static final short CODE_24 = 0x18;
	static final short CODE_25 = 0x19;
	static final short CODE_31 = 0x1f;	// 31 decimal
	static final short CODE_40 = 0x28;	// 40 decimal
	static final short CODE_255 = 0xff;

	// TN3270E Constants
	static final short TN3270E_CODE_0 = 0;
	static final short TN3270E_IS = 1;
	static final short TN3270E_ASSOCIATE = 0;
	static final short TN3270E_CONNECT = 1;
	static final short TN3270E_DEVICE_IS = 2;
	static final short TN3270E_REQUEST = 3;
	static final short TN3270E_SEND = 4;
	static final short TN3270E_FUNCTIONS = 5;
	static final short TN3270E_REJECT = 6;
	static final short TN3270E_NOT_SUPPORTED = 7;
	static final short TN3270E_IS_CONNECTED = 8;
	static final short TN3270E_REQ_DEVICE = 0;
	static final short TN3270E_REQ_FUNCTIONS = 1;
	static final short TN3270E_REQ_ASSOCIATE = 2;
	static final short TN3270E_REQ_CONNECT = 3;
	static final short TN3270E_REQ_NOP = 4;
	static final short TN3270E_REQ_REJECT = 5;
	static final short TN3270E_REQ_SEND = 6;
	static final short TN3270E_REQ_LAST = 7;
	static final short SUB_NONE = 0;
	static final short SUB_ACCEPT = 1;
	static final short SUB_REJECT = 2;
	static final short SUB_ERROR = 3;
	static final short SUB_DONE = 4;
	
	// Receives the processed data stream
	private Codes sink = null;

	// Terminal model suffix, e.g. "2"; "1" selects printer mode
	protected String termName;
	
	// Error code reported to the sink
	private int errorCode = 0;

	// The timeout value in minutes
	protected int timeoutMinutes = 5;
	
	// Device reject reason, reported when the reject subnegotiation ends
	private String errorMessage = null;
	
	private boolean running = true;
	private boolean printerMode = false;
	
	// File name for the session trace
	private String traceFile = null;
	
	// Session trace, null when tracing is off
	private TraceLogger trace = null;

	/** Constructs Tn3270Session instance */
	public Tn3270Session(Codes sink) throws NoClassDefFoundError {
		this.sink = sink;
		useSsl = false;
		}

	/**
	 * Apply timeout to the specified connection
	 * @param connection
	 * @throws IOException
	 */
	protected void applyTimeout(Connection2 connection) throws IOException {
		try {
			if (timeoutMinutes > 0)
				connection.setTimeout(timeoutMinutes * 60 * 1000);
			} // END try
		catch (Exception ex) {
			throw new IOException(ex.toString());
			} // END catch
		} // END applyTimeout()
	
	/**
	 * Sets the session timeout
	 * @param value The timeout in minutes
	 */
	public void setTimeoutMinutes(int value) {
		timeoutMinutes = value;
		} // END setTimeoutMinutes()
	
	/** Returns the device name received from the server */
	public String getTitle()
	{
		// Throws until the server has sent a device name, because the buffer is created only then.
		return deviceNameBuffer.toString();
	}
	
	public String getLuName()
	{
		return luName;
	}
	
	public void setTitle( String title )
	{
		luName = title;
	}
	
	public String getTermType()
	{
		return termType;
	}
	
	public void setStatusText( String status )
	{
		termType = status;
	}
	
	public void writeText( String text )
	{
		traceFile = text;
	}

	/** Turns on the session trace */
	public void setKeyboardLocked( boolean locked )
	{
		if (locked)
		{
			// The trace is created once; a later call with a new traceFile keeps the existing
			// trace.
			if (trace == null)
			{
				if (traceFile != null )
				{
					trace = new TraceLogger(traceFile, true );
				}
				else
				{
					trace = new TraceLogger();
				}
			}
		}
		
	}

	/** Use of SSL or not.  Intended to be set prior to invoking connect. */
	public void setUseSsl(boolean useSsl) {
		this.useSsl = useSsl;
		} // END setting use of SSL.
	
	public void setPrinterMode( boolean printerMode ) {
		this.printerMode = printerMode;
	}

	/**
	 * Connects to host
	 * @param host host name
	 * @param port port number
	 * @param termName terminal model suffix
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	public void connect(String host, int port, String termName)
	throws UnknownHostException, IOException {
		this.termName = termName;
		// Suffix "1" switches to printer mode, which the device type and function requests then
		// use.
		if (termName.equals( "1" )) printerMode = true;
		transmitBinary = false;
		ttypeSent = binarySent = binaryWill = eorSent = eorWill = nawsSent = nawsWill = false;
		echoDontSent = echoWontSent = sgaDontSent = sgaWontSent = timingSent = sgaSent = sgaWillSent = false;
		telnetState = STATE_DATA;
		serverTn3270e = false;
		functionsAgreed = false;
		// Clearing the stopped latch here lets a reconnect report its own first error; it must
		// happen before the reader thread starts.
		swapRunning(false);
		serverOptions = new BitSet(256);
		clientOptions = new BitSet(256);
		functions = new BitSet(5);
		// Functions 0, 2 and 4 are assumed until the server's FUNCTIONS IS replaces them.
		functions.set(2);
		functions.set(0);
		functions.set(4);
		requestedFunctions = new BitSet(5);
		connection = ConnectionFactory2.open(host, port, this.useSsl);
		applyTimeout(connection);
		input = connection.getInputStream();
		output = connection.getOutputStream();
		errorCode = 1;
		thread = new Thread(this);
		// A daemon thread, so an open session does not keep the JVM running.
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.setDaemon(true);
		thread.start();
		} // END connect()

	/** Disconnects connection */
	public void disconnect() {
		// Setting the latch first keeps a later handleError from reporting an error caused by this
		// close.
		swapRunning(true); // Mark the session as stopped
		closeOutput();
		try { if (input != null) { input.close(); input = null; } } catch (IOException ex) { }
		try { if (connection != null) { connection.close(); connection = null; } } catch (IOException ex) { }
		if (trace != null) trace.close();
	} // END disconnect()

	// Binary transmission needs BINARY, EOR and TTYPE agreed both ways
	private void updateTransmitFlags()
		{
		// Binary mode needs the server to have sent DO for BINARY, EOR and TTYPE and WILL for
		// BINARY and EOR; losing any one of them switches it off again.
		transmitBinary = 
			(   serverOptions.get(0)	// BINARY
			    &&  serverOptions.get(25)	// EOR
			    &&  serverOptions.get(24)	// TTYPE
			    &&  clientOptions.get(0)
			    &&  clientOptions.get(25)
			);
		} // END updateTransmitFlags()
	
	private void refreshMode() {
		tn3270Mode = serverTn3270e && functionsAgreed;
		} // END refreshMode()
	
	/** Runs one received byte through the telnet state machine */
	private void processByte(byte b) throws IOException
		{
		Object var = null;
		short j;
		boolean replyRequired = false;
		
		// Unsign the byte
		j = b;
		if (j < 0) j += 256;
		// Recomputed before every byte so a functions agreement reached at the previous byte's IAC
		// takes effect on the next data byte.
		refreshMode();
		switch (telnetState)
		{
		case STATE_DATA: // Data state
			switch (j)
			{
			case IAC:
				telnetState = STATE_IAC;        // Wait for next character to decide
				break; // END case IAC
			default:
				// If we're in Binary mode, transmit the byte!
				if ((transmitBinary)||(tn3270Mode))
				{
					appendData(j);
				}
				else
				{
					errorCode = 3; // Error: Not a 3270 end system
					closeOutput();
					throw new IOException("NOT 3270 End System");
				}
				break; // END case default
			}
			break; // END case Data state
		case STATE_IAC: // IAC state
			switch (j)
			{
			case EOR: // EOR
				replyRequired = false;
				if (tn3270Mode)
					replyRequired = parseDataHeader();
				
				// An empty record is still delivered when its header type requires a reply, so the
				// sink can answer it.
				if (dataLength > 0 || replyRequired )
				{
					if (functions.get(2) && tn3270Mode) // RESPONSES
					{
						// With RESPONSES agreed, the raw sequence-number bytes go along with the
						// record so the sink can answer against them.
						sink.fillWith(dataBuffer, dataLength, (short)dataType, dataFlags, respHigh, respLow);
						// Resetting the length starts the next record at the front of dataBuffer.
						dataLength = 0;
					}
					else
					{
						// The first dataLength shorts of dataBuffer are the record
						sink.fill(dataBuffer, dataLength, (short)dataType);
						dataLength = 0;
					}
				} 
				telnetState = STATE_DATA;
				break; // END case EOR
			case SE: // SE
				telnetState = STATE_DATA;
				break; // END case SE
				
			case NOP: // NOP
				telnetState = STATE_DATA;
				break;
				
			case SB: // SB
				telnetState = STATE_SB;
				break;
				
			case WILL: // WILL
				telnetState = STATE_WILL;
				break; // END case WILL

			case WONT: // WONT
				telnetState = STATE_WONT;
				break; // END case WONT

			case DO: // DO
				telnetState = STATE_DO;
				break; // END case DO

			case DONT: // DONT
				telnetState = STATE_DONT;
				break; // END case DONT

			// IAC IAC is the escaped form of a data byte 0xff and is stored as one byte.
			case IAC: // Escaped 0xff within data
				appendData(j);
				telnetState = STATE_DATA;
				break; // END case IAC within data

			default: // Unknown Telnet command
				System.out.println("Unexpected telnet command " + j);
				telnetState = STATE_DATA; // Just ignore it and get back to data state
				break; // END case default
			}
			break; // END case IAC state

		case STATE_DO:
			// Server sent DO(xxx)...
			switch (j)
			{
			case 0: // Binary
				if (!binarySent) {
					sendOption(WILL, (short) 0);
					binarySent = true;
					}
				telnetState = STATE_DATA;
				serverOptions.set( j );
				break;

			case 3: // SGA
				if (!sgaSent) {
					sendOption(WILL, (short) 3);
					sgaSent = true;
					}
				telnetState = STATE_DATA; 
				break;

			case 6: // Timing Mark
				// Every DO for timing mark gets a WONT, with no once-only guard.
				sendOption(WONT, (short) 6);
				timingMarkSeen = true;
				telnetState = STATE_DATA;
				break;

			case 24: // Terminal Type
				if (!ttypeSent) {
					sendOption(WILL, (short) 24);
					ttypeSent = true;
					}
				telnetState = STATE_DATA;
				serverOptions.set( j );
				break; // end do TTYPE

			case 25: // EOR
				if (!eorSent) {
					sendOption(WILL, (short) 25);
					eorSent = true;
					}
				telnetState = STATE_DATA;
				serverOptions.set( j );
				break; // end do EOR

			case 40: // TN3270E
				if (!timingSent) {
					sendOption(WILL, (short) 40);
					timingSent = true;
					}
				telnetState = STATE_DATA;
				serverOptions.set( j );
				// Agreeing TN3270E also marks BINARY and EOR as requested by the server, so binary
				// transmission no longer waits for separate DO requests of them.
				serverOptions.set( 0 ); // TN3270E implies BINARY
				serverOptions.set( 25 ); // ... and EOR
				break; // end do TN3270E
				
			default:
				// Refuse any other option
				System.out.println("Warning: rejecting (WONT) unsupported DO telnet option " + j);
				// Any other option is refused every time it is asked for.
				sendOption(WONT, j);
				telnetState = STATE_DATA;
				break;
			}
			updateTransmitFlags(); // Register changes (if any)...
			break; // end case DO

		case STATE_DONT:
			// Server sent DONT(xxx)...
			serverOptions.clear( j );
			switch (j)
			{
			case 1: // Echo
				if (!echoDontSent) {
					sendOption(WONT, (short) 1);
					echoDontSent = true;
					}
				telnetState = STATE_DATA;
				break;

			case 31: // NAWS
				if (!nawsSent) {
					sendOption(WONT, (short) 31);
					nawsSent = true;
					}
				telnetState = STATE_DATA;
				break;

			case 40: // TN3270E
				if (!sgaDontSent) {
					sendOption(WONT, (short) 40);
					sgaDontSent = true;
					}
				telnetState = STATE_DATA;
				break;
				
			default:
				System.out.println("Warning: rejecting (WONT) unsupported DONT telnet option " + j);
				sendOption(WONT, j);
				telnetState = STATE_DATA;
				break;
			}
			updateTransmitFlags(); // Register changes (if any)...
			break; // end case DONT

		case STATE_WILL:
			// Server sent WILL(xxx)...
			switch (j)
			{
			case 0: // Binary
				if (!binaryWill) { 
					sendOption(DO, (short) 0); 
					binaryWill = true; 
					}
				telnetState = STATE_DATA;
				clientOptions.set( j );
				break;

			case 3: // SGA
				if (!sgaWillSent) {
					sendOption(DO, (short) 3);
					sgaWillSent = true;
					}
				telnetState = STATE_DATA; 
				break;

			case 25: // EOR
				if (!eorWill) {
					sendOption(DO, (short) 25);
					eorWill = true;
					} 
				telnetState = STATE_DATA;
				clientOptions.set( j );
				break; // end will EOR

			default:
				System.out.println("Warning: rejecting (DONT) unsupported WILL telnet option " + j);
				sendOption(DONT, j);
				// An option refused here never counts toward binary mode.
				clientOptions.clear( j );
				telnetState = STATE_DATA;
				break; // end default
			}
			updateTransmitFlags(); // Register changes (if any)...
			break; // end case WILL

		case STATE_WONT:
			// Server sent WONT(xxx)...
			switch (j)
			{
			case 1: // Echo
				if (!echoWontSent) {
					sendOption(DONT, (short) 1);
					echoWontSent = true;
					}
				telnetState = STATE_DATA;
				break;					

			case 31: // NAWS
				if (!nawsWill) {
					sendOption(DONT, (short) 31);
					nawsWill = true;
					}
				telnetState = STATE_DATA;
				break; // End case NAWS

			case 40: // TN3270E
				if (!sgaWontSent) {
					sendOption(DONT, (short) 40);
					sgaWontSent = true;
					}
				telnetState = STATE_DATA;
				break;
					
			default:
				System.out.println("Warning: rejecting (DONT) unsupported WONT telnet option " + j);
				sendOption(DONT, j);
				telnetState = STATE_DATA;
				break;
			} // End switch
			// A WONT withdraws the option from clientOptions whatever the option was, which may
			// switch binary mode off.
			clientOptions.clear( j );
			updateTransmitFlags(); // Register changes (if any)...
			break; // end case WONT

		case STATE_SB:
			// Receiving subnegotiation information
			switch (j)
			{
			case 24: // Terminal Type
				telnetState = STATE_SB_TTYPE;
				break;
			case 40: // TN3270E
				telnetState = STATE_SB_TN3270E;
				break;
			default:
				System.out.println("Unexpected SUBNEG telnet option " + j);
				break; // END case default
			}
			break; // END case STATE_SB

		case STATE_SB_TTYPE:
			switch (j)
			{
			case 1: // SEND
				sendTerminalType();
				telnetState = STATE_DATA;
				break;
			default:
				System.out.println("Unexpected SUBNEG TTYPE");
				break;
			} // END switch on TTYPE subnegs
			break; // END case STATE_SB_TTYPE

		case STATE_SB_TN3270E:
			switch (j) 
			{
			case 2: // DEVICE-TYPE
				telnetState = STATE_SB_DEVICE_TYPE;
				break;
			case 3: // FUNCTIONS
				telnetState = STATE_SB_TN3270E_SUBTYPE;
				break;
			case 8: // SEND
				telnetState = STATE_SB_TN3270E_SEND;
				break;
			default:
				System.out.println("Unexpected SUBNEG TTYPE");
				break;
			} 
			break;

		case STATE_SB_TN3270E_SEND:
			switch (j)
			{
			case 2: // DEVICE-TYPE
				sendConnectRequest();
				telnetState = STATE_DATA;
				break;
			default:
				System.out.println("Unexpected SUBNEG TN3270E SEND");
				break;
			} 
			break;

		case STATE_SB_DEVICE_TYPE:
			switch (j)
			{
			case 4: // IS
				telnetState = STATE_SB_DEVICE_NAME;
				// A fresh buffer per DEVICE-TYPE IS so a repeated negotiation does not append to
				// the old device type.
				if (deviceTypeBuffer != null)
					deviceTypeBuffer = null;
				deviceTypeBuffer = new StringBuffer();
				break;
			case 6: // REJECT
				telnetState = STATE_SB_DEVICE_REJECT;
				break;
			default:
				System.out.println("Unexpected SUBNEG TN3270E DEVICE TYPE");
				break;
			}
			break;
		
		case STATE_SB_DEVICE_NAME:
			switch (j)
			{
			case 1: // CONNECT, the device name follows
				if (deviceNameBuffer != null)
					deviceNameBuffer = null;
				deviceNameBuffer = new StringBuffer();
				telnetState = STATE_SB_TERM_NAME;
				break;
			default:
				// Only the characters of an IBM-327x device type are accepted
				if (((byte) j == 0x49 || (byte) j == 0x42 || (byte) j == 0x4d || (byte) j == 0x2d
						|| (byte) j == 0x33 || (byte) j == 0x32 || (byte) j == 0x37 || (byte) j == 0x38
						|| (byte) j == 0x34 || (byte) j == 0x35
						|| (byte) j == 0x45 || (byte) j == 0x31))
					deviceTypeBuffer.append(new String(new char[] {(char)j}));
				else
					System.out.println("Unexpected SUBNEG TN3270E DEVICE TYPE");
				break;
			}
			break;
			
		case STATE_SB_TERM_NAME:
			switch (j)
			{
			// The IAC that ends the device name is read here; moving to STATE_IAC lets the SE that
			// follows finish the subnegotiation.
			case IAC:
				// terminal name is complete...
				serverTn3270e = true;
				sendDeviceRequest();
				telnetState = STATE_IAC;
				break;
			default:
				deviceNameBuffer.append(new String(new char[] {(char)j}));
				break;
			}
			break;

		case STATE_SB_DEVICE_REJECT:
			switch (j)
			{
			case 5: // REASON
				errorMessage = null;
				telnetState = STATE_SB_REJECT_REASON;
				break;
			default:
				System.out.println("Unexpected SUBNEG TN3270E DEVICE TYPE REJECT");
				break;
			}
			break; // End STATE_SB_DEVICE_REJECT

		case STATE_SB_TN3270E_SUBTYPE:
			switch (j)
			{
			// TN3270E FUNCTIONS IS
			case 4:
				telnetState  = STATE_SB_FUNCTIONS_IS;
				// A new request or IS starts with an empty set, so codes from an earlier
				// negotiation do not carry over.
				requestedFunctions = null;
				requestedFunctions = new BitSet(5);
				break;

			// TN3270E FUNCTIONS REQUEST
			case 7:
				telnetState  = STATE_SB_FUNCTIONS_REQUEST;
				requestedFunctions = null;
				requestedFunctions = new BitSet(5);
				break;

			default:
				System.out.println("Unexpected SUBNEG TN3270E DEVICE TYPE");
				break;
			} 
			break;

		// TN3270E FUNCTIONS REQUEST
		case STATE_SB_FUNCTIONS_REQUEST:
			switch (j)
			{
			case 0:
			case 1:
			case 3:
			case 4:
				// Code 2 is not echoed back, and codes are only cleared after a reply is sent, so
				// duplicates in one request are echoed twice.
				pendingFunctionCodes.addElement( new Byte( (byte)j ) );
				requestedFunctions.set(j);
				break;

			case 2:
				break;
					
			case IAC:
				// The reply echoes only the codes collected since the last reply, then the
				// functions count as agreed regardless of what the server asked for.
				sendFunctionsRequest();
				functionsAgreed = true;
				sink.finish();
				telnetState = STATE_IAC;
				break;
			default:
				System.out.println("Unexpected SUBNEG TN3270E FUNCTIONS REQUEST");
				break;
			}
			break;
			
		// TN3270E FUNCTIONS IS
		case STATE_SB_FUNCTIONS_IS:
			switch (j)
			{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				requestedFunctions.set(j);
				break;
			case IAC:
				// The server's FUNCTIONS IS decides the set: the or followed by and leaves
				// functions equal to requestedFunctions, and the functions always count as agreed.
				if (functions.equals(requestedFunctions))
					functionsAgreed = true;
				else {
					functions.or(requestedFunctions);
					functions.and(requestedFunctions);
					functionsAgreed = true;
					}
				sink.finish();
				telnetState = STATE_IAC;
				break;
			default:
				System.out.println("Unexpected SUBNEG TN3270E FUNCTIONS IS");
				break;
			}
			break;
			
		// TN3270E DEVICE-TYPE REJECT REASON
		case STATE_SB_REJECT_REASON:
			switch (j) 
			{
			case 0:
				errorMessage = new String( "Requested printer already in use" );
				System.out.println( errorMessage );
				break;
			case 1:
				errorMessage = new String( "Requested device already in use" );
				System.out.println( errorMessage );
				break;
			case 2:
				errorMessage = new String( "Cannot associate printer session" );
				System.out.println( errorMessage );
				break;						
			case 3:
				errorMessage = new String( "Requested terminal name (" + this.luName + ") is invalid" );
				System.out.println( errorMessage );
				break;
			case 4:
				// Reason texts rebuild the device type from printer mode and the model suffix,
				// e.g. "IBM-3278-" plus "2".
				String displayDeviceType = "";
				if ( printerMode )
					displayDeviceType = new String( "IBM-3287-" );
				else
					displayDeviceType = new String( "IBM-3278-" );
					
				errorMessage = new String( "Requested device type (" + displayDeviceType + this.deviceType +") is invalid" );
				System.out.println( errorMessage );
				break;
			case 5:
				displayDeviceType = "";
				if ( printerMode )
					displayDeviceType = new String( "IBM-3287-" );
				else
					displayDeviceType = new String( "IBM-3278-" );
			
				errorMessage = new String( "Device name requested (" + this.luName + ") is not allowable as a " + displayDeviceType + this.deviceType + " device type" );
				System.out.println( errorMessage );
				break;
			case 6:
			case 7:
				displayDeviceType = "";
				if ( printerMode )
					displayDeviceType = new String( "IBM-3287-" );
				else
					displayDeviceType = new String( "IBM-3278-" );
			
				errorMessage = new String( "Unknown Error/Unsupported request, check LUNAME and terminal type" );
				System.out.println( errorMessage );
				System.out.println( "Device name requested (" + this.luName + ")" );
				System.out.println( "Device type requested (" + displayDeviceType + this.deviceType + ")" );
				break;
			case IAC:
				// Set error code and close out the connection
				errorCode =3;
				handleError( errorMessage );
				telnetState = STATE_IAC;
				break;
			default:
				System.out.println("Unexpected SUBNEG TN3270E DEVICE TYPE REJECT" +
					" REASON (" + j + ")");
				break;
			}
			break;

		default:
			System.out.println("Unexpected input data !");
			break;
		} // END switch processByte

		var = null;
		} // END processByte()

	// Appends one data byte to the current record
	private void appendData(short value) throws IOException
		{
		// Guards the fixed 8192-short record buffer; a record longer than that closes output and
		// ends the session rather than overwriting memory.
		if (dataLength < 0 || dataLength >= dataBuffer.length)
			{
			closeOutput();
			throw new IOException("Record exceeds buffer size");
			}
		dataBuffer[dataLength] = value;
		++dataLength;
		} // END appendData()

	// Send terminal type info
	private void sendTerminalType()
		{
		// Eleven fixed bytes, the suffix and IAC SE; e.g. suffix "2" sends IBM-3278-2, fifteen
		// bytes plus one leaves one zero byte of spare room before IAC SE is written at position
		// 14.
		byte[] buf = new byte[15 + termName.length()];
		int i = 0;

		buf[i++] = (byte) IAC;
		buf[i++] = (byte) SB;
		buf[i++] = 24; // Terminal Type
		buf[i++] = 0; // IS
		buf[i++] = 'I';
		buf[i++] = 'B';
		buf[i++] = 'M';
		buf[i++] = '-';
		buf[i++] = '3';
		buf[i++] = '2';
		if (!printerMode) {
			buf[i++] = '7';
			buf[i++] = '8';
		}
		else {
			buf[i++] = '8';
			buf[i++] = '7';
		}
		buf[i++] = '-';
		
		for (int ii = 0; ii < termName.length(); ii ++)
			{
			buf[i++] = (byte)termName.charAt(ii);
		}
		
		buf[i++] = (byte) IAC;
		buf[i++] = (byte) SE;
		try
		{
			output.write(buf);
			if (trace != null) trace.logOutput(buf, buf.length);
		}
		catch(IOException ex)
		{
			handleError(null);
		}
	}
	
	// Send device request
	private void sendConnectRequest() {
		// Sized for IAC SB TN3270E DEVICE-TYPE REQUEST, "IBM-32xx-", the suffix and IAC SE with
		// spare bytes; the buffer is grown only when a CONNECT or ASSOCIATE name is appended.
		byte[] buf = new byte[16 + termName.length()];
		int i = 0, ii = 0;
		
		try {
			deviceType = this.termName;
			}
		catch (Exception ex) {
			deviceType = new String( "2" );
			}

		buf[i++] = (byte) IAC;
		buf[i++] = (byte) SB;
		buf[i++] = 40; // TN3270E
		buf[i++] = 2; // DEVICE-TYPE
		buf[i++] = 7; // REQUEST
		buf[i++] = 'I';
		buf[i++] = 'B';
		buf[i++] = 'M';
		buf[i++] = '-';
		buf[i++] = '3';
		buf[i++] = '2';
		if (!printerMode) {
			buf[i++] = '7';
			buf[i++] = '8';
		}
		else {
			buf[i++] = '8';
			buf[i++] = '7';
		}
		buf[i++] = '-';

		for (ii = 0; ii < deviceType.length(); ii ++)
			{
			buf[i++] = (byte)deviceType.charAt(ii);
			}
		
		// A non-empty LU name takes precedence; ASSOCIATE with termType is sent only when no LU
		// name was set and the session is in printer mode.
		if (luName != null)
		{
		if (luName.length() != 0)
			{
			// Append CONNECT and the LU name
			byte [] newBuf = new byte[16 + deviceType.length() + 1 + luName.length()];
			for (ii = 0; ii < i; ii++)
				{
					newBuf[ii] = buf[ii];
				}
			
			buf = null;
			buf = newBuf;
			buf[i++] = 1; // CONNECT
			for (ii = 0; ii < luName.length(); ii++)
			{
				buf[i++] = (byte)luName.charAt(ii);
				}
			}
		}
		else
		{
		if ((termType != null) && (printerMode))
			{
			if (termType.length() != 0)
			{
				// Append ASSOCIATE and the device name
				byte [] newBuf = new byte[16 + deviceType.length() + 1 + termType.length()];
				for (ii = 0; ii < i; ii++)
					{
						newBuf[ii] = buf[ii];
					}
				
				buf = null;
				buf = newBuf;
				buf[i++] = 0; // ASSOCIATE
				for (ii = 0; ii < termType.length(); ii++)
					{
					buf[i++] = (byte)termType.charAt(ii);
					}
				}
		
			}
		}
		buf[i++] = (byte) IAC;
		buf[i++] = (byte) SE;
		
		try {
			output.write(buf);
			if (trace != null) trace.logOutput(buf, buf.length);
			}
		catch(IOException ex)
			{
			handleError( null );
			}
		} // END sendConnectRequest

	// Requests the TN3270E functions
	private void sendDeviceRequest() {
		// Displays request functions 0, 2 and 4; printer mode adds 1 and 3, which is two more
		// bytes.
		byte[] buf = new byte[(!printerMode ? 10 : 12)];
		int i = 0;

		buf[i++] = (byte) IAC;
		buf[i++] = (byte) SB;
		buf[i++] = 40; // TN3270E
		buf[i++] = 3; // FUNCTIONS
		buf[i++] = 7; // REQUEST
		buf[i++] = 0;
		buf[i++] = 2;
		buf[i++] = 4;

		if (printerMode)
		{
			buf[i++] = 1;
			buf[i++] = 3;
		}
		
		buf[i++] = (byte) IAC;
		buf[i++] = (byte) SE;
		
		try {
			output.write(buf);
			if (trace != null) trace.logOutput(buf, buf.length);
			}
		catch(IOException ex)
			{
			handleError( null );
			}

		} // END sendDeviceRequest

	// FUNCTIONS IS, echoing the requested function codes
	private void sendFunctionsRequest() {
		// Five header bytes, one per echoed code and IAC SE.
		byte[] buf = new byte[7 + pendingFunctionCodes.size()];
		int i = 0;

		buf[i++] = (byte) IAC;
		buf[i++] = (byte) SB;
		buf[i++] = 40; // TN3270E
		buf[i++] = 3; // FUNCTIONS
		buf[i++] = 4; // IS

		for (int ii = 0; ii < pendingFunctionCodes.size(); ii ++) {
			byte temp = ((Byte)pendingFunctionCodes.elementAt(ii)).byteValue();
			buf[i++] = temp;
			}
		
		buf[i++] = (byte) IAC;
		buf[i++] = (byte) SE;
		
		try {
			output.write(buf);
			if (trace != null) trace.logOutput(buf, buf.length);
			}
		catch(IOException ex)
			{
			handleError( null );
			}
		
		// Clear out the vector of functions
		pendingFunctionCodes.removeAllElements();
		} // END sendFunctionsRequest

	/** Sends IAC AO in TN3270E mode, IAC IP otherwise */

	public void clearScreen() {
		byte[] buf = new byte[2];
		int i = 0;
		
		if (tn3270Mode) {
			try {
				buf[i++] = (byte) IAC;
				buf[i++] = (byte) AO;
				output.write(buf);
				if (trace != null) trace.logOutput(buf, buf.length);
				} // END abort output command
			catch (IOException ex) {
				handleError( null );
			} // END catch
			} // END tn3270 mode
		
		else {
			try {
				buf[i++] = (byte) IAC;
				buf[i++] = (byte) IP;
				output.write(buf);
				if (trace != null) trace.logOutput(buf, buf.length);
				} // END interrupt command
			catch (IOException ex) {
				handleError( null );
			} // END catch
			} // END NVT mode
		} // END clearScreen()

	/** Sends IAC IP in TN3270E mode, IAC BREAK otherwise */

	public void refresh() {
		byte[] buf = new byte[2];
		int i = 0;
		
		if (tn3270Mode) {
			try {
				buf[i++] = (byte) IAC;
				buf[i++] = (byte) IP;
				output.write(buf);
				if (trace != null) trace.logOutput(buf, buf.length);
				} // END interrupt command
			catch (IOException ex) {
				handleError( null );
			} // END catch
			} // END tn3270 mode
		
		else {
			try {
				buf[i++] = (byte) IAC;
				buf[i++] = (byte) BREAK;
				output.write(buf);
				if (trace != null) trace.logOutput(buf, buf.length);
				} // END break command
			catch (IOException ex) {
				handleError( null );
			} // END catch
			} // END NVT mode
		} // END refresh()

	/** Sends the prepared data record from CodeTables */

	public void beep() {
		try {
			byte[] data = CodeTables.DATA;
			
			// Patches the sequence number straight into the shared CodeTables array, so the next
			// send of it carries the same bytes until changed again.
			if (functions.get(2)&&tn3270Mode) { // RESPONSES
				sequenceNumber++;
				// Same wrap as for outgoing records: the counter stays within 0..32767 and is
				// shared with onDataReceived.
				if (sequenceNumber < 0 || sequenceNumber > 32767) sequenceNumber = 0;
				data[3] = (byte)((sequenceNumber >> 8) & 0xff);
				data[4] = (byte)(sequenceNumber & 0xff);
				if (data[4] == (byte) IAC) {
					byte[] escaped = new byte[data.length + 1];
					System.arraycopy(data, 0, escaped, 0, 5);
					escaped[5] = (byte) IAC;
					System.arraycopy(data, 5, escaped, 6, data.length - 5);
					data = escaped;
					}
				} // END sequence number
			output.write(data);
			if (trace != null) trace.logOutput(data, data.length);
			} // END try
		catch (IOException ex) {
			handleError (null);
		} // END catch
		} // END beep()

	private void sendNegotiation(byte opt1, byte opt2)
		{
		byte[] buf = new byte[8];
		byte[] data = null;
		int i = 0;
			
		try {
			// A fixed record type 2 with zero flags and zero trailing byte, ended by IAC EOR.
			buf[i++] = 2;
			buf[i++] = 0;
			buf[i++] = 0;
			buf[i++] = opt1;
			buf[i++] = opt2;
			buf[i++] = 0;
			buf[i++] = (byte) IAC;
			buf[i++] = (byte) EOR;
			output.write(buf);
			if (trace != null) trace.logRawOutput(buf, buf.length);
			} // END try
		catch(IOException ex) {
			handleError( null );
		} // END catch
		data = null;
		} // END sendNegotiation()

	public void setColors(byte defaultFor, byte defaultBack, byte colorFor, byte colorBack)
		{
		byte[] data = null;
		int i = 0;
		int size = 8;
		
		// IAC would need to be doubled
		if (colorFor == (byte) IAC)
			size++;

		if (colorBack == (byte) IAC)
			size++;
		
		byte[] buf = new byte[size];	
		try {
			buf[i++] = 2;

			buf[i++] = 0;
			buf[i++] = defaultFor;
			buf[i++] = colorFor;
			if (colorFor == (byte) IAC) // IAC ==> IAC IAC
				buf[i++] = (byte) IAC;
			
			buf[i++] = colorBack;
			if (colorBack == (byte) IAC) // IAC ==> IAC IAC
				buf[i++] = (byte) IAC;
			
			buf[i++] = defaultBack;
			buf[i++] = (byte) IAC;
			buf[i++] = (byte) EOR;
			
			output.write(buf);
			if (trace != null) trace.logRawOutput(buf, buf.length);
			} // END try
		catch(IOException ex) {
			handleError( null );
		} // END catch
		data = null;
		} // END setColors()

	private boolean parseDataHeader()
		{
		
		// Header: data type, request flag, response flag,
		// sequence number (2 bytes), then data
		boolean replyRequired = false;
		int j = 0;
		// The first five shorts of dataBuffer are the TN3270E header; a record shorter than five
		// leaves stale values from an earlier record in the unread slots.
		short cmd = dataBuffer[0];
		short i1 = dataBuffer[1];
		short i2 = dataBuffer[2];
		// Two header bytes as one unsigned 16-bit value, e.g. 0x01 and 0x2C give 300; masking the
		// high byte keeps a value such as 0x80 from going negative first.
		short sent = (short)(0xffff & ((((short)(dataBuffer[3] & 0xff)) * 256) + dataBuffer[4]));

		respHigh = (byte) dataBuffer[3];
		respLow = (byte) dataBuffer[4];
		dataFlags = 0;
		
		// Shift the remaining contents of the buffer to compensate...
		for (int ii = 5; ii < dataLength; ii ++)
			{
				tempBuffer[ii - 5] = dataBuffer[ii];
			}
		
		// If there is any part of the data stream left, copy it over...
		dataLength -= 5;
		if (dataLength < 0)
			dataLength = 0;
		
		for (int ii = 0; ii < dataLength; ii ++)
			{
				dataBuffer[ii] = tempBuffer[ii];
			}
		
		// Process the data stream payload...
		switch (cmd)
			{
			// 3270-DATA
			case 0:
				dataFlags = (byte)(i2 & 0xff);
				dataType = 0;
				break;

			// SCS-DATA
			case 1:
				dataFlags = (byte)(i2 & 0xff);
				dataType = 1;
				break;

			case 2:
				dataType = 2;
				break;
			case 3:
				dataType = 3;
				break;
			case 4:
				dataType = 4;
				break;
			case 5:
				dataType = 5;
				break;
			case 6:
				replyRequired = true;
				dataType = 6;
				break;
			case 7:
				dataType = 7;
				break;
			case 8:
				replyRequired = true;
				dataType = 8;
				break;
			// An unknown data type drops the payload, so the caller only forwards the record when
			// a reply is required.
			default:
				dataLength = 0;
				break;
			} // END switch data type
		
		return replyRequired;
		} // END parseDataHeader()

	private void sendOption(short option, short code)
		{
		byte[] buf = new byte[3];
		int i = 0;

		buf[i++] = (byte) IAC;
		buf[i++] = (byte) option;
		buf[i++] = (byte) code;
		try {
			output.write(buf);
			if (trace != null) trace.logOutput(buf, buf.length);
			} // END try
		catch (Exception ex) {
			handleError( null );
		} // END catch
		} // END sendOption()

	/** Process the data of received buffer */
	
	private void processBuffer()throws IOException {
		
		for (int i = 0; i < readLength; i ++)
			{
			processByte(readBuffer[i]);
			} // END loop
		} // END processBuffer()
	
	private void readAndProcess() throws IOException {
		// Read buffer data from server
		readBytes();
		processBuffer();
		// Cleared after each processed read; readBytes sets it only when a read returned data.
		sink.setActive(false);
	} // END readAndProcess()

	/** Reads bytes from the server */
	
	private void readBytes() throws IOException { 
		int i = 0;
		try {
			i = input.read(readBuffer);
			} // END try
		catch (NullPointerException ex) {
			throw new IOException( "Connection could not be established" );
			} // END catch
		if (trace != null) trace.logInput(readBuffer, i );
		// A read of zero or fewer bytes, including end of stream, ends the session through run().
		if (i > 0) {
			readLength = i;
			sink.setActive(true);
			}
		else {
			throw new IOException( "read() failed" );
			} // END failed read
		} // END readBytes()

	/** Main running method of this Runnable implementation */
	
	public void run()
		{
		try
			{
			// Loops until a read or protocol error; the only exit is an exception, which run()
			// turns into one error report.
			while(true)
				{
					readAndProcess();
				} // END while running
			} // END try
		catch (InterruptedIOException ex)
			{
				// IOException: Connection timeout
				errorCode = 2;
				handleError( ex.getMessage() );
			} // END catch
		catch (IOException ex)
			{
				handleError( ex.getMessage() );
			} // END catch
		} // END run()
	
	public void onDataReceived(short[] outBuffer, int length,
							   short dataCls )
	{
		int indx = 0;
		
		if (tn3270Mode) {
			// 5 byte TN3270E header
			for (int ii = 0; ii < 5; ii ++) {
				// Header type 7 goes out only for data class 7; every other class is sent with
				// type 0 and zero flags.
				if (ii == 0 && dataCls == 7)
					writeBuffer[indx] = 7;
				else
					writeBuffer[indx] = 0;
				indx++;
			} // END loop
			
			// Only 3270-DATA and SCS-DATA records get a sequence number, and only once RESPONSES
			// is agreed; other records keep zeros in those two header bytes.
			if (this.functions.get(2) &&
				((dataCls == 0) || (dataCls == 1))) { // RESPONSES
				sequenceNumber++;
				// Rewinds to the sequence-number bytes of the header written just above.
				indx = 3;
				// Wraps into 0..32767 so the number always fits the two header bytes; after 32767
				// the next record goes out as 0.
				if (sequenceNumber < 0 || sequenceNumber > 32767) sequenceNumber = 0;
				writeBuffer[indx++] = (byte)((sequenceNumber >> 8) & 0xff);
				// A header byte equal to IAC must be doubled or the server would read it as a
				// telnet command; this shifts the rest of the record by one byte.
				if (writeBuffer[indx - 1] == (byte)IAC)
					writeBuffer[indx++] = (byte) IAC;
				
				writeBuffer[indx++] = (byte)(sequenceNumber & 0xff);
				if (writeBuffer[indx - 1] == (byte)IAC)
					writeBuffer[indx++] = (byte) IAC;
			} // END sequence number
		} // END add 5 leading bytes to data
		
		// Every payload byte equal to 0xff is sent twice, so a record can take up to twice its
		// length plus seven bytes in writeBuffer.
		for (int ii = 0; ii < length; ii++) {
			writeBuffer[indx] = (byte)outBuffer[ii];
			
			if (writeBuffer[indx] == (byte) IAC) {
				++indx;
				writeBuffer[indx] = (byte) IAC;
			}
			++indx;
		}
		
		// IAC EOR ends the record; the server treats everything since the last IAC EOR as one
		// record.
		writeBuffer[indx] = (byte) IAC;
		++indx;
		writeBuffer[indx] = (byte) EOR;
		++indx;
		
		try {
			output.write(writeBuffer, 0, indx);
			output.flush();
			if (trace != null) trace.logOutput( writeBuffer, indx );
		} // END try
		catch (IOException ex) {
			handleError( null );
		} // END catch
	} // END onDataReceived
	
	// Handle error
	private void handleError( String message )
	{
		// The running flag doubles as a "stopped" latch: connect() clears it, and the first caller
		// to set it reports and disconnects, so a second error from the reader thread or a writer
		// reports nothing and does not disconnect twice.
		if(swapRunning(true) != true) {
			sink.report( errorCode, message );
			disconnect();
		}
	}
	
	/**
	 * Synchronized so the read-and-set is atomic between the reader thread and callers that send
	 * data from other threads.
	 */
	private synchronized boolean swapRunning( boolean newValue )
	{
		boolean prevValue = this.running;
		this.running = newValue;
		return prevValue;
	}
	
	private void closeOutput() {
		try
		{
			if( output != null ) {
				output.close();
				output = null;
			}
		}
		catch( IOException exc ) {
		}
	}
	
	} // END class Tn3270Session
