/*
 * Tracks the most recent key passed to process: flags for '#', 'c' and '%', and a value that holds
 * the key only for custom components, otherwise -1.
 */
package fenvaza.keys;

public class KeyState
{
	private int 	 value = -1;
	private boolean  sawHash = false;
	private boolean  sawLetterC = false;
	private boolean  sawPercent = false;

	public boolean isHash()
	{
		return sawHash;
	}
	
	public boolean isPercent() 
	{
		return sawPercent;
	}
	
	public boolean isLetterC()
	{
		return sawLetterC;
	}
	
	public int getValue()
	{
		return value;
	}

	/**
	 * For example, '#' then '%' leaves isHash and isPercent both true, because only '%' skips the
	 * reset.
	 */
	public void process(int theKey, boolean isCustomComponent)
	{
		// a '%' key leaves all flags as they were
		if (theKey != '%') {
			sawLetterC = false;
			sawHash = false;
			sawPercent = false;
		}
		switch (theKey) {
		case -1:
			value = -1;
			break;
		case '#':
			sawHash = true;
			value = -1;
			break;
		case '%':
			sawPercent = true;
			break;
		case 'c':
			sawLetterC = true;
			value = -1;
			break;
		default :	
			value = (isCustomComponent) ? theKey : -1;
			break;
		}
	}	
	
}
