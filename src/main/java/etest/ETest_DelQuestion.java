/*
 * Shows one question of an e-assessment together with the assessment's totals, and deletes the
 * question when its confirmation form is posted back. dispatchRpMode loads the assessment through
 * TestQueryBuilder and the etestq row that matches both ID and TID, returning without output if
 * either is missing. Without Del it renders the assessment table, the question text and either the
 * suggested answer or five options with the correct one preselected, inside a form that posts TID,
 * ID and Del=1. With Del it deletes the question, then lowers the assessment's TotalQuestions by
 * one and TotalScoreObtainable by the question's marks.
 */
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

@WebServlet(name = "ETest_DelQuestion", urlPatterns = {""
    + "/ETest_DelQuestion", "/ETest_DelQuestion.jsp"})
public class ETest_DelQuestion extends BaseServlet {

    @Override
    public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, 
            DbConnection connection, UserProfile profile) throws ImportException, SQLException, IOException {

        // this section executes for every unique request to this servlet and secures the servlet
        processRequest(request, response, profile, connection);
        isRequestAllowed(request, profile, connection, "113,114,115", true);
        // used to prefix element ids so the calling script can refresh the totals
        String scriptName = getScriptName(request);

        StringBuilder out = new StringBuilder();
        // rpMode is only forwarded to renderPageScripts at the end.
        int rpMode=getRequestInt(request, "rpMode");

        int TID = getPositiveInt(request, "TID");
        int ID = getPositiveInt(request, "ID");
       
        // A 0 for TID or ID ends the request before any query, and nothing is rendered.
        if (TID == 0) {
            return;
        }
        if (ID == 0) {
            return;
        }
        // details saved here
        int type = 0;
        String typeDescription = "";
        String description = "";
        String subjectName = "";
        String classGroup = "";
        String className = "";
        int tQuestionType = 0;
        int tRandomizeQ = 0;
        int tRandomizeA = 0;
        int tQDependency = 0;
        int timeAllowed = 0;
        String startTime = "";
        String endTime = "";
        String termDescription = "";
        String sessionDescription = "";
        Map<String, String> conds = new HashMap<String, String>();

        conds.put("TID", TID + "");
        // User 1 is not filtered by UserID; for any other user, the user's own id is added to the
        // conditions.
        if (profile.getUserId() != 1) {
            conds.put("UserID", profile.getUserId() + "");
        }
        // Published is fixed at 0; when no row matches these conditions, the request ends at the
        // next check.
        conds.put("Published", "0");
        QueryResult rsTc = connection.executeQuery("SELECT "
                    + TestQueryBuilder.buildTestQuery(conds));
        if (!rsTc.next()) {
            return;
        }

        type = rsTc.getInt("Type");
        typeDescription = rsTc.getString("TypeDescription");
        description = rsTc.getString("Description");
        subjectName = rsTc.getString("Subject");
        classGroup = rsTc.getString("GroupName");
        className = rsTc.getString("ClassName");
        tQuestionType = rsTc.getInt("QuestionType");
        tQDependency = rsTc.getInt("QDependency");
        tRandomizeQ = rsTc.getInt("RandomizeQ");
        tRandomizeA = rsTc.getInt("RandomizeA");
        timeAllowed = rsTc.getInt("TimeAllowed");
        // Times are converted to the user's time zone for display.
        startTime = convertDateAmPm(profile.timeZone, rsTc.getString("StartTime"));
        endTime = convertDateAmPm(profile.timeZone, rsTc.getString("EndTime"));
        termDescription = rsTc.getString("TermName");
        sessionDescription = rsTc.getString("SessionName");
        // The totals are read here so the form can show them in cells whose ids start with
        // scriptName.
        int totalQuestions = rsTc.getInt("TotalQuestions");
        int totalScore = rsTc.getInt("TotalScoreObtainable");

        String question = "";
        String answer = "";
        // marks is kept from the question row because the delete branch subtracts it from the
        // assessment's score total.
        int marks = 0;
        String oa = "";
        String ob = "";
        String oc = "";
        String od = "";
        String oe = "";
        int rightOption = 0;
        // Matching on both ID and TID means a question from another assessment returns no row, and
        // the request ends below.
        rsTc = connection.executeQuery("SELECT * FROM `etestq` where  `ID`=" + ID + " and `TID`=" + TID);

        if (!rsTc.next()) {
            return;
        }

        question = rsTc.getString("Question");
        answer = rsTc.getString("Answer");
        marks = rsTc.getInt("Marks");
        oa = rsTc.getString("A");
        ob = rsTc.getString("B");
        oc = rsTc.getString("C");
        od = rsTc.getString("D");
        oe = rsTc.getString("E");
        // R holds the correct option as a number. The select below maps 1 to 5 onto A to E; any
        // other value leaves the Select entry shown.
        rightOption = rsTc.getInt("R");

        // The hidden Del=1 field in the form below is what takes a posted confirmation into this
        // branch.
        boolean isDelPosted = toBoolean(getRequestValue(request, "Del"));
        if (isDelPosted) {// process post, show post result or information
            try {
                // checkFormSubmission runs first inside the try, so if it throws, neither
                // statement below runs and its message becomes the pending notice.
                checkFormSubmission(request, connection, profile);
                // The delete matches on ID alone; the lookup above has already tied this ID to
                // TID.
                connection.executeUpdate("delete from `etestq`  where `ID`=" + ID);
                // The totals are lowered using the marks read before the delete. For example, a
                // 5-mark question in an assessment with 20 questions and 60 marks leaves 19 and
                // 55.
                connection.executeUpdate("update `etest` set `TotalQuestions`=`TotalQuestions`-1,`TotalScoreObtainable`=`TotalScoreObtainable`-" + marks + " where ID=" + TID);
                profile.setPendingMessage("Specified Question  Deleted in E-Assessment with ID:" + TID + " ");

            } catch (Exception ex) {
                // Any exception from the check, the delete or the update ends up here, and only
                // its message is kept.
                profile.setPendingNotice(ex.getMessage());
            }
        } else {

            // process to get information to display on form before any request post
            
            appendIfNotNull(out, "<table class=\"table table-condensed table-striped\">"
                    + "<tr><td>E-Assessment ID:</td><td>" + TID + "</td></tr>"
                    + "<tr><td>Name:</td><td>" + description + "</td></tr>"
                    + "<tr><td>Type:</td><td>" + typeDescription + "</td></tr>"
                    + "<tr><td>" + profile.getClassLabel() + " Group:</td><td>" + classGroup + "</td></tr>"
                    + "<tr><td>" + profile.getClassLabel() + ":</td><td>" + className + "</td></tr>"
                    + "<tr><td>Subject:</td><td>" + subjectName + "</td></tr>"
                    + "<tr><td>Questions Type:</td><td>" + (tQuestionType == 0 ? "OBJECTIVE" : "THEORY") + "</td></tr>"
                    + "<tr><td>Questions Uses Dependency:</td><td>" + (tQDependency == 0 ? "NO" : "YES") + "</td></tr>"
                    + "<tr><td>Questions Randomized:</td><td>" + (tRandomizeQ == 0 ? "NO" : "YES") + "</td></tr>"
                    + (tQuestionType == 1 ? "" : "<tr><td>Answer Options Randomized:</td><td>" + (tRandomizeA == 0 ? "NO" : "YES") + "</td></tr>")
                    + (type == 2 ? "" : "<tr><td>Total Time Allowed In Munites:</td><td>" + timeAllowed + "</td></tr>")
                    + "<tr><td>Assessment Start Time:</td><td>" + startTime + "</td></tr>"
                    + "<tr><td>Assessment Stop Time:</td><td>" + endTime + "</td></tr>"
                    + "<tr><td>Term:</td><td>" + termDescription + "</td></tr>"
                    + "<tr><td>Session:</td><td>" + sessionDescription + "</td></tr>"
                     + "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>"
                    + "<tr><td>Total Questions:</td><td id=\""+scriptName+"TotalQuestions\">" + totalQuestions + "</td></tr>"
                    + "<tr><td>Total Score Obtainable:</td><td id=\""+scriptName+"TotalScoreObtainable\">" + totalScore + "</td></tr>" 
                     + "</table>" + "<hr/>"
                    + " <form  " 
                    + "  method=\"post\"     targetcontainer=\"1\" action=\"ETest_DelQuestion.jsp\" >\n"
                    + "<input type=\"hidden\" name=\"TID\" value=\"" + TID + "\" />"
                    + "<input type=\"hidden\" name=\"ID\" value=\"" + ID + "\" />"
                    + "<input type=\"hidden\" name=\"Del\" value=\"1\" />");      
         
            // A tQuestionType of 1 shows the suggested answer in place of the five options and the
            // correct-option select; the score field is shown in both cases. The select is
            // disabled, so the correct option is displayed but not submitted.
            appendIfNotNull(out,"<div>"+"Question: "+question+"</div>\n"
               + (tQuestionType == 1 ? "<label>Suggested Answer: " + answer + "</label>\n"
                   : "<div>"+"Answer Option A: "+oa+"</div>\n"
                    +"<div>"+"Answer Option B: "+ob+"</div>\n"
                    +"<div>"+ "Answer Option C: "+ oc+"</div>\n"
                    +"<div>"+ "Answer Option D: "+od+"</div>\n"
                    +"<div>"+ "Answer Option E: "+oe+"</div>\n"  
                + "<label>The Correct Answer Option: <select disabled "+">\n"
                    +"<option value=\"\" >Select</option>"
                    +"<option value=\"1\" "+(rightOption== 1?"selected":"")+" >A</option>"
                 +"<option value=\"2\" "+(rightOption== 2?"selected":"")+">B</option>"
                 +"<option value=\"3\" "+(rightOption== 3?"selected":"")+">C</option>"
                 +"<option value=\"4\" "+(rightOption== 4?"selected":"")+">D</option>"
                 +"<option value=\"5\" "+(rightOption== 5?"selected":"")+">E</option>"
                 + " </select>\n"
                 + "          </label>\n" )
                
                    + "<label>Score Obtainable: " + "<input   value=\"" + marks + "\" disabled  /></label>\n"                   
                    + "                <div class=\"box-footer mainformcontrols\">\n"
                    + "                <input type=\"submit\" class=\"btn btn-primary\"  value=\""+"Delete Question"+"\"    />\n"
                    + "                </div>\n"
                    + "            </form>\n" 
            );
        }        
        // Both branches reach this call. After a delete the buffer is empty, so the result reaches
        // the user only through the pending message or notice set on the profile.
        renderPageScripts(request, response, connection, profile,translate(profile,"Delete Specified Questions In Specified E-Assessment"), out,rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page ETest_DelQuestion";
    }
}
