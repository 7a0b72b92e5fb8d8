/*
 * Pairs a temporary file with the output stream opened on it; StringUtil.createTempFile sets both
 * public fields.
 */
package fenvaza.fileutil;

import java.io.File;
import java.io.FileOutputStream;

public class TempFile
{
    public static final String COPYRIGHT = "Copyright 1999, 2006 Sample Vendor Ltd. All rights reserved.";

    public File file;
    public FileOutputStream stream;
}
