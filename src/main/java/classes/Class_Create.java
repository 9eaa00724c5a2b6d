/*
 * Serves a page that registers a new class record. When rpMode is not 1, 2, 4 or 5, it builds an
 * entry form with type and group selects and a required name, and passes rpMode value 4 to the
 * form start. Posting with rpMode 4 or 5 checks the submission, inserts a row into the classes
 * table and queues a message that names the new ID. Every branch writes markup into one buffer,
 * which renderPageScripts outputs at the end. The access check for code 240 runs before the mode
 * switch.
 */
package classes;

import unnamed.DbConnection;
import basetools.ImportException;
import java.io.IOException;

import basetools.BaseServlet;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import session.UserProfile;

@WebServlet(name = "Class_Create", urlPatterns = {"/Class_Create", "/Class_Create.jsp"})
public class Class_Create extends BaseServlet {

    @Override
    public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserProfile user) throws ImportException, SQLException, IOException {
        processRequest(request, response, user, db);
        int rpMode;
        String strQuery = "";
        StringBuilder out = new StringBuilder();
        // Runs before the switch, so every mode, including the plain form display, goes through
        // the same check for code 240; its return value is not read here.
        isAccessAllowed(request, user, db, "240", true);
        String strScriptName = getScriptName(request);
        // rpMode picks the branch below. 1 and 2 add nothing to the page, 4 and 5 perform the
        // insert, and any other value shows the form.
        rpMode = getRequestInt(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:


                break;
            case 5:
            case 4:
                try {
                    // Sits inside the try, so anything it throws is reported through the catch
                    // blocks below instead of leaving the method.
                    checkFormSubmission(request, db, user);

                    String MyTypeID = getRequestHtml(request, "Type");
                    String MyGroupID = getRequestHtml(request, "Group");
                     
                    String MyName = getRequestHtml(request, "Name");
                           //----------------------------validate values                    
                    if (isBlank(MyName)) {
                        // This message becomes the pending notice in the generic catch below, so a
                        // blank name skips the insert and the reason is shown to the user.
                        throw new Exception("Name not provided");
                    }

                    //----------------------------end validate values
                    strQuery = " INSERT INTO `classes` set "
                            + " `ID`=null ,"
                            + "`Type`='" + MyTypeID + "'"
                            + " ,`Group`='" + MyGroupID + "'"
                            + ",`Name`='" + MyName + "' ";
                    // ID is set to null so the table assigns the key. getLastInsertId on the next
                    // line reads that key through the same db object.
                    db.executeUpdate(strQuery);
                    int myTempID = db.getLastInsertId();
                    user.setPendingMessage(" Class with ID: " + myTempID + "  successfully registered");

                } catch (SQLException ex) {
                    // SQL failures are logged rather than shown as a notice, and the success
                    // message is never set because the line that sets it was skipped.
                    logSqlError(ex, user, getServletName());
                } catch (Exception ex) {
                    user.setPendingNotice(ex.getMessage());
                }
                // Adds to the reply whatever message or notice the try or catch queued.
                appendReply(out, user, null);
                break;

            default:
                //--------------------------------start of default=====================

                writeRegisterFormStart(out, user, strScriptName, "rpMode", "4");

                // The edit page passes the record's stored type here; a new record has none, so -1
                // is given, and the same applies to the group select below.
                appendClassTypeSelect(out, user, db, -1, true, strScriptName);               
                appendClassGroupSelect(out, user, db, -1, true, strScriptName, "Group",null);               
                // Name is limited to 40 characters, the same limit the edit page uses.
                writeRequiredLimitedTextField(out, user, "Name", "", translate(user, "Name"), 40);
                writeDefaultFormButtons(out, user, strScriptName);

                //------------------------------end of default

                break;
        }

        // The title joins the translated word Register and the translated class label. The buffer
        // from whichever branch ran is rendered with the current rpMode.
        renderPageScripts(request, response, db, user, translate(user, "Register") + " " + translate(user, user.getClassLabel()), out, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Class_Create";
    }
}
