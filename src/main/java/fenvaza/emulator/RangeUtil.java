package fenvaza.emulator;

/**
 * Helper methods for locating protected/open ranges on a screen buffer.
 */
public class RangeUtil {
    /**
     * Returns the delimited range containing a position, or null.
     */
    static int[] rangeOf(
        Screen3270 screen,
        int firstPos) {
        int[] range = null;

        if (screen == null) // out of range
            return range;

        EmuField field = screen.getField((short) firstPos);

        range = rangeFor(screen, field, firstPos);

        return range;
    }

    /**
     * Returns the delimited range containing a position within the given field, or null.
     */
    static int[] rangeFor(
        Screen3270 screen,
        EmuField field,
        int firstPos) {
        int[] range = null;

        if (screen == null) // out of range
            return range;

        short size = screen.getDisplaySize();

        //account for fields according to range type
        if ((field != null) && !field.isSentinel()) {

            if (field.getIndex() != firstPos) { // field within range
                range = spanOf(screen, field);

                if (range != null) {
                    if (isOpenAtCell(screen, field)) { // if open delim here,return span
                        ;
                    } else { // attempt to find within span

                        range = findPair(screen.getCharacters(), size, firstPos, range[0],
                                range[1], true);
                    }
                }
            }
        } else { //null field means there are no fields:find with buffer only

            range = spanOf(screen, field);
            range = findPair(screen.getCharacters(), size, firstPos, range[0], range[1],
                    false);
        }

        if (range != null) { // adjust to screen
            range[0] %= size;
            range[1] %= size;
        }

        return range;
    }

    private static int[] findPair(char[] buf, int screenSize, int firstPos,
        int rangeStart, int rangeEnd, boolean wrap) {
        int[] rspan = null;
        int openIdx = -1;
        int closeIdx = -1;

        if (buf == null)
            return rspan;

        if (buf.length < screenSize)
            return rspan;

        TextSearch srch = new TextSearch(rangeStart, firstPos, screenSize, wrap);

        srch.searchBackward('\u000e', buf); //search for open delimiter

        if (srch.isFound()) { //have open: search for close
            openIdx = srch.getIndex();

            srch = new TextSearch(firstPos, rangeEnd, screenSize, wrap);

            srch.searchForward('\u000f', buf); //search for close delimiter

            if (srch.isFound()) { //found range

                closeIdx = srch.getIndex();
            }
        }

        if ((openIdx != -1) && (closeIdx != -1)) {
            rspan = new int[2];
            rspan[0] = (short) openIdx;
            rspan[1] = (short) closeIdx;
        }

        return rspan;
    }

    /**
     * Returns the cells between a field and the previous field, or the whole
     * screen when there is no field.
     */
    static int[] spanOf(
        Screen3270 screen,
        EmuField startField) {
        int[] range = null;
        short span = 0;
        short startLoc = 0;
        short endLoc = 0;

        if (screen == null) // out of range
            return range;

        short size = screen.getDisplaySize();

        //account for fields according to range type
        if ((startField != null) && !startField.isSentinel()) {
            startLoc = startField.getIndex();

            if (startField.getPrevious().isSentinel()) // skip sentinel if any
                endLoc = startField.getPrevious().getPrevious().getIndex();
            else // previous real field
                endLoc = startField.getPrevious().getIndex();

            if (startLoc == endLoc) { // last field, wraps

                span = (short) (size - 1);
            } else if (endLoc > startLoc) {
                span = (short) (endLoc - startLoc - 1);
            } else if (endLoc < startLoc) { // through end of screen

                span = (short) (endLoc + size - startLoc - 1);
            }

            if (span > 0) { // set start and end of range
                range = new int[2];
                range[0] = (startLoc + 1) % size;
                range[1] = (startLoc + span) % size;
            }
        } else { // no fields: include all
            range = new int[2];
            range[0] = 0;
            range[1] = size - 1;
        }

        return range;
    }

    static boolean spanContains(
        Screen3270 screen,
        EmuField startField,
        int pos) {
        boolean isContained = false;
        int[] rangeSpan = null;

        if (screen == null) // out of range
            return isContained;

        rangeSpan = spanOf(screen, startField);

        if (rangeSpan != null) {

            if (rangeSpan[1] >= rangeSpan[0]) { // one section

                if ((pos >= rangeSpan[0]) && (pos <= rangeSpan[1])) {
                    isContained = true;
                }
            } else { // two sections

                if (((pos >= 0) && (pos <= rangeSpan[1])) ||
                    ((pos >= rangeSpan[0]) && (pos <= screen.getDisplaySize()))) {
                    isContained = true;
                }
            }
        }

        return isContained;
    }

    /**
     * Shrinks a range so it excludes its delimiters; null if nothing is left.
     */
    static int[] trimRange(
        Screen3270 screen,
        int[] rangeSpan) {
        int[] range = null;

        if (screen == null) // out of range
            return rangeSpan;

        range = trimRangeChars(screen.getCharacters(), screen.getDisplaySize(),
                rangeSpan);

        return range;
    }

    static int[] trimRangeChars(char[] buf, int size, int[] rangeSpan) {
        char c;
        short span = 0;

        if ((buf == null) || (rangeSpan == null))
            return rangeSpan;

        if (buf.length < size)
            return rangeSpan;

        if ((rangeSpan[0] == -1) || (rangeSpan[1] == -1))
            return rangeSpan;

        //one full range
        if (rangeSpan[1] >= rangeSpan[0]) {
            span = (short) ((rangeSpan[1] - rangeSpan[0]) + 1);
        } else { //wraps to end of buffer
            span = (short) ((rangeSpan[1] + size - rangeSpan[0]) + 1);
        }

        //if open field,step past attrib out of range
        c = buf[rangeSpan[0] % size];

        if (c == '\u000e') { // move past open att, shrink range by one char
            rangeSpan[0] = (rangeSpan[0] + size + 1) % size;
            --span;
        }

        //if close field, step past attrib out of range
        c = buf[rangeSpan[1] % size];

        if (c == '\u000f') { // move past close att, shrink range by one char
            rangeSpan[1] = (rangeSpan[1] + size - 1) % size;
            --span;
        }

        //if one char of range was field escape chars, error result

        if (span <= 0)
            rangeSpan = null;

        return rangeSpan;
    }

    static boolean endsWithOpen(
        Screen3270 screen,
        int[] rangeSpan) {
        boolean isOpenAttrib = false;

        if (screen == null) // out of range
            return isOpenAttrib;

        isOpenAttrib = startsWithOpen(screen.getCharacters(), screen.getDisplaySize(),
                rangeSpan);

        return isOpenAttrib;
    }

    static boolean startsWithOpen(char[] buf, int size, int[] rangeSpan) {
        boolean isOpenAttrib = false;

        if ((buf == null) || (rangeSpan == null))
            return isOpenAttrib;

        if (buf.length < size)
            return isOpenAttrib;

        if ((rangeSpan[0] == -1) || (rangeSpan[1] == -1))
            return isOpenAttrib;

        if (buf[rangeSpan[0] % size] == '\u000e') {
            isOpenAttrib = true;
        }

        return isOpenAttrib;
    }

    /**
     * Checks whether the given field's cell marks an open field.
     */
    static boolean isOpenAtCell(
        Screen3270 screen,
        EmuField field) {
        boolean isOpen = false;

        if (screen == null)
            return isOpen;

        if (screen.isFieldListEmpty())
            return isOpen; // no fields: no open att	

        if (field == null)
            return isOpen;

        isOpen = isOpenAt(screen, field.getIndex());

        return isOpen;
    }

    /**
     * Checks whether the attribute at a cell lies in the open range.
     */
    static boolean isOpenAt(
        Screen3270 screen,
        int loc) {
        boolean isOpen = false;

        if (screen == null)
            return isOpen;

        short size = screen.getDisplaySize();

        if ((loc < 0) || (loc >= size))
            return isOpen;

        char[] chars = screen.getCharsets();

        if ((chars == null) || (chars.length < size))
            return isOpen;

        char c = chars[loc];

        if ((c >= '\u00f8') && (c <= '\u00fe'))
            isOpen = true;

        return isOpen;
    }

    static boolean isOpenPos(
        Screen3270 screen,
        int loc) {
        boolean isOpen = false;

        if (screen == null)
            return isOpen;

        EmuField field = screen.getField((short) loc);

        isOpen = spanStartsAt(screen, field, loc);

        return isOpen;
    }

    static boolean spanStartsAt(
        Screen3270 screen,
        EmuField startField,
        int loc) {
        boolean isOpen = false;
        int[] rangeSpan = null;

        if (screen == null)
            return isOpen;

        rangeSpan = spanOf(screen, startField);

        if (rangeSpan == null)
            return isOpen;

        isOpen = pairedWith(screen, rangeSpan[0], loc);

        return isOpen;
    }

    /**
     * Checks whether an open delimiter is found between loc and end, other than at end.
     */
    static boolean pairedWith(
        Screen3270 screen,
        int loc,
        int end) {
        boolean isOpen = false;
        int openLoc = -1;

        if (screen == null)
            return isOpen;

        short size = screen.getDisplaySize();

        if ((loc < 0) || (loc >= size))
            return isOpen;

        if ((end < 0) || (end >= size))
            return isOpen;

        if (loc == end)
            return isOpen;

        boolean wrap = !screen.isFieldListEmpty();

        TextSearch srch = new TextSearch(loc, end, size, wrap);

        openLoc = srch.searchBackward('\u000e', screen.getCharacters());

        if (srch.isFound()) {

            isOpen = true;

            if (openLoc == end) { // delimiter at the end position does not count

                isOpen = false;
            }
        }

        return isOpen;
    }

    static boolean isBoundary(
        Screen3270 screen,
        int loc) {
        boolean isStart = false;
        boolean inRange;
        boolean open;

        if (screen == null)
            return isStart;

        short size = screen.getDisplaySize();

        if ((loc < 0) || (loc >= size))
            return isStart;

        EmuField field = screen.getField((short) loc);

        open = isOpenAtCell(screen, field);
        inRange = spanStartsAt(screen, field, loc);

        if (!screen.isFieldListEmpty()) {

            if (open) {

                if (!inRange) {
                    isStart = true;
                }
            } else {

                if (inRange) {
                    isStart = true;
                }
            }
        } else { //in an open zone, return true

            if (inRange) {
                isStart = true;
            }
        }

        return isStart;
    }

    /**
     * Finds the next open position after loc, or -1.
     */
    static int nextPos(
        Screen3270 screen,
        int loc,
        boolean localOnly) {
        int nextLoc = -1;
        int searchIdx = 0;
        int endIdx = loc;
        EmuField nextField;
        short start;
        boolean wrap = false;

        if (screen == null)
            return nextLoc;

        short size = screen.getDisplaySize();

        if (!screen.isFieldListEmpty()) { // position to next field

            nextField = screen.getField((short) loc);

            if (nextField != null) {
                start = nextField.getIndex();

                if ((start == loc) && (localOnly == false)) {

                    if (nextField.getNext().isSentinel()) // skip sentinel
                        nextField = nextField.getNext().getNext();
                    else
                        nextField = nextField.getNext();

                    start = nextField.getIndex();
                }

                if (start != loc) { //if unprotected, return that loc else search

                    if (isOpenAtCell(screen, nextField)) {
                        nextLoc = (start + 1) % size;
                    }

                    searchIdx = (start + 1) % size;
                    wrap = true;
                } else {
                    searchIdx = -1;
                }
            }
        }

        if ((nextLoc == -1) && (searchIdx >= 0)) { //look for open position after zone

            TextSearch srch = new TextSearch(searchIdx, endIdx, size, wrap);
            srch.searchForward('\u000e', screen.getCharacters());

            if (srch.isFound()) { //found range

                nextLoc = srch.getIndex();

                if (nextLoc == loc) //nowhere to go
                    nextLoc = -1;
                else
                    nextLoc = (nextLoc + 1) % size;
            }
        }

        return nextLoc;
    }
}
