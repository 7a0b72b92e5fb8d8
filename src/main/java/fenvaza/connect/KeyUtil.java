/*
 * Holds static string and number tables plus small parsing and formatting helpers that
 * key-handling subclasses can use. The blank tests are static, while the numeric helpers are
 * instance methods that report bad input by returning -1 instead of throwing.
 */
package fenvaza.connect;

public class KeyUtil
{
	public static final String copyright = "Copyright 1999, 2006 Example Corp. All rights reserved.";

	protected static final String keyAlphabet = "WA3FX58M9NVRDPJQKU4TLB6EHC7GY2IZ0O1S";
	protected static final String upperAlphanumeric = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	
	protected static final String prefixCode = "IRIZ9ZIR9";
	protected static final String suffixCode = "A3VR4EY8JQ60O25";
	
	protected static final int kindOne   = 1;
	protected static final int kindTwo   = 2;
	protected static final int kindThree = 3;
	protected static final int kindFour  = 4;
	protected static final int kindFive  = 5;
	protected static final int kindFiveAlias = 5;
	
	protected static final int codeA = 43;
	protected static final int codeB = 44;
	protected static final int codeC = 45;
	protected static final int codeD = 46;
	protected static final int codeE = 47;
	protected static final int codeF = 48;
	protected static final int codeG = 49;
	protected static final int codeH = 50;
	protected static final int codeI = 54;
	protected static final int codeJ = 8;
	
	protected static final short[] permutationOne =   {0, 18, 10, 20, 1, 24, 30, 32, 7, 19, 37, 23, 15, 9, 11, 41, 4, 14, 13, 17, 5, 36, 22, 38, 28, 8, 39, 6, 3, 21, 16, 29, 34, 42, 27, 2, 33, 26, 31, 25, 40, 35, 12};
	protected static final short[] permutationTwo =   {27, 8, 14, 36, 3, 42, 19, 29, 34, 16, 6, 35, 37, 30, 11, 21, 41, 40, 5, 20, 0, 31, 17, 12, 1, 26, 24, 28, 25, 7, 22, 10, 9, 39, 38, 33, 2, 32, 15, 13, 4, 18, 23};
	protected static final short[] permutationThree = {3, 8, 25, 20, 33, 42, 2, 24, 26, 13, 30, 1, 39, 37, 4, 16, 21, 27, 0, 22, 5, 28, 35, 23, 40, 41, 9, 18, 10, 38, 19, 17, 12, 6, 36, 11, 7, 34, 31, 14, 32, 29, 15};
	protected static final short[] permutationFour =  {41, 6, 26, 27, 23, 13, 12, 4, 9, 28, 33, 42, 32, 14, 21, 1, 0, 11, 34, 22, 20, 29, 17, 7, 24, 39, 8, 25, 5, 35, 2, 40, 19, 37, 3, 10, 16, 38, 15, 30, 31, 18, 36};
	
	/**
	 * Groups the four tables so that one can be chosen by an index from 0 to 3.
	 */
	protected static final short[][] permutationTables = new short[][]
	{
		permutationOne,
		permutationTwo,
		permutationThree,
		permutationFour
	};

	public static boolean isBlank(String line)
	{
		// Only spaces count as blank, so a string of tabs is not blank.
		return line == null || line.length() == 0 || allCharsEqual(line, ' ');
	}
	
	/**
	 * An empty string returns true because the loop ends at once with i equal to length 0. The
	 * loop stops at the first character that differs.
	 */
	public static boolean allCharsEqual(String line, char ch)
	{
		int i, length = line.length();
		
		for(i = 0; i < length && ch == line.charAt(i); i++)
		{
		}
		
		return i == length;
	}


	protected int digitValue(char number)
	{
		// Returns -1 for characters with no numeric value, and letters map past 9, for example 'A'
		// gives 10.
		return Character.getNumericValue(number);
	}

	protected int parseDecimalChars(char[] number)
	{
		return parseDecimal(new String(number));
	}

	protected int parseDecimal(String number)
	{
		// -1 stands for "unparseable", so a genuine input of "-1" cannot be told apart from bad
		// input.
		int decimal = -1;
		
		try
		{
			decimal = Integer.parseInt(number);
		} catch(NumberFormatException err)
		{
		}

		return decimal;
	}

	protected int parseHex(String number)
	{
		int decimal = -1;
		
		try
		{
			decimal = Integer.parseInt(number, 16);
		} catch(NumberFormatException err)
		{
		}

		return decimal;
	}

	/**
	 * Formats the number in hex or decimal and left-pads it with '0' up to length, where a length
	 * of -1 turns padding off. Longer results are never cut, so toPaddedString(255, 4, true) gives
	 * "00ff" and toPaddedString(70000, 4, true) gives "11170".
	 */
	protected String toPaddedString(int number, int length, boolean isHex)
	{
		String numberString;
		
		// Negative numbers come out as eight hex digits in two's complement, for example -1 gives
		// "ffffffff".
		if(isHex)
			numberString = Integer.toHexString(number);
		else
			numberString = Integer.toString(number);
		
		if(length != -1)
			for(int symbolCount = numberString.length(); symbolCount < length; symbolCount = numberString.length())
				numberString = '0' + numberString;
		
		return numberString;
	}
}
