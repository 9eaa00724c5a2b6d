package etest;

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

/**
 * E-Assessment Edit Servlet is used for changing the details of an unpublished
 * E-Assessment. Users other than the main administrator may only edit their
 * own E-Assessments, and without the rights "113,114" only for a single class
 * they are form master of. The assessment is saved with the user's current
 * Term and Session. Input from this servlet is sent back to this servlet also.
 */
@WebServlet(name = "ETest_Edit", urlPatterns = {"/ETest_Edit", "/ETest_Edit.jsp"})
public class ETest_Edit extends BaseServlet {

    /**
     * <p>
     * Returns short description of servlet.</p>
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page ETest_Edit";
    }

    // Runs the assessment lookup built from the filter map q. The caller relies on the filters it
    // puts in q to limit the match to an unpublished assessment it may edit.
    protected QueryResult findTest(DbConnection db, Map q) {
        return db.executeQuery("SELECT " + TestQueryBuilder.buildTestQuery(q));
    }

    @Override
    public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserProfile user) throws ImportException, SQLException, IOException {
        processRequest(request, response, user, db);
        // This page-level check names rights 113, 114 and 115. The narrower 113,114 test in the
        // save branch still limits users without those two rights to a class they are form master
        // of.
        isRequestAllowed(request, user, db, "113,114,115", true);
        String scriptName = getScriptName(request);
        StringBuilder materialMain = new StringBuilder();
        // Modes 1 and 2 add no content, 4 and 5 save the posted form, and any other value shows
        // the edit form.
        int rpMode = getRequestInt(request, "rpMode");

        int id = getPositiveInt(request, "ID");
        // A missing or non-positive ID ends the request without writing any page.
        if (id == 0) {
            return;
        }

        QueryResult sqr;
        Map q = new HashMap();
        q.put("TID", id + "");
        // User 1 is the main administrator and may edit any assessment. Everyone else only matches
        // rows carrying their own UserID.
        if (user.getUserId() != 1) {
            q.put("UserID", user.getUserId() + "");
        }
        // Only unpublished assessments match. A published, foreign or unknown ID yields no row,
        // and then no page is rendered at all.
        q.put("Published", "0");
        sqr = findTest(db, q);
        if (sqr.next()) {
            int type = sqr.getInt("Type");
            String description = sqr.getString("Description");
            String instructions = sqr.getString("Instructions");
            int subjectID = sqr.getInt("SubjectID");
            String subject = sqr.getString("Subject");
            int classGroupID = sqr.getInt("ClassGroupID");
            int classID = sqr.getInt("ClassID");
            String className = sqr.getString("ClassName");

            int questionType = sqr.getInt("QuestionType");
            int qDepend = sqr.getInt("QDependency");
            int rQuestions = sqr.getInt("RandomizeQ");
            int rAnswers = sqr.getInt("RandomizeA");
            int timeAllowed = sqr.getInt("TimeAllowed");
            int questionsAllowed = sqr.getInt("TotalQuestionsTakable");

            // Stored times are shown in the user's time zone at minute precision, ready for the
            // date-time range fields.
            String stime = convertDateTimeMinutes(user.timeZone, sqr.getString("StartTime"));
            String etime = convertDateTimeMinutes(user.timeZone, sqr.getString("EndTime"));

            instructions = sqr.getString("Instructions");
            switch (rpMode) {
                case 1:
                case 2:
                    break;

                case 4:
                case 5: {
                    try {
                        // The submission check runs before any field is read. If it throws, the
                        // message becomes a notice and nothing is saved.
                        checkFormSubmission(request, db, user);
                        int eType = getPositiveInt(request, "Type");
                        String name = getRequestHtml(request, "Description");
                        String newInstructions = getRequestDate(request, "Instructions");

                        int subjID = getPositiveInt(request, "SubjectID");
                        int classgID = getPositiveInt(request, "ClassGroupID");
                        int cID = getPositiveInt(request, "ClassID");
                        int iQuestionType = getPositiveInt(request, "QuestionType");
                        int iQDependency = getPositiveInt(request, "QDependency");
                        int iRandQuestions = getPositiveInt(request, "RandomizeQ");
                        int iRandAnswers = getPositiveInt(request, "RandomizeA");
                        int iTimeAllowed = getPositiveInt(request, "TimeAllowed");
                        int totalQuestionsAllowed = getPositiveInt(request, "TotalQuestionsTakable");
                        String fromDate = getRequestDateTime(request, user, "startDate");
                        String toDate = getRequestDateTime(request, user, "stopDate");
                        // Every type except 2 (Assignment in the form) needs a non-zero time
                        // limit. The check runs before type 2 has its time zeroed below.
                        if (eType != 2 && iTimeAllowed == 0) {
                            throw new Exception("Time allowed in minutes not given");
                        }
                        // An assignment has no time limit, always uses question type 1 (Theory)
                        // and never shuffles questions. This matches the blocks the form hides for
                        // type 2.
                        if (eType == 2) {
                            iTimeAllowed = 0;
                            iQuestionType = 1;
                            iRandQuestions = 0;
                        }
                        // When questions use dependencies, question shuffling is forced off, as
                        // the form hides that checkbox for this choice.
                        if (iQDependency == 1) {
                            iRandQuestions = 0;
                        }
                        // Theory questions (1) get no answer shuffling. Because type 2 already
                        // forced type 1, an assignment posted as Type=2, QuestionType=0,
                        // RandomizeA=1, TimeAllowed=30 is saved with QuestionType 1, RandomizeA 0
                        // and TimeAllowed 0.
                        if (iQuestionType == 1) {
                            iRandAnswers = 0;
                        }
                        // Exactly one of class group and single class must be chosen. Both set and
                        // both zero are rejected.
                        if (classgID > 0 && cID > 0) {
                            throw new Exception("You have to select either a " + user.getClassLabel() + "-Group or a single " + user.getClassLabel() + ", not both");
                        }
                        if (classgID == 0 && cID == 0) {
                            throw new Exception("You have to select either a " + user.getClassLabel() + "-Group or a single " + user.getClassLabel() + "");
                        }
                        // The database computes the whole-minute difference, so the stop time must
                        // be at least one full minute after the start. A start of 10:00 and a stop
                        // of 10:00:30 give 0 and are rejected.
                        String timediff = "select TIMESTAMPDIFF(MINUTE,'" + fromDate + "','" + toDate + "') as `Diff`";

                        QueryResult diffResult = db.executeQuery(timediff);
                        diffResult.next();
                        // The result set is closed on both the reject path and the continue path.
                        if (diffResult.getInt("Diff") <= 0) {
                            closeResultSet(diffResult);
                            throw new Exception("E-Assessment stop time is before/same-with its start time");
                        }
                        closeResultSet(diffResult);
                        if (!user.isAllowed("113,114")) {
                            // without these rights only a single class of which the user is form master may be used
                            if (classgID > 0) {
                                throw new Exception("Please select a " + user.getClassLabel() + " that is assigned to you");
                            }
                            // cID is positive here, because a group was rejected just above and
                            // one of the two must be set.
                            QueryResult classResult = db.executeQuery("select * from `classes` where  `ID`=" + (cID));
                            classResult.next();
                            if (classResult.getInt("FormMasterID") != user.getUserId()) {
                                classResult.close();
                                throw new Exception("The specified " + user.getClassLabel() + " is not assigned to you");
                            }
                            classResult.close();
                        }
                        // The row was already matched on ID, owner and unpublished state, so the
                        // update filters by ID only. Term and Session come from the user's current
                        // selection, not from the form.
                        db.executeUpdate("update `etest`  set `Type`='" + eType + "' "
                                + ",`Description`='" + name + "' "
                                + ",`Instructions`='" + newInstructions + "' "
                                + ",`SubjectID`='" + subjID + "' "
                                + ",`ClassGroupID`='" + classgID + "' "
                                + ",`ClassID`='" + cID + "' "
                                + ",`Term`='" + user.getCurrentTerm() + "' "
                                + ",`Session`='" + user.getCurrentSessionId() + "' "
                                + ",`QDependency`='" + iQDependency + "' "
                                + ",`QuestionType`='" + iQuestionType + "' "
                                + ",`TotalQuestionsTakable`='" + totalQuestionsAllowed + "' "
                                + ",`RandomizeQ`='" + iRandQuestions + "' "
                                + ",`RandomizeA`='" + iRandAnswers + "' "
                                + ",`TimeAllowed`='" + iTimeAllowed + "' "
                                + ",`StartTime`='" + fromDate + "' "
                                + ",`EndTime`='" + toDate + "' "
                                + " where `ID`=" + id + "");
                        // The dependency link appears only when dependencies are on. The import
                        // link carries the question type as normalized above.
                        user.setPendingMessage("E-Assessment with ID:" + id + " Updated <br/><a  href='ETest_AddQuestion.jsp?TID=" + id
                                + "' title='Add Questions  for E-Assessment : " + id + "'>Click here to add questions </a>"
                                + " <br/><a  href='ETest_AddQuestionImport.jsp?QuestionType=" + iQuestionType + "&TID=" + id
                                + "' title='Import Bulk Questions  for E-Assessment : " + id + "'>Click here to import bulk questions </a>"
                                + (iQDependency == 1 ? " <br/><a href='ETest_AddDependency.jsp?TID=" + id
                                + "' title='Add Question Dependencies  for E-Assessment : " + id + "'>Click here to add question dependencies </a>" : "")
                                + "<br/><br/><a href=\"ETest_Details.jsp?Pub=1&ID=" + sqr.getString("ID") + "\" title=\""
                                + translate(user, "Publish E-Assessment") + " with ID:" + sqr.getString("ID") + "\">Click hear to PUBLISH this e-assessment</a>");

                    } catch (SQLException sqle) {
                        // SQL errors are logged rather than shown as a notice. Any other
                        // exception's message is shown to the user as the notice.
                        logSqlError(sqle, user, getServletName());
                    } catch (Exception e) {
                        user.setPendingNotice(e.getMessage());
                    }
                    // The reply is appended after both success and failure, so the pending message
                    // or notice is always rendered.
                    appendReply(materialMain, user, null);
                }
                break;
                default: {
                    // The form posts back to this servlet with rpMode 5 and the ID as a hidden
                    // field, so the save finds the same row.
                    writeRegisterFormStart(materialMain, user, scriptName, new String[]{"rpMode", "5", "action", getServletName() + ".jsp"});
                    appendIfNotNull(materialMain, "<input type=\"hidden\" name=\"ID\" value=\"" + id + "\" />");
                    writeRequiredLimitedTextField(materialMain, user, "Description", description, translate(user, "Name"), 100);
                    // The client script mirrors the server rule for type 2 by hiding the shuffle
                    // and time blocks. The server normalizes these values regardless of what the
                    // browser sends.
                    writeFieldGroup(materialMain, user, translate(user, "Assessment Type"),
                            "<select class=\"form-control\" name=\"Type\"  onchange=\"if(this.value==2){$('#"
                            + scriptName + "RandomizeQ').hide();$('#"
                            + scriptName + "RandomizeA').hide();$('#"
                            + scriptName + "tallowed').hide(); $$('"
                            + scriptName + "QuestionType').value=1; }else {$('#"
                            + scriptName + "RandomizeQ').show();$('#"
                            + scriptName + "RandomizeA').show();$('#"
                            + scriptName + "tallowed').show();} \""
                            + " >"
                            + "<option value=\"1\" " + (type == 1 ? "selected" : "") + ">" + user.getClassLabel() + " Work</option>"
                            + "<option value=\"2\" " + (type == 2 ? "selected" : "") + ">Assignment</option>"
                            + "<option value=\"3\" " + (type == 3 ? "selected" : "") + ">Test</option>"
                            + "<option value=\"4\" " + (type == 4 ? "selected" : "") + ">Exam</option>"
                            + "</select>  ");
                    // Choosing Theory hides answer shuffling, matching the server rule that zeroes
                    // RandomizeA for question type 1.
                    writeFieldGroup(materialMain, user, translate(user, "Questions Type"),
                            "<select class=\"form-control\" name=\"QuestionType\"  id=\"" + scriptName + "QuestionType\""
                            + " onchange=\"if(this.value==1) $('#" + scriptName + "RandomizeA').hide(); else $('#" + scriptName + "RandomizeA').show()\""
                            + " >"
                            + "<option value=\"0\" " + (questionType == 0 ? "selected" : "") + " >Objective</option>"
                            + "<option value=\"1\" " + (questionType == 1 ? "selected" : "") + ">Theory</option>"
                            + "</select>  ");
                    // Turning dependencies on hides question shuffling, matching the server rule
                    // that zeroes RandomizeQ.
                    writeFieldGroup(materialMain, user, translate(user, "Questions uses dependencies or are dependent"),
                            "<select class=\"form-control\" name=\"QDependency\"  id=\"" + scriptName + "QDependency\""
                            + " onchange=\"if(this.value==1) $('#" + scriptName + "RandomizeQ').hide(); else $('#" + scriptName + "RandomizeQ').show()\""
                            + " >"
                            + "<option value=\"0\" " + (qDepend == 0 ? "selected" : "") + ">NO</option>"
                            + "<option value=\"1\" " + (qDepend == 1 ? "selected" : "") + ">YES</option>"
                            + "</select>  ");
                    writeNumberInput(materialMain, user, "TotalQuestionsTakable", questionsAllowed + "", translate(user, "Total-Maximum number of Questions Takable"), true);
                    appendIfNotNull(materialMain, "<div id=\"" + scriptName + "RandomizeQ\">");
                    writeCheckbox(materialMain, user, "RandomizeQ", "1", "0", rQuestions == 1, "Randomize the questions for the " + user.getAttribute("StudentLabel") + "(check to enable)", null, new String[]{});

                    appendIfNotNull(materialMain, "</div>\n<div id=\"" + scriptName + "RandomizeA\">");
                    writeCheckbox(materialMain, user, "RandomizeA", "1", "0", rAnswers == 1, "Randomize the answer options for the questions"
                            + "(check to enable)", null, new String[]{});
                    // Only the time block starts hidden when the stored type is 2.
                    appendIfNotNull(materialMain, "  </div>\n<div id=\"" + scriptName + "tallowed\" style=\"" + (type == 2 ? "display:none;" : "") + "\">");
                    writeNumberInput(materialMain, user, "TimeAllowed", timeAllowed + "", translate(user, "Time Allowed In Minutes"), false);
                    appendIfNotNull(materialMain, "</div>\n");

                    writeDateTimeRangeValues(materialMain, user, stime, etime);
                    // The group select is offered only to users with rights 113,114. The save
                    // branch rejects a group from anyone else.
                    if (user.isAllowed("113,114")) {
                        appendIfNotNull(materialMain, "<h3 class=\"right\">Select either a " + user.getClassLabel() + "-group or a particular " + user.getClassLabel() + "</h3>");
                        appendClassGroupSelect(materialMain, user, db, classGroupID, false, scriptName, "ClassGroupID", null);
                    }
                    // A classID of 0 is shown as an empty picker value rather than "0".
                    writePopupPickerCore(materialMain, user, "classpicker", "ClassID", ((classID > 0) ? classID : "") + "", user.getClassLabel(), true, false, className, new String[]{});
                    writePopupPickerWithDescription(materialMain, user, "subjectpicker", "SubjectID", subjectID + "", translate(user, user.getSubjectLabel()), subject, new String[]{});
                    writeTextArea(materialMain, user, "Instructions", instructions, translate(user, "Instructions"), "htmleditable", false, new String[]{"rows", "5"});
                    writeDefaultFormButtons(materialMain, user, scriptName);

                }
                break;
            }
            // sqr is closed only after the switch, because the save branch still reads the
            // assessment ID from it.
            sqr.close();
            renderPageScripts(request, response, db, user, translate(user, "Edit Specified E-Assessment"), materialMain, rpMode);
        }
    }

}
