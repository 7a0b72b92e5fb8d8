package fenvaza.emulator;

import java.awt.Point;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

import fenvaza.keys.AidKeys;
import fenvaza.keys.KeyState;
import fenvaza.net.ConnectionFactory2;
import fenvaza.terminal.TerminalType;
import fenvaza.hexdump.LogWriter;

/**
 * Keeps the state of a 3270 screen and processes the 3270 data stream
 * received from the host.
 */
public class Screen3270 implements AidKeys, IndexListener {

	public static final String COPYRIGHT = "Copyright 1999, 2006 " + "Example Corp. " + "All rights reserved.";

	/**
	 * <b> Used for debugging. </b>
	 */
	private static boolean debugOutput = false;

	/**
	 * The characters in the 3270 screen.
	 */
	protected char[] characters;

	/**
	 * Color of every cell in the buffer.
	 */
	private char[] colors;

	/**
	 * Highlighting of every cell in the buffer.
	 */
	private char[] highlights;

	/**
	 * Foreground value of every cell in the buffer.
	 */
	private char[] foregrounds;

	/**
	 * Character set of every cell in the buffer.
	 */
	private char[] charsets;

	private boolean busy;

	private boolean inhibited = false;

	/**
	 * The device is receiving data from the host.
	 */
	private boolean receiving = false;

	/**
	 * The device has just left the busy or inhibited state.
	 */
	private boolean stateChanged = false;

	/**
	 * A screen was received while receiving; it is announced afterwards.
	 */
	private boolean pendingOutput = false;

	/**
	 * An alarm is pending until receiving ends.
	 */
	private boolean pendingInput = false;

	private boolean insertMode = false;

	private boolean flagged;

	/**
	 * Number of columns
	 */
	private short columns;

	/**
	 * Number of rows
	 */
	private short rows;

	/**
	 * Size of the screen buffer
	 */
	private short bufferSize;

	/**
	 * The buffer size the arrays were last allocated for.
	 */
	private short previousSize = 0;

	private short pageStart;

	/**
	 * Number of columns for the displayed terminal
	 */
	private short displayColumns;

	/**
	 * Number of rows for the displayed terminal
	 */
	private short displayRows;

	/**
	 * Number of cells displayed.
	 */
	private short displaySize;

	private boolean forcedSize = false;

	/**
	 * The list of fields in the buffer.
	 */
	protected FieldList fieldList;

	/**
	 * Buffer address of the cursor.
	 */
	private short cursor = 0;

	/**
	 * Start address for reading unformatted data.
	 */
	private short scanStart = 0;

	/**
	 * Last order processed in the data stream.
	 */
	private short lastOrder = 0;

	/**
	 * Current attributes set by the SA order.
	 */
	private char colorAttr = 0;

	private char highlightAttr = 0;

	private char foregroundAttr = 0;

	private char charsetAttr = 0;

	/**
	 * Buffer address where the next data of the stream is written.
	 */
	private short writeAddress = 0;

	/**
	 * Highest buffer address written so far.
	 */
	protected short maxAddress = 0;

	/**
	 * Connection to the host.
	 */
	protected ScreenHost hostConnection = null;

	/**
	 * Host name for connection.
	 */
	private String host;

	/**
	 * TCP port
	 */
	private int port;

	/**
	 * SSL connection
	 */
	private boolean ssl;

	/**
	 * LU or pool name
	 */
	private String luName;

	private String keyFile = null;

	private String terminalType = null;

	/**
	 * AID of the last key sent.
	 */
	private short aidKey;

	private int pendingBytes = 0;

	private boolean hasOutput = false;

	private boolean readStarted = false;

	private static final byte STATE_IDLE = 0;

	private static final byte STATE_ACTIVE = 1;

	private static final byte STATE_WAIT = 2;

	private static final byte STATE_DONE = 3;

	/**
	 * Mode that decides how read responses are built.
	 */
	private byte partitionMode = STATE_IDLE;

	/**
	 * Model 2 (80 x 24).
	 */
	public static final int MODEL_2 = 0;
	/**
	 * Model 2-E (80 x 24).
	 */
	public static final int MODEL_2E = 1;
	/**
	 * Model 4 (80 x 43).
	 */
	public static final int MODEL_4 = 2;
	/**
	 * Model 4-E (80 x 43).
	 */
	public static final int MODEL_4E = 3;
	/**
	 * Model 5 (132 x 27).
	 */
	public static final int MODEL_5 = 4;
	/**
	 * Model 5-E (132 x 27).
	 */
	public static final int MODEL_5E = 5;
	/**
	 * Model 3-E (80 x 32).
	 */
	public static final int MODEL_3E = 30;
	/**
	 * Model 3-E-X (80 x 32).
	 */
	public static final int MODEL_3EX = 31;
	/**
	 * Model 3287 printer.
	 */
	public static final int MODEL_3287 = 3287;

	/**
	 * Max port number.
	 */
	public static final int MAX_PORT = 65535;

	/**
	 * Query codes reported for DBCS codepages.
	 */
	private final static short[] CHARSET_FULL = { 0X80, 0X85, 0X91, 0X86, 0XA6, 0X88, 0X81, 0X87 };

	/**
	 * Query codes reported for SBCS codepages.
	 */
	private final static short[] CHARSET_BASIC = { 0X80, 0X85, 0X86, 0XA6, 0X88, 0X81, 0X87 };

	/**
	 * Query codes reported for non-extended models.
	 */
	private final static short[] CHARSET_NONE = { 0X80 };

	/**
	 * Datastream buffer.
	 */
	private short[] commandBuffer;

	/**
	 * Where are we in the buffer?
	 */
	private int commandPos = 0;

	/**
	 * Command length.
	 */
	private int commandLength = 0;

	/**
	 * Type of the current data received.
	 */
	private short commandType = 0;

	/**
	 * Type of the previous data received.
	 */
	private short lastCommandType = 0;

	private boolean endOfRecord = false;

	/**
	 * True while processing data that expects a reply.
	 */
	protected boolean responding = false;

	protected byte responseMode = STATE_IDLE;

	protected byte replyRow = 0;

	protected byte replyCol = 0;

	/**
	 * 3270 Model of the current session.
	 */
	private String modelName;

	/**
	 * Model of the current session.
	 */
	private int model;

	private boolean pendingReset;

	private int timeout = 5;

	private boolean connecting;
	private boolean bufferDirty = false;
	private int codePage = 37;

	private Vector statusListeners;
	private Vector keyboardListeners;
	private Vector screenListeners;
	private Vector stateListeners;
	private Vector emulatorListeners = new Vector();

	protected Navigator alarmListener = null;

	private String keyStorePath = null;

	private boolean connected;

	private boolean opening;

	private boolean trustServer = false;

	private boolean dataMark = false;

	private boolean printerMode = false;

	private boolean autoWrap = true;

	private transient int lastWritePos;

	protected ThrottledUpdater readerThread = null;

	private boolean suppressed = false;

	private boolean flagCd;

	/**
	 * Stores the keys pressed.
	 */
	private KeyState attributes = null;

	protected CharPredicate encoder = new AllowAllFilter();

	protected EditOperations writer = new BufferEditor();

	protected ClipboardOps formatter = new RangeClipboard();

	/**
	 * Generate a screen from a file loaded from disk.
	 * 
	 * @param input
	 *            path of the screen file.
	 * 
	 * @exception IOException
	 *                If file reading error.
	 */
	public Screen3270(String input) throws IOException {
		ScreenFile file = new ScreenFile();
		file.load(input);
		loadInfo(file);
		connected = true;
		statusListeners = new Vector();
		keyboardListeners = new Vector();
		screenListeners = new Vector();
		stateListeners = new Vector();
	}

	public Screen3270() {
		fieldList = new FieldList(this);

		statusListeners = new Vector();
		keyboardListeners = new Vector();
		screenListeners = new Vector();
		stateListeners = new Vector();
		connected = false;
		opening = false;
	}

	/**
	 * @param info -
	 *            <code>ScreenInfo</code> loaded from a file.
	 * 
	 * @param fit -
	 *            if true, the display takes the size of the model.
	 */
	public Screen3270(ScreenInfo info, boolean fit) {
		this(info);
		if (fit) {
			applyDisplaySize(true);
		}
	}

	/**
	 * @param info -
	 *            <code>ScreenInfo</code> loaded from a file.
	 */
	public Screen3270(ScreenInfo info) {
		loadInfo(info);
		connected = true;
		statusListeners = new Vector();
		keyboardListeners = new Vector();
		screenListeners = new Vector();
		stateListeners = new Vector();
	}

	/**
	 * Builds the terminal from a stored image.
	 */
	private void loadInfo(ScreenInfo info) {
		columns = info.getColumns();
		rows = info.getRows();
		bufferSize = (short) (columns * rows);
		characters = info.getBuffer();
		colors = new char[bufferSize];
		highlights = new char[bufferSize];
		foregrounds = new char[bufferSize];
		charsets = new char[bufferSize];
		short fieldCount = info.getLength();
		short[] fieldListData = info.getAttributes();
		fieldList = new FieldList(this);
		for (int i = 0; i < fieldCount; i++) {
			EmuField field = new EmuField(this, fieldListData[i]);
			fieldList.add(field);
		}
		initDefaultModel();

	}

	/**
	 * Generate a screen from an open input stream.
	 */
	public Screen3270(FileInputStream in) throws IOException {
		ScreenFile file = new ScreenFile();
		file.readStream(in);
		columns = file.getColumns();
		rows = file.getRows();
		bufferSize = (short) (columns * rows);
		initDefaultModel();
		characters = file.getBuffer();
		colors = new char[bufferSize];
		highlights = new char[bufferSize];
		foregrounds = new char[bufferSize];
		charsets = new char[bufferSize];
		short fieldCount = file.getLength();
		short[] fieldListData = file.getAttributes();
		fieldList = new FieldList(this);
		for (int i = 0; i < fieldCount; i++) {
			EmuField field = new EmuField(this, fieldListData[i]);
			fieldList.add(field);
		}
		connected = true;
		statusListeners = new Vector();
		keyboardListeners = new Vector();
		screenListeners = new Vector();
		stateListeners = new Vector();
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getLuName() {
		return luName;
	}

	public void setLuName(String term) {
		this.luName = term;
	}

	public String getKeyFile() {
		return keyFile;
	}

	public void setKeyFile(String keys) {
		this.keyFile = keys;
	}

	public String getTerminalType() {
		return terminalType;
	}

	public void setTerminalType(String type) {
		this.terminalType = type;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		if (port < 0 || port > MAX_PORT) {
			throw new IllegalArgumentException("port out of range: " + port);
		}
		this.port = port;
	}

	public boolean isSsl() {
		return ssl;
	}

	public void setSsl(boolean enabled) {
		this.ssl = enabled;
	}

	/**
	 * Returns the code page selected for the current session.
	 * 
	 * @return The currently selected code page.
	 */
	public int getCodePage() {
		return codePage;
	}

	/**
	 * Sets the code page for the current session.
	 * 
	 * @param codePage -
	 *            The code page to be used.
	 */
	public void setCodePage(int codePage) {
		if (CodePage.isSupported(codePage)) {
			this.codePage = codePage;

		} else {
			// Unsupported code page: fall back to 37.
			this.codePage = 37;

			System.out.println(new StringBuffer("EBCDIC code page ").append(codePage).append(" not supported").toString());
			System
					.out.println(new StringBuffer("Default code page (").append(this.codePage).append(") will be used").toString());
		}
		encoder = HandlerFactory.create(this.codePage);
		writer = EditorFactory.create(this.codePage);
		formatter = FieldTypeFactory.create(this.codePage);
	}

	/**
	 * Chooses the model from the current number of rows and columns.
	 */
	private void initDefaultModel() {
		int modelIndex = 0;
		if (columns == 80 && rows == 32) {
			modelIndex = 30;
		} else if (columns == 80 && rows == 43) {
			modelIndex = 2;
		} else if (columns == 132 && rows == 27) {
			modelIndex = 4;
		}
		applyModel(modelIndex, false);
		applyDisplaySize(true);
	}

	public void setPageStart(short pos) {
		pageStart = pos;
	}

	public short getPageStart() {
		return pageStart;
	}

	/**
	 * Sets the model for the current 3270 session, reallocating the buffers
	 * if needed.
	 */
	public void setModel(int modelNumber) {
		applyModel(modelNumber, true);
	}

	/**
	 * Applies one of the model constants. An unknown model throws an
	 * <code>IllegalArgumentException</code>.
	 * 
	 * @param modelIndex
	 *            3270 constant for valid model.
	 * 
	 * @param sizeCheck
	 *            If the buffers must be reallocated when the size changes.
	 */
	public void applyModel(int modelIndex, boolean sizeCheck) {
		switch (modelIndex) {
		case Screen3270.MODEL_2:
			columns = 80;
			rows = 24;
			modelName = "2";
			break;
		case Screen3270.MODEL_2E:
			columns = 80;
			rows = 24;
			modelName = "2-E";
			break;
		case Screen3270.MODEL_4:
			columns = 80;
			rows = 43;
			modelName = "4-E";
			break;
		case Screen3270.MODEL_4E:
			columns = 80;
			rows = 43;
			modelName = "4-E";
			break;
		case Screen3270.MODEL_5:
			columns = 132;
			rows = 27;
			modelName = "5-E";
			break;
		case Screen3270.MODEL_5E:
			columns = 132;
			rows = 27;
			modelName = "5-E";
			break;
		case Screen3270.MODEL_3E:
			columns = 80;
			rows = 32;
			modelName = "3-E";
			break;
		case Screen3270.MODEL_3EX:
			columns = 80;
			rows = 32;
			modelName = "3-E";
			break;
		case Screen3270.MODEL_3287:
			columns = 80;
			rows = 24;
			modelName = "1";
			printerMode = true;
			break;
		default:
			throw new IllegalArgumentException("model = " + modelIndex);
		}
		model = modelIndex;
		bufferSize = (short) (columns * rows);
		if (sizeCheck && previousSize != bufferSize) {
			characters = new char[bufferSize];
			colors = new char[bufferSize];
			highlights = new char[bufferSize];
			foregrounds = new char[bufferSize];
			charsets = new char[bufferSize];
			previousSize = bufferSize;
		}
		applyDisplaySize(false);
	}

	/**
	 * @return - Query codes according to the 3270 model and the codepage
	 *         selected.
	 */
	private short[] selectCodeSets() {
		short[] data = null;
		switch (model) {
		case Screen3270.MODEL_2:
		case Screen3270.MODEL_4:
		case Screen3270.MODEL_5:
		case Screen3270.MODEL_3E:
			data = Screen3270.CHARSET_NONE;
			break;
		case Screen3270.MODEL_2E:
		case Screen3270.MODEL_4E:
		case Screen3270.MODEL_5E:
		case Screen3270.MODEL_3EX:
			if (CodePage.isDbcs(codePage)) {
				data = Screen3270.CHARSET_FULL;
			} else {
				data = Screen3270.CHARSET_BASIC;
			}
			break;
		case Screen3270.MODEL_3287:
			data = Screen3270.CHARSET_BASIC;
			break;
		default:
			data = Screen3270.CHARSET_NONE;
			break;
		}
		return data;
	}

	/**
	 * Returns current model.
	 */
	public int getModel() {
		return model;
	}

	/**
	 * Returns the name of the current model, that is, 2, 3-E, 4-E and so on.
	 */
	public String getModelName() {
		return modelName;
	}

	public boolean isSuppressed() {
		return suppressed;
	}

	public void setSslBusy(boolean b) {
		this.suppressed = b;
	}

	protected void applyDisplaySize(boolean sizeCheck) {
		// Use 80x24 unless the model size is requested or forced.
		if (sizeCheck == false && forcedSize == false) {
			displayColumns = 80;
			displayRows = 24;
			displaySize = (short) (80 * 24);
		} else {
			displayColumns = columns;
			displayRows = rows;
			displaySize = bufferSize;
		}
	}

	public void setForcedSize(boolean x) {
		forcedSize = x;
	}

	/**
	 * true if we are forcing the size of the emulator.
	 */
	public boolean isForcedSize() {
		return forcedSize;
	}

	// ***********************************
	// ** Methods that handle connection.
	// ***********************************

	public boolean isNotSupported() {
		return false;
	}

	/**
	 * Create the session and connect it to the server and port configured.
	 */
	public void connect() {
		if (opening || connected) {
			throw new IllegalStateException();
		}
		recordKey(-1);
		opening = true;
		connecting = false;
		bufferDirty = false;
		dataMark = false;
		try {
			Codes codes = new Codes() {
				public void report(int code, String data) {
					onHostError(code, data);
				}

				public void fill(short[] data, int length, short descriptor) {
					onDataReceivedNoFlag(data, length, descriptor);
					if (!receiving) {
						fireAlarm();
					} else {
						pendingInput = true;
					}
				}

				public void fillWith(short[] data, int length, short descriptor, byte replyId, byte row, byte col) {
					onDataReceivedWithReply(data, length, descriptor, replyId, row, col);
					if (!receiving) {
						fireAlarm();
					} else {
						pendingInput = true;
					}
				}

				public void finish() {
					readHostName();
				}

				public void setActive(boolean active) {
					setReceiving(active);
				}
			};
			if (ssl && !ConnectionFactory2.supportsTls()) {
				System.out.println("Error: Unable to load SSL");
				throw new IOException();
			}
			Tn3270Session session = new Tn3270Session(codes);
			session.setUseSsl(ssl);
			hostConnection = session;
			hostConnection.setTimeoutMinutes(timeout);
			if (keyStorePath != null) {
				hostConnection.writeText(keyStorePath);
			}
			hostConnection.setKeyboardLocked(trustServer);
			hostConnection.setTitle(luName);
			hostConnection.setStatusText(keyFile);
			hostConnection.connect(host, port, modelName);
		} catch (IOException ex00) {
			opening = false;
			fireError(0, null);
		}
	}

	/**
	 * Close the current connection and stop the reader. The connection must
	 * have been established before calling this method.
	 */
	public void reconnect() {
		if (!connected) {
			throw new IllegalStateException();
		}
		opening = false;
		disconnect();
		stopReader();
	}

	/**
	 * Set the timeout for this session. The default is 5.
	 */
	public void setTimeout(int seconds) {
		if (seconds < 0) {
			throw new IllegalArgumentException("timeout = " + seconds);
		}
		timeout = seconds;
	}

	public int getTimeout() {
		return (timeout);
	}

	public void setTrustServer(boolean enabled) {
		trustServer = enabled;
	}

	public void setKeyStorePath(String path) {
		keyStorePath = path;
	}

	public boolean isTrustServer() {
		return trustServer;
	}

	public String getKeyStorePath() {
		return keyStorePath;
	}

	protected void setConnected(boolean flag) {
		connected = flag;
	}

	/**
	 * Disconnects from the host and notifies the listeners.
	 */
	private void disconnect() {
		if (hostConnection != null) {
			hostConnection.disconnect();
			connected = false;
			fireError(1, null);
		}
	}

	// ***********************
	// ** Methods that access data structures.
	// ***********************

	public short[] getFieldLengths() {
		return fieldList.getLengths();
	}

	public char[] getCharacters() {
		return characters;
	}

	/**
	 * Returns the highest buffer address written so far.
	 */
	public short getMaxAddress() {
		return maxAddress;
	}

	public char[] getColors() {
		return colors;
	}

	public char[] getHighlights() {
		return highlights;
	}

	public char[] getForegrounds() {
		return foregrounds;
	}

	public char[] getCharsets() {
		return charsets;
	}

	public boolean isFieldListEmpty() {
		return fieldList.isEmpty();
	}

	// ***************************
	// ** Methods that manipulate rows and columns.
	// ***************************

	/**
	 * Returns true if the position is in the same field as the cursor and
	 * not after it.
	 * 
	 * @param pos -
	 *            Buffer position.
	 */
	public boolean isAddressInField(short pos) {
		short cursorPos = getCursor();
		short position = pos;
		short startField = nextUnprotected(cursorPos);
		short endField = nextUnprotected(position);
		if (endField != startField) {
			return false;
		}
		if (cursorPos < startField) {
			cursorPos += displaySize;
		}
		if (position < endField) {
			position += displaySize;
		}
		if (position <= cursorPos) {
			return true;
		}
		return false;
	}

	/**
	 * Get the display coordinates of the start of the field at the given
	 * column and row.
	 */
	public Point addressToPoint(int column, int row) {
		short pos = nextUnprotected((short) ((row * displayColumns) + column));
		return new Point(pos % displayColumns, pos / displayColumns);
	}

	/**
	 * Returns the address after the attribute of the field holding the given
	 * position, or 0 if there are no fields.
	 */
	public short nextUnprotected(short pos) {
		short fieldIdx = 0;
		if (!fieldList.isEmpty()) {
			fieldIdx = (short) ((fieldList.fieldAt(pos).getIndex() + 1) % displaySize);
		}
		return fieldIdx;
	}

	public short getDisplayRows() {
		return displayRows;
	}

	public short getDisplayColumns() {
		return displayColumns;
	}

	public short getDisplaySize() {
		return displaySize;
	}

	/**
	 * Returns the number of rows of the current model.
	 */
	public short getColumnsCount() {
		return rows;
	}

	/**
	 * Returns the number of columns of the current model.
	 */
	public short getColumns() {
		return columns;
	}

	/**
	 * Returns the total size of the buffer.
	 */
	public short getBufferSize() {
		return bufferSize;
	}

	// *******************************************
	// ** Methods that read and modify the cursor.
	// *******************************************

	/**
	 * Return the 3270 buffer address where the cursor is located.
	 */
	public short getCursor() {
		return cursor;
	}

	void setCursorAddress(short _cursor) {
		cursor = (short) (_cursor % displaySize);
	}

	public synchronized void setInsertMode(boolean expected) {
		writer.deleteAt(this, expected);
	}

	/**
	 * Toggle the current typing mode between insert and typeover.
	 */
	public synchronized void toggleInsertMode() {

		if (isBusy()) {
			throw new IllegalStateException();
		}
		try {
			this.wait(1);
		} catch (InterruptedException ex00) {
		}
		if (!isBusy()) {
			insertMode = !insertMode;
			fireItemChanged();
			return;
		}
		throw new IllegalStateException();
	}

	/**
	 * Moves the cursor to the first position of the next or previous
	 * unprotected field.
	 */
	private void stepCursor(boolean isGoUp) {
		EmuField field = fieldList.fieldAt(cursor);
		if (field == null) {
			cursor = 0;
			return;
		}
		if (isGoUp) {
			if (field.isProtected() || cursor != field.getIndex()) {
				field = field.findPrevUnprotected();
			}
		} else {
			if (cursor == (short) ((field.getIndex() + 1) % displaySize) || cursor == (short) (field.getIndex() % displaySize)
					|| (characters[field.getIndex()] & 0x20) != 0) {
				field = field.findNextUnprotected();
			}
		}
		if (field != null) {
			cursor = (short) ((field.getIndex() + 1) % displaySize);
		} else {
			cursor = (short) 0;
		}
	}

	/**
	 * Moves the cursor to the first unprotected field on the display.
	 */
	public synchronized void home() {
		if (isBusy()) {
			throw new IllegalStateException();
		}
		try {
			this.wait(1);
		} catch (InterruptedException ex00) {
		}
		if (isBusy()) {
			throw new IllegalStateException();
		}
		short previousCursor = cursor;

		if (!CodePage.isDbcs(codePage)) {
			cursor = (short) 0;
		} else {
			cursor = CursorMover.stepTowardTarget(this, (short) 0, true);
		}

		if (!fieldList.isEmpty()) {
			EmuField field = fieldList.fieldAt(cursor);
			if (field.isProtected() || field.getIndex() == cursor) {
				stepCursor(true);
			}
		}
		fireItemRange(previousCursor, previousCursor);
	}

	/**
	 * Move the cursor to the next or previous field.
	 */
	public synchronized void tabField(boolean alternate) {
		if (isBusy()) {
			throw new IllegalStateException();
		}
		try {
			this.wait(1);
		} catch (InterruptedException ex00) {
		}
		if (isBusy()) {
			throw new IllegalStateException();
		}
		short previousCursor = cursor;
		stepCursor(alternate);
		fireItemRange(previousCursor, previousCursor);
	}

	/**
	 * Moves the cursor to the beginning of the next line.
	 */
	public synchronized void newLine() {
		if (isBusy()) {
			throw new IllegalStateException();
		}
		try {
			this.wait(1);
		} catch (InterruptedException ex00) {
		}
		if (isBusy()) {
			throw new IllegalStateException();
		}
		short previousCursor = cursor;
		int nextLine = displayColumns * ((cursor / displayColumns) + 1);
		cursor = (short) ((displaySize >= 0) ? nextLine % displaySize : (nextLine + displaySize) % displaySize);
		if (!fieldList.isEmpty() && (fieldList.fieldAt(cursor).isProtected() || fieldList.fieldAt(cursor).getIndex() == cursor)) {
			stepCursor(true);
		}
		fireItemRange(previousCursor, previousCursor);
	}

	// *****************************************************
	// ** Methods used to read the buffer and build response
	// *****************************************************

	/**
	 * Sends the AID of the given key to the host.
	 */
	public synchronized void sendAidKey(int keyId) {
		if (isBusy()) {
			throw new IllegalStateException();
		}
		try {
			this.wait(1);
		} catch (InterruptedException ex00) {
		}
		if (isBusy()) {
			throw new IllegalStateException();
		}
		int commandMask = 0x60; // No command
		switch (keyId) {
		case 0:
			commandMask = 0x7d;
			break;
		case 1:
			commandMask = 0xf1;
			break;
		case 2:
			commandMask = 0xf2;
			break;
		case 3:
			commandMask = 0xf3;
			break;
		case 4:
			commandMask = 0xf4;
			break;
		case 5:
			commandMask = 0xf5;
			break;
		case 6:
			commandMask = 0xf6;
			break;
		case 7:
			commandMask = 0xf7;
			break;
		case 8:
			commandMask = 0xf8;
			break;
		case 9:
			commandMask = 0xf9;
			break;
		case 10:
			commandMask = 0x7a;
			break;
		case 11:
			commandMask = 0x7b;
			break;
		case 12:
			commandMask = 0x7c;
			break;
		case 13:
			commandMask = 0xc1;
			break;
		case 14:
			commandMask = 0xc2;
			break;
		case 15:
			commandMask = 0xc3;
			break;
		case 16:
			commandMask = 0xc4;
			break;
		case 17:
			commandMask = 0xc5;
			break;
		case 18:
			commandMask = 0xc6;
			break;
		case 19:
			commandMask = 0xc7;
			break;
		case 20:
			commandMask = 0xc8;
			break;
		case 21:
			commandMask = 0xc9;
			break;
		case 22:
			commandMask = 0x4a;
			break;
		case 23:
			commandMask = 0x4b;
			break;
		case 24:
			commandMask = 0x4c;
			break;
		case 25:
			commandMask = 0x6c;
			break;
		case 26:
			commandMask = 0x6e;
			break;
		case 27:
			commandMask = 0x6b;
			break;
		case 29:
		case 30:
		case 31:
		case 32:
			break;
		default:
			throw new IllegalArgumentException("PFKey = " + keyId);
		}

		if ((endOfRecord && ((commandType == 7 && commandMask != 0x7d) || commandType != 7)) || (!endOfRecord && commandType == 7)) {
			updateStatus(true, inhibited);
			fireStateChanged();
			throw new IllegalStateException();
		}
		if (commandMask != 0x60) {
			setAidKey((short) commandMask);
			recordKey(keyId);
			try {
				this.wait(1);
			} catch (InterruptedException ex00) {
			}
			if (isBusy()) {
				throw new IllegalStateException();
			}
			updateStatus(true, inhibited);
			fireStateChanged();
			buildReadResponse();
		}
	}

	public synchronized void idle() {
	}

	/**
	 * Sends the attention key to the host.
	 */
	public synchronized void attention() {
		if (commandType == 7 || endOfRecord) {
			updateStatus(true, inhibited);
			fireStateChanged();
			throw new IllegalStateException();
		}
		tryCommand();
		recordKey(33);
		hostConnection.refresh();
	}

	public synchronized void unlockKeyboard() {
		if (!isBusy()) {
			return;
		}
		updateStatus(false, false);
		fireStateChanged();
		return;
	}

	/**
	 * Executes the Clear key.
	 */
	public synchronized void clear() {
		if (isBusy()) {
			throw new IllegalStateException();
		}
		try {
			this.wait(1);
		} catch (InterruptedException ex00) {
		}
		if (isBusy()) {
			throw new IllegalStateException();
		}
		if (commandType != 7 && !endOfRecord) {
			setAidKey((short) 0x6d);
			recordKey(28);
			updateStatus(true, inhibited);
			fireStateChanged();
			clearBuffer();
			buildReadResponse();
		} else if (commandType == 7 && endOfRecord) {
			setAidKey((short) 0x6d);
			recordKey(28);
			clearBuffer();
			updateStatus(false, inhibited);
			fireOpen();
		} else {
			updateStatus(true, inhibited);
			fireOpen();
		}
	}

	/**
	 * Starts a transfer of type 0x23 or 0x25; other values are ignored.
	 */
	public synchronized void beginTransfer(int typeOfError) {
		if (typeOfError != 0x23 && typeOfError != 0x25) {
			return;
		}
		flagged = false;
		if (isBusy()) {
			throw new IllegalStateException();
		}

		try {
			this.wait(1);
		} catch (InterruptedException ex10) {
		}

		if (isBusy()) {
			if (typeOfError == 0x23) {
				throw new IllegalStateException();
			}
		}
		tryCommand();
		recordKey(typeOfError);
		updateStatus(busy, true);
		fireStateChanged();
		startReader(typeOfError);
	}

	/**
	 * Ends a transfer and notifies the listeners.
	 */
	public synchronized void endTransfer(int partitionType) {
		int event = -1;
		switch (partitionType) {
		case 0x23:
			event = 11;
			break;
		case 0x25:
			event = 12;
			break;
		default:
			break;
		}
		updateStatus(busy, false);
		fireScreenEvent(event);
		fireAlarm();
	}

	// *********************
	// ** Methods that replace or insert the current char
	// *********************

	/**
	 * Types a character, in insert or typeover mode depending on the current
	 * mode.
	 * 
	 * @param ch
	 *            The character to be typed.
	 */
	public synchronized void typeChar(char ch) {
		if (isBusy()) {
			throw new IllegalStateException();
		}
		try {
			this.wait(1);
		} catch (InterruptedException ex10) {
		}
		typeChar(ch, true, insertMode, true);
	}

	public synchronized void typeChar(char ch, boolean replaceChar) {
		if (isBusy()) {
			throw new IllegalStateException();
		}
		try {
			this.wait(1);
		} catch (InterruptedException ex10) {
		}
		writer.insertChar(this, ch, replaceChar, insertMode, true);
	}

	public synchronized void typeChar(char ch, boolean replaceChar, boolean beepReady, boolean insertMode) {
		if (isBusy()) {
			throw new IllegalStateException();
		}
		try {
			this.wait(1);
		} catch (InterruptedException ex10) {
		}
		writer.insertChar(this, ch, replaceChar, beepReady, insertMode);
	}

	/**
	 * Move the cursor to the specified position and fire a cursor event.
	 * 
	 * @param inPos -
	 *            Buffer position to which the cursor should be moved.
	 */
	public void moveCursorTo(int inPos) {
		moveCursorAt((short) (inPos % displaySize), true);
	}

	/**
	 * Move the cursor to the specified position.
	 * 
	 * @param inPos
	 *            The buffer position to which the cursor should be moved.
	 * 
	 * @param isDirect
	 *            If a cursor event is fired.
	 */
	public void moveCursorTo(int inPos, boolean isDirect) {
		moveCursorAt((short) (inPos % displaySize), isDirect);
	}

	public void moveCursorAt(short pos, boolean fire) {
		short previousCursor = cursor;
		if (!CodePage.isDbcs(codePage)) {
			cursor = pos;
		} else {
			cursor = CursorMover.stepTowardTarget(this, pos, true);
		}
		if (fire) {
			fireItemRange(previousCursor, previousCursor);
		}
	}

	public void setCursorCode(int pos) {
		short previousCursor = cursor;
		if (!CodePage.isDbcs(codePage)) {
			cursor = (short) pos;
		} else {
			cursor = CursorMover.stepToOpen(this, (short) pos);
		}
		fireItemRange(previousCursor, previousCursor);
	}

	/**
	 * Fires a range event for the given range. A negative length covers the
	 * range up to the end of the field.
	 * 
	 * @param begin -
	 *            The first character of the range.
	 * 
	 * @param range
	 *            The length of the range.
	 */
	public void eraseRange(int begin, int range) {
		if (begin < 0) {
			return;
		}

		if (range < 0) {
			eraseToNextField(begin);
		} else if (range > 0) {
			fireItemRange((short) begin, (short) (begin + range - 1));
		}
	}

	/**
	 * Fires a range event from the given position up to the end of its field.
	 * 
	 * @param begin -
	 *            The first character of the range.
	 */
	public void eraseToNextField(int begin) {
		if (begin < 0) {
			return;
		}

		int firstPos = begin;
		int lastPos;
		EmuField startField = fieldList.fieldAt((short) begin);
		if (startField != null) {
			short lastOffset;
			if (startField.getPrevious().isSentinel()) {
				lastOffset = startField.getPrevious().getPrevious().getIndex();
			} else {
				lastOffset = startField.getPrevious().getIndex();
			}
			lastPos = lastOffset - 1;

			// Watch for wrap around.
			if (lastPos < firstPos) {
				lastPos += displaySize;
			}

		} else {
			lastPos = displaySize - 1;
		}

		fireItemRange((short) firstPos, (short) lastPos);
	}

	public synchronized boolean putText(short pos, String text) {
		return putText(pos, text, true);
	}

	public synchronized boolean putText(short from, String data, boolean updateFields) {
		return writer.fillChars(this, from, -1, data, updateFields);
	}

	public synchronized boolean fillText(short from, short to, String data) {
		return fillText(from, to, data, true);
	}

	public synchronized boolean fillText(short from, short to, String data, boolean updateFields) {
		return writer.fillChars(this, from, to, data, updateFields);
	}

	/**
	 * Move the cursor to the next cell.
	 */
	public synchronized void cursorRight() {
		if (isBusy()) {
			throw new IllegalStateException();
		}
		try {
			this.wait(1);
		} catch (InterruptedException ex00) {
		}
		if (isBusy()) {
			throw new IllegalStateException();
		}
		short previousCursor = cursor;
		if (!CodePage.isDbcs(codePage)) {
			cursor = (short) ((cursor + 1) % displaySize);
		} else {
			cursor = CursorMover.stepForward(this, cursor);
		}
		fireItemRange(previousCursor, previousCursor);
	}

	/**
	 * Move the cursor to the previous cell.
	 */
	public synchronized void cursorLeft() {
		if (isBusy()) {
			throw new IllegalStateException();
		}
		try {
			this.wait(1);
		} catch (InterruptedException ex00) {
		}
		if (isBusy()) {
			throw new IllegalStateException();
		}
		short previousCursor = cursor;
		if (!CodePage.isDbcs(codePage)) {
			cursor--;
			if (cursor < 0) {
				cursor += displaySize;
			}
		} else {
			cursor = CursorMover.stepBackward(this, cursor);
		}
		fireItemRange(previousCursor, previousCursor);
	}

	/**
	 * Move the cursor to the same column of the next row.
	 */
	public synchronized void cursorDown() {
		if (isBusy()) {
			throw new IllegalStateException();
		}
		try {
			this.wait(1);
		} catch (InterruptedException ex00) {
		}
		if (isBusy()) {
			throw new IllegalStateException();
		}
		short previousCursor = cursor;
		if (!CodePage.isDbcs(codePage)) {
			cursor = (short) ((cursor + displayColumns) % displaySize);
		} else {
			cursor = CursorMover.skipForward(this, cursor);
		}
		fireItemRange(previousCursor, previousCursor);
	}

	/**
	 * Move the cursor to the same column of the previous row.
	 */
	public synchronized void cursorUp() {
		if (isBusy()) {
			throw new IllegalStateException();
		}
		try {
			this.wait(1);
		} catch (InterruptedException ex00) {
		}
		if (isBusy()) {
			throw new IllegalStateException();
		}

		short previousCursor = cursor;
		if (!CodePage.isDbcs(codePage)) {
			cursor -= displayColumns;
			if (cursor < 0) {
				cursor += displaySize;
			}
		} else {
			cursor = CursorMover.skipBackward(this, cursor);
		}
		fireItemRange(previousCursor, previousCursor);
	}

	// **********************************
	// ** Methods that process data received from the host.
	// **********************************

	/**
	 * Processes data that expects a reply.
	 * 
	 * @param data -
	 *            Data received from the host.
	 * @param length -
	 *            Length of the data.
	 * @param descriptor -
	 *            Type of the data.
	 * @param replyId -
	 *            Reply mode.
	 * @param responseRow -
	 *            Row sent with the reply.
	 * @param responseCol -
	 *            Column sent with the reply.
	 */
	protected synchronized boolean onDataReceivedWithReply(short[] data, int length, short descriptor, byte replyId, byte responseRow,
			byte responseCol) {
		responding = true;
		responseMode = replyId;
		replyRow = responseRow;
		replyCol = responseCol;
		boolean success = onDataReceived(data, length, descriptor);
		if (responding && responseMode == 2) {
			hostConnection.setColors((byte) 0, (byte) 0, replyRow, replyCol);
		}
		return success;
	}

	protected synchronized boolean onDataReceivedNoFlag(short[] aData, int length, short commandDescriptor) {
		responding = false;
		return onDataReceived(aData, length, commandDescriptor);
	}

	/**
	 * Processes a block of data received from the host. Types 0 and 7 are
	 * processed, type 3 is converted to an erase/write when allowed, anything
	 * else is ignored.
	 * 
	 * @param buffer -
	 *            Data received.
	 * 
	 * @param commandDescriptor -
	 *            Type of the data.
	 */
	protected synchronized boolean onDataReceived(short[] buffer, int length, short commandDescriptor) {

		boolean isPartitionFinished = false;
		readStarted = false;
		if (!receiving) {
			pendingBytes = 0;
		}
		hasOutput = false;

		stateChanged = false;

		if (commandDescriptor == 4) {
			dataMark = true;
		} else if (commandDescriptor == 3 && (dataMark || !connecting)) {
			if (autoWrap) {
				// Replace the data with an erase/write command.
				buffer[0] = 0xf5;
				buffer[1] = 0xc2;
				length = 2;
				commandDescriptor = 0;
			}
			dataMark = false;
		}
		if (commandDescriptor != 0 && commandDescriptor != 7) {
			return false;
		}
		commandBuffer = buffer;
		commandLength = length;
		commandPos = 0;
		pendingReset = false;
		flagged = false;
		commandType = commandDescriptor;
		lastWritePos = -1;

		if (!connecting) {
			connected = true;
			opening = false;
			connecting = true;
			bufferDirty = false;
			updateStatus(false, inhibited);
			stateChanged = true;
			clearBuffer();
			hasOutput = true;
			fireConnecting();
		}

		if (commandType != lastCommandType) {
			updateStatus(false, inhibited);
			hasOutput = clearBuffer();
			lastCommandType = commandType;
			if (partitionMode == STATE_DONE) {
				partitionMode = STATE_IDLE;
			}
			endOfRecord = false;
		}

		if (commandType == 7) {
			pendingBytes += processWriteRegion();
			isPartitionFinished = true;

			updateStatus(false, inhibited);
			if (!receiving) {
				fireOpen();
			} else {
				pendingOutput = true;
			}
			partitionMode = STATE_DONE;
			endOfRecord = true;

		} else {
			try {
				switch (byteAt(commandPos++)) {
				case 1:
				case 241:
					// Write
					setAidKey((short) 0x60);
					applyWriteControl(byteAt(commandPos));
					commandPos++;
					pendingBytes += processDataStream();
					isPartitionFinished = true;
					break;
				case 2:
				case 242:
					// Read buffer
					updateStatus(true, inhibited);
					readBuffer();
					break;
				case 5:
				case 13:
				case 126:
				case 245:
					// Erase/write and erase/write alternate
					applyDisplaySize((commandBuffer[commandPos - 1] == 0x7e) || (commandBuffer[commandPos - 1] == 0x0d));
					setAidKey((short) 0x60);
					hasOutput = clearBuffer();
					readStarted = true;
					applyWriteControl(byteAt(commandPos));
					commandPos++;
					pendingBytes += processDataStream();
					isPartitionFinished = true;
					break;
				case 6:
				case 134:
				case 246:
					// Read modified
					updateStatus(true, inhibited);
					buildReadResponse();
					break;
				case 15:
				case 111: {
					// Erase all unprotected
					applyWriteControl(byteAt(commandPos));
					commandPos++;
					eraseUnprotectedFields();
					updateStatus(false, inhibited);
					setAidKey((short) 0x60);

					EmuField tempField = fieldList.head().findPrevUnprotected();
					if (tempField != null) {
						cursor = (short) ((tempField.getIndex() + 1) % displaySize);
						break;
					}
					cursor = (short) 0;
					break;
				}
				case 17:
				case 243:
					processStructuredFields();
					break;
				case 110:
					updateStatus(true, inhibited);
					sendAll();
					break;
				default:
					if (responding && (responseMode == 1 || responseMode == 2)) {
						hostConnection.setColors((byte) 1, (byte) 0, replyRow, replyCol);
					}
					throw new IllegalStateException("Invalid command [0x" + Integer.toString(commandBuffer[commandPos - 1], 16) + "]"
							+ " at 0x" + Integer.toString(commandPos - 1, 16));
				}

				if (pendingReset) {
					updateStatus(false, inhibited);
				}

				if (isPartitionFinished) {
					if (CodePage.isDbcs(codePage) && bufferDirty) {
						findInvalidDataRange();
					}
					if (!receiving) {
						fireOpen();
					} else {
						pendingOutput = true;
					}
				}
			} catch (IllegalStateException ex) {
				updateStatus(true, inhibited);
				System.err.println(ex.getMessage());
				dumpBytes(buffer, length);
				fireClosed();
			}
		}

		return isPartitionFinished;
	}

	/**
	 * Looks for unbalanced shift-out/shift-in data and reports the first
	 * invalid range found.
	 */
	private void findInvalidDataRange() {

		// Begin and end of the invalid data.
		int[] range = { -1, -1 };

		if (!isFieldListEmpty()) {

			EmuField field = fieldList.head().getPrevious();
			while (!field.isSentinel()) {

				range[0] = -1;
				range[1] = -1;

				// Beginning and end positions of the field data.
				int[] loc = RangeUtil.spanOf(this, field);
				if (loc != null && (loc[0] != -1 && loc[1] != -1)) {
					if (RangeUtil.isOpenAtCell(this, field)) {
						range = checkRange(loc[0], loc[1], true);
					} else {
						range = findValidRange(loc[0], loc[1], true);
					}
				}

				if (range[0] != -1 && range[1] != -1) {
					break;
				}
				field = field.getPrevious();
			}
		} else {
			range = findValidRange(0, displaySize - 1, false);
		}

		if (range[0] != -1 && range[1] != -1) {
			System.out.println(new StringBuffer("Invalid data in display buffer between addresses ").append(range[0] % displaySize)
					.append(" and ").append(range[1] % displaySize).toString());
		}
	}

	/**
	 * Returns the given range if it contains a shift-in character, else
	 * {-1, -1}.
	 */
	private int[] checkRange(int begin, int end, boolean optimize) {

		int[] offsets = { -1, -1 };

		TextSearch engine = new TextSearch(begin, end, displaySize, optimize);

		// Look for the SI character.
		int loff = engine.searchBackward('\u000f', characters);

		if (loff != -1) {
			offsets[0] = begin;
			offsets[1] = end;
		}

		return offsets;
	}

	/**
	 * Scans the range backwards for shift-out/shift-in pairs and returns the
	 * first unbalanced range, or {-1, -1}.
	 */
	private int[] findValidRange(int begin, int end, boolean optimize) {

		int[] offsets = { -1, -1 };
		boolean safe = false;

		// The range may wrap around the end of the buffer.
		if (end < begin) {
			end += displaySize;
		}

		int startScan = end;
		int endScan = begin;
		while (startScan >= endScan) {
			offsets[0] = -1;
			offsets[1] = -1;

			TextSearch engine = new TextSearch(begin, startScan % displaySize, displaySize, optimize);

			offsets[1] = engine.searchBackward('\u000f', characters);

			if (engine.isFound()) {
				offsets[0] = engine.searchBefore('\u000e', characters);
				if (!engine.isFound()) {
					safe = true;
				}
			} else if (offsets[1] != -1) {
				offsets[0] = engine.searchBefore('\u000e', characters);
				safe = true;
			}

			if (!safe) {
				if (offsets[0] != -1 && offsets[1] != -1) {
					if (offsets[0] % 2 == offsets[1] % 2) {
						safe = true;
					}
				} else if ((offsets[0] == -1 || offsets[1] == -1) && offsets[0] != offsets[1]) {
					safe = true;
				}
			}

			if (!safe) {
				startScan = (offsets[0] != -1 ? offsets[0] : begin);
				startScan--;
				continue;
			}

			if (offsets[0] == -1 && offsets[1] != -1) {
				offsets[0] = begin;
			}
			break;
		}

		if (!safe) {
			offsets[0] = -1;
			offsets[1] = -1;
		} else {
			offsets[0] %= displaySize;
			offsets[1] %= displaySize;
		}
		return offsets;
	}

	/**
	 * Returns the byte of the current data at the given index.
	 * 
	 * @exception IllegalStateException
	 *                If the index is outside the data received.
	 */
	private short byteAt(int index) {
		if (index < 0 || index >= commandLength || index >= commandBuffer.length) {
			throw new IllegalStateException("Truncated data stream at 0x" + Integer.toString(index, 16));
		}
		return commandBuffer[index];
	}

	/**
	 * Processes the structured fields of a write structured field command.
	 */
	private void processStructuredFields() {
		int length = 0;

		while (commandPos < commandLength) {
			int fieldStart = commandPos;

			// Length of the next structured field
			length = (byteAt(commandPos++) << 8);
			length += (byteAt(commandPos++));

			if (length == 0) {
				length = commandLength - fieldStart;
			}
			if (length < 3 || length > commandLength - fieldStart) {
				if (debugOutput) {
					System.out.println(new StringBuffer("EmuScreen.writeStructuredField(): invalid length ").append(length).toString());
				}
				throw new IllegalStateException("Invalid structured field length [" + length + "] at 0x"
						+ Integer.toString(fieldStart, 16));
			}

			switch (byteAt(commandPos++)) {
			case 1:
				readPartition(length - 3);
				break;
			case 0x40:
				skipOutbound(length - 3);
				break;
			case 0x09:
				skipStructuredField(length - 3);
				break;
			case 0x0f:
				switch (byteAt(commandPos++)) {
				case 0x85:
					setHighlightFlags(length - 4);
					break;
				default:
					if (debugOutput) {
						System.out.println(new StringBuffer("Unrecognized SF ID ").append(commandBuffer[commandPos - 2]).append(
								(commandBuffer[commandPos - 1])).toString());
					}
					break;
				}
				break;
			default:
				if (debugOutput) {
					System.out.println(new StringBuffer("Unrecognized SF ID ").append(commandBuffer[commandPos - 1]).toString());
				}
				break;

			}
			commandPos = fieldStart + length;
		}
	}

	/**
	 * Handles a Read Partition structured field.
	 */
	private void readPartition(int length) {
		short partId = byteAt(commandPos++);
		switch (byteAt(commandPos++)) {
		case 2:
			sendPartitionQuery(partId, 0);
			break;
		case 3:
			sendQueryList(partId, length - 2);
			commandPos += length - 2;
			break;
		default:
			if (debugOutput) {
				System.out.println(new StringBuffer("Unrecognized WSF Read Partition ").append(commandBuffer[commandPos - 1]).toString());
			}
		}
	}

	/**
	 * Skips an outbound 3270DS structured field.
	 * 
	 * @param length -
	 *            Total amount of bytes to skip.
	 */
	private void skipOutbound(int length) {
		short partId = byteAt(commandPos);
		commandPos += length;

		if (debugOutput) {
			System.err.println("sfOutbound3270DS(): Unsupported Datastream - Skipping");
		}
	}

	/**
	 * Notifies the navigator according to the flags of the structured field.
	 * 
	 * @param length -
	 *            The length of the structured field data.
	 */
	private void setHighlightFlags(int length) {
		if (alarmListener != null) {
			byte highlight = (byte) byteAt(commandPos + 1);
			if ((highlight & 0x40) != 0) {
				alarmListener.onEnter();
			} else if ((highlight & 0x80) != 0) {
				alarmListener.onExit();
			}
		}
		commandPos += length;
	}

	/**
	 * Sets the partition mode for partition 0 and skips the structured field.
	 * 
	 * @param length -
	 *            Total amount of bytes to skip.
	 */
	private void skipStructuredField(int length) {
		short partId = (byte) byteAt(commandPos);
		if (partId == 0) {
			switch ((byte) byteAt(commandPos + 1)) {
			case 0x00:
				partitionMode = STATE_IDLE;
				break;
			case 0x01:
				partitionMode = STATE_ACTIVE;
				break;
			case 0x02:
				partitionMode = STATE_ACTIVE;
				break;
			default:
				break;
			}
		}
		commandPos += length;
	}

	/**
	 * Sends the query reply for the code sets of the current model.
	 */
	private void sendPartitionQuery(int partition, int attr) {
		short[] data = selectCodeSets();
		sendQueryReply(partition, data, attr, data.length);
	}

	/**
	 * Builds and sends the query reply for the given query codes.
	 */
	private void sendQueryReply(int partition, short[] param, int start, int size) {
		int queryCount = 0, i = 0;
		if (partition != 255) {
			System.out.println(new StringBuffer("sfReadPartitionQuery() invalid pid ").append(partition).toString());
		}

		short[] info = new short[8192];
		int data = 0;
		info[data++] = 136;
		for (i = start; i < start + size; i++) {
			switch (param[i]) {
			case 128:
				queryCount = 1;
				data = writeUsableAreaReply(info, data);
				break;
			case 129:
				queryCount = 1;
				data = writeCharacterSets(info, data);
				break;
			case 133:
				queryCount = 1;
				data = writeAltitudeReply(info, data);
				break;
			case 134:
				queryCount = 1;
				data = writeHighlightSets(info, data);
				break;
			case 135:
				queryCount = 1;
				data = writeSymbolSetReply(info, data);
				break;
			case 136:
				queryCount = 1;
				data = writeReplyMode(info, data);
				break;
			case 145:
				queryCount = 1;
				data = writeColorReply(info, data);
				break;
			case 159:
				queryCount = 1;
				data = writeNoOpReply(info, data);
				break;
			case 166:
				queryCount = 1;
				data = writeSummaryReply(info, data);
				break;
			default:
				if (debugOutput) {
					System.err.println(new StringBuffer("Unsupported QCODE 0x").append(Integer.toHexString(param[i])).append("(0x")
							.append(Integer.toHexString(CodePage.normalizeCode(param[i]))).append(")").toString());
				}
				break;
			}
		}

		// Nothing was included in the reply, send a null reply.
		if (queryCount == 0) {
			data = writeNullReply(info, data);
		}

		hostConnection.onDataReceived(info, data, commandType);
	}

	/**
	 * Handles a query list request.
	 */
	private void sendQueryList(int partition, int total) {
		if (partition != 255) {
			System.out.println(new StringBuffer("sfReadPartitionQueryList() invalid pid ").append(partition).toString());
		}

		switch ((byteAt(commandPos) >> 6) & 0x03) {
		case 0:
			sendQueryReply(partition, commandBuffer, commandPos + 1, total - 1);
			break;
		case 1:
			sendQueryReply(partition, commandBuffer, commandPos + 1, total - 1);
			break;
		case 2:
			sendPartitionQuery(partition, 0);
			break;
		default:
			sendPartitionQuery(partition, 0);
		}
	}

	// The following methods write the query reply parts and return the next
	// position.

	/**
	 * Null query reply.
	 */
	private int writeNullReply(short b[], int start) {
		int length = 4;
		b[start++] = (short) (length >> 8);
		b[start++] = (short) (length & 0xff);
		b[start++] = 129;
		b[start++] = 255;
		return start;
	}

	/**
	 * Usable area query reply.
	 */
	private int writeUsableAreaReply(short b[], int start) {
		short[] sets = selectCodeSets();
		int length = sets.length + 4;
		b[start++] = (short) (length >> 8);
		b[start++] = (short) (length & 0xff);
		b[start++] = 129;
		b[start++] = 128;
		for (int i = 0; i < sets.length; i++) {
			b[start++] = sets[i];
		}
		return start;
	}

	/**
	 * Summary query reply.
	 */
	private int writeSummaryReply(short b[], int start) {
		int length = 0x11, rowsValue = 24, colsValue = 80;

		b[start++] = (short) (length >> 8);
		b[start++] = (short) (length & 0xff);
		b[start++] = 129;
		b[start++] = 166;
		b[start++] = (short) 0;
		b[start++] = (short) 0;
		if (!printerMode) {
			b[start++] = (short) 0x0b;
			b[start++] = (short) 1;
			b[start++] = (short) 0;
			b[start++] = (short) (colsValue >> 8);
			b[start++] = (short) (colsValue & 0xff);
			b[start++] = (short) (rowsValue >> 8);
			b[start++] = (short) (rowsValue & 0xff);
			b[start++] = (short) (columns >> 8);
			b[start++] = (short) (columns & 0xff);
			b[start++] = (short) (rows >> 8);
			b[start++] = (short) (rows & 0xff);
		} else {
			b[start++] = (short) 0x0b;
			b[start++] = (short) 3;
			b[start++] = (short) 0;

			int newTempValue = 1920;
			b[start++] = (short) ((newTempValue >> 24) & 0xff);
			b[start++] = (short) ((newTempValue >> 16) & 0xff);
			b[start++] = (short) ((newTempValue >> 8) & 0xff);
			b[start++] = (short) ((newTempValue) & 0xff);

			b[start++] = (short) ((bufferSize >> 24) & 0xff);
			b[start++] = (short) ((bufferSize >> 16) & 0xff);
			b[start++] = (short) ((bufferSize >> 8) & 0xff);
			b[start++] = (short) ((bufferSize) & 0xff);
		}
		return start;
	}

	/**
	 * Reply mode query reply.
	 */
	private int writeReplyMode(short b[], int start) {
		int length = 7;
		b[start++] = (short) (length >> 8);
		b[start++] = (short) (length & 0xff);
		b[start++] = 129;
		b[start++] = 136;
		b[start++] = (short) 0;
		b[start++] = (short) 1;
		b[start++] = (short) 2;
		return start;
	}

	/**
	 * Writes the query reply with the screen dimensions.
	 */
	private int writeCharacterSets(short b[], int start) {

		int length = 0x17;

		b[start++] = (short) (length >> 8);
		b[start++] = (short) (length & 0xff);
		b[start++] = 129;
		b[start++] = 129;
		b[start++] = (short) 1;
		b[start++] = (short) 0;

		b[start++] = (short) (columns >> 8);
		b[start++] = (short) (columns & 0xff);

		b[start++] = (short) (rows >> 8);
		b[start++] = (short) (rows & 0xff);

		b[start++] = (short) 0;

		b[start++] = (short) 0xff;
		b[start++] = (short) 0xff;
		b[start++] = (short) 0xff;
		b[start++] = (short) 0xff;
		b[start++] = (short) 0xff;
		b[start++] = (short) 0xff;
		b[start++] = (short) 0xff;
		b[start++] = (short) 0xff;

		b[start++] = (short) (columns & 0xff);

		b[start++] = (short) (rows & 0xff);

		b[start++] = (short) (bufferSize >> 8);
		b[start++] = (short) (bufferSize & 0xff);

		return start;
	}

	/**
	 * Writes the highlight query reply.
	 */
	private int writeHighlightSets(short b[], int start) {
		int length = 0x26;

		b[start++] = (short) (length >> 8);
		b[start++] = (short) (length & 0xff);

		b[start++] = 129;
		b[start++] = 134;

		b[start++] = (short) 0;

		b[start++] = (short) 0x10;
		b[start++] = (short) 0;
		b[start++] = (short) 0xf4;

		for (int i = 0xf1; i <= 0xff; i++) {
			b[start++] = (short) i;
			b[start++] = (short) i;
		}

		return start;
	}

	/**
	 * Writes the color query reply.
	 */
	private int writeColorReply(short b[], int start) {

		int length = 0x0b;

		b[start++] = (short) (length >> 8);
		b[start++] = (short) (length & 0xff);
		b[start++] = 129;
		b[start++] = 145;
		b[start++] = (short) 0;

		b[start++] = (short) 3;
		b[start++] = (short) 1;

		b[start++] = (short) 0x80;
		b[start++] = (short) 3;
		b[start++] = (short) 2;
		b[start++] = (short) 1;

		return start;
	}

	/**
	 * Writes the 0x85 query reply for the current code page.
	 */
	private int writeAltitudeReply(short b[], int start) {
		int m = 0;
		if (CodePage.isDbcs(codePage)) {
			m = writeDbcsReply(b, start);
		} else {
			m = writeAnsiReply(b, start);
		}
		return m;
	}

	/**
	 * Writes the 0x85 query reply for SBCS code pages.
	 */
	private int writeAnsiReply(short b[], int start) {
		int length = 0x16;
		int width = CodePage.toGraphicCode(codePage);
		int height = CodePage.normalizeChar(codePage);

		b[start++] = (short) (length >> 8);
		b[start++] = (short) (length & 0xff);
		b[start++] = 129;
		b[start++] = 133;

		b[start++] = (short) 0x02;
		b[start++] = (short) 0x10;
		b[start++] = (short) 0x09;
		b[start++] = (short) 0x0c;

		b[start++] = (short) 0;
		b[start++] = (short) 0;
		b[start++] = (short) 0;
		b[start++] = (short) 0;

		b[start++] = (short) 0x09;
		b[start++] = (short) 0;
		b[start++] = (short) 0;
		b[start++] = (short) 0;

		b[start++] = (short) ((width >> 24) & 0xff);
		b[start++] = (short) ((width >> 16) & 0xff);
		b[start++] = (short) ((width >> 8) & 0xff);
		b[start++] = (short) ((width) & 0xff);

		b[start++] = (short) ((height >> 8) & 0xff);
		b[start++] = (short) ((height) & 0xff);

		return start;
	}

	/**
	 * Writes the 0x85 query reply for DBCS code pages.
	 */
	private int writeDbcsReply(short b[], int start) {
		int length = 0x23;
		int newValue = CodePage.toGraphicCodeAlt(codePage);
		int caseValue = CodePage.toGraphicCodeAlt2(codePage);
		int tryValue = CodePage.normalizeCharAlt(codePage);
		int accent = CodePage.normalizeCharAlt2(codePage);

		b[start++] = (short) (length >> 8);
		b[start++] = (short) (length & 0xff);
		b[start++] = 129;
		b[start++] = 133;

		b[start++] = (short) 0x0e;
		b[start++] = (short) 0x00;
		b[start++] = (short) 0x06;
		b[start++] = (short) 0x0c;

		b[start++] = (short) 0;
		b[start++] = (short) 0;
		b[start++] = (short) 0;
		b[start++] = (short) 0;

		b[start++] = (short) 0x0b;
		b[start++] = (short) 0;
		b[start++] = (short) 0;
		b[start++] = (short) 0;

		b[start++] = (short) 0;
		b[start++] = (short) 0;
		b[start++] = (short) 0;
		b[start++] = (short) 0;

		b[start++] = (short) ((newValue >> 8) & 0xff);
		b[start++] = (short) ((newValue) & 0xff);
		b[start++] = (short) ((tryValue >> 8) & 0xff);
		b[start++] = (short) ((tryValue) & 0xff);

		b[start++] = (short) 0x80;
		b[start++] = (short) 0x20;
		b[start++] = (short) 0xf8;
		b[start++] = (short) 0x0c;
		b[start++] = (short) 0x0c;
		b[start++] = (short) 0x41;
		b[start++] = (short) 0xfe;

		b[start++] = (short) ((caseValue >> 8) & 0xff);
		b[start++] = (short) ((caseValue) & 0xff);
		b[start++] = (short) ((accent >> 8) & 0xff);
		b[start++] = (short) ((accent) & 0xff);

		return start;
	}

	/**
	 * Writes the 0x87 query reply.
	 */
	private int writeSymbolSetReply(short b[], int start) {
		int length = 0x0d;

		b[start++] = (short) (length >> 8);
		b[start++] = (short) (length & 0xff);
		b[start++] = 129;
		b[start++] = 135;

		b[start++] = (short) 4;
		b[start++] = (short) 0;
		b[start++] = (short) 0xf0;
		b[start++] = (short) 0xf1;
		b[start++] = (short) 0xf1;
		b[start++] = (short) 0xf2;
		b[start++] = (short) 0xf2;
		b[start++] = (short) 0xf4;
		b[start++] = (short) 0xf4;

		return start;
	}

	/**
	 * Writes the 0x9f query reply.
	 */
	private int writeNoOpReply(short b[], int start) {
		int length = 0x05;

		b[start++] = (short) (length >> 8);
		b[start++] = (short) (length & 0xff);
		b[start++] = 129;
		b[start++] = 159;
		b[start++] = (short) 0;

		return start;
	}

	/**
	 * Called when the connection reports an error.
	 */
	protected synchronized void onHostError(int errorCode, String message) {
		opening = false;
		connected = false;

		int errorType = -1;
		switch (errorCode) {
		case 0:
			errorType = 0;
			break;
		case 1:
			errorType = 2;
			break;
		case 2:
			errorType = 3;
			break;
		case 3:
			errorType = 4;
			break;
		default:
			break;
		}

		fireError(errorType, message);
	}

	/**
	 * Copy the terminal type from the connection.
	 */
	protected synchronized void readHostName() {
		terminalType = hostConnection.getTitle();
	}

	/**
	 * Extract the text of the field from the given position. DBCS control
	 * characters are left out.
	 * 
	 * @param length -
	 *            maximum number of cells to read, -1 for no limit.
	 */
	public synchronized String getText(short pos, short length) {
		StringBuffer data = new StringBuffer();

		int b = 0;

		short start = (short) (pos % displaySize);

		short end, i;
		char tempChar;
		EmuField field = fieldList.fieldAt(pos);
		if (field == null) {
			end = (short) (displaySize - 1);
		} else if (field.getIndex() == start) {
			data.append(' ');
			return data.toString();
		} else {
			if (!field.getPrevious().isSentinel()) {
				end = (short) (field.getPrevious().getIndex() - 1);
			} else {
				end = (short) (field.getPrevious().getPrevious().getIndex() - 1);
			}

			// Watch for wrap-around.
			if (end < start) {
				end += displaySize;
			}
		}

		for (i = start; i <= end; i++) {
			b = 1;
			tempChar = characters[(short) (i % displaySize)];

			// Skip DBCS control characters.
			if (CodePage.isDbcs(codePage) && (tempChar == '\u000e' || tempChar == '\u000f' || tempChar == '\uffff')) {
				b = 0;
			}

			if (b == 1) {
				data.append(tempChar);
			}

			if (length != -1) {
				if (--length == 0) {
					break;
				}
			}
		}

		return data.toString();
	}

	/**
	 * Clear the contents of the current field.
	 */
	public synchronized void eraseFieldAtCursor() {
		eraseFieldAt(cursor);
	}

	public synchronized void fieldBoundaryAtCursor(boolean isDirect) {
		fieldBoundaryAt(cursor, isDirect);
	}

	/**
	 * Replace the rest of the field with nulls.
	 */
	public synchronized void eraseFieldAt(short pos) {
		fieldBoundaryAt(pos, true);
	}

	/**
	 * Replace the rest of the field at the given position with nulls.
	 * 
	 * @param isDirect -
	 *            set event firing.
	 */
	public synchronized void fieldBoundaryAt(short pos, boolean isDirect) {
		StringBuffer data = new StringBuffer();

		int b = 0;

		short start = (short) (pos % displaySize);
		short end, i;
		EmuField field = fieldList.fieldAt(start);
		if (field == null) {
			end = (short) (displaySize - 1);
			for (i = start; i <= end; i++) {
				characters[i] = (char) 0;
			}
		} else if (field.getIndex() == start) {
			// The position is a field attribute.
			return;
		} else {
			if (!field.getPrevious().isSentinel()) {
				end = (short) (field.getPrevious().getIndex() - 1);
			} else {
				end = (short) ((field.getPrevious().getPrevious().getIndex() + displaySize - 1) % displaySize);
				// Watch for wrap-around.
				if (end < start) {
					end += displaySize;
				}
			}
			if (!field.isProtected()) {
				for (i = start; i <= end; i++) {
					characters[(short) (i % displaySize)] = (char) 0;
				}
				characters[field.getIndex()] |= (char) 1;
			}
		}

		if (CodePage.isDbcs(codePage) && RangeUtil.spanStartsAt(this, field, start)) {
			characters[start] = '\u000f';
		}

		if (isDirect) {
			fireItemRange(start, (short) (end % displaySize));
		}
	}

	// ************************************************
	// ** Private methods that process the data stream
	// ************************************************

	/**
	 * Processes the orders and data of a write command.
	 * 
	 * @return the number of bytes that were left to process.
	 */
	private int processDataStream() {

		int datablankCount = 0;

		colorAttr = (char) 0;
		highlightAttr = (char) 0;
		foregroundAttr = (char) 0;
		charsetAttr = (char) 0;

		writeAddress = cursor;

		if (commandPos < commandLength) {
			datablankCount = (int) (commandLength - commandPos);
		}

		while (commandPos < commandLength) {
			if (writeAddress >= displaySize) {
				if (responding && (responseMode == 1 || responseMode == 2)) {
					hostConnection.setColors((byte) 1, (byte) 2, replyRow, replyCol);
				}
				throw new IllegalStateException("Bad buffer address [" + writeAddress + "] at 0x" + Integer.toString(commandPos, 16));
			}

			if (commandBuffer[commandPos] > 0 && commandBuffer[commandPos] <= 63 && !printerMode) {

				switch (commandBuffer[commandPos]) {
				case 5:
					handleProgramTab();
					lastOrder = 5;
					continue;
				case 8:
					handleNoop();
					lastOrder = 8;
					continue;
				case 12:
				case 13:
				case 21:
				case 25:
					System.out.println(new StringBuffer("Invalid order [0x").append(
							Integer.toString(commandBuffer[commandPos], 16)).append("] at 0x").append(
							Integer.toString(commandPos, 16)).toString());
					commandBuffer[commandPos] = 64;
					if (fieldList.hasFieldAt(writeAddress)) {
						fieldList.removeFieldAt(writeAddress);
					}
					writeCharacter();
					continue;
				case 14: {
					// Shift out
					bufferDirty = true;
					if (fieldList.hasFieldAt(writeAddress)) {
						fieldList.removeFieldAt(writeAddress);
					}
					short value = commandBuffer[commandPos];
					characters[writeAddress] = (char) value;
					colors[writeAddress] = colorAttr;
					highlights[writeAddress] = highlightAttr;
					foregrounds[writeAddress] = foregroundAttr;
					charsets[writeAddress] = charsetAttr;
					lastWritePos = commandPos;
					writeAddress = (short) ((writeAddress + 1) % displaySize);
					if (writeAddress > maxAddress) {
						maxAddress = writeAddress;
					}
					commandPos++;
					lastOrder = 0;
					continue;
				}
				case 15: {
					// Shift in
					bufferDirty = true;
					if (fieldList.hasFieldAt(writeAddress)) {
						fieldList.removeFieldAt(writeAddress);
					}
					short value = commandBuffer[commandPos];
					characters[writeAddress] = (char) value;
					colors[writeAddress] = colorAttr;
					highlights[writeAddress] = highlightAttr;
					foregrounds[writeAddress] = foregroundAttr;
					charsets[writeAddress] = charsetAttr;
					lastWritePos = commandPos;
					writeAddress = (short) ((writeAddress + 1) % displaySize);
					if (writeAddress > maxAddress) {
						maxAddress = writeAddress;
					}
					commandPos++;
					lastOrder = 0;
					continue;
				}
				case 17: {
					// Set buffer address
					short address = CodePage.encodeAddress(byteAt(commandPos + 1), byteAt(commandPos + 2));
					if (address >= displaySize) {
						if (responding && (responseMode == 1 || responseMode == 2)) {
							hostConnection.setColors((byte) 1, (byte) 2, replyRow, replyCol);
						}
						throw new IllegalStateException("Bad buffer address [" + address + "] at 0x" + Integer.toString(commandPos, 16));
					}
					int dbcsCheck = -1;
					if (CodePage.isDbcs(codePage)) {
						dbcsCheck = RangeUtil.nextPos(this, address, true);
					}
					if (dbcsCheck != -1 && dbcsCheck % 2 != address % 2) {
						System.out.println(new StringBuffer("Bad buffer address for DBCS processing [").append(address).append(
								"] at 0x").append(Integer.toString(commandPos, 16)).toString());
					}
					writeAddress = address;
					commandPos += 3;
					lastOrder = 17;
					continue;
				}
				case 18:
					eraseUnprotected();
					lastOrder = 18;
					continue;
				case 19:
					// Insert cursor
					if (!CodePage.isDbcs(codePage)) {
						cursor = writeAddress;
					} else {
						cursor = CursorMover.stepTowardTarget(this, writeAddress, false);
					}
					commandPos++;
					lastOrder = 19;
					continue;
				case 28:
					if (fieldList.hasFieldAt(writeAddress)) {
						fieldList.removeFieldAt(writeAddress);
					}
					characters[writeAddress] = 28;
					commandPos++;
					writeAddress = (short) ((writeAddress + 1) % displaySize);
					if (writeAddress > maxAddress) {
						maxAddress = writeAddress;
					}
					continue;
				case 29: {
					// Start field
					EmuField field = fieldList.findFieldAt(writeAddress);
					if (field == null) {
						EmuField newField = new EmuField(this, writeAddress);
						newField.setChanged(false);
						fieldList.add(newField);
					} else {
						field.setLocked(false);
					}
					characters[writeAddress] = (char) byteAt(commandPos + 1);
					colors[writeAddress] = 0;
					highlights[writeAddress] = 0;
					foregrounds[writeAddress] = 0;
					charsets[writeAddress] = 0;
					writeAddress = (short) ((writeAddress + 1) % displaySize);
					if (writeAddress > maxAddress) {
						maxAddress = writeAddress;
					}
					commandPos += 2;
					lastOrder = 29;
					continue;
				}
				case 30:
					if (fieldList.hasFieldAt(writeAddress)) {
						fieldList.removeFieldAt(writeAddress);
					}
					characters[writeAddress] = 30;
					commandPos++;
					writeAddress = (short) ((writeAddress + 1) % displaySize);
					if (writeAddress > maxAddress) {
						maxAddress = writeAddress;
					}
					continue;
				case 40:
					handleSetAttribute();
					lastOrder = 40;
					continue;
				case 41: {
					// Start field extended
					EmuField field = fieldList.findFieldAt(writeAddress);
					if (field == null) {
						field = new EmuField(this, writeAddress);
						field.setChanged(true);
						fieldList.add(field);
					} else {
						field.setLocked(false);
					}
					characters[writeAddress] = '@';
					colors[writeAddress] = 0;
					highlights[writeAddress] = 0;
					foregrounds[writeAddress] = 0;
					charsets[writeAddress] = 0;
					commandPos++;
					applyAttributes(field);
					writeAddress = (short) ((writeAddress + 1) % displaySize);
					if (writeAddress > maxAddress) {
						maxAddress = writeAddress;
					}
					lastOrder = 41;
					continue;
				}
				case 44:
					modifyField();
					lastOrder = 44;
					continue;
				case 60:
					repeatToAddressOrder();
					lastOrder = 60;
					continue;
				default:
					if (responding) {
						if (responseMode == 1 || responseMode == 2) {
							hostConnection.setColors((byte) 1, (byte) 0, replyRow, replyCol);
						}
						throw new IllegalStateException("Invalid order [0x" + Integer.toString(commandBuffer[commandPos], 16) + "]"
								+ " at 0x" + Integer.toString(commandPos, 16));
					}
					if (fieldList.hasFieldAt(writeAddress)) {
						fieldList.removeFieldAt(writeAddress);
					}
					writeCharacter();
					continue;
				}
			}
			if (fieldList.hasFieldAt(writeAddress)) {
				fieldList.removeFieldAt(writeAddress);
			}
			writeCharacter();

		}

		return datablankCount;
	}

	private void writeCharacter() {
		if (CodePage.isDbcs(codePage)) {
			writeDbcsCharacter();
		} else {
			writeSingleByte();
		}
	}

	/**
	 * Writes a single byte character when the current codepage has no DBCS
	 * information.
	 */
	private void writeSingleByte() {
		short current = commandBuffer[commandPos];
		char normalValue = ' ';
		boolean translate = true;
		if (lastOrder == 8) {
			// Line drawing characters after a graphic escape.
			switch (current) {
			case 0x85:
				normalValue = '|';
				translate = false;
				break;
			case 0xa2:
				normalValue = '-';
				translate = false;
				break;
			case 0xc4:
				normalValue = '+';
				translate = false;
				break;
			case 0xc5:
				normalValue = '+';
				translate = false;
				break;
			case 0xc6:
				normalValue = '|';
				translate = false;
				break;
			case 0xc7:
				normalValue = '-';
				translate = false;
				break;
			case 0xd3:
				normalValue = '+';
				translate = false;
				break;
			case 0xd4:
				normalValue = '+';
				translate = false;
				break;
			case 0xd5:
				normalValue = '+';
				translate = false;
				break;
			case 0xd6:
				normalValue = '|';
				translate = false;
				break;
			case 0xd7:
				normalValue = '-';
				translate = false;
				break;
			default:
				break;
			}
		}
		if (!printerMode || !handleControlOrder(current)) {
			if (translate) {
				normalValue = (char) CodePage.toChar(current, codePage);
			}

			writeCell(normalValue, charsetAttr);
		}
	}

	/**
	 * Writes a character when the current codepage is DBCS. Inside a DBCS
	 * area two bytes are written as a lead cell and a trail cell.
	 */
	private void writeDbcsCharacter() {

		boolean isBlank = false;
		short current;

		boolean lastSoAtomic = RangeUtil.isBoundary(this, writeAddress);
		current = commandBuffer[commandPos];

		if (!lastSoAtomic) {
			char normalValue = ' ';
			boolean normal = true;
			if (lastOrder == 8) {
				switch (current) {
				case 0x85:
					normalValue = '|';
					normal = false;
					break;
				case 0xa2:
					normalValue = '-';
					normal = false;
					break;
				case 0xc4:
					normalValue = '+';
					normal = false;
					break;
				case 0xc5:
					normalValue = '+';
					normal = false;
					break;
				case 0xc6:
					normalValue = '|';
					normal = false;
					break;
				case 0xc7:
					normalValue = '-';
					normal = false;
					break;
				case 0xd3:
					normalValue = '+';
					normal = false;
					break;
				case 0xd4:
					normalValue = '+';
					normal = false;
					break;
				case 0xd5:
					normalValue = '+';
					normal = false;
					break;
				case 0xd6:
					normalValue = '|';
					normal = false;
					break;
				case 0xd7:
					normalValue = '-';
					normal = false;
					break;
				default:
					break;
				}
			}

			if (!printerMode || !handleControlOrder(current)) {
				if (normal) {
					normalValue = (char) CodePage.toChar(current, codePage);
				}
				writeCell(normalValue, charsetAttr);
			}
		} else {

			isBlank = commandPos + 1 >= commandLength;

			// No second byte available, or it is not a trail byte.
			if (!isBlank) {
				short nextByte = commandBuffer[commandPos + 1];
				if (CodePage.isSpecialCode(nextByte) || nextByte == 14 || nextByte == 15) {
					isBlank = true;
				}
			}
			if (!isBlank) {
				if (!printerMode || !handleControlOrder(current)) {
					SequenceScanner scanner = new SequenceScanner(codePage);
					scanner.scanPair(commandBuffer, commandPos);
					if (scanner.isReady()) {
						writeCell((char) scanner.getLast(), (char) 0);
						if (fieldList.hasFieldAt(writeAddress)) {
							fieldList.removeFieldAt(writeAddress);
						}
						// Trail cell.
						writeCell((char) 0xffff, (char) 0);
					} else {
						writeCell((char) 0, (char) 0);
						if (fieldList.hasFieldAt(writeAddress)) {
							fieldList.removeFieldAt(writeAddress);
						}
						writeCell((char) 0, (char) 0);
					}
				}
			} else {
				writeCell(' ', (char) 0);
			}
		}
	}

	/**
	 * Writes one cell with the current attributes and advances.
	 */
	private void writeCell(char value, char charSet) {
		characters[writeAddress] = value;
		colors[writeAddress] = colorAttr;
		highlights[writeAddress] = highlightAttr;
		foregrounds[writeAddress] = foregroundAttr;
		charsets[writeAddress] = charSet;
		lastWritePos = commandPos;
		writeAddress = (short) ((writeAddress + 1) % displaySize);
		if (writeAddress > maxAddress) {
			maxAddress = writeAddress;
		}
		commandPos++;
		lastOrder = 0;
	}

	/**
	 * Processes data of type 7, written at the cursor.
	 */
	private int processWriteRegion() {
		int datablankCount = 0;

		colorAttr = 0;
		highlightAttr = 0;
		foregroundAttr = 0;
		charsetAttr = 0;

		writeAddress = cursor;

		if (writeAddress > maxAddress) {
			maxAddress = writeAddress;
		}

		if (commandPos < commandLength) {
			datablankCount = (int) (commandLength - commandPos);
		}
		while (commandPos < commandLength) {
			if (writeAddress >= displaySize) {
				writeAddress -= displaySize;
			}
			switch (commandBuffer[commandPos]) {
			case 21: {
				// New line: fill the rest of the row with blanks.
				short currentRowX = (short) ((writeAddress + displayColumns) / displayColumns * displayColumns % displaySize);
				for (int i = writeAddress; i < currentRowX; i++) {
					characters[i] = (char) 0x20;
					colors[i] = colorAttr;
					highlights[i] = highlightAttr;
					foregrounds[i] = foregroundAttr;
					charsets[i] = (char) 0;
				}
				writeAddress = currentRowX;
				if (writeAddress > maxAddress) {
					maxAddress = writeAddress;
				}
				cursor = writeAddress;
				scanStart = cursor;
				commandPos++;
				continue;
			}
			default: {
				if (fieldList.hasFieldAt(writeAddress)) {
					fieldList.removeFieldAt(writeAddress);
				}
				short current = commandBuffer[commandPos];
				switch (current) {
				case 40:
					characters[writeAddress] = '*';
					break;
				case 48:
					characters[writeAddress] = ';';
					break;
				default:
					characters[writeAddress] = (char) CodePage.toChar(current, codePage);
					break;
				}
				colors[writeAddress] = colorAttr;
				highlights[writeAddress] = highlightAttr;
				foregrounds[writeAddress] = foregroundAttr;
				charsets[writeAddress] = (char) 0;
				lastWritePos = commandPos;
				writeAddress = (short) ((writeAddress + 1) % displaySize);
				if (writeAddress > maxAddress) {
					maxAddress = writeAddress;
				}
				cursor = writeAddress;
				scanStart = cursor;
				commandPos++;
				lastOrder = 0;
				continue;
			}
			}
		}
		return datablankCount;
	}

	/**
	 * Applies the write control character.
	 * <ul>
	 * <li>Bit 0x01 resets the modified flag of all fields
	 * <li>Bit 0x02 requests a keyboard reset
	 * <li>Bit 0x04 sets the flagged state
	 * <li>Bit 0x08 notifies the navigator
	 * </ul>
	 */
	private void applyWriteControl(short controlChar) {

		pendingReset = false;
		short flags = (short) controlChar;

		if (printerMode) {
			setPageStart((short) (flags & 0x30));
		}

		if ((flags & 0x01) != 0) {
			EmuField buffField = fieldList.head().getPrevious();
			while (!buffField.isSentinel()) {
				characters[buffField.getIndex()] &= ~1;
				buffField = buffField.getPrevious();
			}
		}
		if ((flags & 0x02) != 0) {
			pendingReset = true;
		}
		if ((flags & 0x04) != 0) {
			flagged = true;
		}

		if ((flags & 0x08) != 0 && alarmListener != null) {
			alarmListener.onLast();
		}
	}

	/**
	 * Handles printer control codes. Codes 12 and 21 are written to the
	 * buffer, 13 and 25 are skipped.
	 * 
	 * @return true if the code was handled.
	 */
	private boolean handleControlOrder(short commandTypeInput) {

		boolean b = false;
		switch (commandTypeInput) {
		case 12:
		case 21: {
			short convertedTo;
			if (commandTypeInput == 21) {
				convertedTo = (short) 0x0a;
			} else {
				convertedTo = (short) 0x0c;
			}
			characters[writeAddress] = (char) convertedTo;

			lastWritePos = commandPos;
			writeAddress = (short) ((writeAddress + 1) % displaySize);
			if (writeAddress > maxAddress) {
				maxAddress = writeAddress;
			}
			commandPos++;
			lastOrder = 0;
			b = true;
			break;
		}
		case 13:
		case 25:
			commandPos++;
			lastOrder = 0;
			b = true;
			break;
		default:
			break;
		}
		return b;
	}

	private void applyAttributesHere() {
		applyAttributes(fieldList.findFieldAt(writeAddress));
	}

	/**
	 * Reads the attribute pairs of a start field extended order.
	 */
	private void applyAttributes(EmuField field) {
		short pairCount = byteAt(commandPos++);
		while (pairCount-- != 0) {
			short pairType = byteAt(commandPos++);
			switch (pairType) {
			case 0:
				// Reset all to default settings.
				colors[writeAddress] = 0;
				highlights[writeAddress] = 0;
				foregrounds[writeAddress] = 0;
				charsets[writeAddress] = 0;
				commandPos++;
				break;
			case 65:
				colors[writeAddress] = (char) byteAt(commandPos);
				commandPos++;
				break;
			case 66:
				highlights[writeAddress] = (char) byteAt(commandPos);
				commandPos++;
				break;
			case 67:
				charsets[writeAddress] = (char) byteAt(commandPos);
				commandPos++;
				break;
			case 69:
				foregrounds[writeAddress] = (char) byteAt(commandPos);
				commandPos++;
				break;
			case 192:
				// Field attribute.
				characters[writeAddress] = (char) byteAt(commandPos);
				commandPos++;
				break;
			case 194:
				commandPos++;
				break;
			case 254:
				if (field != null) {
					field.setLocked(byteAt(commandPos) == 1);
				}
				commandPos++;
				break;
			default:
				// Skip unknown pairs.
				commandPos++;
				if (debugOutput) {
					System.out.println("Skipping unsupported pair");
				}
				break;
			}
		}
	}

	/**
	 * Set attribute order: changes the current attributes.
	 */
	private void handleSetAttribute() {
		short param;
		commandPos++;

		switch (byteAt(commandPos++)) {
		case 0:
			highlightAttr = (char) 0;
			colorAttr = (char) 0;
			foregroundAttr = (char) 0;
			charsetAttr = (char) 0;
			break;
		case 65:
			param = byteAt(commandPos);
			colorAttr = (char) param;
			break;
		case 66:
			param = byteAt(commandPos);
			highlightAttr = (char) param;
			break;
		case 67:
			param = byteAt(commandPos);
			charsetAttr = (char) param;
			break;
		case 69:
			param = byteAt(commandPos);
			foregroundAttr = (char) param;
			break;
		default:
			break;
		}
		commandPos++;
	}

	/**
	 * Modify field order: changes the attributes of the field starting at the
	 * write address.
	 */
	private void modifyField() {

		short value, param;
		commandPos++;
		short count = byteAt(commandPos++);
		EmuField field = fieldList.fieldAt(writeAddress);
		if (field == null || field.getIndex() != writeAddress) {
			// Not at a field attribute: skip the pairs.
			commandPos = (short) (commandPos + count * 2);
			return;
		}

		if (count == 0 && field.getIndex() == writeAddress) {
			writeAddress = (short) ((writeAddress + 1) % displaySize);
			if (writeAddress > maxAddress) {
				maxAddress = writeAddress;
			}
			return;
		}

		while (count-- != 0) {
			value = byteAt(commandPos++);
			switch (value) {
			case 0:
				colors[writeAddress] = (char) 0;
				highlights[writeAddress] = (char) 0;
				foregrounds[writeAddress] = (char) 0;
				charsets[writeAddress] = (char) 0;
				commandPos++;
				break;
			case 65:
				param = byteAt(commandPos);
				colors[writeAddress] = (char) param;
				commandPos++;
				break;
			case 66:
				param = byteAt(commandPos);
				highlights[writeAddress] = (char) param;
				commandPos++;
				break;
			case 67:
				param = byteAt(commandPos);
				charsets[writeAddress] = (char) param;
				commandPos++;
				break;
			case 69:
				param = byteAt(commandPos);
				foregrounds[writeAddress] = (char) param;
				commandPos++;
				break;
			case 192:
				param = byteAt(commandPos);
				characters[writeAddress] = (char) param;
				commandPos++;
				break;
			case 254:
				if (field != null) {
					field.setLocked(byteAt(commandPos) == 1);
				}
				commandPos++;
				break;
			default:
				// Skip unknown pairs.
				commandPos++;
				break;
			}
		}
		writeAddress = (short) ((writeAddress + 1) % displaySize);
	}

	/**
	 * Program tab order: moves the write address to the next unprotected
	 * field, nulling the rest of the field when it follows written data.
	 */
	private void handleProgramTab() {
		boolean wasProgramTab = (lastWritePos == (commandPos - 1));

		short address = 0;
		EmuField field = fieldList.fieldAt(writeAddress);
		if (field != null) {
			EmuField target;
			if (!field.isProtected() && writeAddress == field.getIndex()) {
				target = field;
				wasProgramTab = false;
			} else {
				target = field.findPrevUnprotected();
				if (writeAddress == field.getIndex()) {
					wasProgramTab = false;
				}
			}
			if (target != null) {
				address = target.nextIndex();
				// Watch wrap around.
				if (address < writeAddress) {
					address = 0;
				}
			}
		}

		// A PT order after a shift-out is reported, after a shift-in it nulls.
		boolean isSoFound = false;
		if (wasProgramTab && CodePage.isDbcs(codePage)) {

			short lastOffset = 0;
			short start = writeAddress;
			if (field != null) {
				lastOffset = field.getIndex();
			}

			for (short index = start; index > lastOffset; index--) {
				if (characters[index] == '\u000e' && index != start) {
					isSoFound = true;
					wasProgramTab = false;
					break;
				}
				if (characters[index] == '\u000f' && index != start) {
					wasProgramTab = true;
					break;
				}
			}
		}

		if (isSoFound) {
			System.out.println("Invalid data stream, PT order follows SO control [" + writeAddress + "] at 0x"
					+ Integer.toString(commandPos, 16));
		}
		if (wasProgramTab) {
			short start = writeAddress;
			short lastOffset;
			if (field == null) {
				lastOffset = (short) (displaySize - 1);
			} else {
				lastOffset = field.previousIndex();
			}
			if (lastOffset < start) {
				lastOffset = (short) (displaySize - 1);
			}

			for (short pad = start; pad <= lastOffset; pad++) {
				characters[pad] = (char) 0;
				colors[pad] = (char) 0;
				highlights[pad] = (char) 0;
				foregrounds[pad] = (char) 0;
				charsets[pad] = (char) 0;
			}

			if (lastOffset == (short) (displaySize - 1)) {
				lastWritePos = commandPos;
			}
		}

		writeAddress = address;
		if (writeAddress > maxAddress) {
			maxAddress = writeAddress;
		}
		commandPos++;
	}

	private void handleNoop() {
		commandPos++;
	}

	/**
	 * Repeat to address order.
	 */
	private void repeatToAddressOrder() {
		commandPos++; // Move to first byte of address.
		short hindex = CodePage.encodeAddress(byteAt(commandPos), byteAt(commandPos + 1));
		commandPos += 2; // Move to the character.

		int dbcsPos = -1;
		if (CodePage.isDbcs(codePage) && hindex != writeAddress) {
			dbcsPos = RangeUtil.nextPos(this, writeAddress, false);
		}
		if (dbcsPos != -1) {
			repeatDbcs(hindex, dbcsPos);
		} else {
			repeatSingleByte(hindex);
		}
	}

	/**
	 * Repeats a single byte character up to the given address.
	 */
	private void repeatSingleByte(int hindex) {
		short value;
		if (hindex > (displaySize - 1)) {
			System.out.println("Bad repeat-to-address offset " + hindex);
			commandPos++;
			return;
		}
		if (hindex == writeAddress) {
			// Same address: fill the whole buffer.
			for (short pixel = 0; pixel < displaySize; pixel++) {
				value = byteAt(commandPos);
				characters[pixel] = (char) CodePage.toChar(value, codePage);
				colors[pixel] = colorAttr;
				highlights[pixel] = highlightAttr;
				foregrounds[pixel] = foregroundAttr;
				charsets[pixel] = (char) 0;
			}
			commandPos++;
			fieldList.clear();
		} else {
			if (hindex < writeAddress) {
				hindex += displaySize;
			}
			for (short pixel = writeAddress; pixel < hindex; pixel++) {
				value = byteAt(commandPos);
				characters[pixel % displaySize] = (char) CodePage.toChar(value, codePage);
				colors[pixel % displaySize] = colorAttr;
				highlights[pixel % displaySize] = highlightAttr;
				foregrounds[pixel % displaySize] = foregroundAttr;
				charsets[pixel % displaySize] = charsetAttr;
			}
			commandPos++;
			fieldList.markRange(writeAddress, (short) ((hindex - 1) % displaySize));
		}
		writeAddress = (short) ((hindex) % displaySize);
		if (writeAddress > maxAddress) {
			maxAddress = writeAddress;
		}
	}

	/**
	 * Repeats a double byte character up to the given address.
	 */
	private void repeatDbcs(int hindex, int dbcsPos) {

		if (commandPos >= commandLength - 1) {
			System.out.println("RA order rejected: "
					+ "second half of the DBCS character is not available.");
			commandPos++;
			return;
		}

		if (hindex > (displaySize - 1)) {
			System.out.println("RA order rejected: "
					+ "bad repeat-to-address offset " + hindex);
			commandPos += 2;
			return;
		}

		int positions;
		if (hindex > writeAddress) {
			positions = hindex - writeAddress;
		} else {
			positions = (hindex + (displaySize)) - writeAddress;
		}

		// Number of positions to be repeated must be even.
		if (positions % 2 != 0) {
			System.out.println("RA order rejected: "
					+ "the number positions to be repeated must be even when the");
			System.out.println("order repeats DBCS character. Current number positions "
					+ "to be repeated is " + positions);
			commandPos += 2;
			return;
		}

		if (dbcsPos % 2 != writeAddress % 2) {
			System.out.println("RA order rejected: " + "current buffer address " + writeAddress + " is set ");
			System.out.println("to the position for the second half of an existing DBCS character.");
			commandPos += 2;
			return;
		}

		SequenceScanner scanner = new SequenceScanner(codePage);
		scanner.scanPair(commandBuffer, commandPos);
		char valueToWrite = 0;
		if (scanner.isReady()) {
			valueToWrite = (char) scanner.getLast();
		}

		if (hindex == writeAddress) {
			for (short pixel = writeAddress; pixel < writeAddress + displaySize; pixel = (short) (pixel + 2)) {
				characters[pixel % displaySize] = valueToWrite;
				characters[(pixel + 1) % displaySize] = (char) 0xffff;
			}
			commandPos += 2;
			fieldList.clear();
		} else {
			if (hindex < writeAddress) {
				hindex += displaySize;
			}
			for (short pixel = writeAddress; pixel < hindex; pixel = (short) (pixel + 2)) {
				characters[pixel % displaySize] = valueToWrite;
				colors[pixel % displaySize] = colorAttr;
				highlights[pixel % displaySize] = highlightAttr;
				foregrounds[pixel % displaySize] = foregroundAttr;
				charsets[pixel % displaySize] = (char) 0;
				characters[(pixel + 1) % displaySize] = (char) 0xffff;
				colors[(pixel + 1) % displaySize] = colorAttr;
				highlights[(pixel + 1) % displaySize] = highlightAttr;
				foregrounds[(pixel + 1) % displaySize] = foregroundAttr;
				charsets[(pixel + 1) % displaySize] = (char) 0;
			}
			commandPos += 2;
			fieldList.markRange(writeAddress, (short) ((hindex - 1) % displaySize));
		}
		writeAddress = (short) ((hindex) % displaySize);
		if (writeAddress > maxAddress) {
			maxAddress = writeAddress;
		}
	}

	/**
	 * Erase unprotected to address order.
	 */
	private void eraseUnprotected() {
		commandPos++;
		short hindex = CodePage.encodeAddress(byteAt(commandPos), byteAt(commandPos + 1));
		commandPos += 2;
		short end = writeAddress;
		if (hindex <= end) {
			hindex += displaySize;
		}

		// Check for DBCS errors.
		if (isEuaRejected(end, hindex)) {
			System.out.println("EUA order rejected");
			return;
		}

		if (fieldList.fieldAt(end) == null) {
			for (short pixel = end; pixel < hindex; pixel++) {
				characters[pixel % displaySize] = 0;
			}
		} else {
			for (short pixel = end; pixel < hindex; pixel++) {
				EmuField field = fieldList.fieldAt((short) (pixel % displaySize));
				if ((characters[field.getIndex()] & 0x20) == 0 && field.getIndex() != (short) (pixel % displaySize)) {
					characters[pixel % displaySize] = (char) 0;
				}
			}
		}
		writeAddress = (short) (hindex % displaySize);
		if (writeAddress > maxAddress) {
			maxAddress = writeAddress;
		}
	}

	/**
	 * Checks whether an erase between the given addresses would break DBCS
	 * data.
	 */
	private boolean isEuaRejected(int stop, int limit) {
		boolean rejected = false;
		if (!CodePage.isDbcs(codePage)) {
			return rejected;
		}
		int[] range1 = RangeUtil.rangeOf(this, stop % displaySize);
		int[] range2 = RangeUtil.rangeOf(this, limit % displaySize == 0 ? displaySize - 1 : limit % displaySize);

		if (range1 != null && range2 == null && range1[1] % displaySize == limit % displaySize) {
			range2 = range1;
		}

		if (isFieldListEmpty()) {
			if (range1 != null && range2 != null) {
				if (range1[0] == range2[0] && range1[1] == range2[1]) {
					int[] mediumRange = RangeUtil.trimRange(this, range1);
					if ((limit - stop) % 2 != 0 || mediumRange[0] % 2 != stop % 2) {
						rejected = true;
					}
				} else {
					rejected = true;
				}
			} else if (range1 != null && range2 == null
					|| range1 == null && range2 != null) {
				rejected = true;
			} else if (range1 == null && range2 == null && characters[limit % displaySize] == '\u000f') {
				rejected = true;
			}
		} else if (range1 != null && range2 != null) {
			if (range1[0] == range2[0] && range1[1] == range2[1]) {
				int[] mediumRange = RangeUtil.trimRange(this, range1);
				if ((limit - stop) % 2 != 0 || mediumRange[0] % 2 != stop % 2) {
					rejected = true;
				}
			} else {
				if (RangeUtil.endsWithOpen(this, range1) || RangeUtil.endsWithOpen(this, range2)) {
					rejected = true;
				}
				if (!rejected && RangeUtil.trimRange(this, range1)[0] % 2 != stop % 2) {
					rejected = true;
				}
				if (!rejected && RangeUtil.trimRange(this, range2)[0] % 2 != limit % 2) {
					rejected = true;
				}
			}
		} else if (range1 != null && range2 == null
				|| range1 == null && range2 != null) {
			if (characters[stop % displaySize] == '\u000f'
					|| characters[limit % displaySize] == '\u000f') {
				rejected = false;
			}

			if (range1 != null && !rejected) {
				if (RangeUtil.endsWithOpen(this, range1)) {
					rejected = true;
				}
				if (!rejected && range1[0] % 2 != stop % 2) {
					rejected = true;
				}
			}

			if (range2 != null && !rejected) {
				if (RangeUtil.endsWithOpen(this, range2)) {
					rejected = true;
				}
				if (!rejected && range2[0] % 2 != limit % 2) {
					rejected = true;
				}
			}
		} else if (characters[stop % displaySize] == '\u000f'
				|| characters[limit % displaySize] == '\u000f') {
			rejected = true;
		}

		return rejected;
	}

	// *******************************
	// ** Methods that build read responses.
	// *******************************

	/**
	 * Saves the screen to a file.
	 */
	public synchronized void saveScreen(String path) throws IOException {
		new ScreenFile().save(path, characters, getFieldLengths(), getDisplayColumns(), getDisplayRows());
	}

	/**
	 * Builds the read modified response and sends it to the host.
	 */
	private void buildReadResponse() {
		commandBuffer = new short[8192];
		commandPos = 0;

		switch (partitionMode) {
		case STATE_IDLE:
		case STATE_ACTIVE:
			switch (aidKey) {
			// Short read: only the AID is sent.
			case 107:
			case 108:
			case 109:
			case 110:
				commandBuffer[commandPos] = aidKey;
				commandPos++;
				hostConnection.onDataReceived(commandBuffer, commandPos, commandType);
				return;

			default:
				if (fieldList.isEmpty()) {
					buildReadBuffer();
					hostConnection.onDataReceived(commandBuffer, commandPos, commandType);
					return;
				}
				buildFullFieldRead();
				hostConnection.onDataReceived(commandBuffer, commandPos, commandType);
				return;
			}
		case STATE_DONE:
			buildUnprotectedRead();
			break;
		default:
			break;
		}
		hostConnection.onDataReceived(commandBuffer, commandPos, commandType);
	}

	/**
	 * Sends the whole screen to the host.
	 */
	private void sendAll() {

		commandBuffer = new short[8192];
		commandPos = 0;

		if (fieldList.isEmpty()) {
			buildReadBuffer();
		} else {
			buildFullFieldRead();
		}
		hostConnection.onDataReceived(commandBuffer, commandPos, commandType);
	}

	/**
	 * AID, cursor address and the data of an unformatted screen.
	 */
	private void buildReadBuffer() {
		commandBuffer[commandPos] = aidKey;
		commandPos++;
		CodePage.writeTranslated(commandBuffer, commandPos, cursor);
		commandPos += 2;

		RingRange helperTool = new RingRange(this, (EmuField) null, 3);
		char[] aux = new char[getDisplaySize()];
		int purge = helperTool.validate(aux);
		for (int i = 0; i < purge; i++) {
			commandBuffer[commandPos] = (short) aux[i];
			commandPos++;
		}
	}

	/**
	 * Sends up to 256 non-null characters from the scan start.
	 */
	private void buildUnprotectedRead() {
		int scanCount = 0;
		while (scanStart + scanCount < displaySize && scanCount < 256) {

			if (characters[scanStart + scanCount] != 0) {
				commandBuffer[commandPos] = CodePage.toEbcdic((short) characters[scanStart + scanCount], codePage);
				commandPos++;
			}
			scanCount++;
		}
	}

	/**
	 * AID, cursor address and, for every modified field, SBA, address and
	 * data.
	 */
	private void buildFullFieldRead() {
		int datablankCount;
		EmuField begin;

		commandBuffer[commandPos] = aidKey;
		commandPos++;
		CodePage.writeTranslated(commandBuffer, commandPos, cursor);
		commandPos += 2;

		begin = fieldList.head().getPrevious();
		while (!begin.isSentinel()) {

			if ((characters[begin.getIndex()] & 0x01) == 0) {
				// Not modified.
				begin = begin.getPrevious();
				continue;
			}

			RangeUtil.isOpenAtCell(this, begin);
			commandBuffer[commandPos] = 0x11;
			commandPos++;
			CodePage.writeTranslated(commandBuffer, commandPos, (short) ((begin.getIndex() + 1) % displaySize));
			commandPos += 2;

			RingRange helperTool = new RingRange(this, begin, 4);
			char[] aux = new char[getDisplaySize()];
			datablankCount = helperTool.validate(aux);
			for (int i = 0; i < datablankCount; i++) {
				commandBuffer[commandPos] = (short) aux[i];
				commandPos++;
			}
			begin = begin.getPrevious();
		}
	}

	/**
	 * Builds the read buffer response and sends it to the host.
	 */
	private void readBuffer() {
		EmuField first = fieldList.head().getPrevious();
		commandBuffer = new short[8192];
		commandPos = 0;
		switch (partitionMode) {
		case STATE_IDLE:
			if (first.isSentinel()) {
				buildBlankRead();
				break;
			}
			buildFieldRead();
			break;
		case STATE_ACTIVE:
			if (first.isSentinel()) {
				buildBlankRead();
				break;
			}
			buildExtendedFieldRead();
			break;
		default:
			break;
		}
		hostConnection.onDataReceived(commandBuffer, commandPos, commandType);
	}

	/**
	 * AID, cursor address and the data of a screen without fields.
	 */
	private void buildBlankRead() {
		int datablankCount;

		commandBuffer[commandPos] = aidKey;
		commandPos++;
		CodePage.writeTranslated(commandBuffer, commandPos, cursor);
		commandPos += 2;

		RingRange helperTool = new RingRange(this, (EmuField) null, 0);
		char[] aux = new char[getDisplaySize()];
		datablankCount = helperTool.validate(aux);
		for (int i = 0; i < datablankCount; i++) {
			commandBuffer[commandPos] = (short) aux[i];
			commandPos++;
		}
	}

	/**
	 * Read buffer with a start field order for every field. A field that
	 * wraps around the end of the buffer is sent last.
	 */
	private void buildFieldRead() {
		EmuField begin = fieldList.fieldAt((short) 0);

		short startAddress = begin.getIndex();
		boolean needsSplit = (startAddress != 0);
		boolean hasSplit = false;
		boolean splitNow = false;
		boolean onceAround = true;

		commandBuffer[commandPos] = aidKey;
		commandPos++;
		CodePage.writeTranslated(commandBuffer, commandPos, cursor);
		commandPos += 2;

		short splitAttribute = -1;
		short[] splitBuffer = null;

		do {
			short openAddress = begin.getIndex();
			if (onceAround && needsSplit) {
				splitNow = true;
			} else {
				commandBuffer[commandPos] = 29;
				commandPos++;
				commandBuffer[commandPos] = (short) characters[openAddress];
				commandPos++;
			}

			RingRange helperTool = new RingRange(this, begin, 1);
			char[] aux = new char[getDisplaySize()];
			int datablankCount = helperTool.validate(aux);
			int skip = 0;
			if (splitNow) {
				// Keep the part before the end of the buffer for last.
				splitAttribute = (short) characters[openAddress];
				int tail = displaySize - openAddress - 1;
				splitBuffer = new short[tail];
				for (int i = 0; i < tail; i++) {
					splitBuffer[i] = (short) aux[i];
					skip++;
				}
				hasSplit = true;
				splitNow = false;
			}
			for (int i = skip; i < datablankCount; i++) {
				commandBuffer[commandPos] = (short) aux[i];
				commandPos++;
			}
			onceAround = false;

			begin = begin.getPrevious();
			if (begin.isSentinel()) {
				begin = begin.getPrevious();
			}
		} while (begin.getIndex() != startAddress);

		if (hasSplit) {
			commandBuffer[commandPos] = 29;
			commandPos++;
			commandBuffer[commandPos] = splitAttribute;
			commandPos++;
			for (int i = 0; i < splitBuffer.length; i++) {
				commandBuffer[commandPos] = splitBuffer[i];
				commandPos++;
			}
		}
	}

	/**
	 * Read buffer with a start field extended order and attribute pairs for
	 * every field. A field that wraps around the end of the buffer is sent
	 * last.
	 */
	private void buildExtendedFieldRead() {
		EmuField begin = fieldList.fieldAt((short) 0);

		short startAddress = begin.getIndex();
		boolean needsSplit = (startAddress != 0);
		boolean hasSplit = false;
		boolean splitNow = false;
		boolean onceAround = true;

		commandBuffer[commandPos] = aidKey;
		commandPos++;
		CodePage.writeTranslated(commandBuffer, commandPos, cursor);
		commandPos += 2;

		short splitCount = 0;
		short[] splitHead = null;
		short[] splitBuffer = null;

		do {
			short openAddress = begin.getIndex();
			if (onceAround && needsSplit) {
				splitNow = true;
			} else {
				commandBuffer[commandPos] = 41;
				commandPos++;
				commandBuffer[commandPos] = 0; // Pair count.
				int oPos = commandPos;
				commandPos++;
				commandBuffer[commandPos] = 192;
				commandPos++;
				commandBuffer[commandPos] = (short) characters[openAddress];
				commandBuffer[oPos]++;
				commandPos++;
				if (colors[openAddress] != 0) {
					commandBuffer[commandPos] = 65;
					commandPos++;
					commandBuffer[commandPos] = (short) colors[openAddress];
					commandBuffer[oPos]++;
					commandPos++;
				}
				if (highlights[openAddress] != 0) {
					commandBuffer[commandPos] = 66;
					commandPos++;
					commandBuffer[commandPos] = (short) highlights[openAddress];
					commandBuffer[oPos]++;
					commandPos++;
				}
				if (charsets[openAddress] != 0) {
					commandBuffer[commandPos] = 67;
					commandPos++;
					commandBuffer[commandPos] = (short) charsets[openAddress];
					commandBuffer[oPos]++;
					commandPos++;
				}
				if (foregrounds[openAddress] != 0) {
					commandBuffer[commandPos] = 69;
					commandPos++;
					commandBuffer[commandPos] = (short) foregrounds[openAddress];
					commandBuffer[oPos]++;
					commandPos++;
				}
				if (begin.isLocked()) {
					commandBuffer[commandPos] = 254;
					commandPos++;
					commandBuffer[commandPos] = 1;
					commandBuffer[oPos]++;
					commandPos++;
				}
			}

			RingRange helperTool = new RingRange(this, begin, 1);
			char[] aux = new char[getDisplaySize()];
			int datablankCount = helperTool.validate(aux);
			int skip = 0;
			if (splitNow) {
				// Keep the attribute pairs and the part before the end of
				// the buffer for last.
				splitHead = new short[64];
				int k = 0;
				splitHead[k++] = 192;
				splitHead[k++] = (short) characters[openAddress];
				splitCount++;

				if (colors[openAddress] != 0) {
					splitHead[k++] = 65;
					splitHead[k++] = (short) colors[openAddress];
					splitCount++;
				}
				if (highlights[openAddress] != 0) {
					splitHead[k++] = 66;
					splitHead[k++] = (short) highlights[openAddress];
					splitCount++;
				}
				if (charsets[openAddress] != 0) {
					splitHead[k++] = 67;
					splitHead[k++] = (short) charsets[openAddress];
					splitCount++;
				}
				if (foregrounds[openAddress] != 0) {
					splitHead[k++] = 69;
					splitHead[k++] = (short) foregrounds[openAddress];
					splitCount++;
				}
				if (begin.isLocked()) {
					splitHead[k++] = 254;
					splitHead[k++] = 1;
					splitCount++;
				}

				int tail = displaySize - openAddress - 1;
				splitBuffer = new short[tail];
				for (int i = 0; i < tail; i++) {
					splitBuffer[i] = (short) aux[i];
					skip++;
				}
				hasSplit = true;
				splitNow = false;
			}
			for (int i = skip; i < datablankCount; i++) {
				commandBuffer[commandPos] = (short) aux[i];
				commandPos++;
			}
			onceAround = false;

			begin = begin.getPrevious();
			if (begin.isSentinel()) {
				begin = begin.getPrevious();
			}
		} while (begin.getIndex() != startAddress);

		if (hasSplit) {
			commandBuffer[commandPos] = 41;
			commandPos++;
			commandBuffer[commandPos] = splitCount;
			commandPos++;
			for (int i = 0; i < splitCount * 2; i++) {
				commandBuffer[commandPos] = splitHead[i];
				commandPos++;
			}
			for (int i = 0; i < splitBuffer.length; i++) {
				commandBuffer[commandPos] = splitBuffer[i];
				commandPos++;
			}
		}
	}

	/**
	 * Nulls the data of all unprotected fields and resets their modified
	 * flag.
	 */
	private void eraseUnprotectedFields() {

		short i, begin, end;

		EmuField buffField = fieldList.head().getPrevious();
		while (!buffField.isSentinel()) {

			if (!buffField.isProtected()) {
				begin = buffField.nextIndex();
				end = buffField.previousIndex();

				// The field wraps around the end of the buffer.
				if (end < begin) {
					for (i = begin; i < displaySize; i++) {
						characters[i] = (char) 0;
					}
					begin = (short) 0;
				}
				for (i = begin; i <= end; i++) {
					characters[i] = (char) 0;
				}

				characters[buffField.getIndex()] &= ~1;
			}
			buffField = buffField.getPrevious();
		}
	}

	/**
	 * Returns true if a field accepts the character.
	 */
	boolean canWrite(EmuField field, char ch) {
		if (field == null) {
			return true;
		}
		if (field.isProtected()) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true if the character can be written at the position.
	 */
	public boolean canWriteAt(short pos, char ch) {
		EmuField field = fieldList.fieldAt(pos);
		if (field != null && field.getIndex() == pos) {
			return false;
		}
		return canWrite(field, ch);
	}

	public FieldList getFieldList() {
		return fieldList;
	}

	/**
	 * Clears the fields and the buffer.
	 * 
	 * @return true if there was anything to clear.
	 */
	private boolean clearBuffer() {
		boolean changed = false;
		if (!fieldList.isEmpty()) {
			changed = true;
		}
		fieldList.clear();
		for (int i = 0; i < displaySize; i++) {
			if (!changed && (characters[i] != 0 || colors[i] != 0 || highlights[i] != 0 || foregrounds[i] != 0 || charsets[i] != 0)) {
				changed = true;
			}
			characters[i] = (char) 0;
			colors[i] = (char) 0;
			highlights[i] = (char) 0;
			foregrounds[i] = (char) 0;
			charsets[i] = (char) 0;
		}
		writeAddress = 0;
		maxAddress = 0;
		cursor = 0;
		scanStart = 0;
		return changed;
	}

	/**
	 * Returns true if the current emulator is at insert mode.
	 */
	public boolean isInsertMode() {
		return insertMode;
	}

	// *************************************
	// ** Methods that handle the current state
	// *************************************

	/**
	 * Returns true if the terminal is busy, inhibited or receiving.
	 */
	public boolean isBusy() {
		return busy || inhibited || receiving;
	}

	public boolean isReadyState() {
		return busy;
	}

	public boolean isInhibited() {
		return inhibited;
	}

	public boolean isStateChanged() {
		return stateChanged;
	}

	/**
	 * Sets the receiving state. When receiving ends, the pending screen and
	 * alarm notifications are sent.
	 */
	public void setReceiving(boolean x) {
		if (suppressed) {
			x = false;
			pendingOutput = false;
			pendingInput = false;
		}

		receiving = x;
		fireStateChanged();

		if (!x) {
			if (pendingOutput) {
				fireOpen();
			}
			if (pendingInput) {
				fireAlarm();
			}
		} else {
			pendingOutput = false;
			pendingInput = false;
			pendingBytes = 0;
		}
	}

	/**
	 * Sets the busy and inhibited flags. Leaving both states marks the state
	 * as changed.
	 */
	private void updateStatus(boolean busyState, boolean inhibitedState) {
		int before = (!busy && !inhibited) ? 0 : 1;
		busy = busyState;
		inhibited = inhibitedState;
		int after = (!busy && !inhibited) ? 0 : 1;
		if (before == 1 && after == 0) {
			stateChanged = true;
		}
	}

	/**
	 * Sets the busy flag and fires a state event.
	 */
	public void setBusy(boolean success) {
		updateStatus(success, inhibited);
		fireStateChanged();
	}

	/**
	 * Sets the busy flag without firing events.
	 */
	protected void setBusyQuiet(boolean b) {
		updateStatus(b, inhibited);
	}

	public boolean isFlagged() {
		return flagged;
	}

	protected void setFlagged(boolean x) {
		flagged = x;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * True while a connection is being opened.
	 */
	public boolean isOpening() {
		return opening;
	}

	private void dumpBytes(short[] buffer, int length) {
		dumpBytes(buffer, 0, length);
	}

	/**
	 * Dumps data to the standard error.
	 */
	private void dumpBytes(short[] buffer, int offset, int length) {
		byte[] x = new byte[length];
		for (int i = 0; i < length; i++) {
			x[i] = (byte) buffer[offset + i];
		}
		LogWriter p = new LogWriter(System.err);
		p.dump(x, 0, length);
		p.flush();
	}

	// ******************************************************
	// ** Methods that handle events.
	// ******************************************************

	public void addItemListener(ItemListener x) {
		keyboardListeners.addElement(x);
	}

	public void removeItemListener(ItemListener x) {
		keyboardListeners.removeElement(x);
	}

	public void addFieldListener(FieldListener listener) {
		statusListeners.addElement(listener);
	}

	public void removeFieldListener(FieldListener listener) {
		statusListeners.removeElement(listener);
	}

	/**
	 * Passes the event to the item listeners.
	 */
	private void fireItemEvent(ListItem ile) {
		for (int i = 0; i < keyboardListeners.size(); i++) {
			switch (ile.getKind()) {
			case 0:
				((ItemListener) keyboardListeners.elementAt(i)).onItemChanged(ile);
				break;
			case 1:
				((ItemListener) keyboardListeners.elementAt(i)).onItemAdded(ile);
				break;
			case 2:
				((ItemListener) keyboardListeners.elementAt(i)).onItemRemoved(ile);
				break;
			default:
				break;
			}
		}
	}

	protected void fireStateChanged() {
		if (keyboardListeners.size() > 0) {
			fireItemEvent(new ListItem(this, 0));
		}
	}

	protected void fireItemRange(short from, short to) {
		if (keyboardListeners.size() > 0) {
			fireItemEvent(new ListItem(this, 1, from, to));
		}
	}

	protected void fireItemChanged() {
		if (keyboardListeners.size() > 0) {
			fireItemEvent(new ListItem(this, 2));
		}
	}

	/**
	 * Passes the event to the field listeners.
	 */
	protected void fireScreenHostEvent(ScreenHostEvent se) {
		for (int i = 0; i < statusListeners.size(); i++) {
			switch (se.getKind()) {
			case 0:
				((FieldListener) statusListeners.elementAt(i)).onFieldEnter(se);
				break;
			case 1:
				((FieldListener) statusListeners.elementAt(i)).onFieldExit(se);
				break;
			case 2:
				((FieldListener) statusListeners.elementAt(i)).onFieldChange(se);
				break;
			case 3:
				((FieldListener) statusListeners.elementAt(i)).onFieldSelect(se);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Fired when the first data arrives from the host.
	 */
	protected void fireConnecting() {
		if (statusListeners.size() > 0) {
			fireScreenHostEvent(new ScreenHostEvent(this, 0));
		}
	}

	/**
	 * Called when an error occurs or the connection ends.
	 */
	protected void fireError(int errorType, String data) {
		updateStatus(true, inhibited);
		stopReader();
		if (statusListeners.size() > 0) {
			fireScreenHostEvent(new ScreenHostEvent(this, 1, errorType, data));
		}
	}

	protected void fireOpen() {
		fireScreenEvent(10);
	}

	protected synchronized void fireScreenEvent(int type) {
		if (statusListeners.size() > 0) {
			fireScreenHostEvent(new ScreenHostEvent(this, 2, type));
		}
	}

	/**
	 * Fired when the data from the host could not be processed.
	 */
	protected void fireClosed() {
		if (statusListeners.size() > 0) {
			fireScreenHostEvent(new ScreenHostEvent(this, 3));
		}
	}

	/**
	 * Returns the field at the given position, or null if the position is
	 * out of the display.
	 */
	public EmuField getField(short pos) {
		if (pos >= 0 && pos < displaySize) {
			return fieldList.fieldAt(pos);
		}
		return null;
	}

	public boolean isNoWaitState() {
		return readStarted;
	}

	public boolean hasPendingOutput() {
		return (pendingBytes > 0) || hasOutput;
	}

	public boolean isLocal() {
		return false;
	}

	public boolean isSupported() {
		return true;
	}

	public TerminalType getConnectionType() {
		return TerminalType.BASE_3270;
	}

	public boolean isValidModelKey(int keypressed) {
		return isWritableKey(keypressed, false);
	}

	public boolean isWritableKey(int keypressed, boolean allowedInWait) {
		boolean b;
		if (keypressed == 99) {
			b = allowedInWait;
		} else if (keypressed == 37) {
			b = true;
		} else if (keypressed >= 0 && keypressed < AID_KEY_ENABLED.length) {
			b = AID_KEY_ENABLED[keypressed];
		} else {
			b = false;
		}
		return b;
	}

	public void onUpdate(ScreenHostEvent se) {
	}

	public void onIndex(int addr) {
		endTransfer(addr);
	}

	/**
	 * Stores the AID and notifies the action listeners.
	 */
	protected void setAidKey(short value) {
		aidKey = value;
		tryCommand();
	}

	public void addEmuActionListener(EmuActionListener x) {
		screenListeners.addElement(x);
	}

	public void removeEmuActionListener(EmuActionListener x) {
		screenListeners.removeElement(x);
	}

	/**
	 * Notifies the action listeners of the current AID, except for 0x60.
	 */
	private void tryCommand() {
		switch (aidKey) {
		case 0x60:
			return;
		default:
			EmuActionEvent actionEvent = new EmuActionEvent(this, 0, aidKey);
			for (int y = 0; y < screenListeners.size(); y++) {
				((EmuActionListener) screenListeners.elementAt(y)).onEmuAction(actionEvent);
			}
			return;
		}
	}

	// *****************************************
	// ** Methods that handle alarm listeners.
	// *****************************************

	public void addAlarmListener(AlarmListener listener) {
		stateListeners.addElement(listener);
	}

	public void removeAlarmListener(AlarmListener listener) {
		stateListeners.removeElement(listener);
	}

	public void fireAlarm() {
		for (int i = 0; i < stateListeners.size(); i++) {
			((AlarmListener) stateListeners.elementAt(i)).onAlarm();
		}
	}

	public void addEmulatorListener(EmulatorListener listener) {
		emulatorListeners.addElement(listener);
	}

	public void setAlarmListener(Navigator nav) {
		alarmListener = nav;
	}

	public void setAutoWrap(boolean newSetting) {
		autoWrap = newSetting;
	}

	/**
	 * Returns false if the cursor is on a protected field or on a field
	 * attribute.
	 */
	public boolean isCursorInField() {
		boolean canModify = true;
		EmuField field = getField(cursor);
		if (field != null && !field.isSentinel() && (field.isProtected() || field.getIndex() == cursor)) {
			canModify = false;
		}
		return canModify;
	}

	public String formatRow(int begin, int y, int size, int maxHeight, int lines) {
		return formatter.formatRange(this, begin, y, size, maxHeight, lines);
	}

	public String formatRowStyled(int begin, int y, int size, int maxHeight, int lines) {
		return formatter.formatRangeStyled(this, begin, y, size, maxHeight, lines);
	}

	public void sendText(String text, int fieldType) {
		formatter.pasteRange(this, text, fieldType);
	}

	public boolean isCd() {
		return flagCd;
	}

	public void setCd(boolean newSetting) {
		flagCd = newSetting;
	}

	/**
	 * @return The key state of this emulator, created on first use.
	 */
	public KeyState getAttributes() {
		if (attributes == null) {
			attributes = new KeyState();
		}
		return attributes;
	}

	/**
	 * Records a key in the key state.
	 */
	public void recordKey(int aidKeyEnabled) {
		if (attributes == null) {
			attributes = new KeyState();
		}

		boolean executionType = isValidModelKey(aidKeyEnabled);
		attributes.process(aidKeyEnabled, executionType);
	}

	/**
	 * Starts the reader thread if needed and passes it the request.
	 */
	protected synchronized void startReader(int aid) {
		if (!isConnected()) {
			return;
		}

		if (readerThread == null || !readerThread.isAlive()) {
			readerThread = new ThrottledUpdater(this);
		}
		if (readerThread != null && readerThread.isAlive()) {
			readerThread.requestUpdate(true, aid);
		}
	}

	/**
	 * Stops the reader thread, waiting up to a second before interrupting it.
	 */
	protected synchronized void stopReader() {
		if (readerThread != null) {
			readerThread.shutdown();

			Thread.currentThread();
			Thread.yield();

			if (readerThread.isAlive()) {
				try {
					readerThread.join(1000);
				} catch (InterruptedException ex) {
				}
			}
			if (readerThread.isAlive()) {
				readerThread.interrupt();
			}

			readerThread = null;
		}
	}
}
