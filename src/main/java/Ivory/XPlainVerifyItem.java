/*
 * Describes one item to verify as a serializable bean: a map name, a screen size, attribute and
 * send counts, two text strings and a validity flag. equals compares the strings null-safely,
 * along with the ints and the flag. Only after those does it compare the nested screenSize, under
 * a per-thread cycle guard. hashCode starts at 1 and adds the hash of each non-null reference
 * property plus the ints and the flag, under a matching guard. Both guard ThreadLocals are
 * transient and built lazily with double-checked locking on the instance.
 */
package Ivory;

public class XPlainVerifyItem implements java.io.Serializable
{
    // Attributes
    // Name: mapName
    // Type: string Element field
    public java.lang.String mapName;
    // Name: screenSize
    // Type: XPlainSize Element field
    public XPlainSize screenSize;
    // Name: attributeNumber
    // Type: int Element field
    public int attributeNumber;
    // Name: attributeOffsetsString
    // Type: string Element field
    public java.lang.String attributeOffsetsString;
    // Name: textItemsString
    // Type: string Element field
    public java.lang.String textItemsString;
    // Name: sendNumber
    // Type: int Element field
    public int sendNumber;
    // Name: instanceValid
    // Type: boolean Element field
    public boolean instanceValid;

    /**
     * Per-thread record of the object being compared with, set only around the screenSize
     * comparison.
     */
    private transient java.lang.ThreadLocal __equalsCalc = null;
    /**
     * Per-thread marker set while hashCode runs, so a cycle back here is detected.
     */
    private transient java.lang.ThreadLocal __hashCodeCalc = null;

    // Default Constructor
    public XPlainVerifyItem()
    {
    }

    public java.lang.String getMapName() {
        return mapName;
    }

    public void setMapName(java.lang.String mapName) {
        this.mapName = mapName;
    }

    public XPlainSize getScreenSize() {
        return screenSize;
    }

    public void setScreenSize(XPlainSize screenSize) {
        this.screenSize = screenSize;
    }

    public int getAttributeNumber() {
        return attributeNumber;
    }

    public void setAttributeNumber(int attributeNumber) {
        this.attributeNumber = attributeNumber;
    }

    public java.lang.String getAttributeOffsetsString() {
        return attributeOffsetsString;
    }

    public void setAttributeOffsetsString(java.lang.String attributeOffsetsString) {
        this.attributeOffsetsString = attributeOffsetsString;
    }

    public java.lang.String getTextItemsString() {
        return textItemsString;
    }

    public void setTextItemsString(java.lang.String textItemsString) {
        this.textItemsString = textItemsString;
    }

    public int getSendNumber() {
        return sendNumber;
    }

    public void setSendNumber(int sendNumber) {
        this.sendNumber = sendNumber;
    }

    public boolean isInstanceValid() {
        return instanceValid;
    }

    public void setInstanceValid(boolean instanceValid) {
        this.instanceValid = instanceValid;
    }

    public boolean equals(java.lang.Object obj) {
        if (obj == null) return false;
        // Exact class match, so a subclass instance never compares equal.
        if (obj.getClass() != this.getClass()) return false;
        XPlainVerifyItem other = (XPlainVerifyItem) obj;
        boolean __equalsResult = true;
        // Each string matches when both are null, or when this side is non-null and equals the
        // other; a null on only one side gives false. screenSize waits until after the guard
        // because it is the only nested bean.
        __equalsResult = __equalsResult && 
            ((this.mapName == null && other.getMapName() == null) ||
             (this.mapName != null &&
              this.mapName.equals(other.getMapName()))) &&
            this.attributeNumber == other.getAttributeNumber() &&
            ((this.attributeOffsetsString == null && other.getAttributeOffsetsString() == null) ||
             (this.attributeOffsetsString != null &&
              this.attributeOffsetsString.equals(other.getAttributeOffsetsString()))) &&
            ((this.textItemsString == null && other.getTextItemsString() == null) ||
             (this.textItemsString != null &&
              this.textItemsString.equals(other.getTextItemsString()))) &&
            this.sendNumber == other.getSendNumber() &&
            this.instanceValid == other.isInstanceValid();
        // Any scalar or string mismatch ends the comparison before the guard is created or used.
        if (!__equalsResult) return false;

        if (__equalsCalc == null) {
            synchronized (this) {
                if (__equalsCalc == null) {
                    // Built at most once per instance; the lock on this stops two threads from
                    // each installing a ThreadLocal.
                    __equalsCalc = new java.lang.ThreadLocal();
                }
            }
        }
                          
        // A pending comparison on this thread means a cycle in the object graph
        XPlainVerifyItem __theOtherObject =(XPlainVerifyItem)__equalsCalc.get();
        if (__theOtherObject != null) {
            // A re-entrant comparison counts as equal only if obj is the same instance already
            // recorded.
            return (__theOtherObject == obj);
        }
        if (this == obj) return true;
        // Records obj before comparing screenSize, so a path back to this object takes the branch
        // above.
        __equalsCalc.set(obj);

        // Both null counts as equal; otherwise the comparison defers to XPlainSize.equals, which
        // compares width and height.
        __equalsResult = (this.screenSize == null && other.getScreenSize() == null) ||
                            (this.screenSize != null &&
                             this.screenSize.equals(other.getScreenSize()));
        // Clears the marker so later comparisons on this thread are not treated as re-entrant.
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
            // Re-entry through a cycle adds 0 to the outer sum instead of recursing.
            return 0;
        }
        __hashCodeCalc.set(this);

        // Example: all strings and screenSize null, attributeNumber 2, sendNumber 3 and
        // instanceValid true give 1 + 2 + 3 + 1231 = 1237; int addition wraps on overflow.
        int __result = 1;
        if (getMapName() != null) {
            __result += getMapName().hashCode();
        }
        if (getScreenSize() != null) {
            // Adds XPlainSize's hash, which is 1 + width + height.
            __result += getScreenSize().hashCode();
        }
        __result += getAttributeNumber();
        if (getAttributeOffsetsString() != null) {
            __result += getAttributeOffsetsString().hashCode();
        }
        if (getTextItemsString() != null) {
            __result += getTextItemsString().hashCode();
        }
        __result += getSendNumber();
        __result += new java.lang.Boolean(isInstanceValid()).hashCode();
        __hashCodeCalc.set(null);
        return __result;
    }

}
