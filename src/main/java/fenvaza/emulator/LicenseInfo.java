package fenvaza.emulator;

// Copyright notice and mapping of a model prefix to a mode number

public class LicenseInfo
{
    public  static final String COPYRIGHT = "Copyright 1999, 2006 Example Corp. All rights reserved.";

    public LicenseInfo()
    {

    }

    /**
     * Only the first character counts: "3" gives 30, "4" gives 2, "5" gives 4, and anything else
     * gives 0; a true flag adds one to each. A null prefix takes the default "2" and so yields 0
     * or 1, while an empty string throws from substring.
     */
    public static int modeFromPrefix(String modelPrefix, boolean altModeFlag)
    {
        int mode = 0;

        if (modelPrefix == null)
        {
            modelPrefix = "2";  // default model prefix
        }

        String prefixL = modelPrefix.substring(0, 1);

        if (prefixL.equals("3"))
        {
            if (altModeFlag == false)
            {
                mode = 30;
            }
            else
            {
                mode = 31;
            }
        }
        else if (prefixL.equals("4"))
        {
            if (altModeFlag == false)
            {
                mode = 2;
            }
            else
            {
                mode = 3;
            }
        }
        else if (prefixL.equals("5"))
        {
            if (altModeFlag == false)
            {
                mode = 4;
            }
            else
            {
                mode = 5;
            }
        }

        else
        {
            if (altModeFlag == false)
            {
                mode = 0;
            }
            else
            {
                mode = 1;
            }
        }

        return mode;
    }
}
