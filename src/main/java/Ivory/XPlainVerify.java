/*
 * Holds an array of verify items and a timeout in seconds as a serializable bean, with both
 * whole-array and per-index accessors. equals checks the timeout first, then compares the item
 * arrays element by element under a per-thread guard that stops cycles. hashCode sums the item
 * hashes and the timeout under a matching guard. Both guards are transient ThreadLocals created on
 * first use with double-checked locking on the instance.
 */
package Ivory;

public class XPlainVerify implements java.io.Serializable
{
    // Attributes
    // Name: verifyItems
    // Type: XPlainVerifyItem element field
    public XPlainVerifyItem[] verifyItems;
    // Name: timeoutSecs
    // Type: int element field
    public int timeoutSecs;

    private transient java.lang.ThreadLocal __equalsCalc = null;
    private transient java.lang.ThreadLocal __hashCodeCalc = null;

    // Default Constructor
    public XPlainVerify()
    {
    }

    public XPlainVerifyItem[] getXPlainVerifyItem() {
        return verifyItems;
    }

    public void setXPlainVerifyItem(XPlainVerifyItem[] verifyItems) {
        this.verifyItems = verifyItems;
    }

    /**
     * Needs verifyItems to be non-null and i within 0..length-1, or the array access throws.
     */
    public XPlainVerifyItem getXPlainVerifyItem(int i) {
        return verifyItems[ i];
    }

    /**
     * Overwrites one existing slot; the array is never grown, so it must already have enough
     * length.
     */
    public void setXPlainVerifyItem(int i, XPlainVerifyItem value) {
        this.verifyItems[ i] = value;
    }

    public int getTimeoutSecs() {
        return timeoutSecs;
    }

    public void setTimeoutSecs(int timeoutSecs) {
        this.timeoutSecs = timeoutSecs;
    }

    public boolean equals(java.lang.Object obj) {
        if (obj == null) return false;
        if (obj.getClass() != this.getClass()) return false;
        XPlainVerify other = (XPlainVerify) obj;
        boolean __equalsResult = true;
        // The timeout is compared before the array, so a cheap mismatch returns without entering
        // the guard.
        __equalsResult = __equalsResult && 
            this.timeoutSecs == other.getTimeoutSecs();
        if (!__equalsResult) return false;

        if (__equalsCalc == null) {
            synchronized (this) {
                if (__equalsCalc == null) {
                    __equalsCalc = new java.lang.ThreadLocal();
                }
            }
        }
                          
        // A pending comparison on this thread means a cycle in the object graph
        XPlainVerify __theOtherObject =(XPlainVerify)__equalsCalc.get();
        if (__theOtherObject != null) {
            // Inside a cycle, only identity with the instance already being compared counts as
            // equal.
            return (__theOtherObject == obj);
        }
        if (this == obj) return true;
        __equalsCalc.set(obj);

        // Both arrays null count as equal; otherwise Arrays.equals requires equal length and
        // pairwise equals, with null slots matching only null slots.
        __equalsResult = (
            (this.getXPlainVerifyItem() == null && other.getXPlainVerifyItem() == null) ||
            (this.getXPlainVerifyItem () != null &&
             java.util.Arrays.equals(this.getXPlainVerifyItem() , other.getXPlainVerifyItem() )));

        __equalsCalc.set(null);
        return __equalsResult;
    }

    public int hashCode() {
        if (__hashCodeCalc == null) {
            synchronized (this) {
                if (__hashCodeCalc == null) {
                    __hashCodeCalc = new java.lang.ThreadLocal();
                }
            }
        }

        // Re-entry on this thread means a cycle in the object graph
        if (__hashCodeCalc.get() != null) {
            return 0;
        }
        __hashCodeCalc.set(this);

        // Example: verifyItems null and timeoutSecs 30 give 1 + 30 = 31; each non-null, non-array
        // item adds its own hash.
        int __result = 1;
        if (getXPlainVerifyItem() != null) {
            for (int i=0; i<java.lang.reflect.Array.getLength(getXPlainVerifyItem()); i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getXPlainVerifyItem(), i);
                // Null slots and nested arrays are skipped and add nothing to the sum.
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    __result += obj.hashCode();
                }
            }
        }
        __result += getTimeoutSecs();
        __hashCodeCalc.set(null);
        return __result;
    }

}
