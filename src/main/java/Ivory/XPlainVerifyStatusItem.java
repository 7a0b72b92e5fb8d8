/*
 * Carries the verify result for one map: its name, an int status for each of screen size,
 * attribute number, attribute offsets, text items and send number, and a validity flag. Plain bean
 * accessors expose every field. equals compares all seven values, and hashCode adds them onto a
 * start value of 1. Both methods keep a per-thread marker in a ThreadLocal, created lazily under a
 * lock on this object, so a re-entrant call on the same thread returns early.
 */
package Ivory;

public class XPlainVerifyStatusItem
    implements java.io.Serializable {
    public int screenSizeStatus;
    public java.lang.String mapName;
    public int attributeNumberStatus;
    public int attributeOffsetsStatus;
    public int textItemsStatus;
    public int sendNumberStatus;
    public boolean instanceValid;

    public XPlainVerifyStatusItem() {
    }

    public java.lang.String getMapName()
    {
      return mapName;
    }
    public void setMapName(java.lang.String value)
    {
      mapName = value;
    }
    public int getScreenSizeStatus()
    {
      return screenSizeStatus;
    }
    public void setScreenSizeStatus(int value)
    {
      screenSizeStatus = value;
    }
    public int getAttributeNumberStatus()
    {
      return attributeNumberStatus;
    }
    public void setAttributeNumberStatus(int value)
    {
      attributeNumberStatus = value;
    }
    public int getAttributeOffsetsStatus()
    {
      return attributeOffsetsStatus;
    }
    public void setAttributeOffsetsStatus(int value)
    {
      attributeOffsetsStatus = value;
    }
    public int getTextItemsStatus()
    {
      return textItemsStatus;
    }
    public void setTextItemsStatus(int value)
    {
      textItemsStatus = value;
    }
    public int getSendNumberStatus()
    {
      return sendNumberStatus;
    }
    public void setSendNumberStatus(int value)
    {
      sendNumberStatus = value;
    }
    public boolean isInstanceValid()
    {
      return instanceValid;
    }
    public void setInstanceValid(boolean value)
    {
      instanceValid = value;
    }

    // Per-thread object currently being compared, guards against recursion
    private transient ThreadLocal<Object> __equalsCalc;
    @Override
    public boolean equals(java.lang.Object obj)
    {
        if (obj == null) return false;
        if (obj.getClass() != getClass()) return false;
        XPlainVerifyStatusItem other = (XPlainVerifyStatusItem) obj;
        boolean _equals;
        // Names match when both are null or equal by String.equals; the five ints and the flag
        // must match exactly, so two items with null names and identical statuses are equal.
        _equals = 
            ((this.mapName == null && other.getMapName() == null)||
             (this.mapName != null && this.mapName.equals(other.getMapName()))) &&
            this.screenSizeStatus == other.getScreenSizeStatus() &&
            this.attributeNumberStatus == other.getAttributeNumberStatus() &&
            this.attributeOffsetsStatus == other.getAttributeOffsetsStatus() &&
            this.textItemsStatus == other.getTextItemsStatus() &&
            this.sendNumberStatus == other.getSendNumberStatus() &&
            this.instanceValid == other.isInstanceValid();
        if (!_equals) {
            return false;
        }
        // Double-checked lazy creation; the transient field comes back null after Java
        // deserialization and is rebuilt here.
        if (__equalsCalc == null) {
            synchronized (this) {
                if (__equalsCalc == null) {
                    __equalsCalc = new ThreadLocal<Object>();
                }
            }
        }
        // Reached only after every field matched; a marker left by an outer comparison on this
        // thread settles the result by identity.
        if (__equalsCalc.get() != null) {
            return (__equalsCalc.get() == obj);
        }
        if (this == obj) {
            return true;
        }
        __equalsCalc.set(obj);
        __equalsCalc.set(null);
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
        // A re-entrant call on the same thread returns 0 instead of recursing.
        if (__hashCodeCalc.get() != null) {
            return 0;
        }
        __hashCodeCalc.set(this);
        int _hashCode = 1;
        // A null map name adds nothing to the sum.
        if (getMapName() != null) {
            _hashCode += getMapName().hashCode();
        }
        // Statuses are added directly; for example a null name, all statuses 0 and instanceValid
        // true give 1 + 1231 = 1232, and large values wrap on int overflow.
        _hashCode += getScreenSizeStatus();
        _hashCode += getAttributeNumberStatus();
        _hashCode += getAttributeOffsetsStatus();
        _hashCode += getTextItemsStatus();
        _hashCode += getSendNumberStatus();
        _hashCode += new Boolean(isInstanceValid()).hashCode();
        // Clearing the marker lets later calls on this thread compute normally.
        __hashCodeCalc.set(null);
        return _hashCode;
    }

}
