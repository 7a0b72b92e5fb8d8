package fenvaza.server.grid;

import Ivory.XPlainSize;
import Ivory.XPlainTextItem;

/**
 * A class representing a text item on a screen.
 *
 */
public class ScreenTextItem
{
    // The location of the text item on the screen
    private CellPosition location;
    // The text item text
    private String text;


    /**
     * Creates an empty instance of the <tt>ScreenTextItem</tt> class.
     *
     */
    public ScreenTextItem()
    {
        this((CellPosition)null);
    }

    /**
     * Creates an instance of the <tt>ScreenTextItem</tt> class
     * with the specified location.
     *
     * @param   cellPos  The location of the text item on a screen.
     *
     */
    public ScreenTextItem(CellPosition cellPos)
    {
        // The location is copied, so later changes to the caller's CellPosition do not move this
        // item.
        location = (cellPos != null) ? cellPos.copy() : null;
        text = null;
    }

    /**
     * Creates a copy of this screen text item.
     * @return  A new allocated <tt>ScreenTextItem</tt> containing the clone
     *          of this screen text item.
     */
    public ScreenTextItem copy()
    {
        ScreenTextItem clone = new ScreenTextItem();
        // The location is copied rather than shared, so moving the clone does not move this item.
        clone.location = (this.location != null)? this.location.copy(): null;
        clone.text = this.text;
        return clone;
    }

    /**
     * Resets this screen text item to its initial state.
     */
    public void clear()
    {
        // The location is cleared before it is dropped, so any other holder of the same
        // CellPosition also sees it reset.
        if (this.location != null) this.location.clear();
        this.location = null;
        this.text = null;
    }

    /**
     * Compares this screen text item against the specified object.
     * @return  True if the specified object is logically equivalent
     *          to this screen text item, false otherwise.
     */
    @Override
    public boolean equals(Object obj)
    {
        boolean result = false;
        if (obj != null && obj instanceof ScreenTextItem)
        {
            // Two items with null locations count as equal; a non-null location never equals a
            // null one.
            boolean locationEq = (this.location != null && 
                                  this.location.equals(((ScreenTextItem)obj).location)) ? true:
                                 (this.location == null && ((ScreenTextItem)obj).location == null);
            boolean textEq = (this.text != null && 
                              this.text.equals(((ScreenTextItem)obj).text)) ? true:
                             (this.text == null && ((ScreenTextItem)obj).text == null);
            result = (locationEq == true && textEq == true);
        }
        return result;
    }


    //
    // Get/Set methods
    //

    /**
     * Gets the position of the text item on the screen.
     * @return  The position of the text item on the screen.
     */
    public int getPosition()
    {
        int result = -1;
        // The row of the location is used as the position, and -1 means the item has no location.
        if (this.location != null) result = this.location.getRow();
        return result;
    }

    /**
     * Sets the position of the text item on the screen.
     * @param value The position of the text item on the screen.
     */
    public void setPosition(int value)
    {
        if (this.location != null) this.location.setRow(value);
    }

    /**
     * Gets the text item length.
     * @return  The length of the text item.
     */
    public int getLength()
    {
        int result = -1;
        // The column of the location is used as the item length, and -1 means the item has no
        // location.
        if (this.location != null) result = this.location.getColumn();
        return result;
    }

    /**
     * Sets the length of the text item.
     * @param value The length of the text item.
     */
    public void setLength(int value)
    {
        if (this.location != null) this.location.setColumn(value);
    }

    /**
     * Sets the location of the text item on the screen.
     * @param value The screen position and length.
     */
    public void setLocation(CellPosition value)
    {
        // The value is copied on the way in, but getLocation() returns the internal instance.
        this.location = (value != null) ? value.copy() : null;
    }

    /**
     * Gets the location of the text item on the screen.
     * @return  The position of the text item on the screen.
     */
    public CellPosition getLocation()
    {
        return this.location;
    }

    /**
     * Gets the position index of the text item on the screen.
     * @return  The position index of the text item on the screen.
     */
    public int getIndex()
    {
        int result = -1;
        if (this.location != null) result = this.location.getIndex();
        return result;
    }

    /**
     * Gets the text item text.
     * @return  The text item text.
     */
    public String getText()
    {
        String result = "";
        if (this.text != null) result = this.text;
        return result;
    }

    /**
     * Sets the text item text.
     * @param value The text of the text item.
     */
    public void setText(String value)
    {
        this.text = value;
    }


    //
    // Internal methods
    //

    /**
     * Checks whether the text item has a valid location and a non-empty text.
     * @return  True if the text item is valid, false otherwise.
     */
    public boolean isValid()
    {
        boolean result = false;
        // Unlike ScreenField, an item also needs non-empty text to be valid; a null text counts as
        // empty.
        if (this.location != null && this.location.isValid() && this.getText().length() > 0)
            result = true;
        return result;
    }


    //
    // Conversion methods
    //

    /**
     * Returns a Ivory representation of this screen text item.
     * @return  A new instance of the <tt>Ivory.XPlainTextItem</tt> class 
     *          representing the screen text item.
     */
    public XPlainTextItem toTextItem()
    {
        XPlainTextItem item = new XPlainTextItem();
        item.position = (this.location != null)? this.location.toPosition(): null;
        // A null text is sent as an empty string.
        item.text = this.text != null ? this.text: "";
        return item;
    }

    /**
     * Initializes this screen text item with the contents of the specified 
     * Ivory representation.
     *
     * @param   item    The Ivory representation of the screen text item.
     * @param   size    The size of the screen.
     */
    public void fromTextItem(XPlainTextItem item, XPlainSize size)
    {
        // The item is cleared first, so a null item or null size leaves it empty instead of
        // keeping old values.
        this.clear();
        if (item != null && size != null)
        {
            this.location = new CellPosition();
            this.location.set(item.position, size);
            this.text = item.text;
        }
    }
}

/* eof */
