/*
 * Runs every GET and POST through handleRequest. Only loopback callers get in, and the per-session
 * UserProfile stored under the session attribute "user" is loaded or created. The config file and
 * a DbConnection are set up from that profile, and the site row from `config` is read once per
 * profile. Control then passes to dispatchRpMode, which checks activation and the login-session
 * row before rendering output in the format chosen by rpMode. The request attributes "SessionID"
 * and "scriptname" carry state between methods, so handleRequest and initConfig must set them
 * before getSessionId, getScriptName or writePage read them. The remaining methods build headers,
 * alert and reply markup, paging limit clauses, navigation and select boxes.
 */
package basetools;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import session.UserProfile;
import unnamed.AppConfig;
import unnamed.AuthException;
import unnamed.DbConnection;
import unnamed.QueryResult;

/**
 * Fields written here, such as versionTag, versionQuery, appName and displayTitle, are set on the
 * servlet object rather than on the request or the profile, so each request overwrites them.
 */
public class BaseServlet extends PageLayout {

    /**
     * Joins three fixed strings with date, name, reversed name and reversed date, then returns the
     * SHA-1 hex digest. For date "ab" and name "xy" the input is
     * fixed1+"ab"+"xy"+fixed2+"yx"+"ba"+fixed3, so swapping the two arguments gives a different
     * key.
     */
    protected final String computeActivationKey(String date, String name) {
        String value = "SALT_PART_1_PLACEHOLDER" + date + name + "SALT_PART_2_PLACEHOLDER" + reverseString(name) + reverseString(date) + "SALT_PART_3_PLACEHOLDER";
        return sha1Hex(value);
    }

    /**
     * Recomputes the key from the first two arguments and compares it ignoring case, so an
     * upper-case hex key still matches. A null keyt makes equalsIgnoreCase return false.
     */
    protected final boolean checkActivationKey(String raw, String name, String keyt) {
        return computeActivationKey(raw, name).equalsIgnoreCase(keyt);
    }

    protected void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Only the literal loopback forms pass. The exception is thrown before the try block, so
        // it leaves handleRequest directly and no session or connection is created.
        if (request.getRemoteAddr().equals("localhost") || request.getRemoteAddr().equals("127.0.0.1") || request.getRemoteAddr().equals("::1") || request.getRemoteAddr().equals("0:0:0:0:0:0:0:1")) {
            //do nothing here
        } else {
            throw new ServletException("You can only access this part locally");
        }
        UserProfile up = null;
        DbConnection conn = null;
        try {
            // Creates the HTTP session if none exists, so later code can rely on a session id.
            HttpSession session = request.getSession(true);
            String sessionid = session.getId();
            // getSessionId reads this attribute, so it must be set before any method that queries
            // the `session` table runs.
            request.setAttribute("SessionID", sessionid);

            up = this.getUserSession(session);
            up.sessionId = sessionid;
            // Browser and IP are captured only while browser is empty, that is, on the first
            // request handled for this profile.
            if (up.browser.isEmpty()) {
                up.browser = getBrowserInfo(request);
                up.ipAddress = request.getRemoteAddr();
            }
            // The config file is parsed once per profile and reused on later requests in the same
            // session.
            if (up.config == null) {
                up.config = new AppConfig(new File(resolvePath(this.getServletContext(), "WEB-INF/conf/online.config")));
            }
            if (conn == null) {
                // Host, port and database name come from the profile's config, and the session id
                // is handed to the connection as well.
                conn = new DbConnection(up.config.getProperty("DBHost"), up.config.getProperty("mysqlport"), up.config.getProperty("DBName"),sessionid);
                // User and password are set only when the config has a DBPass entry; otherwise the
                // connection keeps whatever credentials it was built with.
                if (up.config.containsKey("DBPass") && up.config.getProperty("DBPass") != "") {
                    conn.setPassword(up.config.getProperty("DBPass"));
                    conn.setUser(up.config.getProperty("DBUser"));
                }
            }

            // initConfig resets up.debugMode from the config and sets "scriptname", so it must run
            // before the debugmode override below and before any page is rendered.
            this.initConfig(request, response, conn, up);

            // readOnly serves as a "site row already loaded" flag for this profile; reloadConfig
            // clears it so the next request reads `config` again.
            if (!up.readOnly) {
                // NewLy is the number of whole days since InstallDateTime.
                QueryResult rsa = conn.executeQuery("select *,DATEDIFF(NOW(),`InstallDateTime`) as `NewLy` from `config` limit 1");
                rsa.next();
                up.appName = rsa.getString("SiteName");
                up.currentTerm = rsa.getInt("CurrentTerm");
                up.currentSessionId = rsa.getInt("CurrentSessionID");
                up.readOnly = true;
                // The key is not checked on the install day (0) or the day after (1). From day 2
                // on, for example NewLy = 5, the EMail and SiteName columns are hashed and
                // compared with Key. This block can only clear activated, never set it.
                if (rsa.getInt("NewLy") != 0 && rsa.getInt("NewLy") != 1) {
                    if (!checkActivationKey(rsa.getString("EMail"), rsa.getString("SiteName"), rsa.getString("Key"))) {
                        up.activated = false;
                    }
                }
            }
            // A debugmode request parameter overrides the value initConfig just read. Writing it
            // into the profile's config makes the next initConfig call pick it up, so the choice
            // lasts for the session.
            if (isNotNullString(this.getRequestParam(request, "debugmode"))) {
                up.debugMode = toBoolean(this.getRequestParam(request, "debugmode"));
                up.config.setProperty("debugmode", up.debugMode + "");
            }
            if (up.debugMode) {
                this.redirectStdOut();
            }
            // versionQuery is later appended to static URLs as a cache breaker. With appVersion
            // "3" and buildNumber "12" it becomes "?__v=3_12", or "?__v=3_12&debugmode=1" in debug
            // mode.
            versionTag = this.appVersion + "_" + this.buildNumber;
            versionQuery = "?__v=" + this.appVersion + "_" + this.buildNumber;
            if (up.debugMode) {
                versionQuery += "&debugmode=1";
            }

            // Everything request-specific, including the activation and session checks, happens
            // inside this call. Exceptions it throws are turned into response text by the handlers
            // below.
            this.dispatchRpMode(request, response, conn, up);
        } catch (NullPointerException E) {
            if (up.debugMode) {
                printIfNotNull(response.getWriter(), "<code>Null-Pointer-Exception: " + E.getMessage() + "</code>");
                E.printStackTrace(System.out);
            } else {
                printException(E, up);
                printIfNotNull(response.getWriter(), "<code>" + E.getMessage() + "</code>");
            }
        } catch (SQLException E) {
            if (up.debugMode) {
                printIfNotNull(response.getWriter(), "<code>Query-Exception: " + E.getMessage() + "\n SQL: " + conn.getLastQuery() + "</code>");
                E.printStackTrace(System.out);
            } else {
                printException(E, up);
                printIfNotNull(response.getWriter(), "<code>" + E.getMessage() + "</code>");
            }
        } catch (ImportException E) {
            printIfNotNull(response.getWriter(), wrapWarning(E.getMessage()));
        } catch (AuthException E) {
            ;
        } catch (ServletException E) {
            logException(E, up);
            if (up.debugMode) {
                printIfNotNull(response.getWriter(), "<code>Servlet-Exception: " + E.getMessage() + "</code>");
            }
        } catch (IOException E) {
            logException(E, up);
            if (up.debugMode) {
                printIfNotNull(response.getWriter(), "<code>IO-Exception: " + E.getMessage() + "</code>");
            }
        } catch (ArrayIndexOutOfBoundsException E) {
            logException(E, up);
            if (up.debugMode) {
                printIfNotNull(response.getWriter(), "<code>Array-Index-Out-Of-Bound-Exception: " + E.getMessage() + "</code>");
            }
        } catch (Exception E) {
            logException(E, up);
            printIfNotNull(response.getWriter(), "<code>" + E.getMessage() + "</code>");
        } finally {
            // Runs on success and on every caught exception. Unless the "outputcloseable" request
            // attribute is false, it closes the writer and the connection.
            this.cleanup(request, response.getWriter(), conn);
        }

    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET and POST share one path, so a subclass changes both by overriding handleRequest or
        // dispatchRpMode.
        this.handleRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        this.handleRequest(request, response);
    }

    @Override
    public String getServletInfo() {
        return "Base Servelet defining common utilities and page structure";
    }

    public String getSessionId(HttpServletRequest request) {
        // Returns the id stored by handleRequest or renewSessionId. It throws NullPointerException
        // if neither has run for this request.
        return request.getAttribute("SessionID").toString();
    }

    /**
     * Gives the signed-in session a new id, so that an id known before the sign-in is of no use;
     * the other portal's user signed in in this browser (row in otherSessionTable) goes on under it.
     */
    protected void renewSessionId(HttpServletRequest request, DbConnection conn, String otherSessionTable) {
        // The old id must be read before changeSessionId replaces it, because the update then
        // moves rows from the old id to the new one.
        String formerSessionId = getSessionId(request);
        request.setAttribute("SessionID", request.changeSessionId());
        conn.executeUpdate("update `" + otherSessionTable + "` set `SessionID`=? where `SessionID`=?", getSessionId(request), formerSessionId);
    }

    /**
     * Returns "" when "scriptname" was never set: the NullPointerException from toString is caught
     * and ignored.
     */
    public String getScriptName(HttpServletRequest request) {
        String sn = "";
        try {
            sn = request.getAttribute("scriptname").toString();
        } catch (Exception e) {
            ;
        }
        return sn;
    }

    /**
     * Sets only the type and charset; the HTML, JSON and JavaScript variants add no-cache headers
     * only when asked, while the XML and plain-text variants add them every time.
     */
    protected void setHtmlHeaders(HttpServletResponse out) {
        out.setContentType("text/html; charset=UTF-8");
        out.setCharacterEncoding("UTF-8");
    }

    protected void setHtmlNoCacheHeaders(HttpServletResponse out) {
        out.setContentType("text/html; charset=UTF-8");
        out.setCharacterEncoding("UTF-8");
        this.setNoCacheHeaders(out);
    }

    protected void setJsonHeaders(HttpServletResponse out, boolean nocache) {
        out.setContentType("application/json; charset=UTF-8");
        out.setCharacterEncoding("UTF-8");
        if (nocache) {
            this.setNoCacheHeaders(out);
        }
    }

    protected void setJavascriptHeaders(HttpServletResponse out, boolean nocache) {
        out.setContentType("text/javascript; charset=UTF-8");
        out.setCharacterEncoding("UTF-8");
        if (nocache) {
            this.setNoCacheHeaders(out);
        }
    }

    protected void setXmlHeaders(HttpServletResponse out) {
        out.setContentType("text/xml; charset=UTF-8");
        out.setCharacterEncoding("UTF-8");
        this.setNoCacheHeaders(out);
    }

    protected void setPlainTextHeaders(HttpServletResponse out) {
        out.setContentType("text/plain; charset=UTF-8");
        out.setCharacterEncoding("UTF-8");
        this.setNoCacheHeaders(out);
    }

    /**
     * Expires is a fixed date in the past, so caches treat the response as already stale.
     * Last-Modified is the current time, formatted through a GMT calendar so the zone prints as
     * GMT. The Cache-Control values forbid storing and force revalidation.
     */
    protected void setNoCacheHeaders(HttpServletResponse out) {
        Calendar exp = Calendar.getInstance();
        exp.setTimeZone(TimeZone.getTimeZone("GMT"));
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
        format.setCalendar(exp);
        out.setHeader("Expires", "Tue, 03 Jul 2001 06:00:00 GMT");
        out.setHeader("Last-Modified", format.format(exp.getTime()));
        out.setHeader("Cache-Control", "max-age=0, no-cache, must-revalidate, proxy-revalidate, no-store, post-check=0, pre-check=0");
    }

    /**
     * The lifetime in seconds is 3600*hrs + 60*mn + sc, so 1, 30, 0 gives 5400. Expires is now
     * plus 5400 seconds in GMT, and Cache-Control says public, max-age=5400.
     */
    protected void setCacheHeaders(HttpServletResponse out, int hrs, int mn, int sc) {
        final int maxAgeInSeconds = 3600 * hrs + 60 * mn + sc;
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
        Calendar exp = Calendar.getInstance();
        exp.setTimeZone(TimeZone.getTimeZone("GMT"));
        format.setCalendar(exp);
        exp.add(Calendar.SECOND, maxAgeInSeconds);
        out.setHeader("Expires", format.format(exp.getTime()));
        out.setHeader("Cache-Control", "public, max-age=" + maxAgeInSeconds + "");
    }

    /**
     * Throws when the site-key check in handleRequest cleared activated. handleRequest turns the
     * message, including its link, into a warning box.
     */
    protected void checkActivation(UserProfile up, DbConnection conn) throws ImportException {
        if (!up.activated) {
            throw new ImportException("Software activation key is needd, click on <a href='WebPortal_Activation.jsp'>Software-Activation</a> and enter your activation key");
        }
    }

    /**
     * _noUI picks the shape of the reply if the session has expired. updateSession true means a
     * valid session also has its LastUpdated refreshed.
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response, UserProfile up, DbConnection conn) throws ImportException, SQLException {
        int _noUI = this.getRequestInt(request, "_noUI");
        this.checkActivationAndSession(request, response, up, conn, _noUI, true);
    }

    /**
     * Runs the activation check first, so an unactivated site fails before any session lookup.
     */
    protected void checkActivationAndSession(HttpServletRequest request, HttpServletResponse response, UserProfile up, DbConnection conn, int _noUI, boolean updateSession) throws ImportException, SQLException {
        this.checkActivation(up, conn);
        boolean wasLoggedIn = false;
        boolean expiredSession = true;

        // A user id of 0 or less counts as not logged in, which leaves the session expired with
        // wasLoggedIn false.
        if (up.getUserId() > 0) {
            expiredSession = false;
        }
        // a logged-in user still needs a recent session row for this browser
        if (!expiredSession) {
            expiredSession = true;
            String bid = this.computeClientHash(request, up);
            // Looks for this user's `session` row for the same session id and browser hash. Valid
            // is 1 when LastUpdated lies within the profile's timeout; with a timeout of 20 the
            // cut-off is UTC now minus '00:20:00'.
            QueryResult rs1 = conn.executeQuery("select *,"
                    + "`LastUpdated` > SUBTIME(UTC_TIMESTAMP(),'00:" + up.getTimeoutMinutes() + ":00')"
                    + " as `Valid` "
                    + " from "
                    + " `session` "
                    + " where "
                    + " `UID`='" + up.getUserId() + "'"
                    + " and `SessionID`='" + this.getSessionId(request) + "'"
                    + " and `BrowserID`='" + bid + "'"
                    + "   order by `LastUpdated` desc ");
            try {
                // A matching row means the user had been signed in here, even if the row is now
                // too old.
                if (rs1.first()) {
                    wasLoggedIn = true;
                }
                // When no row was found, reading Valid throws. The catch leaves expiredSession
                // true.
                if (rs1.getInt("Valid") == 1) {
                    expiredSession = false;
                }
            } catch (Exception e) {
                ;
            }
            rs1.close();
        }
        // An expired session gets an expiry reply in the _noUI format. A live one has its last
        // error cleared and, when updateSession is set, LastUpdated moved to now, which makes the
        // timeout a sliding window.
        if (expiredSession) {
            this.sendResponseByMode(request, response, up, conn, _noUI, wasLoggedIn);
        } else {
            up.clearLastError();
            if (updateSession) {
                conn.executeUpdate("update "
                        + " `session`"
                        + " set "
                        + " `LastUpdated`=UTC_TIMESTAMP()"
                        + " where  `SessionID`='" + this.getSessionId(request) + "' ");
            }
        }
    }

    /**
     * mode is the _noUI value. The expiry message is stored only for a user who had a session row
     * and has no other pending error, so an earlier error is kept.
     */
    protected void sendResponseByMode(HttpServletRequest request, HttpServletResponse response, UserProfile up, DbConnection conn, int mode, boolean wasLoggedIn) {
        try {
            if (wasLoggedIn && !up.hasLastError()) {
                up.setLastError(translate(up, "Login Session Expired"));
            }
            PrintWriter out;
            switch (mode) {
                // -2 makes the top window load admin.jsp?_rl=1. -1 sends an XML reply with status
                // -1. 0 sends admin.jsp as a Location header plus a script redirect.
                case -2: {
                    this.setHtmlNoCacheHeaders(response);
                    out = response.getWriter();
                    printIfNotNull(out, "<script type=\"text/javascript\">try{top.pU.canunload=true;}catch(exception){}top.window.location=\"admin.jsp?_rl=1\";</script>");
                    break;
                }
                case -1: {

                    this.setXmlHeaders(response);
                    out = response.getWriter();
                    printIfNotNull(out, "<reply status=\"-1\" msg=\"" + translate(up, "Login Session Expired") + "\" />");
                    break;
                }
                case 0:
                    response.setHeader("Location", "admin.jsp");
                    this.setHtmlNoCacheHeaders(response);
                    out = response.getWriter();
                    printIfNotNull(out, "<script type=\"text/javascript\">top.window.location=\"admin.jsp\";</script>");

                    break;
                // 3 returns JSON {"relogin":"1"}. 4 sets JavaScript headers with no body, 5 writes
                // nothing, and 6 sends the same reply element as -1 but as HTML.
                case 3: {
                    this.setJsonHeaders(response, true);
                    out = response.getWriter();
                    printIfNotNull(out, "{ \"relogin\":\"1\"");
                    printIfNotNull(out, "}");
                    break;
                }
                case 4:
                    this.setJavascriptHeaders(response, true);
                    break;
                case 5: {
                    break;
                }
                case 6: {
                    this.setHtmlNoCacheHeaders(response);
                    out = response.getWriter();
                    printIfNotNull(out, "<reply status=\"-1\" msg=\"" + translate(up, "Login Session Expired") + "\" />");
                    break;
                }
                // Any other mode, including 1 and 2, opens the client's login lock screen and asks
                // the user to reload or resubmit.
                default:
                    this.setHtmlNoCacheHeaders(response);
                    out = response.getWriter();
                    printIfNotNull(out, "<script type=\"text/javascript\">pU.showScreenLoginLock();</script>");
                    printIfNotNull(out, "<div class='alert alert-warning'>" + translate(up, "Reload the page or resubmit the form") + "</div>");
                    break;

            }
        } catch (Exception E) {
        }
        this.finishExecution();
    }

    protected boolean isAccessAllowed(HttpServletRequest request, UserProfile up, DbConnection conn, String permission, boolean outputFlag) {
        // Returns true for any arguments; being protected, it can be overridden by a subclass that
        // needs a real check.
        return true;
    }

    protected boolean isRequestAllowed(HttpServletRequest request, UserProfile up, DbConnection conn, String permission, boolean outputFlag) {
        return true;
    }

    protected void initConfig(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserProfile up) {
        // The scriptname is "_" plus the absolute hash of the full URL and query string plus "_".
        // A hash of -123 gives "_123_", so the same URL with the same query always maps to the
        // same key, which writePage uses as pU.ps.<scriptname>.
        String u = request.getRequestURL() + "";
        String q = request.getQueryString();
        if (isNotBlank(q)) {
            u += "?" + q;
        }
        u = "_" + Math.abs(u.hashCode()) + "_";
        request.setAttribute("scriptname", u);

        // Copies the database coordinates from the profile's config onto the connection on every
        // request.
        conn.host = up.config.getProperty("DBHost");
        conn.port = up.config.getProperty("mysqlport");
        conn.database = up.config.getProperty("DBName");

        // Application name, URLs and version are read from the config on every request and stored
        // on the servlet.
        this.appName = up.config.getProperty("ApplicationName");
        this.domainName = up.config.getProperty("ApplicationURL");
        this.baseUrl = up.config.getProperty("ApplicationURLPath");
        this.appVersion = up.config.getProperty("version");
        this.displayTitle = this.appName + " " + this.appVersion;

        // A missing or non-"true" debugmode entry parses to false.
        up.debugMode = Boolean.parseBoolean(up.config.getProperty("debugmode"));
    }

    protected void reloadConfig(UserProfile up) {
        // Only clears the flag; the site row is read again on the next handleRequest for this
        // profile.
        up.readOnly = false;
    }

    protected void appendMessages(StringBuilder content, UserProfile up) {
        // Both calls insert at position 0, so the success box inserted second ends up above the
        // warning box.
        this.prependWarning(content, up);
        this.prependSuccess(content, up);
    }

    /**
     * Produces one of three forms. If there is neither an error nor a notice, it writes status="1"
     * with the encoded pending message and a lastupdate time when a message exists, or a bare
     * <reply > when none exists. Otherwise it writes status="0" with the error and notice joined
     * in one error attribute. s becomes the element body, and nothing is cleared.
     */
    protected void appendReply(StringBuilder buf, UserProfile up, String s) {
        this.appendIfNotNull(buf, "<reply ");
        if (!up.hasLastError() && !up.hasPendingNotice()) {
            if (up.hasPendingMessage()) {
                this.appendIfNotNull(buf, "status=\"1\" error=\"\" msg=\"");
                this.appendIfNotNull(buf, encodeUnsafeChars(up.getPendingMessage()));
                this.appendIfNotNull(buf, "\" ");
                this.appendIfNotNull(buf, "lastupdate=\"" + currentSeconds() + "\" ");
            }
        } else {
            this.appendIfNotNull(buf, "status=\"0\" msg=\"\" ");
            this.appendIfNotNull(buf, " error=\"");
            if (up.hasLastError()) {
                this.appendIfNotNull(buf, encodeUnsafeChars(up.getLastError()));
            }
            if (up.hasPendingNotice()) {
                this.appendIfNotNull(buf, encodeUnsafeChars(up.getPendingNotice()));
            }
            this.appendIfNotNull(buf, "\" ");
        }
        this.appendIfNotNull(buf, ">");
        if (isNotNullString(s)) {
            this.appendIfNotNull(buf, s);
        }
        this.appendIfNotNull(buf, "</reply>");
    }

    protected void appendError(StringBuilder buf, UserProfile up) {
        // Appends a dismissible warning only when an error is pending, and leaves the error in
        // place.
        if (up.hasLastError()) {
            this.appendIfNotNull(buf, "<div class=\"alert alert-warning alert-dismissible\"><button aria-hidden=\"true\" data-dismiss=\"alert\" class=\"close\" type=\"button\"><i class=\"fa fa-times\"></i></button><i class=\"icon fa fa-warning\"></i>" + up.getLastError() + "</div>");
        }

    }

    protected void prependWarning(StringBuilder buf, UserProfile up) {

        if (up.hasPendingNotice()) {
            buf.insert(0, "<div class=\"alert alert-warning alert-dismissible\"><button aria-hidden=\"true\" data-dismiss=\"alert\" class=\"close\" type=\"button\"><i class=\"fa fa-times\"></i></button><i class=\"icon fa fa-warning\"></i>" + up.getPendingNotice() + "</div>");
        }

        // The notice is cleared whether or not it was shown, so it appears at most once.
        up.clearPendingNotice();
    }

    protected String wrapWarning(String msg) {
        return "<div class=\"alert alert-warning alert-dismissible\"><button aria-hidden=\"true\" data-dismiss=\"alert\" class=\"close\" type=\"button\"><i class=\"fa fa-times\"></i></button><i class=\"icon fa fa-warning\"></i>" + msg + "</div>";
    }

    protected void prependSuccess(StringBuilder buf, UserProfile up) {

        if (up.hasPendingMessage()) {
            buf.insert(0, "<div class=\"alert alert-success alert-dismissible\"><button aria-hidden=\"true\" data-dismiss=\"alert\" class=\"close\" type=\"button\"><i class=\"fa fa-times\"></i></button><i class=\"icon fa fa-check\"></i>" + up.getPendingMessage() + "</div>");
        }

        // The success message is consumed the same way as the notice in prependWarning.
        up.clearPendingMessage();
    }

    protected void cleanup(HttpServletRequest request, PrintWriter out, DbConnection conn) {
        boolean outputcloseable = true;
        // Only an explicit Boolean false keeps everything open. A value of another type makes the
        // cast throw ClassCastException.
        if (isNotNull(request.getAttribute("outputcloseable"))) {
            outputcloseable = (Boolean) request.getAttribute("outputcloseable");
        }
        if (outputcloseable) {
            if (out != null) {
                out.close();
                out = null;
            }
            try {
                // A failure to close is logged with no profile and does not stop the session
                // cleanup below.
                conn.closeConnection();
                conn = null;
            } catch (Exception Ex) {
                logException(Ex, null);
            }
            try {
                HttpSession session = request.getSession(true);
                if (session != null) {
                    // Removes any connection stored under the session attribute "conn".
                    session.removeAttribute("conn");
                }
                session = null;
                request = null;
            } catch (Exception ex) {
            }
            try {
                System.gc();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns early for null or already closed sets. The statement is closed before the result
     * set, and any error is logged rather than thrown.
     */
    protected void closeResultSet(QueryResult rs) {

        try {
            if (rs == null) {
                return;
            }
            if (rs.isClosed()) {
                return;
            }
            if (rs.getStatement() != null && !rs.getStatement().isClosed()) {
                rs.getStatement().close();
            }
            rs.close();
            rs = null;
        } catch (Exception ex) {
            logException(ex, null);
        }
    }

    // Paging and navigation
    protected PageInfo buildPaging(HttpServletRequest request, UserProfile up) {
        // A limit of 0 means "keep PageInfo's default maxRows".
        return buildPagingWithLimit(request, up, 0);
    }

    /**
     * For example, with _rowlimit 50 and request values startRow=100, RowLimit=200 and
     * TotalRecords=500, the row limit is clamped to 50 and the clause is " limit 100,50". Without
     * TotalRecords, the total is 0, which is not above the limit, so the clause is " limit 0,50"
     * whatever startRow says. A RowLimit below 1 falls back to maxRows.
     */
    protected PageInfo buildPagingWithLimit(HttpServletRequest request, UserProfile up, int _rowlimit) {
        PageInfo p = new PageInfo();
        if (isNotNullString(getRequestText(request, "startRow"))) {
            p.startRow = getEscapedPositiveInt(request, "startRow");
        }
        if (isNotNullString(getRequestText(request, "RowLimit"))) {
            p.rowLimit = toInt(getRequestEscaped(request, "RowLimit"));
        }
        if (isNotNullString(getRequestText(request, "TotalRecords"))) {
            p.totalRecords = getEscapedPositiveInt(request, "TotalRecords");
        }
        if (_rowlimit != 0) {
            p.maxRows = _rowlimit;
        }
        if (p.rowLimit < 1) {
            p.rowLimit = p.maxRows;
        }
        if (p.rowLimit > p.maxRows) {
            p.rowLimit = p.maxRows;
        }
        if (p.totalRecords > p.rowLimit) {

            if (p.startRow > 0) {
                p.limitClause = " limit " + p.startRow;
            }
            if (p.startRow > 0 && p.rowLimit > 0) {
                p.limitClause += "," + p.rowLimit;
            } else if (p.startRow == 0 && p.rowLimit > 0) {
                p.limitClause = " limit 0," + p.rowLimit;
            }
        } else {
            p.limitClause = " limit 0," + p.rowLimit;
        }
        return p;
    }

    public void countTotalRecords(UserProfile up, DbConnection conn, PageInfo p, String nosearch_sqlstring) {
        // The counted flag makes this run once per PageInfo, so later navigation calls reuse the
        // first result.
        if (p.counted) {
            return;
        }
        if (p.totalRecords == 0) {
            // FOUND_ROWS() reports the row count of the previous SELECT on this connection, so
            // this must run right after the listing query and before any other query. A failure
            // leaves the total at 0.
            String sql1 = "SELECT FOUND_ROWS() as  `TotalRecords`";
            try {
                QueryResult rs3 = conn.executeQuery(sql1);
                rs3.next();
                p.totalRecords = rs3.getInt("TotalRecords");
                rs3.close();
                rs3 = null;
            } catch (Exception Ex) {
            }
        }
        // Paging is needed only when there are more records than one page holds.
        p.paginated = p.totalRecords > p.rowLimit;
        p.counted = true;
    }

    protected String formatTotals(UserProfile up, PageInfo p, String ViewName, String cs) {
        StringBuilder nav = new StringBuilder();
        nav.append("<h3 class=\"redcolor view_totals\">");
        // For example, "Students: 20 out of 500" when paginated, or just "Students: 20" when not.
        nav.append(ViewName + ": " + cs + (p.paginated ? " out of " + p.totalRecords : ""));
        nav.append("</h3>");
        return nav.toString();
    }

    protected String buildPageNavigation(UserProfile up, DbConnection conn, PageInfo p, String nosearch_sqlstring) {
        countTotalRecords(up, conn, p, nosearch_sqlstring);
        StringBuilder pageinfo = new StringBuilder();
        if (p.paginated) {
            // With startRow 100, rowLimit 50 and 120 records, endRow is 150, clamped to 120, and
            // the label reads "Showing rows 101 to 120 of 120".
            p.endRow = p.startRow + p.rowLimit;
            if (p.endRow > p.totalRecords) {
                p.endRow = p.totalRecords;
            }
            String records_nav = "<nav class=\"text-right view_totals hideonprint\">"
                    + "<ul class=\"pagination no-margin\">"
                    + "<li ><span>Showing rows " + (p.startRow + 1) + " to " + p.endRow + " of " + formatNumber(p.totalRecords) + "</span></li>"
                    + "<li ><span> Page: </span></li>"
                    + "    ";
            int i = 0;
            // Creates one entry per page start: for the same numbers k = 0, 50 and 100 give pages
            // 1 to 3. The page whose start equals startRow is shown as active text, and the others
            // are links that resubmit the form with their start row.
            for (int k = 0; k < p.totalRecords; k += p.rowLimit) {
                i++;
                records_nav += "<li class='" + (p.startRow == k ? "active" : "") + "'>"
                        + (p.startRow == k ? "<span>" + i + "</span>" : "<a  onclick='pU.submitpagenatedform2(this," + p.rowLimit + "," + k + "," + p.totalRecords + "); return false;'>" + i + "</a>")
                        + "</li>";
            }
            pageinfo.append(records_nav + "</ul></nav>");
        }
        // The echorawsqlviews profile attribute adds the SQL text below the navigation.
        if (up.getIntAttribute("echorawsqlviews") == 1) {
            pageinfo.append("<code>" + nosearch_sqlstring + "</code>");
        }
        return pageinfo.toString();
    }

    /**
     * Uses the same paging arithmetic as buildPageNavigation but emits XML. limitpara carries the
     * limit clause, and one startRowOptions element per page has current="1" on the active page.
     */
    protected String buildXmlPageNavigation(UserProfile up, DbConnection conn, PageInfo p, String nosearch_sqlstring) {
        StringBuilder pageinfo = new StringBuilder();
        countTotalRecords(up, conn, p, nosearch_sqlstring);
        if (p.paginated) {
            p.endRow = p.startRow + p.rowLimit;
            if (p.endRow > p.totalRecords) {
                p.endRow = p.totalRecords;
            }
            String str = "<TotalRecords>" + p.totalRecords + "</TotalRecords>"
                    + "<RecordNavigation limitpara=\"" + p.limitClause + "\"  "
                    + "TotalRecords=\"" + formatNumber(p.totalRecords) + "\" "
                    + "startRow=\"" + (p.startRow + 1) + "\" "
                    + "endRow=\"" + p.endRow + "\"  "
                    + "RowLimit=\"" + p.rowLimit + "\" >";
            int i = 0;
            for (int k = 0; k < p.totalRecords; k += p.rowLimit) {
                i++;
                String att = "0";
                if (p.startRow == k) {
                    att = "1";
                }
                str += "<startRowOptions value=\"" + k + "\" "
                        + "startRow=\"" + k + "\" "
                        + "TotalRecords=\"" + p.totalRecords + "\" "
                        + "RowLimit=\"" + p.rowLimit + "\" "
                        + "Page=\"" + i + "\" "
                        + "current=\"" + att + "\" "
                        + "/>";
            }
            pageinfo.append(str + "</RecordNavigation>");
        }
        if (up.getIntAttribute("echorawsqlviews") == 1) {
            pageinfo.append("<RSdata>" + nosearch_sqlstring + "</RSdata>");
        }
        return pageinfo.toString();
    }

    protected UserProfile getUserSession(HttpSession session) {
        // Creates and stores a new profile on the first request of a session, so callers never
        // receive null from a live session.
        UserProfile lc = (UserProfile) session.getAttribute("user");
        if (lc == null) {
            lc = new UserProfile();
            session.setAttribute("user", lc);
        }
        return lc;
    }

    public String getLocation(HttpServletRequest request, UserProfile up, DbConnection conn) {
        return getLocationFor(request, up, conn, "");
    }

    public String getLocationFor(HttpServletRequest request, UserProfile up, DbConnection conn, String permission) {
        String Location = "";
        // A blank permission defaults to "35". "-1" skips the permission check.
        if (isBlank(permission)) {
            permission = "35";
        }
        // A user who passes the check gets the LocationID parameter, or "" if it is absent. Any
        // other user is limited to their own person id, for example "42".
        if (permission.equals("-1") || up.isAllowed(permission)) {
            if (isNotNullString(getRequestText(request, "LocationID"))) {
                Location = getRequestEscaped(request, "LocationID");
            }
        } else {
            Location = up.getPersonId() + "";
        }
        return Location;
    }

    public String getStartDate(HttpServletRequest request, UserProfile up) {
        return this.getDateParam(request, up, "startDate");
    }

    public String getStopDate(HttpServletRequest request, UserProfile up) {
        return this.getDateParam(request, up, "stopDate");
    }

    public String getDateParam(HttpServletRequest request, UserProfile up, String _ParamName) {
        String tmp = "";
        // A non-blank parameter is converted through getRequestAdjustedTime for the user.
        // Otherwise today's date string is returned.
        if (isNotBlank(this.getRequestText(request, _ParamName))) {
            tmp = this.getRequestAdjustedTime(request, up, _ParamName);
        } else if (!isNotBlank(tmp)) {
            tmp = todayString();
        }
        return tmp;
    }

    protected void writePage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserProfile up, String scriptname, StringBuilder out3) throws IOException {
        // The page is built in out2 in a fixed order (head pieces, body start, inline script,
        // content, footer, closing scripts) and written only at the end, after the headers are
        // set.
        this.displayTitle = up.getAppName();
        StringBuilder out2 = new StringBuilder();
        this.writeDocumentStart(out2, up);
        this.writeTitle(out2, up, this.displayTitle);
        this.writeMetaTags(out2, up);
        this.writeStyles(out2, up);
        this.writeBootstrapStyles(out2, up);
        this.writePluginStyles(out2, up);
        this.writeScripts(out2, up);
        this.writeFontAwesome(out2, up);
        this.writeHeadEnd(out2, up);
        this.writeBodyStart(out2, up);
        this.writeHeaderAndSidebar(out2, up);
        String sn = this.getScriptName(request);
        appendIfNotNull(out2, "\n<script type=\"text/javascript\" language=\"JavaScript\">");
        appendIfNotNull(out2, "pU.ajaxtimeout=2*60*1000;");
        appendIfNotNull(out2, "pU.ajaxtimeoutfileupload=5*60*1000;");
        appendIfNotNull(out2, "pU.ajaxgettimeout=1*15*1000;");
        // The values from here to the closing script tag configure the client-side pU object for
        // this user: timeouts in milliseconds, browser stamp, language, ids, preferences and CSRF
        // token.
        appendIfNotNull(out2, "pU.bid='" + up.timestamp + "';");
        appendIfNotNull(out2, "pU.userlang='" + up.languageCode + "';");
        appendIfNotNull(out2, "pU.intcheck={cid:" + up.getOrgId() + ",uid:" + up.getUserId() + ",isdemo:false};\n");
        appendIfNotNull(out2, up.buildPreferencesScript());
        appendIfNotNull(out2, "UserPreferences['DateSimple']='" + this.formatDateInZone(up.timeZone, todayString(), "") + "';\n");

        appendIfNotNull(out2, "pU.staticurlsuffixe='" + this.versionQuery + "';\n");
        appendIfNotNull(out2, "pU.debugmode=" + booleanToString(up.debugMode) + ";\n");
        appendIfNotNull(out2, "var dateformartpassable2=false;\n");
        appendIfNotNull(out2, "var  UserPreferenceXML =null;\n");
        appendIfNotNull(out2, "pU.ps = {csrftokenkey:'" + up.csrfKey + "',csrftoken:'" + up.csrfToken + "'};\n");
        // Uses the scriptname from initConfig as a property name, so initConfig must have run for
        // this request.
        appendIfNotNull(out2, "pU.ps." + sn + "= {};\n");

        appendIfNotNull(out2, "    $(function(){\n       pU.init();\n    });");
        appendIfNotNull(out2, "</script>");
        // out3, which already holds the prepended alerts, is placed inside the page's content
        // wrapper.
        this.writeContentWrapper(out2, up, scriptname, out3);
        this.writeFooter(out2, up);
        this.writeContentEnd(out2, up);
        appendIfNotNull(out2, "<div id='snapdrawercontent' onclick1='trigershowsidemenu(event)' ontouchstart='trigershowsidemenu(event)'></div>");
        this.writePluginScripts(out2, up);
        this.writeLockScreen(out2, up);
        this.writeTableScripts(out2, up);
        this.writeBodyEnd(out2, up);
        this.setHtmlNoCacheHeaders(response);
        this.printObjectIfNotNull(response.getWriter(), out2);
        out2 = null;
    }

    protected void renderPageScripts(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserProfile up, String scriptname, StringBuilder out3, int responseFormat) throws IOException {
        // Reads _noUI from the request so callers only pass the format.
        this.renderPageScriptsWithMode(request, response, conn, up, scriptname, out3, responseFormat, getRequestInt(request, "_noUI"));
    }

    protected void renderPageScriptsWithMode(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserProfile up, String scriptname, StringBuilder out3, int responseFormat, int _noUI) throws IOException {
        // A request marked as coming from another module gets no output here.
        if (1 == getRequestInt(request, "_fromanotherModule")) {
            out3 = null;
            return;
        }

        switch (responseFormat) {
            // Formats 1, 2, 3 and 6 send out3 as it is, with HTML, XML, JSON or plain-text
            // headers, and leave pending messages queued. Formats 4 and 5 prepend and clear them
            // first.
            case 1: {
                this.setHtmlNoCacheHeaders(response);
                this.printObjectIfNotNull(response.getWriter(), out3);
                break;
            }
            case 2: {
                this.setXmlHeaders(response);
                this.printObjectIfNotNull(response.getWriter(), out3);
                break;
            }
            case 3: {
                this.setJsonHeaders(response, true);
                this.printObjectIfNotNull(response.getWriter(), out3);
                break;
            }
            case 4:
            case 5: {
                this.setHtmlNoCacheHeaders(response);
                appendMessages(out3, up);
                this.printObjectIfNotNull(response.getWriter(), out3);
                break;
            }
            case 6: {
                this.setPlainTextHeaders(response);
                this.printObjectIfNotNull(response.getWriter(), out3);
                break;
            }
            case 7: {
                // do nothing
                break;
            }
            // Any other format adds the pending messages. With _noUI=1 only the fragment is sent;
            // otherwise the fragment is wrapped in the full page by writePage.
            default: {
                if (1 == _noUI) {
                    this.setHtmlNoCacheHeaders(response);
                    appendMessages(out3, up);
                    this.printObjectIfNotNull(response.getWriter(), out3);
                    break;
                }
                appendMessages(out3, up);
                this.writePage(request, response, conn, up, scriptname, out3);
                break;
            }
        }
        out3 = null;
    }

    public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserProfile up) throws ImportException, SQLException, IOException, ServletException {
        // Runs the activation and session checks before anything is rendered. An inactive site
        // throws ImportException, so nothing below runs.
        this.processRequest(request, response, up, conn);
        this.isAccessAllowed(request, up, conn, "0", true);
        this.getScriptName(request);
        String dt = "";
        StringBuilder out3 = new StringBuilder();
        // Every rpMode value reaches the default branch, which passes it as the response format
        // with an empty translated title.
        int mode = this.getRequestInt(request, "rpMode");
        switch (mode) {

            default: {
                this.renderPageScripts(request, response, conn, up, this.translate(up, dt), out3, mode);
                break;
            }
        }
    }

    public void appendTermSelect(StringBuilder out, DbConnection conn, UserProfile up) {
        // This overload makes the fields mandatory, with no "Any" option and no preselection. The
        // six-argument overload passes mandatory false.
        this.appendTermSelect(out, conn, up, 0, 0, true, false);
    }

    public void appendTermSelect(StringBuilder out, DbConnection conn, UserProfile up, int def_sessionid, int def_termid, boolean toponterm) {
        this.appendTermSelect(out, conn, up, def_sessionid, def_termid, false, toponterm);
    }

    /**
     * Builds a Term select and a Session select inside one form group. Rows whose ID equals
     * def_termid or def_sessionid are preselected. Optional fields start with an "Any" option
     * whose value is empty.
     */
    public void appendTermSelect(StringBuilder out, DbConnection conn, UserProfile up, int def_sessionid, int def_termid, boolean mandatory, boolean toponterm) {

        this.appendIfNotNull(out, "<div class=\"form-group\">"
                + "<label class=\"col-sm-4  control-label\" >" + (mandatory ? "<span class='red'>* </span>" : "") + up.getTermLabel() + "/" + up.getSessionLabel() + ":</label>"
                + "<div class=\"col-sm-8 contol-holder \">"
                + "<div class=\"input-group\">");

        String selterm = "<select name=\"Term\"  " + (mandatory ? " required=\"required\" " : "") + ">\n"
                + (mandatory ? ""
                        : "<option value=\"\" >Any</option>");
        this.appendIfNotNull(out, selterm);
        String sql = "select * from `sch_term`";
        // When the profile attribute SchoolIssuesMidTermResult is 0, only the first three term
        // rows are listed. Otherwise toponterm limits the list to IDs 2, 4 and 6.
        if (up.getIntAttribute("SchoolIssuesMidTermResult") == 0) {
            sql += " limit 3";
        } else {
            if (toponterm) {
                sql += " where `ID` in (2,4,6)";
            }
        }
        QueryResult rs2 = conn.executeQuery(sql);
        while (rs2.next()) {
            this.appendIfNotNull(out, "<option value=\"" + rs2.getString("ID") + "\" " + (def_termid == rs2.getInt("ID") ? "selected" : "") + " >" + rs2.getString("Name") + "</option>");
        }
        rs2.close();
        rs2 = null;
        this.appendIfNotNull(out, "</select>");

        this.appendIfNotNull(out, "<select name=\"Session\" " + (mandatory ? " required=\"required\" " : "") + " >\n"
                + (mandatory ? "" : "<option value=\"\" >Any</option>"));

        sql = "select * from `sch_session`";
        rs2 = conn.executeQuery(sql);
        while (rs2.next()) {
            this.appendIfNotNull(out, "<option value=\"" + rs2.getString("ID") + "\" " + (def_sessionid == rs2.getInt("ID") ? "selected" : "") + " >" + rs2.getString("Name") + "</option>");
        }
        rs2.close();
        rs2 = null;
        this.appendIfNotNull(out, " </select>");
        this.appendIfNotNull(out, "</div></div></div>");
    }

    public void appendClassTypeSelect(StringBuilder out, UserProfile up, DbConnection conn, String formname) {
        // -1 means nothing is preselected and the field is optional.
        this.appendClassTypeSelect(out, up, conn, -1, false, formname);
    }

    /**
     * Lists only class types with Status 1. The select id is ftypename followed by "classtype".
     * Query errors are swallowed, but the closing divs are still appended so the form markup stays
     * closed.
     */
    public void appendClassTypeSelect(StringBuilder out, UserProfile up, DbConnection conn, int _classtypeid, boolean Mandatory, String ftypename) {
        this.appendIfNotNull(out, "<div class=\"form-group\">"
                + "<label class=\"col-sm-4  control-label\" >" + (Mandatory ? "<span class='red'>* </span>" : "") + up.getClassLabel() + " Type:</label>"
                + "<div class=\"col-sm-8 contol-holder \">");
        try {
            String classtable = "classtype";
            String sql = "";
            String selterm;
            selterm = "<select name=\"Type\" id=\"" + ftypename + "classtype\" " + (Mandatory ? " required=\"required\" " : "") + " class=\"form-control\" >"
                    + (Mandatory ? "" : "<option value=\"\" >Any</option>");
            this.appendIfNotNull(out, selterm);
            sql = "select * from `" + classtable + "`"
                    + "  where"
                    + " `Status`=1";
            QueryResult rs2 = conn.executeQuery(sql);
            while (rs2.next()) {
                String defterat = "";
                if (_classtypeid > -1 && _classtypeid == rs2.getInt("ID")) {
                    defterat = "selected";
                }
                this.appendIfNotNull(out, "<option value=\"" + rs2.getString("ID") + "\" " + defterat + ">" + rs2.getString("Name") + "</option>");
            }
            this.appendIfNotNull(out, "         </select></label>\n");
        } catch (Exception ex) {
        }
        this.appendIfNotNull(out, "</div></div>");
    }

    public void appendClassGroupSelect(StringBuilder out, UserProfile up, DbConnection conn, String formname) {
        // 0 means nothing is preselected. The select is named "Group" and has no onchange handler.
        this.appendClassGroupSelect(out, up, conn, 0, false, formname, "Group", null);
    }

    /**
     * Lists classgroup rows with ID above 0, preselecting the row equal to a positive
     * _classgroupid. The onchange attribute is written only when onchage is non-null. Errors are
     * swallowed, and the closing divs are still added.
     */
    public void appendClassGroupSelect(StringBuilder out, UserProfile up, DbConnection conn, int _classgroupid, boolean Mandatory, String ftypename, String cgname_, String onchage) {
        this.appendIfNotNull(out, "<div class=\"form-group\">"
                + "<label class=\"col-sm-4  control-label\" >" + (Mandatory ? "<span class='red'>* </span>" : "") + up.getClassLabel() + " Group:</label>"
                + "<div class=\"col-sm-8 contol-holder \">");
        try {
            String classtable = "classgroup";
            String sql = "";
            String selterm;
            selterm = "<select name=\"" + cgname_ + "\" id=\"" + ftypename + "classgroup\" " + (Mandatory ? " required=\"required\" " : "") + " class=\"form-control\" "+(onchage!=null?"onchange=\""+onchage+"\"":"")+">"
                    + (Mandatory ? "" : "<option value=\"\" >Any</option>");
            this.appendIfNotNull(out, selterm);
            sql = "select * from `" + classtable + "`"
                    + " where"
                    + " `ID`>0";
            QueryResult rs2 = conn.executeQuery(sql);
            while (rs2.next()) {
                String defterat = "";
                if (_classgroupid > 0 && _classgroupid == rs2.getInt("ID")) {
                    defterat = "selected";
                }
                this.appendIfNotNull(out, "<option value=\"" + rs2.getString("ID") + "\" " + defterat + ">" + rs2.getString("Name") + "</option>");
            }

            this.appendIfNotNull(out, "         </select></label>\n");
        } catch (Exception ex) {
        }
        this.appendIfNotNull(out, "</div></div>");
    }

}
