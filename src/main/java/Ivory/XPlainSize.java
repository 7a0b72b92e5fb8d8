/*
 * Holds a width and a height as a serializable bean. equals compares the two ints, and hashCode
 * adds them to a starting value of 1. Both use the same lazily built per-thread re-entry guard as
 * the other beans here, though no nested object is reached after it.
 */
package Ivory;

public class XPlainSize implements java.io.Serializable
{
    // Attributes
    // Name: width
    // Type: int element field
    public int width;
    // Name: height
    // Type: int element field
    public int height;

    /**
     * Per-thread record of the object being compared with during equals.
     */
    private transient java.lang.ThreadLocal __equalsCalc = null;
    private transient java.lang.ThreadLocal __hashCodeCalc = null;

    // Default Constructor
    public XPlainSize()
    {
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean equals(java.lang.Object obj) {
        if (obj == null) return false;
        // Exact class match, so subclasses never compare equal.
        if (obj.getClass() != this.getClass()) return false;
        XPlainSize other = (XPlainSize) obj;
        boolean __equalsResult = true;
        __equalsResult = __equalsResult && 
            this.width == other.getWidth() &&
            this.height == other.getHeight();
        // A width or height mismatch returns false before the guard is touched.
        if (!__equalsResult) return false;

        if (__equalsCalc == null) {
            synchronized (this) {
                if (__equalsCalc == null) {
                    __equalsCalc = new java.lang.ThreadLocal();
                }
            }
        }
                          
        // A pending comparison on this thread means a cycle in the object graph
        XPlainSize __theOtherObject =(XPlainSize)__equalsCalc.get();
        if (__theOtherObject != null) {
            return (__theOtherObject == obj);
        }
        if (this == obj) return true;
        __equalsCalc.set(obj);

        // Nothing is compared after the guard, so equality rests only on width and height.
        __equalsResult = true;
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
            // Re-entry on the same thread adds 0 instead of recursing.
            return 0;
        }
        __hashCodeCalc.set(this);

        // Example: width 80 and height 24 give 1 + 80 + 24 = 105; sums past Integer.MAX_VALUE wrap
        // around.
        int __result = 1;
        __result += getWidth();
        __result += getHeight();
        __hashCodeCalc.set(null);
        return __result;
    }

}
