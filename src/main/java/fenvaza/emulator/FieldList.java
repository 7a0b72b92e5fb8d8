package fenvaza.emulator;

/**
 * The fields of a screen, kept as a ring around a sentinel head and ordered by attribute address:
 * head().getPrevious() is the lowest field, each field's getPrevious() is the field at the next
 * higher address, and the highest field links back to the head. getNext() runs the other way.
 */
public class FieldList {

    /**
     * Sentinel ring head. Every walk stops when it meets it, so the ring needs no null checks.
     */
    private final EmuField head;

    public FieldList(Screen3270 screen) {
        // The head's address of -1 keeps it below any real field. It reports itself protected so
        // that code landing on it treats it like a protected field.
        head = new EmuField(screen, (short) -1) {
            public boolean isSentinel() {
                return true;
            }

            public boolean isProtected() {
                return true;
            }
        };
        clear();
    }

    public EmuField head() {
        return head;
    }

    public boolean isEmpty() {
        return head.getPrevious() == head;
    }

    public void clear() {
        // A head that links to itself in both directions is the empty ring.
        head.setPrevious(head);
        head.setNext(head);
    }

    /**
     * Links the field in at its address.
     */
    public void add(EmuField field) {
        // Walks from the lowest field upward and stops at the first field whose address is not
        // below the new one.
        EmuField lower = head;
        EmuField higher = head.getPrevious();
        // A duplicate address is not rejected. The new field goes just below the existing one, so
        // findFieldAt returns the new one first.
        while (!higher.isSentinel() && higher.getIndex() < field.getIndex()) {
            lower = higher;
            higher = higher.getPrevious();
        }
        // Inserts the field between lower and higher in both directions. When the walk ends at the
        // head, the field becomes the highest.
        lower.setPrevious(field);
        field.setNext(lower);
        field.setPrevious(higher);
        higher.setNext(field);
    }

    /**
     * Returns the field that owns the position: the one with the greatest address not above it,
     * or else the highest field, whose data wraps round the end of the buffer; null when empty.
     */
    public EmuField fieldAt(short pos) {
        if (isEmpty()) {
            return null;
        }
        // Positions before the first field belong to the highest field. With fields at 10 and 80,
        // position 5 gives 80 and position 50 gives 10.
        EmuField owner = head.getNext();
        // Fields are visited in ascending order, so the last one not above pos wins.
        for (EmuField f = head.getPrevious(); !f.isSentinel() && f.getIndex() <= pos; f = f.getPrevious()) {
            owner = f;
        }
        return owner;
    }

    /**
     * Returns the field whose attribute is at the position, or null.
     */
    public EmuField findFieldAt(short pos) {
        for (EmuField f = head.getPrevious(); !f.isSentinel(); f = f.getPrevious()) {
            if (f.getIndex() == pos) {
                return f;
            }
        }
        return null;
    }

    public boolean hasFieldAt(short pos) {
        return findFieldAt(pos) != null;
    }

    public void removeFieldAt(short pos) {
        EmuField field = findFieldAt(pos);
        if (field != null) {
            unlink(field);
        }
    }

    /**
     * Drops the fields whose attribute lies in from..to, wrapping when to is below from.
     */
    public void markRange(short from, short to) {
        for (EmuField f = head.getPrevious(); !f.isSentinel(); f = f.getPrevious()) {
            short i = f.getIndex();
            // A wrapped range such as from 1900 to 20 drops fields at 1900 and above or at 20 and
            // below. Unlinking during the walk is possible because unlink leaves f's own links
            // intact.
            if (from <= to ? (i >= from && i <= to) : (i >= from || i <= to)) {
                unlink(f);
            }
        }
    }

    /**
     * Returns the attribute addresses in ascending order.
     */
    public short[] getLengths() {
        // The first pass counts the fields so the array can be sized exactly; the second pass
        // fills it in ring order.
        int count = 0;
        for (EmuField f = head.getPrevious(); !f.isSentinel(); f = f.getPrevious()) {
            count++;
        }
        short[] addresses = new short[count];
        int i = 0;
        for (EmuField f = head.getPrevious(); !f.isSentinel(); f = f.getPrevious()) {
            addresses[i++] = f.getIndex();
        }
        return addresses;
    }

    /**
     * Only the neighbours are relinked. The removed field keeps its links, and markRange relies on
     * that to continue its walk.
     */
    private void unlink(EmuField field) {
        EmuField lower = field.getNext();
        EmuField higher = field.getPrevious();
        lower.setPrevious(higher);
        higher.setNext(lower);
    }
}
