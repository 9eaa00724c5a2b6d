/*
 * Serves a page that edits one existing class. When rpMode is not 1 to 5, it loads the class named
 * by the ID request value and fills a form with its status, name, type and group, giving the form
 * rpMode value 5. Posting with rpMode 4 or 5 writes those fields back to the classes table. For
 * users below access level 35, both the load and the update add a condition that LocationID equals
 * their person ID. Output builds up in one buffer, which is rendered at the end.
 */
package classes;

import unnamed.DbConnection;
import unnamed.QueryResult;
import basetools.ImportException;
import java.io.IOException;

import basetools.BaseServlet;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import session.UserProfile;

@WebServlet(name = "Class_Edit", urlPatterns = {"/Class_Edit", "/Class_Edit.jsp"})
public class Class_Edit extends BaseServlet {

    @Override
    public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserProfile user) throws ImportException, SQLException, IOException {
        processRequest(request, response, user, db);
        int rpMode;
        String strQuery = "";
        QueryResult rslt;
        StringBuilder out = new StringBuilder();
        isAccessAllowed(request, user, db, "240", true);
        String strScriptName = getScriptName(request);
        rpMode = getRequestInt(request, "rpMode");

        switch (rpMode) {
            // rpMode 3 falls through to the 1 and 2 labels and, like them, adds nothing to the
            // page.
            case 3:

            case 1:
            case 2:

                break;
            case 5:
            case 4:
                try {
                    checkFormSubmission(request, db, user);

                    String myClassID = getRequestHtml(request, "ID");
                    String MyTypeID = getRequestHtml(request, "Type");
                    String MyGroupID = getRequestHtml(request, "Group");
                    // Status defaults to 1 and is replaced only when the request carries a Status
                    // value, so a submission without that field stores 1.
                    String MyStatusID = "1";
                    //----------------------------validate values                    
                    if (isNotNullString(getRequestValue(request, "Status"))) {
                        MyStatusID = getRequestHtml(request, "Status");
                    }//----------------------------end validate values
                    String MyName = getRequestHtml(request, "Name");
                    //----------------------------validate values                    
                    if (isBlank(MyName)) {
                        throw new Exception("Name not provided");
                    }

                    //----------------------------end validate values
                    strQuery = "update `classes` "
                            + " set "
                            + "`Type`='" + MyTypeID + "'"                           
                            + ",`Status`='" + MyStatusID + "'"
                            + " ,`Group`='" + MyGroupID + "'"
                            + ",`Name`='" + MyName + "' "
                            + " where `ID`=?" + (user.canAccessLevel(35) ? "" : " and `LocationID`=" + user.getPersonId());

                    // The affected-row count is not read, so the message below is queued whatever
                    // the count is.
                    db.executeUpdate(strQuery, myClassID);

                    user.setPendingMessage(" Class with ID: " + myClassID + "  Successfully Updated ");

                } catch (SQLException ex) {
                    // SQL failures are logged and skip the success message; other exceptions, such
                    // as the blank-name check, become a visible notice.
                    logSqlError(ex, user, getServletName());
                } catch (Exception ex) {
                    user.setPendingNotice(ex.getMessage());
                }
                appendReply(out, user, null);
                break;

            default:
                {
                    //--------------------------------start of default=====================

                    String myGetReqClassID = getRequestEscaped(request, "ID");
                   
                  
                  String classQuery = "";
                  // Level 35 may open any class. Other users get the same LocationID match on
                  // their person ID that the update applies.
                  if (user.canAccessLevel(35)){
                  classQuery="SELECT * FROM `classes` where `ID`='" + myGetReqClassID + "'";                   
                  } else {
                  classQuery="SELECT * FROM `classes` where `ID`='" + myGetReqClassID + "' and `LocationID`="+user.getPersonId();   
                  }
                  
                    rslt = db.executeQuery(classQuery);
                    rslt.next();

                    // A missing or out-of-scope row is detected by this blank-ID test, not by the
                    // value returned from next. The notice is appended, the result closed, and the
                    // buffer handed to writeAndFinish.
                    if (isBlank(rslt.getString("ID"))) {
                        user.setPendingNotice("Class not found, or you cannot edit this Class");
                        appendMessages(out, user);
                        rslt.close();
                        writeAndFinish(response, out);
                    }

                    // rpMode value 5 makes the submitted form take the update branch, just as 4
                    // would.
                    writeRegisterFormStart(out, user, strScriptName, "rpMode", "5");

                    writeReadonlyField(out, user, "ID", rslt.getString("ID"), user.getClassLabel() + " ID");
                    // Checked when the stored Status is 1. The checkbox carries 1 and 0 as its two
                    // values, and the update reads it back from the Status field.
                    writeCheckbox(out, user, "Status", "1", "0", (rslt.getInt("Status") == 1),translate(user, "Status(enable/disable)"), null);
                    writeRequiredLimitedTextField(out, user, "Name", rslt.getString("Name"), translate(user, "Name"), 40);

                    // The stored type and group IDs are passed as the selected values of the two
                    // selects.
                    appendClassTypeSelect(out, user, db, rslt.getInt("Type"), true, strScriptName);       
                    appendClassGroupSelect(out, user, db, rslt.getInt("Group"), true, strScriptName, "Group",null);      

                    writeDefaultFormButtons(out, user, strScriptName);
                    // The result stays open until every field has been read from it, then is
                    // closed before the break.
                    rslt.close();
                    break;
                    //------------------------------end of default
                }
        }

        // The title joins the translated word Edit and the class label; unlike the create page,
        // the label itself is not translated.
        renderPageScripts(request, response, db, user, translate(user, "Edit") + " " + user.getClassLabel(), out, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Class_Edit";
    }
}
