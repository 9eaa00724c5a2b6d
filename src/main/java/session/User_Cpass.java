/*
 * Serves the change-password page. With no recognized rpMode it renders a form whose client check
 * rejects a weak new password and which posts back with rpMode 4. Modes 4 and 5 run
 * checkFormSubmission, confirm the current password against users_pw and store the new one. Modes
 * 1 to 3 add nothing. Every mode ends in renderPageScripts with the "Change Password" title.
 */
package session;

import basetools.ImportException;
import java.io.IOException;

import basetools.BaseServlet;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.DbConnection;
import unnamed.QueryResult;

/**
 * Servlet implementation class User_Cpass
 */
@WebServlet(name = "User_Cpass", urlPatterns = {
        "/User_Cpass",
        "/User_Cpass.jsp"
})
public class User_Cpass extends BaseServlet {

    @Override
    public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response,
                               DbConnection conn, UserProfile user) throws ImportException, SQLException, IOException {
        processRequest(request, response, user, conn);

        String scriptName = getScriptName(request);


        StringBuilder html = new StringBuilder();


        QueryResult s;


        int mode = getRequestInt(request, "rpMode");

        switch (mode) {
            case 1:
                break;
            case 2:
                break;

            case 3:
                break;

            // Case 4 has no break, so it falls through to the update code shared with case 5.
            case 4:

            case 5:


                try {

                    // This runs before any password work. A non-SQL exception from it reaches the
                    // generic catch below, which logs the user out.
                    checkFormSubmission(request, conn, user);


                    String oldPassword = getRequestSql(request, "OPassword");
                    String newPassword = getRequestSql(request, "NPassword");

                    s = conn.executeQuery("SELECT `UID`  from `users_pw` where `UID`=" + user.getUserId() + " and `Password`=sha1(sha1('" +
                            oldPassword +

                            "')) ");
                    // Any failure here, including no matching row, is replaced by a fixed message.
                    // The outer catch then logs the user out.
                    try {

                        if (!s.first()) {
                            throw new Exception("");
                        }
                    } catch (Exception err) {

                        throw new Exception("Invalid Password <br/> Change Denied <br/> You have been logged out of the system.");
                    }

                    // The new password uses the same double sha1 expression that LoginExec
                    // compares at sign-in, so the new value works at the next login.
                    conn.executeUpdate("update `users_pw` set  `Password` = sha1(sha1('" +
                            newPassword +
                            "'))" +
                            " where `UID`= '" + user.getUserId() + "'");

                    logFormSubmission(request, conn, user);
                    user.setPendingMessage("Password changed");


                } catch (SQLException err) {
                    // A database error is only logged. The user stays signed in and no success
                    // message is set.
                    logSqlError(err, user, getServletName());
                } catch (Exception err) {
                    // Setting the user ID to 0 makes isLoggedIn false. The pending notice holds a
                    // script that alerts and reloads admin.jsp.
                    user.setUserId(0);
                    user.setLastError(err.getMessage());
                    user.setPendingNotice("<script type='text/javascript'> alert('Reloading Page'); window.location='admin.jsp';</script>");
                }


                // Runs after both success and failure, so the reply reflects whichever message or
                // notice was just set.
                appendReply(html, user, null);
                break;


            default:

                // The validator reads the password_score attribute on the new-password input and
                // blocks submission below 50. Its name is scoped with scriptName so it matches the
                // validator passed to the form below.
                appendIfNotNull(html, "<script type=\"text/javascript\">"
                                + "\t  pU.ps." + scriptName + ".Validate=function()\n"
                                + "{\n"
                                + "if($('#" + scriptName + "NPassword').attr('password_score')<50)  {alert('The password is not strong enough');return false;}\n"
                                + "\t//\t$$('Password').value=hex_md5($$$('Password'));//hatch the pword\n"
                                + "\t\t//$$('NPassword').value=hex_md5($$$('NPassword'));//hatch the pword\n"
                                + "\t\t//$$('CNPassword').value=hex_md5($$$('CNPassword'));//hatch the pword\n"
                                + "\t\treturn true;\n"
                                + "}\n"
                                + "</script>"
                );


                // The hidden rpMode 4 sends the submitted form to the update branch.
                writeRegisterFormStart(html, user, scriptName, new String[]{"rpMode", "4", "action", "User_Cpass.jsp", "validator", "pU.ps." + scriptName + ".Validate"});

                appendIfNotNull(html, "<div class=\"callout callout-info\">"
                        + "          <p >Your password should be at least 6 characters long. <br/>It should contain at least one CAPITAL letter, one small letter, one NUMBER, and  one special character. <br/>"
                        + "Special characters such as <code>, . [ ] { } ! @ # $ % ^ * ( ) - _ + ; : </code>can be used"
                        + "</p></div>"
                );


                // Paste, drop, drag and copy are blocked on the current-password input.
                writeInputField(html, user, true, translate(user, "Current Password"), new String[]{"name", "OPassword", "type", "password", "autocomplete", "off", "onpaste", "return false", "ondrop", "return false", "ondrag", "return false", "oncopy", "return false"});
                // checkPasswordVal runs on blur and keyup and writes to the complexity span, whose
                // class is scoped by scriptName.
                writeFieldGroup(html, user, translate(user, "New Password"), "<input class=\"form-control\" " +
                        "onblur=\"checkPasswordVal(this,'span." + scriptName + "complexity')\"" +
                        " onkeyup=\"checkPasswordVal(this,'span." + scriptName + "complexity')\"" +
                        " name=\"NPassword\"" +
                        " type=\"text\"" +
                        " id=\"" + scriptName + "NPassword\" " +
                        noAutocompleteAttributes() + " required" +
                        " /> <span class=\"" + scriptName + "complexity default\"></span>");
                writeDefaultFormButtons(html, user, scriptName);


                break;

        }

        renderPageScripts(request, response, conn, user, translate(user, "Change Password"), html, mode);

    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page User_Cpass";
    }

}
