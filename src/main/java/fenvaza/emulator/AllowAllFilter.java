/*
 * Implements CharPredicate with every check returning true, so any character is accepted at any
 * screen position, whatever the screen holds.
 */
package fenvaza.emulator;

/**
 * CharPredicate implementation which accepts all characters and positions.
 */
public class AllowAllFilter implements CharPredicate {

    public boolean allowSpecial(Screen3270 screen, int pos, char ch) {
        return true;
    }

    public boolean allowChar(Screen3270 screen, int pos, char ch) {
        return true;
    }

    public boolean isValidAt(Screen3270 screen, int pos) {
        return true;
    }
}
