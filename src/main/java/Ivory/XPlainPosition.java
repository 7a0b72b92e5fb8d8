/*
 * Holds a row and column pair as a serializable bean and defines value equality over both numbers.
 * equals and hashCode use lazily created per-thread guards, locked on the instance while being
 * created and transient so they are rebuilt after deserialization. The hash is 1 plus row plus
 * column: row 3, column 5 gives 9, and so does row 5, column 3. That is allowed, because only
 * equal positions must share a hash.
 */
package Ivory;

import java.io.Serializable;

public class XPlainPosition
	implements Serializable
{
	private transient ThreadLocal equalsGuard;
	private transient ThreadLocal hashGuard;
	public int row;
	public int column;
	public int getRow() {
		return row;
	}
	public void setRow(int row) {
		this.row = row;
	}
	public int getColumn() {
		return column;
	}
	public void setColumn(int column) {
		this.column = column;
	}
	@Override
	public boolean equals(Object other) {
		if (other == null) return false;
		// An exact class match is required; null and other classes compare unequal.
		if (other.getClass() != this.getClass()) return false;

		XPlainPosition otherImpl = (XPlainPosition) other;
		boolean _equals;

		_equals = 
			(
				this.row == otherImpl.getRow() &&
				this.column == otherImpl.getColumn() 
			);

		if (!_equals) return false;

		if (equalsGuard == null) {
			synchronized (this) {
				if (equalsGuard == null) {
					equalsGuard = new ThreadLocal();
				}
			}
		}
		Object val = (XPlainPosition) equalsGuard.get();
		// If this thread already holds a guard value, only identity with that object counts.
		if (val != null) return val == other;
		if (this == other) return true;

		equalsGuard.set(other); // Set guard
		equalsGuard.set(null); // Remove guard

		return _equals;
	}
	@Override
	public int hashCode() {
		if (hashGuard == null) {
			synchronized (this) {
				if (hashGuard == null) {
					hashGuard = new ThreadLocal();
				}
			}
		}
		Object val = (XPlainPosition) hashGuard.get();
		// A nested call on the same thread returns 0 rather than recursing.
		if (val != null) return 0; //Already being called on this object

		hashGuard.set(this); // Set guard

		int _hashCode = 1;
		_hashCode += 
			getRow() + getColumn();

		hashGuard.set(null); // Remove guard
		return _hashCode;
	}
}
