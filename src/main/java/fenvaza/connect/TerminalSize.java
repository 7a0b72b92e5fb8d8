package fenvaza.connect;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * Screen geometry with 1-based rows and columns and 0-based linear offsets, converting between the
 * two. forSize hands out shared constants for four common sizes and builds a new instance for any
 * other. Instances have no setters, and equals compares rows and columns, so sizes made by forSize
 * should be compared with equals.
 */
public class TerminalSize {
    private int rows;
    private int columns;
    public static final TerminalSize SIZE_80_24 = new TerminalSize(80, 24);
    public static final TerminalSize SIZE_80_32 = new TerminalSize(80, 32);
    public static final TerminalSize SIZE_80_43 = new TerminalSize(80, 43);
    public static final TerminalSize SIZE_132_27 = new TerminalSize(132, 27);

    private TerminalSize() {
        this.rows = 0;
        this.columns = 0;
    }

    /**
     * Arguments come in columns, rows order. If either one is zero or negative, both stay 0.
     */
    private TerminalSize(int columns, int rows) {
        this.rows = 0;
        this.columns = 0;
        if (columns > 0 && rows > 0) {
            this.rows = rows;
            this.columns = columns;
        }
    }

    /**
     * forSize(80, 24) returns SIZE_80_24 itself, forSize(0, 5) returns a fresh 0 by 0 size, and
     * other sizes get a new instance.
     */
    public static TerminalSize forSize(int columns, int rows) {
        TerminalSize result = null;
        if (columns == SIZE_80_24.columns && rows == SIZE_80_24.rows) {
            result = SIZE_80_24;
        } else if (columns == SIZE_80_32.columns && rows == SIZE_80_32.rows) {
            result = SIZE_80_32;
        } else if (columns == SIZE_80_43.columns && rows == SIZE_80_43.rows) {
            result = SIZE_80_43;
        } else if (columns == SIZE_132_27.columns && rows == SIZE_132_27.rows) {
            result = SIZE_132_27;
        } else {
            result = new TerminalSize(columns, rows);
        }
        return result;
    }

    public int getRows() {
        return this.rows;
    }

    public int getColumns() {
        return this.columns;
    }

    public int getSize() {
        return this.rows * this.columns;
    }

    public boolean isValidOffset(int offset) {
        int maxSize = getSize();
        return offset >= 0 && offset < maxSize;
    }

    public boolean isValidRow(int row) {
        return row >= 1 && row <= this.rows;
    }

    public boolean isValidColumn(int column) {
        return column >= 1 && column <= this.columns;
    }

    public boolean isValidPosition(int row, int column) {
        return row >= 1 && row <= this.rows && column >= 1 && column <= this.columns;
    }

    /**
     * The offset is first wrapped by the screen size, so positions past the end wrap around. A
     * negative offset stays negative under % and returns -1. On 80 by 24, offset 81 is row 2, and
     * 1920 + 81 is row 2 as well.
     */
    public int rowOf(int offset) {
        int offset2 = offset % getSize();
        if (isValidOffset(offset2)) {
            return (offset2 / this.columns) + 1;
        }
        return -1;
    }

    /**
     * Uses the same wrapping as rowOf. On 80 by 24, offset 81 is column 2.
     */
    public int columnOf(int offset) {
        int offset2 = offset % getSize();
        if (isValidOffset(offset2)) {
            return (offset2 % this.columns) + 1;
        }
        return -1;
    }

    /**
     * The inverse of rowOf and columnOf, with no range check: row 2, column 2 on 80 columns gives
     * 81.
     */
    public int toOffset(int row, int col) {
        return ((row - 1) * this.columns) + col - 1;
    }

    public int getFirstOffset() {
        return 0;
    }

    public int getLastOffset() {
        return getSize() - 1;
    }

    public Dimension toDimension() {
        return new Dimension(this.columns, this.rows);
    }

    /**
     * The origin is (1, 1), matching the 1-based row and column numbering.
     */
    public Rectangle toRectangle() {
        return new Rectangle(1, 1, this.columns, this.rows);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof TerminalSize)) {
            return false;
        }
        return this.rows == ((TerminalSize) obj).rows && this.columns == ((TerminalSize) obj).columns;
    }
}
