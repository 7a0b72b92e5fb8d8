/*
 * Copies, cuts and pastes rectangular blocks of screen text, acting only when the device status
 * passed in is 0 and otherwise doing nothing or returning null. Copy and cut walk each row cell by
 * cell, tracking which field a cell falls in, so field start cells and fields with both 0x0C
 * attribute bits set read as blanks; every row ends with a newline. Cut also clears the editable
 * cells it copies, and paste writes lines from the cursor until the text, the room or an
 * unprotected field runs out. On 5250 connections writes go through cursor moves and typed
 * characters; elsewhere they go straight into the screen arrays through setCell.
 */
package fenvaza.emulator;

import fenvaza.connect.TerminalSize;
import fenvaza.terminal.TerminalType;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * ClipboardOps implementation which operates over a selection range.
 */
public class RangeClipboard implements ClipboardOps {

    /**
     * Returns null when deviceStatus is not 0; otherwise turns the inclusive corners into a row
     * and column count, e.g. rows 3 to 5 give 3 rows.
     */
    public String formatRange(Screen3270 screen, int startRow, int startCol,
                            int endRow, int endCol, int deviceStatus) {
        String text = null;
        if (deviceStatus == 0) {
            text = copyText(screen, startRow, startCol,
                            (endRow - startRow) + 1, (endCol - startCol) + 1);
        }
        return text;
    }

    /**
     * Same inclusive-corner conversion as formatRange, but the cut also clears the editable cells
     * it copied.
     */
    public String formatRangeStyled(Screen3270 screen, int startRow, int startCol,
                           int endRow, int endCol, int deviceStatus) {
        String text = null;
        if (deviceStatus == 0) {
            text = cutText(screen, startRow, startCol,
                           (endRow - startRow) + 1, (endCol - startCol) + 1);
        }
        return text;
    }

    public void pasteRange(Screen3270 screen, String text, int deviceStatus) {
        if (deviceStatus == 0) {
            pasteText(screen, text, deviceStatus);
        }
    }

    private String copyText(Screen3270 screen, int top, int left,
                            int rows, int cols) {
        TerminalSize size = TerminalSize.forSize(screen.getDisplayColumns(),
                                                 screen.getDisplayRows());
        // Both corners must lie on the screen; otherwise the result is an empty string, not null.
        if (!size.isValidRow(top) || !size.isValidColumn(left) ||
            !size.isValidRow((top + rows) - 1) ||
            !size.isValidColumn((left + cols) - 1)) {
            return "";
        }
        StringBuffer buf = new StringBuffer();
        int pos = 0;
        char ch;
        int rpos;
        int attribute = 0;
        EmuField field = null;
        EmuField testField = null;
        boolean displayed = false;
        char[] chars = screen.getCharacters();
        boolean hasFields = !screen.isFieldListEmpty();
        for (int i = 0; i < rows; i++) {
            // Offset of this row's first cell; the field is looked up once per row and then
            // advanced as cells cross into another field.
            rpos = size.toOffset(top + i, left);    
            if (hasFields) {  
                field = screen.getField((short) rpos);
            }
            for (int j = 0; j < cols; j++) {
                pos = rpos + j;
                if (field != null) {
                    // When the field returned by previousVisible starts at this cell, that field
                    // becomes current for this and later cells in the row.
                    testField = field.previousVisible();
                    if (testField.getIndex() == pos) {
                        field = testField;
                    }
                }
                ch = chars[pos];
                displayed = false;
                if (field != null) {
                    attribute = field.getAttribute();
                    // Fields whose attribute has both 0x0C bits set are copied as blanks.
                    displayed = (attribute & 0x0C) == 0x0C ? true : false;
                }
                if (ch == 0 || displayed) {
                    ch = ' ';
                }
                else if (field != null) {
                    // The cell at the field's start index is copied as a space.
                    if (field.getIndex() == pos) {
                        ch = ' ';
                    }
                }
                buf.append(ch);
            }
            buf.append('\n');
        }
        return buf.toString();
    }

    private String cutText(Screen3270 screen, int top, int left,
                           int rows, int cols) {
        TerminalSize size = TerminalSize.forSize(screen.getDisplayColumns(),
                                                 screen.getDisplayRows());
        if (!size.isValidRow(top) || !size.isValidColumn(left) ||
            !size.isValidRow((top + rows) - 1) ||
            !size.isValidColumn((left + cols) - 1)) {
            return "";
        }
        boolean change = false;
        boolean is5250 = screen.getConnectionType() == TerminalType.BASE_5250 ?
                    true : false;
        char[] tmpChars = null;
        int tmpPos = 0;
        if (is5250) {
            // Each row queues at most cols zeros plus a newline, so rows*(cols+1) holds all the
            // clear text pasted back at the end.
            tmpChars = new char[rows * (cols + 1)];
        }
        StringBuffer buf = new StringBuffer();
        int pos = 0;
        char ch;
        int rpos;
        int spos = size.toOffset(top, left);
        int attribute = 0;
        EmuField field = null;
        EmuField testField = null;
        boolean displayed = false;
        char[] chars = screen.getCharacters();
        boolean hasFields = !screen.isFieldListEmpty();
        for (int i = 0; i < rows; i++) {
            rpos = size.toOffset(top + i, left);
            if (is5250) {
                screen.moveCursorTo(rpos);
            }
            if (hasFields) {
                field = screen.getField((short) rpos);
            }
            change = false;
            for (int j = 0; j < cols; j++) {
                pos = rpos + j;
                if (field != null) {
                    testField = field.previousVisible();
                    if (testField.getIndex() == pos) {
                        // Leaving a field this row changed: setCell sets bit 0x01 of the field's
                        // start cell when it writes into the field, so addressToPoint is called
                        // with that field's nextIndex and computePrevIndex before moving on.
                        if (change && (chars[field.getIndex()] & 0x01) > 0) {
                            screen.addressToPoint(field.nextIndex(),
                                                 field.computePrevIndex());
                            change = false;
                        }
                        field = testField;
                    }
                }
                ch = chars[pos];
                displayed = false;
                if (field != null) {
                    attribute = field.getAttribute();
                    displayed = (attribute & 0x0C) == 0x0C ? true : false;
                }
                if (ch == 0 || displayed) {
                    ch = ' ';
                }
                else if (field != null) {
                    if (field.getIndex() == pos) {
                        ch = ' ';
                    }
                }
                // Only cells outside any field, or inside an unprotected field past its start
                // cell, are cleared; 5250 queues a zero to type later, others write 0 through
                // setCell.
                if (field == null || (field != null && !field.isProtected() &&
                                      field.getIndex() != pos)) {
                    if (is5250) {
                        tmpChars[tmpPos++] = 0;
                    }
                    else {
                        setCell(screen, field, (char) 0, pos);
                    }
                    change = true;
                }
                buf.append(ch);
            }
            buf.append('\n');
            if (is5250) {
                tmpChars[tmpPos++] = '\n';
            }
            // End of row: a changed field gets the same addressToPoint call as on a field
            // boundary; a changed row with no field fires fireItemRange over the whole copied
            // span, e.g. rpos 160 with 10 columns gives 160 to 169.
            if (field != null) {
                if (change) {
                    if ((chars[field.getIndex()] & 0x01) > 0) {
                        screen.addressToPoint(field.nextIndex(),
                                             field.computePrevIndex());
                        change = false;
                    }
                }
            }
            else if (change) {
                screen.fireItemRange((short) rpos,
                                     (short) ((rpos + cols) - 1));
                change = false;
            }
        }
        // On 5250 the clear is done by returning the cursor to the top-left corner and typing the
        // queued zeros and newlines through pasteText.
        if (is5250) {
            screen.moveCursorTo(spos);
            pasteText(screen, new String(tmpChars, 0, tmpPos), 0);
        }
        return buf.toString();
    }

    private void pasteText(Screen3270 screen, String str, int status) {
        if (str == null) {
            return;
        }
        String line = null;
        char ch;
        int rpos;
        int pos = 0;
        boolean change = false;
        boolean is5250 = screen.getConnectionType() == TerminalType.BASE_5250 ?
                    true : false;

        short cursorIndex = screen.getCursor();
        TerminalSize size = TerminalSize.forSize(screen.getDisplayColumns(),
                                                 screen.getDisplayRows());
        int row = size.rowOf(cursorIndex);
        int column = size.columnOf(cursorIndex);
        // Rows and columns from the cursor to the screen's edge, e.g. 24 rows with the cursor on
        // row 20 give 24 - 20 + 1 = 5 rows; extra lines and longer lines are cut off.
        int rowCount = size.getRows() - row + 1;
        int colCount = size.getColumns() - column + 1;

        StringReader reader = new StringReader(str);
        BufferedReader bufReader = new BufferedReader(reader);
        char[] chars = screen.getCharacters();

        EmuField field = null;
        EmuField testField = null;
        boolean hasFields = !screen.isFieldListEmpty();
        int spos = size.toOffset(row, column);
        for (int i = 0; i < rowCount; i++) {
            rpos = size.toOffset(row + i, column);
            if (is5250) {
                screen.moveCursorTo(rpos);
            }
            if (hasFields) {
                field = screen.getField((short) rpos);
            }
            // A row that starts in a protected field ends the whole paste, not just the row.
            if (field != null && field.isProtected()) {
                break;
            }
            change = false;
            try {
                line = bufReader.readLine();
            }
            catch (IOException e) {
                line = null;
            }
            if (line == null) {
                break;
            }
            // pos keeps the last written cell for fireItemRange; -1 is never fired because the
            // range fires only after a write.
            pos = -1;
            for (int j = 0; j < colCount; j++) {
                if (j >= line.length()) {
                    break;
                }
                int cell = rpos + j;
                ch = line.charAt(j);
                if (field != null) {
                    testField = field.previousVisible();
                    if (testField.getIndex() == cell) {
                        field = testField;
                    }
                    // Reaching a protected field or a field's start cell ends this line; the next
                    // text line still goes to the next row.
                    if (field != null && (field.isProtected() ||
                                          field.getIndex() == cell)) {
                        break;
                    }
                }
                if (is5250) {
                    // On 5250 typeChar places the character at the cursor, moved to rpos above, so
                    // cell is not passed.
                    screen.typeChar(ch);
                }
                else {
                    setCell(screen, field, ch, cell);
                }
                pos = cell;
                change = true;
            }
            if (change == true) {
                screen.fireItemRange((short) rpos,
                                     (short) pos);
            }
        }
        // Returns the cursor to where the paste began.
        if (is5250) {
            screen.moveCursorTo(spos);
        }
    }

    /**
     * Writes one character at pos modulo the display size, e.g. 1925 on a 1920-cell screen writes
     * cell 5, and returns that wrapped index; a negative pos is returned unchanged with nothing
     * written.
     */
    private int setCell(Screen3270 screen, EmuField field,
                        char ch, int pos) {
        if (pos < 0) {
            return pos;
        }
        short size = screen.getDisplaySize();
        char[] chars = screen.getCharacters();
        char[] highlights = screen.getHighlights();
        char[] foregrounds = screen.getForegrounds();
        char[] colors = screen.getColors();
        char[] charsets = screen.getCharsets();
        char highlight = 0;
        char foreground = 0;
        char color = 0;
        int charset = 0;
        boolean set = true;
        EmuField testField;
        if (field != null) {
            testField = field.previousVisible();
            // Nothing is written on the field's start cell, in a protected field, or on the start
            // cell of the field previousVisible returns; the wrapped index is still returned.
            if (field.getIndex() == (pos % size) ||
                field.isProtected() ||
                testField.getIndex() == (pos % size)) {
                set = false;
            }
            if (set == true) {
                // A write inside a field copies the field start cell's highlight, foreground and
                // color, resets charset to 0, and sets bit 0x01 on the start cell, which cutText
                // tests to decide whether a field changed.
                highlight = highlights[field.getIndex()];
                if (foregrounds != null) {
                    foreground = foregrounds[field.getIndex()];
                }
                color = colors[field.getIndex()];
                charset = 0;
                chars[field.getIndex()] |= 0x01;
            }
        }
        // Outside any field the character is written with highlight, foreground, color and charset
        // all 0.
        if (set == true) {
            chars[pos % size] = ch;
            highlights[pos % size] = highlight;
            // The foreground and charset arrays are skipped when null, while highlights and colors
            // are always written.
            if (foregrounds != null) {
                foregrounds[pos % size] = foreground;
            }
            colors[pos % size] = color;
            if (charsets != null) {
                charsets[pos % size] = (char) charset;
            }
        }
        return pos % size;
    }
}
