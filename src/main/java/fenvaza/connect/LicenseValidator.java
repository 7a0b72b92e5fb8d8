package fenvaza.connect;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Cross-checks two encodings of one license. The 8-character SYSPASS and FEATURE keys decode into
 * a CPU id, an expiry year and month, and two product flags. The 54-character password decodes
 * into the same fields plus more feature flags, a server address and a timeout. validateLicense
 * then requires the two to agree and compares the expiry with the current month. Results travel in
 * DisplaySettings fields: output holds the key-derived values and the final answer, computed holds
 * the password-derived ones. When the input has a sessionId, only the password is decoded.
 */
public class LicenseValidator extends KeyUtil {
    public static final String COPYRIGHT = "Copyright 1999, 2006 Northwind Labs. All rights reserved.";
    private static final String MSG_CONTACT_SUPPORT = "please contact Northwind Labs support for help with this problem";
    private static final String MSG_SYSPASS_LENGTH = "SYSPASS or FEATURE has an incorrect length, please contact Northwind Labs support for help with this problem";
    private static final String MSG_PASSWORD_LENGTH = "Password has an incorrect length, please contact Northwind Labs support for help with this problem";
    private static final String MSG_PASSWORD_VERSION = "Incorrect version of password, please contact Northwind Labs support for help with this problem";
    private static final String MSG_PRODUCT_PASSWORD = "Product password error, please contact Northwind Labs support for help with this problem";
    private static final String MSG_NOT_LICENSED = "Product is not licensed with current password, please contact Northwind Labs support for help with this problem";
    private static final String MSG_LICENSE_EXPIRED = "Product license has expired, please contact Northwind Labs support for help with this problem";
    private static final String MSG_EXPIRING_SOON = "Product license is within one month of expiring, please contact Northwind Labs support for help with this problem";
    private static final String MSG_ERROR_100 = "Error 100 with password, please contact Northwind Labs support for help with this problem";
    private static final String MSG_ERROR_200 = "Error 200 with SYSPASS, please contact Northwind Labs support for help with this problem";
    private static final String MSG_ERROR_300 = "Error 300 with FEATURE, please contact Northwind Labs support for help with this problem";
    private static final String MSG_ERROR_400 = "Error 400 with CPUID, please contact Northwind Labs support for help with this problem";
    private static final String MSG_YEAR_MISMATCH = "Year value not consistent, please contact Northwind Labs support for help with this problem";
    private static final String MSG_MONTH_MISMATCH = "Month value not consistent, please contact Northwind Labs support for help with this problem";
    private static final String MSG_VC_MISMATCH = "VisualConnect value not consistent, please contact Northwind Labs support for help with this problem";
    private static final String MSG_SERVLET_MISMATCH = "ConnectServlet value not consistent, please contact Northwind Labs support for help with this problem";
    private ConnectionParams input = null;
    private DisplaySettings output = null;
    private DisplaySettings computed = null;
    /**
     * True when the input carries a sessionId, which selects decodePresetPassword in getOutput.
     */
    private boolean hasPresetPassword = false;

    public LicenseValidator(ConnectionParams syspass) {
        this.input = syspass;
        this.output = new DisplaySettings();
        this.computed = new DisplaySettings();
        if (this.input.sessionId != null) {
            this.hasPresetPassword = true;
        }
    }

    /**
     * On the key path, a SYSPASS or FEATURE error stops decoding before the password is read.
     * Otherwise the password is decoded into computed, and validateLicense compares it with output
     * and fills in the rest.
     */
    public DisplaySettings getOutput() {
        if (!this.hasPresetPassword) {
            decodeSysAndFeature();
            if (this.output.screenName == null) {
                decodeLicensePassword();
                validateLicense();
            }
        } else {
            decodePresetPassword();
        }
        return this.output;
    }

    // Derives the CPU id and the expiry year/month from the SYSPASS and FEATURE keys
    private void decodeSysAndFeature() {
        String license;
        String sys = this.input.host;
        String feat = this.input.port;
        // Both keys must be exactly 8 characters, because fixed positions up to 7 are read below.
        if (sys.length() != 8 || feat.length() != 8) {
            this.output.screenName = MSG_SYSPASS_LENGTH;
            return;
        }
        // Each step takes a character's position in the alphabet string and subtracts either a
        // constant or a value decoded earlier. A negative result fails with that key's numbered
        // error; a character missing from the alphabet gives indexOf -1 and so also goes negative.
        int fontNum2 = "WA3FX58M9NVRDPJQKU4TLB6EHC7GY2IZ0O1S".indexOf(sys.charAt(6)) - 20;
        if (fontNum2 >= 0) {
            String fontName = Integer.toString(fontNum2);
            int rows1 = "WA3FX58M9NVRDPJQKU4TLB6EHC7GY2IZ0O1S".indexOf(feat.charAt(1)) - 4;
            if (rows1 >= 0) {
                // The CPU id is built as a string by joining three decoded numbers.
                license = fontName + Integer.toString(rows1);
                int fontNum1 = "WA3FX58M9NVRDPJQKU4TLB6EHC7GY2IZ0O1S".indexOf(sys.charAt(2)) - 10;
                if (fontNum1 >= 0) {
                    license = license + Integer.toString(fontNum1);
                    // This FEATURE character only has to sit at or after position fontNum2; its
                    // value is not kept.
                    if ("WA3FX58M9NVRDPJQKU4TLB6EHC7GY2IZ0O1S".indexOf(feat.charAt(4)) - fontNum2 >= 0) {
                        // Each of the three CPU id parts must be a single digit. Parts 1, 2, 3
                        // give "123", while 12, 0, 5 give "1205", which fails here with error 400.
                        if (license.length() == 3) {
                            int columns = "WA3FX58M9NVRDPJQKU4TLB6EHC7GY2IZ0O1S".indexOf(sys.charAt(0)) - rows1;
                            if (columns >= 0) {
                                // cols1 becomes the expiry month and also offsets the decoding of
                                // SYSPASS character 3.
                                int cols1 = columns;
                                int rows3 = "WA3FX58M9NVRDPJQKU4TLB6EHC7GY2IZ0O1S".indexOf(sys.charAt(7)) - fontNum1;
                                if (rows3 >= 0) {
                                    int rows2 = rows3;
                                    int cols12 = "WA3FX58M9NVRDPJQKU4TLB6EHC7GY2IZ0O1S".indexOf(sys.charAt(3)) - cols1;
                                    if (cols12 >= 0) {
                                        int cols2 = cols12;
                                        // cols2 is both the year's units digit and the offset for
                                        // FEATURE character 2, whose result must be at least 10.
                                        int rows4 = "WA3FX58M9NVRDPJQKU4TLB6EHC7GY2IZ0O1S".indexOf(feat.charAt(2)) - cols2;
                                        int rows42 = rows4 - 10;
                                        if (rows42 >= 0) {
                                            int rows5 = rows42;
                                            this.output.fontName = license;
                                            // The year is built digit by digit: rows2 + 19 gives
                                            // the first two digits, then rows5 the tens and cols2
                                            // the units. For example, rows2 = 1 gives a century
                                            // part of 20.
                                            this.output.rows = (rows2 + 19) * 100;
                                            this.output.rows += rows5 * 10;
                                            this.output.rows += cols2;
                                            this.output.columns = cols1;
                                            // SYSPASS characters 1 and 4 switch the two product
                                            // flags on when they appear in this second string.
                                            // validateLicense later requires both flags to match
                                            // the password.
                                            if ("A3VR4EY8JQ60O25".indexOf(sys.charAt(1)) >= 0) {
                                                this.output.wrapEnabled = true;
                                            }
                                            if ("A3VR4EY8JQ60O25".indexOf(sys.charAt(4)) >= 0) {
                                                this.output.echoEnabled = true;
                                                return;
                                            }
                                            return;
                                        }
                                        this.output.screenName = MSG_ERROR_300;
                                        return;
                                    }
                                    this.output.screenName = MSG_ERROR_200;
                                    return;
                                }
                                this.output.screenName = MSG_ERROR_200;
                                return;
                            }
                            this.output.screenName = MSG_ERROR_200;
                            return;
                        }
                        this.output.screenName = MSG_ERROR_400;
                        return;
                    }
                    this.output.screenName = MSG_ERROR_300;
                    return;
                }
                this.output.screenName = MSG_ERROR_200;
                return;
            }
            this.output.screenName = MSG_ERROR_300;
            return;
        }
        this.output.screenName = MSG_ERROR_200;
    }

    /**
     * The password alone decides the result. Year, month and both product flags are copied from
     * computed into output, so the agreement checks in validateLicense compare those values with
     * themselves, and only the password's own errors and expiry remain.
     */
    private void decodePresetPassword() {
        this.input.password = this.input.sessionId;
        decodeLicensePassword();
        this.output.rows = this.computed.rows;
        this.output.columns = this.computed.columns;
        this.output.wrapEnabled = this.computed.wrapEnabled;
        this.output.echoEnabled = this.computed.echoEnabled;
        validateLicense();
        // These are cleared after validateLicense has copied them, so a license on this path never
        // grants these five features.
        this.output.soundEnabled = false;
        this.output.colorEnabled = false;
        this.output.printEnabled = false;
        this.output.logEnabled = false;
        this.output.debugEnabled = false;
    }

    // Unscrambles the 54-character license password into its feature flags, server address and expiry
    private void decodeLicensePassword() {
        char fltByte;
        String pass = this.input.password;
        // Layout: positions 0 to 42 are the scrambled payload, 43 selects a permutation table, 44
        // is the version, 45 the product code and 46 to 50 the feature flags.
        if (pass.length() != 54) {
            this.computed.screenName = MSG_PASSWORD_LENGTH;
            return;
        }
        if (pass.charAt(44) != '1') {
            this.computed.screenName = MSG_PASSWORD_VERSION;
            return;
        }
        boolean useVC = false;
        boolean useWebClient = false;
        // Product codes: 0 to 5 set both flags, 6 to 12 only wrapEnabled, and 17 to 23 only
        // echoEnabled. 24 and 25 mean not licensed, while 13 to 16 and 26 upward are product
        // errors. For example, code 20 enables echo only.
        int productCode = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(pass.charAt(45));
        if (productCode < 0) {
            this.computed.screenName = MSG_PRODUCT_PASSWORD;
            return;
        }
        if (productCode < 6) {
            useVC = true;
            useWebClient = true;
        } else if (productCode < 13) {
            useVC = true;
        } else if (productCode <= 16 || productCode >= 24) {
            if (productCode > 23 && productCode < 26) {
                this.computed.screenName = MSG_NOT_LICENSED;
                return;
            } else {
                this.computed.screenName = MSG_PRODUCT_PASSWORD;
                return;
            }
        } else {
            useWebClient = true;
        }
        this.computed.wrapEnabled = useVC;
        this.computed.echoEnabled = useWebClient;
        // Positions 46 and 47 are on above index 5, and positions 48 to 50 are on at index 5 or
        // below. A character outside the alphabet gives -1, which turns 46 and 47 off but 48 to 50
        // on.
        int licInfo = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(pass.charAt(46));
        this.computed.soundEnabled = licInfo > 5;
        int licInfo2 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(pass.charAt(47));
        this.computed.colorEnabled = licInfo2 > 5;
        int licInfo3 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(pass.charAt(48));
        this.computed.printEnabled = licInfo3 < 6;
        int licInfo4 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(pass.charAt(49));
        this.computed.logEnabled = licInfo4 < 6;
        int licInfo5 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(pass.charAt(50));
        this.computed.debugEnabled = licInfo5 < 6;
        int unique6 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(pass.charAt(43));
        // The selector must index an existing row of permutationTables, or error 100 is reported.
        if (unique6 == -1 || unique6 >= permutationTables.length) {
            this.computed.screenName = MSG_ERROR_100;
            return;
        }
        String saveUnique6 = pass.substring(0, 43);
        String permuted = "";
        // Reverses the permutation: output position p takes the payload character at the index j
        // where the chosen table holds p. The inner search assumes every p occurs in the row.
        for (int pass6Pos = 0; pass6Pos < permutationOne.length; pass6Pos++) {
            int pass6Pos2 = 0;
            while (permutationTables[unique6][pass6Pos2] != pass6Pos) {
                pass6Pos2++;
            }
            permuted = permuted + saveUnique6.charAt(pass6Pos2);
        }
        String pass2 = permuted;
        String filtered = "";
        for (int pass2Pos = 0; pass2Pos < pass2.length(); pass2Pos++) {
            char aChar = pass2.charAt(pass2Pos);
            int mapNum = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(aChar);
            // Keeps A to F and digits, and turns any other character into '0', so the text is made
            // only of hexadecimal digits.
            if ((mapNum >= 0 && mapNum <= 5) || Character.isDigit(aChar)) {
                fltByte = aChar;
            } else {
                fltByte = '0';
            }
            filtered = filtered + fltByte;
        }
        String pass3 = filtered;
        String hex = "";
        int pass3Pos = 0;
        // Reads 8-character groups while at least 4 characters remain. With 43 characters, groups
        // start at 0, 8, 16, 24 and 32, and the loop stops at 40, leaving exactly the 3 characters
        // read next.
        while (true) {
            int pass3Pos2 = pass3Pos;
            if (pass3Pos2 >= pass3.length() - 3) {
                break;
            }
            String hexChars = pass3.substring(pass3Pos2, pass3Pos2 + 8);
            int hexValue = parseHex(hexChars);
            hex = hex + toPaddedString(hexValue, 9, false);
            pass3Pos = pass3Pos2 + 8;
        }
        int hexValue2 = parseHex(pass3.substring(pass3Pos, pass3Pos + 3));
        String hex2 = hex + toPaddedString(hexValue2, 3, false);
        String bin = "";
        // hex2 is consumed in 4-character pieces, each converted by parseDecimal, shifted right 4
        // bits and padded to 2 with toPaddedString. With 5 nine-wide groups plus one three-wide
        // group, that is 48 characters, or 12 pieces and 24 characters of bin.
        for (int pass2Pos2 = 0; pass2Pos2 < hex2.length(); pass2Pos2 += 4) {
            String hex4Char = hex2.substring(pass2Pos2, pass2Pos2 + 4);
            String converted = toPaddedString(parseDecimal(hex4Char) >> 4, 2, false);
            bin = bin + converted;
        }
        String bin2 = bin;
        // Digits 0 to 11 of bin2 give the four dotted parts of the server address, 12 to 15 the
        // year, 16 and 17 the month, and 18 to 23 the timeout.
        String major = Integer.toString(parseDecimal(bin2.substring(0, 3)));
        String major2 = major + "." + Integer.toString(parseDecimal(bin2.substring(3, 6)));
        String major3 = major2 + "." + Integer.toString(parseDecimal(bin2.substring(6, 9)));
        String major4 = major3 + "." + Integer.toString(parseDecimal(bin2.substring(9, 12)));
        this.computed.colorName = major4;
        this.computed.rows = parseDecimal(bin2.substring(12, 16));
        this.computed.columns = parseDecimal(bin2.substring(16, 18));
        this.computed.timeout = parseDecimal(bin2.substring(18, 24));
    }

    // rows/columns hold the licensed expiry year/month
    private void validateLicense() {
        // A password decoding error takes precedence over every comparison.
        if (this.computed.screenName != null) {
            this.output.screenName = this.computed.screenName;
            return;
        }
        // Each mismatch between the key-derived and password-derived values fails with its own
        // message, checking year, month and then the two product flags.
        if (this.output.rows != this.computed.rows) {
            this.output.screenName = MSG_YEAR_MISMATCH;
            return;
        }
        if (this.output.columns != this.computed.columns) {
            this.output.screenName = MSG_MONTH_MISMATCH;
            return;
        }
        if (this.output.wrapEnabled != this.computed.wrapEnabled) {
            this.output.screenName = MSG_VC_MISMATCH;
            return;
        }
        if (this.output.echoEnabled != this.computed.echoEnabled) {
            this.output.screenName = MSG_SERVLET_MISMATCH;
            return;
        }
        // The remaining values are copied only once both encodings agree.
        this.output.colorName = this.computed.colorName;
        this.output.timeout = this.computed.timeout;
        this.output.soundEnabled = this.computed.soundEnabled;
        this.output.colorEnabled = this.computed.colorEnabled;
        this.output.printEnabled = this.computed.printEnabled;
        this.output.logEnabled = this.computed.logEnabled;
        this.output.debugEnabled = this.computed.debugEnabled;
        // Calendar field 2 is MONTH, which is zero-based and hence gets + 1; field 1 is YEAR.
        Calendar cal = GregorianCalendar.getInstance(Locale.US);
        int currentMonth2 = cal.get(2) + 1;
        int currentYear2 = cal.get(1);
        this.output.cursorColumn = currentMonth2;
        this.output.cursorRow = currentYear2;
        // An earlier year, or the same year with an earlier month, is expired. The same month
        // gives only the warning, and any later month or year gives no message. For example, with
        // licensed month 6, current month 6 warns and month 7 fails.
        if (this.output.rows < currentYear2) {
            this.output.screenName = MSG_LICENSE_EXPIRED;
            this.output.insertMode = true;
        } else if (this.output.rows == currentYear2) {
            if (this.output.columns < currentMonth2) {
                this.output.screenName = MSG_LICENSE_EXPIRED;
                this.output.insertMode = true;
            } else if (this.output.columns == currentMonth2) {
                this.output.blinkEnabled = true;
                this.output.keyboardName = MSG_EXPIRING_SOON;
            }
        }
        // This identity test matches only when the constant was assigned just above. It then
        // appends the licensed and current month/year to the message.
        if (this.output.screenName == MSG_LICENSE_EXPIRED) {
            DisplaySettings displaySettings = this.output;
            displaySettings.screenName = displaySettings.screenName + "\nexpired=" + this.output.columns + "/" + this.output.rows + "\ncurrent=" + currentMonth2 + "/" + currentYear2;
        }
    }
}
