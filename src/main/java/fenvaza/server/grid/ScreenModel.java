package fenvaza.server.grid;

import Ivory.XPlainField;
import Ivory.XPlainScreen;

import java.util.Vector;

/**
 * This class defines a 3270 screen.
 *
 */
public class ScreenModel
{
  //
  // Members
  //
  private GridSize size; // size of screen in rows and columns
  private boolean unformatted;
  private Vector fields; // (optional)

  //
  // Constructors
  //
  /**
   * Constructor.
   */
  public ScreenModel()
  {
    this.size = null;
    this.fields = null;
    this.unformatted = false;
  }

  /**
   * Constructor for 3270 screen.
   * @param chars screen text characters
   * @param addrs field address offsets (or null if unformatted)
   * @param rows number of screen rows
   * @param columns number of screen columns
   */
  public ScreenModel(char[] chars, short[] addrs, int rows, int columns)
  {
    buildFields(chars, addrs, rows, columns);
  }

  //
  // Methods
  //
  /**
   * Returns a new ScreenModel instance that duplicates this one.
   * @return a new ScreenModel instance
   */
  public ScreenModel copy()
  {
    ScreenModel dup = new ScreenModel();

    dup.size = this.size != null ? this.size.copy() : null;
    dup.unformatted = this.unformatted;

    // deep copy the fields
    if(this.fields != null)
    {
      dup.fields = new Vector();
      ScreenField sf;
      Object obj;

      for(int i = 0; i < this.fields.size(); ++i)
      {
        obj = this.fields.elementAt(i);
        // Elements that are not ScreenField are dropped, so the copy can be shorter than the
        // source and not equal to it.
        if(obj instanceof ScreenField)
        {
          sf = ((ScreenField)obj).copy();
          dup.fields.addElement(sf);
          sf = null;
        }
      }
    }

    return dup;
  }

  /**
   * Resets this ScreenModel instance to its initial state.
   */
  public void reset()
  {
    this.unformatted = false;
    clearFields();
    if(this.size != null)
      this.size.reset();
    this.size = null;
    this.fields = null;
  }

  /**
   * Standard equality test.
   *
   * @see java.lang.Object#equals(java.lang.Object)
   * @param obj the object to compare for equality
   * @return true if the objects are deemed equal
   */
  public boolean equals(Object obj)
  {
    boolean result = false;

    if(obj != null && obj instanceof ScreenModel)
    {
      ScreenModel that = (ScreenModel)obj;
      boolean bSizeEqual = false;
      Object obj1;

      if(this.size != null && this.size.equals(that.size))
        bSizeEqual = true;
      else if(this.size == null && that.size == null)
        bSizeEqual = true;

      boolean bFieldsEqual = false;

      if(this.fields != null && that.fields != null && this.fields.size() == that.fields.size())
      {
        bFieldsEqual = true;

        for(int i = 0; i < this.fields.size(); ++i)
        {
          obj1 = this.fields.elementAt(i);
          if(obj1 != null)
          {
            bFieldsEqual = obj1.equals(that.fields.elementAt(i));
            if(!bFieldsEqual)
              break;
          }
          else if(that.fields.elementAt(i) != null)
          {
            bFieldsEqual = false;
            break;
          }
        }
      }
      else if(this.fields == null && that.fields == null)
        bFieldsEqual = true;

      result = bSizeEqual && bFieldsEqual
        && this.unformatted == that.unformatted;
    }

    return result;
  }

  /**
   * Get the number of rows on the screen.
   * @return the number of rows (or -1 if undefined).
   */
  public int getRows()
  {
    int nRows = -1;

    if(this.size != null)
      nRows = this.size.getHeightValue();

    return nRows;
  }

  /**
   * Get the number of columns on the screen.
   * @return the number of columns (or -1 if undefined).
   */
  public int getColumns()
  {
    int nCols = -1;

    if(this.size != null)
      nCols = this.size.getWidthValue();

    return nCols;
  }

  /**
   * Get the screen size.
   * @return the screen size (or null if undefined)
   */
  public GridSize getSize()
  {
    return this.size;
  }

  /**
   * Test whether screen is unformatted.
   * @return true if unformatted, false if formatted
   */
  public boolean isUnformatted()
  {
    return this.unformatted;
  }

  /**
   * Get the fields on the screen.
   * @return the vector of fields
   */
  public Vector getFields()
  {
    return this.fields;
  }

  /**
   * Test the status of the instance.
   * @return true if the instance holds a defined screen.
   */
  public boolean isValid()
  {
    boolean valid = false;

    // A screen counts as defined only with a non-negative size and at least one field.
    if(this.size != null && this.size.isNonNegative() &&
       this.fields != null && this.fields.size() > 0)
      valid = true;

    return valid;
  }

  /**
   * Check whether two screen models are functionally equal. A functional
   * match requires that screens be entirely compatible with regards to
   * size and fields.
   *
   * @param that another screen model instance
   * @return true if this screen functionally equals the other
   */
  public boolean sameAs(ScreenModel that)
  {
    // Both screens must be valid first, so the size and fields below are non-null.
    boolean result = this.isValid() && that != null && that.isValid();

    if(result)
    {
      try
      {
        result = this.size.equals(that.getSize());

        if(result)
          result = this.fields.size() == that.fields.size();

        if(result)
        {
          ScreenField df, sf;

          for(int i = 0; i < this.fields.size(); ++i)
          {
            // A non-ScreenField element makes the cast throw; the catch below turns that into
            // false.
            df = (ScreenField)this.fields.elementAt(i);
            sf = (ScreenField)that.fields.elementAt(i);
            if(df != null)
            {
              result = df.matches(sf);
              if(!result)
                break;
            }
            else // never should happen
            {
              result = false;
              break;
            }
          }
        }
      }
      catch(Exception ex)
      {
        // ignore any and all, just return false
        result = false;
      }
    }

    return result;
  }

  /**
   * Convert to XPlain screen.
   *
   * @return the XPlain screen instance
   */
  public XPlainScreen toScreen()
  {
    XPlainScreen s = new XPlainScreen();
    s.size = this.size != null ? this.size.toSize() : null;
    s.unformatted = this.unformatted;
    // Empty array rather than null when there are no fields; slots for non-ScreenField elements
    // stay null.
    s.fields = new XPlainField[this.fields != null ? this.fields.size() : 0];

    if(this.fields != null)
    {
      Object obj;

      for(int i = 0; i < this.fields.size(); ++i)
      {
        obj = this.fields.elementAt(i);
        if(obj != null && obj instanceof ScreenField)
          s.fields[i] = ((ScreenField)obj).toField();
      }
    }

    s.instanceValid = true;

    return s;
  }

  /**
   * Populate this screen model from the XPlain screen.
   * @param s an XPlain screen
   */
  public void loadScreen(XPlainScreen s)
  {
    this.reset();

    if(s != null && s.size != null)
    {
      this.size = new GridSize();
      // Fields are loaded only when a size is present; without one the model stays reset,
      // unformatted false.
      this.size.copyFrom(s.size);

      if(s.fields != null)
      {
        this.fields = new Vector();
        ScreenField sf;

        for(int i = 0; i < s.fields.length; ++i)
        {
          sf = new ScreenField();
          // Each field is rebuilt against the source size, and null array slots are passed through
          // to fromField as they are.
          sf.fromField(s.fields[i], s.size);
          this.fields.addElement(sf);
        }
      }

      this.unformatted = s.unformatted;
    }
  }

  //
  // Internal methods
  //

  /**
   * Build screen fields from pre-existing screen stats.
   */
  private void buildFields(char[] chars, short[] addrs, int rows, int columns)
  {
    // Clear the old fields.
    if(this.fields != null)
      clearFields();

    this.fields = new Vector();

    if(this.size != null)
      this.size.reset();

    this.size = new GridSize(rows, columns);
    // Product of the grid dimensions as returned by GridSize, used below as the wrap modulus for
    // every cell index.
    int pscreenSize = this.size.getWidth() * this.size.getHeight();

    if(addrs != null && addrs.length > 0)
    {
      this.unformatted = false;

      CellPosition cellPos;
      ScreenField sf;
      String text;
      char ch;
      boolean bProtected;
      String attrsBinString;

      for(int i = 0; i < addrs.length; ++i)
      {
        cellPos = new CellPosition(addrs[i], this.size);
        sf = new ScreenField(cellPos);

        // first determine the field text
        text = readFieldText(i, chars, addrs, pscreenSize);

        // next determine attributes and set the field text
        ch = chars[addrs[i] % pscreenSize];
        bProtected = isProtected(ch);
        attrsBinString = toBinary8(ch);

        sf.setText(text);
        sf.setProtected(bProtected);
        sf.setAttributes(attrsBinString);

        this.fields.addElement(sf);
      }
    }
    else
    {
      this.unformatted = true;

      // An unformatted screen is treated as one field whose attribute sits at the last cell, so
      // its text wraps to cell 0 and covers all other cells.
      CellPosition cellPos = new CellPosition(pscreenSize - 1, this.size);
      ScreenField sf = new ScreenField(cellPos);
      String text = readFieldText(0, chars, new short[] {(short)(pscreenSize - 1)}, pscreenSize);
      boolean bProtected = false;
      String attrsBinString = "00000000";

      sf.setText(text);
      sf.setProtected(bProtected);
      sf.setAttributes(attrsBinString);

      this.fields.addElement(sf);
    }
  }

  /**
   * Clear the screen's fields.
   */
  private void clearFields()
  {
    if(this.fields != null)
    {
      Object obj;

      for(int i = 0; i < this.fields.size(); ++i)
      {
        obj = this.fields.elementAt(i);
        if(obj != null && obj instanceof ScreenField)
          ((ScreenField)obj).clear();
      }

      this.fields.removeAllElements();
    }
  }

  /**
   * Get the printable text associated with a field on the current screen partition.
   * @param nFieldIndex index of the field offset found on the partition
   * @return a String representing the printable area of the field
   */
  private static String readFieldText(int nFieldIndex, char[] textArray, short[] fieldArray, int pscreenSize)
  {
    String fieldText = null;
    short nStart = -1;

    if(fieldArray != null && nFieldIndex < fieldArray.length)
      nStart = fieldArray[nFieldIndex];

    // Returns null when the field index is out of range or the text buffer is shorter than the
    // screen, so callers must accept a null field text.
    if(nStart != -1 && textArray != null && pscreenSize <= textArray.length)
    {
      // find absolute end of field
      int nNext = fieldArray[(nFieldIndex + 1) % fieldArray.length];
      // Wraps to the first field when this is the last one, so the next address can lie before the
      // start; adding one screen size makes the span positive. Example: 1920 cells, start 1900,
      // next 20 gives 20+1920-1900-1=39 text cells.
      if(nNext <= nStart)
        nNext += pscreenSize;
      // compute length of field
      int nLength = nNext - nStart - 1;
      int realTextLength = nLength;
      // check (from end) for non-contiguous null padding after text length
      for(int i = nLength; i > 0; --i)
      {
        if(textArray[(nStart + i) % pscreenSize] == 0x00)
          --realTextLength;
        else
          break;
      }
      // create text buffer of exact size for the String
      char[] textString = new char[realTextLength];
      char ch;

      for(int i = 0; i < realTextLength; i++)
      {
        // Text starts one cell after the attribute byte at the start address and wraps at the
        // screen size.
        ch = textArray[(nStart + i + 1) % pscreenSize];
        textString[i] = ch != 0x00 ? ch : ' ';
      }

      // finally, create the readable field text
      fieldText = new String(textString);
    }
    return fieldText;
  }

  /**
   *   Return the 8 character binary representation of this character.
   */
  private static String toBinary8(char ch)
  {
    String BINARY_8_BITS = "00000000";
    String binaryString = BINARY_8_BITS;

    if(ch == 0x00)
      return BINARY_8_BITS;

    // Bits above the low eight are cut from the front, and shorter strings are left-padded with
    // zeros. Example: 0x25 gives "100101", padded to "00100101".
    binaryString = Integer.toBinaryString(ch);
    if(binaryString != null && binaryString.length() == BINARY_8_BITS.length())
    {
      // return it
    }
    else if(binaryString != null && binaryString.length() < BINARY_8_BITS.length())
    {
      char[] charBuf = BINARY_8_BITS.toCharArray();
      binaryString.getChars(0, binaryString.length(),
        charBuf, BINARY_8_BITS.length() - binaryString.length());
      binaryString = new String(charBuf);
    }
    else if(binaryString != null && binaryString.length() > BINARY_8_BITS.length())
    {
      binaryString = binaryString.substring(binaryString.length() -
        BINARY_8_BITS.length());
    }

    return binaryString;
  }

  /**
   * Return true if the protected attribute bit (0x20) is set, false otherwise.
   */
  private static boolean isProtected(char ch)
  {
    boolean bProtected = (ch & 0x20) == 0x20;

    return bProtected;
  }

  /**
   * Validate an XPlain screen instance. This method
   * will null out the screen if not deemed valid.
   *
   * @param xplainScreen an XPlain screen instance
   * @return the screen instance if valid, null otherwise
   */
  public static XPlainScreen validate(XPlainScreen xplainScreen)
  {
    XPlainScreen validScreen = null;

    // Returns the same instance, not a copy, and needs a positive size and at least one field.
    if(xplainScreen != null && xplainScreen.instanceValid &&
      fenvaza.server.grid.GridSize.isPositiveSize(xplainScreen.size) &&
      xplainScreen.fields != null && xplainScreen.fields.length > 0)
    {
      validScreen = xplainScreen;
    }

    return validScreen;
  }
}
