/*
 * Builds an installation-verification HTML page. render() reads paths, the host codepage and check
 * switches from the injected ServerSettings, then runs each environment check: native library
 * load, build cross-check, local server, license activation, codepage charset, and the optional
 * gateway and class-availability checks. It lays the results out as a two-column Apache ECS table.
 * setLabels and setConfig must be called before render(), because render dereferences both; the
 * other setters only choose which rows appear and what text they hold. Red failures set an error
 * flag and missing optional components raise a warning code, and together these pick the summary
 * row and decide whether the follow-on link appears.
 */
package fenvaza.ivory.server.config;

import fenvaza.ivory.server.eci.EciSupport;
import fenvaza.ivory.server.license.LicenseManager2;

import java.util.Date;

import org.apache.ecs.html.A;
import org.apache.ecs.html.BR;
import org.apache.ecs.html.Body;
import org.apache.ecs.html.Center;
import org.apache.ecs.html.Font;
import org.apache.ecs.html.H2;
import org.apache.ecs.html.Head;
import org.apache.ecs.html.Html;
import org.apache.ecs.html.P;
import org.apache.ecs.html.Strong;
import org.apache.ecs.html.TD;
import org.apache.ecs.html.TR;
import org.apache.ecs.html.Table;
import org.apache.ecs.html.Title;

/**
 * Keeps no results between calls: every render() repeats all checks, including loading the native
 * library and activating the license, before any markup is built.
 */
public class StatusReport {

    /**
     * Source of every label, colour and message on the page; render fails while this is still
     * null.
     */
    private IvoryServerConstants labels = null;
    /**
     * Supplies the paths, the codepage and the switches for optional checks; render calls
     * loadDefaults on it each time.
     */
    private ServerSettings config = null;

    /**
     * Text for the servlet deploy path row; a null or empty value shows the empty-value label
     * instead.
     */
    private String ivorPropertiesError = null;
    /**
     * Shown as-is in the context root row whenever showWebAppContextRoot is true.
     */
    private String webAppContextRoot = null;
    /**
     * Passed only to ServerUtil.describeJvm to build the container information row.
     */
    private String docUrl = null;
    /**
     * Row switches, all true until changed; each false hides its rows.
     */
    private boolean showIvorProperties = true;
    private boolean showWebAppContextRoot = true;
    /**
     * Governs the host codepage value and codepage check rows, despite its name.
     */
    private boolean showPort = true;
    /**
     * When false, render forces checkCtg off, so no gateway rows or connection test are produced.
     */
    private boolean showGateway = true;
    /**
     * Only takes effect when no error was found; the follow-on link is never shown on a failed
     * page.
     */
    private boolean showDownload = true;

    public StatusReport() {
        super();
    }

    /**
     * Must be called before render, which reads labels for every row.
     */
    public void setLabels(IvoryServerConstants labels1) {
        labels = labels1;
    }

    /**
     * Must be called before render; its first step is config.loadDefaults().
     */
    public void setConfig(ServerSettings prefs) {
        config = prefs;
    }

    public void setShowIvorProperties(boolean flag) {
        showIvorProperties = flag;
    }

    public void setIvorPropertiesError(String err) {
        ivorPropertiesError = err;
    }
    
    public void setShowWebAppContextRoot(boolean flag) {
       showWebAppContextRoot = flag;
    }

    public void setWebAppContextRoot(String root) {
        webAppContextRoot = root;
    }

    public void setDocUrl(String url) {
        docUrl = url;
    }
    
    public void setShowPort(boolean flag) {
        showPort = flag;
    }
    
    /**
     * A false value here overrides the configured CTG check for the next render.
     */
    public void setShowGateway(boolean flag) {
        showGateway = flag;
    }
    
    public void setShowDownload(boolean flag) {
        showDownload = flag;
    }

    /**
     * Returns the whole page as one string. All check results are gathered first, into locals, and
     * only then is the markup built, so an exception from a check means no partial page is
     * produced.
     */
    public String render() {
        // Warning code for missing optional classes: 0 none, 1 CTG classes missing, 2 only CCI
        // classes missing, 3 both. For example, CTG missing sets 1, and a later CCI miss turns it
        // into 3.
        int exitStatus = 0;
        // Set by every red result; in the summary it outranks exitStatus, so one error hides any
        // warning message.
        boolean errorFlag = false;
        boolean warningFlag = false;
        String propertiesException = null;
        // The boolean result only feeds the yes/no of the override-in-use row.
        boolean defaultsLoaded = config.loadDefaults();
        // The data directory doubles as the license location: it is passed to activate and shown,
        // or flagged as an error when empty, in the license file row.
        String licensePath = config.getDataDir();
        String nativeLibBaseName = config.getNativeLibrary();
        String deployDir = config.getDeployDir();
        String ctgUrl = config.getCtgUrl();
        String sslKeyRingFile = config.getCtgKeyRingFile();
        String sslKeyRingPassword = config.getCtgKeyRingPassword();
        String sslCipherSuites = config.getCtgCipherSuites();
        String dataAccessConfigDir = config.getDataAccessConfigDir();
        String tcExpressConfigDir = config.getTcExpressConfigDir();
        String webAppIvw = config.getWebAppIvw();
        int hostCodepage = config.getHostCodepage();
        boolean checkUniKixClient = config.isCheckUniKixClient();
        boolean checkTcaClass = config.isCheckTcaClass();
        boolean checkTceClass = config.isCheckTceClass();
        boolean checkCtg = config.isCheckCtg();
        // With the gateway hidden, checkCtg stays false, so the whole CTG block below is skipped,
        // including the live gateway connection test.
        if (!showGateway) checkCtg = false;
        String nativeLibPlatformName = null;
        // Holds the configured value verbatim for the absolute path row; it is cleared when the
        // default name is used.
        String nativeLibAbsPath = nativeLibBaseName;
        boolean nativeLibDefaultFlag = false;
        String nativeLoadError = null;
        // A null or empty native library means it is loaded by its default logical name, and
        // the page shows the logical and platform names instead of an absolute path.
        if (nativeLibBaseName == null || nativeLibBaseName.length() == 0) {
            nativeLibBaseName = labels.getNativeLibBaseName();
            nativeLibPlatformName = System.mapLibraryName(nativeLibBaseName);
            nativeLibAbsPath = null;
            nativeLibDefaultFlag = true;
            nativeLoadError = ServerUtil.loadLibrary(nativeLibBaseName, true);
            if (nativeLoadError != null) {
                // fall back to the alternate library name
                nativeLibBaseName = labels.getNativeLib64BaseName();
                // The logical and platform names are replaced before the alternate load is tried,
                // so the page shows the alternate names even when both attempts fail.
                nativeLibPlatformName = System.mapLibraryName(nativeLibBaseName);
                String nativeLoadError64 = ServerUtil.loadLibrary(nativeLibBaseName, true);
                if (nativeLoadError64 == null) {
                    nativeLoadError = null;
                }
                else {
                    // When both fail, the first error, the suffix and the second error become one
                    // string; its newlines later become line breaks on the page.
                    nativeLoadError += labels.getBit64LoadFailedSuffix() + nativeLoadError64;
                }
            }
        }
        else {
            nativeLoadError = ServerUtil.loadLibrary(nativeLibBaseName, false);
        }
        String versionMismatch = null;
        // The cross-check runs only after a successful load, and its row appears only in that
        // case.
        if (nativeLoadError == null) versionMismatch = ServerUtil.crossCheckVersions();
        String jdbcBuildVersion = AdapterInfo.buildVersion;
        // A null result means the check passed; otherwise the message is shown under the JDOM
        // check label and counts as an error.
        String localServerMessage = ServerUtil.checkLocalServer();
        LicenseManager2 licenseMgr = new LicenseManager2();
        // A null result means activation succeeded, and the manager is then asked for trial status
        // and expiry text.
        String licenseError = licenseMgr.activate(licensePath);
        String containerDescription = ServerUtil.describeJvm(docUrl);
        // Four status badges are built once, and the same instances are added to every cell that
        // reports that status.
        final Strong greenStrong = new Strong();
        final Font greenFont = new Font();
        greenStrong.addElement(greenFont);
        greenFont.setColor(labels.getGreenColor());
        greenFont.addElement(labels.getSucceededLabel());
        final Strong redStrong = new Strong();
        final Font redFont = new Font();
        redStrong.addElement(redFont);
        redFont.setColor(labels.getRedColor());
        redFont.addElement(labels.getFailedLabel());
        final Strong yellowStrong = new Strong();
        final Font yellowFont = new Font();
        yellowStrong.addElement(yellowFont);
        yellowFont.setColor(labels.getYellowColor());
        yellowFont.addElement(labels.getWarningLabel());
        final Strong altRedStrong = new Strong();
        final Font altRedFont = new Font();
        altRedStrong.addElement(altRedFont);
        altRedFont.setColor(labels.getRedColorAlt());
        altRedFont.addElement(labels.getErrorLabel());
        final BR lineBreak = new BR();// <br/>
        Html html = new Html();
        // Pretty printing only adds line breaks and indentation to the markup string; the rendered
        // page looks the same.
        html.setPrettyPrint(true);
        Head head = new Head();
        html.addElement(head);
        Title title = new Title();
        head.addElement(title);
        title.addElement(labels.getInstallVerificationTitle());
        Body body = new Body();
        html.addElement(body);
        Center c = new Center();
        body.addElement(c);
        H2 h2 = new H2();
        c.addElement(h2);
        h2.addElement(labels.getInstallVerificationTitle());
        Table t = new Table();
        t.setWidth("100%");
        c.addElement(t);
        TR tr = null;
        TD td = null;
        // Label cells use TopCell so each label stays top-aligned beside value cells that span
        // several lines.
        TopCell topTd = null;
        tr = new TR();
        t.addElement(tr);
        topTd = new TopCell();
        tr.addElement(topTd);
        topTd.addElement(labels.getRequestDateTimeLabel());
        td = new TD();
        tr.addElement(td);
        // The request time is formatted by Date.toString, in the JVM's default time zone.
        td.addElement(new Date().toString());
        tr = new TR();
        t.addElement(tr);
        topTd = new TopCell();
        tr.addElement(topTd);
        topTd.addElement(labels.getContainerInfoLabel());
        td = new TD();
        tr.addElement(td);
        td.addElement(containerDescription);
        tr = new TR();
        t.addElement(tr);
        topTd = new TopCell();
        tr.addElement(topTd);
        topTd.addElement(labels.getBuildVersionLabel());
        td = new TD();
        tr.addElement(td);
        td.addElement(jdbcBuildVersion);
        tr = new TR();
        t.addElement(tr);
        topTd = new TopCell();
        tr.addElement(topTd);
        topTd.addElement(labels.getOverrideInUseLabel());
        td = new TD();
        tr.addElement(td);
        td.addElement((defaultsLoaded ? labels.getYesLabel() : labels.getNoLabel()));
        if (propertiesException != null) {
            tr = new TR();
            t.addElement(tr);
            topTd = new TopCell();
            tr.addElement(topTd);
            topTd.addElement(labels.getPropertiesExceptionLabel());
            td = new TD();
            tr.addElement(td);
            td.addElement(propertiesException);
        }
        // Default-name case: shows the logical name and its platform form from
        // System.mapLibraryName, for example lib plus the name plus .so on Linux, in place of a
        // path.
        if (nativeLibDefaultFlag) {
            tr = new TR();
            t.addElement(tr);
            topTd = new TopCell();
            tr.addElement(topTd);
            topTd.addElement(labels.getNativeLibLogicalNameLabel());
            td = new TD();
            tr.addElement(td);
            td.addElement(nativeLibBaseName);
            tr = new TR();
            t.addElement(tr);
            topTd = new TopCell();
            tr.addElement(topTd);
            topTd.addElement(labels.getNativeLibPlatformNameLabel());
            td = new TD();
            tr.addElement(td);
            td.addElement(nativeLibPlatformName);
        }
        else {
            tr = new TR();
            t.addElement(tr);
            topTd = new TopCell();
            tr.addElement(topTd);
            topTd.addElement(labels.getNativeLibAbsPathLabel());
            td = new TD();
            tr.addElement(td);
            td.addElement(nativeLibAbsPath);
        }
        tr = new TR();
        t.addElement(tr);
        topTd = new TopCell();
        tr.addElement(topTd);
        topTd.addElement(labels.getLicenseFileAbsPathLabel());
        td = new TD();
        tr.addElement(td);
        // An empty license path is an error, shown red with the empty-value label, while an empty
        // work variable file below is only shown as empty.
        if (licensePath == null || licensePath.length() <= 0) {
            td.addElement(altRedStrong);
            td.addElement(lineBreak);
            td.addElement(labels.getEmptyValueLabel());
            errorFlag = true;
        }
        else {
            td.addElement(licensePath);
        }
        tr = new TR();
        t.addElement(tr);
        topTd = new TopCell();
        tr.addElement(topTd);
        topTd.addElement(labels.getWorkVarInitFileAbsPathLabel());
        td = new TD();
        tr.addElement(td);
        if (webAppIvw == null || webAppIvw.length() <= 0) {
            td.addElement(labels.getEmptyValueLabel());
        }
        else {
            td.addElement(webAppIvw);
        }
        tr = new TR();
        t.addElement(tr);
        topTd = new TopCell();
        tr.addElement(topTd);
        topTd.addElement(labels.getDeployDirLabel());
        td = new TD();
        tr.addElement(td);
        // An empty deploy directory is likewise an error and sets errorFlag.
        if (deployDir == null || deployDir.length() <= 0) {
            td.addElement(altRedStrong);
            td.addElement(lineBreak);
            td.addElement(labels.getEmptyValueLabel());
            errorFlag = true;
        }
        else {
            td.addElement(deployDir);
        }
        if (showIvorProperties) {
            tr = new TR();
            t.addElement(tr);
            topTd = new TopCell();
            tr.addElement(topTd);
            topTd.addElement(labels.getServletDeployPathLabel());
            td = new TD();
            tr.addElement(td);
            if (ivorPropertiesError == null || ivorPropertiesError.length() <= 0) {
                td.addElement(labels.getEmptyValueLabel());
            }
            else {
                td.addElement(ivorPropertiesError);
            }
        }
        if (showWebAppContextRoot) {
            tr = new TR();
            t.addElement(tr);
            topTd = new TopCell();
            tr.addElement(topTd);
            topTd.addElement(labels.getWebAppContextRootLabel());
            td = new TD();
            tr.addElement(td);
            // The context root is added as given, with no empty-value substitution as the other
            // rows have.
            td.addElement(webAppContextRoot);
        }
        if (showPort) {
            tr = new TR();
            t.addElement(tr);
            topTd = new TopCell();
            tr.addElement(topTd);
            topTd.addElement(labels.getHostCodepageValueLabel());
            td = new TD();
            tr.addElement(td);
            // A non-null invalid codepage is the raw text that is shown instead of the number, and
            // the check row then reports the non-numeric message instead of trying a charset.
            String codepageValue = config.getInvalidHostCodepage();
            if (codepageValue == null) codepageValue = Integer.toString(hostCodepage);
            td.addElement(codepageValue);
            tr = new TR();
            t.addElement(tr);
            topTd = new TopCell();
            tr.addElement(topTd);
            topTd.addElement(labels.getCodepageCheckLabel());
            td = new TD();
            tr.addElement(td);
            if (config.getInvalidHostCodepage() == null) {
                // A null charset for the numeric codepage means none could be created, which is an
                // error.
                if (ServerUtil.charsetForCodePage(hostCodepage) != null) {
                    td.addElement(greenStrong);
                }
                else {
                    td.addElement(redStrong);
                    td.addElement(lineBreak);
                    td.addElement(labels.getCharsetCreateFailMsg());
                    errorFlag = true;
                }
            }
            else {
                td.addElement(redStrong);
                td.addElement(lineBreak);
                td.addElement(labels.getNonNumericCodepageMsg());
                errorFlag = true;
            }
        }
        tr = new TR();
        t.addElement(tr);
        topTd = new TopCell();
        tr.addElement(topTd);
        topTd.addElement(labels.getNativeLoadLabel());
        td = new TD();
        tr.addElement(td);
        // On a successful load the build cross-check row follows this one; on failure that row is
        // left out entirely.
        if (nativeLoadError == null) {
            td.addElement(greenStrong);
            tr = new TR();
            t.addElement(tr);
            topTd = new TopCell();
            tr.addElement(topTd);
            topTd.addElement(labels.getBuildCrossCheckLabel());
            td = new TD();
            tr.addElement(td);
            if (versionMismatch == null) {
                td.addElement(greenStrong);
            }
            else {
                td.addElement(redStrong);
                td.addElement(lineBreak);
                td.addElement(versionMismatch);
                errorFlag = true;
            }
        }
        else {
            td.addElement(redStrong);
            td.addElement(lineBreak);
            // Newlines become br tags so multi-line load errors, such as the combined
            // default-and-alternate message, break lines on the page.
            td.addElement(nativeLoadError.replaceAll("\\n", "<br>"));
            errorFlag = true;
        }
        tr = new TR();
        t.addElement(tr);
        topTd = new TopCell();
        tr.addElement(topTd);
        topTd.addElement(labels.getLicenseKeyCheckLabel());
        td = new TD();
        tr.addElement(td);
        if (licenseError == null) {
            // A trial license gives a yellow warning but changes neither flag, so the summary can
            // still report success.
            if (licenseMgr.isTrialActive()) {
                td.addElement(yellowStrong);
                td.addElement(lineBreak);
                td.addElement(labels.getPermanentExpiringMsg());
            }
            else {
                td.addElement(greenStrong);
                td.addElement(lineBreak);
                td.addElement(labels.getExpirationLabel() + licenseMgr.getExpiryText());
            }
        }
        else {
            td.addElement(redStrong);
            td.addElement(lineBreak);
            td.addElement(licenseError);
            errorFlag = true;
        }
        tr = new TR();
        t.addElement(tr);
        topTd = new TopCell();
        tr.addElement(topTd);
        topTd.addElement(labels.getJdomCheckLabel());
        td = new TD();
        tr.addElement(td);
        if (localServerMessage == null) {
            td.addElement(greenStrong);
        }
        else {
            td.addElement(redStrong);
            td.addElement(lineBreak);
            td.addElement(localServerMessage);
            errorFlag = true;
        }
        if (checkCtg) {
            tr = new TR();
            t.addElement(tr);
            topTd = new TopCell();
            tr.addElement(topTd);
            topTd.addElement(labels.getCtgCheckLabel());
            td = new TD();
            tr.addElement(td);
            // Missing CTG classes are a warning, not an error. exitStatus is always 0 at this
            // point, since this is the first place it is set.
            if (ServerUtil.classesAvailable()) {
                td.addElement(greenStrong);
                tr = new TR();
                t.addElement(tr);
                topTd = new TopCell();
                tr.addElement(topTd);
                topTd.addElement(labels.getCtgChannelsCheckLabel());
                td = new TD();
                tr.addElement(td);
                // A non-null result here is shown as plain text, with no red badge and no change
                // to errorFlag.
                String ctgVerError = ServerUtil.readStaticField();
                if (ctgVerError == null) {
                    td.addElement(greenStrong);
                }
                else {
                    td.addElement(ctgVerError);
                }
                // Read again for the version row, which is added only when the value is non-null.
                String ctgVersion = ServerUtil.readStaticField();
                if (ctgVersion != null) {
                    tr = new TR();
                    t.addElement(tr);
                    topTd = new TopCell();
                    tr.addElement(topTd);
                    topTd.addElement(labels.getCtgVersionLabel());
                    td = new TD();
                    tr.addElement(td);
                    td.addElement(ctgVersion);
                }
                tr = new TR();
                t.addElement(tr);
                topTd = new TopCell();
                tr.addElement(topTd);
                topTd.addElement(labels.getCtgGatewayUrlLabel());
                td = new TD();
                tr.addElement(td);
                // With no gateway URL, the row names the missing parameter and no connection test
                // runs.
                if (ctgUrl == null || ctgUrl.length() == 0) {
                    td.addElement(labels.getCtgUrlParam() + labels.getNoValueSuffix());
                }
                else {
                    td.addElement(ctgUrl);
                    tr = new TR();
                    t.addElement(tr);
                    topTd = new TopCell();
                    tr.addElement(topTd);
                    topTd.addElement(labels.getCtgGatewayCheckLabel());
                    td = new TD();
                    tr.addElement(td);
                    // The gateway URL and SSL key ring settings are handed over before
                    // testGatewayConnection. Its returned text goes straight into the cell and
                    // does not affect either flag.
                    EciSupport eciSupport = new EciSupport();
                    eciSupport.setGatewayUrl(ctgUrl);
                    eciSupport.setSslKeyRingFile(sslKeyRingFile);
                    eciSupport.setSslKeyRingPassword(sslKeyRingPassword);
                    eciSupport.setSslCipherSuites(sslCipherSuites);
                    td.addElement(eciSupport.testGatewayConnection());
                }
            }
            else {
                td.addElement(yellowStrong);
                td.addElement(lineBreak);
                td.addElement(labels.getCtgClassesMissingMsg());
                exitStatus = 1;
            }
        }
        tr = new TR();
        t.addElement(tr);
        topTd = new TopCell();
        tr.addElement(topTd);
        topTd.addElement(labels.getDataHubCheckLabel());
        td = new TD();
        tr.addElement(td);
        // A missing DataHub class only gives a yellow warning and leaves both flags unchanged.
        if (ServerUtil.isMainClassAvailable()) {
            td.addElement(greenStrong);
        }
        else {
            td.addElement(yellowStrong);
            td.addElement(lineBreak);
            td.addElement(labels.getDataHubMissingMsg());
        }
        if (checkUniKixClient) {
            tr = new TR();
            t.addElement(tr);
            topTd = new TopCell();
            tr.addElement(topTd);
            topTd.addElement(labels.getCciGatewayCheckLabel());
            td = new TD();
            tr.addElement(td);
            if (ServerUtil.allClassesAvailable()) {
                td.addElement(greenStrong);
            }
            else {
                td.addElement(yellowStrong);
                td.addElement(lineBreak);
                td.addElement(labels.getCciClassesMissingMsg());
                // Turns 0 into 2 when the CTG classes were present, and 1 into 3 when they were
                // also missing.
                exitStatus = (exitStatus == 0 ? 2 : 3);
            }
        }
        if (checkTcaClass) {
            tr = new TR();
            t.addElement(tr);
            topTd = new TopCell();
            tr.addElement(topTd);
            topTd.addElement(labels.getDataAccessIniDirLabel());
            td = new TD();
            tr.addElement(td);
            // The configured directory is shown as-is, with no empty-value substitution.
            td.addElement(dataAccessConfigDir);
            tr = new TR();
            t.addElement(tr);
            topTd = new TopCell();
            tr.addElement(topTd);
            topTd.addElement(labels.getDataAccessCheckLabel());
            td = new TD();
            tr.addElement(td);
            // A missing class shows a yellow badge with the failed label but sets no flag, so the
            // summary ignores it.
            if (ServerUtil.primaryClassAvailable()) {
                td.addElement(greenStrong);
            }
            else {
                td.addElement(yellowStrong);
                td.addElement(lineBreak);
                td.addElement(labels.getFailedLabel());
            }
        }
        if (checkTceClass) {
            tr = new TR();
            t.addElement(tr);
            topTd = new TopCell();
            tr.addElement(topTd);
            topTd.addElement(labels.getTcExpressIniDirLabel());
            td = new TD();
            tr.addElement(td);
            td.addElement(tcExpressConfigDir);
            tr = new TR();
            t.addElement(tr);
            topTd = new TopCell();
            tr.addElement(topTd);
            topTd.addElement(labels.getTcExpressCheckLabel());
            td = new TD();
            tr.addElement(td);
            // Same rule as the data access check: a miss warns but never changes the summary.
            if (ServerUtil.isTertiaryClassAvailable()) {
                td.addElement(greenStrong);
            }
            else {
                td.addElement(yellowStrong);
                td.addElement(lineBreak);
                td.addElement(labels.getFailedLabel());
            }
        }
        tr = new TR();
        t.addElement(tr);
        topTd = new TopCell();
        tr.addElement(topTd);
        topTd.addElement(labels.getSummaryLabel());
        td = new TD();
        tr.addElement(td);
        // Three outcomes. No error and code 0 gives green success; any error gives red failure;
        // otherwise yellow with a message chosen by code. For example, no error with code 3 shows
        // the combined CTG and TPE message.
        if (!errorFlag && exitStatus == 0) {
            td.addElement(greenStrong);
            td.addElement(lineBreak);
            td.addElement(labels.getInstallSuccessMsg());
        }
        else if (errorFlag) {
            td.addElement(redStrong);
            td.addElement(lineBreak);
            td.addElement(labels.getInstallFailMsg());
        }
        else {
            td.addElement(yellowStrong);
            td.addElement(lineBreak);
            String statusMessage;
            if (exitStatus == 1)
                statusMessage = labels.getCtgUnavailableMsg();
            else if (exitStatus == 2)
                statusMessage = labels.getTpeUnavailableMsg();
            else
                statusMessage = labels.getCtgTpeUnavailableMsg();
            td.addElement(statusMessage);
        }
        // The link is offered even when warnings were shown, as long as no error occurred. Its
        // href is the service name from labels, used as a relative link.
        if (!errorFlag && showDownload) {
            tr = new TR();
            t.addElement(tr);
            td = new TD();
            tr.addElement(td);
            td.addElement(labels.getFollowOnTaskLabel());
            td = new TD();
            tr.addElement(td);
            A a = new A();
            td.addElement(a);
            a.setHref(labels.getManageIwsServiceName());
            a.addElement(labels.getManageIwsLabel());
        }
        if (labels.getCopyrightNotice() != null) {
            P paragraph = new P();
            body.addElement(paragraph);
            paragraph.addElement(labels.getCopyrightNotice());
        }
        // Serialises the whole ECS tree, head and body, into the returned page.
        return html.toString();
    }

    /**
     * A table cell preset to top vertical alignment, used for every label cell of the table.
     */
    private class TopCell extends TD {
        public TopCell() {
            super();
            this.setVAlign("top");
        }
    }
}
