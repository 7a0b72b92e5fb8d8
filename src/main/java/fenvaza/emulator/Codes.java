/*
 * Holds shared short and byte constants plus a contract for writing a replacement value into a
 * short array from a start index, reporting a numbered message, finishing, and switching an active
 * state.
 */
package fenvaza.emulator;

public interface Codes {
    String COPYRIGHT = "Copyright 1999, 2006 Example Corp. All rights reserved.";
    /**
     * RingRange compares its range-type index with code0 and code3, and writes code0 as a one-char
     * filler for an odd trailing byte.
     */
    short code0 = 0x0000;
    short code1 = 0x0001;
    short code2 = 0x0002;
    short code3 = 0x0003;
    short code4 = 0x0004;
    short code5 = 0x0005;
    short code6 = 0x0006;
    short code7 = 0x0007;
    short code8 = 0x0008;

    byte flag0 = 0x0000;
    byte flag1 = 0x0001;
    byte flag2 = 0x0002;

    byte mode0 = 0x0000;
    byte mode1 = 0x0001;

    byte kind0 = 0x0000;
    byte kind0b = 0x0000;
    byte kind1 = 0x0001;
    byte kind2 = 0x0002;
    byte kind3 = 0x0003;

    public void fill(short[] codes, int start, short replace);
    public void fillWith(short[] codes, int start, short replace, byte type,
        byte flag, byte format);
    public void report(int code, String msg);
    public void finish();
    public void setActive(boolean status);
}
