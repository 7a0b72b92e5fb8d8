/*
 * Represents one field of a Screen3270 display as a node in a doubly linked chain of fields, keyed
 * by the buffer position of its attribute. The attribute tests read screen.getCharacters() at that
 * index on every call, so they follow the current buffer instead of a stored copy. The neighbor
 * and index helpers step over nodes that report isSentinel and wrap positions around
 * screen.getDisplaySize(). The search methods walk until they return to a node with this field's
 * index, so the links must form a ring.
 */
package fenvaza.emulator;

public class EmuField {

	public static final String COPYRIGHT = "Copyright 1999, 2006 Example Vendor Co. All rights reserved.";

	private short 		index;
	private Screen3270 	screen;
	private EmuField 	prev;
	private EmuField 	next;
	private boolean 	changed;
	private boolean 	locked;

	public EmuField(Screen3270 screen, short index) {
		this.index 	= index;
		prev 		= null;
		next 		= null;
		this.screen = screen;
		changed 	= false;
		locked 		= false;
	}

	public short getIndex() {
		return index;
	}

	public EmuField getPrevious() {
		return prev;
	}

    /**
     * Skips at most one sentinel: if prev is a sentinel, its own predecessor is returned, whatever
     * that node is.
     */
    public EmuField previousVisible() {
        EmuField field = null;
        if (prev != null) {
            field = !prev.isSentinel() ? prev : prev.getPrevious();
        }
        return field;
    }

	protected void setPrevious(EmuField prev) {
		this.prev = prev;
	}

	protected void setNext(EmuField next) {
		this.next = next;
	}

	public EmuField getNext() {
		return next;
	}

    public EmuField nextVisible() {
        EmuField field = null;
        if (next != null) {
            field = !next.isSentinel() ? next : next.getNext();
        }
        return field;
    }

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public boolean isChanged() {
		return changed;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public boolean isLocked() {
		return locked;
	}

	private void unlink() {
		prev.next = next;
		next.prev = prev;
		prev = null;
		next = null;
	}

	/**
	 * Returns false here; the chain-walking code treats any node that reports true as a marker to
	 * step over.
	 */
	public boolean isSentinel() {
		return false;
	}

	/**
	 * One position past this field's index, wrapping to 0; with a display size of 1920, index 1919
	 * gives 0.
	 */
	public short nextIndex() {
		if (index == (short) (screen.getDisplaySize() - 1)) {
            return 0;
        }
        return (short) (index + 1);
	}

	/**
	 * Uses the index of the preceding non-sentinel field, not this field's own: that index minus
	 * one, with 0 wrapping to the last position. Example: with size 1920, a previous index of 0
	 * gives 1919.
	 */
	protected short computePrevIndex() {
		short idx;
		if (prev.isSentinel()) {
            idx = prev.prev.index;
        } else {
            idx = prev.index;
        }
		if (idx == 0) {
            return (short) (screen.getDisplaySize() - 1);
        }
        return (short) (idx - 1);
	}

	public short previousIndex() {
		return computePrevIndex();
	}

	/**
	 * Prints each field behind this one and stops only at a sentinel, so the chain behind must
	 * contain one.
	 */
	protected void dump() {
		int i = 0;
		EmuField current = prev;
		while (!current.isSentinel()) {
			i++;
			System.out.println("Field " + i   + current);
			current = current.prev;
		}
	}

	/**
	 * The previous non-sentinel index minus this index, with the size added when the result is
	 * zero or negative, so for in-range indexes it is always 1..size. Example: with size 1920,
	 * index 100 and previous 80 give -20 + 1920 = 1900.
	 */
	public short distance() {
		short dist;
		if (prev.isSentinel()) {
            dist = (short) (prev.prev.index - index);
        } else {
            dist = (short) (prev.index - index);
        }
		if (dist <= 0) {
            dist += screen.getDisplaySize();
        }
        return dist;
	}

	/**
	 * Walks backward and returns the first non-sentinel, unprotected field whose distance is not
	 * 1. If the walk gets back to this index without a match, it returns the node it stopped on
	 * when this field is unprotected, and null otherwise; findNextUnprotected does the same
	 * walking forward.
	 */
	protected EmuField findPrevUnprotected() {
		screen.getCharacters();
		EmuField field = prev;
		while (field.index != index) {
			if (!field.isSentinel() && !field.isProtected() && field.distance() != 1) {
                return field;
            }
            field = field.prev;
		}
		if (!isProtected()) {
            return field;
        }
        return null;
	}

	protected EmuField findNextUnprotected() {
		screen.getCharacters();
		EmuField field = next;
		while (field.index != index) {
			if (!field.isSentinel() && !field.isProtected() && field.distance() != 1) {
                return field;
            }
            field = field.next;
		}
		if (!isProtected()) {
            return field;
        }
        return null;
	}

	public boolean isModified() {
		return (screen.getCharacters()[index] & 0x0001) == 0x0001;
	}

	/**
	 * Bits 0x0C hold two-bit display values: 0x00 and 0x04 count as writable, 0x04 and 0x08 as
	 * intensity fields, 0x08 as intensified and 0x0C as non-display. Bits 0x20, 0x10 and 0x01 are
	 * tested on their own.
	 */
	public boolean isIntensityField() {
		char attr = screen.getCharacters()[index];
		return (attr & 0x000C) == 0x0004 || (attr & 0x000C) == 0x0008;
	}

	public boolean isWritable() {
		char attr = screen.getCharacters()[index];
		return (attr & 0x000C) == 0x0000 || (attr & 0x000C) == 0x0004;
	}

	public boolean isIntensified() {
		return (screen.getCharacters()[index] & 0x000C) == 0x0008;
	}

	public boolean isNonDisplay() {
		return (screen.getCharacters()[index] & 0x000C) == 0x000C;
	}

	public boolean isProtected() {
		return (screen.getCharacters()[index] & 0x0020) == 0x0020;
	}

	public boolean isNumeric() {
		return (screen.getCharacters()[index] & 0x0010) == 0x0010;
	}

    public int getAttribute() {
        return screen.getCharacters()[index];
    }

	@Override
	public String toString() {
        StringBuffer sb = new StringBuffer("EmuField[" + index + "," + distance());
        sb.append(",0x" + Integer.toHexString(screen.getCharacters()[index]));
		if (isProtected()) {
            sb.append(",PROT");
        }
        if (isNonDisplay()) {
            sb.append(",NON");
        }
        if (isIntensified()) {
            sb.append(",INT");
        }
        if (isNumeric()) {
            sb.append(",NUM");
        }
        sb.append("]");
        return sb.toString();
	}
}
