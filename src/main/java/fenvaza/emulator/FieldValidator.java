package fenvaza.emulator;

/**
 * Base class for field validation constraints.
 */

abstract class FieldValidator
{
  /** no type constraint */
  public static final int TYPE_NONE = -1;
  /** numeric */
  public static final int TYPE_NUMERIC = 0;
  /** alphabetic */
  public static final int TYPE_ALPHA = 1;
  /** alphanumeric */
  public static final int TYPE_ALPHANUMERIC = 2;
  /** integer */
  public static final int TYPE_INTEGER = 3;
  /** any character */
  public static final int TYPE_CHARACTER = 4;

  /**
   * Defaults: up to 37 characters, no position yet (-1), unmodified and visible.
   */
  int maxLength = 37;
  int index = -1;
  boolean modified = false;
  boolean hidden = false;

  /**
   * Returns true if this field has been modified.
   *
   * @return a boolean value
   *
   * @see #validate(char[])
   */
  public boolean isModified()
  {
    return modified;
  }

  /**
   * Returns true if this field is hidden.
   *
   * @return a boolean value
   */
  public boolean isHidden()
  {
    return hidden;
  }

  /**
   * Applies the field validation constraints to the given text.
   *
   * @param text the text to validate against constraints
   *
   * @return the validation result
   */
  public abstract int validate(char[] text);
}
