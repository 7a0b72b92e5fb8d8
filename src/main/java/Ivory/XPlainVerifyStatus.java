/*
 * Holds the reply of a verify call: the index of the selected item, whether the request timed out,
 * and an array with one XPlainVerifyStatusItem per verified item. The fields are public and are
 * also exposed through bean accessors, including indexed ones for the array. equals and hashCode
 * use the two scalars and the array contents. Each keeps a per-thread marker in a ThreadLocal,
 * created lazily under a lock on this object, so that a comparison or hash that loops back into
 * the same object stops instead of recursing.
 */
package Ivory;

/**
 * Return status class... indicating which map (list item has been selected) and the result of each verify
 */
public class XPlainVerifyStatus
    implements java.io.Serializable {
    public int selectedItemIndex;
    public boolean requestTimedout;
    public XPlainVerifyStatusItem[] verifyStatusItems;

    public XPlainVerifyStatus() {
    }

    public int getSelectedItemIndex()
    {
      return selectedItemIndex;
    }
    public void setSelectedItemIndex(int value)
    {
      selectedItemIndex = value;
    }
    public XPlainVerifyStatusItem[] getXPlainVerifyStatusItem()
    {
      return verifyStatusItems;
    }
    public void setXPlainVerifyStatusItem(XPlainVerifyStatusItem[] value)
    {
      verifyStatusItems = value;
    }
    /**
     * Get the indexed element from array XPlainVerifyStatusItem
     */
    public XPlainVerifyStatusItem getXPlainVerifyStatusItem(int index)
    {
      // Throws NullPointerException while the array is unset, and ArrayIndexOutOfBoundsException
      // for an index outside 0 to length minus 1; the array is never grown.
      return verifyStatusItems[index];
    }
    /**
     * Set the indexed element from array XPlainVerifyStatusItem
     */
    public void setXPlainVerifyStatusItem(int index, XPlainVerifyStatusItem value)
    {
      // Same limits as the indexed getter: the array must already exist and be long enough.
      verifyStatusItems[index] = value;
    }
    public boolean isRequestTimedout()
    {
      return requestTimedout;
    }
    public void setRequestTimedout(boolean value)
    {
      requestTimedout = value;
    }

    // Per-thread object currently being compared, guards against recursion
    private transient ThreadLocal<Object> __equalsCalc;
    @Override
    public boolean equals(java.lang.Object obj)
    {
        if (obj == null) return false;
        // Requires the exact same class, so a subclass instance never equals a base instance.
        if (obj.getClass() != getClass()) return false;
        XPlainVerifyStatus other = (XPlainVerifyStatus) obj;
        boolean _equals;
        _equals = this.selectedItemIndex == other.getSelectedItemIndex();
        if (!_equals) {
            return false;
        }
        _equals = this.requestTimedout == other.isRequestTimedout();
        if (!_equals) {
            return false;
        }
        // Double-checked lazy creation under a lock on this object; the field is transient, so
        // after Java deserialization it is null and is created again here.
        if (__equalsCalc == null) {
            synchronized (this) {
                if (__equalsCalc == null) {
                    __equalsCalc = new ThreadLocal<Object>();
                }
            }
        }
        // A marker already set on this thread means this call runs inside an outer comparison; the
        // result is whether the pending object is obj itself, which ends the cycle instead of
        // recursing.
        if (__equalsCalc.get() != null) {
            return (__equalsCalc.get() == obj);
        }
        if (this == obj) {
            return true;
        }
        __equalsCalc.set(obj);
        // Two null arrays count as equal; otherwise Arrays.equals checks length and each element
        // with its equals, so a null array here against a non-null one gives false.
        _equals = (this.getXPlainVerifyStatusItem()==null && other.getXPlainVerifyStatusItem()==null) || 
            (this.getXPlainVerifyStatusItem()!=null &&
            java.util.Arrays.equals(this.getXPlainVerifyStatusItem(), other.getXPlainVerifyStatusItem()));
        __equalsCalc.set(null);
        if (!_equals) {
            return false;
        }
        return true;
    }

    // Per-thread marker set while the hash code is being computed
    private transient ThreadLocal<Object> __hashCodeCalc;
    @Override
    public int hashCode()
    {
        if (__hashCodeCalc == null) {
            synchronized (this) {
                if (__hashCodeCalc == null) {
                    __hashCodeCalc = new ThreadLocal<Object>();
                }
            }
        }
        if (__hashCodeCalc.get() != null) {
            // A re-entrant call on the same thread contributes 0 instead of recursing.
            return 0;
        }
        __hashCodeCalc.set(this);
        int _hashCode = 1;
        _hashCode += getSelectedItemIndex();
        // Boolean.hashCode is 1231 for true and 1237 for false; for example index 2, not timed out
        // and no items gives 1 + 2 + 1237 = 1240.
        _hashCode += new Boolean(isRequestTimedout()).hashCode();
        if (getXPlainVerifyStatusItem() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getXPlainVerifyStatusItem());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getXPlainVerifyStatusItem(), i);
                // Null entries and nested arrays add nothing; the int sum wraps on overflow.
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        __hashCodeCalc.set(null);
        return _hashCode;
    }
}
