package fenvaza.connect;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Properties;

/**
 * Decides whether a connection of a given numeric type may go ahead. It loads the license key
 * properties and passes them to LicenseValidator, then checks the decoded feature flags against
 * the connection type, the terminal type and the local server address. checkLicense returns 0 when
 * every check passes, 1 when it passes with a warning, and 2 on each failure found here, with the
 * reason left in errorText or warningText for getErrorMessage and getBetaWarning. The expired,
 * expiringSoon and address flags also keep the outcome of the latest call. setVcExpUrl and
 * setTerminalType only take effect if called before checkLicense.
 */
public class LicenseCheck implements ConnectionType {
    public static final String COPYRIGHT = "Copyright 1999, 2006 Northwind Labs. All rights reserved.";
    private static final String PROP_SYSPASS = "syspass";
    private static final String PROP_FEATURE = "feature";
    private static final String PROP_CHECKSUM = "checksum";
    private static final String PROP_VCPASS = "vcpass";
    private static final String PROP_OMPASS = "ompass";
    private static final String VC_FAILED_PREFIX = "VisualConnect license check FAILED: ";
    private static final String OM_FAILED_PREFIX = "OpenMIND license check FAILED: ";
    private static final String MSG_MISSING_SYSPASS = "syspass value is missing from vckey.txt file";
    private static final String MSG_MISSING_CHECKSUM = "checksum value is missing from vckey.txt file";
    private static final String MSG_MISSING_FEATURE = "feature value is missing from vckey.txt file";
    private static final String MSG_MISSING_VCPASS = "vcpass value is missing from vckey.txt file";
    private static final String MSG_MISSING_OMPASS = "ompass value is missing from omkey.txt file";
    private static final String MSG_NO_VCEXP_URL = "Mandatory URL for VCExp (GTIVCEXP) service was not supplied";
    private static final String MSG_NO_VISUALCONNECT = "License does not include access to VisualConnect";
    private static final String MSG_NO_CONNECT_SERVLET = "License does not include access to VisualConnect ConnectServlet";
    private static final String MSG_EMULATION_ONLY = "License is only valid for emulation, not other VisualConnect features";
    private static final String MSG_NO_3270 = "License does not include 3270 based functionality";
    private static final String MSG_NO_5250 = "License does not include 5250 based functionality";
    private static final String MSG_NO_3280 = "License does not include 3280 Print application functionality";
    private static final String MSG_SERVER_IP_PREFIX = "Server IP address ";
    private static final String MSG_SERVER_IP_MISMATCH = " does not match licensed value ";
    private static final String MSG_NO_LOCAL_HOST = "Unable to get local host address to compare to licensed value";
    private static final String MSG_BETA_EXPIRED = "Beta version of VisualConnect has expired";
    private static final String MSG_BETA_EXPIRES_ON = "Beta version of VisualConnect will expire on ";
    /**
     * Failure reason from the latest check; getErrorMessage prefixes it according to openMind.
     */
    private String errorText = null;
    private String warningText = null;
    /**
     * Only connection type 1 reads this URL, and only when the license lacks debugEnabled; null
     * then fails the check.
     */
    private String vcExpUrl = null;
    /**
     * Decoded license from LicenseValidator. It is null until a check gets past loading the key
     * file.
     */
    private DisplaySettings licenseResult = null;
    /**
     * Defaults to 3270, so the 3270 feature rule applies unless setTerminalType changes it.
     */
    private int terminalType = 3270;
    private boolean expired = false;
    private boolean expiringSoon = false;
    private boolean bypassed = false;
    private boolean openMind = false;
    private boolean debug = false;
    private boolean anyAddress = false;
    private boolean broadcastAddress = false;
    private boolean addressVerified = false;

    public LicenseCheck() {
        this(false);
    }

    public LicenseCheck(boolean debug) {
        this.bypassed = false;
        this.debug = debug;
    }

    /**
     * Same as checkLicense with a null keys domain, which is passed unchanged to KeyFileLoader.
     */
    public int checkLicenseCode(int condeId) {
        return checkLicense(condeId, null);
    }

    public int checkLicense(int conType, String keysDomain) {
        // Starts at failure, so each early return for a missing key reports 2.
        int returnCode = 2;
        // Set before the bypass branch, so getErrorMessage chooses the right prefix on that path
        // too.
        this.openMind = conType == 8;
        // When bypassed, no key file is read and only the fixed beta cutoff decides the result.
        if (this.bypassed) {
            return checkBetaExpiry();
        }
        KeyFileLoader loader = new KeyFileLoader();
        Properties props = loader.loadProperties(conType, keysDomain);
        if (props != null) {
            String propVal = null;
            // The ConnectionParams fields serve as carriers: host holds syspass, user holds
            // checksum, port holds feature, password holds vcpass and sessionId holds ompass.
            // LicenseValidator takes a non-null sessionId to mean the single-password path.
            ConnectionParams params2 = new ConnectionParams();
            if (conType != 8) {
                propVal = props.getProperty(PROP_SYSPASS);
                // The keys are tested in this fixed order, and the first blank one stops the check
                // with its own message.
                if (KeyUtil.isBlank(propVal)) {
                    this.errorText = MSG_MISSING_SYSPASS;
                    return returnCode;
                }
                params2.host = propVal;
                String propVal2 = props.getProperty(PROP_CHECKSUM);
                if (KeyUtil.isBlank(propVal2)) {
                    this.errorText = MSG_MISSING_CHECKSUM;
                    return returnCode;
                }
                params2.user = propVal2;
                String propVal3 = props.getProperty(PROP_FEATURE);
                if (KeyUtil.isBlank(propVal3)) {
                    this.errorText = MSG_MISSING_FEATURE;
                    return returnCode;
                }
                params2.port = propVal3;
                String propVal4 = props.getProperty(PROP_VCPASS);
                if (KeyUtil.isBlank(propVal4)) {
                    this.errorText = MSG_MISSING_VCPASS;
                    return returnCode;
                }
                params2.password = propVal4;
            } else {
                String propVal5 = props.getProperty(PROP_OMPASS);
                if (KeyUtil.isBlank(propVal5)) {
                    this.errorText = MSG_MISSING_OMPASS;
                    return returnCode;
                }
                params2.sessionId = propVal5;
            }
            LicenseValidator validator = new LicenseValidator(params2);
            // In the result, screenName carries an error, keyboardName a warning, insertMode
            // expiry, blinkEnabled near expiry, colorName the licensed address and fontName the
            // CPU id.
            this.licenseResult = validator.getOutput();
            if (conType == 4 || conType == 8) {
                // Runs before the error checks so that anyAddress and broadcastAddress are known
                // when the address step is reached.
                applyWildcardServerAddress();
            }
            if (this.debug) {
                printDebugInfo(params2);
            }
            // A validator error overrides every other rule here, and returnCode stays 2.
            if (this.licenseResult.screenName != null) {
                this.errorText = this.licenseResult.screenName;
                this.expired = this.licenseResult.insertMode;
            } else {
                if (this.licenseResult.keyboardName != null) {
                    this.warningText = this.licenseResult.keyboardName;
                    this.expiringSoon = this.licenseResult.blinkEnabled;
                    // A warning alone gives 1, but any rule below can still turn it into 2.
                    returnCode = 1;
                } else {
                    returnCode = 0;
                }
                // logEnabled marks an emulation-only license, which only types 5 and 6 accept. For
                // example, type 1 with logEnabled fails here.
                if (this.licenseResult.logEnabled && conType != 5 && conType != 6) {
                    this.errorText = MSG_EMULATION_ONLY;
                    returnCode = 2;
                } else if ((conType == 3 || conType == 1 || conType == 2) && !this.licenseResult.wrapEnabled) {
                    this.errorText = MSG_NO_VISUALCONNECT;
                    returnCode = 2;
                } else if (conType == 4 && !this.licenseResult.echoEnabled) {
                    this.errorText = MSG_NO_CONNECT_SERVLET;
                    returnCode = 2;
                } else {
                    // Types 7 and 9 need printEnabled; without it they reach the 3280 message
                    // below.
                    if ((conType != 7 && conType != 9) || this.licenseResult.printEnabled) {
                        // Terminal rules skip types 7, 9, 3 and 8. A terminalType other than 3270
                        // or 5250 passes without a check.
                        if (conType != 7 && conType != 9 && conType != 3 && conType != 8) {
                            if (this.terminalType == 3270 && !this.licenseResult.soundEnabled) {
                                this.errorText = MSG_NO_3270;
                                // Returns at once, so the pending warning code is dropped.
                                return 2;
                            } else if (this.terminalType == 5250 && !this.licenseResult.colorEnabled) {
                                this.errorText = MSG_NO_5250;
                                return 2;
                            }
                        }
                        if (conType == 4 || conType == 8) {
                            if (!this.anyAddress && !this.broadcastAddress) {
                                // The comparison's result replaces returnCode, so a match gives 0
                                // even after a warning set 1 above.
                                returnCode = verifyServerAddress();
                            }
                        } else if (conType == 1 && !this.licenseResult.debugEnabled) {
                            if (this.vcExpUrl == null) {
                                this.errorText = MSG_NO_VCEXP_URL;
                                returnCode = 2;
                            } else {
                                KeyVerifier verifier = new KeyVerifier();
                                returnCode = verifier.verifyKey(this.licenseResult.fontName, this.vcExpUrl);
                                if (returnCode != 0) {
                                    this.errorText = verifier.getErrorMessage();
                                }
                            }
                        }
                    } else {
                        this.errorText = MSG_NO_3280;
                        returnCode = 2;
                    }
                }
            }
        } else {
            // A null property set means the loader failed, and its own message becomes the reason.
            this.errorText = loader.getLastError();
        }
        return returnCode;
    }

    /**
     * Compares the licensed dotted address with getLocalHost().getHostAddress() as exact strings,
     * so only the one address getLocalHost reports is tested. It returns 0 on a match and 2
     * otherwise.
     */
    private int verifyServerAddress() {
        int returnCode = 2;
        try {
            InetAddress inetAddr = InetAddress.getLocalHost();
            if (this.licenseResult.colorName.equals(inetAddr.getHostAddress())) {
                this.addressVerified = true;
                returnCode = 0;
            } else {
                this.errorText = MSG_SERVER_IP_PREFIX + inetAddr.getHostAddress() + MSG_SERVER_IP_MISMATCH + this.licenseResult.colorName;
            }
        } catch (UnknownHostException e) {
            this.errorText = MSG_NO_LOCAL_HOST;
        }
        return returnCode;
    }

    /**
     * Both wildcard values count as verified without looking at the host. For any other address
     * the comparison runs only to set addressVerified, and its message is cleared so that no error
     * is recorded yet.
     */
    private void applyWildcardServerAddress() {
        if (this.licenseResult != null && this.licenseResult.colorName != null) {
            if (this.licenseResult.colorName.equals("0.0.0.0")) {
                this.anyAddress = true;
                this.addressVerified = true;
            } else if (this.licenseResult.colorName.equals("255.255.255.255")) {
                this.broadcastAddress = true;
                this.addressVerified = true;
            } else {
                verifyServerAddress();
                this.errorText = null;
            }
        }
    }

    /**
     * Writes the key values and decoded fields to standard output. On the password-only path host,
     * port and user are null and print as "null". The expires and current lines show month/year
     * taken from columns/rows and cursorColumn/cursorRow.
     */
    private void printDebugInfo(ConnectionParams params) {
        System.out.println("+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+");
        System.out.println("syspass=" + params.host);
        System.out.println("feature=" + params.port);
        System.out.println("checksum=" + params.user);
        if (params.password != null) {
            System.out.println("vcpass=" + params.password);
        }
        if (params.sessionId != null) {
            System.out.println("ompass=" + params.sessionId);
        }
        if (this.licenseResult.fontName != null) {
            System.out.println("cpuid=" + this.licenseResult.fontName);
        }
        if (this.licenseResult.colorName != null) {
            System.out.println("serverip=" + this.licenseResult.colorName);
        }
        System.out.println("expires=" + this.licenseResult.columns + "/" + this.licenseResult.rows);
        System.out.println("current=" + this.licenseResult.cursorColumn + "/" + this.licenseResult.cursorRow);
        System.out.println("+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+");
    }

    /**
     * Compares the current time with a fixed cutoff and returns 2 once it has passed, otherwise 1
     * with a warning naming that date.
     */
    public int checkBetaExpiry() {
        int beta = 0;
        Calendar now = Calendar.getInstance();
        // Calendar.set(year, month, day) changes only the date fields, so the cutoff keeps the
        // current time of day. The month argument is zero-based.
        Calendar expry = Calendar.getInstance();
        expry.set(2002, 3, 1);
        if (now.after(expry)) {
            this.expired = true;
            beta = 2;
            this.errorText = MSG_BETA_EXPIRED;
        } else {
            this.expiringSoon = true;
            beta = 1;
            // Style 1 is DateFormat.LONG in the default locale.
            this.warningText = MSG_BETA_EXPIRES_ON + DateFormat.getDateInstance(1).format(expry.getTime());
        }
        return beta;
    }

    public String getErrorMessage() {
        String prefix = this.openMind ? OM_FAILED_PREFIX : VC_FAILED_PREFIX;
        return prefix + this.errorText;
    }

    public String getBetaWarning() {
        return this.warningText;
    }

    public boolean isExpired() {
        return this.expired;
    }

    public boolean isExpiringSoon() {
        return this.expiringSoon;
    }

    public boolean isAnyAddress() {
        return this.anyAddress;
    }

    public boolean isBroadcastAddress() {
        return this.broadcastAddress;
    }

    public boolean isAddressVerified() {
        return this.addressVerified;
    }

    public boolean isBypassed() {
        return this.bypassed;
    }

    public void setVcExpUrl(String url) {
        this.vcExpUrl = url;
    }

    /**
     * checkLicense only tests the values 3270 and 5250.
     */
    public void setTerminalType(int terminalType) {
        this.terminalType = terminalType;
    }
}
