package fenvaza.emulator;

/**
  * Returns an implementation appropriate to the given character set.
  */
public class FieldTypeFactory
{
  public static ClipboardOps create(int characterSet)
  {
    // The double-byte test comes first, so a character set that is both double-byte and full-width
    // gets a ScreenReader.
    ClipboardOps instance = null;

    if(CodePage.isDoubleByte(characterSet))
      instance = new ScreenReader();

    else if(CodePage.isFullWidth(characterSet))
      instance = new TextLayout();

    else
      instance = new RangeClipboard();

    return instance;
  }
}
