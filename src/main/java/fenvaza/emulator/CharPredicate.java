/*
 * Contract for per-position screen checks; BoundaryPredicate allows every character and decides
 * only through isValidAt.
 */
package fenvaza.emulator;

public interface CharPredicate {
    public boolean allowSpecial(Screen3270 screen, int position, char c);
    public boolean allowChar(Screen3270 screen, int position, char c);
    public boolean isValidAt(Screen3270 screen, int position);
}
