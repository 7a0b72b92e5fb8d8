package fenvaza.emulator;

/**
 * Character predicate for validating Thai text on a 3270 screen.
 *
 */

public class ThaiCharFilter implements CharPredicate {

    /**
     * Creates a new <code>ThaiCharFilter</code> instance.
     */

    public ThaiCharFilter() {
    }


    /****************************************************************************
     * Controls whether special characters are allowed at the specified position.
     * 
     * @param screen The Screen3270 instance which needs to check the special character is allowed or not.
     * @param pos The position to add the special character.
     * @param ch The character to be checked.
     * @return true if the character can add successfully. Otherwise return false.
     ****************************************************************************/

    public boolean allowSpecial(Screen3270 screen, int pos, char ch) {
        if (screen == null) {
            return false;
        }

        // Characters above U+00FF are accepted only if they are Thai.
        if (ch > '\u00FF' && !isThai(ch)) {
            return false;
        }

        // A blank-type character may not be placed in the first column of a row.
        if ((pos % screen.getColumns()) == 0 && CharTypes.isBlank(ch)) {
            return false;
        }

        EmuField field = screen.getFieldList().fieldAt((short)pos);
        if (field != null) {
            if (field.getIndex() == pos) {
                return false;
            }
        }

        char[] chars = screen.getCharacters();
        // A negative position becomes -1 and is rejected by the range check.
        int posIdx = wrapIndex(pos, chars.length);
        if (!isInRange(posIdx, chars.length)) {
            return false;
        }
        int prevIdx = prevIndex(posIdx, chars.length);
        int nextIdx = nextIndex(posIdx, chars.length);

        //First test the new character against the character before:

        if (CharTypes.allowedAt(screen, prevIdx, ch)) {
            //Then test it against the one which occupies the next position:
            char cur = ch;
            char next = chars[nextIdx];

            EmuField fldLook = screen.getFieldList().fieldAt((short)nextIdx);
            if (fldLook != null && fldLook.getIndex() == nextIdx) {
                // A field attribute cell in the next position is compared as a space, as it holds
                // no character.
                next = ' '; //isn't actually a character
            }

            // The new character must fit both its predecessor and the character that follows it.
            return CharTypes.matches(cur, next);
        }

        return false;
    }


    /****************************************************************************
     * Controls whether a character is allowed at the specified position.
     * 
     * @param screen The Screen3270 instance which needs to check the character is allow or not.
     * @param pos The position to add the character.
     * @param ch The character to be checked.
     * @return true if the character can only be typed successfully. Otherwise return false.
     ****************************************************************************/

    public boolean allowChar(Screen3270 screen, int pos, char ch) {
        if (screen == null) {
            return false;
        }

        if (ch > '\u00FF' && !isThai(ch)) {
            return false;
        }

        if ((pos % screen.getColumns()) == 0 && CharTypes.isBlank(ch)) {
            return false;
        }

        EmuField field = screen.getFieldList().fieldAt((short)pos);
        if (field != null) {
            if (field.getIndex() == pos) {
                return false;
            }
        }

        char[] chars = screen.getCharacters();
        int posIdx = wrapIndex(pos, chars.length);
        if (!isInRange(posIdx, chars.length)) {
            return false;
        }

        int prevIdx = prevIndex(posIdx, chars.length);

        //First test the new character against the character before:

        if (CharTypes.allowedAt(screen, prevIdx, ch)) {
            //Then test it against the one which occupies the current position:
            return CharTypes.matches(ch, chars[posIdx]);
        }

        return false;
    }


    /****************************************************************************
     * Checks whether the character following the specified position is allowed
     * after the character preceding it.
     * 
     * @param screen The Screen3270 instance which needs to check which characters is on the screen now.
     * @param pos The position to be checked.
     * @return true if the following character is allowed. Otherwise return false.
     ****************************************************************************/

    public boolean isValidAt(Screen3270 screen, int pos) {
        if (screen == null) {
            return false;
        }

        char[] chars = screen.getCharacters();
        int posIdx = wrapIndex(pos, chars.length);
        if (!isInRange(posIdx, chars.length)) {
            return false;
        }

        int prevIdx = prevIndex(posIdx, chars.length);
        int nextIdx = nextIndex(posIdx, chars.length);
        char next = chars[nextIdx];
        EmuField fldLook = screen.getFieldList().fieldAt((short)nextIdx);
        if (fldLook != null && fldLook.getIndex() == nextIdx) {
            next = ' '; //isn't actually a character
        }

        // Checks that the character after pos may follow the character before it, as if the cell
        // at pos were removed.
        return CharTypes.allowedAt(screen, prevIdx, next);
    }


    /*****************************************************************************
     * Checks whether the specified character is a Thai character.
     * 
     * @param ch The character to be checked.
     * @return true if the character is in the Thai range. Otherwise return false.
     ****************************************************************************/

    public static boolean isThai(char ch) {
        boolean val = false;

        // Accepts U+0E01 to U+0E3A and U+0E3F to U+0E5B; the gap between them is rejected.
        if (((ch >= '\u0E01') && (ch <= '\u0E3A')) ||
            ((ch >= '\u0E3F') && (ch <= '\u0E5B'))) {
            val = true;
        }

        return val;
    }


    private int prevIndex(int idx, int count) {
        // Index 0 wraps to the last cell; negative input gives 0.
        return (idx == 0) ? count - 1 : (idx > 0) ? (idx % count) - 1 : 0;
    }


    private int nextIndex(int idx, int count) {
        // The last cell wraps to 0.
        return (idx + 1) % count;
    }


    private boolean isInRange(int idx, int count) {
        return (idx < 0 || idx >= count) ? false : true;
    }


    private int wrapIndex(int idx, int count) {
        if (idx < 0) {
            return -1;
        }

        return idx % count;
    }
}
