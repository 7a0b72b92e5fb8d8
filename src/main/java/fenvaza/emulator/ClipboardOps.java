package fenvaza.emulator;

/**
 * Copies screen text to and from a clipboard string; the implementation depends on the code page
 * (see FieldTypeFactory).
 */
public interface ClipboardOps {

    /**
     * Returns the text between the start and end cells as a clipboard string in the given format.
     */
    public String formatRange(Screen3270 screen, int startRow, int startCol, int endRow, int endCol, int format);

    public String formatRangeStyled(Screen3270 screen, int startRow, int startCol, int endRow, int endCol, int format);

    /**
     * Writes clipboard text into the screen, reading it according to the given format.
     */
    public void pasteRange(Screen3270 screen, String text, int format);
}
