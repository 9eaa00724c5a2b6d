/*
 * Serves a page that adds or renames a class group in the classgroup table. The form shows the
 * group ID read-only and its name. A blank ID or an ID of 0 in the request means a new group; any
 * other ID loads the existing name. Posting with rpMode 4 or 5 inserts a row when the posted ID is
 * 0 and otherwise updates the row with that ID, then queues a message with the ID and whether the
 * group was added or updated. All output goes into one buffer, rendered at the end after the
 * access check on code 240.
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

@WebServlet(name = "Class_GroupEdit", urlPatterns = {"/Class_GroupEdit", "/Class_GroupEdit.jsp"})
public class Class_GroupEdit extends BaseServlet {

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
            case 1:
            case 2:
            case 3:
                break;
            case 5:
            case 4:
                try {
                    checkFormSubmission(request, db, user);

                    String myClassGroupID = getRequestHtml(request, "ID");
                                              
                  
                    String MyName = getRequestHtml(request, "Name");

                    boolean myIsClassGroupAdd = false;
                    //ID=0 means new so add
                    if (myClassGroupID.equalsIgnoreCase("0")) {
                        myIsClassGroupAdd = true;
                        //insert query
                        strQuery = "insert into `classgroup` "
                                + " set "
                                + "`Name`='" + MyName + "' ";
                        db.executeUpdate(strQuery);
                        // The new key replaces the 0, so the message below reports the real ID.
                        myClassGroupID = db.getLastInsertId() + "";
                    } else {
                        //update
                        strQuery = "update `classgroup` "
                                + " set"
                                + "`Name`='" + MyName + "' ";
                        strQuery += " where `ID`=? ";
                        // The ID is bound as a parameter. The message below is set whether or not
                        // a row matched.
                        db.executeUpdate(strQuery, myClassGroupID);
                    }

                    // For a class label of Class and a new key of 7, this reads Specified Class
                    // Group with ID:7 Added.
                    user.setPendingMessage("Specified " + user.getClassLabel()+" Group with ID:" + myClassGroupID + ((myIsClassGroupAdd == true) ? " Added" : " Updated"));

                } catch (Exception ex) {
                    user.setPendingNotice(ex.getMessage());
                }
                appendReply(out, user, null);
                break;

            default:
                {
                    //--------------------------------start of default=====================

                    String myGetReqID = getRequestEscaped(request, "ID");
                    String myGetReqName = "";
                    
                    //if value provided we are editing else new add 
                    if (isBlank(myGetReqID) || myGetReqID.equalsIgnoreCase("0")) {
                        myGetReqID = "0";
                    } else {  //not add                    
                        /*check if exists*/
                        rslt = db.executeQuery("SELECT * FROM `classgroup` where " + " `ID`=?", myGetReqID);
                        // When no group has that ID, the notice is added and the buffer passed to
                        // writeAndFinish before any form output.
                        if (!rslt.next()) {
                            user.setPendingNotice(user.getClassLabel()+" Group item not found");
                            appendMessages(out, user);
                            rslt.close();
                            writeAndFinish(response, out);
                        }
                        // The stored name prefills the Name field below.
                        myGetReqName = rslt.getString("Name");
                        rslt.close();
                    }

                    writeRegisterFormStart(out, user, strScriptName, "rpMode", "5");
                    writeReadonlyField(out, user, "ID", myGetReqID, user.getClassLabel()+" Group ID");
                    // Group names get a 100-character limit, wider than the 40 used for class
                    // names.
                    writeRequiredLimitedTextField(out, user, "Name", myGetReqName, translate(user, "Name"), 100);
                    writeDefaultFormButtons(out, user, strScriptName);

                    //------------------------------end of default
                    break;
                }
        }

        // The title is the class label followed by Group, without translation.
        renderPageScripts(request, response, db, user, user.getClassLabel()+" Group", out, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Class_GroupEdit";
    }
}
