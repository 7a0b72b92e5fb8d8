package fenvaza.emulator;

/**
 * Collects field values by walking the screen ring within the current range.
 */
public class RingRange extends FieldValidator {
    char[] buffer = null;
    int start = 0;
    int end = 0;
    boolean atEdge = false;

    private int span = 0;
    private int size = 1920;

    /**
     * Creates a range scanner.
     */
    public RingRange(Screen3270 screen3270,
        EmuField field,
        int fieldIndex)
    {
        index = fieldIndex;
        maxLength = screen3270.getCodePage(); // code page
        buffer = screen3270.getCharacters();
        index = fieldIndex;
        size = screen3270.getDisplaySize();

        if (field == null) { // no field: the whole screen

            atEdge = false;
            start = 0;
            end = size - 1;
            span = size;

            // these range types need a field: mark as invalid
            switch (index) {
                case 1:
                case 2:
                case 4:
                    index = -1;
                    break;
            }
        } else {  // range following the field

            int startLoc = field.getIndex();
            atEdge = RangeUtil.isOpenAt(screen3270, startLoc);

            EmuField nextField = field.getPrevious();
            if (nextField.isSentinel())
                nextField = nextField.getPrevious();

            int endLoc = nextField.getIndex();
            if (endLoc != startLoc)
                span = ((endLoc + size) - startLoc - 1) % size;
            else // last field, wraps
                span = size - 1;

            if (span > 0) {
                start = startLoc + 1;
                end = startLoc + span;
            } else { // no valid range
                start = -1;
                end = -1;
            }

            // these range types do not apply to a field: mark as invalid
            switch (index) {
                case 0:
                case 3:
                    index = -1;
                    break;
            }
        }
    }

    /** Copies the current range into the supplied buffer. */
    @Override
    public int validate(char[] inVal) {
        int outLen = -1;
        boolean nulls;

        if ((buffer == null) || (inVal == null))
            return outLen;

        if (span <= 0)
            return 0;

        nulls = isInverted(index);
        switch (index) {
            case 0:
            case 3:

                if (CodePage.isDbcs(maxLength))
                    outLen = fillFromStart(inVal, nulls);
                else
                    outLen = fillForward(inVal, nulls);

                break;

            case 1:

                if (CodePage.isDbcs(maxLength))
                    outLen = fillFromStart(inVal, nulls);
                else
                    outLen = fillForward(inVal, nulls);

                break;

            case 2:
            case 4:

                if (CodePage.isDbcs(maxLength)) {

                    if (atEdge) {

                        outLen = fillPairs(inVal, nulls);
                    } else {
                        outLen = fillFromStart(inVal, nulls);
                    }
                } else
                    outLen = fillForward(inVal, nulls);

                break;
        } // switch

        return outLen;
    }

    private int fillForward(char[] inVal, boolean nulls) {
        char c;
        int outLen = 0;

        if ((buffer == null) || (inVal == null))
            return -1;

        if (span == 0)
            return 0;

        if (start < 0)
            return -1;

        for (int ii = start; (ii <= end) && (outLen < inVal.length); ++ii) {
            c = buffer[ii % size];

            if ((c != 0) || ((c == 0) && !nulls)) {

                try {
                    if (((short) buffer[ii % size] != 30) &&
                        ((short) buffer[ii % size] != 28))
                        inVal[outLen] = (char) CodePage.toEbcdic((short) buffer[ii %
                                size], maxLength);
                    else // passed through unconverted
                        inVal[outLen] = buffer[ii % size];
                } catch (ArrayIndexOutOfBoundsException ae) {
                    inVal[outLen] = 'o';
                }

                ++outLen;
            }
        }

        return outLen;
    }

    private int fillRange(char[] inVal, int from, int to, int outLen, boolean nulls) {
        int rangeIdx;
        char c;
        int localOut = 0;

        if ((buffer == null) || (inVal == null))
            return -1;

        if (span == 0)
            return 0;

        if ((from < 0) || (outLen < 0))
            return -1;

        for (int ii = from; ii <= to; ++ii) {
            rangeIdx = outLen + localOut;

            if (rangeIdx >= inVal.length)
                break;

            c = buffer[ii % size];

            if ((c != 0) || ((c == 0) && !nulls)) {

                try {
                    inVal[rangeIdx] = (char) CodePage.toEbcdic((short) buffer[ii %
                            size], maxLength);
                } catch (ArrayIndexOutOfBoundsException ae) {
                    inVal[rangeIdx] = 'o';
                }

                ++localOut;
            }
        }

        return localOut;
    }

    private int fillPairRange(char[] inVal, int from, int to, int outLen,
        boolean nulls) {
        int rangeIdx;
        char[] twoVal;
        int localOut = 0;

        if (span == 0)
            return 0;

        if ((buffer == null) || (inVal == null))
            return -1;

        if ((from < 0) || (outLen < 0))
            return -1;

        rangeIdx = outLen;

        for (int ii = from; ii <= to; ii += 2) {

            if ((rangeIdx + 1) >= inVal.length)
                break;

            twoVal = new char[2];

            try {
                SequenceScanner ds = new SequenceScanner(maxLength);
                ds.acceptAt(buffer, ii % size);

                short[] codes = ds.getPair();

                if ((codes != null) && (codes.length == 2)) {
                    twoVal[0] = (char) codes[0];
                    twoVal[1] = (char) codes[1];
                } else if ((codes != null) && (codes.length == 1)) {
                    twoVal[0] = 'B';
                    twoVal[1] = 'o';
                } else {
                    twoVal[0] = 0;
                    twoVal[1] = 0;
                }
            } catch (ArrayIndexOutOfBoundsException ae) {
                twoVal[0] = 'B';
                twoVal[1] = 'o';
            }

            if ((twoVal[0] != 0) || (twoVal[1] != 0) ||
                ((twoVal[0] == 0) && (twoVal[1] == 0) && !nulls)) {
                inVal[rangeIdx] = twoVal[0];
                inVal[rangeIdx + 1] = twoVal[1];
                rangeIdx = rangeIdx + 2;
                localOut += 2;
            }
        }

        return localOut;
    }

    private int fillSpecial(char[] inVal, int from, int to, int outLen,
        boolean nulls) {
        int odd = 0;
        int twoLen = 0;
        int localOut = 0;

        if ((buffer == null) || (inVal == null))
            return -1;

        if (span == 0)
            return 0;

        if ((from < 0) || (outLen < 0))
            return -1;

        if ((buffer[from % size] == '\u000e') && (buffer[to % size] == '\u000f')) {
            int outLoc = outLen;
            inVal[outLoc] = '\u000e';
            ++outLoc;
            ++localOut;

            twoLen = ((to + size) - from + 1) % size;

            if (twoLen > 2) { // content between the delimiters


                int twoStart = from + 1;
                int twoEnd = to - 1;
                twoLen -= 2;

                if ((twoLen % 2) == 1) { // odd length range:save last byte for later
                    --twoEnd;
                    odd = 1;
                }

                if (twoStart != twoEnd) { // At least two valid dbcs

                    int result = fillPairRange(inVal, twoStart, twoEnd, outLoc,
                            nulls);
                    outLoc += result;
                    localOut += result;
                }
            }

            inVal[outLoc] = '\u000f';
            ++outLoc;
            ++localOut;

            if ((odd == 1) && !nulls) { //one escaped byte to fill

                inVal[outLoc] = Codes.code0;
                ++localOut;
            }
        }

        return localOut;
    }

    private int fillFromStart(char[] inVal, boolean nulls) {
        int outLen;

        if (span == 0)
            return 0;

        outLen = -1;
        outLen = fillSegments(inVal, start, end, 0, nulls);

        return outLen;
    }

    private int fillSegments(char[] inVal, int searchBeg, int searchEnd,
        int outLen, boolean nulls) {
        char c;
        int loc;
        int openIdx = 0;
        int closeIdx = 0;
        int localOut = 0;
        boolean wrapFlag = false;

        if ((buffer == null) || (inVal == null))
            return -1;

        if (span == 0)
            return 0;

        if ((searchBeg < 0) || (outLen < 0))
            return -1;

        wrapFlag = true;

        if ((index == Codes.code0) || (index == Codes.code3))
            wrapFlag = false;

        if (wrapFlag) {

            if (searchEnd < searchBeg)
                searchEnd += size;
        } else {

            if (searchEnd < searchBeg)
                searchEnd = size - 1;
        }

        for (int ii = searchBeg; ii <= searchEnd; ++ii) {
            c = buffer[ii % size];
            openIdx = ii;
            closeIdx = ii; //need to set these for case we don't find anything
            loc = outLen + localOut;

            if (loc >= inVal.length) {
                break;
            }

            if (c == '\u000e') { // open delimiter

                TextSearch srch = new TextSearch((ii + 1) % size, searchEnd, size,
                        wrapFlag); //search from ii for close delimiter

                srch.searchForward('\u000f', buffer);

                if (srch.isFound()) { //found end delim: fill from ii to end

                    closeIdx = srch.getIndex();

                    int result = fillSpecial(inVal, openIdx, closeIdx, loc, nulls);
                    localOut += result;

                    ii = closeIdx; //set index to last....
                } else {

                    if (!nulls) {
                        inVal[loc] = 0;
                        ++localOut;
                    }
                }
            } else if (c == '\u000f') { // close delimiter

                if (!nulls) {
                    inVal[loc] = 0;
                    ++localOut;
                }
            } else { //doesn't match special char: scan for next special char

                int result;
                int stopIdx;

                TextSearch srch = new TextSearch(ii % size, searchEnd, size,
                        wrapFlag); //search from ii for open delimiter
                srch.searchForward('\u000e', buffer);

                if (srch.isFound()) {
                    stopIdx = srch.getIndex(); // stop before the open delimiter
                    stopIdx = (stopIdx + size - 1) % size;
                } else { //no open delimiter found
                    srch.searchForward('\u000f', buffer);

                    if (srch.isFound()) {
                        stopIdx = srch.getIndex();
                        stopIdx = (stopIdx + size - 1) % size;
                    } else {
                        stopIdx = searchEnd;
                    }
                }

                result = fillRange(inVal, ii, stopIdx, loc, nulls);

                localOut += result;
                ii = stopIdx;
            }
        } //for

        return localOut;
    }

    private int fillPairs(char[] inVal, boolean nulls) {
        int outLen;
        int twoEnd;
        int twoStart;
        int twoLoc;

        if (span == 0)
            return 0;

        outLen = 0;
        twoLoc = -1;
        twoStart = start;
        twoEnd = end;

        if ((span % 2) == 1) { // odd length range:save last byte for later

            twoLoc = end;
            --twoEnd;
        }

        if (twoStart != twoEnd) { //at least one valid dbcs

            outLen = fillPairRange(inVal, twoStart, twoEnd, outLen, nulls);
        }

        if ((twoLoc > -1) && !nulls) { //one escaped byte to fill
            inVal[outLen] = 0;
            ++outLen;
        }

        return outLen;
    }

    private boolean isInverted(int type) {
        boolean inv = false;

        switch (type) {
            case 3:
            case 4:
                inv = true;
                break;
        }

        return inv;
    }
}
