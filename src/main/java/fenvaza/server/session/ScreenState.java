package fenvaza.server.session;

/**
 * A snapshot of a terminal session's state: the listener's change counter, the cursor and the
 * busy flag. Two equal snapshots mean nothing happened in between.
 */
public class ScreenState implements Cloneable {

	private final int changes;
	private final int cursor;
	private final boolean busy;

	public ScreenState(int changes, int cursor, boolean busy) {
		this.changes = changes;
		this.cursor = cursor;
		this.busy = busy;
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Unreachable while the class implements Cloneable.
			throw new InternalError(e.toString());
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Any ScreenState subclass may be equal to this one if its three values match.
		if (!(obj instanceof ScreenState)) {
			return false;
		}
		ScreenState other = (ScreenState) obj;
		return changes == other.changes && cursor == other.cursor && busy == other.busy;
	}

	@Override
	public int hashCode() {
		// Uses only the fields that equals compares.
		return changes * 31 + cursor * 2 + (busy ? 1 : 0);
	}
}
