package fenvaza.emulator;

import java.util.EventObject;

/**
 * Event passed to an ItemListener: kind 0 the terminal state changed, 1 the cells from..to
 * changed, 2 the insert mode changed.
 */
public class ListItem extends EventObject {

    private final int kind;
    private final short from;
    private final short to;

    /**
     * An event without a cell range has from and to both set to -1.
     */
    public ListItem(Object source, int kind) {
        this(source, kind, (short) -1, (short) -1);
    }

    public ListItem(Object source, int kind, short from, short to) {
        super(source);
        this.kind = kind;
        this.from = from;
        this.to = to;
    }

    public int getKind() {
        return kind;
    }
}
