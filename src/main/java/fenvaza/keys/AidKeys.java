/*
 * Defines the attention keys as int constants 0 to 37, with parallel tables indexed by those
 * constants: display labels, lower-case codes, an enabled flag and a label-visible flag. As
 * interface fields they are all implicitly public, static and final, but the two boolean arrays
 * keep writable elements, so a change to one entry is seen by all code that reads it. A few labels
 * and codes, such as none, unknown and non-stop, have constants but no table slot.
 */
package fenvaza.keys;

/**
 * AID keys are Attention Identifier keys.
 */
public interface AidKeys
{
	/**
	 * Each value doubles as a table index, so the numbering must stay dense from 0; inserting a
	 * key means shifting every later constant and the matching entry in all four tables together.
	 */
	public static final int KEY_ENTER   = 0;
	public static final int KEY_PF1     = 1;
	public static final int KEY_PF2     = 2;
	public static final int KEY_PF3     = 3;
	public static final int KEY_PF4     = 4;
	public static final int KEY_PF5     = 5;
	public static final int KEY_PF6     = 6;
	public static final int KEY_PF7     = 7;
	public static final int KEY_PF8     = 8;
	public static final int KEY_PF9     = 9;
	public static final int KEY_PF10    = 10;
	public static final int KEY_PF11    = 11;
	public static final int KEY_PF12    = 12;
	public static final int KEY_PF13    = 13;
	public static final int KEY_PF14    = 14;
	public static final int KEY_PF15    = 15;
	public static final int KEY_PF16    = 16;
	public static final int KEY_PF17    = 17;
	public static final int KEY_PF18    = 18;
	public static final int KEY_PF19    = 19;
	public static final int KEY_PF20    = 20;
	public static final int KEY_PF21    = 21;
	public static final int KEY_PF22    = 22;
	public static final int KEY_PF23    = 23;
	public static final int KEY_PF24    = 24;
	/**
	 * The three PA keys follow directly after PF24, at 25 to 27, so KEY_LABELS[KEY_PA1] is "PA1".
	 */
	public static final int KEY_PA1     = 25;
	public static final int KEY_PA2     = 26;
	public static final int KEY_PA3     = 27;
	public static final int KEY_CLEAR   = 28;
	/**
	 * Numbering continues unbroken after Clear; Page Up, Page Down, Help and Host Print (29 to 32)
	 * start out disabled in AID_KEY_ENABLED.
	 */
	public static final int KEY_PAGE_UP = 29;
	public static final int KEY_PAGE_DOWN = 30;
	public static final int KEY_HELP 		= 31;
	public static final int KEY_HOST_PRINT 	= 32;
	public static final int KEY_ATTN 		= 33;
	public static final int KEY_SYS_REQ 	= 34;
	/**
	 * Refresh and Disconnect (35, 36) are both enabled and visible by default.
	 */
	public static final int KEY_REFRESH 	= 35;
	public static final int KEY_DISCONNECT 	= 36;
	/**
	 * 37 is the highest table index, so each table needs 38 entries, which every table here has.
	 */
	public static final int KEY_PLUGIN_REFRESH = 37;

	/**
	 * 0x63 is the same int as the char 'c', the value KeyState.process tests for; it lies outside
	 * 0 to 37, so it has no label, code or flag entry.
	 */
	public static final int KEY_C = 0x63;
	/**
	 * 0xF00F (61455) is far above the table range; indexing any of the tables with it would throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final int KEY_CUSTOM = 0xF00F;
	
	/**
	 * -1 marks the absence of a key, the same value KeyState uses for an empty value; like
	 * KEY_CUSTOM it is not a valid table index.
	 */
	public static final int NO_KEY = -1;
	
	/**
	 * Human-readable names; only those gathered into KEY_LABELS map to a key number, by position.
	 */
	public static final String LABEL_ENTER 		   = "Enter";
	public static final String LABEL_PF1  		   = "PF1";
	public static final String LABEL_PF2  		   = "PF2";
	public static final String LABEL_PF3  		   = "PF3";
	public static final String LABEL_PF4  		   = "PF4";
	public static final String LABEL_PF5  		   = "PF5";
	public static final String LABEL_PF6  		   = "PF6";
	public static final String LABEL_PF7  		   = "PF7";
	public static final String LABEL_PF8  		   = "PF8";
	public static final String LABEL_PF9  		   = "PF9";
	public static final String LABEL_PF10 		   = "PF10";
	public static final String LABEL_PF11 		   = "PF11";
	public static final String LABEL_PF12 		   = "PF12";
	public static final String LABEL_PF13 		   = "PF13";
	public static final String LABEL_PF14 		   = "PF14";
	public static final String LABEL_PF15 		   = "PF15";
	public static final String LABEL_PF16 		   = "PF16";
	public static final String LABEL_PF17 		   = "PF17";
	public static final String LABEL_PF18 		   = "PF18";
	public static final String LABEL_PF19 		   = "PF19";
	public static final String LABEL_PF20 		   = "PF20";
	public static final String LABEL_PF21 		   = "PF21";
	public static final String LABEL_PF22 		   = "PF22";
	public static final String LABEL_PF23 		   = "PF23";
	public static final String LABEL_PF24 		   = "PF24";
	public static final String LABEL_PA1  		   = "PA1";
	public static final String LABEL_PA2  		   = "PA2";
	public static final String LABEL_PA3  		   = "PA3";
	public static final String LABEL_CLEAR 		   = "Clear";
	public static final String LABEL_PAGE_UP 	   = "Page Up";
	public static final String LABEL_PAGE_DOWN 	   = "Page Down";
	public static final String LABEL_HELP 		   = "Help";
	public static final String LABEL_HOST_PRINT   = "Host Print";
	/**
	 * Non-Stop has a label and a code but no key constant or table slot, so it sits between Host
	 * Print and Attn here without shifting any index.
	 */
	public static final String LABEL_NON_STOP     = "Non-Stop";
	public static final String LABEL_ATTN 		   = "Attn";
	public static final String LABEL_SYS_REQ 	   = "SysReq";
	public static final String LABEL_REFRESH 	   = "Refresh";
	public static final String LABEL_DISCONNECT   = "Disconnect";
	public static final String LABEL_PLUGIN_REFRESH = "Plugin Refresh";
	/**
	 * None and Unknown are likewise kept out of KEY_LABELS, so no key number maps to them.
	 */
	public static final String LABEL_NONE          = "None";
	public static final String LABEL_UNKNOWN       = "Unknown";
    
	/**
	 * Order must match the key constants: KEY_LABELS[KEY_CLEAR], index 28, gives "Clear", and
	 * KEY_LABELS[KEY_PLUGIN_REFRESH], index 37, gives "Plugin Refresh".
	 */
	public static final String KEY_LABELS[] = {
		LABEL_ENTER,
		LABEL_PF1,
		LABEL_PF2,
		LABEL_PF3,
		LABEL_PF4,
		LABEL_PF5,
		LABEL_PF6,
		LABEL_PF7,
		LABEL_PF8,
		LABEL_PF9,
		LABEL_PF10,
		LABEL_PF11,
		LABEL_PF12,
		LABEL_PF13,
		LABEL_PF14,
		LABEL_PF15,
		LABEL_PF16,
		LABEL_PF17,
		LABEL_PF18,
		LABEL_PF19,
		LABEL_PF20,
		LABEL_PF21,
		LABEL_PF22,
		LABEL_PF23,
		LABEL_PF24,
		LABEL_PA1,
		LABEL_PA2,
		LABEL_PA3,
		LABEL_CLEAR,
		LABEL_PAGE_UP,
		LABEL_PAGE_DOWN,
		LABEL_HELP,
		LABEL_HOST_PRINT,
		LABEL_ATTN,
		LABEL_SYS_REQ,
		LABEL_REFRESH,
		LABEL_DISCONNECT,
	    LABEL_PLUGIN_REFRESH
	};

	/*
	 * Whether each key of KEY_LABELS is enabled, by index.
	 */
	public boolean AID_KEY_ENABLED[] = {
		/*KEY_ENTER      */ true,
		/*KEY_PF1        */ true,
		/*KEY_PF2        */ true,
		/*KEY_PF3        */ true,
		/*KEY_PF4        */ true,
		/*KEY_PF5        */ true,
		/*KEY_PF6        */ true,
		/*KEY_PF7        */ true,
		/*KEY_PF8        */ true,
		/*KEY_PF9        */ true,
		/*KEY_PF10       */ true,
		/*KEY_PF11       */ true,
		/*KEY_PF12       */ true,
		/*KEY_PF13       */ true,
		/*KEY_PF14       */ true,
		/*KEY_PF15       */ true,
		/*KEY_PF16       */ true,
		/*KEY_PF17       */ true,
		/*KEY_PF18       */ true,
		/*KEY_PF19       */ true,
		/*KEY_PF20       */ true,
		/*KEY_PF21       */ true,
		/*KEY_PF22       */ true,
		/*KEY_PF23       */ true,
		/*KEY_PF24       */ true,
		/*KEY_PA1        */ true,
		/*KEY_PA2        */ true,
		/*KEY_PA3        */ true,
		/*KEY_CLEAR      */ true,
		/*KEY_PAGE_UP    */ false,
		/*KEY_PAGE_DOWN  */ false,
		/*KEY_HELP       */ false,
		/*KEY_HOST_PRINT */ false,
		/*KEY_ATTENTION  */ true,
		/*KEY_SYS_REQ    */ false,
		/*KEY_REFRESH    */ true,
		/*KEY_DISCONNECT */ true,
		/*KEY_PLUGIN_REFRESH */ false
	};
	
    /**
     * Paired entry by entry with AID_KEY_ENABLED, yet the two flags differ for some keys: Page Up
     * (29) is visible but not enabled, Attn (33) is enabled but not visible, and SysReq and Plugin
     * Refresh are neither. Though written without modifiers, this array is still public, static
     * and final as an interface member, with writable elements.
     */
    boolean AID_LABEL_VISIBLE[] = {
    	/*KEY_ENTER           */  true,
    	/*KEY_PF1             */  true,
    	/*KEY_PF2             */  true,
    	/*KEY_PF3             */  true,
    	/*KEY_PF4             */  true,
    	/*KEY_PF5             */  true,
    	/*KEY_PF6             */  true,
    	/*KEY_PF7             */  true,
    	/*KEY_PF8             */  true,
    	/*KEY_PF9             */  true,
    	/*KEY_PF10            */  true,
    	/*KEY_PF11            */  true,
    	/*KEY_PF12            */  true,
    	/*KEY_PF13            */  true,
    	/*KEY_PF14            */  true,
    	/*KEY_PF15            */  true,
    	/*KEY_PF16            */  true,
    	/*KEY_PF17            */  true,
    	/*KEY_PF18            */  true,
    	/*KEY_PF19            */  true,
    	/*KEY_PF20            */  true,
    	/*KEY_PF21            */  true,
    	/*KEY_PF22            */  true,
    	/*KEY_PF23            */  true,
    	/*KEY_PF24            */  true,
    	/*KEY_PA1             */  true,
    	/*KEY_PA2             */  true,
    	/*KEY_PA3             */  true,
    	/*KEY_CLEAR           */  true,
    	/*KEY_PAGE_UP         */ 	true,
    	/*KEY_PAGE_DOWN       */ 	true,
    	/*KEY_HELP            */ 	true,
    	/*KEY_HOST_PRINT      */ 	true,
    	/*KEY_ATTENTION       */ 	false,
    	/*KEY_SYS_REQ         */ 	false,
    	/*KEY_REFRESH         */ 	true,
    	/*KEY_DISCONNECT      */ 	true,
    	/*KEY_PLUGIN_REFRESH  */ 	false
    };
 
	/**
	 * Codes are the labels lower-cased with spaces and hyphens dropped, for example "Page Up"
	 * becomes "pageup", "SysReq" becomes "sysreq" and "Non-Stop" becomes "nonstop".
	 */
	public static final String CODE_ENTER   		 = "enter";
	public static final String CODE_PF1     		 = "pf1";
	public static final String CODE_PF2     		 = "pf2";
	public static final String CODE_PF3     		 = "pf3";
	public static final String CODE_PF4     		 = "pf4";
	public static final String CODE_PF5     		 = "pf5";
	public static final String CODE_PF6     		 = "pf6";
	public static final String CODE_PF7     		 = "pf7";
	public static final String CODE_PF8     		 = "pf8";;
	public static final String CODE_PF9     		 = "pf9";
	public static final String CODE_PF10    		 = "pf10";
	public static final String CODE_PF11    		 = "pf11";
	public static final String CODE_PF12    		 = "pf12";
	public static final String CODE_PF13    		 = "pf13";
	public static final String CODE_PF14    		 = "pf14";
	public static final String CODE_PF15    		 = "pf15";
	public static final String CODE_PF16    		 = "pf16";
	public static final String CODE_PF17    		 = "pf17";
	public static final String CODE_PF18    		 = "pf18";
	public static final String CODE_PF19    		 = "pf19";
	public static final String CODE_PF20    		 = "pf20";
	public static final String CODE_PF21    		 = "pf21";
	public static final String CODE_PF22    		 = "pf22";
	public static final String CODE_PF23    		 = "pf23";
	public static final String CODE_PF24    		 = "pf24";
	public static final String CODE_PA1     		 = "pa1";
	public static final String CODE_PA2     		 = "pa2";
	public static final String CODE_PA3     		 = "pa3";
	public static final String CODE_CLEAR   		 = "clear";
	public static final String CODE_PAGE_UP 		 = "pageup";
	public static final String CODE_PAGE_DOWN    = "pagedown"; 
	public static final String CODE_HELP 	    	 = "help";
	public static final String CODE_HOST_PRINT 	 = "hostprint";
	public static final String CODE_NON_STOP      = "nonstop";
	public static final String CODE_ATTN 		    = "attn";
	public static final String CODE_SYS_REQ 	    = "sysreq";
	public static final String CODE_REFRESH 	    = "refresh";
	public static final String CODE_DISCONNECT 	 = "disconnect";
	public static final String CODE_PLUGIN_REFRESH = "pluginrefresh";
	/**
	 * As with the labels, none and unknown have no slot in KEY_CODES, so a search of KEY_CODES for
	 * either finds no index.
	 */
	public static final String CODE_NONE      	 = "none";
	public static final String CODE_UNKNOWN		 = "unknown";
	
	/**
	 * Key codes, in the same order as KEY_LABELS.
	 */
	public static final String KEY_CODES[] = {
		CODE_ENTER,
		CODE_PF1,
		CODE_PF2,
		CODE_PF3,
		CODE_PF4,
		CODE_PF5,
		CODE_PF6,
		CODE_PF7,
		CODE_PF8,
		CODE_PF9,
		CODE_PF10,
		CODE_PF11,
		CODE_PF12,
		CODE_PF13,
		CODE_PF14,
		CODE_PF15,
		CODE_PF16,
		CODE_PF17,
		CODE_PF18,
		CODE_PF19,
		CODE_PF20,
		CODE_PF21,
		CODE_PF22,
		CODE_PF23,
		CODE_PF24,
		CODE_PA1,
		CODE_PA2,
		CODE_PA3,
		CODE_CLEAR,
		CODE_PAGE_UP,
		CODE_PAGE_DOWN,
		CODE_HELP,
		CODE_HOST_PRINT,
		CODE_ATTN,
		CODE_SYS_REQ,
		CODE_REFRESH,
		CODE_DISCONNECT,
	    CODE_PLUGIN_REFRESH
	};
}
