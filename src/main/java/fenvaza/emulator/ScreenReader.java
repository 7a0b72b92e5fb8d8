/*
 * Copies a rectangle of the session's screen buffer out as text, or pastes text into it at the
 * cursor. Both copy paths turn a row range and a column range into one text line per screen row.
 * For each row, findRegionStart and findRegionEnd move the requested span to delimiter cells and
 * field boundaries before any cell is read. The styled copy also empties each copied editable cell
 * through markCell and reports changed addresses with fireItemRange. pasteRange writes buffer
 * lines row by row from the cursor through markCell and stops at protected fields. All paths work
 * directly on the session's character and attribute arrays, indexing them modulo the display size.
 */
package fenvaza.emulator;

import fenvaza.connect.TerminalSize;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public class ScreenReader implements ClipboardOps {
    /**
     * Only format 0 is handled; any other value returns null. x and y are the first row and
     * column, and width and height the last row and column, all inclusive. Example: x=2, width=5,
     * y=10, height=20 asks for rows 2 to 5 (4 lines) and columns 10 to 20 (11 cells).
     */
    public String formatRange(Screen3270 screen, int x, int y, int width, int height, int format) {
        String result = null;
        if (format == 0) {
            result = buildPlainText(screen, x, y, (width - x) + 1, (height - y) + 1);
        }
        return result;
    }

    /**
     * Uses the same coordinates as formatRange, but the copied editable cells are also emptied;
     * see buildAttributedText.
     */
    public String formatRangeStyled(Screen3270 screen, int x, int y, int width, int height, int format) {
        String result = null;
        if (format == 0) {
            result = buildAttributedText(screen, x, y, (width - x) + 1, (height - y) + 1);
        }
        return result;
    }

    /**
     * Pastes only for format 0; other formats leave the screen untouched. The text goes in at the
     * current cursor, not at a given address.
     */
    public void pasteRange(Screen3270 screen, String buffer, int format) {
        if (format == 0) {
            writeLines(screen, buffer, format);
        }
    }

    /**
     * Here left is the number of rows and right the number of columns. Returns an empty string
     * when the first or last cell of the rectangle lies off the screen. Otherwise it returns one
     * '\n'-terminated line per row, except rows that the region search rejects, which add nothing,
     * not even the newline.
     */
    private String buildPlainText(Screen3270 session, int row, int column, int left, int right) {
        String buffer = "";
        TerminalSize size = TerminalSize.forSize(session.getDisplayColumns(), session.getDisplayRows());
        if ((!size.isValidRow(row)) || (!size.isValidColumn(column)) || (!size.isValidRow(row + left - 1)) || (!size.isValidColumn(column + right - 1))) {
            return buffer;
        }
        StringBuffer plainText = new StringBuffer();
        char[] chars = session.getCharacters();
        short displaySize = session.getDisplaySize();
        boolean fieldListEmpty = session.isFieldListEmpty();
        EmuField field = null;
        for (int lineNumber = 0; lineNumber < left; lineNumber++) {
            int arrayIndex = size.toOffset(row + lineNumber, column);
            if (!fieldListEmpty) {
                field = session.getField((short) arrayIndex);
            }
            // Both ends snap to delimiter cells and field boundaries, so the copied text may start
            // before or end after the requested columns.
            int start = findRegionStart(session, size, field, arrayIndex);
            int end = findRegionEnd(session, size, arrayIndex + right - 1);
            // A start of -1 means the search met a field boundary first. The row is then copied
            // from that boundary when the end lies past it, and skipped otherwise. A row outside
            // any field is skipped.
            if (start == -1 && field != null) {
                EmuField prevField = field.previousVisible();
                if (end > prevField.getIndex()) {
                    start = prevField.getIndex();
                } else {
                    continue;
                }
            } else if (start == -1 && field == null) {
                continue;
            }
            // A region that wraps past the last buffer cell ends at a lower offset, and adding
            // displaySize keeps the loop counting upward. Example: displaySize 1920, start 1915,
            // end 4 gives end 1924, read as cells 1915..1919 and then 0..4.
            if (start > end) {
                end += displaySize;
            }
            // For a span of more than one cell, a special leading cell is dropped and a special
            // cell just past the end is taken in. A one-cell span that is itself special yields no
            // line.
            if ((start % displaySize) != (end % displaySize)) {
                if (CharTypes.isSpecial(chars[start % displaySize])) {
                    start = (start + 1) % displaySize;
                }
                if (CharTypes.isSpecial(chars[(end + 1) % displaySize])) {
                    end = (end + 1) % displaySize;
                }
            } else if (CharTypes.isSpecial(chars[start % displaySize])) {
                continue;
            } else if (CharTypes.isSpecial(chars[(end + 1) % displaySize])) {
                end = (end + 1) % displaySize;
            }
            for (int index = start; index <= end; index++) {
                int i = index % displaySize;
                // Stepping onto the next field's attribute position makes that field current, so
                // the blanking rules below follow the field that each cell belongs to.
                if (field != null) {
                    EmuField prevField = field.previousVisible();
                    if (prevField.getIndex() == i) {
                        field = prevField;
                    }
                }
                char ret = chars[i];
                boolean writeText = true;
                boolean isHidden = false;
                if (field != null) {
                    // When both the 0x4 and 0x8 bits of the field attribute are set, the field's
                    // contents are copied as blanks, as are null cells.
                    isHidden = ((field.getAttribute() & 0xc) == 12);
                }
                if ((ret == 0) || isHidden) {
                    ret = ' ';
                }
                if (field != null) {
                    // The attribute position holds no text and is copied as a blank.
                    if (field.getIndex() == i) {
                        ret = ' ';
                    }
                }
                if (writeText) {
                    plainText.append(ret);
                }
            }
            plainText.append('\n');
        }
        return plainText.toString();
    }

    /**
     * Builds the same text as buildPlainText, with the same row and skipping rules. It also
     * empties each copied editable cell: cells outside any field, and cells in an unprotected
     * field other than its attribute position, are set to '\0' with their attributes reset by
     * markCell. The flag s records that a cell has been emptied since the last range was fired.
     */
    private String buildAttributedText(Screen3270 session, int row, int column, int left, int right) {
        String buffer = "";
        TerminalSize size = TerminalSize.forSize(session.getDisplayColumns(), session.getDisplayRows());
        if ((!size.isValidRow(row)) || (!size.isValidColumn(column)) || (!size.isValidRow(row + left - 1)) || (!size.isValidColumn(column + right - 1))) {
            return buffer;
        }
        StringBuffer plainText = new StringBuffer();
        char[] chars = session.getCharacters();
        short displaySize = session.getDisplaySize();
        boolean fieldListEmpty = session.isFieldListEmpty();
        EmuField field = null;
        for (int lineNumber = 0; lineNumber < left; lineNumber++) {
            int arrayIndex = size.toOffset(row + lineNumber, column);
            if (!fieldListEmpty) {
                field = session.getField((short) arrayIndex);
            }
            int start = findRegionStart(session, size, field, arrayIndex);
            int end = findRegionEnd(session, size, arrayIndex + right - 1);
            if (start == -1 && field != null) {
                EmuField prevField = field.previousVisible();
                if (end > prevField.getIndex()) {
                    start = prevField.getIndex();
                } else {
                    continue;
                }
            } else if (start == -1 && field == null) {
                continue;
            }
            if (start > end) {
                end += displaySize;
            }
            if ((start % displaySize) != (end % displaySize)) {
                if (CharTypes.isSpecial(chars[start % displaySize])) {
                    start = (start + 1) % displaySize;
                }
                if (CharTypes.isSpecial(chars[(end + 1) % displaySize])) {
                    end = (end + 1) % displaySize;
                }
            } else if (CharTypes.isSpecial(chars[start % displaySize])) {
                continue;
            } else if (CharTypes.isSpecial(chars[(end + 1) % displaySize])) {
                end = (end + 1) % displaySize;
            }
            EmuField prevField;
            boolean s = false;
            for (int index = start; index <= end; index++) {
                int i = index % displaySize;
                if (field != null) {
                    prevField = field.previousVisible();
                    if (prevField.getIndex() == i) {
                        // Before leaving a field, its range is reported if cells were emptied and
                        // markCell set bit 0x1 of the field's attribute character. Clearing s
                        // afterwards stops the same change from being fired twice.
                        if (s && (chars[field.getIndex()] & 1) > 0) {
                            session.fireItemRange(field.nextIndex(), field.computePrevIndex());
                            s = false;
                        }
                        field = prevField;
                    }
                }
                char ret = chars[i];
                boolean writeText = true;
                boolean isHidden = false;
                if (field != null) {
                    isHidden = ((field.getAttribute() & 0xc) == 12);
                }
                if ((ret == 0) || isHidden) {
                    ret = ' ';
                }
                if (field != null) {
                    if (field.getIndex() == i) {
                        ret = ' ';
                    }
                }
                // s is set only when this test passes, so ranges are fired only for rows or fields
                // where cells were actually emptied.
                if ((field == null) || ((field != null) && ((!field.isProtected()) && (field.getIndex() != i)))) {
                    markCell(session, field, '\0', i);
                    s = true;
                }
                if (writeText) {
                    plainText.append(ret);
                }
            }
            plainText.append('\n');
            // A row outside any field reports its copied start..end span. A row that ends in a
            // field reports that field's whole range instead, again only when bit 0x1 shows a
            // change.
            if (field == null) {
                if (s) {
                    session.fireItemRange((short) start, (short) end);
                }
            } else if (s && (chars[field.getIndex()] & 1) > 0) {
                session.fireItemRange(field.nextIndex(), field.computePrevIndex());
            }
            // Either way, s is false when the next row starts.
            s = true;
            if (s) {
                s = false;
            }
        }
        return plainText.toString();
    }

    /**
     * Lines of buffer go to consecutive rows from the cursor's row and column, one line per row.
     * left and right count the rows down to the bottom and the columns to the right edge,
     * including the cursor's own. Example: with 24 rows and 80 columns and the cursor at row 20,
     * column 75, at most 5 lines and 6 columns are available.
     */
    private void writeLines(Screen3270 session, String buffer, int format) {
        if (buffer == null) {
            return;
        }
        short cursorPos = session.getCursor();
        TerminalSize size = TerminalSize.forSize(session.getDisplayColumns(), session.getDisplayRows());
        int outerRow = size.rowOf(cursorPos);
        int outerColumn = size.columnOf(cursorPos);
        int left = (size.getRows() - outerRow) + 1;
        int right = (size.getColumns() - outerColumn) + 1;
        StringReader stringReader = new StringReader(buffer);
        BufferedReader buffReader = new BufferedReader(stringReader);
        char[] chars = session.getCharacters();
        short displaySize = session.getDisplaySize();
        boolean fieldListEmpty = session.isFieldListEmpty();
        EmuField field = null;
        for (int I = 0, M = left; I < M; I++) {
            int address = size.toOffset(outerRow + I, outerColumn);
            if (!fieldListEmpty) {
                field = session.getField((short) address);
            }
            // Pasting stops at the first row whose start cell is in a protected field, and the
            // rest of the buffer is ignored.
            if ((field != null) && (field.isProtected())) {
                break;
            }
            String textLine = null;
            try {
                // A read error from the in-memory reader is treated as end of text.
                textLine = buffReader.readLine();
            } catch(IOException e) {
                textLine = null;
            }
            if (textLine == null) {
                break;
            }
            boolean isModified = false;
            int specialCharCount = 0;
            // Moves the target forward to the first delimiter cell, counting the cells passed over
            // in specialCharCount. If the walk would wrap to column 1 of the next row, the row is
            // skipped via address -1, and the text line already read is dropped. Reaching the next
            // field's attribute position also ends the walk.
            while ((!CharTypes.isDelimiter(chars[address % displaySize]))) {
                if (size.columnOf((address + 1) % size.getSize()) == 1) {
                    address = -1;
                    break;
                }
                address = (address + 1) % size.getSize();
                specialCharCount++;
                if (field == null) {
                    continue;
                }
                EmuField prevField = field.previousVisible();
                if ((prevField != null) && (prevField.getIndex() == address)) {
                    break;
                }
            }
            if (address < 0) {
                continue;
            }
            // K is the room left on the row after the cells passed over; with no room, the line is
            // dropped.
            int J = 0, K = (right - specialCharCount);
            if ((K - (J)) <= 0) {
                continue;
            }
            int index = -1;
            boolean validText = false;
            // Writes one character per cell until the line, the room or the field runs out.
            // Meeting a protected field or an attribute position ends the copy with validText
            // false, so no trailing cells are cleared.
            for (int j = 0; J < K; J++, j++) {
                int arrayIndex = address + j;
                if (j >= textLine.length()) {
                    break;
                }
                if (field != null) {
                    EmuField prevField = field.previousVisible();
                    if (prevField.getIndex() == arrayIndex) {
                        field = prevField;
                    }
                    if (field != null) {
                        if ((field.isProtected()) || (field.getIndex() == arrayIndex)) {
                            validText = false;
                            break;
                        }
                    }
                }
                markCell(session, field, textLine.charAt(j), arrayIndex);
                isModified = true;
                validText = true;
                index = arrayIndex;
            }
            // After a full write, the cells following the last character are emptied until a
            // delimiter cell that is not special, or the next field's attribute position, so a
            // shorter paste leaves no old characters behind. Without a field, only a delimiter
            // stops this loop.
            if (validText) {
                EmuField prevField;
                if (field != null) {
                    prevField = field.previousVisible();
                } else {
                    prevField = null;
                }
                while ((prevField == null) || (prevField.getIndex() != ((index + 1) % displaySize))) {
                    int arrayIndex = (index + 1) % displaySize;
                    char canDelete = chars[arrayIndex];
                    if ((CharTypes.isDelimiter(canDelete)) && (!CharTypes.isSpecial(canDelete))) {
                        break;
                    }
                    index++;
                    markCell(session, field, '\0', index);
                }
            }
            if (!isModified) {
                continue;
            }
            // Reports the cells from the row's first target cell through the last written or
            // cleared cell.
            session.fireItemRange((short) address, (short) index);
            isModified = false;
        }
    }

    /**
     * Calculates the starting address of a region of text rounded
     * by delimiters.
     */
    private int findRegionStart(Screen3270 session, TerminalSize size, EmuField field, int address) {
        // Returns the address unchanged when session, characters or size are missing, or when the
        // address is the field's attribute position. A result of -1 means the search met the next
        // field boundary, or a delimiter past the search end, before it finished.
        int result = address;
        if (session == null) {
            return result;
        }
        short displaySize = session.getDisplaySize();
        char[] chars = session.getCharacters();
        if (chars == null) {
            return result;
        }
        if (field != null) {
            if (field.getIndex() == address) {
                return result;
            }
        }
        if (size == null) {
            return result;
        }
        int row = size.rowOf(address);
        int col = size.columnOf(address);
        // The search begins just after the field's attribute position, or at column 1 when there
        // is no field or the field is a sentinel. A field that starts on an earlier row is clamped
        // to column 1 of this row.
        int selectionStart = (field != null) && (!field.isSentinel()) ? (field.getIndex() + 1) % displaySize : size.toOffset(row, 1);
        if (size.rowOf(selectionStart) != size.rowOf(address)) {
            selectionStart = size.toOffset(size.rowOf(address), 1);
        }

        int selectionEnd = -1;
        // Counts the cells from selectionStart through the address, with wrap. Example: start 80
        // and address 83 give 4; start 1918 and address 2 in 1920 cells give 5.
        int selectionLength = address >= selectionStart ? address - selectionStart + 1 : address + displaySize - selectionStart + 1;
        if (selectionLength <= 0) {
            return result;
        }
        EmuField prevField = null;
        if (field != null) {
            prevField = field.previousVisible();
            int fieldAdd = prevField.getIndex();
            int fieldRow = size.rowOf(fieldAdd);
            int fieldCol = size.columnOf(fieldAdd);
            // The search may run to the next field's attribute position if it lies later on this
            // row, and otherwise to the row's last column.
            if (((fieldRow == row)) && (fieldAdd > address)) {
                if (fieldAdd > address) {
                    selectionEnd = fieldAdd;
                }
            } else {
                selectionEnd = size.toOffset(row, size.getColumns());
            }
        } else {
            selectionEnd = size.toOffset(row, size.getColumns());
        }

        if (selectionStart > selectionEnd) {
            selectionEnd = selectionEnd + size.getSize();
        }
        // Only delimiter cells count down selectionLength, so the result is the selectionLength-th
        // delimiter from selectionStart. If cells 80..83 are all delimiters, the result is 83;
        // each non-delimiter among them pushes the result one delimiter further.
        for (int index = 0; ; index++) {
            if (prevField != null) {
                if (prevField.getIndex() == ((selectionStart + index) % displaySize)) {
                    return -1;
                }
            }
            if ((CharTypes.isDelimiter(chars[(selectionStart + index) % displaySize]))) {
                if (selectionStart + index > selectionEnd) {
                    return -1;
                }
                selectionLength--;
            }
            if (selectionLength == 0) {
                return (selectionStart + index) % size.getSize();
            }
        }
    }

    /**
     * Calculates the ending address of a region of text rounded
     * by delimiters.
     */
    private int findRegionEnd(Screen3270 session, TerminalSize size, int address) {
        // Sets up like findRegionStart, but the field is looked up at the address itself. The
        // search never gives -1: it stops on the cell before a field boundary or before a
        // delimiter past the end, or on the last cell before the delimiter that follows the
        // counted run.
        int result = address;
        if (session == null) {
            return result;
        }
        short displaySize = session.getDisplaySize();
        char[] chars = session.getCharacters();
        if (chars == null) {
            return result;
        }
        boolean fieldListEmpty = session.isFieldListEmpty();
        EmuField prevField = null;
        if (!fieldListEmpty) {
            prevField = session.getField((short) address);
            if (prevField != null) {
                if (prevField.getIndex() == address) {
                    return result;
                }
            }
        }
        if (size == null) {
            return result;
        }
        int row = size.rowOf(address);
        int col = size.columnOf(address);
        int selectionStart = (prevField != null) && (!prevField.isSentinel()) ? (prevField.getIndex() + 1) % displaySize : size.toOffset(row, 1);
        if (size.rowOf(selectionStart) != size.rowOf(address)) {
            selectionStart = size.toOffset(size.rowOf(address), 1);
        }

        int selectionEnd = -1;
        int selectionLength = address >= selectionStart ? address - selectionStart + 1 : address + displaySize - selectionStart + 1;
        if (selectionLength <= 0) {
            return result;
        }
        EmuField prevFld = null;
        if (prevField != null) {
            prevFld = prevField.previousVisible();
            int fieldAdd = prevFld.getIndex();
            int fieldRow = size.rowOf(fieldAdd);
            int fieldCol = size.columnOf(fieldAdd);
            if (((fieldRow == row)) && (fieldAdd > address)) {
                if (fieldAdd > address) {
                    selectionEnd = fieldAdd;
                }
            } else {
                selectionEnd = size.toOffset(row, size.getColumns());
            }
        } else {
            selectionEnd = size.toOffset(row, size.getColumns());
        }

        if (selectionStart > selectionEnd) {
            selectionEnd = selectionEnd + size.getSize();
        }
        for (int index = 0; ; index++) {
            if (prevFld != null) {
                if (prevFld.getIndex() == ((selectionStart + index) % displaySize)) {
                    // Landing on the boundary steps back one cell, and seeing it one cell ahead
                    // stops on the current cell. Either way, the end stays inside the current
                    // field.
                    selectionStart += index - 1;
                    break;
                }
            }
            if (prevFld != null) {
                if (prevFld.getIndex() == ((selectionStart + index + 1) % displaySize)) {
                    selectionStart += index;
                    break;
                }
            }
            if ((CharTypes.isDelimiter(chars[(selectionStart + index) % displaySize]))) {
                if (selectionStart + index > selectionEnd) {
                    selectionStart += index - 1;
                    break;
                }
                selectionLength--;
            }
            // Once enough delimiters are counted, the end moves over the following non-delimiter
            // cells, so a word cut by the requested column is taken whole. Example: a counted
            // delimiter at 100, letters at 101 and 102 and a delimiter at 103 give 102.
            if (selectionLength == 0) {
                while (!CharTypes.isDelimiter(chars[(selectionStart + index + 1) % displaySize])) {
                    index++;
                }
                selectionStart += index;
                break;
            }
        }
        // The result is reduced modulo the buffer size, so callers may get an end below the start
        // and must unwrap it.
        return (selectionStart) % size.getSize();
    }

    /**
     * Writes value into one cell and gives it the highlight, foreground and color of the field's
     * attribute position, with charset 0. Outside any field, all four are 0. Nothing is written in
     * a protected field, on the field's attribute position or on the next field's attribute
     * position. A write inside a field sets bit 0x1 of the attribute character, which
     * buildAttributedText checks. A negative address comes back unchanged; any other comes back
     * modulo displaySize.
     */
    private int markCell(Screen3270 session, EmuField field, char value, int address) {
        if (address < 0) {
            return address;
        }
        boolean canMark = true;
        short displaySize = session.getDisplaySize();
        char[] chars = session.getCharacters();
        char[] highlightAttrs = session.getHighlights();
        char[] highlights = session.getForegrounds();
        char[] colors = session.getColors();
        char[] charsets = session.getCharsets();
        char highlight = 0;
        char fg = 0;
        char color = 0;
        char charset = 0;
        if (field != null) {
            EmuField prevField = field.previousVisible();
            if ((field.getIndex() == (address % displaySize))
                    || (field.isProtected())
                    || (prevField.getIndex() == (address % displaySize))) {
                canMark = false;
            }
            if (canMark) {
                highlight = highlightAttrs[field.getIndex()];
                fg = highlights[field.getIndex()];
                color = colors[field.getIndex()];
                charset = 0;
                chars[field.getIndex()] |= 1;
            }
        }
        if (canMark) {
            chars[address % displaySize] = value;
            highlightAttrs[address % displaySize] = highlight;
            highlights[address % displaySize] = fg;
            colors[address % displaySize] = color;
            charsets[address % displaySize] = charset;
        }
        return address % displaySize;
    }
}
