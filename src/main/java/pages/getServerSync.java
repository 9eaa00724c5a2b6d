/*
 * Admin page with two paths. A plain visit shows a form with the sync server URL, the
 * authentication key and the last sync time. When the process flag is set, the page pulls data
 * from that server. It first sends the key for a check, then downloads a password-protected zip
 * into ClientRes, extracts it and runs its SQL script, deletes both files, and stores the URL, key
 * and sync time in config. Both paths end by passing the built HTML to renderPageScripts.
 */
package pages;

import basetools.ImportException;
import java.io.IOException;

import basetools.BaseServlet;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import session.UserProfile;

import unnamed.DbConnection;
import unnamed.QueryResult;

@WebServlet(name = "getServerSync", urlPatterns = { "/getServerSync", "/getServerSync.jsp" })
public class getServerSync extends BaseServlet {

    @Override
    public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, DbConnection dbConnection, UserProfile userProfile) throws ImportException, SQLException, IOException {
        processRequest(request, response, userProfile, dbConnection);
        String scriptName = getScriptName(request);
        StringBuilder html = new StringBuilder();
        int rpMode = getRequestInt(request, "rpMode");
        // The form posts process=1 as a hidden field, so a submitted form takes this branch while
        // a plain visit renders the form.
        if (toBoolean(getRequestParam(request, "process"))) {
            ///Process download request
            try {
                getLocation(request, userProfile, dbConnection);
                String SIMSServerURL = getRequestHtml(request, "SIMSServerURL");
                String AUthenticationKey = getRequestHtml(request, "AUthenticationKey");
                String _lastSync = getRequestHtml(request, "LastSync");
                // Sets the JVM-wide default cookie handler to one that accepts every cookie; this
                // affects all URL connections in the process, not just this request.
                CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
                String uri = "_t=" + 0 + "&key=" + urlEncode(AUthenticationKey);
                String res = fetchUrlText(SIMSServerURL + "/webportal_cbtsync.jsp?" + uri);
                // The download runs only if the server's reply, trimmed, equals OK in any case.
                // Any other reply ends the branch without setting a message.
                if (res != null && res.trim().equalsIgnoreCase("OK")) {
                    String _uri = "_t=" + 1 + "&key=" + urlEncode(AUthenticationKey) + "&LastSync=" + urlEncode(_lastSync);
                    String path = resolvePath(getServletContext(), "ClientRes/") + "/";
                    // The zip is named with a random whole number from 0 to 1000000, e.g.
                    // zip_48213.zip.
                    String filestr = path + "zip_" + Math.round((Math.random() * 1000000)) + ".zip";
                    downloadToFile(SIMSServerURL + "/webportal_cbtsync.jsp?" + _uri, null, null, true, true, filestr);
                    // the archive password is derived from the authentication key
                    unzipFile(filestr, path, AUthenticationKey.substring(10) + "CBT-SYNC");
                    // Script statements are split on ';;;'. A key shorter than ten characters
                    // makes the password substring above throw, and the catch turns that into a
                    // notice.
                    dbConnection.runScript(readFileOrEmpty(path + "/cbtupdate_sqls.sql"), ";;;");
                    // The zip and script are deleted only after the script has run; if an earlier
                    // step throws, both files stay in ClientRes.
                    new File(filestr).delete();
                    new File(path + "/cbtupdate_sqls.sql").delete();
                    // The update has no WHERE clause, so every config row receives the new URL,
                    // the key and a UTC timestamp.
                    dbConnection.executeUpdate("update `config` set `SIMSServerURL`='" + escapeSqlLiteral(SIMSServerURL) + "',`AUthenticationKey`='" + escapeSqlLiteral(AUthenticationKey) + "',`LastSync`=UTC_TIMESTAMP()");
                    userProfile.setPendingMessage("Get Sync Info from Server Completed");
                }
            } catch (Exception ex) {
                // Any failure, such as an unreachable URL, a bad archive or an SQL error, becomes
                // the notice text shown on the next page.
                userProfile.setPendingNotice(ex.getMessage());
            }
        } else {//Render Request Form
            appendIfNotNull(html, "<div class=\"callout callout-info\"><p>Note that when you synchronize data from a SCHOOLIMS server, all existing data, except e-assessment results, will be deleted and replaced with the content from your SCHOOLIMS server</p></div>");
            writeRegisterFormStart(html, userProfile, scriptName,
                    "targetcontainer", "1");
            // Prefills the form from the first config row.
            QueryResult rs = dbConnection.executeQuery("select `SIMSServerURL`,`AUthenticationKey`,`LastSync` from `config` limit 1");
            rs.next();
            writeHiddenInput(html, userProfile, "process", "1");
            // Appending an empty string turns a null LastSync into the text null on screen.
            writeReadonlyField(html, userProfile, "LastSync", rs.getString("LastSync") + "", "Last Sync:");
            // The input limits are 150 characters for the URL and 50 for the key.
            writeLimitedTextField(html, userProfile, "SIMSServerURL", rs.getString("SIMSServerURL"), translate(userProfile, "SchoolIMS Server URL"), 150);
            writeLimitedTextField(html, userProfile, "AUthenticationKey", rs.getString("AUthenticationKey"), translate(userProfile, "Authentication Key"), 50);
            writeDefaultFormButtons(html, userProfile, scriptName);
        }
        renderPageScripts(request, response, dbConnection, userProfile, translate(userProfile, "Get Info from Server"), html, rpMode);

    }

    // escapes a value for use inside a single-quoted MySQL string literal
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page getServerSync";
    }
}
