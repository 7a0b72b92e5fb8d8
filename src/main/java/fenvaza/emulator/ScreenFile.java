package fenvaza.emulator;

import fenvaza.connect.TerminalSize;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
  * ScreenFile
  *
  * This class implements routines that read and write files of
  * encoded screen images.
  */
public class ScreenFile implements ScreenInfo
{
  public static final String COPYRIGHT = "Copyright 1999, 2006 Example Vendor Ltd. All rights reserved.";

  protected int mode;
  protected short columns;
  protected short rows;
  protected short cellCount;
  protected char[] text;
  protected short[] attributes;
  protected short attributeCount;

  private String header;


  /**
    * Saves the given screen image to a file.
    *
    * @param fileName the name of the screen file to save.
    *
    * @param buffer text image of screen
    *
    * @param attrs attributes of screen
    *
    * @param columns number of columns of screen
    *
    * @param rows number of rows of screen
    */
  public void save(String fileName, char[] buffer, short[] attrs, int columns, int rows) throws IOException
  {
    TerminalSize screen = TerminalSize.forSize(columns, rows);
    File file = new File(fileName);
    FileOutputStream fout = new FileOutputStream(file);
    BufferedOutputStream bufout = new BufferedOutputStream(fout);
    DataOutputStream data = new DataOutputStream(bufout);

    data.writeInt(0); // version
    data.writeUTF("WebClient 3270");

    // Write host mode record:

    data.writeInt(1);
    data.writeInt(4); // length
    data.writeInt(1);

    // Write size record:

    data.writeInt(2);
    data.writeInt(4); // length
    data.writeShort((short)screen.getColumns());
    data.writeShort((short)screen.getRows());

    // Write buffer record:

    data.writeInt(3);
    // The text record holds one two-byte char per cell, so a 24 by 80 screen writes a length of
    // 3840 followed by 1920 chars.
    data.writeInt(2 * screen.getSize()); // length
    // The short counter caps the loop at 32767 cells, and buffer must hold at least
    // screen.getSize() chars.
    for(short i = 0; i < screen.getSize(); i++)
      data.writeChar(buffer[i]);

    // Write attribute block:

    data.writeInt(4);
    // A null or empty attribute array still writes type 4 with length 0, so the record is always
    // present and readStream's completeness check passes.
    if(attrs != null && attrs.length > 0) {

      data.writeInt(2 * attrs.length); // length
      for(int k = 0; k < attrs.length; k++)
        data.writeShort(attrs[k]);
    }
    else
       // zero length
       data.writeInt(0); // length

    // Closing the outermost stream flushes the buffer and closes the wrapped streams; the later
    // close calls repeat that.
    data.close(); // closes all filters
    fout.close();
    bufout.close();
  }

  /**
    * Reads a screen file into this object.
    *
    * @param filename the name of the screen file to load.
    *
    * @return true if the file was read
    */
  public boolean load(String filename) throws IOException
  {
    File file = new File(filename);
    try (FileInputStream input = new FileInputStream(file)) {
    // available() greater than zero rejects an empty file before any parsing starts.
    if(file.exists() && file.canRead() && input.available() > 0) {

      readStream(input);
    } else
       throw new IOException("file not found");
    }

   return true;
  }

   /**
     * Reads a screen image from a stream into this object.
     *
     * @param input the stream to read the screen image from.
     *
     * @return true if all records were read
     */
   public boolean readStream(FileInputStream input) throws IOException
   {
     int version;

     boolean hasMode = false;
     boolean hasDimensions = false;
     boolean hasText = false;
     boolean hasAttributes = false;

     DataInputStream data = new DataInputStream(input);

     version = data.readInt();
     header = data.readUTF();

     // Only version 0 with the exact header string is accepted; anything else fails before records
     // are read.
     if(version != 0 || !header.equals("WebClient 3270"))
       throw new IOException();

     try {

       // Records are read until the stream ends; the EOFException caught below is the normal exit,
       // so a file cut off mid-record also ends here.
       while(true)  {

         int section = data.readInt();
         int length = data.readInt();

         switch(section) {

           case 1: // mode

              readMode(data, length);
              hasMode = true;
              break;

           case 2: // dimensions

              readDimensions(data, length);
              hasDimensions = true;
              break;

           case 3: // text

              readText(data, length);
              hasText = true;
              break;

           case 4: // attributes

              readAttributes(data, length);
              hasAttributes = true;
              break;

           default:

               System.out.println("Unknown record type " + section + " length " + length);
               // Unknown record types are skipped by their stated length, so records added later
               // do not stop loading.
               skipRecord(data, length);
               break;
         }
       }
     } catch(EOFException eof) { }

      // All four record types must have appeared at least once, in any order; a later duplicate
      // replaces the earlier values.
      if(!hasMode || !hasDimensions || !hasText || !hasAttributes)
        throw new IOException(); // missing information

      return true;
   }

  /**
    * Returns the number of rows in this screen.
    *
    * @return the number of rows in this screen.
    */
  public short getRows()
  {
    return rows;
  }

  /**
    * Returns the number of columns in this screen.
    *
    * @return the number of columns in this screen.
    */
  public short getColumns()
  {
    return columns;
  }

  /**
    * The contents of this screen as an array of characters.
    *
    * @return the buffer of the screen object
    */
  public char[] getBuffer()
  {
    // The copy is cellCount long, taken from the dimensions record, while text is sized by the
    // text record, so the two records must agree.
    char[] buffer = new char[cellCount];

    for(int i = 0; i < cellCount; i++)
        buffer[i] = text[i];

    return buffer;
  }

  /**
    * The attributes of this screen
    *
    * @return the attributes of the screen object
    */
  public short[] getAttributes()
  {
    // Returns a copy, so callers cannot change the stored attributes.
    short[] attrs = new short[attributeCount];
    for(int i = 0; i < attributeCount; i++)
        attrs[i] = attributes[i];

    return attrs;
  }

  /**
    * The length of the attribute array contents of this screen
    *
    * @return the length of the attribute array contents of the screen object
    */
  public short getLength()
  {
    return attributeCount;
  }

  private void readMode(DataInputStream data, int length) throws IOException
  {
    mode = data.readInt();
  }

  private void readDimensions(DataInputStream data, int length) throws IOException
  {
    columns = data.readShort();
    rows = data.readShort();
    // The product is cut to a short, so more than 32767 cells wraps to a wrong or negative count.
    cellCount = (short)(columns * rows);
  }

  private void skipRecord(DataInputStream data, int length) throws IOException
  {
    // Reads one byte at a time so a stated length beyond the end of the stream ends in
    // EOFException.
    for(int i = 0; i < length; i++)
      data.readByte();
  }

  private void checkLength(DataInputStream data, int length) throws IOException
  {
    // A record may not claim more bytes than the stream reports available, which keeps a corrupt
    // length from sizing a huge array.
    if(length < 0 || length > data.available())
      throw new IOException("invalid record length " + length);
  }

  private void readText(DataInputStream data, int length) throws IOException
  {
    checkLength(data, length);
    // An odd byte length drops its final byte here, leaving it to be read as the start of the next
    // record.
    int cellCount = length / 2;

    text = new char[cellCount];
    for(int i = 0; i < cellCount; i++)
      text[i] = data.readChar();
  }

  private void readAttributes(DataInputStream data, int length) throws IOException
  {
    checkLength(data, length);
    // The count is stored as a short, so a length above 65535 bytes is rejected rather than
    // wrapped.
    if(length / 2 > Short.MAX_VALUE)
      throw new IOException("invalid record length " + length);
    this.attributeCount = (short)(length / 2);
    attributes = new short[attributeCount];

    for(int i = 0; i < attributeCount; i++)
        attributes[i] = data.readShort();
  }
}
