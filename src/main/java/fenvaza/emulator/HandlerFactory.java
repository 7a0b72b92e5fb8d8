/*
 * Chooses a character predicate by code page: ThaiCharFilter for Thai, BoundaryPredicate for
 * double-byte, otherwise AllowAllFilter.
 */
package fenvaza.emulator;

public class HandlerFactory {

    public static CharPredicate create(int codePage) {
        CharPredicate handler = null;

        if (CodePage.isThai(codePage)) {
            handler = new ThaiCharFilter();
        } else if (CodePage.isDoubleByte(codePage)) {
            handler = new BoundaryPredicate();
        } else {
            handler = new AllowAllFilter();
        }
        return handler;
    }
}
