/*
 * Signs a student out by deleting the session2 row for the current session ID, putting a fresh
 * StudentSession under "suser" in the HTTP session and redirecting to sign-in.
 */
package studentportal;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.DbConnection;

/**
 * Student sign-out: ends the session2 row and starts the session afresh, then back to sign-in.
 */
@WebServlet(name = "sp_Logout", urlPatterns = {"/logout", "/logout.jsp"})
public class Logout extends PageStructure {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, StudentSession profile) {
        conn.executeUpdate("delete from `session2` where `SessionID`='" + getSessionId(request) + "'");
        // A new StudentSession replaces the old one, so none of the signed-in student's state
        // carries over.
        request.getSession(true).setAttribute("suser", new StudentSession());
        redirectToLogin(request, response, new StringBuilder(), conn, profile, false);
    }
}
