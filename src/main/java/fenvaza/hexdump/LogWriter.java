/*
 * Writes byte ranges as hex dump lines through the inherited PrintWriter output. dump walks the
 * bytes once and fills three per-line buffers: hex in four-byte groups, a printable-character
 * column, and a column of CharTable-translated characters. It prints a line each time sixteen
 * bytes are complete, then prints the final line padded to full width. The padding, offset and
 * printable-character helpers are private and serve dump.
 */
package fenvaza.hexdump;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * LogWriter is a PrintWriter that formats and logs byte arrays in a hex dump format.<br>
 * <br>
 * Each line shows the offset, the bytes in hex (in groups of four), and the printable characters.<br>
 * <br>
 * Optionally, a line can also show the printable characters of the translated byte values.<br>
 */
public class LogWriter extends PrintWriter
{
    public static final String COPYRIGHT = "Copyright 1999, 2006 Sample Vendor Ltd. All rights reserved.";

    /**
     * Bytes per hex group; it is also the digit width of the offset label, since toPaddedHex pads
     * to this value.
     */
    private static final int GROUP_SIZE = 4;
    /**
     * Adds the translated-character column to every line; nothing shown sets it to false.
     */
    private boolean showChars = true;

    public LogWriter (OutputStream out)
    {
        super( out );
    }

    public LogWriter (Writer out)
    {
        super( out );
    }

    /**
     * Pad the left side of the given string with spaces to make it <code>width</code> characters wide.
     */
    private String padLeft (String text, int width)
    {
        return padLeft( text, width, ' ' );
    }

    /**
     * When text is already at least width long, count is zero or negative, the loop adds nothing
     * and text comes back unshortened.
     */
    private String padLeft (String text, int width, char padChar)
    {
        int count = width - text.length();

        StringBuffer sb = new StringBuffer();
        for( int k = 0; k < count; k++ )
        {
            sb.append( padChar );
        }

        sb.append( text );
        return sb.toString();
    }

    /**
     * Pad the right side of the given string with spaces to make it <code>width</code> characters wide.
     */
    private String padRight (String text, int width)
    {
        return padRight( text, width, ' ' );
    }

    private String padRight (String text, int width, char padChar)
    {
        int count = width - text.length();

        StringBuffer sb = new StringBuffer();
        sb.append( text );
        for( int k = 0; k < count; k++ )
        {
            sb.append( padChar );
        }

        return sb.toString();
    }

    /**
     * Offsets count from the start of the dump, not from data's offset argument; 16 gives "0010",
     * and values above ffff come out wider than four digits.
     */
    private String toPaddedHex (int byteCount)
    {
        return padLeft( Integer.toString( byteCount, 16 ), GROUP_SIZE, '0' );
    }

    /**
     * Bytes are signed, so every value above 127 arrives negative and prints as '.'. Letters,
     * digits, space and the listed punctuation pass; '.', '+', '_', '@' and '`' do not, so a real
     * period byte looks the same as an unprintable one.
     */
    private boolean isSafeChar (byte ascii)
    {
        if( (97 <= ascii && ascii <= 122)    //      lowercase alphabet
                || (65 <= ascii && ascii <= 90) //        uppercase alphabet
                || (48 <= ascii && ascii <= 57) //        numbers
                || ascii == 45                      //      hyphen
                || ascii == 61                      //      equal
                || ascii == 33                      //      exclamation
                || ascii == 34                      //      quote
                || ascii == 91                      //      [
                || ascii == 93                      //      ]
                || ascii == 40                      //      (
                || ascii == 41                      //      )
                || ascii == 123                     //      {
                || ascii == 125                     //      }
                || ascii == 42                      //      *
                || ascii == 38                      //      &
                || ascii == 94                      //      ^
                || ascii == 37                      //      %
                || ascii == 36                      //      $
                || ascii == 339                     //      outside the byte range, never matches
                || ascii == 58                      //      :
                || ascii == 59                      //      ;
                || ascii == 39                      //      '
                || ascii == 35                      //      #
                || ascii == 126                     //      ~
                || ascii == 60                      //      <
                || ascii == 62                      //      >
                || ascii == 63                      //      ?
                || ascii == 92                      //      backslash
                || ascii == 47                      //      forward slash
                || ascii == 124                     //      pipe
                || ascii == 44                      //      comma
                || ascii == 32 )                    //      space
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private boolean isRepeatedLine (byte[] data, int offset, int previousOffset)
    {
        // duplicate-line detection is not implemented; every line counts as new
        return false;
    }

    /**
     * Synchronized so two dump calls on the same writer cannot interleave their lines. It reads
     * data[offset] through data[offset + size - 1]; a range past the array end throws
     * ArrayIndexOutOfBoundsException after earlier lines have already printed.
     */
    public synchronized void dump (byte[] data, int offset, int size)
    {
        StringBuffer chars = new StringBuffer();
        StringBuffer decoded = new StringBuffer();
        StringBuffer hex = new StringBuffer();

        // Nothing in dump increments this, so it stays zero: each full line prints in the first
        // branch below, and the duplicate-line branches print nothing.
        int repeatedLines = 0;

        int count = 0;
        for( count = 0; count < size; count++ )
        {
            // A line is flushed only when the seventeenth byte arrives, so bytes 0..15 print when
            // count reaches 16, labelled count - 16 = 0000; a line ending exactly at size is left
            // for the code after the loop.
            if( count % 16 == 0 && count != 0 )
            {
                //first, check for repeated lines
                if( repeatedLines == 0 )
                {
                    if( showChars )
                    {
                        println( toPaddedHex( count - 16 ) + ":" + hex + " [" + chars + "] [" + decoded + "]" );
                    }
                    else
                    {
                        println( toPaddedHex( count - 16 ) + ":" + hex + " [" + chars + "]" );
                    }
                }

                if( !isRepeatedLine( data, count, count - 16 ) )
                {
                    if( repeatedLines == 1 )
                    {
                        if( showChars )
                        {
                            println( toPaddedHex( count - 16 ) + ":" + hex + " [" + chars + "] [" + decoded + "]" );
                        }
                        else
                        {
                            println( toPaddedHex( count - 16 ) + ":" + hex + " [" + chars + "]" );
                        }
                    }
                    else if( repeatedLines != 0 )
                    {
                        println( repeatedLines + " duplicate lines." );
                    }
                    repeatedLines = 0;
                }

                // Clearing the buffers here starts the next line; otherwise each printed line
                // would hold every byte so far.
                chars.setLength( 0 );
                decoded.setLength( 0 );
                hex.setLength( 0 );
            }

            // Groups follow count, so spaces fall before bytes 0, 4, 8 and 12 of a line, making a
            // full hex field 16*2 + 4 = 36 characters.
            if( count % GROUP_SIZE == 0 )
            {
                hex.append( ' ' );
            }

            if( isSafeChar( data[offset + count] ) )
            {
                chars.append( (char)data[offset + count] );
            }
            else
            {
                chars.append( '.' );
            }

            if( showChars )
            {
                // Maps the signed byte to 0..255 before translation; for example, -2 becomes 254.
                short temp = data[offset + count];
                if( temp < 0 )
                {
                    temp = (short)(temp + 256);
                }
                short drawChar = CharTable.translate( temp );

                // The translated value is narrowed back to a byte, so only its low eight bits
                // decide whether it prints.
                if( isSafeChar( (byte)drawChar ) )
                {
                    decoded.append( (char)drawChar );
                }
                else
                {
                    decoded.append( '.' );
                }
            }

            // Same 0..255 mapping for the hex column: 255 prints as "ff" and 10 as "a", which the
            // next check pads to "0a".
            int temp = data[offset + count];
            if( temp < 0 )
            {
                temp = temp + 256;
            }
            String hexByte = Integer.toString( temp, 16 );
            if( hexByte.length() == 1 )
            {
                hex.append( "0" );
            }
            hex.append( hexByte );
        }

        //only print if the last line
        //wasn't a duplicate of the second to last line
        if( repeatedLines == 1 )
        {
            if( showChars )
            {
                println( toPaddedHex( count - 16 ) + ":" + hex + " [" + chars + "] [" + decoded + "]" );
            }
            else
            {
                println( toPaddedHex( count - 16 ) + ":" + hex + " [" + chars + "]" );
            }
        }
        else if( repeatedLines != 0 )
        {
            println( repeatedLines + " duplicate lines." );
        }

        // segment is the byte count of the last line: size 20 gives 4 and the label
        // toPaddedHex(16) = "0010"; size 32 gives 0, treated as a full line of 16 and also
        // labelled 0010.
        int segment = count % 16;

        if( segment == 0 )
        {
            segment = 16;
        }

        if( showChars )
        {
            // Padding to 36 and 16 keeps a short last line aligned with the full lines above. With
            // size 0 the loop never runs, but one line with empty fields is still printed.
            println( toPaddedHex( count - segment ) + ":" + padRight( hex.toString(), 36 ) + " ["
                             + padRight( chars.toString(), 16 ) + "]" + " [" + padRight( decoded.toString(), 16 ) + "]" );
        }
        else
        {
            println( toPaddedHex( count - segment ) + ":" + padRight( hex.toString(), 36 ) + " ["
                             + padRight( chars.toString(), 16 ) + "]" );
        }
    }
}
