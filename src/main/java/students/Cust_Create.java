/*
 * Registers one student in the students table. With no recognised rpMode it renders an empty form
 * that posts back with rpMode 4. With rpMode 4 or 5 it reads the fields, requires a first and last
 * name, inserts a row and queues a message naming the new ID. A failure becomes a pending notice
 * or goes to logSqlError instead of escaping, and appendReply writes the outcome. Every branch
 * ends in renderPageScripts with the built output and the mode.
 */
package students;

import unnamed.DbConnection;
import basetools.ImportException;
import java.io.IOException;

import basetools.BaseServlet;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import session.UserProfile;

@WebServlet(name = "Cust_Create", urlPatterns = {"/Cust_Create", "/Cust_Create.jsp"})
public class Cust_Create extends BaseServlet {

    @Override
    public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserProfile user) throws ImportException, SQLException, IOException {
        processRequest(request, response, user, db);
        int rpMode;
        String strQuery = "";
        StringBuilder out = new StringBuilder();
        // Runs before the switch, so every mode, including the bare form, goes through the same
        // check.
        isAccessAllowed(request, user, db, "242", true);
        String strScriptName = getScriptName(request);
        rpMode = getRequestInt(request, "rpMode");

        switch (rpMode) {
            // Modes 1 and 2 leave out empty, so renderPageScripts gets no body content from this
            // page.
            case 1:
            case 2:

                break;
            case 5:
            case 4:
                try {
                    // Runs before any field is read; if it throws, nothing is inserted and one of
                    // the catch blocks below takes the exception.
                    checkFormSubmission(request, db, user);

                    String MyFirstName = getRequestHtml(request, "FirstName");
                    String MyMiddleName = getRequestHtml(request, "MiddleName");
                    String MyLastName = getRequestHtml(request, "LastName");
                    String MyAdmissionNumber = getRequestHtml(request, "AdmissionNumber");
                    int MyClassID = getPositiveInt(request, "ClassID");
                    //----------------------------validate values
                    if (isBlank(MyFirstName) || isBlank(MyLastName)) {
                        // Only the first and last names are required; an empty middle name or
                        // admission number is inserted as an empty string. This message becomes
                        // the pending notice in the general catch.
                        throw new Exception("Name not provided");
                    }

                    //----------------------------end validate values
                    strQuery = " INSERT INTO `students` set "
                            + " `ID`=null ,"
                            + "`FirstName`='" + MyFirstName + "'"
                            + " ,`MiddleName`='" + MyMiddleName + "'"
                            + " ,`LastName`='" + MyLastName + "'"
                            + " ,`AdmissionNumber`='" + MyAdmissionNumber + "'"
                            + " ,`ClassID`=" + MyClassID;
                    db.executeUpdate(strQuery);
                    int myTempID = db.getLastInsertId();
                    user.setPendingMessage(" " + user.getStudentLabel() + " with ID: " + myTempID + "  successfully registered");

                } catch (SQLException ex) {
                    // SQLException must be caught before Exception because it is a subclass; SQL
                    // failures are logged rather than shown as the raw message.
                    logSqlError(ex, user, getServletName());
                } catch (Exception ex) {
                    user.setPendingNotice(ex.getMessage());
                }
                // Runs after success and failure alike, once the message or notice has been queued
                // on user.
                appendReply(out, user, null);
                break;

            default:
                //--------------------------------start of default=====================

                writeRegisterFormStart(out, user, strScriptName, "rpMode", "4");

                writeRequiredLimitedTextField(out, user, "FirstName", "", translate(user, "First Name"), 40);
                writeLimitedTextField(out, user, "MiddleName", "", translate(user, "Middle Name"), 40);
                writeRequiredLimitedTextField(out, user, "LastName", "", translate(user, "Last Name"), 40);
                writeLimitedTextField(out, user, "AdmissionNumber", "", translate(user, "Admission Number"), 64);
                // ClassID is filled through the class picker popup and is required, matching the
                // required check on the names.
                writeRequiredPopupPicker(out, user, "classpicker", "ClassID", translate(user, user.getClassLabel()));
                writeDefaultFormButtons(out, user, strScriptName);

                //------------------------------end of default

                break;
        }

        renderPageScripts(request, response, db, user, translate(user, "Register") + " " + translate(user, user.getStudentLabel()), out, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Cust_Create";
    }
}
