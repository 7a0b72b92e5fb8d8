/*
 * Holds named integer codes for licence status and flags. LicenseManager sets FLAG_ONE, FLAG_TWO,
 * FLAG_FOUR, FLAG_SIXTEEN and STATUS_OK as statuses. Several names share one value, such as
 * FLAG_TWO and FLAG_TWO_ALT (both 2), so a status cannot tell them apart.
 */
package fenvaza.ivory.server.license;

public class LicenseConstants {
    public static final int FLAG_ONE = 1;
    public static final int FLAG_TWO = 2;
    public static final int STATUS_OK = 0;
    public static final int FLAG_BYTE = 1;
    public static final int FLAG_TWO_ALT = 2;
    public static final int FLAG_FOUR = 4;
    public static final int FLAG_EIGHT = 8;
    public static final int FLAG_SIXTEEN = 16;
    public static final int FLAG_4096 = 4096;
    public static final int MODE_NONE = 0;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    public static final int FLAG_FOUR_ALT = 4;
    public static final int FLAG_EIGHT_ALT = 8;
    public static final int CODE_1977 = 1977;
    public static final int CODE_1978 = 1978;
    public static final int CODE_1979 = 1979;
    public static final int CODE_1980 = 1980;
    public static final int CODE_1981 = 1981;
    public static final int CODE_1211 = 1211;
    public static final int LEVEL_FIVE = 5;
    public static final int LEVEL_SEVEN = 7;
}
