package fenvaza.server.grid;

import Ivory.XPlainField;
import Ivory.XPlainSize;

/**
 * A class representing a field on a screen.
 *
 */
public class ScreenField
{
    // The default value of the field attribute bits
    static final String DEFAULT_ATTRIBUTES = "00000000";

    // The location of the field on the screen
    private CellPosition location;
    // The field text
    private String text;
    // The Modified Data Tag (MDT) that determines whether the field has been modified
    private boolean modified;
    // Indicates whether the field is protected
    private boolean protectedFlag;
    // The attribute bits of the field
    private String attributes;


    /**
     * Creates an empty instance of the <tt>ScreenField</tt> class.
     *
     */
    public ScreenField()
    {
        this((CellPosition)null);
    }

    /**
     * Creates an instance of the <tt>ScreenField</tt> class
     * with the specified location on the screen.
     *
     * @param   cellPos  The location of the field on the screen.
     *
     */
    public ScreenField(CellPosition cellPos)
    {
        // The location is copied, so later changes to the caller's CellPosition do not move this
        // field.
        location = (cellPos != null) ? cellPos.copy() : null;
        text = null;
        modified = false;
        protectedFlag = false;
        // A new field starts with the default attribute bits; clear() instead sets them to null.
        attributes = DEFAULT_ATTRIBUTES;
    }

    /**
     * Creates a copy of this screen field.
     * @return  A new allocated <tt>ScreenField</tt> containing the clone
     *          of this screen field.
     */
    public ScreenField copy()
    {
        ScreenField clone = new ScreenField();
        // The location is copied rather than shared, so moving the clone does not move this field;
        // the text and attribute strings are immutable and can be shared.
        clone.location = (this.location != null)? this.location.copy(): null;
        clone.text = this.text;
        clone.modified = this.modified;
        clone.protectedFlag = this.protectedFlag;
        clone.attributes = this.attributes;
        return clone;
    }

    /**
     * Resets this screen field to its initial state.
     */
    public void clear()
    {
        // The location is cleared before it is dropped, so any other holder of the same
        // CellPosition also sees it reset.
        if (this.location != null) this.location.clear();
        this.location = null;
        this.text = null;
        this.modified = false;
        this.protectedFlag = false;
        // Unlike a new field, a cleared field has null attributes; toField() maps null back to
        // DEFAULT_ATTRIBUTES.
        this.attributes = null;
    }

    /**
     * Compares this screen field against the specified object.
     * @return  True if the specified object is logically equivalent
     *          to this screen field, false otherwise.
     */
    @Override
    public boolean equals(Object obj)
    {
        boolean result = false;
        if (obj != null && obj instanceof ScreenField)
        {
            // Two fields with null locations count as equal; a non-null location never equals a
            // null one.
            boolean locationEq = (this.location != null && 
                                  this.location.equals(((ScreenField)obj).location)) ? true: 
                                 (this.location == null && ((ScreenField)obj).location == null);
            boolean textEq = (this.text != null && 
                              this.text.equals(((ScreenField)obj).text)) ? true:
                             (this.text == null && ((ScreenField)obj).text == null);
            // The attribute bits take no part in equality, so fields that differ only in
            // attributes compare equal.
            result = (this.modified == ((ScreenField)obj).modified &&
                      this.protectedFlag == ((ScreenField)obj).protectedFlag &&
                      locationEq == true && textEq == true);
        }
        return result;
    }


    //
    // Get/Set methods
    //

    /**
     * Gets the position of the field on the screen.
     * @return  The position of the field on the screen.
     */
    public int getPosition()
    {
        int result = -1;
        // The row of the location is used as the position, and -1 means the field has no location.
        if (this.location != null) result = this.location.getRow();
        return result;
    }

    /**
     * Sets the position of the field on the screen.
     * @param value The position of the field on the screen.
     */
    public void setPosition(int value)
    {
        // With no location this call does nothing, so the position cannot be set before a location
        // exists.
        if (this.location != null) this.location.setRow(value);
    }

    /**
     * Gets the field length.
     * @return  The length of the field.
     */
    public int getLength()
    {
        int result = -1;
        // The column of the location is used as the field length, and -1 means the field has no
        // location.
        if (this.location != null) result = this.location.getColumn();
        return result;
    }

    /**
     * Sets the length of the field.
     * @param value The length of the field.
     */
    public void setLength(int value)
    {
        if (this.location != null) this.location.setColumn(value);
    }

    /**
     * Sets the location of the field on the screen.
     * @param value The screen position and length.
     */
    public void setLocation(CellPosition value)
    {
        // The value is copied on the way in, but getLocation() returns the internal instance, so
        // changes made through the getter do affect this field.
        this.location = (value != null) ? value.copy() : null;
    }

    /**
     * Gets the location of the field on the screen.
     * @return  The position of the field on the screen.
     */
    public CellPosition getLocation()
    {
        return this.location;
    }

    /**
     * Gets the position index of the field on the screen.
     * @return  The position index of the field on the screen.
     */
    public int getIndex()
    {
        int result = -1;
        if (this.location != null) result = this.location.getIndex();
        return result;
    }

    /**
     * Gets the field text.
     * @return  The field text.
     */
    public String getText()
    {
        String result = "";
        // A null text is reported as an empty string, so callers never receive null here.
        if (this.text != null) result = this.text;
        return result;
    }

    /**
     * Sets the field text.
     * @param value The value of the field.
     */
    public void setText(String value)
    {
        this.text = value;
    }

    /**
     * Gets the flag that determines whether the field has been modified.
     * @return  The flag that determines whether the field has been modified.
     */
    public boolean isModified()
    {
        return this.modified;
    }

    /**
     * Sets the flag that determines whether the field has been modified.
     * @param value True if the field has been modified, false otherwise.
     */
    public void setModified(boolean value)
    {
        this.modified = value;
    }

    /**
     * Gets the flag that determines whether the field is protected.
     * @return  Indicates whether the field is protected.
     */
    public boolean isProtected()
    {
        return this.protectedFlag;
    }

    /**
     * Sets the flag that determines whether the field is protected.
     * @param value Indicates whether the field is protected.
     */
    public void setProtected(boolean value)
    {
        this.protectedFlag = value;
    }

    /**
     * Gets the attribute bits of the field.
     * @return  The attribute bits of the field.
     */
    public String getAttributes()
    {
        return this.attributes;
    }

    /**
     * Sets the attribute bits of the field.
     * @param value The string of attribute bits.
     */
    public void setAttributes(String value)
    {
        this.attributes = value;
    }


    //
    // Internal methods
    //

    /**
     * Checks whether the field has a valid location.
     * @return  True if the location of the field is valid, false otherwise.
     */
    public boolean isValid()
    {
        boolean result = false;
        if (this.location != null && this.location.isValid()) result = true;
        return result;
    }

    /**
     * Checks whether the specified field is at the same index with the same
     * protection; protected fields must also have the same text.
     * @param   field   The field to compare with.
     * @return  True if the fields match, false otherwise.
     */
    public boolean matches(ScreenField field)
    {
        boolean result = false;
        // Both fields must have a valid location; an invalid or null field never matches, even
        // against itself.
        if (isValid() && field != null && field.isValid())
        {
            try
            {
                result = (this.getIndex() == field.getIndex());
                if (result == true) result = (this.isProtected() == field.isProtected());
                // Text is compared only for protected fields, since unprotected fields are
                // expected to carry user input that may differ.
                if (result == true && this.isProtected() == true)
                    result = (this.getText().equals(field.getText()));
            }
            catch (Exception e)
            {
                // Any exception thrown while comparing counts as a mismatch rather than being
                // passed on.
                result = false;
            }    
        }
        return result;
    }


    //
    // Conversion methods
    //

    /**
     * Returns a Ivory representation of this screen field.
     * @return  A new instance of the <tt>Ivory.XPlainField</tt> class 
     *          representing the screen field.
     */
    public XPlainField toField()
    {
        XPlainField field = new XPlainField();
        field.position = (this.location != null)? this.location.toPosition(): null;
        // A null text is sent as an empty string, and null attributes as DEFAULT_ATTRIBUTES.
        field.text = this.text != null ? this.text: "";
        field.attbProtected = this.protectedFlag;
        field.attbModified = this.modified;
        field.attbBits = (this.attributes != null ? this.attributes: DEFAULT_ATTRIBUTES);
        return field;
    }

    /**
     * Initializes this screen field with the contents of the specified 
     * Ivory representation.
     *
     * @param   field   The Ivory representation of the screen field.
     * @param   size    The size of the screen.
     */
    public void fromField(XPlainField field, XPlainSize size)
    {
        // The field is cleared first, so a null field or null size leaves it empty with null
        // attributes instead of keeping old values.
        this.clear();
        if (field != null && size != null)
        {
            this.location = new CellPosition();
            this.location.set(field.position, size);
            this.text = field.text;
            this.modified = field.attbModified;
            this.protectedFlag = field.attbProtected;
            this.attributes = field.attbBits;
        }
    }
}

/* eof */
