/*
 * Edits a screen held as five parallel per-cell arrays (characters, highlights, foregrounds,
 * colors, charsets), treating the display as a circular buffer of getDisplaySize() cells.
 * insertChar goes through doInsert, which checks the character and position, then either
 * overwrites the cursor cell (writeAtCursor) or shifts later cells right (insertShifting). It then
 * moves the cursor and reports the changed span through fireItemRange. deleteAt shifts cells left
 * within a field, and fillChars writes a string by calling insertChar once per character.
 */
package fenvaza.emulator;

class BufferEditor implements EditOperations {

    @Override
    public void insertChar(Screen3270 screen, char chIn, boolean adjust, boolean dbcs, boolean resetTag) {
        doInsert(screen, chIn, adjust, dbcs);
    }

    private void doInsert(Screen3270 screen, char ch, boolean adjust, boolean dbcs) {
        if (screen == null) {
            return;
        }
        if (screen.isBusy()) {
            throw new IllegalStateException();
        }

        // Any exception from validateChar replaces the character with '?' instead of aborting the
        // insert.
        try {
            CodePage.validateChar((short) ch, screen.getCodePage());
        } catch (Exception ex) {
            ch = '?';
        }

        short size = screen.getDisplaySize();
        short cursor = screen.getCursor();

        if (dbcs) {
            if (screen.encoder != null && !screen.encoder.allowChar(screen, cursor, ch)) {
                throw new IllegalStateException();
            }
        } else {
            if (screen.encoder != null && !screen.encoder.allowSpecial(screen, cursor, ch)) {
                throw new IllegalStateException();
            }
        }

        // Both write helpers advance the cursor, so the position before writing is kept as the
        // start of the repaint range.
        short origin = cursor;
        EmuField field = screen.getField(cursor);
        short tail;

        // Outside any field every cell is writable. Inside a field, writing on the field's start
        // cell or a character canWrite rejects throws IllegalStateException.
        if (field == null) {
            if (dbcs) {
                tail = insertShifting(screen, ch, field);
            } else {
                tail = writeAtCursor(screen, ch, field);
            }
        } else if (field.getIndex() != cursor) {
            if (screen.canWrite(field, ch)) {
                if (dbcs) {
                    tail = insertShifting(screen, ch, field);
                } else {
                    tail = writeAtCursor(screen, ch, field);
                }
            } else {
                throw new IllegalStateException();
            }
        } else {
            throw new IllegalStateException();
        }

        // If the advanced cursor lands on a field start it is moved off it: to the next cell for
        // an unprotected field, or past the previous unprotected field's start for a protected
        // numeric one. For example, with size 1920, an unprotected start at 1919 gives
        // (1919+1)%1920 = 0.
        short move = screen.getCursor();
        EmuField newField = screen.getField(move);
        if (newField != null && newField.getIndex() == move) {
            if (!newField.isProtected()) {
                move = (short) ((move + 1) % size);
            } else if (newField.isNumeric()) {
                EmuField prev = newField.findPrevUnprotected();
                move = (short) ((prev.getIndex() + 1) % size);
            }
            screen.setCursorAddress(move);
        }

        // For an overwrite the range is a single cell; for a shifting insert it runs to the stop
        // cell that insertShifting returned.
        if (adjust) {
            screen.fireItemRange(origin, tail);
        }
    }

    @Override
    public void deleteAt(Screen3270 screen, boolean atCursor) {
        if (screen == null) {
            return;
        }
        short size = screen.getDisplaySize();
        short cursor = screen.getCursor();
        short start = 0;

        if (atCursor) {
            start = cursor;
        } else {
            // Adding size before the remainder keeps the index non-negative: cursor 0 with size
            // 1920 gives 1919.
            start = (short) ((cursor - 1 + size) % size);
        }

        if (screen.encoder != null && !screen.encoder.isValidAt(screen, start)) {
            throw new IllegalStateException();
        }

        EmuField field = screen.getField(start);
        char[] chs = screen.getCharacters();
        char[] attrs = screen.getHighlights();
        char[] fgs = screen.getForegrounds();
        char[] bgs = screen.getColors();
        char[] cs = screen.getCharsets();
        short end = 0;

        if (field == null) {
            end = (short) (size - 1);
        } else if (field.getIndex() == start) {
            throw new IllegalStateException();
        } else if (field.isProtected()) {
            throw new IllegalStateException();
        } else {
            // When the field end lies before start, the field wraps past the buffer end, so size
            // is added to keep the loop bound increasing. For example, start 1910 and end 5 with
            // size 1920 give end 1925, and the loop reduces each index with % size.
            end = field.computePrevIndex();
            chs[field.getIndex()] |= 0x1;
            if (end < start) {
                end += size;
            }
        }

        // Each cell takes its successor's values in all five arrays, dropping the old content at
        // start.
        for (short i = start; i < end; i++) {
            chs[i % size] = chs[(i + 1) % size];
            attrs[i % size] = attrs[(i + 1) % size];
            fgs[i % size] = fgs[(i + 1) % size];
            bgs[i % size] = bgs[(i + 1) % size];
            cs[i % size] = cs[(i + 1) % size];
        }

        chs[end % size] = 0;
        attrs[end % size] = 0;
        fgs[end % size] = 0;
        bgs[end % size] = 0;
        cs[end % size] = 0;

        // After a backspace-style delete, the cursor returns to the removed cell and its old
        // position is repainted as well.
        if (!atCursor) {
            short from = cursor;
            screen.setCursorAddress(start);
            screen.fireItemRange(from, from);
        }
        screen.fireItemRange(start, end);
    }

    @Override
    public boolean fillChars(Screen3270 screen, int offSet, int length, String chars, boolean adjust) {
        if (screen == null) {
            return false;
        }
        if (screen.isBusy()) {
            throw new IllegalStateException();
        }

        short displaySize = screen.getDisplaySize();
        if (offSet < 0 || offSet >= displaySize) {
            throw new IllegalArgumentException("OffSet = " + offSet);
        }

        if (chars == null) {
            throw new IllegalArgumentException("Chars = null");
        }

        EmuField field = screen.getField((short) offSet);
        if (field != null && (field.isProtected() || field.getIndex() == offSet)) {
            return true;
        }

        int avail = 0;

        // The writable span ends at the index of the preceding field, skipping a sentinel, and may
        // wrap. For example, size 1920, offSet 1900 and fieldEnd 10 give 1920+10-1900 = 30.
        if (field != null) {
            short fieldEnd = 0;

            if (field.getPrevious().isSentinel()) {
                fieldEnd = field.getPrevious().getPrevious().getIndex();
            } else {
                fieldEnd = field.getPrevious().getIndex();
            }

            if (fieldEnd >= offSet) {
                avail = fieldEnd - offSet;
            } else {
                avail = displaySize + fieldEnd - offSet;
            }
        } else {
            avail = displaySize - offSet;
        }

        // A length of -1 means only the field span limits the write.
        if (length != -1 && length < avail) {
            avail = length;
        }

        screen.moveCursorAt((short) offSet, adjust);

        boolean complete = false;

        // Characters that canWriteAt rejects are skipped and use no space. The loop ends when
        // either the string or the available space runs out.
        for (int i = 0; i < chars.length() && avail > 0; i++) {
            if (screen.canWriteAt(screen.getCursor(), chars.charAt(i))) {
                boolean error = false;
                try {
                    insertChar(screen, chars.charAt(i), adjust, false, true);
                } catch (IllegalArgumentException ex) {
                    error = true;
                }

                if (!error) {
                    avail--;
                }
            }
        }

        complete = (avail <= 0);

        // When an explicit length is left unfilled, the remaining cells from the cursor are zeroed
        // in the character array only.
        if (length != -1 && !complete) {
            short current = screen.getCursor();
            char[] chs = screen.getCharacters();

            int last = current;
            for (int j = current; avail > 0; j++, avail--) {
                chs[j % displaySize] = 0;
                last = j;
            }

            if (adjust) {
                screen.fireItemRange(current, (short) last);
            }
        }

        return complete;
    }

    /**
     * Inside a field, the written cell copies the field start's highlight, colors and charset, and
     * the start cell's low bit is set. Outside fields these attributes are zeroed. Returns the
     * written index.
     */
    private short writeAtCursor(Screen3270 screen, char ch, EmuField active) {
        short cursor = screen.getCursor();
        short tail = cursor;
        short size = screen.getDisplaySize();
        char[] chs = screen.getCharacters();
        char[] attrs = screen.getHighlights();
        char[] fgs = screen.getForegrounds();
        char[] bgs = screen.getColors();
        char[] css = screen.getCharsets();
        if (active == null) {
            chs[cursor] = ch;
            attrs[cursor] = 0;
            fgs[cursor] = 0;
            bgs[cursor] = 0;
            css[cursor] = 0;
        } else {
            chs[cursor] = ch;
            attrs[cursor] = attrs[active.getIndex()];
            fgs[cursor] = fgs[active.getIndex()];
            bgs[cursor] = bgs[active.getIndex()];
            css[cursor] = css[active.getIndex()];
            chs[active.getIndex()] |= 0x1;
        }

        screen.setCursorAddress((short) ((cursor + 1) % size));
        return tail;
    }

    /**
     * Shifts cells right to make room at the cursor, stopping at the first zero cell up to the
     * field end. Failing that, it stops at the span's last cell if that cell is a blank (0x20);
     * with no such cell it throws IllegalStateException.
     */
    private short insertShifting(Screen3270 screen, char value, EmuField active) {
        short cursor = screen.getCursor();
        short size = screen.getDisplaySize();
        short origin = cursor;
        short stop = -1;
        short lastBlank = -1;
        char carry = value;
        char[] chs = screen.getCharacters();
        char[] attrs = screen.getHighlights();
        char[] fgs = screen.getForegrounds();
        char[] bgs = screen.getColors();
        char[] css = screen.getCharsets();
        short limit = 0;

        if (active == null) {
            limit = (short) (size - 1);
        } else {
            limit = active.computePrevIndex();
            if (limit < origin) {
                limit += size;
            }
        }

        // For example, cells 100..105 holding A,B,0 stop at 102, while A,B,C,D,E,' ' with no zero
        // give a stop of 105 through lastBlank.
        for (short i = origin; i <= limit; i++) {
            if (chs[i % size] == 0) {
                stop = i;
                break;
            }
            if (chs[i % size] == 0x20) {
                lastBlank = i;
            } else {
                lastBlank = -1;
            }
        }

        if (stop == -1) {
            stop = lastBlank;
        }

        if (stop == -1) {
            throw new IllegalStateException();
        }

        char carryAttr = 0;
        char carryFg = 0;
        char carryBg = 0;
        char carryCs = 0;

        // The inserted character takes the field start's attributes; outside fields they stay
        // zero.
        if (active != null) {
            chs[active.getIndex()] |= 0x1;
            carryAttr = attrs[active.getIndex()];
            carryFg = fgs[active.getIndex()];
            carryBg = bgs[active.getIndex()];
            carryCs = css[active.getIndex()];
        }

        // Each cell's old values move into the carry variables and are written to the next cell.
        // The content from origin to stop thus moves right by one, and the old stop value is lost.
        for (short i = origin; i <= stop; i++) {
            char tmpCh = chs[i % size];
            char tmpAttr = attrs[i % size];
            char tmpFg = fgs[i % size];
            char tmpBg = bgs[i % size];
            char tmpCs = css[i % size];

            chs[i % size] = carry;
            bgs[i % size] = carryBg;
            attrs[i % size] = carryAttr;
            fgs[i % size] = carryFg;
            css[i % size] = carryCs;

            carry = tmpCh;
            carryAttr = tmpAttr;
            carryFg = tmpFg;
            carryBg = tmpBg;
            carryCs = tmpCs;
        }

        screen.setCursorAddress((short) ((cursor + 1) % size));
        return (short) (stop % size);
    }
}
