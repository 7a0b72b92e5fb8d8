/*
 * Copies rectangular blocks of a 3270-style screen buffer out as newline-separated text, and
 * pastes text back in line by line starting at the cursor. The copy path reads cells directly from
 * the model's character array. It turns nulls and hidden fields into spaces and drops
 * shift-out/shift-in markers (0x0e/0x0f) and the 0xFFFF second-half filler of double-width
 * characters; the wrapped variant also clears the unprotected cells it read. Pasting runs each
 * line through computeLeadOffset, expandRun and layoutText, then through writeCharsAt and setCell,
 * which write straight into the model's arrays. Each step ends with fireItemRange to repaint the
 * changed span.
 */
package fenvaza.emulator;

import fenvaza.connect.TerminalSize;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

// Text layout strategies for lining up character sequences in the screen buffer

public class TextLayout implements ClipboardOps
{
    /**
     * Layout choices made by layoutText from the target field's state; only their distinctness
     * matters.
     */
    private static final int MODE_PLAIN = 0;
    private static final int MODE_SINGLE = 1;
    private static final int MODE_DOUBLE = 2;

    /**
     * Only offset 0 is handled and any other offset returns null. The bounds are inclusive, so
     * sy=2, ey=4 copies 3 rows.
     */
    public String formatRange(Screen3270 model, int sy, int sx, int ey, int ex, int offset)
    {
        String stuff = null;

        if (offset == 0)
        {
            stuff = extractBlock(model, sy, sx, ey-sy+1, ex-sx+1);
        }

        return stuff;
    }

    /**
     * Same as formatRange, but extractBlockWrapped also blanks the unprotected cells it copies.
     */
    public String formatRangeStyled(Screen3270 model, int sy, int sx, int ey, int ex, int offset)
    {
        String stuff = null;

        if (offset == 0)
        {
            stuff = extractBlockWrapped(model, sy, sx, ey-sy+1, ex-sx+1);
        }

        return stuff;
    }

    /**
     * Only size 0 pastes; any other size leaves the screen untouched.
     */
    public void pasteRange(Screen3270 model, String text, int size)
    {
        if (size == 0)
        {
            writeLines(model, text);
        }

        return;
    }

    /**
     * Returns an empty string unless all four corners of the block are valid screen positions.
     */
    private String extractBlock(Screen3270 model, int sy, int sx, int height, int width)
    {
        String result = "";

        TerminalSize ts = TerminalSize.forSize(model.getDisplayColumns(), model.getDisplayRows());

        if (ts.isValidRow(sy) && ts.isValidColumn(sx) && ts.isValidRow(sy + height - 1) && ts.isValidColumn(sx + width - 1))
        {
            int x = 0;
            int y = 0;

            int pos = 0;

            StringBuffer data = new StringBuffer();

            char[] buffer = model.getCharacters();
            short length = model.getDisplaySize();

            boolean emptyFlag = model.isFieldListEmpty();

            EmuField fp = null;

            for (y = 0; y < height; y++)
            {
                // Each row starts from its own offset, so rows do not run into each other even
                // when the block is narrower than the screen.
                pos = ts.toOffset(sy + y, sx);

                // With no fields defined, fp stays null and every cell is treated as plain,
                // visible text.
                if (!emptyFlag)
                {
                    fp = model.getField((short) pos);
                }

                // lead (-1, 0 or +1) and incr (0 or +1) widen the row by a cell so that a
                // double-width pair split by the block edge is copied whole.
                int lead = computeLeadOffset(model, ts, fp, pos);
                int incr = adjustPairAt(model, ts, pos + width - 1);

                for (x = pos + lead; x < pos + width + incr; x++)
                {
                    // The offset wraps modulo the display size, so a row that runs past the last
                    // cell continues from cell 0.
                    int cursor = x%length;

                    if (fp != null)
                    {
                        // On reaching the attribute cell of fp.previousVisible(), that field
                        // governs the rest of the row.
                        EmuField bp = fp.previousVisible();

                        if (bp.getIndex() == cursor)
                        {
                            fp = bp;
                        }
                    }

                    boolean addFlag = true;
                    char ch = buffer[cursor];

                    boolean hiddenFlag = false;

                    if (fp != null)
                    {
                        // Both bits of 0x0c set marks the field as hidden, and its contents are
                        // copied as spaces.
                        hiddenFlag = ((fp.getAttribute() & 0x0c) == 0x0c);
                    }

                    if (ch == 0x00 || hiddenFlag == true)
                    {
                        ch = 0x20;
                    }
                    else if (ch == 0x0e || ch == 0x0f)
                    {
                        ch = 0x20;
                        addFlag = false;
                    }
                    else if (ch == 0xFFFF)
                    {
                        ch = 0x20;
                        addFlag = false;
                    }
                    else if (fp != null)
                    {
                        // The field's own attribute cell shows as a space.
                        if (fp.getIndex() == cursor)
                        {
                            ch = 0x20;
                        }
                    }

                    if (addFlag == true)
                    {
                        data.append(ch);
                    }
                }

                // Every row, including the last, ends with a newline.
                data.append('\n');
            }

            result = data.toString();
        }

        return result;
    }

    // Extract text from the screen buffer and clear the unprotected cells it came from

    private String extractBlockWrapped(Screen3270 model, int sy, int sx, int height, int width)
    {
        String result = "";

        TerminalSize ts = TerminalSize.forSize(model.getDisplayColumns(), model.getDisplayRows());

        if (ts.isValidRow(sy) && ts.isValidColumn(sx) && ts.isValidRow(sy + height - 1) && ts.isValidColumn(sx + width - 1))
        {
            int x = 0;
            int y = 0;

            int pos = 0;
            // Offset of the last shift-out seen in the current row, or -1; it is reset on each new
            // row and at each field switch, so a pair is matched only within one field.
            int sp = -1;

            StringBuffer data = new StringBuffer();

            char[] buffer = model.getCharacters();
            short length = model.getDisplaySize();

            boolean emptyFlag = model.isFieldListEmpty();

            EmuField fp = null;
            EmuField bp = null;

            for (y = 0; y < height;  y++)
            {
                pos = ts.toOffset(sy + y, sx);

                sp = -1;

                if (!emptyFlag)
                {
                    fp = model.getField((short) pos);
                }

                int lead = computeLeadOffset(model, ts, fp, pos);
                int incr = adjustPairAt(model, ts, pos + width - 1);

                // Set whenever a cell has been cleared; it is consumed when a repaint is fired.
                boolean fixUpScreenFlag = false;

                for (x = pos + lead; x < pos + width + incr; x++)
                {
                    int cursor = x%length;

                    if (fp != null)
                    {
                        bp = fp.previousVisible();

                        if (bp.getIndex() == cursor)
                        {
                            // Before leaving a field whose cells were cleared, repaint it if its
                            // attribute cell carries bit 0x01, which setCell sets on every write.
                            if (fixUpScreenFlag == true)
                            {
                                if ((buffer[fp.getIndex()] & 0x01) > 0)
                                {
                                    model.fireItemRange(fp.nextIndex(), fp.computePrevIndex());

                                    fixUpScreenFlag = false;
                                }
                            }

                            fp = bp;

                            sp = -1;
                        }
                    }

                    boolean addFlag = true;
                    char ch = buffer[cursor];

                    boolean hiddenFlag = false;

                    if (fp != null)
                    {
                        hiddenFlag = ((fp.getAttribute() & 0x0c) == 0x0c);
                    }

                    if (ch == 0x00 || hiddenFlag == true)
                    {
                        ch = 0x20;
                    }
                    else if (ch == 0x0e || ch == 0x0f)
                    {
                        ch = 0x20;
                        addFlag = false;
                    }
                    else if (ch == 0xFFFF)
                    {
                        ch = 0x20;
                        addFlag = false;
                    }
                    else if (fp != null)
                    {
                        if (fp.getIndex() == cursor)
                        {
                            ch = 0x20;
                        }
                    }

                    // Only cells outside any field, or inside an unprotected field other than its
                    // attribute cell, are cleared.
                    if ( fp == null || (fp != null && fp.isProtected() == false && fp.getIndex() != cursor))

                    {
                        // Shift markers are never cleared one by one. A shift-out and the next
                        // shift-in are cleared together only when the field is locked, so an
                        // unlocked field keeps its marker structure.
                        if (buffer[cursor] == 0x0e || buffer[cursor] == 0x0f)
                        {
                            if (buffer[cursor] == 0x0e)
                            {
                                sp = cursor;
                            }
                            else if (buffer[cursor] == 0x0f)
                            {
                                if (sp != -1)
                                {
                                    if (fp != null && fp.isLocked() == true)
                                    {
                                        setCell(model, fp, (char) 0x00, sp);
                                        setCell(model, fp, (char) 0x00, cursor);

                                        fixUpScreenFlag = true;
                                    }

                                    sp = -1;
                                }
                            }
                        }
                        else
                        {
                            // setCell refuses this write for protected fields and attribute cells,
                            // but the flag is still set.
                            setCell(model, fp, (char) 0x00, cursor);

                            fixUpScreenFlag = true;
                        }
                    }

                    if (addFlag == true)
                    {
                        data.append(ch);
                    }
                }

                data.append('\n');

                // Without fields, the whole row span is repainted; with fields, only the current
                // field is repainted, and only if its bit 0x01 is set.
                if (fp == null)
                {
                    if (fixUpScreenFlag == true)
                    {
                        model.fireItemRange((short) pos, (short) (pos + width - 1));
                        fixUpScreenFlag = false;
                    }
                }
                else
                {
                    if (fixUpScreenFlag == true)
                    {
                        if ((buffer[fp.getIndex()] & 0x01) > 0)
                        {
                            model.fireItemRange(fp.nextIndex(), fp.computePrevIndex());

                            fixUpScreenFlag = false;
                        }
                    }
                }
            }

            result = data.toString();
        }

        return result;
    }

    /**
     * Each text line goes to the next screen row at the cursor's column, so pasted lines stay
     * left-aligned under the cursor.
     */
    private void writeLines(Screen3270 model, String text)
    {
        if (text == null)
        {
            return;
        }

        int pos = model.getCursor();

        TerminalSize ts = TerminalSize.forSize(model.getDisplayColumns(), model.getDisplayRows());

        int pos_y = ts.rowOf(pos);
        int pos_x = ts.columnOf(pos);

        // Number of rows from the cursor row to the last row inclusive when rows number from 1;
        // with 24 rows and the cursor on row 20 this gives 5.
        int MAX_Y = ts.getRows() - pos_y + 1;
        int MAX_X = ts.getColumns() - pos_x + 1;

        StringReader inPipe = new StringReader(text);
        BufferedReader sc = new BufferedReader(inPipe);

        char[] buffer = model.getCharacters();
        boolean emptyFlag = model.isFieldListEmpty();
        EmuField fp = null;

        // Because fp is reassigned only when fields exist, a screen with no fields keeps fp null
        // for every row.
        for (int y = 0; y < MAX_Y; y++)
        {
            pos = ts.toOffset(pos_y + y, pos_x);

            if (!emptyFlag)
            {
                fp = model.getField((short) pos);
            }

            // Pasting stops at the first row that begins in a protected field, and the remaining
            // lines are dropped.
            if (fp != null && fp.isProtected() == true)
            {
                break;
            }

            String result = null;

            try
            {
                // readLine splits on \n, \r or \r\n, so text from any platform is split into the
                // same rows.
                result = sc.readLine();
            }
            catch (IOException ie)
            {
                result = null;
            }

            // A null line means the text is used up; an IOException is treated the same way.
            if (result == null)
            {
                break;
            }

            // An over-long line is cut to one less than the column count; with 80 columns, a
            // 100-character line keeps 79.
            if (result.length() > ts.getColumns())
            {
                result = result.substring(0, ts.getColumns() - 1);
            }

            int lead = computeLeadOffset(model, ts, fp, pos);
            int adjPos = pos + lead;

            // run is the number of free cells from adjPos to the end of the field on this row;
            // layoutText fits the line into it.
            int run = expandRun(model, ts, fp, adjPos);
            String line = layoutText(model, fp, result, adjPos, run);

            // lastPos is the unwrapped offset of the last cell attempted, or adjPos when the line
            // is empty.
            int lastPos = writeCharsAt(model, fp, line, adjPos);

            boolean dirtyFlag = false;

            // Only a non-empty write is repainted: into a field whose bit 0x01 is now set, into a
            // sentinel field, or onto a screen with no fields.
            if (line != null && line.length() > 0 && lastPos >= 0)
            {
                if (fp != null && (buffer[fp.getIndex()] & 0x01) > 0)
                {
                    dirtyFlag = true;
                }
                else if (fp == null || fp != null && fp.isSentinel() == true)
                {
                    dirtyFlag = true;
                }
            }

            if (dirtyFlag == true)
            {
                model.fireItemRange((short) adjPos, (short) lastPos);

                dirtyFlag = false;
            }
        }

        return;
    }

    // Reformat text to fit onto the screen buffer

    private String layoutText(Screen3270 model, EmuField fp, String text, int pos, int run)
    {
        String result = "";

        if (pos < 0) return result;
        if (model == null) return result;
        if (text == null) return result;
        if (text.length() == 0) return result;

        char[] buffer = model.getCharacters();
        short length  = model.getDisplaySize();

        int mode = MODE_PLAIN;

        if (fp != null && RangeUtil.isOpenAtCell(model, fp))
        {
            mode = MODE_DOUBLE;
        }
        else if (fp != null && fp.isLocked() == true)
        {
            mode = MODE_SINGLE;
        }

        switch (mode)
        {
            case MODE_PLAIN:
                result = layoutSimple(model, fp, text, pos, run);
                break;

            case MODE_SINGLE:
                result = layoutBoundary(model, fp, text, pos, run);
                break;

            case MODE_DOUBLE:
                result = layoutDoubleWidth(model, fp, text, pos, run);
                break;
        }

        return result;
    }

    // Reformat text as double-width characters

    private String layoutDoubleWidth(Screen3270 model, EmuField fp, String text, int pos, int run)
    {
        StringBuffer result = new StringBuffer();

        for (int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);

            // toFullWidthChar maps only the four delimiter characters, and every other input
            // yields its default full-width question mark.
            if (isFullWidthChar(model, ch) == false)
            {
                ch = toFullWidthChar(ch);
            }

            if (run - 2 < 0)
            {
                break;
            }

            result.append(ch);
            result.append((char) 0xFFFF);

            run -= 2;
        }

        return result.toString();
    }

    // Reformat text to fit the current range in the screen buffer

    // 1) determine if we will overwrite at either end of the range

    // 2) scan the text and place SO,SI around double-width characters

    private String layoutBoundary(Screen3270 model, EmuField fp, String text, int pos, int run)
    {
        StringBuffer result = new StringBuffer();

        if (model == null) return result.toString();

        char[] buffer = model.getCharacters();

        if (buffer == null) return result.toString();

        short length = model.getDisplaySize();

        // The first cell opens with shift-in when pos already lies inside a double-width range,
        // keeps an existing marker at pos, and otherwise opens with shift-out.
        if (RangeUtil.rangeFor(model, fp, pos) != null)
        {
            result.append((char) 0x0f); // SI
        }
        else
        {
            char ch = buffer[pos%length];

            if (ch == 0x0e || ch == 0x0f)
            {
                result.append(ch);
            }
            else
            {
                result.append((char) 0x0e); // SO
            }
        }

        for (int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);

            // Characters that are neither full-width, encodable nor delimiters add nothing and are
            // dropped.
            if (isFullWidthChar(model, ch) == true)
            {
                if (result.length() > 0 && result.charAt(result.length() - 1) == 0x0f)
                {
                    result.setCharAt(result.length() - 1, ch);
                    result.append((char) 0xFFFF);
                    result.append((char) 0x0f);  // SI
                }
                else if (result.length() > 0 && result.charAt(result.length() - 1) == 0x0e)
                {
                    result.append(ch);
                    result.append((char) 0xFFFF);
                    result.append((char) 0x0f);  // SI
                }
            }
            else if (canEncode(model, ch) == true)
            {
                if (result.length() > 0 && result.charAt(result.length() - 1) == 0x0f)
                {
                    result.append(ch);
                    result.append((char) 0x0e);  // SO
                }
                else if (result.length() > 0 && result.charAt(result.length() - 1) == 0x0e)
                {
                    result.setCharAt(result.length() - 1, ch);
                    result.append((char) 0x0e);  // SO
                }
            }
            else if (isDelimiter(ch) == true)
            {
                if (result.length() > 0 && result.charAt(result.length() - 1) == 0x0f)
                {
                    char chmap = toFullWidthChar(ch);

                    result.setCharAt(result.length() - 1, chmap);
                    result.append((char) 0xFFFF);
                    result.append((char) 0x0f);  // SI
                }
                else if (result.length() > 0 && result.charAt(result.length() - 1) == 0x0e)
                {
                    char chmap = toAsciiChar(ch);

                    result.setCharAt(result.length() - 1, chmap);
                    result.append((char) 0x0e);  // SO
                }
            }
        }

        // A trailing shift-out opens nothing and is removed.
        if (result.length() > 0 && result.charAt(result.length() - 1) == 0x0e)
        {
            result.setLength(result.length() - 1);
        }

        // Trimming works from the end. A shift-in preceded by shift-out drops both. Otherwise a
        // whole double-width character is dropped and the shift-in moved onto it: with run=4, the
        // sequence A, 0xFFFF, B, 0xFFFF, SI (5 cells) becomes A, 0xFFFF, SI.
        while (result.length() > run)
        {
            char ch = result.charAt(result.length() - 1);

            if (ch == (char) 0x0f) // SI
            {
                if (result.length() > 1)
                {
                    if (result.charAt(result.length() - 2) == (char) 0x0e)
                    {
                        result.setLength(result.length() - 2);
                    }
                    else
                    {
                        result.setLength(result.length() - 2);
                        result.setCharAt(result.length() - 1, ch);
                    }
                }
                else
                {
                    result.setLength(result.length() - 1);
                }
            }
            else
            {
                result.setLength(result.length() - 1);
            }
        }

        int sx;

        if (result.length() > 0)
        {
            // sx is the offset of the last cell the text will cover; the buffer cells just after
            // it decide how the end is padded.
            sx = pos + result.length() - 1;

            int[] range = RangeUtil.rangeFor(model, fp, sx);

            if (range != null)
            {
                // Matching parity between sx and the range start decides which padding applies.
                // Spaces, a shift-out, or dropping the trailing shift-in keep the existing
                // double-width pairs and markers after the pasted text aligned.
                if ((range[0]%2) == (sx%2))
                {
                    if (result.charAt(result.length() - 1) == 0x0f)
                    {
                        if (buffer[(sx + 1)%length] != 0x0f)
                        {
                            result.append(' ');

                            if (buffer[(sx + 2)%length] != 0x0f)
                            {
                                result.append((char) 0x0e);  // SO
                            }
                        }
                        else
                        {
                            result.append(' ');
                        }
                    }
                    else
                    {
                        result.append(' ');

                        if (buffer[(sx + 1)%length] == 0x0f)
                        {
                            result.append(' ');
                        }
                        else
                        {
                            result.append((char) 0x0e);  // SO
                        }
                    }
                }
                else
                {
                    if (result.charAt(result.length() - 1) == 0x0f)
                    {
                        if (buffer[(sx + 1)%length] == 0x0f)
                        {
                            result.append(' ');
                        }
                        else
                        {
                            result.setLength(result.length() - 1);
                        }
                    }
                    else
                    {
                        if (buffer[(sx + 1)%length] == 0x0f)
                        {
                            result.append(' ');
                        }
                        else
                        {
                            result.append((char) 0x0e);  // SO
                        }
                    }
                }
            }
            else
            {
                result.charAt(result.length() - 1);

                // Outside a range, an existing shift-out at the last covered cell is padded with a
                // space and, unless a shift-in follows, a new shift-out or a second space.
                if (buffer[sx%length] == 0x0e) // SO
                {
                    result.append(' ');

                    if (buffer[(sx + 1)%length] != 0x0f)
                    {
                        if (buffer[(sx + 2)%length] == 0x0f)
                        {
                            result.append(' ');
                        }
                        else
                        {
                            result.append((char) 0x0e);  // SO
                        }
                    }
                }
                else if (buffer[sx%length] == 0x0f && result.charAt(result.length() - 1) != 0x0f) // SI
                {
                    result.append(' ');
                }
            }
        }

        return result.toString();
    }

    // Reformat text over the SO/SI markers already in the screen buffer

    private String layoutSimple(Screen3270 model, EmuField fp, String text, int pos, int run)
    {
        StringBuffer result = new StringBuffer();

        if (model == null) return result.toString();

        char[] buffer = model.getCharacters();

        if (buffer == null) return result.toString();

        short length = model.getDisplaySize();

        int op;

        op = pos;

        boolean dwcsFlag = false;

        int[] span = RangeUtil.rangeFor(model, fp, pos);

        // Starting inside a double-width range begins in double-width state even without a
        // shift-out at pos.
        if (span != null && span[0] != -1 && span[1] != -1)
        {
            dwcsFlag = true;
        }

        int count = run;

        for (int i = 0; i < text.length(); i++)
        {
            char ch = buffer[op%length];

            // A shift-out immediately followed by shift-in is an empty pair; both are copied and
            // the state returns to single-width.
            if (ch == (char) 0x0e)
            {
                dwcsFlag = true;
                op++;

                result.append(ch);
                count--;

                ch = buffer[op%length];

                if (ch == (char) 0x0f)
                {
                    dwcsFlag = false;

                    op++;
                    result.append(ch);
                    count--;

                    if (count <= 0)
                    {
                        break;
                    }
                }
            }
            else if (ch == (char) 0x0f)
            {
                dwcsFlag = false;

                op++;
                result.append(ch);
                count--;
            }

            if (dwcsFlag == true)
            {
                // When the cell after next is a shift-in, it is copied now and the state closes
                // before the character is placed.
                if (buffer[(op + 1)%length] == (char) 0x0f)
                {
                    dwcsFlag = false;

                    ch = buffer[(op + 1)%length];
                    op++;

                    result.append(ch);
                    count--;

                    if (count <= 0)
                    {
                        break;
                    }
                }
            }

            ch = text.charAt(i);

            if (dwcsFlag == true)
            {
                if (isFullWidthChar(model, ch) == false)
                {
                    if (isDelimiter(ch) == false)
                    {
                        ch = toFullWidthChar(ch);
                    }
                }

                op++;

                result.append(ch);
                count--;

                op++;

                result.append((char) 0xFFFF);
                count--;

                // A shift-in right after the pair is skipped over: op and count advance without
                // anything being appended.
                if (buffer[(op + 1)%length] == (char) 0x0f)
                {
                    op++;
                    count--;
                }
            }
            else
            {
                // A character the code page cannot encode, unless it is a delimiter, is replaced
                // by toAsciiChar, which yields '?' for anything but the four full-width
                // delimiters.
                if (canEncode(model, ch) == false)
                {
                    if (isDelimiter(ch) == false)
                    {
                        ch = toAsciiChar(ch);
                    }
                }

                op++;

                result.append(ch);
                count--;
            }

            if (count <= 0)
            {
                break;
            }
        }

        return result.toString();
    }

    // Write text into the screen buffer and return the last position written

    private int writeCharsAt(Screen3270 model, EmuField fp, String s, int pos)
    {
        int hi = pos;

        if (model == null)
        {
            return hi;
        }

        if (s == null)
        {
            return hi;
        }

        if (pos < 0)
        {
            return hi;
        }

        char[] ib = model.getCharacters();

        if (ib == null)
        {
            return hi;
        }

        short length = model.getDisplaySize();

        StringBuffer ob = new StringBuffer(s);

        for (int i = 0; i < ob.length(); i++)
        {
            setCell(model, fp, ob.charAt(i), pos + i);

            hi = pos + i;
        }

        return hi;
    }

    // Adjust start position to line up with a double-width character pair

    private int computeLeadOffset(Screen3270 model, TerminalSize ts, EmuField fp, int pos)
    {
        int newPos = 0;

        int[] span = RangeUtil.rangeFor(model, fp, pos);

        if (span != null && span[0] != -1 && span[1] != -1)
        {
            int[] trim = RangeUtil.trimRange(model, span);

            if (trim != null && trim[0] != -1 && trim[1] != -1)
            {
                if ((trim[0]%2) != (pos%2))
                {
                    int y = ts.rowOf(pos);
                    int x = ts.columnOf(pos);

                    if (x > 1)
                    {
                        newPos = -1;
                    }
                    else
                    {
                        newPos = 1;
                    }
                }
            }
        }

        return newPos;
    }

    // Adjust extent based upon characters found at active position

    private int adjustPairAt(Screen3270 model, TerminalSize ts, int pos)
    {
        int newPos = 0;

        int[] span = RangeUtil.rangeOf(model, pos);

        if (span != null && span[0] != -1 && span[1] != -1)
        {
            int[] trim = RangeUtil.trimRange(model, span);

            if (trim != null && trim[0] != -1 && trim[1] != -1)
            {
                if ((trim[0]%2) == (pos%2))
                {
                    int y = ts.rowOf(pos);
                    int x = ts.columnOf(pos);

                    newPos = 1;
                }
            }
        }

        return newPos;
    }

    // Compute count of available positions in text range

    private int expandRun(Screen3270 model, TerminalSize ts, EmuField fp, int pos)
    {
        int count = 0;

        int[] span = RangeUtil.spanOf(model, fp);

        if (span != null && span[0] != -1 && span[1] != -1)
        {
            if (RangeUtil.spanContains(model, fp, pos) == false)
            {
                return count;
            }

            span[0] = pos;

            int sy = ts.rowOf(span[0]);
            int sx = ts.columnOf(span[0]);

            int ey = ts.rowOf(span[1]);
            int ex = ts.columnOf(span[1]);

            if (sy != ey || (sy == ey && sx > ex))
            {
                span[1] = ts.toOffset(sy, ts.getColumns());
            }

            count = span[1] - span[0] + 1;
        }

        return count;
    }

    /**
     * A negative position is never full-width; other positions wrap modulo the display size.
     */
    private boolean isFullWidthAt(Screen3270 model, int pos)
    {
        if (pos < 0)
        {
            return false;
        }

        return isFullWidthChar(model, model.getCharacters()[pos%model.getDisplaySize()]);
    }

    /**
     * A fresh scanner for the model's code page is used on each call, so no state carries between
     * characters. A character counts as full-width only if the scanner is ready and complete after
     * this one code.
     */
    private boolean isFullWidthChar(Screen3270 model, char ch)
    {
        boolean isFullWidth = false;

        SequenceScanner is = new SequenceScanner(model.getCodePage());

        is.acceptCode((short) ch, false);

        if (is.isReady() && is.isComplete())
        {
            isFullWidth = true;
        }

        return isFullWidth;
    }

    /**
     * Maps the full-width question mark, ampersand, greater-than sign and ideographic space to
     * their ASCII forms; any other character becomes '?'.
     */
    private char toAsciiChar(char ch)
    {
        char chmap = 0x3f;  // ?

        switch (ch)
        {
            case 0xFF1F:
                chmap = 0x3f;
                break;
            case 0xFF06:
                chmap = 0x26;
                break;
            case 0xFF1E:
                chmap = 0x3e;
                break;
            case 0x3000:
                chmap = 0x20;
                break;
        }

        return chmap;
    }

    /**
     * Reverse of toAsciiChar for the four ASCII delimiters; any other character becomes the
     * full-width question mark.
     */
    private char toFullWidthChar(char ch)
    {
        char chmap = 0xFF1F;

        switch (ch)
        {
            case 0x3f: // ?
                chmap = 0xFF1F;
                break;

            case 0x26: // &
                chmap = 0xFF06;
                break;

            case 0x3e: // >
                chmap = 0xFF1E;
                break;

            case 0x20: // (space)
                chmap = 0x3000;
                break;
        }

        return chmap;
    }

    /**
     * Decided by encodability in the model's code page, with positions wrapping modulo the display
     * size.
     */
    private boolean isDoubleWidthAt(Screen3270 model, int pos)
    {
        if (pos < 0)
        {
            return false;
        }

        return canEncode(model, model.getCharacters()[pos%model.getDisplaySize()]);
    }

    /**
     * Any exception from the encodability check, whatever its type, counts as "cannot encode".
     */
    private boolean canEncode(Screen3270 model, char ch)
    {
        boolean flag = false;

        try
        {
            CodePage.checkEncodable((short) ch, model.getCodePage());

            flag = true;
        }
        catch (Exception ex)
        {
        }

        return flag;
    }

    /**
     * Matches the same four characters, in both forms, that toAsciiChar and toFullWidthChar
     * convert.
     */
    private boolean isDelimiter(char ch)
    {
        boolean flag = false;

        switch (ch)
        {
            case 0xFF1F:
            case 0x3f:
            case 0xFF06:
            case 0x26:
            case 0xFF1E:
            case 0x3e:
            case 0x3000:
            case 0x20:
                flag = true;
                break;
        }

        return flag;
    }

    /**
     * Writes ch at pos modulo the display size and copies the field's highlight, foreground and
     * color onto the cell with charset 0; without a field, all three are 0. It writes nothing for
     * a negative pos, for a protected field, or for the attribute cell of the field or of its
     * previousVisible. The wrapped offset is returned in all other cases.
     */
    private int setCell(Screen3270 model, EmuField fp, char ch, int pos)
    {
        if (pos < 0)
        {
            return pos;
        }

        short length = model.getDisplaySize();

        char[] ib = model.getCharacters();

        char[] id = model.getHighlights();
        char[] ie = model.getForegrounds();
        char[] ic = model.getColors();

        char[] io = model.getCharsets();

        char oa = 0x00;
        char oe = 0x00;
        char oc = 0x00;

        int oo = 0;

        boolean writeFlag = true;

        if (fp != null)
        {
            EmuField bp = fp.previousVisible();

            if (fp.getIndex() == pos%length || fp.isProtected() == true || bp.getIndex() == pos%length)
            {
                writeFlag = false;
            }

            if (writeFlag == true)
            {
                oa = id[fp.getIndex()];
                oe = ie[fp.getIndex()];
                oc = ic[fp.getIndex()];

                oo = 0;

                // Bit 0x01 on the attribute cell records that the field was changed; writeLines
                // and extractBlockWrapped test it before repainting.
                ib[fp.getIndex()] |= (0x01);  // MDT
            }
        }

        if (writeFlag == true)
        {
            ib[pos%length] = ch;

            id[pos%length] = oa;
            ie[pos%length] = oe;
            ic[pos%length] = oc;

            io[pos%length] = (char) oo;
        }

        return (pos%length);
    }
}
