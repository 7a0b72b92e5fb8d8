/*
 * Describes one screen field: its position, protected and modified flags, attribute bits text and
 * field text. equals checks the flags and strings first and then the position, guarding that
 * nested call with a per-thread marker as the container does. hashCode sums the same five values.
 */
package Ivory;

import java.io.Serializable;

public class XPlainField implements Serializable {
	public XPlainPosition position;
	public boolean attbProtected;
	public boolean attbModified;
	public String attbBits;
	public String text;

	// Per-thread guards against endless recursion in equals() and hashCode()
	private transient ThreadLocal __equalsCalc;
	private transient ThreadLocal __hashCodeCalc;

	public XPlainField() {}

	public XPlainPosition getPosition() {
		return position;
	}

	public void setPosition(XPlainPosition position) {
		this.position = position;
	}

	public boolean isAttbProtected() {
		return attbProtected;
	}

	public void setAttbProtected(boolean attbProtected) {
		this.attbProtected = attbProtected;
	}

	public boolean isAttbModified() {
		return attbModified;
	}

	public void setAttbModified(boolean attbModified) {
		this.attbModified = attbModified;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getAttbBits() {
		return attbBits;
	}

	public void setAttbBits(String attbBits) {
		this.attbBits = attbBits;
	}

	public boolean equals(java.lang.Object obj) {
		if (obj == null) return false;
		if (obj.getClass() != getClass()) return false;

		XPlainField testObj = (XPlainField) obj;

		boolean identMatch = true;

		identMatch = identMatch && this.attbProtected == testObj.isAttbProtected();
		identMatch = identMatch && this.attbModified == testObj.isAttbModified();
		identMatch = identMatch && ((this.text==null && testObj.getText() == null) ||
			(this.text != null && this.text.equals(testObj.getText())));
		identMatch = identMatch && ((this.attbBits==null && testObj.getAttbBits() == null) ||
			(this.attbBits != null && this.attbBits.equals(testObj.getAttbBits())));

		if (!identMatch) return false;

		if (__equalsCalc == null) {
			synchronized (this) {
				if (__equalsCalc == null) {
					__equalsCalc = new ThreadLocal();
				}
			}
		}

		// A stored partner means this thread re-entered equals on this instance through the
		// position object. The result is then an identity test against that partner instead of
		// another nested comparison.
		XPlainField calcObj = (XPlainField) __equalsCalc.get();
		if (calcObj != null) {
			return (calcObj == obj);
		}

		if (this == obj) return true;

		// Recorded before the position comparison and cleared after it, so only this thread's
		// nested call can see it.
		__equalsCalc.set(obj);

		boolean _equals;
		_equals =
			this.position==null && testObj.getPosition() == null ||
			this.position != null && this.position.equals(testObj.getPosition());

		__equalsCalc.set(null);

		return _equals;
	}

	public int hashCode() {
		if (__hashCodeCalc == null) {
			synchronized (this) {
				if (__hashCodeCalc == null) {
					__hashCodeCalc = new ThreadLocal();
				}
			}
		}
		// Re-entry on the same thread contributes 0, which ends any cycle through the position
		// object.
		if ((XPlainField) __hashCodeCalc.get() != null) {
			return 0;
		}
		__hashCodeCalc.set(this);
		// Starts at 1 and adds each hash; with no position, text or bits, protected true and
		// modified false, the total is 1 + 1231 + 1237 = 2469.
		int _hashCode = 1;

		if (getPosition() != null)
			_hashCode += getPosition().hashCode();

		_hashCode += (new Boolean( isAttbProtected() )).hashCode();

		_hashCode += (new Boolean( isAttbModified() )).hashCode();

		if (getText() != null)
			_hashCode += getText().hashCode();

		if (getAttbBits() != null)
			_hashCode += getAttbBits().hashCode();

		__hashCodeCalc.set(null);

		return _hashCode;
	}


}
