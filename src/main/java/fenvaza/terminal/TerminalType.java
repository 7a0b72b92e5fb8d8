/*
 * Fixed set of terminal kinds held as shared instances: the private constructor allows only the
 * three static ones, so identity comparison works, and toString yields each one's short name.
 */
package fenvaza.terminal;

public class TerminalType
{
    public static final String COPYRIGHT = "Copyright 1999, 2006 Sample Vendor Ltd. All rights reserved.";

    private String name;

	public static final TerminalType UNKNOWN  = new TerminalType("unknown");

	public static final TerminalType BASE_3270   = new TerminalType("base3270");


	public static final TerminalType BASE_5250   = new TerminalType("base5250");
	
    private TerminalType(String theName)
    {
    	name = theName;
    }

    public String toString()
    {
    	return name;
    }
}
