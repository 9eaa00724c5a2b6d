/*
 * Signs an administrator out. It deletes the matching session rows and also prunes rows older than
 * the timeout. It then replaces the session's profile with a fresh, logged-out UserProfile that
 * keeps only the client's IP, timestamp and browser. Finally it forwards to the login page with
 * fromlogout=1.
 */
package session;

import java.io.IOException;

import basetools.BaseServlet;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import unnamed.DbConnection;

@WebServlet(name = "AdminLogout", urlPatterns = {
        "/adminlogout",
        "/adminlogout.jsp"
})
public class Logout extends BaseServlet {

    @Override
    public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response,
                               DbConnection conn, UserProfile user) throws ServletException, IOException {
        // The database name comes from config and qualifies the session table in both deletes.
        user.dbName = user.config.getProperty("DBName");

        //PRUNE ALL
        if (user.isLoggedIn()) {
            // A logged-in user also loses every row under their UID. The not-logged-in branch
            // drops the UID test because the ID would be 0. Both branches remove any row whose
            // LastUpdated is older than the timeout.
            conn.executeUpdate("delete from  `" + user.dbName + "`.`session`  where  `SessionID`='" + getSessionId(request) + "'  or `UID`=" + user.getUserId() + "  or `LastUpdated` < SUBTIME(UTC_TIMESTAMP(),'00:" + user.getTimeoutMinutes() + ":00')");

        } else {
            conn.executeUpdate("delete from  `" + user.dbName + "`.`session`  where  `SessionID`='" + getSessionId(request) + "'   or `LastUpdated` < SUBTIME(UTC_TIMESTAMP(),'00:" + user.getTimeoutMinutes() + ":00')");

        }


        // These three values are copied before the profile is replaced so the new logged-out
        // profile still describes the same client.
        String ipAddress = user.ipAddress;
        String timestamp = user.timestamp;
        String browser = user.browser;

        // A new profile has userId 0, so isLoggedIn is false for it.
        user = new session.UserProfile();


        user.ipAddress = ipAddress;
        user.timestamp = timestamp;
        user.browser = browser;

        HttpSession session = request.getSession(true);

        if (session != null) {
            //REMOVED SAVED DETAILS
            session.removeAttribute("user");


            // The stored config and conn are removed with the old user, and the fresh profile is
            // saved under "user".
            session.removeAttribute("config");
            session.removeAttribute("conn");
            session.setAttribute("user", user);
        }

        forwardTo(request, response, "/admin.jsp?fromlogout=1");
    }


    @Override
    public String getServletInfo() {
        return "Short description";
    }
}
