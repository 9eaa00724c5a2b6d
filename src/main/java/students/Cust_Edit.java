/*
 * Edits one existing student. With no recognised rpMode it loads the row named by the ID parameter
 * through TestQueryBuilder.buildStudentQuery and renders a pre-filled form that posts back with
 * rpMode 5. With rpMode 4 or 5 it checks the names and rewrites every editable column of that row,
 * Status included. The save path works like Cust_Create: errors become a pending notice or go to
 * logSqlError, and appendReply writes the outcome. Every branch ends in renderPageScripts.
 */
package students;

import unnamed.DbConnection;
import unnamed.QueryResult;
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

@WebServlet(name = "Cust_Edit", urlPatterns = {"/Cust_Edit", "/Cust_Edit.jsp"})
public class Cust_Edit extends BaseServlet {

    @Override
    public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserProfile user) throws ImportException, SQLException, IOException {
        processRequest(request, response, user, db);
        int rpMode;
        String strQuery = "";
        QueryResult rslt;
        StringBuilder out = new StringBuilder();
        isAccessAllowed(request, user, db, "242", true);
        String strScriptName = getScriptName(request);
        rpMode = getRequestInt(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:

                break;
            case 5:
            case 4:
                try {
                    checkFormSubmission(request, db, user);

                    // The ID comes from the form's readonly field, so the update targets the same
                    // row the form was loaded from.
                    int myStudentID = getPositiveInt(request, "ID");
                    // Status falls back to "1" when the parameter fails isNotNullString; otherwise
                    // the posted text is used as is, inside quotes in the update.
                    String MyStatusID = "1";
                    //----------------------------validate values
                    if (isNotNullString(getRequestValue(request, "Status"))) {
                        MyStatusID = getRequestHtml(request, "Status");
                    }//----------------------------end validate values
                    String MyFirstName = getRequestHtml(request, "FirstName");
                    String MyLastName = getRequestHtml(request, "LastName");
                    //----------------------------validate values
                    if (isBlank(MyFirstName) || isBlank(MyLastName)) {
                        // The same rule as on registration: a blank first or last name stops the
                        // update, and this text becomes the pending notice.
                        throw new Exception("Name not provided");
                    }

                    //----------------------------end validate values
                    strQuery = "update `students` "
                            + " set "
                            + "`FirstName`='" + MyFirstName + "'"
                            + ",`MiddleName`='" + getRequestHtml(request, "MiddleName") + "'"
                            + ",`LastName`='" + MyLastName + "'"
                            + ",`AdmissionNumber`='" + getRequestHtml(request, "AdmissionNumber") + "'"
                            + ",`ClassID`=" + getPositiveInt(request, "ClassID")
                            + ",`Status`='" + MyStatusID + "'"
                            + " where `ID`=" + myStudentID;

                    db.executeUpdate(strQuery);

                    user.setPendingMessage(" " + user.getStudentLabel() + " with ID: " + myStudentID + "  Successfully Updated ");

                } catch (SQLException ex) {
                    // SQLException is caught first because it is a subclass of Exception; SQL
                    // failures are logged rather than shown as text.
                    logSqlError(ex, user, getServletName());
                } catch (Exception ex) {
                    user.setPendingNotice(ex.getMessage());
                }
                appendReply(out, user, null);
                break;

            default:
                {
                    //--------------------------------start of default=====================

                    Map<String, String> filter = new HashMap<>();
                    // The filter holds only the escaped ID. buildStudentQuery returns the text
                    // after SELECT, so the keyword is prefixed here, as Cust_PopJS does.
                    filter.put("ID", getRequestEscaped(request, "ID"));
                    rslt = db.executeQuery("SELECT " + TestQueryBuilder.buildStudentQuery(filter));

                    // The form below reads columns from the current row, so the not-found case
                    // writes its notice and finishes the reply here.
                    if (!rslt.next()) {
                        user.setPendingNotice(user.getStudentLabel() + " not found, or you cannot edit this " + user.getStudentLabel());
                        appendMessages(out, user);
                        rslt.close();
                        writeAndFinish(response, out);
                    }

                    // The form posts rpMode 5, which the switch handles the same way as 4.
                    writeRegisterFormStart(out, user, strScriptName, "rpMode", "5");

                    writeReadonlyField(out, user, "ID", rslt.getString("ID"), user.getStudentLabel() + " ID");
                    // The box starts checked only when the stored Status is exactly 1.
                    writeCheckbox(out, user, "Status", "1", "0", (rslt.getInt("Status") == 1), translate(user, "Status(enable/disable)"), null);
                    writeRequiredLimitedTextField(out, user, "FirstName", rslt.getString("FirstName"), translate(user, "First Name"), 40);
                    writeLimitedTextField(out, user, "MiddleName", rslt.getString("MiddleName"), translate(user, "Middle Name"), 40);
                    writeRequiredLimitedTextField(out, user, "LastName", rslt.getString("LastName"), translate(user, "Last Name"), 40);
                    writeLimitedTextField(out, user, "AdmissionNumber", rslt.getString("AdmissionNumber"), translate(user, "Admission Number"), 64);
                    // The picker starts on the stored ClassID and shows ClassName from the same
                    // row as its description.
                    writePopupPickerWithDescription(out, user, "classpicker", "ClassID", rslt.getString("ClassID"), translate(user, user.getClassLabel()), rslt.getString("ClassName"));

                    writeDefaultFormButtons(out, user, strScriptName);
                    // Closing waits until every field has been read, because close shuts the
                    // underlying statement and with it this result.
                    rslt.close();
                    break;
                    //------------------------------end of default
                }
        }

        renderPageScripts(request, response, db, user, translate(user, "Edit") + " " + user.getStudentLabel(), out, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Cust_Edit";
    }
}
