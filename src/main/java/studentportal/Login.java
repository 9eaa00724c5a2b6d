/*
 * Signs a student in when the form posts a Password. It checks that sign-in is allowed, looks up
 * an active student by admission number or ID whose double-SHA1 password matches, loads that
 * student into the session and records the login. It then removes old session2 rows, renews the
 * session ID and stores a new row with the client's address, hash and browser before sending the
 * browser to the test list. Any failure is shown above the sign-in form, which is rendered again.
 */
package studentportal;

import basetools.TestQueryBuilder;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.DbConnection;
import unnamed.QueryResult;

/**
 * Student sign-in: the one portal page open without a session.
 */
@WebServlet(name = "sp_Login", urlPatterns = {"/login", "/login.jsp"})
public class Login extends PageStructure {

    // Empty, so no secured step runs for this page.
    @Override
    protected void renderSecured(HttpServletRequest request, HttpServletResponse response, StringBuilder page, DbConnection conn, StudentSession profile) {
    }

    @Override
    public void writeContent(HttpServletRequest request, StringBuilder page, DbConnection conn, StudentSession su) {
        if (isNotBlank(getRequestText(request, "Password"))) {
            try {
                // Sign-in goes ahead only when the session's allowlogin is 1.
                if (su.getIntAttribute("allowlogin") != 1) {
                    throw new Exception("Sign-in is not allowed at this time");
                }
                String id = getRequestSql(request, "ID");
                Map<String, String> filter = new HashMap<>();
                // Only students with Status 1 match.
                filter.put("Status", "1");
                QueryResult rs = conn.executeQuery("SELECT " + TestQueryBuilder.buildStudentQuery(filter)
                        + " and (`students`.`AdmissionNumber`='" + id + "' or `students`.`ID`='" + id + "')"
                        + " and `students`.`Password`=sha1(sha1('" + getRequestSql(request, "Password") + "'))");
                // One message covers both an unknown ID and a wrong password.
                if (!rs.next()) {
                    rs.close();
                    throw new Exception("Unknown Admission Number/ID or wrong password");
                }
                su.loadStudent(rs.getInt("ID"), rs, 0, conn);
                rs.close();
                su.recordLogin(su.getUserId(), request, conn);
                // Deleting by UID as well as by the current session ID leaves the student with a
                // single session2 row once the insert below runs.
                conn.executeUpdate("delete from `session2` where `UID`=" + su.getUserId() + " or `SessionID`='" + getSessionId(request) + "'");
                // The ID is renewed before the row is stored, so the row carries the new session
                // ID.
                renewSessionId(request, conn, "session");
                conn.executeUpdate("INSERT INTO `session2` (`SessionID` ,`LID`,`UID`,`IP`,`BrowserID`,`Browser` ,`LastUpdated`) VALUES ('"
                        + getSessionId(request) + "','0','" + su.getUserId() + "','" + request.getRemoteAddr() + "','"
                        + computeClientHash(request, su) + "','" + escapeSql(getUserAgentHeader(request)) + "',UTC_TIMESTAMP())");
                // The session is marked as signed in only after its session2 row exists.
                su.setAuthenticated(true);
                appendIfNotNull(page, "<script type='text/javascript'> window.location='etest_take.jsp'; </script>");
                return;
            } catch (Exception e) {
                // The message of any exception, including those thrown above, is shown, and the
                // form follows.
                writeError(page, conn, su, e.getMessage());
            }
        }
        appendIfNotNull(page, "<form method='post' action='login.jsp' class='form-horizontal' " + noAutocompleteAttributes() + ">"
                + "<h3>" + su.getStudentLabel() + " Sign-In</h3>"
                + "<p><input class='form-control' name='ID' required placeholder='Admission Number or ID' /></p>"
                + "<p><input class='form-control' name='Password' type='password' required placeholder='Password' /></p>"
                + "<p><input type='submit' class='btn-blue' value='Sign-In' /></p></form>");
    }
}
