package fenvaza.server.grid;

import Ivory.XPlainContainer;
import Ivory.XPlainPosition;
import Ivory.XPlainScreen;
import Ivory.XPlainSize;
import fenvaza.keys.AidKeys;

import java.util.StringTokenizer;

/**
 * A class representing a container of the screen state and the client data.
 *
 */
public class ScreenContainer
{
    // The screen representation
    private ScreenModel screen = null;
    // The structure defining the connection parameters
    private ConnectionSettings initParams = null;
    // The structure defining the verify parameters
    private VerifyList verifyParams = null;
    // The verify status
    private VerifyState verifyStatus = null;
    // The unique id of the object
    private String syncId = null;
    // The request URI
    private String requestUri = null;
    // The unique id of the client
    private String clientId = null;
    // Indicates if the client is connected to a host application
    private boolean connected = false;
    // The position of the cursor
    private CellPosition cursorPosition = null;
    // The AID key pressed by the user
    private String aidKey = null;

    // The trace data
    private String traceData = null;
    // Indicates that the trace functionality must be enabled
    private boolean traceEnabled = false;

    // The key of the pre-action delay in the trace data
    private static String preActionDelayKey = "preActionDelay";
    // The key of the post-action delay in the trace data
    private static String postActionDelayKey = "postActionDelay";
    // The separator between key-value pairs
    private static String pairSeparator = "&";
    // The separator between key and value
    private static String keyValueSeparator = "=";


    // The pre-action delay parsed from the trace data
    private long preActionDelay = 0;
    // The post-action delay parsed from the trace data
    private long postActionDelay = 0;


    /**
     * Creates an empty instance of the <tt>ScreenContainer</tt> class.
     *
     */
    public ScreenContainer()
    {
    }

    /**
     * Creates a copy of this screen container.
     * @return  A new allocated <tt>ScreenContainer</tt> containing the clone
     *          of this screen container.
     */
    public ScreenContainer copy()
    {
        ScreenContainer clone = new ScreenContainer();
        // Every nested object is deep-copied so the clone can be changed independently; the
        // strings are immutable and shared.
        clone.screen = (this.screen != null)? this.screen.copy(): null;
        clone.initParams = (this.initParams != null)? this.initParams.copy(): null;
        clone.verifyParams = (this.verifyParams != null)? this.verifyParams.copy(): null;
        clone.verifyStatus = (this.verifyStatus != null)? this.verifyStatus.copy(): null;
        clone.syncId = this.syncId;
        clone.requestUri = this.requestUri;
        clone.clientId = this.clientId;
        clone.connected = this.connected;
        clone.cursorPosition = (this.cursorPosition != null) ? this.cursorPosition.copy(): null;
        clone.aidKey = this.aidKey;
        clone.traceData = this.traceData;
        clone.traceEnabled = this.traceEnabled;
        clone.preActionDelay = this.preActionDelay;
        clone.postActionDelay = this.postActionDelay;
        return clone;
    }

    /**
     * Resets this screen container to its initial state.
     */
    public void clear()
    {
        // Nested objects are cleared before their references are dropped, so any other holder of
        // the same objects also sees them reset.
        if (this.screen != null) this.screen.reset();
        if (this.initParams != null) this.initParams.reset();
        if (this.verifyParams != null) this.verifyParams.clear();
        if (this.verifyStatus != null) this.verifyStatus.reset();
        if (this.cursorPosition != null) this.cursorPosition.clear();
        this.screen = null;
        this.initParams = null;
        this.verifyParams = null;
        this.verifyStatus = null;
        this.cursorPosition = null;
        this.syncId = null;
        this.requestUri = null;
        this.clientId = null;
        this.aidKey = null;
        this.connected = false;
        this.traceData = null;
        this.traceEnabled = false;
        this.preActionDelay = 0;
        this.postActionDelay = 0;
    }

    /**
     * Compares this screen container against the specified object.
     * @return  True if the specified object is logically equivalent
     *          to this screen container, false otherwise.
     */
    @Override
    public boolean equals(Object obj)
    {
        boolean result = false;
        if (obj != null && obj instanceof ScreenContainer)
        {
            boolean screenEq = ((this.screen != null && 
                                 this.screen.equals(((ScreenContainer)obj).screen))) ? true:
                               (this.screen == null && ((ScreenContainer)obj).screen == null);
            boolean initEq = ((this.initParams != null && 
                                this.initParams.equals(((ScreenContainer)obj).initParams))) ? true:
                             (this.initParams == null && ((ScreenContainer)obj).initParams == null);
            boolean verifyParamsEq = ((this.verifyParams != null && 
                                       this.verifyParams.equals(((ScreenContainer)obj).verifyParams))) ? true: 
                                     (this.verifyParams == null && ((ScreenContainer)obj).verifyParams == null);
            boolean verifyStatusEq = ((this.verifyStatus != null && 
                                       this.verifyStatus.equals(((ScreenContainer)obj).verifyStatus))) ? true: 
                                     (this.verifyStatus == null && ((ScreenContainer)obj).verifyStatus == null);
            boolean syncEq = (this.syncId != null && 
                              this.syncId.equals(((ScreenContainer)obj).syncId)) ? true: 
                             (this.syncId == null && ((ScreenContainer)obj).syncId == null);
            boolean requestEq = (this.requestUri != null && 
                                 this.requestUri.equals(((ScreenContainer)obj).requestUri)) ? true: 
                                (this.requestUri == null && ((ScreenContainer)obj).requestUri == null);
            boolean clientEq = (this.clientId != null && 
                                this.clientId.equals(((ScreenContainer)obj).clientId)) ? true: 
                               (this.clientId == null && ((ScreenContainer)obj).clientId == null);
            boolean cursorEq = (this.cursorPosition != null && 
                               this.cursorPosition.equals(((ScreenContainer)obj).cursorPosition) ? true: 
                               (this.cursorPosition == null && ((ScreenContainer)obj).cursorPosition == null));
            boolean aidKeyEq = (this.aidKey != null && 
                                this.aidKey.equals(((ScreenContainer)obj).aidKey)) ? true: 
                               (this.aidKey == null && ((ScreenContainer)obj).aidKey == null);
            boolean traceEq = (this.traceData != null && 
                               this.traceData.equals(((ScreenContainer)obj).traceData)) ? true: 
                              (this.traceData == null && ((ScreenContainer)obj).traceData == null);
            // The parsed delays are not compared.
            result = (this.connected == ((ScreenContainer)obj).connected &&
                      syncEq == true && requestEq == true && clientEq == true &&
                      screenEq == true && initEq == true && verifyParamsEq == true && verifyStatusEq == true &&
                      cursorEq == true && aidKeyEq == true &&
                      traceEq == true && this.traceEnabled == ((ScreenContainer)obj).traceEnabled);
        }
        return result;
    }


    //
    // Get/Set methods
    //

    /**
     * Gets the unique id of the object.
     * @return  The unique id of the object.
     */
    public String getSyncId()
    {
        return this.syncId;
    }

    /**
     * Sets the unique id of the object.
     * @param syncId    The unique id of the object.
     */
    public void setSyncId(String syncId)
    {
        this.syncId = syncId;
    }

    /**
     * Gets the request URI.
     * @return  The request URI.
     */
    public String getRequestUri()
    {
        return this.requestUri;
    }

    /**
     * Sets the request URI.
     * @param requestUri    The request URI.
     */
    public void setRequestUri(String requestUri)
    {
        this.requestUri = requestUri;
    }

    /**
     * Gets the unique identifier of the client.
     * @return  The unique identifier of the client.
     */
    public String getClientId()
    {
        return this.clientId;
    }

    /**
     * Sets the unique identifier of the client.
     * @param cid   The unique identifier of the client.
     */
    public void setClientId(String cid)
    {
        this.clientId = cid;
    }

    /**
     * Indicates whether the client is connected to a host application.
     * @return  Indicates whether the client is connected to a host application.
     */
    public boolean isConnected()
    {
        return this.connected;
    }

    /**
     * Indicates if the client is connected to a host application.
     * @param f True if the client is connected to a host application, false otherwise.
     */
    public void setConnected(boolean f)
    {
        this.connected = f;
    }

    /**
     * Gets the screen representation.
     * @return  The screen representation.
     */
    public ScreenModel getScreen()
    {
        return this.screen;
    }

    /**
     * Sets the screen representation.
     * @param value The screen representation.
     */
    public void setScreen(ScreenModel value)
    {
        this.screen = value;
    }

    /**
     * Gets the initialization parameters.
     * @return  The initialization parameters.
     */
    public ConnectionSettings getInitParams()
    {
        return this.initParams;
    }

    /**
     * Sets the initialization parameters.
     * @param value The initialization parameters.
     */
    public void setInitParams(ConnectionSettings value)
    {
        this.initParams = value;
    }

    /**
     * Gets the verify parameters.
     * @return  The verify parameters.
     */
    public VerifyList getVerifyParams()
    {
        return this.verifyParams;
    }

    /**
     * Sets the verify parameters.
     * @param value The verify parameters.
     */
    public void setVerifyParams(VerifyList value)
    {
        this.verifyParams = value;
    }

    /**
     * Gets the verify status.
     * @return  The verify status.
     */
    public VerifyState getVerifyStatus()
    {
        return this.verifyStatus;
    }

    /**
     * Sets the verify status.
     * @param value The verify status.
     */
    public void setVerifyStatus(VerifyState value)
    {
        this.verifyStatus = value;
    }

    /**
     * Gets the position of the cursor.
     * @return  The position of the cursor.
     */
    public CellPosition getCursorPosition()
    {
        return this.cursorPosition;
    }

    /**
     * Sets the position of the cursor.
     * @param value The cursor position value.
     */
    public void setCursorPosition(CellPosition value)
    {
        this.cursorPosition = value;
    }

    /**
     * Gets the AID key pressed by the user.
     * @return  The AID key pressed by the user.
     */
    public String getAidKey()
    {
        return this.aidKey;
    }

    /**
     * Sets the AID key pressed by the user.
     * @param value The AID key name.
     */
    public void setAidKey(String value)
    {
        this.aidKey = value;
    }

    /**
     * Gets the index of the registered AID key pressed by the user.
     * @return  The index of the registered AID key pressed by the user.
     */
    public int getAidKeyIndex()
    {
        int result = -1;
        // A blank or null key gives -1 without a search; otherwise this is the first
        // case-insensitive match in AidKeys.KEY_CODES.
        if (this.aidKey != null && this.aidKey.trim().length() > 0)
        {
            String[] keys = AidKeys.KEY_CODES;
            for (int i = 0; i < keys.length; i++)
            {
                if (keys[i].equalsIgnoreCase(this.aidKey))
                {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Gets the flag that determines whether the associated AID key
     * is the nonstop key.
     * @return  Whether the associated AID key is the nonstop key.
     */
    public boolean isAidNonstop()
    {
        return isNonstop(this.aidKey);
    }

    /**
     * Gets the flag that determines whether the registered AID key
     * at the specified position is the nonstop key.
     * @param index     The index of the AID key.
     * @return  Whether the AID key at the specified position is the nonstop key.
     */
    public boolean isNonstopAt(int index)
    {
        String key = null;
        String[] keys = AidKeys.KEY_CODES;
        // An index outside the key table gives a null key, so this returns false.
        if (index >= 0 && index < keys.length) key = keys[index]; 
        return isNonstop(key);
    }

    /**
     * Gets the flag that determines whether the specified AID key
     * is the nonstop key.
     * @param aidKey    The AID key name.
     * @return  Whether the specified AID key is the nonstop key.
     */
    private boolean isNonstop(String aidKey)
    {
        boolean result = false;
        // The comparison ignores case, so "NonStop" and "NONSTOP" both count as the nonstop key.
        if (aidKey != null &&
            "nonstop".equalsIgnoreCase(aidKey)) result = true;
        return result;
    }

    /**
     * Gets the trace data.
     * @return  The trace data.
     */
    public String getTraceData()
    {
        return traceData;
    }

    /**
     * Sets the trace data.
     * @param traceData The trace data.
     */
    public void setTraceData(String traceData)
    {
        this.traceData = traceData;
    }

    /**
     * Appends the specified text to an existing trace data.
     * @param traceStr  The text to be appended to the existing trace data.
     */
    public void appendTrace(String traceStr)
    {
        // If both the existing trace and the appended text are empty, traceData is left as it was,
        // which may be null.
        StringBuffer buf = new StringBuffer();
        if (this.traceData != null && this.traceData.length() > 0)
            buf.append(this.traceData);
        if (traceStr != null && traceStr.length() > 0)
            buf.append(traceStr);
        if (buf.length() > 0)
            this.traceData = buf.toString();
    }

    /**
     * Gets the flag that determines whether the trace functionality is enabled.
     * @return  Indicates whether the trace functionality is enabled.
     */
    public boolean isTraceEnabled()
    {
        return traceEnabled;
    }

    /**
     * Sets the flag that determines whether the trace functionality is enabled.
     * @param f Specifies true if the trace functionality is enabled,
     *          and false otherwise.
     */
    public void setTraceEnabled(boolean f)
    {
        this.traceEnabled = f;
    }

    /**
     * Gets the pre-action delay from the trace data.
     * @return  The pre-action delay.
     */
    public long getPreActionDelay()
    {
        return preActionDelay;
    }

    /**
     * Gets the post-action delay from the trace data.
     * @return  The post-action delay.
     */
    public long getPostActionDelay()
    {
        return postActionDelay;
    }


    //
    // Conversion methods
    //

    /**
     * Returns a Ivory representation of this screen container.
     * @return  A new instance of the <tt>Ivory.XPlainContainer</tt> class 
     *          representing the screen container.
     */
    public XPlainContainer toContainer()
    {
        XPlainContainer container = new XPlainContainer();
        container.syncID = this.syncId;
        container.requestURI = this.requestUri;
        container.clientID = this.clientId;
        container.connected = this.connected;
        container.initParams = (this.initParams != null) ? this.initParams.toInitParams(): null;
        container.verifyParams = (this.verifyParams != null) ? this.verifyParams.toVerify(): null;
        container.verifyStatus = (this.verifyStatus != null) ? this.verifyStatus.toVerifyStatus(): null;
        container.screen = (this.screen != null) ? this.screen.toScreen(): null;
        container.cursorPosition = (this.cursorPosition != null) ? this.cursorPosition.toPosition(): null;
        container.aidKey = this.aidKey;
        container.traceData = this.traceData;
        container.traceEnabled = this.traceEnabled;
        return container;
    }

    /**
     * Initializes this screen container with the contents of the specified 
     * Ivory representation.
     *
     * @param   container   The Ivory representation of the screen container.
     */
    public void fromContainer(XPlainContainer container)
    {
        this.clear();
        if (container != null)
        {
            // Each part is loaded only when present; initParams and screen also need instanceValid
            // set, or they stay null after the clear.
            if (container.initParams != null && container.initParams.instanceValid == true)
            {
                this.initParams = new ConnectionSettings();
                this.initParams.loadInitParams(container.initParams);
            }
            if (container.verifyParams != null)
            {
                this.verifyParams = new VerifyList();
                this.verifyParams.fromVerify(container.verifyParams);
            }
            if (container.verifyStatus != null)
            {
                this.verifyStatus = new VerifyState();
                this.verifyStatus.loadStatus(container.verifyStatus);
            }
            if (container.screen != null && container.screen.instanceValid == true)
            {
                this.screen = new ScreenModel();
                this.screen.loadScreen(container.screen);
            }
            if (CellPosition.isPositionValid(container.cursorPosition))
            {
                // The cursor is kept only when the incoming screen has a positive size to resolve
                // it against; otherwise it stays null.
                XPlainSize size = (container.screen != null) ? container.screen.size: null;
                boolean positionValid = GridSize.isPositiveSize(size) ? true: false;
                if (positionValid)
                {
                    this.cursorPosition = new CellPosition();
                    this.cursorPosition.set(container.cursorPosition, size); 
                }
            }
            this.syncId = container.syncID;
            this.requestUri = container.requestURI;
            this.clientId = container.clientID;
            this.connected = container.connected;
            this.aidKey = container.aidKey;
            this.traceData = container.traceData;
            this.traceEnabled = container.traceEnabled;
            // The delays are parsed only here, so setTraceData() and appendTrace() do not update
            // getPreActionDelay() or getPostActionDelay().
            parseTrace(this.traceData);
        }
    }

    /**
     * Splits the trace data into pairs on "&"; for example "preActionDelay=200&postActionDelay=50"
     * sets the two delays to 200 and 50.
     */
    private void parseTrace(String text)
    {
        if (text != null && text.trim().length() > 0)
        {
            StringTokenizer st = new StringTokenizer(text, pairSeparator);
            while (st.hasMoreTokens())
            {
                parseTraceToken(st.nextToken());
            }        
        }
    }

    private void parseTraceToken(String text)
    {
        if (text != null && text.trim().length() > 0)
        {
            // Split the pair into key and value
            StringTokenizer st = new StringTokenizer(text, keyValueSeparator);
            // Get the key name
            String key = null;
            // The key is trimmed but the value is not; parseLong() trims the value instead.
            if (st.hasMoreTokens()) key = st.nextToken();
            if (key != null) key = key.trim();
            // Get the value
            String value = null;
            // Only the first token after "=" is used, so "preActionDelay=5=7" gives a value of 5;
            // a pair without a value is ignored.
            if (st.hasMoreTokens()) value = st.nextToken();
            if (key != null && value != null)
            {
                if (preActionDelayKey.equals(key))
                {
                    this.preActionDelay = parseLong(value);
                }
                else if (postActionDelayKey.equals(key))
                {
                    this.postActionDelay = parseLong(value);
                }
            }
        }
    }

    /**
     * A blank or unparsable value gives 0, so a bad delay turns off that delay and is not reported
     * as an error.
     */
    private static long parseLong(String text)
    {
        long result = 0;
        if (text != null && text.trim().length() > 0)
        {
            text = text.trim();
            try
            {
                result = Long.parseLong(text);
            }
            catch (Exception e) {}
        }
        return result;
    }

    /**
     * Normalizes the specified instance of the Ivory.XPlainContainer.
     * Blank IDs are replaced with null and a cursor position that is
     * not valid on the screen is removed.
     *
     * @param   container   The instance of the container class.
     * @return  The normalized instance of the container class.
     */
    public static XPlainContainer normalize(XPlainContainer container)
    {
        // The container is changed in place and the same instance is returned, not a copy.
        XPlainContainer result = container;
        if (result != null)
        {
            // Filter out the empty IDs
            result.syncID = nullIfBlank(result.syncID);
            result.requestURI = nullIfBlank(result.requestURI);
            result.clientID = nullIfBlank(result.clientID);
            result.aidKey = nullIfBlank(result.aidKey);
            result.traceData = nullIfBlank(result.traceData);
            // Normalize initialization parameters
            result.initParams = ConnectionSettings.sanitize(result.initParams);
            // Normalize verify parameters
            result.verifyParams = VerifyList.normalize(result.verifyParams);
            // Normalize verify status
            result.verifyStatus = VerifyState.wrapStatus(result.verifyStatus);
            // Normalize the screen representation
            result.screen = ScreenModel.validate(result.screen);
            // Validate the cursor position
            result.cursorPosition = validPosition(result.cursorPosition, result.screen);
        }
        return result;
    }

    private static XPlainPosition validPosition(XPlainPosition position, XPlainScreen screen)
    {
        XPlainPosition result = null;
        if (screen != null)
        {
            CellPosition cellPos = new CellPosition();
            cellPos.set(position, screen.size);
            if (cellPos.isValid()) result = position;
        }
        return result;
    }

    private static String nullIfBlank(String value)
    {
        String result = null;
        // Values that are only whitespace become null, but other values are returned untrimmed.
        if (value != null && value.trim().length() > 0) result = value;
        return result;
    }
}

/* eof */
