package fenvaza.server.session;

import java.util.Arrays;

/**
 * A captured screen: its characters, field attribute positions and size.
 */
public interface ScreenBuffer {

	public char[] getChars();

	public short[] getAttributes();

	public int getColumns();

	public int getRows();

	/**
	 * Arrays.equals: two nulls are equal, and otherwise lengths and elements must match.
	 */
	public static boolean sameAttributes(short[] attrs1, short[] attrs2) {
		return Arrays.equals(attrs1, attrs2);
	}

	public static boolean sameChars(char[] chars1, char[] chars2) {
		return Arrays.equals(chars1, chars2);
	}
}
