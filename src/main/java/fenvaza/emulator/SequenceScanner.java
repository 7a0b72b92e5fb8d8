package fenvaza.emulator;

import fenvaza.terminal.common.ShapeTable;

/**
 * Scans look-ahead DBCS code sequences and computes their corresponding shapes.
 */
public class SequenceScanner {

    private boolean ready = false;

    private int shift = 0;

    private short[] pair = new short[2];

    private short last = 0;

    /**
     * Creates a scanner with the specified shift mode.
     *
     * @param shift0 mode passed on to the shape table
     */
    public SequenceScanner(final int shift0) {
        this.shift = shift0;
    }

    /**
     * Scans a pair of DBCS code points at the given index.
     *
     * @param codes sequence buffer
     * @param index start index
     * @return true when a valid pair can be processed
     */
    public boolean scanPair(short[] codes, int index) {
        // The upper bound leaves room for codes[index + 1]; a one-element buffer or the final
        // index is rejected.
        if (codes == null || index < 0 || index >= codes.length - 1) {
            ready = false;
            return ready;
        }

        short s0 = codes[index];
        short s1 = codes[index + 1];

        if (inPairRange(s0, s1)) {
            pair[0] = s0;
            pair[1] = s1;
            // The pair is wrapped between the values 14 and 15 before encoding, so the table sees
            // a four-element sequence.
            short[] sa = new short[] {
                    14,
                    pair[0],
                    pair[1],
                    15
            };
            last = ShapeTable.encode(sa, shift);
            ready = true;
        } else if (isTerminatorPair(s0, s1)) {
            pair[0] = s0;
            pair[1] = s1;
            last = s1;
            ready = true;
        } else {
            ready = false;
        }

        return ready;
    }

    /**
     * Scans a single character and stores its pair using raw code values.
     *
     * @param ch character input
     * @return true when a valid pair is available
     */
    public boolean acceptChar(short ch) {
        return acceptCode(ch, true);
    }

    /**
     * Scans a DBCS character into a pair.
     *
     * @param ch character input
     * @param shift0 allows the fallback pair for a single-element sequence
     * @return true when a valid pair is available
     */
    public boolean acceptCode(short ch, boolean shift0) {
        // last is overwritten before any check, even when no pair is found and ready stays as it
        // was.
        last = ch;
        if (isTerminator(last)) {
            pair[0] = 0;
            pair[1] = last;
            ready = true;
        } else {
            short[] cachedPair = ShapeTable.decode(ch, shift);
            // A decoded sequence of three or more elements carries the pair in positions 1 and 2;
            // position 0 is skipped.
            if (cachedPair != null && cachedPair.length >= 3) {
                pair[0] = cachedPair[1];
                pair[1] = cachedPair[2];
                ready = true;
            } else if (cachedPair != null && cachedPair.length == 1 && shift0 && cachedPair[0] == 111) {
                pair[0] = 66;
                pair[1] = 111;
                ready = true;
            }
        }
        return ready;
    }

    /**
     * Scans an existing character at the specified index in a character set and tells whether
     * a corresponding DBCS pair is available.
     *
     * @param codes whole raw character set
     * @param index start offset
     * @return true when a valid pair is available
     */
    public boolean acceptAt(char[] codes, int index) {
        // As in scanPair, the last index of the array is rejected even though only one element is
        // read.
        if (codes == null || index < 0 || index >= codes.length - 1) {
            return false;
        }
        return acceptChar((short) codes[index]);
    }

    /**
     * Reset feed code to an initial state so that the object after this is reusable.
     */
    public void reset() {
        this.pair[0] = 0;
        this.pair[1] = 0;
        this.last = 0;
        this.ready = false;
    }

    /**
     * Test whether the code sequence just fetched has a pair of DBCS code points already
     * computed or not.
     *
     * @return true if at least one DBCS code sequence is stored in getPair().
     * Otherwise no valid sequence is available.
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * Informs the caller if the last accepted code and the stored pair are consistent.
     *
     * @return true if there is no more look-ahead code point needed for the last accepted DBCS
     * code point.
     */
    public boolean isComplete() {
        boolean complete = true;
        // The values 63 and 12288 are only complete against the fixed fallback pair; any other
        // last value is checked against the pair shape below.
        if (last != 63 && last != 12288) {
            if (pair[0] == 66 && pair[1] == 111) {
                complete = (last == 63 || last == 12288);
            } else if (pair[0] == 0 && pair[1] == 0) {
                complete = (last == 0);
            } else if (pair[0] != 0 && pair[1] != 0) {
                complete = (last != 0);
            }
        } else {
            // Either half matching the fallback pair is enough here.
            complete = (pair[0] == 66 || pair[1] == 111);
        }
        return complete;
    }

    /**
     * Returns the code last accepted by scanPair() or acceptCode().
     *
     * @return the code last accepted by scanPair() or acceptCode().
     */
    public short getLast() {
        return last;
    }

    /**
     * Returns the pair of code points scanned out by scanPair() or acceptCode().
     *
     * @return the pair of code points scanned out by scanPair() or acceptCode().
     */
    public short[] getPair() {
        return pair;
    }

    private boolean inPairRange(short s0, short s1) {
        boolean ok = false;
        // Both elements must lie in 0x40..0xFE inclusive, for example 0x41 and 0xFE pass while
        // 0x3F fails.
        if (s0 >= 0x40 && s0 <= 0xFE && s1 >= 0x40 && s1 <= 0xFE) {
            ok = true;
        }
        return ok;
    }

    private boolean isTerminatorPair(short s0, short s1) {
        boolean ok = false;
        // A terminator pair must have 0 first and a terminator code second; the code list matches
        // isTerminator.
        if (s0 == 0) {
            switch (s1) {
                case 0:
                case 13:
                case 21:
                case 12:
                case 25:
                case 30:
                case 28:
                    ok = true;
                    break;
            }
        }
        return ok;
    }

    private boolean isTerminator(short s) {
        boolean ok = false;
        switch (s) {
            case 0:
            case 13:
            case 21:
            case 12:
            case 25:
            case 30:
            case 28:
                ok = true;
                break;
        }
        return ok;
    }
}
