package fenvaza.emulator;

/**
 * TextSearch provides search engine to search the specific character.
 *
 */

public class TextSearch {

    /**
     * The constant of separator (a).
     */
    public static final char SEPARATOR_A = (char) 14;

    /**
     * The constant of separator (b).
     */
    public static final char SEPARATOR_B = (char) 15;

    /**
     * The constant of search state in progress.
     */
    public static final int STATE_NONE = 0;

    /**
     * The constant of search state found in range.
     */
    public static final int STATE_FOUND = 1;

    /**
     * The constant of search state out of range.
     */
    public static final int STATE_STOP = 2;

    /**
     * The constant of search state is failure.
     */
    public static final int STATE_FAIL = 3;


    private boolean wrap = false;
    private int state = STATE_NONE;
    private int start = -1;
    private int end = -1;
    private int length = 0;
    private int index = -1;
    private char found = 0;


    /**
     * Creates an instance of object.
     */

    public TextSearch() {
    }


    /**
     * Creates an instance of object with the specific arguments.
     *
     * @param start the start index of search range.
     * @param end the end index of search range.
     * @param length the length of specific characters.
     * @param wrap the flag of searching range wrap.
     */

    public TextSearch(int start, int end, int length, boolean wrap) {
        this.wrap = wrap;
        this.start = start;
        this.end = end;
        this.length = length;
    }

    /**
     * Reset all settings, except SEPARATOR_A and SEPARATOR_B character.
     */

    public void reset() {
        this.wrap = false;
        this.state = TextSearch.STATE_NONE;
        this.start = -1;
        this.end = -1;
        this.length = 0;
        this.index = -1;
        this.found = 0;
    }

    /**
     * Sets the flag of searching range wrap.
     *
     * @param wrap the flag of searching range wrap.
     */

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    /**
     * Sets the start index of search range.
     *
     * @param index the start index of search range.
     */

    public void setStart(int index) {
        this.start = index;
    }

    /**
     * Sets the end index of search range.
     *
     * @param index the end index of search range.
     */

    public void setEnd(int index) {
        this.end = index;
    }

    /**
     * Sets the length of specific characters.
     *
     * @param length the length of specific characters.
     */

    public void setLength(int length) {
        this.length = length;
    }

    /**
     * Gets the current seach state.
     *
     * @return the current seach state.
     */

    public int getState() {
        return this.state;
    }

    /**
     * Gets the current search index.
     *
     * @return the current search index.
     */

    public int getIndex() {
        return this.index;
    }

    /**
     * Determines whether the search state is found.
     *
     * @return the search state is found.
     */

    public boolean isFound() {
        return this.state == STATE_FOUND ? true : false;
    }

    /**
     * Determines whether the current search state is stop.
     *
     * @return the search state is stop.
     */

    public boolean isStop() {
        return this.state == STATE_STOP ? true : false;
    }

    /**
     * Determines whether the current search state is failure.
     *
     * @return the search state is failure.
     */

    public boolean isFail() {
        return this.state == STATE_FAIL ? true : false;
    }

    /**
     * Determines whether the specific character is either SEPARATOR_A or SEPARATOR_B.
     *
     * @param ch the character to be validate.
     * @return the character is either SEPARATOR_A or SEPARATOR_B.
     */

    private boolean isSeparator(char ch) {
        return (ch == SEPARATOR_A || ch == SEPARATOR_B) ? true : false;
    }

    /**
     * Searches the specific characters with wrap range.
     *
     * @param ch the character to be searched.
     * @param chars the data buffer to be used search operation.
     * @return the index where the search stopped, or -1.
     */

    public int searchForward(char ch, char[] chars) {
        return search(ch, chars, false);
    }


    /**
     * Searches the specific characters with backward wrap range.
     *
     * @param ch the character to be searched.
     * @param chars the data buffer to be used search operation.
     * @return the index where the search stopped, or -1.
     */

    public int searchBackward(char ch, char[] chars) {
        return search(ch, chars, true);
    }

    /**
     * Searches the specific characters after current search index with wrap range.
     *
     * @param ch the character to be searched.
     * @param chars the data buffer to be used search operation.
     * @return the index where the search stopped, or -1.
     */

    public int searchAfter(char ch, char[] chars) {
        // Continues from the cell after the last result up to end; after a failed search index is
        // -1, so this restarts from 0.
        return scan(ch, chars, this.index + 1, this.end, false);
    }


    /**
     * Searches the specific characters before current search index with wrap range.
     *
     * @param ch the character to be searched.
     * @param chars the data buffer to be used search operation.
     * @return the index where the search stopped, or -1.
     */

    public int searchBefore(char ch, char[] chars) {
        // Searches backward from start up to the cell before the last result; an index of -1 or 0
        // gives a negative bound and STATE_STOP.
        return scan(ch, chars, this.start, this.index - 1, true);
    }


    /**
     * Searches the whole configured range [start, end]; the state and index of any earlier search
     * are overwritten.
     */
    private int search(char ch, char[] chars, boolean backward) {
        return scan(ch, chars, this.start, this.end, backward);
    }


    // Scans [first, last] for ch; meeting the other separator stops the scan.
    private int scan(char ch, char[] chars, int first, int last, boolean backwards) {
        int startIndex;
        int endIndex;
        
        // All result fields are cleared first, so a failed or stopped call never leaves a previous
        // hit visible through getIndex or isFound.
        this.index = -1;
        this.state = STATE_NONE;
        this.found = 0;

        // The separator that is not being searched for acts as a barrier: reaching it ends the
        // scan with STATE_STOP at its position.
        char special = (ch == SEPARATOR_A) ? SEPARATOR_B : SEPARATOR_A;
        // Only the two separator characters can be searched for; any other character, or a null
        // buffer, gives STATE_FAIL and -1.
        if (!isSeparator(ch) || chars == null) {
            this.state = STATE_FAIL;
            return this.index;
        }
        else if (first < 0 || last < 0 || this.length > chars.length || this.length <= 0) {
            this.state = STATE_STOP;
            return this.index;
        }

        // Bounds are reduced modulo length; the checks above exclude a length of zero.
        startIndex = first % this.length;
        endIndex = last % this.length;

        // Without wrap a range whose start lies after its end is empty and stops immediately.
        if (!this.wrap) {
            if (startIndex > endIndex) {
                this.state = STATE_STOP;
                return this.index;
            }
        }
        else {
            if (startIndex > endIndex) {
                // With wrap the end is moved one lap further, e.g. length 10, start 8, end 2 scans
                // 8, 9, 10, 11, 12, read as cells 8, 9, 0, 1, 2.
                endIndex += this.length;
            }
        }

        if (backwards) {
            for (int i = endIndex; i >= startIndex; i--) {
                // The loop counter may exceed length after wrapping, so every buffer access and
                // stored index is taken modulo length.
                char current = chars[i % this.length];
                if (current == ch) {
                    this.state = STATE_FOUND;
                    this.index = i % this.length;
                    break;
                }
                else if (current == special) {
                    this.state = STATE_STOP;
                    this.index = i % this.length;
                    break;
                }
            }
        }
        else {
            // A full pass with neither separator leaves state STATE_NONE and index -1.
            for (int i = startIndex; i <= endIndex; i++) {
                char current = chars[i % this.length];
                if (current == ch) {
                    this.state = STATE_FOUND;
                    this.index = i % this.length;
                    break;
                }
                else if (current == special) {
                    this.state = STATE_STOP;
                    this.index = i % this.length;
                    break;
                }
            }
        }

        // found remembers which separator matched and is set only on a real hit.
        if (this.state == STATE_FOUND) {
            this.found = ch;
        }

        return this.index;
    }

}
