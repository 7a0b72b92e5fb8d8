package fenvaza.emulator;

import fenvaza.connect.TerminalSize;

/**
 * Cursor movement logic that operates on Screen3270.
 * <p>
 * All methods take the current cursor position as input and return the new
 * position as output.
 */
public class CursorMover {

    /**
     * Aligns the position with the parity of its DBCS zone by one cell.
     *
     * @param forward if true, move forward; if false, move backward
     */
    static short stepTowardTarget(Screen3270 screen, short currentLoc, boolean forward) {
        if (screen == null)
            return currentLoc;

        // The size is read per call, so every wrap follows the current display size.
        short screenSize = screen.getDisplaySize();

        // Get open range for current display
        // start is open, end is close
        int[] range = RangeUtil.rangeOf(screen, currentLoc); // if in a DBCS zone, returns that zone
        //keep zone parity
        if (range != null) {
            // The zone is trimmed first so parity is measured from the first character cell, not
            // from the open delimiter.
            range = RangeUtil.trimRange(screen, range);
        }

        if (range != null) { // keep zone parity
            // A position off the zone's parity would split a double-byte pair, so it is nudged one
            // cell in the direction of travel.
            if ((range[0] % 2) != (currentLoc % 2)) {
                if (forward) {
                    currentLoc = (short)((currentLoc + 1) % screenSize);
                } else {
                    currentLoc = (short)((currentLoc - 1 + screenSize) % screenSize);
                }
            }
        }

        return currentLoc;
    }

    /**
     * Steps the cursor forward by one position.
     * Left-to-right and top-to-bottom. Wraps at end of screen.
     */
    static short stepForward(Screen3270 screen, short currentLoc) {
        if (screen == null)
            return currentLoc;

        short screenSize = screen.getDisplaySize();
        short localLoc;

        // Forward steps wrap from the last cell back to 0.
        localLoc = (short)((currentLoc + 1) % screenSize);

        // Get open range for new location
        int[] range = RangeUtil.rangeOf(screen, localLoc); // if in a DBCS zone, returns that zone
        //keep zone parity
        if (range != null) {
            range = RangeUtil.trimRange(screen, range);
        }

        if (range != null) { // keep zone parity
            // The step that lands on the wrong parity takes one more cell forward, so a move can
            // advance two cells in total.
            if ((range[0] % 2) != (localLoc % 2)) {
                localLoc = (short)((localLoc + 1) % screenSize);
            }
        }

        return localLoc;
    }

    /**
     * Steps the cursor backward by one position.
     * Right-to-left and bottom-to-top. Wraps at beginning of screen.
     */
    static short stepBackward(Screen3270 screen, short currentLoc) {
        if (screen == null)
            return currentLoc;

        short screenSize = screen.getDisplaySize();
        short localLoc;

        // Stepping back from 0 wraps to the last cell, e.g. 1919 on a 1920-cell screen.
        localLoc = (short)((currentLoc - 1 + screenSize) % screenSize);

        // Get open range for new location
        int[] range = RangeUtil.rangeOf(screen, localLoc); // if in a DBCS zone, returns that zone
        //keep zone parity
        if (range != null) {
            range = RangeUtil.trimRange(screen, range);
        }

        if (range != null) { // keep zone parity
            if ((range[0] % 2) != (localLoc % 2)) {
                // Backward moves take the extra cell backward as well, so the cursor never lands
                // on the second half of a pair.
                localLoc = (short)((localLoc - 1 + screenSize) % screenSize);
            }
        }

        return localLoc;
    }

    /**
     * Skips the cursor forward one row, keeping DBCS zone parity.
     */
    static short skipForward(Screen3270 screen, short currentLoc) {
        if (screen == null)
            return currentLoc;

        short screenSize = screen.getDisplaySize();
        short localLoc;
        short rowDistance = (short) screen.getDisplayColumns();

        localLoc = (short)((currentLoc + rowDistance) % screenSize);

        // Get open range for new location
        int[] range = RangeUtil.rangeOf(screen, localLoc); // if in a DBCS zone, returns that zone
        //keep zone parity
        if (range != null) {
            range = RangeUtil.trimRange(screen, range);
        }

        if (range != null) { // keep zone parity
            // A row skip that lands off parity is corrected forward even though the move itself
            // was forward by a whole row.
            if ((range[0] % 2) != (localLoc % 2)) {
                localLoc = (short)((localLoc + 1) % screenSize);
            }
        }

        return localLoc;
    }

    /**
     * Skips the cursor backward one row, keeping DBCS zone parity.
     */
    static short skipBackward(Screen3270 screen, short currentLoc) {
        if (screen == null)
            return currentLoc;

        short screenSize = screen.getDisplaySize();
        short localLoc;
        short rowDistance = (short) screen.getDisplayColumns();

        // Adding the screen size before the modulo keeps the result non-negative; with 1920 cells
        // and 80 columns, 40 gives 1880.
        localLoc = (short)((currentLoc - rowDistance + screenSize) % screenSize);

        // Get open range for new location
        int[] range = RangeUtil.rangeOf(screen, localLoc); // if in a DBCS zone, returns that zone
        //keep zone parity
        if (range != null) {
            range = RangeUtil.trimRange(screen, range);
        }

        if (range != null) { // keep zone parity
            // The parity correction goes forward here although the skip was backward, so the
            // result can sit one cell right of the original column.
            if ((range[0] % 2) != (localLoc % 2)) {
                localLoc = (short)((localLoc + 1) % screenSize);
            }
        }

        return localLoc;
    }

    /**
     * Aligns the position with the parity of its DBCS zone, stepping forward
     * when the column lookup yields 1 and backward otherwise.
     */
    static short stepToOpen(Screen3270 screen, short currentLoc) {
        if (screen == null)
            return currentLoc;

        short screenSize = screen.getDisplaySize();
        boolean forward = false;

        // Get open range for New display
        int[] range = RangeUtil.rangeOf(screen, currentLoc);
        //keep zone parity
        if (range != null) {
            range = RangeUtil.trimRange(screen, range);
        }

        if (range != null) { // keep zone parity
            if ((range[0] % 2) != (currentLoc % 2)) {
                // Only column 1 moves forward, so a cell at the left edge moves right instead of
                // wrapping back onto the previous row's end.
                int x = TerminalSize.forSize((int) screen.getDisplayColumns(), (int) screen.getDisplayRows()).columnOf(currentLoc);

                if (x == 1) {
                    forward = true;
                }

                if (forward) {
                    currentLoc = (short)((currentLoc + 1) % screenSize);
                } else {
                    currentLoc = (short)((currentLoc - 1 + screenSize) % screenSize);
                }
            }
        }

        return currentLoc;
    }
}
