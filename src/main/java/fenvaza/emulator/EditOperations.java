package fenvaza.emulator;

/**
 * EditOperations provides DBCS-aware editing primitives for a screen buffer.
 */
public interface EditOperations {

    /**
     * The final flag is passed by fillChars but not used by BufferEditor's insert.
     */
    void insertChar(Screen3270 screen, char ch, boolean moveCursor, boolean dbcs, boolean allowSpecial);
    void deleteAt(Screen3270 screen, boolean moveCursor);
    boolean fillChars(Screen3270 screen, int offset, int length, String data, boolean moveCursor);
}
