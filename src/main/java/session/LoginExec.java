/*
 * Processes the sign-in form posted from Login and answers with a small JavaScript snippet, not a
 * page. If the failure counter exceeds two, it checks the captcha first. It then decodes the
 * random field names, reads the user ID and password and checks them against users_pw. It also
 * refuses the login if the same user has a recent session from another session and browser. On
 * success it replaces that user's session rows, renews the session ID, stores a new CSRF key and
 * token on the profile and resets the counter. Every failure is thrown as an Exception and handled
 * by the one catch block, which counts the attempt and sends the error back.
 */
package session;

import basetools.ImportException;
import java.sql.SQLException;
import java.io.IOException;

import basetools.BaseServlet;

import java.io.PrintWriter;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nl.captcha.Captcha;

import unnamed.DbConnection;
import unnamed.QueryResult;

@WebServlet(name = "LoginExec", urlPatterns = {"/loginexec", "/loginexec.jsp"})
public class LoginExec extends BaseServlet {

    @Override
    public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserProfile user) throws ImportException, SQLException, IOException {


        HttpSession session = request.getSession(true);

        boolean sessionAlreadyExists = false;

        String cPage = "";

        String idField = "";
        String passwordField = "";
        QueryResult login;

        try {

            // A null Cpage is thrown on purpose, so a request without the login form still lands
            // in the catch block and is counted as a failed attempt.
            cPage = escapeHtml(getRequestText(request, "Cpage"));
            if (cPage == null) throw new Exception("login info was not provided");

            // Clearing first means only this attempt's error can be shown afterwards.
            user.clearLastError();

            // The captcha is removed from the session after every check, right, wrong or missing,
            // so each image can be answered only once. A failed check throws, so the counter still
            // rises.
            if (session.getAttribute("loginrepeated") != null) {
                if (toInt(session.getAttribute("loginrepeated").toString()) > 2) {
                    //USE CAPTCHA
                    String captchaAnswer = getRequestParam(request, "CAPTCHA");
                    if (isNotBlank(captchaAnswer)) {
                        Captcha captcha = (Captcha) session.getAttribute(Captcha.NAME);
                        if (!captcha.isCorrect(captchaAnswer)) {
                            session.removeAttribute(Captcha.NAME);
                            throw new Exception(translate(user, "Wrong security code! You may try again"));
                        }
                        session.removeAttribute(Captcha.NAME);
                    } else {
                        session.removeAttribute(Captcha.NAME);
                        throw new Exception(translate(user, "After entering User-ID and Password,please enter the codes specified by the image in the box below it"));
                    }
                }

            }


            // These defaults apply only when formdata is blank. Otherwise the decoded text is
            // split on ';', for example "_Iabcde_;_Pfghij_" gives idField "_Iabcde_" and
            // passwordField "_Pfghij_". If the decoded text has no ';', reading formids[1] throws,
            // and the catch block handles it as a failed login.
            idField = "ID";
            passwordField = "Password";

            // the login form sends randomized field names, encoded as "idField;passwordField"
            String formdata = getRequestParam(request, "formdata");
            if (isNotBlank(formdata)) {
                String[] formids = base64Decode(formdata).split(";");
                idField = formids[0];
                passwordField = formids[1];
            }


            // cleanNumeric runs before toInt. A user ID of 0, or an empty password, is rejected
            // before any database lookup, and the error message starts with the ID.
            int userID = toInt(cleanNumeric(getRequestParam(request, idField)));
            String password = escapeSql(getRequestParam(request, passwordField));
            if (password == null) password = "";

            if (userID == 0 || password.isEmpty()) {
                throw new Exception(userID + " " + translate(user, "Unknown or Password Invalid"));
            }


            // The user agent is taken only once per profile and is later stored in the session
            // row's Browser column.
            if (user.browser.isEmpty()) {
                user.browser = getUserAgentHeader(request);
            }

            // The password is hashed inside MySQL as sha1(sha1(text)) and compared with the stored
            // column. User_Cpass writes new passwords with the same expression, and any change
            // there must also be made here. A returned row means the ID and password matched.
            login = conn.executeQuery("SELECT `UID`  from `users_pw` where `UID`=" + userID + "  and `Password`=sha1(sha1('" +
                    password +

                    "')) ");

            if (!login.first()) {

                throw new Exception(translate(user, "Given ID is unknown or password is invalid"));
            } else {
                user.setUserId(userID);

                // The conflict query looks for rows with the same UID whose SessionID and
                // BrowserID both differ from this request and whose LastUpdated falls inside the
                // timeout window. For example, a 15-minute timeout gives
                // SUBTIME(UTC_TIMESTAMP(),'00:15:00'), so only rows updated in the last 15 minutes
                // count.
                String browserID = computeClientHash(request, user);
                QueryResult r = conn.executeQuery("select * from  `session`  where  `UID`='" + userID + "' and `SessionID`!='" + getSessionId(request) + "' and `BrowserID`!='" + browserID + "' and `LastUpdated` > SUBTIME(UTC_TIMESTAMP(),'00:" + user.getTimeoutMinutes() + ":00') order by `LastUpdated` desc ");
                if (r.first()) {
                    // The flag is set before the exception so the catch block adds &sil=1 to the
                    // redirect, and the form then shows the IgnoreSession checkbox.
                    sessionAlreadyExists = true;
                    if (!isNotBlank(getRequestParam(request, "IgnoreSession"))) {
                        throw new Exception(userID + " is already signed-in from <br/>IP: " + r.getString("IP") + " <br/>Device: " + encodeText(r.getString("Browser")) + "<br/>Last time accessed: " + convertTimeAmPm(user.timeZone, r.getString("LastUpdated")));
                    }
                }

                //delete same session
                conn.executeUpdate("delete from  `session`  where  `UID`='" + userID + "' OR `SessionID`='" + getSessionId(request) + "'  ");
                // The delete above still uses the old session ID. The insert below calls
                // getSessionId again after renewal, so the new row holds the new ID.
                renewSessionId(request, conn, "session2");
                //INSERT SESSION
                conn.executeUpdate("INSERT INTO `session` (`SessionID` ,`LID`,`UID`,`IP`,`BrowserID`,`Browser` ,`LastUpdated`) VALUES ('" +
                        getSessionId(request) + "','" + user.getPersonId() + "', '" + user.getUserId() + "','" + request.getRemoteAddr() + "','" + browserID + "',?,UTC_TIMESTAMP())", user.browser);

                //GENERATE CSRF PROTECTION KEY AND TOKEN
                user.csrfKey = "_" + randomTokenOfLength(5) + "_";
                // A new key and token are made on every login: a 5-character key inside
                // underscores and a 20-character token. Both are returned to the client only in
                // the in-page "-1" response below.
                user.csrfToken = randomTokenOfLength(20);

                // Removing the counter means the next form render and the next login attempt no
                // longer need a captcha.
                session.removeAttribute("loginrepeated");

                // The "-1" page is the in-page re-login. The script unlocks the screen and moves
                // the top window to adminhome.jsp if the client's stored uid differs from the new
                // user. It also pushes the new CSRF key and token into inputs marked csrfcontrol
                // and into pU. Any script error falls back to loading adminhome.jsp in the top
                // window.
                if (cPage.equalsIgnoreCase("-1")) {

                    setHtmlNoCacheHeaders(response);
                    printIfNotNull(response.getWriter(), "<script type=\"text/javascript\">"
                                    + "  try{pU.removeScreenLoginLock();if(pU.intcheck.uid!=" + user.getUserId() + " ) { pU.canunload=true;parent.top.location='adminhome.jsp';}"
                                    + "$('input[csrfcontrol]').attr('name','" + user.csrfKey + "').val('" + user.csrfToken + "');"
                                    + "pU.ps.csrftokenkey='" + user.csrfKey + "';"
                                    + "pU.ps.csrftoken='" + user.csrfToken + "';"
                                    + "pU.serverpingresponse='" + user.csrfKey + "=" + user.csrfToken + "';"
                                    + "  }"
                                    + " catch(error)"
                                    + "  {"
                                    + " top.location='adminhome.jsp';"
                                    + "  }"
                                    + "</script>"
                    );
                } else {


                    printIfNotNull(response.getWriter(), "<script type=\"text/javascript\">" + "window.location=\"" + "adminhome.jsp" + "\"; </script>");
                }

            }

        } catch (Exception e) {
            if (user.debugMode) System.out.println(e.getMessage());

            // Counts this failure: no stored value gives 1, otherwise it adds one. For example, a
            // stored 2 becomes 3, and the next form and login attempt then need a captcha.
            int tries = 0;
            Object loginrepeated = session.getAttribute("loginrepeated");
            if (loginrepeated != null) tries = (int) loginrepeated;

            if (tries > 0) {
                ++tries;
            } else tries = 1;
            session.setAttribute("loginrepeated", tries);


            // The marker is never empty, so every redirect carries "?dt=1&_rl=1", plus "&sil=1"
            // after a session conflict.
            String markLoginAsFailed = "&_rl=1";
            if (sessionAlreadyExists) markLoginAsFailed += "&sil=1";


            if (cPage != null && cPage.equals("-1")) {
                user.setLastError(e.getMessage());
                setHtmlNoCacheHeaders(response);
                PrintWriter result = response.getWriter();

                // When a captcha is now needed or another session must be overridden, the whole
                // page is reloaded, so Login can render the extra field. Otherwise only the error
                // markup is returned.
                if (tries > 2 || sessionAlreadyExists) {
                    printIfNotNull(result, "<script type=\"text/javascript\">pU.canunload=true;window.location=\"" + "admin.jsp" + ((markLoginAsFailed.isEmpty()) ? "" : "?dt=1" + markLoginAsFailed) + "\";</script>");
                } else {
                    StringBuilder strbuf = new StringBuilder();
                    appendError(strbuf, user);
                    printObjectIfNotNull(result, strbuf);
                }
            } else {
                // The full-page path always reloads admin.jsp, where Login shows the stored last
                // error.
                user.setLastError(e.getMessage());
                setHtmlNoCacheHeaders(response);
                printIfNotNull(response.getWriter(), "<script type=\"text/javascript\">window.location=\"" + "admin.jsp" + ((markLoginAsFailed.isEmpty()) ? "" : "?dt=1" + markLoginAsFailed) + "\";</script>");

            }


        }

    }


    @Override
    public String getServletInfo() {
        return "Execute the user login process";
    }

}
