package fenvaza.server.grid;

import Ivory.XPlainInitParams;

public class ConnectionSettings
{
  //
  // Static members
  //
  private static final String DEFAULT_MODEL = "T3270M2";
  private static final int DEFAULT_PORT = 23;
  private static final int DEFAULT_CODE_PAGE = 37;
  private static final int DEFAULT_TIMEOUT_MINS = 1;

  //
  // Members
  //
  private String host;
  private int port;
  private boolean secured;
  private String model;
  private int codePage;
  private int timeoutMins;
  private String luName;
  private boolean unbindClear;

  //
  // Constructors
  //
  /**Constructor */
  public ConnectionSettings()
  {
    resetDefaults();
  }
  
  //
  // Overrides
  //  
  /**
   * Return a new ConnectionSetttings instance that duplicates this one.
   */
  public ConnectionSettings copy()
  {
    ConnectionSettings dup = new ConnectionSettings();
    
    dup.host = this.host;
    dup.port = this.port;
    dup.secured = this.secured; 
    dup.model = this.model;
    dup.codePage = this.codePage;
    dup.timeoutMins = this.timeoutMins;
    dup.luName = this.luName;
    dup.unbindClear = this.unbindClear;
    
    return dup;
  }
  
  /**
   * Reset this instance to its initial state.
   */
  public void reset()
  {
    resetDefaults();
  }
  
  /**
   * Standard equality test.
   * @param obj the object to compare for equality
   * @return true if the objects are deemed equal
   */
  public boolean equals(Object obj)
  {
    boolean result = false;

    if(obj != null && obj instanceof ConnectionSettings)
    {
      ConnectionSettings that = (ConnectionSettings)obj;
      boolean bHostEqual = false;
      boolean bModelEqual = false;
      boolean bLuNameEqual = false;

      if(this.host != null && this.host.equals(that.host))
        bHostEqual = true;
      else if(this.host == null && that.host == null)
        bHostEqual = true;

      if(this.model != null && this.model.equals(that.model))
        bModelEqual = true;
      else if(this.model == null && that.model == null)
        bModelEqual = true;

      if(this.luName != null && this.luName.equals(that.luName))
        bLuNameEqual = true;
      else if(this.luName == null && that.luName == null)
        bLuNameEqual = true;

      result = bHostEqual && this.port == that.port &&
        this.secured == that.secured &&
        bModelEqual && this.codePage == that.codePage &&
        this.timeoutMins == that.timeoutMins &&
        bLuNameEqual && this.unbindClear == that.unbindClear;
    }    
    
    return result;
  }
  
  //
  // Customization
  //
  
  /** 
   * Get the host name or IP address.
   * @return the host name or IP address
   **/
  public String getHost() 
  {
    return this.host;
  }

  /** 
   * Set the host name or IP address.
   * @param host the host name or IP address to set.
   **/
  public void setHost(String host) 
  {
    this.host = host;
  }

  /** 
   * Get the port number (defaults to 23).
   * @return the port number
   */
  public int getPort() 
  {    
    int pn = DEFAULT_PORT;
    // Zero or negative ports read back as the default 23; the stored value is unchanged.
    if(this.port > 0)
      pn = this.port;
    
    return pn;
  }

  /** 
   * Set the port number.
   * @param port the port number to set.
   */
  public void setPort(int port) 
  {
    this.port = port;
  }

  /** 
   * Get the secured setting.
   * @return true if session is secured
   */
  public boolean isSecured() 
  {    
    return this.secured;
  }

  /** 
   * Set the secured setting.
   * @param secured Value to set for secured session setting.
   */
  public void setSecured(boolean secured) 
  {
    this.secured = secured;
  }

  /** 
   * Get the 3270 model (defaults to T3270M2).
   * @return the 3270 model
   */
  public String getModel() 
  {    
    String m = DEFAULT_MODEL;
    // A blank or null model reads back as the default, though the stored value stays as set.
    if(this.model != null && this.model.trim().length() > 0)
      m = this.model;
    
    return m;
  }

  /** 
   * Set the 3270 model.
   * @param model Value to set for 3270 model.
   * */
  public void setModel(String  model) 
  {
    this.model = model;
  }
  
  /**
   * Determine whether the set model is a 3270.
   */
  public boolean isModel3270()
  {
    boolean is3270 = false;
    String modelTemp = getModel();
    modelTemp = modelTemp.toLowerCase();
    if(modelTemp.startsWith("t3270") || modelTemp.startsWith("3270"))
      is3270 = true;
    
    return is3270;
  }
  
  /**
   * Determine the model number.
   */
  public int getModelNumber()
  {
    int m = -1;
    if(isModel3270())
    {
      String modelTemp = getModel();
      modelTemp = modelTemp.toLowerCase();

      int i = modelTemp.lastIndexOf('m');
      if(i == -1)
        i = modelTemp.lastIndexOf('-');

      if(i != -1 && modelTemp.length() > i+1)
      {
        // Only the single character after the last 'm' (or '-' when no 'm') is read. Example:
        // "T3270M2" gives 2; "3270-5E" gives 5; a non-digit falls back to 2.
        String modelNumber = modelTemp.substring(i+1, i+2);
        try
        {
          m = Integer.parseInt(modelNumber);
        }
        catch(NumberFormatException nfe)
        {
          m = -1;
          // continue and set to default below
        }
      }
      
      // A 3270 model always yields a number; -1 means not a 3270 model.
      if(m == -1)
        m = 2; // default to 2 if not set
    }

    return m;
  }
  
  /**
   * Determine whether the set model is an alternate.
   */
  public boolean isAlternateModel()
  {
    boolean alternateModel = false;
    
    int m = getModelNumber();
    if(m != -1)
    {
      String modelTemp = getModel();
      modelTemp = modelTemp.toLowerCase();
      // Alternate models end in the model number followed by 'e'. Example: "T3270M2E" is
      // alternate, "T3270M2" is not.
      StringBuffer alt = new StringBuffer();
      alt.append(m);
      alt.append("e");
      if(modelTemp.endsWith(alt.toString()))
        alternateModel = true;
    }
    
    return alternateModel;
  }
  
  /** 
   * Get the code page (defaults to 37).
   * @return the integer code page
   */
  public int getCodePage() 
  {
    int cp = DEFAULT_CODE_PAGE;
    if(this.codePage > 0)
      cp = this.codePage;
    
    return cp;
  }

  /** 
   * Set the code page.
   * @param codePage Value to set for code page.
   */
  public void setCodePage(int codePage) 
  {
    this.codePage = codePage;
  }

  /** 
   * Get the timeout in minutes (defaults to 1).
   * @return the timeout in minutes
   */
  public int getTimeoutMins() 
  {
    int tm = DEFAULT_TIMEOUT_MINS;
    // Zero is kept as a valid timeout; only negative values fall back to the default of one
    // minute.
    if(this.timeoutMins >= 0)
      tm = this.timeoutMins;
    
    return tm;
  }

  /** 
   * Set the timeout in minutes.
   * @param timeoutMins the timeout in minutes
   */
  public void setTimeoutMins(int timeoutMins) 
  {
    this.timeoutMins = timeoutMins;
  }

  /** 
   * Get the LU name.
   * @return the LU name
   */
  public String getLuName() 
  {   
    return this.luName;
  }

  /** 
   * Set the LU name.
   * @param luName Value to set for LU name.
   */
  public void setLuName(String luName) 
  {
    this.luName = luName;
  }
  
  /** 
   * Get the unbind clear value.
   * @return true if should unbind on clear
   */  
  public boolean isUnbindClear() 
  {
    return this.unbindClear;
  }

  /** 
   * Set the unbind clear value.
   * @param unbindClear the value to set
   */
  public void setUnbindClear(boolean unbindClear) 
  {
    this.unbindClear = unbindClear;
  }
  
  /**
   * Convert to the XPlain init params format.
   * @return the XPlain init params instance
   */
  public XPlainInitParams toInitParams()
  {
    // Values go through the getters, so the defaults for port, model, code page and timeout are
    // what get sent.
    XPlainInitParams ip = new XPlainInitParams();    
    // NOTE: shallow copies
    ip.host = this.getHost();
    ip.port = this.getPort();
    ip.secured = this.isSecured();
    ip.model = this.getModel();
    ip.codePage = this.getCodePage();
    ip.timeoutMins = this.getTimeoutMins();
    ip.luName = this.getLuName();
    ip.unbindClear = this.isUnbindClear();    
    ip.instanceValid = true;
    
    return ip;
  }
  
  /**
   * Load the values from an XPlain init params instance.
   * @param ip XPlain init params
   */
  public void loadInitParams(XPlainInitParams ip)
  {
    if(ip != null)
    {
      // NOTE: shallow copies
      this.host = ip.host;
      // A non-positive port is replaced here, but code page and timeout are stored raw and are
      // defaulted only by their getters.
      this.port = ip.port > 0 ? ip.port : DEFAULT_PORT;
      this.secured = ip.secured;
      // Only a null model is replaced; a blank one is kept and is defaulted by getModel on read.
      this.model = ip.model != null ? ip.model : DEFAULT_MODEL;      
      this.codePage = ip.codePage;
      this.timeoutMins = ip.timeoutMins;
      this.luName = ip.luName;
      this.unbindClear = ip.unbindClear;
    }
    else
      this.resetDefaults();
  }
  
  //
  // Internal methods
  //
  
  private void resetDefaults()
  {
    this.host = null;
    this.port = DEFAULT_PORT;
    this.secured = false;
    this.model = DEFAULT_MODEL;
    this.codePage = DEFAULT_CODE_PAGE;
    this.timeoutMins = DEFAULT_TIMEOUT_MINS;
    this.luName = null;
    this.unbindClear = false;
  }
  
  /**
   * Changes and returns the given instance itself; invalid or null input gives null.
   */
  public static XPlainInitParams sanitize(XPlainInitParams ip)
  {
    XPlainInitParams newIp = null;
    if(ip != null && ip.instanceValid)
    {
      newIp = ip;
      newIp.host = trimToNull(newIp.host);
      newIp.model = trimToNull(newIp.model);
      newIp.luName = trimToNull(newIp.luName);
    }
    
    return newIp;
  }
  
  private static String trimToNull(String value)
  {
    String trimmedValue = null;
    
    // Blank strings become null, but a non-blank value is returned untrimmed.
    if(value != null && value.trim().length() > 0)
    {
      trimmedValue = value;
    }
    
    return trimmedValue;
  }
}
