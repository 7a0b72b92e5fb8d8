/*
 * Renders the gateway's administrative pages as HTML from a set of request parameters. The caller
 * stores parameters through setParameter, including the servlet path under the request-URI key,
 * and then calls toHtmlString. That method reads the command parameter and dispatches to builders
 * that append headings, statistics tables, instance or user lists and navigation links to one
 * shared body element. Instance data comes from the shared static instance list, which is locked
 * while it is scanned. Forms post back to the same servlet path with hidden command and selection
 * fields, which the embedded script fills in before submitting.
 */
package fenvaza.server.webservice;

import Ivory.BuildControl3270ws;

import fenvaza.fileutil.StringUtil;
import fenvaza.server.core.ServerStatistics;
import fenvaza.server.core.UserSession;

import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.ecs.html.A;
import org.apache.ecs.html.B;
import org.apache.ecs.html.BR;
import org.apache.ecs.html.Body;
import org.apache.ecs.html.Center;
import org.apache.ecs.html.Form;
import org.apache.ecs.html.H2;
import org.apache.ecs.html.H4;
import org.apache.ecs.html.Head;
import org.apache.ecs.html.Html;
import org.apache.ecs.html.I;
import org.apache.ecs.html.Input;
import org.apache.ecs.html.TD;
import org.apache.ecs.html.TR;
import org.apache.ecs.html.Table;

/**
 * Builds the administrative HTML user interface of the Ivory 3270 Gateway
 * servlet.
 */
public class WsAdminHtmlBuild implements WsAdminConstants
{
    /**
     * Name of the request attribute in which the servlet URI is passed.
     */
    public static final String REQUEST_URI         = "requestURI";
    /**
     * This constant defines the system status (or home page).
     */
    private static final int SYSTEM_STATUS_PAGE   = 0;
    /**
     * This constant defines the instance status page for a particular
     * servlet instance.
     */
    private static final int INSTANCE_STATUS_PAGE = 1;
    /**
     * This constants defines the name of the request parameter than identifies
     * the requested command.
     */
    public static final String CMD           = "_ID_command";
    /**
     * This constant defines the name of the request parameter that identifies
     * the selected item (used by the JavaScript onSubmit event handler).
     */
    public static final String SELECTED      = "_ID_gtselected";
    /**
     * This constant defines the name of the parameter that identifies the
     * instance URI for a request.
     */
    public static final String INSTANCEURI   = "instanceURI";
    /**
     * This is the label used for a zoom-in button.
     */
    private static final String ZOOM_IN               = "Zoom In";
    /**
     * This is the label used for a zoom-out button.
     */
    private static final String ZOOM_OUT              = "Zoom Out";
    /**
     * This no so obvious constant identifies the process instance command.
     */
    private static final String PROC_INSTANCE_COMMAND = "procInstance";
    /**
     * This is the label used for a disconnect button.
     */
    private static final String DISCONNECT_LABEL      = "Disconnect";
    /**
     * This is the name of the admin control's HTML form.
     */
    private static final String FORM_NAME             = "gt3270wsAdmin";
    /**
     * This is an HTML right align argument.
     */
    private static final String ALIGN_RIGHT           = "right";
    /**
     * This is the URI that identifies a request for instance statistics.
     */
    public  static final String URI                   = "URI";
    /**
     * This is the value of the command argument for a request to show the
     * about page.
     */
    private static final String ABOUT_COMMAND = "about";
    /**
     * This is the default maximum number of users (connections).
     */
    public  static final int DEFAULT_MAX_USERS        = 999999;

    /**
     * This array defines the row labels for the stats table.
     */
    private static final String[] COLUMN_HEADERS =
    {
        "Number of current connections",
        "Total number of connections",
        "Total number of rejected connections&nbsp;&nbsp;&nbsp;",
        "Connection high water mark"
    };

    /**
     * This variable contains a collection of parameters associated with an
     * administrative request.
     */
    private Hashtable parameters = null;
    /**
     * This variable stores the path to the servlet.
     */
    private String    baseUri    = null;


    /**
     * Starts with an empty parameter table; any parameter not set later reads back as null through
     * getParameter.
     */
    public WsAdminHtmlBuild()
    {
        this.parameters = new Hashtable();
    }

    /**
     * Builds a complete page from the parameters stored so far and returns it as text. The
     * request-URI value must be set before the first call, because the base path is read once and
     * cached; while it is still null, it is read again on each call. An unrecognised command
     * leaves the body empty, so the page holds only the head and the script.
     */
    public String toHtmlString()
    {
        String html = new String();

        /* Get the servlet's URI if we haven't already done so. */
        if (this.baseUri == null)
            this.baseUri = getBaseUri();
        /* Dynamically construct the home page for this administrative request. */
        Html html1 = new Html();
        /* Build the page skeleton. */
        Body body = buildPageSkeleton(html1);

        /*
         * Now we have to add the content.  We'll do this in a couple of steps.
         * First, if the request doesn't name a particular control command (in
         * which case this is a request to display the administrative home page)
         * we'll assume that this is a request to see system information.
         */
        String cmd = getParameter(CMD); String uri;

        // An absent or empty command chooses between the summary page and a single instance,
        // depending on whether a URI parameter is present, as in a Refresh link built by
        // buildInstanceUri.
        if (StringUtil.isEmpty(cmd))
        {
            boolean displayedSummary = true;

            /*
             * We haven't specified a particular command so we'll need to decide
             * what to display.  If we've specified a particular instance in
             * which we are interested, then we'll display that information
             * instead of the summary information.
             */
            uri = getParameter(URI);
            // The value is URL-decoded because buildInstanceUri encodes it. If no instance
            // matches, addInstanceStatus falls back to the summary itself, so the flag is cleared
            // in either case.
            if (!StringUtil.isEmpty(uri))
            {
                /* Try to decode to the instance status page... */
                addInstanceStatus(StringUtil.urlDecode(uri), body);
                displayedSummary = false;
            }
            /*
             * If no URI was specified, then we'll show the summary system
             * status.
             */
            if (displayedSummary)
                addSystemStatus(body);
        }
        /*
         * Dispatch to the appropriate code based on the command passed
         * from the administrative client.
         */
        else if (cmd.equals(ZOOM_IN))
            addInstanceStatus(null, body);

        else if (cmd.equals(PROC_INSTANCE_COMMAND))
            handleSessionClose(body);

        else if (cmd.equals(ZOOM_OUT))
            addSystemStatus(body);

        else if (cmd.equals(ABOUT_COMMAND))
            addAboutPage(body);

        html1.setPrettyPrint(true);
        // Tabs in the rendered text are turned into single spaces; every other character is left
        // unchanged.
        return html1.toString().replace('\t', ' ');
    }

    /**
     * Adds an empty head, the shared script and an empty body to the page, in that order. It
     * returns the body so that the content builders can append to it.
     */
    private Body buildPageSkeleton(Html html)
    {
        Head head = new Head();
        Body body = new Body();

        html.addElement(head);
        html.addElement(WsAdminConstants.JAVA_SCRIPT);
        html.addElement(body);
        return body;
    }

    /**
     * Builds the summary page from the global counters: heading, statistics table, the instance
     * list when at least one instance has a request URI, then the Refresh and About links. The
     * default maximum is passed, so the table shows no 'of N' suffix.
     */
    private void addSystemStatus(Body body)
    {
        int    totalConnections    = ServerStatistics.getGlobalTotalConnections();
        int    rejectedConnections = ServerStatistics.getGlobalRejectedConnections();
        int    currentConnections  = ServerStatistics.getGlobalCurrentConnections();
        int    highWaterMark       = ServerStatistics.getGlobalHighWaterMark();
        String uris[];

        uris = getInstanceUris();
        addHeading(SYSTEM_STATUS_PAGE, null, body);
        addStatsTable(DEFAULT_MAX_USERS, currentConnections, highWaterMark,
                      totalConnections, rejectedConnections, body);
        if (uris != null)
            addInstanceList(uris, body);
        addNavigation(body);
    }

    /**
     * Shows one instance's statistics and its sessions. A null uri means the request came from a
     * Zoom In button, so the URI is taken from the URL-decoded selection field. An empty
     * selection, or a URI that matches no instance, falls back to the summary page.
     */
    private void addInstanceStatus(String uri, Body body)
    {
        boolean displayInstances = true;
        WSMultiSessionMgrBase instance;

        if (uri == null)
        {
            String instanceUri = getParameter(SELECTED);
            if (StringUtil.isEmpty(instanceUri))
            {
                addSystemStatus(body);
                return;
            }
            uri = StringUtil.urlDecode(instanceUri);
        }
        instance = findInstance(uri);
        if (instance != null)
        {
            int            totalConnections;
            int            rejectedConnections;
            int            currentConnections;
            int            highWaterMark;
            ServerStatistics tracker;

            tracker = instance.getUserTracker();
            totalConnections    = tracker.getTotalConnections();
            rejectedConnections = tracker.getRejectedConnections();
            currentConnections  = tracker.getCurrentConnections();
            highWaterMark       = tracker.getHighWaterMark();
            addHeading(INSTANCE_STATUS_PAGE, uri, body);
            addStatsTable(DEFAULT_MAX_USERS, currentConnections, highWaterMark,
                          totalConnections, rejectedConnections, body);
            // addUserList reads the size again while holding the list's lock, and adds the
            // no-users notice itself if the list has emptied by then.
            if (instance.getInstances().size() > 0)
                addUserList(instance.getInstances(), uri, body);
            else
                addNoUsers(body);
            addInstanceNavigation(uri, body);
            displayInstances = false;
        }
        if (displayInstances)
            addSystemStatus(body);
    }

    /**
     * Handles a Disconnect click: the form carries the encoded instance URI and, in the selection
     * field, the session id set by the script. When the instance is found, that session is closed
     * and the instance's page is redrawn. With no URI, or one that matches no instance, nothing is
     * closed and the summary page is shown.
     */
    private void handleSessionClose(Body body)
    {
        boolean displayInstances = true;
        String  uriStr           = getParameter(INSTANCEURI);

        if (!StringUtil.isEmpty(uriStr))
        {
            WSMultiSessionMgrBase instance;

            uriStr   = StringUtil.urlDecode(uriStr);
            instance = findInstance(uriStr);
            if (instance != null)
            {
                instance.closeSession(getParameter(SELECTED));
                displayInstances = false;
                addInstanceStatus(uriStr, body);
            }
        }
        if (displayInstances)
            addSystemStatus(body);
    }

    /**
     * Builds a static page: a centred title, the version and build stamps from the build-control
     * class, two fixed notice lines, and a link back to the base path.
     */
    private void addAboutPage(Body body)
    {
        String  header      = "Ivory 3270 Gateway";
        String  copyright   = "Copyright 1999, 2006 Acme Corp.";
        String  rightsRes   = "All rights reserved.";
        String  returnTo    = "Return to System Status";
        H2      headerEl    = new H2();
        Center  headerCen   = new Center();

        headerEl.addElement(header);
        headerCen.addElement(headerEl);

        String  buildStr    = BuildControl3270ws.getBuildStamp();
        String  versionStr  = BuildControl3270ws.getVersionStamp();

        // For version stamp V and build stamp B this gives 'Version: V , Build: B'.
        String versionBuild = "Version: " + versionStr + " , Build: "+buildStr;

        H4      versionTag  = new H4();
        versionTag.addElement(versionBuild);
        Center  versionEl = new Center();
        versionEl.addElement(versionTag);

        Center  copyrightEl = new Center();
        copyrightEl.addElement(copyright);

        Center  rightsRefEl = new Center();
        rightsRefEl.addElement(rightsRes);


        A       returnTag   = new A(this.baseUri, returnTo);
        Center  returnEl    = new Center();
        returnEl.addElement(returnTag);

        body.addElement(headerCen);
        body.addElement(versionEl);
        body.addElement(copyrightEl);
        body.addElement(rightsRefEl);
        body.addElement(new BR());
        body.addElement(returnEl);
    }

    /**
     * Writes a centred H2 title for the given page kind. On the instance page the title is
     * followed by a link whose text is the HTML-escaped URI and whose target reopens that
     * instance's page. Any other page value leaves the title text null.
     */
    private void addHeading(int page, String uri, Body body)
    {
        String       headerStr  = null;
        A            instanceEl = null;
        Center       headingEl  = new Center();
        H2           headerEl   = new H2();

        switch (page)
        {
            case INSTANCE_STATUS_PAGE:
                headerStr = "Ivory 3270 Gateway Instance Status: ";
                instanceEl = new A(buildInstanceUri(uri), escapeHtml(uri));
                break;

            case SYSTEM_STATUS_PAGE:
                headerStr = "Ivory 3270 Gateway System Status";
                break;
        }
        headerEl.addElement(headerStr);
        if (instanceEl != null)
            headerEl.addElement(instanceEl);
        headingEl.addElement(headerEl);
        headingEl.addElement(new BR());
        body.addElement(headingEl);
    }

    /**
     * Builds a two-column table that pairs each row label with its value. The values are filled in
     * label order, so a new label needs its value at the same index. The high-water row gets ' of
     * N' only when maxUsers differs from the default, e.g. 12 and 50 give '12 of 50'; both callers
     * pass the default.
     */
    private void addStatsTable(int    maxUsers,
                               int    userCount,
                               int    highWater,
                               int    totalConnections,
                               int    rejectedConnections,
                               Body   body)
    {
        String[] statsData = new String[COLUMN_HEADERS.length];

        statsData[0] = Integer.toString(userCount);
        statsData[1] = Integer.toString(totalConnections);
        statsData[2] = Integer.toString(rejectedConnections);
        statsData[3] = Integer.toString(highWater);
        /* Tack on max-users count if necessary. */
        if (maxUsers != DEFAULT_MAX_USERS)
            statsData[3] += " of " + Integer.toString(maxUsers);
        Table  table = new Table();
        TR     tr    = null;
        TD     td    = null;
        TD     valTd = null;

        for (int i = 0; i < statsData.length; i++)
        {
            tr    = new TR();
            td    = new TD(COLUMN_HEADERS[i]);
            valTd = new TD(statsData[i]);
            tr.addElement(td);
            tr.addElement(valTd);
            table.addElement(tr);
        }
        Center center = new Center();
        center.addElement(table);
        center.addElement(new BR());
        body.addElement(center);
    }

    /**
     * Builds a form that posts the Zoom In command back to the base path, with a bordered table
     * listing one instance per row. Each row's button hands its URL-encoded URI to the script,
     * which copies it into the hidden selection field and submits; addInstanceStatus then decodes
     * it. The displayed text is HTML-escaped separately from the encoded value.
     */
    private void addInstanceList(String[] uris, Body body)
    {
        Form   zoomForm    = new Form();

        zoomForm.setMethod("Post");
        zoomForm.setName(FORM_NAME);
        zoomForm.setAction(this.baseUri);
        Input  commandEl   = new Input();
        commandEl.setType("hidden");
        commandEl.setName(CMD);
        commandEl.setID(CMD);
        commandEl.setValue(ZOOM_IN);
        zoomForm.addElement(commandEl);
        Input  selectedEl  = new Input();
        selectedEl.setType("hidden");
        selectedEl.setName(SELECTED);
        selectedEl.setID(SELECTED);
        zoomForm.addElement(selectedEl);
        Table  table = new Table();
        TR     tr    = null;
        TD     td    = null;
        TD     zoomTd = null;
        Input  zoomEl = null;

        table.setBorder(1);
        table.setCellPadding(5);
        zoomForm.addElement(table);
        tr = new TR();
        tr.addElement(headerCell("Ivory 3270 Gateway Instance"));
        tr.addElement(headerCell("Zoom"));
        table.addElement(tr);
        for (int i = 0; i < uris.length; i++)
        {
            // The same encoded value serves as the button's name, its id and the selection value
            // sent by the click handler.
            String uriStr = StringUtil.urlEncode(uris[i]);

            tr    = new TR();
            td    = new TD(escapeHtml(uris[i]));
            zoomTd = new TD();
            zoomEl = new Input();
            zoomEl.setType("button");
            zoomEl.setName(uriStr);
            zoomEl.setID(uriStr);
            zoomEl.setValue(ZOOM_IN);
            zoomEl.setOnClick("dosubmit(this.form,'"+uriStr+"')");
            zoomTd.addElement(zoomEl);
            tr.addElement(td);
            tr.addElement(zoomTd);
            table.addElement(tr);
        }
        Center center = new Center();
        center.addElement(zoomForm);
        body.addElement(center);
    }

    /**
     * Builds the disconnect form for one instance. Hidden fields carry the command, the
     * URL-encoded instance URI and an initially empty selection. Each session gets a row with its
     * remote host, two elapsed times and a Disconnect button that asks for confirmation before
     * submitting the session id. If the list is empty when read under its lock, the no-users
     * notice replaces the form.
     */
    private void addUserList(Vector users, String uri, Body body)
    {
        Form   procInstanceForm  = new Form();

        procInstanceForm.setMethod("Post");
        procInstanceForm.setName(FORM_NAME);
        procInstanceForm.setAction(this.baseUri);
        Input  commandEl  = new Input();
        commandEl.setType("hidden");
        commandEl.setName(CMD);
        commandEl.setID(CMD);
        commandEl.setValue(PROC_INSTANCE_COMMAND);
        procInstanceForm.addElement(commandEl);
        Input  instanceEl = new Input();
        instanceEl.setType("hidden");
        instanceEl.setName(INSTANCEURI);
        instanceEl.setID(INSTANCEURI);
        instanceEl.setValue(StringUtil.urlEncode(uri));
        procInstanceForm.addElement(instanceEl);
        Input  selectedEl = new Input();
        selectedEl.setType("hidden");
        selectedEl.setName(SELECTED);
        selectedEl.setID(SELECTED);
        procInstanceForm.addElement(selectedEl);
        Table  table = new Table();
        TR     tr    = null;
        TD     td    = null;
        TD     elapsedTd = null, disconnectTd = null;
        UserSession   session = null;
        String  elapsedStr = null, remoteUser = null;
        Input   disconnectEl = null;
        String  sessionId = null;
        int     sessionCount = 0;
        int     usersLength  = 0;

        table.setBorder(1);
        table.setCellPadding(5);
        procInstanceForm.addElement(table);
        tr = new TR();
        tr.addElement(headerCell("User"));
        tr.addElement(headerCell("Total <BR>Elapsed Time"));
        tr.addElement(headerCell("Elapsed Time <BR>Since Last Access"));
        tr.addElement(headerCell("Disconnect"));
        table.addElement(tr);
        sessionId   = null;
        usersLength = 0;


        // The vector's own methods lock this same object, so no element can be added or removed
        // through them while the loop runs; the size read here stays valid for every index.
        synchronized (users)
        {
            usersLength = users.size();

            for (int i = 0; i < usersLength; i++)
            {
                session = (UserSession) users.elementAt(i);
                sessionId  = session.getSessionId();
                remoteUser = session.getRemoteHost();
                tr = new TR();
                td = new TD(escapeHtml(remoteUser));
                tr.addElement(td);
                elapsedTd = new TD(formatElapsed(session.getStartTime()));
                elapsedTd.setAlign(ALIGN_RIGHT);
                tr.addElement(elapsedTd);
                elapsedTd = new TD(formatElapsed(session.getLastAccessTime()));
                elapsedTd.setAlign(ALIGN_RIGHT);
                tr.addElement(elapsedTd);
                disconnectEl = new Input();
                disconnectEl.setType("button");
                disconnectEl.setName(sessionId);
                disconnectEl.setID(sessionId);
                disconnectEl.setValue(DISCONNECT_LABEL);
                // Both values sit inside single-quoted script literals, so each goes through
                // escapeJs. The remote host also appears in the confirmation prompt.
                disconnectEl.setOnClick("confirmsubmit(this.form,'"+escapeJs(sessionId)+"','"+escapeJs(remoteUser)+"')");
                disconnectTd = new TD(disconnectEl);
                tr.addElement(disconnectTd);
                table.addElement(tr);
            }
        }
        if (usersLength == 0)
        {
            addNoUsers(body);
        }
        else
        {
            Center center = new Center();
            center.addElement(procInstanceForm);
            body.addElement(center);
        }
    }

    /**
     * Adds a centred row with two links. Refresh goes to the bare base path, which redraws the
     * summary; About carries the about command in the query string.
     */
    private void addNavigation(Body body)
    {
        Table  table = new Table();
        TR     tr    = new TR();
        TD     td    = null;

        table.setCellPadding(5);
        A refreshEl = new A(this.baseUri, "Refresh");

        td = new TD(refreshEl);
        tr.addElement(td);
        A aboutEl = new A(buildAboutUri(), "About");
        td = new TD(aboutEl);
        tr.addElement(td);
        table.addElement(tr);
        Center center = new Center();
        center.addElement(table);
        body.addElement(center);
    }

    /**
     * Uses the same layout on the instance page. Refresh reopens this instance through its URI
     * query parameter, and the second link returns to the summary.
     */
    private void addInstanceNavigation(String uri, Body body)
    {
        Table  table = new Table();
        TR     tr    = new TR();
        TD     td    = null;

        table.setCellPadding(5);
        String instanceUri = buildInstanceUri(uri);
        A refreshEl = new A(instanceUri, "Refresh");

        td = new TD(refreshEl);
        tr.addElement(td);
        A returnEl = new A(this.baseUri, "Return to System Status");
        td = new TD(returnEl);
        tr.addElement(td);
        table.addElement(tr);
        Center center = new Center();
        center.addElement(table);
        body.addElement(center);
    }

    /**
     * Appends the URL-encoded instance URI to the base path as the URI query parameter. For
     * example, base '/admin' and encoded value E give '/admin?URI=E'; toHtmlString decodes the
     * value when the link is followed.
     */
    private String buildInstanceUri(String uri)
    {
        StringBuilder buff = new StringBuilder();

        buff.append(this.baseUri).append("?")
            .append(URI).append("=").append(StringUtil.urlEncode(uri));
        return buff.toString();
    }

    /**
     * Produces the base path with the command parameter set to the about command. Neither is
     * encoded, since both are fixed strings of letters and underscores.
     */
    private String buildAboutUri()
    {
        StringBuilder buf = new StringBuilder();
        buf.append(this.baseUri).append("?")
           .append(WsAdminHtmlBuild.CMD).append("=").append(ABOUT_COMMAND);
        return buf.toString();

    }

    /* Formats the time elapsed since the given timestamp as [h:]mm:ss. */
    private String formatElapsed(long value)
    {
        // The argument is a millisecond timestamp taken from the same clock as currentTimeMillis.
        long    elapsed = System.currentTimeMillis() - value;
        long    secs = elapsed / 1000;
        // Minutes and hours come from the whole elapsed time, and then seconds and minutes are
        // reduced modulo 60. For example, 3,725,000 ms gives 3725 s -> 5, 62 min -> 2, and 1 h, so
        // the result is '1:02:05'; 65,000 ms gives '01:05'.
        long    mins = elapsed / 60000;
        long    hrs  = mins / 60;
        String  secStr, minStr, result;

        secs = secs % 60;
        mins = mins % 60;
        secStr = Long.toString(secs);
        // Single digits are padded to two. Hours are not padded and appear only once at least one
        // whole hour has passed.
        if (secStr.length() == 1)
            secStr = '0' + secStr;
        minStr = Long.toString(mins);
        if (minStr.length() == 1)
            minStr = '0' + minStr;
        result = minStr + ":" + secStr;
        if (hrs > 0)
            result = Long.toString(hrs) + ":" + result;
        return result;
    }

    private String formatDate(long value)
    {
        DateFormat date = DateFormat.getInstance();

        return date.format(new Date(value));
    }

    /* Encodes plain text for use as HTML element content. */
    private static String escapeHtml(String value)
    {
        // A null value comes back as null.
        if (value == null)
            return null;
        StringBuilder buf = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            // Replaces the five markup-significant characters with entity references, e.g. 'a<b'
            // becomes 'a&lt;b'; every other character is copied unchanged.
            switch (c)
            {
                case '<':  buf.append("&lt;");   break;
                case '>':  buf.append("&gt;");   break;
                case '&':  buf.append("&amp;");  break;
                case '"':  buf.append("&quot;"); break;
                case '\'': buf.append("&#39;");  break;
                default:   buf.append(c);
            }
        }
        return buf.toString();
    }

    /* Encodes plain text for use inside a quoted JavaScript string literal. */
    private static String escapeJs(String value)
    {
        // String.valueOf turns a null into the text 'null', so a missing value still yields a
        // valid literal.
        String        str = String.valueOf(value);
        StringBuilder buf = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++)
        {
            char c = str.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ||
                (c >= '0' && c <= '9') || c == '.' || c == '-' || c == '_' ||
                c == ':' || c == ' ')
                buf.append(c);
            else
            {
                String hex = Integer.toHexString(c);
                buf.append("\\u");
                // A char never exceeds 0xFFFF, so the hex string has one to four digits and is
                // left-padded with zeros to exactly four.
                for (int j = hex.length(); j < 4; j++)
                    buf.append('0');
                buf.append(hex);
            }
        }
        return buf.toString();
    }

    private TD headerCell(String label)
    {
        // Wraps the label, unchanged, in centred bold italic on a fixed blue background. The
        // user-list headers rely on this, since their labels contain BR tags for line breaks.
        TD     cell     = new TD(new Center (new B(new I(label))));

        cell.setBgColor("#6699FF");
        return cell;
    }

    private void addNoUsers(Body body)
    {
        // Stands in for the user table whenever the instance has no sessions.
        Center   center  = new Center("No active users are connected to this servlet instance");

        body.addElement(center);
    }

    /**
     * This method creates and returns an array of strings that identifies all
     * of the current Ivory 3270 Gateway instances.
     *
     * @return  An array of strings (URIs) that identifies the currently active
     *          Ivory 3270 Gateway instances, or null if there are none.
     */
    private String[] getInstanceUris()
    {
        Vector instanceUris = new Vector();
        String uri;
        String uris[];

        // The shared instance vector is locked so that its size stays valid for the whole scan.
        // Instances whose request URI is still null are skipped.
        synchronized (WSInstances.staticInstances)
        {
            for (int i = 0, size = WSInstances.staticInstances.size(); i < size; i++)
            {
                uri = ((WSMultiSessionMgrBase) WSInstances.staticInstances.elementAt(i)).getRequestURI();
                if (uri != null)
                    instanceUris.addElement(uri);
            }
        }
        uris = null;
        // Returns null rather than an empty array; addSystemStatus checks for null before building
        // the list.
        if (instanceUris.size() > 0)
        {
            uris = new String[instanceUris.size()];
            for (int i = 0; i < instanceUris.size(); i++)
                uris[i] = (String) instanceUris.elementAt(i);
        }
        instanceUris = null;
        return uris;
    }

    /**
     * Searches the shared instance list, under the same lock as getInstanceUris, for the first
     * instance whose request URI equals uri exactly, and returns null when none matches. uri must
     * be non-null, because equals is called on it.
     */
    private WSMultiSessionMgrBase findInstance(String uri)
    {
        WSMultiSessionMgrBase result = null;
        WSMultiSessionMgrBase instance;

        synchronized (WSInstances.staticInstances)
        {
            for (int i = 0, size = WSInstances.staticInstances.size(); i < size; i++)
            {
                instance = (WSMultiSessionMgrBase) WSInstances.staticInstances.elementAt(i);
                if (uri.equals(instance.getRequestURI()))
                {
                    result = instance;
                    break;
                }
            }
        }
        return result;
    } /* End findInstance */

    /**
     * Stores one request value; storing the same name again replaces the earlier value. Hashtable
     * rejects a null name or value with a NullPointerException.
     */
    public void setParameter(String parameter, String value)
    {
        this.parameters.put(parameter, value);
    }

    public String getContentType()
    {
        // Always the HTML MIME type, which matches what toHtmlString returns.
        return "text/html";
    }

    /**
     * Returns the stored value only when it is a String. An absent name gives null, which callers
     * check through StringUtil.isEmpty.
     */
    private String getParameter(String parameter)
    {
        String value = null;
        Object obj;

        if (this.parameters != null)
        {
            obj = this.parameters.get(parameter);
            if (obj != null && obj instanceof String)
                value = (String) obj;
        }
        return value;
    }

    private String getBaseUri()
    {
        // The servlet path is whatever the caller stored under the request-URI key; every form
        // action and link is built from it.
        return getParameter(REQUEST_URI);
    }
}
