/*
 * Resets a chosen student's password to a new random six-character token and shows that token to
 * the user. Modes 4 and 5 look up the submitted StudentID through the query that TestQueryBuilder
 * builds with a Status filter of 1. On a match they store the token hashed twice with SHA-1. Modes
 * 1 and 2 add nothing, while any other mode, including 3 unlike the other pages, renders a picker
 * form that posts back with rpMode 4.
 */
package webportal;

import basetools.ImportException;
import java.io.IOException;

import basetools.BaseServlet;
import basetools.TestQueryBuilder;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import session.UserProfile;

import unnamed.DbConnection;
import unnamed.QueryResult;

@WebServlet(name = "Webportal_ResetPassword", urlPatterns = {"/Webportal_ResetPassword", "/Webportal_ResetPassword.jsp"})
public class Webportal_ResetPassword extends BaseServlet {

    @Override
    public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, DbConnection dbc, UserProfile up) throws ImportException, SQLException, IOException {
        processRequest(request,response,up,dbc);
        isAccessAllowed(request,up,dbc,"40",true);
        String formName=getScriptName(request);
        StringBuilder formResponse=new StringBuilder();
        int mode=getRequestInt(request,"rpMode");
        switch(mode){
            case 1:
            case 2:
                //handled by generic handler below
                break;

            case 4:
            case 5:
                try {
                    checkFormSubmission(request, dbc, up);
                    String strReply = "";
                    String rpID = getRequestHtml(request, "StudentID");
                    Map<String, String> filters = new HashMap<>();
                    filters.put("Status", "1");
                    filters.put("ID", rpID);
                    // buildStudentQuery supplies everything after SELECT. The filters passed are
                    // Status 1 and the submitted ID.
                    QueryResult qry = dbc.executeQuery("SELECT " + TestQueryBuilder.buildStudentQuery(filters));
                    // When no row matches, no message is set, and the reply shows nothing from
                    // this branch.
                    if (qry.next()) {
                        String strPword = randomTokenOfLength(6);
                        // The update keys on the ID read back from the query row rather than on
                        // the raw request value. The hashing is done by the database's sha1
                        // function, applied twice.
                        dbc.executeUpdate("update `students` set `Password`=sha1(sha1('" + strPword + "')) where `ID` =" + qry.getString("ID") + "");
                        // The plain token goes into the pending message so the user can see the
                        // new password.
                        strReply = "Password for " + rpID + " reseted to: " + strPword;
                        up.setPendingMessage(strReply);
                    }
                }
                catch (Exception e) {
                    up.setPendingNotice(e.getMessage());
                }

                appendReply(formResponse,up,null);
                break;
            default :
                writeRegisterFormStart(formResponse, up, formName,
                    "rpMode", "4");
                writeRequiredPopupPicker(formResponse, up, "studentpicker", "StudentID", "Select " + up.getAttribute("StudentLabel") + "");
                writeDefaultFormButtons(formResponse,up,formName);
                break;
        }
        // The StudentLabel attribute supplies the word used for students in both the title and the
        // picker label.
        String title="Reset "+up.getAttribute("StudentLabel")+" Password";
        renderPageScripts(request, response, dbc,up, title, formResponse, mode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Webportal_ResetPassword";
    }
}
