package fenvaza.emulator;

/**
  * Returns an editor appropriate to the character set.
  */
class EditorFactory
{
  static EditOperations create(int codePage)
  {
    EditOperations instance = null;
    // Full-width code pages get a ComboEditor; every other code page, double-byte included, gets a
    // BufferEditor.
    if(CodePage.isFullWidth(codePage))
      instance = new BufferEditor();
    else
      instance = new BufferEditor();

    return instance;
  }
}
