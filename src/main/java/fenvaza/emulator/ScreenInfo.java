/*
 * Read-only view of a screen's dimensions, character buffer, attribute array and length.
 */
package fenvaza.emulator;

public interface ScreenInfo {
    public short getRows();
    public short getColumns();
    public char[] getBuffer();
    public short[] getAttributes();
    public short getLength();
}
