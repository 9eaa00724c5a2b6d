/*
 * Moves students between classes by rewriting the ClassID column of the students table. The
 * default page shows three forms, each posting a hidden MoveOption. Option 2 moves chosen students
 * to one class, option 1 moves all students of chosen source classes to one class, and option 0
 * applies a per-class mapping from each not-yet-graduated class to a chosen destination. Posting
 * with rpMode 4 or 5 branches on MoveOption and runs the matching updates, then queues a success
 * message, or a notice with the reason when validation throws. The mapping form and the option-0
 * handler both list classes through TestQueryBuilder.buildClassQuery with the same NotGraduated
 * entry and ordering, so the field names they share line up.
 */
package classes;

import unnamed.DbConnection;
import unnamed.QueryResult;
import basetools.ImportException;
import java.io.IOException;

import basetools.BaseServlet;
import basetools.TestQueryBuilder;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import session.UserProfile;

@WebServlet(name = "Class_Move", urlPatterns = {"/Class_Move", "/Class_Move.jsp"})
public class Class_Move extends BaseServlet {

    @Override
    public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserProfile user) throws ImportException, SQLException, IOException {
        processRequest(request, response, user, db);
        int rpMode;
        QueryResult rslt;
        StringBuilder out = new StringBuilder();
        isAccessAllowed(request, user, db, "240", true);
        getScriptName(request);
        rpMode = getRequestInt(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
                break;
            case 5:
            case 4:
                //three modes supported :
                //0-mapped class to class transfers
                //1-move all students in selected classes to another
                //2-move selected students to selected class
                try {
                    checkFormSubmission(request, db, user);
                    // Each form carries MoveOption as a hidden input: 2 from the first form, 1
                    // from the second and 0 from the mapping table.
                    int myMoveOption = getPositiveInt(request, "MoveOption");
                    switch (myMoveOption) {
                        case 0:
                            // Starts as 0 and gains a From,To pair for each mapping that changed
                            // rows, for example 0,12,15 after class 12 moved into class 15. If it
                            // is still exactly 0, nothing moved.
                            String myUpdatedClasses = "0";
                            Map paramsClass = new HashMap();
                            paramsClass.put("NotGraduated", "1");
                            // Rebuilds the same not-graduated list the form used for its rows, so
                            // each MoveFrom_ and MoveTo_ field is looked up by the class IDs
                            // returned here.
                            rslt = db.executeQuery("SELECT " + TestQueryBuilder.buildClassQuery(paramsClass) + " order by `Type` asc, `Name` desc");

                            while (rslt.next()) {
                                // A mapping applies only when its checkbox was ticked and a
                                // non-blank destination was posted; the select's empty first
                                // option posts a blank value, which fails this test.
                                if (isNotBlank(getRequestText(request, "MoveFrom_" + rslt.getString("ID"))) && isNotBlank(getRequestText(request, "MoveTo_" + rslt.getString("ID")))) {
                                    String myMoveFrom = rslt.getString("ID");
                                    int myMoveTo = getEscapedPositiveInt(request, "MoveTo_" + rslt.getString("ID"));
                                    // Skips a row whose destination resolves to 0 or whose source
                                    // ID is blank, leaving the other mappings to run.
                                    if (isBlank(myMoveFrom) || myMoveTo == 0) {
                                        continue;

                                    }
                                    // Rows run in Type ascending, Name descending order, matching
                                    // the top-to-bottom note on the form. Students placed in a
                                    // class by an earlier row move again if that class is the
                                    // source of a later row. Only a non-zero count of changed
                                    // students records the pair.
                                    if (db.executeUpdate("update `students` set `ClassID`=" + myMoveTo + " where `ClassID` =" + myMoveFrom + "") != 0) {
                                        myUpdatedClasses += "," + myMoveFrom + "," + myMoveTo;
                                    }


                                }


                            }
                            // Any recorded pair means at least one move happened. The message does
                            // not say which classes changed.
                            if (!myUpdatedClasses.equalsIgnoreCase("0")) {

                                user.setPendingMessage("Mapped " + user.getClassLabel()+" transfers completed successfully");
                            } else {
                                user.setPendingMessage(" No changes was made. Please review your entries");
                            }



                            break;
                        case 1:
                            //----------------------------validate values
                            String myClassIDs = getRequestHtml(request, "SourceClasses");
                            // DestClass is read as a number, and 0 is treated below as not
                            // provided.
                            int myClassID = getPositiveInt(request, "DestClass");
                            //validate class ID
                            if (isBlank(myClassIDs)) {
                                throw new Exception("Source " + user.getClassLabel()+"(s) not provided");
                            }


                            if (myClassID == 0) {
                                throw new Exception("Destination " + user.getClassLabel()+" not provided");
                            }

                            /*check the destination class db provided   */

                            rslt = db.executeQuery("select * from `classes` where `ID`=" + myClassID);
                            rslt.next();
                            // The destination must be empty: if its TotalInClass column is above
                            // 0, the whole transfer is refused before any update runs.
                            if (rslt.getInt("TotalInClass") > 0) {
                                throw new Exception("Destination " + user.getClassLabel()+" already has some " + user.getAttribute("StudentLabel") + " records and so will not accept mass " + user.getAttribute("StudentLabel") + " transfer to it");
                            }


                            //----------------------------end validate values chkClass

                            String[] sourceClassIDs = myClassIDs.split(",");
                            // For three IDs, the placeholder list is ?,?,? so the IN clause gets
                            // exactly as many parameters as the split produced. An update count of
                            // zero means the source classes held no students and becomes a notice.
                            if (db.executeUpdate("update `students` set `ClassID`=" + myClassID + " where `ClassID` in ("
                                    + String.join(",", Collections.nCopies(sourceClassIDs.length, "?")) + ")", (Object[]) sourceClassIDs) == 0) {
                                throw new Exception("There are no " + user.getAttribute("StudentLabel") + " records  in the selected " + user.getClassLabel()+"(s)");
                            }

                            // The message repeats the source list as it was posted, followed by
                            // the destination ID.
                            user.setPendingMessage(" " + user.getAttribute("StudentLabel") + "(s) in  " + user.getClassLabel()+"(s): " + myClassIDs + "  Successfully Transfered To " + user.getClassLabel()+": " + myClassID);

                            break;
                        case 2:
                            //move students out of selected
                            //----------------------------validate values
                            String myStudentIDs = getRequestHtml(request, "StudentIDs");
                            int myDestinationClassID = getPositiveInt(request, "DestClass");
                            //validate IDs
                            if (isBlank(myStudentIDs)) {
                                throw new Exception(user.getAttribute("StudentLabel") + " not provided");
                            }


                            if (myDestinationClassID == 0) {
                                throw new Exception("Destination Class not provided");
                            }
                            // StudentIDs is split on commas like the class list. The same IN
                            // clause, with one placeholder per ID, is used by both the lookup and
                            // the update below.
                            String[] studentIDs = myStudentIDs.split(",");
                            String inStudentIDs = " in (" + String.join(",", Collections.nCopies(studentIDs.length, "?")) + ")";
                            // The distinct current ClassIDs of the chosen students are read before
                            // the update changes them.
                            rslt = db.executeQuery("select distinct `ClassID` from `students` where `ID`" + inStudentIDs, (Object[]) studentIDs);
                            String mySourceClassIDs = "";
                            while (rslt.next()) {
                                mySourceClassIDs += "," + rslt.getString("ClassID");
                            }
                            // Each ID was prefixed with a comma, as in ,4,9; trimChar strips the
                            // edge comma, giving 4,9.
                            mySourceClassIDs = trimChar(mySourceClassIDs, ',');

                            //----------------------------end validate values chkClass
                            db.executeUpdate("update `students` set `ClassID`=" + myDestinationClassID + " where `ID`" + inStudentIDs, (Object[]) studentIDs);
                            user.setPendingMessage(" " + user.getAttribute("StudentLabel") + "(s) with ID: '" + myStudentIDs + "'  Successfully Transfered To " + user.getClassLabel()+": " + myDestinationClassID);

                            break;
                        // Any other MoveOption runs no update and queues no message.
                        default:
                            break;
                    }
                    //end move option switch

                } catch (SQLException ex) {
                    // SQL failures are logged; validation exceptions from the three branches
                    // become a notice with their message.
                    logSqlError(ex, user, getServletName());
                } catch (Exception ex) {
                    user.setPendingNotice(ex.getMessage());
                }
                appendReply(out, user, null);
                break;

            default:
                //--------------------------------start of default=====================
                appendIfNotNull(out, "<h3>1: Transfer Selected " + user.getAttribute("StudentLabel") + "(s)</h3>"
                        + "<form method=\"post\"  rpMode=\"4\" action=\"Class_Move.jsp\"   >\n"
                        + "<input type=\"hidden\" name=\"MoveOption\" value=\"2\" />\n");

                writeMultiSelectPicker(out, user, "studentpicker", "StudentIDs", null, "Select " + user.getAttribute("StudentLabel") + "(s)", true);
                writeRequiredPopupPicker(out, user, "classpicker", "DestClass", translate(user, "Transfer To " + user.getClassLabel()));

                appendIfNotNull(out, "                <div   >\n"
                        + "                <input type=\"submit\" class=\"btn btn-primary\"  value=\"Transfer\"     />\n"
                        + "                <input type=\"reset\" class=\"btn btn-default\" value=\"Cancel\" />\n"
                        + "                </div>\n"
                        + "            </form>\n"
                        + "<h3>2: Transfer All " + user.getAttribute("StudentLabel") + "(s) in Specific " + user.getClassLabel() + "(s)</h3>"
                        + " <form method=\"post\"  rpMode=\"4\"     action=\"Class_Move.jsp\"   >\n"
                        + "<input type=\"hidden\" name=\"MoveOption\" value=\"1\" />\n"
                        + "                     \n");
                writeMultiSelectPicker(out, user, "classpicker", "SourceClasses", null, "Transfer All " + user.getAttribute("StudentLabel") + "(s) in " + user.getClassLabel() + "(s)", true);
                writeRequiredPopupPicker(out, user, "classpicker", "DestClass", translate(user, "To " + user.getClassLabel()));

                appendIfNotNull(out, "                <div   >\n"
                        + "                <input type=\"submit\" class=\"btn btn-primary\"  value=\"Transfer\"     />\n"
                        + "                <input type=\"reset\" class=\"btn btn-default\" value=\"Cancel\" />\n"
                        + "                </div>\n"
                        + "            </form>\n"
                        + "<h3>3: Mapped " + user.getClassLabel() + " to " + user.getClassLabel() + " Transfers</h3>"
                        + "                  <form method=\"post\"  rpMode=\"4\"     action=\"Class_Move.jsp\"   >\n"
                        + "<input type=\"hidden\" name=\"MoveOption\" value=\"0\" />\n"
                        + "<p class='notice center'>Note that the move will be done from top to bottom as displayed below</p>"
                        + "<table  class=\"table table-condensed table-striped\">"
                        + "<thead><tr><th>Move</th><th>From</th><th> To</th></tr></thead>"
                        + "<tbbody>");

                // options for every class, used as destinations
                String myClassIDs = "";
                // Starts as an empty map, without the NotGraduated entry added below, for the list
                // of destination options.
                Map paramsClass = new HashMap();

                rslt = db.executeQuery("SELECT " + TestQueryBuilder.buildClassQuery(paramsClass) + " order by `Type` asc, `Name` desc");
                while (rslt.next()) {
                    myClassIDs += "<option value=\"" + rslt.getString("ID") + "\">" + rslt.getString("Name") + " : " + rslt.getString("TypeName") + "</option>";
                }
                // source rows only for classes not yet graduated
                paramsClass.put("NotGraduated", "1");
                rslt = db.executeQuery("SELECT " + TestQueryBuilder.buildClassQuery(paramsClass) + " order by `Type` asc, `Name` desc");
                while (rslt.next()) {

                    // Each row names its checkbox and select after the class ID, for example
                    // MoveFrom_12 and MoveTo_12, which the handler reads back. The bracketed count
                    // comes from TotalInClass.
                    appendIfNotNull(out, "<tr><td><input type=\"checkbox\" name=\"MoveFrom_" + rslt.getString("ID") + "\"  /> </td>"
                            + "<td>" + rslt.getString("Name") + " : " + rslt.getString("TypeName") + " [" + rslt.getString("TotalInClass") + " " + user.getAttribute("StudentLabel") + "s" + "]" + "</td>"
                            + "<td><select name=\"MoveTo_" + rslt.getString("ID") + "\" > <option value=\"\">"
                            + myClassIDs
                            + "</option></select></td>"
                            + "</tr>");

                }

                appendIfNotNull(out, "</tbbody></table>"
                        + "                <div   >\n"
                        + "                <input type=\"submit\" class=\"btn btn-primary\"  value=\"Transfer\"     />\n"
                        + "                <input type=\"reset\" class=\"btn btn-default\" value=\"Cancel\" />\n"
                        + "                </div>\n"
                        + "            </form>\n");



                //------------------------------end of default
                break;
        }

        // The heading joins the class label, the StudentLabel attribute and the word Transfer.
        renderPageScripts(request, response, db, user, user.getClassLabel() + " " + user.getAttribute("StudentLabel") + " Transfer", out, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Class_Move";
    }
}
