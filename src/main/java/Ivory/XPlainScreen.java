/*
 * Holds one screen's description as a serializable bean: an optional size, an array of field
 * entries and two flags, each reachable through get/set/is accessors as well as directly. equals
 * and hashCode first handle the plain booleans. They then walk the nested size and field array
 * while a per-thread marker records the call in progress, so a cycle that leads back to the same
 * object stops instead of recursing. The marker ThreadLocals are transient and created lazily, so
 * a copy restored by Java serialization rebuilds them on first use.
 */
package Ivory;

public class XPlainScreen implements java.io.Serializable
{
    // Attributes
    // Name: size
    // Type: XPlainSize element field
    public XPlainSize size;
    // Name: fields
    // Type: XPlainField element field
    public XPlainField[] fields;
    // Name: unformatted
    // Type: boolean element field
    public boolean unformatted;
    // Name: instanceValid
    // Type: boolean element field
    public boolean instanceValid;

    /**
     * Per-thread record of the object this instance is currently being compared with; stays null
     * until the first equals call gets past the boolean checks.
     */
    private transient java.lang.ThreadLocal __equalsCalc = null;
    /**
     * Per-thread marker set while hashCode runs on this instance, used to detect re-entry through
     * a cycle.
     */
    private transient java.lang.ThreadLocal __hashCodeCalc = null;

    // Default Constructor
    public XPlainScreen()
    {
    }

    public XPlainSize getSize() {
        return size;
    }

    public void setSize(XPlainSize size) {
        this.size = size;
    }

    public XPlainField[] getXPlainField() {
        return fields;
    }

    public void setXPlainField(XPlainField[] fields) {
        this.fields = fields;
    }

    /**
     * Indexed access needs fields to be non-null and i within 0..length-1; otherwise the array
     * access throws.
     */
    public XPlainField getXPlainField(int i) {
        return fields[ i];
    }

    /**
     * Replaces one slot in place without growing the array, so the array must already be set with
     * enough length.
     */
    public void setXPlainField(int i, XPlainField value) {
        this.fields[ i] = value;
    }

    public boolean isUnformatted() {
        return unformatted;
    }

    public void setUnformatted(boolean unformatted) {
        this.unformatted = unformatted;
    }

    public boolean isInstanceValid() {
        return instanceValid;
    }

    public void setInstanceValid(boolean instanceValid) {
        this.instanceValid = instanceValid;
    }

    public boolean equals(java.lang.Object obj) {
        if (obj == null) return false;
        // Requires an exact class match, so a subclass instance never compares equal to a plain
        // XPlainScreen.
        if (obj.getClass() != this.getClass()) return false;
        XPlainScreen other = (XPlainScreen) obj;
        boolean __equalsResult = true;
        // The booleans are checked before any nested value, so a mismatch returns without touching
        // the cycle guard.
        __equalsResult = __equalsResult && 
            this.unformatted == other.isUnformatted() &&
            this.instanceValid == other.isInstanceValid();
        if (!__equalsResult) return false;

        // Creates the ThreadLocal once, locking on this so two racing threads do not each install
        // their own.
        if (__equalsCalc == null) {
            synchronized (this) {
                if (__equalsCalc == null) {
                    __equalsCalc = new java.lang.ThreadLocal();
                }
            }
        }
                          
        // A pending comparison on this thread means a cycle in the object graph
        XPlainScreen __theOtherObject =(XPlainScreen)__equalsCalc.get();
        if (__theOtherObject != null) {
            // Inside a cycle the answer is only whether obj is the very instance already being
            // compared.
            return (__theOtherObject == obj);
        }
        if (this == obj) return true;
        // Records obj before descending, so a nested equals that reaches this object again takes
        // the branch above.
        __equalsCalc.set(obj);

        __equalsResult = (this.size == null && other.getSize() == null) ||
                            (this.size != null &&
                             this.size.equals(other.getSize()));
        // Arrays.equals checks length and then each pair with equals, treating two null slots as
        // equal; a null array on only one side gives false.
        __equalsResult = __equalsResult && (
            (this.getXPlainField() == null && other.getXPlainField() == null) ||
            (this.getXPlainField () != null &&
             java.util.Arrays.equals(this.getXPlainField() , other.getXPlainField() )));

        // Clears the marker so the next comparison on this thread starts fresh.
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
            // A re-entrant call adds 0 to the outer sum instead of recursing.
            return 0;
        }
        __hashCodeCalc.set(this);

        // Starts at 1 and adds each part, with int wrap-around on overflow; for example size and
        // fields null, unformatted true, instanceValid false gives 1 + 1231 + 1237 = 2469, using
        // Boolean's hash codes.
        int __result = 1;
        if (getSize() != null) {
            __result += getSize().hashCode();
        }
        if (getXPlainField() != null) {
            // Null slots and slots holding arrays add nothing; every other element adds its own
            // hashCode.
            for (int i=0; i<java.lang.reflect.Array.getLength(getXPlainField()); i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getXPlainField(), i);
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    __result += obj.hashCode();
                }
            }
        }
        __result += new java.lang.Boolean(isUnformatted()).hashCode();
        __result += new java.lang.Boolean(isInstanceValid()).hashCode();
        __hashCodeCalc.set(null);
        return __result;
    }

}
