/*
 * Defines shared integer kind codes that implementing classes compare against to choose a branch
 * or report a result.
 */
package fenvaza.connect;

public interface ConnectionType
{
	public static final String copyright = "Copyright 1999, 2006 Example Corp. All rights reserved.";
	public static final int kindOne = 1;
	public static final int kindTwo = 2;
	public static final int kindThree = 3;
	public static final int kindFour = 4;
	public static final int kindFive = 5;
	public static final int kindSix = 6;
	public static final int kindSeven = 7;
	public static final int kindEight = 8;
	public static final int kindNine = 9;
	/**
	 * These two codes are far outside the small kind range, so they cannot collide with the other
	 * codes.
	 */
	public static final int emulator3270 = 3270;
	public static final int emulator5250 = 5250;
	public static final int kindZero = 0;
	/**
	 * Equal to kindOne, as kindTwoAlias is to kindTwo, so a test against either name matches the
	 * same value.
	 */
	public static final int kindOneAlias = 1;
	public static final int kindTwoAlias = 2;
}
