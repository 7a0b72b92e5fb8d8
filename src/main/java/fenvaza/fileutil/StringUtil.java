package fenvaza.fileutil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

/**
 * A helper class that consolidates some common-usage string manipulation routines that don't show up as static
 * methods in the Java core class libraries.
 */
public class StringUtil
{
    public static final String COPYRIGHT = "Copyright 1999, 2006 Sample Vendor Ltd. All rights reserved.";

    /**
     * Read once at class load.
     */
    public static final String FILE_SEPARATOR = System.getProperty( "file.separator" );
    /**
     * Java's alias for UTF-8. The empty UnsupportedEncodingException handlers rely on it being
     * supported.
     */
    public static final String ENCODING = "UTF8";

    private static final String BASE64_ALPHABET = // Base64 index table
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    /**
     * Must stay declared before java12Plus. Static fields initialize in textual order, and
     * detectJavaVersion sets java14Plus while java12Plus is initialized. If this "= false" came
     * later, it would overwrite the detected value.
     */
    private static boolean java14Plus = false;
    private static final boolean java12Plus = detectJavaVersion();
    /**
     * Read once at class load and may be null; vendorContains checks for that.
     */
    private static String vendor = System.getProperty( "java.vendor" );
    /**
     * Guards tempCounter. -1 means the counter has not been seeded yet.
     */
    private static final Object LOCK = new Object();
    private static int tempCounter = -1;

    /**
     * Encode the UTF8 bytes of the given string in Base64 (missing bytes at the end encode as 'A').
     */
    public static String base64Encode (String s)
    {
        StringBuffer rc = new StringBuffer();

        try {
            byte[] ENCODE = BASE64_ALPHABET.getBytes( ENCODING );// Base64 index table
            byte[] data = s.getBytes( ENCODING );
            byte[] quad = new byte[4];
            byte[] single = new byte[1];

            int length = data.length;
            int p = 0;
            byte[] temp = new String( "=" ).getBytes( ENCODING );

            for( int k = 0; k < length; k += 3 )
            {
                // Every position is overwritten below, so the output never contains '='. A missing
                // byte contributes index 0, which is 'A'. For example, "Ma" gives 19, 22, 4, 0,
                // which is "TWEA".
                for( p = 0; p < 4; p++ )
                {
                    quad[p] = temp[0]; // '='
                }

                quad[0] = ENCODE[(data[k] & 0xFF) >> 2];
                quad[1] = (byte)(data[k] << 4 & 0x3F);

                {
                    if( k + 1 < length )
                    {
                        quad[1] |= (data[k + 1] & 0xFF) >> 4;
                    }
                }
                // quad[1] holds an index 0-63 here and is then replaced by its alphabet byte.
                quad[1] = ENCODE[quad[1]]; //convert index to its ascii representation

                if( k + 1 < length )
                {
                    quad[2] = (byte)(data[k + 1] << 2 & 0x3F);
                }
                else
                {
                    quad[2] = 0;
                }
                if( k + 2 < length )
                {
                    quad[2] |= (data[k + 2] & 0xFF) >> 6;
                }
                quad[2] = ENCODE[quad[2]]; //convert index to its ascii representation

                if( k + 2 < length )
                {
                    quad[3] = (byte)(data[k + 2] & 0x3F);
                }
                else
                {
                    quad[3] = 0;
                }
                quad[3] = ENCODE[quad[3]]; //convert index to its ascii representation

                for( p = 0; p < 4; p++ )
                {
                    single[0] = quad[p];
                    String ss = new String( single, ENCODING );
                    rc.append( ss );
                }
            }
        }
        catch( UnsupportedEncodingException uee )
        {
            // UTF8 is always supported
        }

        return rc.toString();
    }

    public static String base64Decode (String encoded)
    {
        StringBuffer rc = new StringBuffer();

        try {
            byte[] DECODE = null;
            byte[] data = encoded.getBytes( ENCODING );

            byte[] quad = new byte[4];
            byte[] triple = new byte[4];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] single = new byte[1];

            int length = encoded.length();
            int p = 0;
            byte[] temp = new String( "=" ).getBytes( ENCODING );

            // Four characters at a time. '=' and characters outside the alphabet count as index 0.
            for( int k = 0; k < length; k += 4 )
            {
                for( p = 0; p < 4; p++ )
                {
                    quad[p] = 0;
                }

                for( p = 0; p < 4; p++ )
                {
                    if( k + p < length )
                    {
                        single[0] = data[k + p];
                        String ss = new String( single, ENCODING );
                        int value = BASE64_ALPHABET.indexOf( ss );

                        if( ss.equals( "=" ) )
                        {
                            quad[p] = 0;
                        }
                        else if( value != -1 ) //skip non-base64 characters
                        {
                            quad[p] = (byte)value;
                        }
                    }
                }

                // Packs four 6-bit indexes into three bytes. For example, 19, 22, 4, 0 gives 77,
                // 97, 0, which is "Ma".
                triple[0] = (byte)(quad[0] << 2);
                triple[0] |= (byte)(quad[1] >> 4);
                triple[1] = (byte)(quad[1] << 4);
                triple[1] |= (byte)(quad[2] >> 2);
                triple[2] = (byte)(quad[2] << 6);
                triple[2] |= quad[3];

                for( p = 0; p < 3; p++ )
                {
                    // A decoded 0 byte is never appended, so index-0 fill in a short last group
                    // adds nothing.
                    if( triple[p] != 0 )
                    {
                        bytes.write( triple[p] );
                    }
                }
            }
            rc.append( new String( bytes.toByteArray(), ENCODING ) );
        }
        catch( UnsupportedEncodingException uee )
        {
            // UTF8 is always supported
        }

        return rc.toString();
    }

    /**
     * Replace all (old) ocurrences of a given char (ex: 'a') within a string with (new) another char (ex: 'b') and return the result.
     */
    public static String replaceChar (String source, char find, char replaceWith)
    {
        return source.replace( find, replaceWith );
    }

    /**
     * Replace first occurrence of old substring with the new substring.
     */
    public static String replaceFirst (String original, String find, String replaceWith)
    {
        // Returns null, not the original, when find does not occur.
        String result = null;
        int index = original.indexOf( find );

        if( index != -1 )
        {
            result = original.substring( 0, index ) + replaceWith + original.substring( index + find.length() );
        }
        return result;
    }

    /**
     * Indicates whether a String is null, empty, or contains only space chars.
     */
    public static boolean isBlank (String input)
    {
        // Only ' ' counts as blank; tabs and newlines do not.
        return input == null || input.length() == 0 || isAllChar( input, ' ' );
    }

    /**
     * Indicates whether a String is null or empty.
     */
    public static boolean isEmpty (String input)
    {
        return input == null || input.length() == 0;
    }

    /**
     * Encodes a String for a URL query, in ENCODING.
     */
    public static String urlEncode (String s)
    {
        try
        {
            return java.net.URLEncoder.encode( s, ENCODING );
        }
        catch (UnsupportedEncodingException e)
        {
            return s;
        }
    }

    /**
     * Decodes a URL query String, in ENCODING.
     */
    public static String urlDecode (String s)
    {
        try
        {
            return java.net.URLDecoder.decode( s, ENCODING );
        }
        catch (UnsupportedEncodingException e)
        {
            return s;
        }
    }

    /**
     * Indicates whether all characters of a String are equal to a specified character.
     */
    public static boolean isAllChar (String input, char find)
    {
        // An empty input returns true because the loop never runs.
        int length = input.length();
        int counter = 0;

        // Run through string checking character.
        while( counter < length && find == input.charAt( counter ) )
        {
            counter++;
        }

        // All characters are the character.
        return counter == length;
    }

    /**
     * Convert the input string to a string with the first letter of every word capitalized and all other letters lowercase.
     */
    public static String toTitleCase (String input)
    {
        // Only ' ' separates words, and runs of spaces are kept. For example, "hELLO  wORLD" gives
        // "Hello  World".
        StringBuffer sb = new StringBuffer();
        int strategy = 0;
        char inChar;

        // Copy all characters from input to the capitalized string.
        for( int counter = 0; counter < input.length(); counter++ )
        {
            inChar = input.charAt( counter );

            // If start of word, strategy == 0; else strategy == 1.
            if( strategy == 0 )
            {
                if( inChar == ' ' )
                {
                    sb.append( inChar );
                }
                else
                {
                    strategy = 1;
                    sb.append( Character.toUpperCase( inChar ) );
                }
            }
            else
            {
                if( inChar == ' ' )
                {
                    strategy = 0;
                }

                sb.append( Character.toLowerCase( inChar ) );
            }
        }

        return sb.toString();
    }

    /**
     * Convert the path separators of the filename to the file.separator of the running system
     * (Windows == '\', Unix == '/').
     */
    public static String toPlatformSeparators (String filename)
    {
        // Converts the other separator. With '/' as the system separator, backslashes become '/';
        // otherwise '/' becomes the system separator, so "a/b" gives "a\b" on Windows.
        char find = (("/").equals( FILE_SEPARATOR ))
                             ? '\\' : '/';
        return replaceChar( filename, find, FILE_SEPARATOR.charAt( 0 ) );
    }

    /**
     * Strip the extension and optional period from the given filename.
     */
    public static String stripExtension (String filename)
    {
        // lastIndexOf strips only the final extension: "a.tar.gz" gives "a.tar".
        int index = filename.lastIndexOf( '.' );

        if( index != -1 )
        {
            StringBuffer sb = new StringBuffer( filename );
            sb.setLength( index );
            filename = sb.toString();
        }

        return filename;
    }

    /**
     * Replace the extension of the given filename with ".cd" (a filename without a period is returned unchanged).
     */
    public static String withCdExtension (String filename)
    {
        return (filename.indexOf( '.' ) == -1) ? filename : stripExtension( filename ) + ".cd";
    }

    /**
     * Replace the extension of the given filename with ".3270" (a filename without a period is returned unchanged).
     */
    public static String withCaseExtension (String filename)
    {
        return (filename.indexOf( '.' ) == -1) ? filename : stripExtension( filename ) + ".3270";
    }

    /**
     * Replace the extension of the given filename with ".form" (a filename without a period is returned unchanged).
     */
    public static String withFormExtension (String filename)
    {
        return (filename.indexOf( '.' ) == -1) ? filename : stripExtension( filename ) + ".form";
    }

    /**
     * QuickSort algorithm (recursive)
     */
    public static void quickSort (Vector inVector, int left, int right)
    {
        // Sorts positions left..right inclusive by toString() order, so call it with 0 and size()
        // - 1. Both bounds must be valid indexes.
        int a = left;
        int b = right;

        String pivot = inVector.elementAt( (left + right) / 2 ).toString();

        do {
            // Item at left more than pivot so continue to left.
            while( (inVector.elementAt( a ).toString().compareTo( pivot ) < 0) && a < right )
            {
                a = a + 1;
            }

            // Item at right more than pivot so continue to right.
            while( pivot.compareTo( inVector.elementAt( b ).toString() ) < 0 && b > left )
            {
                b = b - 1;
            }

            // Swap the two items at a and b.
            if( a <= b )
            {
                Object temp = inVector.elementAt( a );
                inVector.setElementAt( inVector.elementAt( b ), a );
                inVector.setElementAt( temp, b );
                a++;
                b--;
            }

            // Sort the left and right sides of the pivot.
            if( left < b )
            {
                quickSort( inVector, left, b );
            }
            if( right > a )
            {
                quickSort( inVector, a, right );
            }
        } while( a <= b );
    }

    /**
     * QuickSort algorithm (recursive)
     */
    public static void quickSortIgnoreCase (Vector inVector, int left, int right)
    {
        int a = left;
        int b = right;

        // Uppercase copies are compared, so "apple" and "Apple" sort as equal; the stored elements
        // are not changed.
        String pivot = inVector.elementAt( (left + right) / 2 ).toString().toUpperCase();

        do {
            // Item at left more than pivot so continue to left.
            while(
                    (inVector.elementAt( a ).toString().toUpperCase().compareTo( pivot ) < 0)
                            && a < right )
            {
                a = a + 1;
            }

            // Item at right more than pivot so continue to right.
            while( pivot.compareTo( inVector.elementAt( b ).toString().toUpperCase() ) < 0
                           && b > left )
            {
                b = b - 1;
            }

            // Swap the two items at a and b.
            if( a <= b )
            {
                Object temp = inVector.elementAt( a );
                inVector.setElementAt( inVector.elementAt( b ), a );
                inVector.setElementAt( temp, b );
                a++;
                b--;
            }

            // Sort the left and right sides of the pivot.
            if( left < b )
            {
                quickSortIgnoreCase( inVector, left, b );
            }
            if( right > a )
            {
                quickSortIgnoreCase( inVector, a, right );
            }
        } while( a <= b );
    }

    /**
     * Find the frame component based on its parent.
     */
    public static Frame getFrame (Container parent)
    {
        // parent must have a Frame ancestor. Otherwise the walk reaches null and
        // parent.getParent() throws NullPointerException.
        if( parent instanceof Frame )
        {
            return (Frame)parent;
        }

        return getFrame( parent.getParent() );
    }

    /**
     * Returns the offset location of the dialog's window.
     */
    public static Point getOffsetLocation (Component parent, boolean dialog)
    {
        // A copy, so the component's own location is not changed.
        Point point = new Point( parent.getLocation() );

        if( dialog )
        {
            point.x += 170;
            point.y += 90;
        }
        else
        {
            point.x += 50;
            point.y += 50;
        }

        return point;
    }

    /**
     * Return a random integer between the given bounds (high inclusive).
     */
    public static int randomInt (int low, int high)
    {
        // Math.random() is below 1, so with low 1 and high 6 the product is in [0, 6), giving
        // 1..6. The check below only guards the upper bound.
        int result = (int)(Math.random() * (high - low + 1)) + low;

        if( result > high ) //never return more than the upper bound
        {
            result = high;
        }

        return result;
    }

    /**
     * Return the current time in milliseconds, Base64 encoded.
     */
    public static String timestampName ()
    {
        // Encodes the decimal digits: a 13-digit time makes five groups of three, which is 20
        // characters.
        return StringUtil.base64Encode( Long.toString( System.currentTimeMillis() ) );
    }

    /**
     * Parse the given string as an integer (return defaultValue if parse fails).
     */
    public static int parseInt (String text, int defaultValue)
    {
        int value = defaultValue;

        if( text != null )
        {
            try {
                // Surrounding spaces make parsing fail, so defaultValue is returned.
                value = Integer.valueOf( text );
            }
            catch( NumberFormatException nfe )
            {
            }
        }

        return value;
    }

    public static boolean vendorContains (String subString)
    {
        boolean rc = false;
        if( subString == null || vendor == null )
        {
            return false;
        }

        // Case-insensitive substring match. An empty subString matches any non-null vendor.
        if( vendor.toLowerCase().indexOf( subString.toLowerCase() ) != -1 )
        {
            rc = true;
        }

        return rc;
    }

    public static boolean isMicrosoftJvm ()
    {
        return vendorContains( "Microsoft" );
    }

    public static boolean isJava12Plus ()
    {
        return java12Plus;
    }

    public static boolean isJava14Plus ()
    {
        return java14Plus;
    }

    private static boolean detectJavaVersion ()
    {
        String version = System.getProperty( "java.version" );

        if( version == null )
        {
            return false;
        }

        version = version.trim().toLowerCase();
        int majorVersion = -1;
        int minorVersion = -1;
        int pos = version.indexOf( "." );

        if( pos != -1 )
        {
            // "1.4.2" gives major 1 and minor 4. Without a second '.', only one digit after the
            // first is read, so "1.3" gives minor 3. A parse failure leaves -1, which makes both
            // checks false.
            try {
                int pos2 = version.indexOf( ".", pos + 1 );
                if( pos2 == -1 )
                {
                    pos2 = pos + 2;
                }

                majorVersion = Integer.parseInt( version.substring( 0, pos ) );
                minorVersion = Integer.parseInt( version.substring( pos + 1, pos2 ) );
            }
            catch( Exception e )
            {
            }
        }
        else
        {
            try {
                majorVersion = Integer.parseInt( version );
            }
            catch( Exception e )
            {
            }
        }

        // 1.4 or later sets java14Plus; 1.2 or later returns true
        if( (majorVersion == 1 && minorVersion >= 4) || (majorVersion > 1) )
        {
            java14Plus = true;
        }
        else
        {
            java14Plus = false;
        }

        if( (majorVersion == 1 && minorVersion >= 2) || (majorVersion > 1) )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static TempFile createTempFile (String dirString) throws IOException
    {
        TempFile rc = new TempFile();

        // Holding the lock across the exists() check and the stream creation stops two threads in
        // this JVM from picking the same name.
        synchronized( LOCK ) {
            // No retry limit; the loop ends only when an unused name is found.
            while( true )
            {
                if( tempCounter == -1 )
                {
                    // Seeded once per JVM and masked to 0-65535. For example, seed 0x1234ABCD
                    // gives 43981, so the first name is "GT43982.tmp".
                    tempCounter = new java.util.Random().nextInt();

                    // keep only the low 16 bits:
                    tempCounter = tempCounter & 0xffff;
                }

                tempCounter++;
                String instancePart = Integer.toString( tempCounter );

                rc.file = new File( dirString, "GT" + instancePart + ".tmp" );

                if( !rc.file.exists() )
                {
                    break;
                }
            }

            // Creating the stream creates the file. It throws if the directory does not exist. A
            // null dirString means the name is resolved against the current directory.
            rc.stream = new java.io.FileOutputStream( rc.file );
        }

        return rc;
    }
}
