/*
 * Serves a page that adds one question to an unpublished e-assessment and keeps the test's
 * question count and total score in step with it. It runs the shared request processing and the
 * permission check, then loads the test row filtered by TID, owner and unpublished flag. It
 * returns before rendering when TID is 0 or no row matches. Question type 1 takes a free-text
 * question with a suggested answer; type 0 takes up to five answer options, A to E, plus the
 * number of the correct one. Mode 4 or 5 validates the input and inserts into etestq, then raises
 * the etest totals and sends back a script that refreshes the totals shown in the form's table.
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

/**
 * One servlet answers both the plain path and the .jsp path for adding a question to one test.
 */
@WebServlet(name = "ETest_AddQuestion", urlPatterns = {"/ETest_AddQuestion", "/ETest_AddQuestion.jsp"})
public class ETest_AddQuestion extends BaseServlet {

    @Override
    public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, DbConnection dbConnection, UserProfile profile) throws ImportException, SQLException, IOException {
        processRequest(request, response, profile, dbConnection);

        isRequestAllowed(request, profile, dbConnection, "113,114,115", true);

        String scriptName = getScriptName(request);
        StringBuilder htmlBuilder = new StringBuilder();
        int mode = getRequestInt(request, "rpMode");
        int tid = getPositiveInt(request, "TID");
        // A TID of 0 returns before any query, so no page is rendered.
        if (tid == 0) {
            return;
        }
        String query;
        int sqlTypeID = 0;
        String sqlType = "";
        String sqlDescription = "";
        String sqlGroupName = "";
        String sqlClassName = "";
        String sqlSubject = "";
        String sqlTermName = "";
        String sqlSessionName = "";
        int sqlQuestionType = 0;
        int sqlAnyQDependency = 0;
        int sqlRandomizeQ = 0;
        int sqlRandomizeA = 0;
        int sqlTimeAllowed = 0;
        String sqlStartTime = "";
        String sqlEndTime = "";
        // The three totals are read from the test row. After a successful insert they are also
        // raised locally, so the reply script can show the new values without reading the row
        // again.
        int sqlTotalTakeable = 0;
        int sqlTotalQuestions = 0;
        int sqlTotalScoreObtainable = 0;

        Map<String, String> filter = new HashMap<>();
        filter.put("TID", tid + "");
        // restrict to the user's own tests, except for user 1
        if (profile.getUserId() != 1) {
            filter.put("UserID", profile.getUserId() + "");
        }
        // Published is fixed to 0, so questions can only be added to tests that are not yet
        // published.
        filter.put("Published", "0");
        QueryResult queryResult = dbConnection.executeQuery("SELECT " + TestQueryBuilder.buildTestQuery(filter));
        // Only the first matching row is read. When nothing matches, the method returns without
        // rendering.
        if (queryResult.next()) {
            sqlTypeID = queryResult.getInt("Type");
            sqlType = queryResult.getString("TypeDescription");
            sqlDescription = queryResult.getString("Description");
            sqlSubject = queryResult.getString("Subject");
            sqlGroupName = queryResult.getString("GroupName");
            sqlClassName = queryResult.getString("ClassName");
            sqlQuestionType = queryResult.getInt("QuestionType");
            sqlAnyQDependency = queryResult.getInt("QDependency");
            sqlRandomizeQ = queryResult.getInt("RandomizeQ");
            sqlRandomizeA = queryResult.getInt("RandomizeA");
            sqlTimeAllowed = queryResult.getInt("TimeAllowed");
            sqlStartTime = convertDateAmPm(profile.timeZone, queryResult.getString("StartTime"));
            sqlEndTime = convertDateAmPm(profile.timeZone, queryResult.getString("EndTime"));
            sqlTermName = queryResult.getString("TermName");
            sqlSessionName = queryResult.getString("SessionName");
            sqlTotalQuestions = queryResult.getInt("TotalQuestions");
            sqlTotalTakeable = queryResult.getInt("TotalQuestionsTakable");
            sqlTotalScoreObtainable = queryResult.getInt("TotalScoreObtainable");

        } else {
            return;
        }

        // rpMode 1 and 2 render an empty body, 4 and 5 save a submission, and any other value
        // shows the entry form.
        switch (mode) {
            case 1:
            case 2:
                break;
            case 4:
            case 5:
                try {
                    // checkFormSubmission runs before any field is read. A non-SQL exception it
                    // throws becomes the pending notice.
                    checkFormSubmission(request, dbConnection, profile);
                    String question = getRequestDate(request, "Question");
                    int marks = getPositiveInt(request, "Marks");
                    // answer stays null unless the test is free text. It is passed to
                    // executeUpdate as the value for the single ? placeholder in the insert.
                    String answer = null;
                    
                    if (sqlQuestionType == 1) {//free text
                        answer = getRequestText(request, "Answer");                        
                    }
                    // The option defaults hold the SQL word NULL as text, and the option count
                    // defaults to 5. For type 0 they are overwritten from the request; for type 1
                    // the options are reset to NULL again below.
                    String sqlOptionA = "NULL" ;
                    String sqlOptionB = "NULL" ;
                    String sqlOptionC = "NULL";  
                    String sqlOptionD = "NULL" ;  
                    String sqlOptionE = "NULL" ; 
                    int sqlOptionR = 0;
                    int sqlOptionCount = 5;
                    
                    // Type 0 reads all five option texts. It also reads R, the correct option (1
                    // for A up to 5 for E, matching the form's select), and the Options count,
                    // chosen from 2 to 5.
                    if (sqlQuestionType == 0) {//multi choice
                        sqlOptionA = getRequestDate(request, "A");
                        sqlOptionB = getRequestDate(request, "B");
                        sqlOptionC = getRequestDate(request, "C");
                        sqlOptionD = getRequestDate(request, "D");
                        sqlOptionE = getRequestDate(request, "E");
                        sqlOptionR = getPositiveInt(request, "R");
                        sqlOptionCount = getPositiveInt(request, "Options");
                    }

                    if (question.trim().isEmpty()) {
                        throw new Exception("Question was not specified");
                    }
                    // Replacing a zero mark means each saved question adds at least one to the
                    // obtainable total.
                    if (marks == 0) {//default to one mark
                        marks = 1;
                    }
                    
                    String optionA;
                    String optionB;
                    String optionC;
                    String optionD;
                    String optionE;

                    // Free text stores the unquoted word NULL in every option column and sets R to
                    // 0, so those columns receive SQL NULL rather than text.
                    if (sqlQuestionType == 1) {//free text
                        optionA = optionB = optionC = optionD= optionE = "NULL";
                        sqlOptionR = 0;
                    } else {
                        // Each operand of the non-short-circuit & is a plain isEmpty call, so the
                        // result is the same as with &&. The check fails only when all five
                        // options are empty; for example, A filled and B to E empty passes.
                        if (sqlOptionA.isEmpty() & sqlOptionB.isEmpty() & sqlOptionC.isEmpty() & sqlOptionD.isEmpty() & sqlOptionE.isEmpty()) {
                            throw new Exception("No Answer Option(s) was provided");
                        }
                        // Each option is wrapped in single quotes, so an empty option is stored as
                        // an empty string, not NULL.
                        optionA = "'" + sqlOptionA + "'";
                        optionB = "'" + sqlOptionB + "'";
                        optionC = "'" + sqlOptionC + "'";
                        optionD = "'" + sqlOptionD + "'";
                        optionE = "'" + sqlOptionE + "'";

                        // An R of 0 means no correct option was picked. In the form, the empty
                        // first choice of the required select corresponds to this case.
                        if (sqlOptionR == 0) {
                            throw new Exception("No Option was selected as the right answer");
                        }
                    }

                    // ID is set to NULL so the database assigns it. The answer is the only value
                    // not concatenated into the text; the option columns take the quoted or NULL
                    // text prepared above.
                    query = "insert into `etestq`  set `ID`=NULL "
                            + ",`TID`='" + tid + "' "
                            + ",`Question`='" + question + "' "
                            + ",`Answer`=? "
                            + ",`Marks`='" + marks + "' "
                            + ",`R`='" + sqlOptionR + "' "
                            + ",`Options`='" + sqlOptionCount + "' "
                            + ",`A`=" + optionA + " "
                            + ",`B`=" + optionB + " "
                            + ",`C`=" + optionC + " "
                            + ",`D`=" + optionD + " "
                            + ",`E`=" + optionE + " "
                            ;
                    dbConnection.executeUpdate(query, answer);

                    // The totals rise only when the insert reports an affected row. Example: a
                    // test with 9 questions and 20 marks becomes 10 questions and 23 marks after a
                    // 3-mark question is added. The local copies are raised by the same amounts.
                    if (0 < dbConnection.getAffectedRows()) {
                        //update the test's question count and total score
                        dbConnection.executeUpdate("update `etest` set `TotalQuestions`=`TotalQuestions`+1,`TotalScoreObtainable`=`TotalScoreObtainable`+" + marks + " where ID=" + tid);
                        sqlTotalQuestions++;
                        sqlTotalScoreObtainable += marks;
                    }

                    // scriptname comes from the hidden field in the form, so it matches the id
                    // prefix of the total cells; a prefix X gives the ids XTotalQuestions and
                    // XTotalScoreObtainable. The inline script inside the pending message
                    // overwrites those cells with the new totals.
                    String thisScriptName = getRequestEscaped(request, "scriptname");
                    profile.setPendingMessage("Specified Question  Added to E-Assessment with ID:" + tid + " "
                            + "<script>"
                            + "$('#" + thisScriptName + "TotalQuestions').text('" + sqlTotalQuestions + "');"
                            + "$('#" + thisScriptName + "TotalScoreObtainable').text('" + sqlTotalScoreObtainable + "');"
                            + "</script>");
                } catch (SQLException ex) {
                    logSqlError(ex, profile, getServletName());
                } catch (Exception ex) {
                    profile.setPendingNotice(ex.getMessage());
                }
                // The reply is appended after success and failure alike, so the same call reports
                // either outcome.
                appendReply(htmlBuilder, profile, null);
                break;

            default:
                // The form start writes rpMode 4, so submitting the form lands in the save branch
                // above.
                writeRegisterFormStart(htmlBuilder, profile, scriptName, "rpMode", "4");

                // The summary shows the loaded test read-only, leaving out the options row for
                // question type 1 and the time row for test type 2. The three total cells carry
                // scriptName-prefixed ids, which are the targets the save reply's script updates.
                appendIfNotNull(htmlBuilder, "<table class=\"table table-condensed table-striped\">"
                        + "<tr><td>E-Assessment ID:</td><td>" + tid + "</td></tr>"
                        + "<tr><td>Name:</td><td>" + sqlDescription + "</td></tr>"
                        + "<tr><td>Type:</td><td>" + sqlType + "</td></tr>"
                        + "<tr><td>" + profile.getClassLabel() + " Group:</td><td>" + sqlGroupName + "</td></tr>"
                        + "<tr><td>" + profile.getClassLabel() + ":</td><td>" + sqlClassName + "</td></tr>"
                        + "<tr><td>Subject:</td><td>" + sqlSubject + "</td></tr>"
                        + "<tr><td>Questions Type:</td><td>" + (sqlQuestionType == 0 ? "OBJECTIVE" : "THEORY") + "</td></tr>"
                        + "<tr><td>Questions Uses Dependency:</td><td>" + (sqlAnyQDependency == 0 ? "NO" : "YES") + "</td></tr>"
                        + "<tr><td>Questions Randomized:</td><td>" + (sqlRandomizeQ == 0 ? "NO" : "YES") + "</td></tr>"
                        + (sqlQuestionType == 1 ? "" : "<tr><td>Answer Options Randomized:</td><td>" + (sqlRandomizeA == 0 ? "NO" : "YES") + "</td></tr>")
                        + (sqlTypeID == 2 ? "" : "<tr><td>Total Time Allowed In Munites:</td><td>" + sqlTimeAllowed + "</td></tr>")
                        + "<tr><td>Assessment Start Time:</td><td>" + sqlStartTime + "</td></tr>"
                        + "<tr><td>Assessment Stop Time:</td><td>" + sqlEndTime + "</td></tr>"
                        + "<tr><td>Term:</td><td>" + sqlTermName + "</td></tr>"
                        + "<tr><td>Session:</td><td>" + sqlSessionName + "</td></tr>"
                        + "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>"
                        + "<tr><td>Total Questions:</td><td id=\"" + scriptName + "TotalQuestions\">" + sqlTotalQuestions + "</td></tr>"
                        + "<tr><td>Total Questions Takeable:</td><td id=\"" + scriptName + "TotalQuestionsTakable\">" + sqlTotalTakeable + "</td></tr>"
                        + "<tr><td>Total Score Obtainable:</td><td id=\"" + scriptName + "TotalScoreObtainable\">" + sqlTotalScoreObtainable + "</td></tr>"
                        + "</table>"
                        + "<hr/>"
                        + "<input type=\"hidden\" name=\"TID\" value=\"" + tid + "\" />"
                        + "<input type=\"hidden\" name=\"scriptname\" value=\"" + scriptName + "\" />");

                // The question text area is required and html-editable; its name, Question, is the
                // field the save branch reads.
                writeTextArea(htmlBuilder, profile, "Question", "", translate(profile, "Question"), "htmleditable", true, "rows", "5");

                // Free-text tests get an optional suggested-answer area. Other types get the
                // option-count select, five optional option areas and a required correct-option
                // select whose values 1 to 5 stand for A to E.
                if (sqlQuestionType == 1) {
                    writeTextArea(htmlBuilder, profile, "Answer", "", translate(profile, "Suggested Answer"), null, false, "rows", "3");
                } else {
                    StringBuilder combo = new StringBuilder();
                    combo.append("<select class=\"form-control\" name=\"Options\"  >");
                    // Counts run from 5 down to 2, so a browser preselects 5, the first entry,
                    // unless the user changes it.
                    combo.append("<option value=\"5\" >A,B,C,D,E</option>");
                    combo.append("<option value=\"4\" >A,B,C,D</option>");
                    combo.append("<option value=\"3\" >A,B,C</option>");
                    combo.append("<option value=\"2\" >A,B</option>");
                    combo.append("</select>  ");
                    writeFieldGroup(htmlBuilder, profile, translate(profile, "Answer Options Allowed"), combo.toString());
                    writeTextArea(htmlBuilder, profile, "A", "", translate(profile, "Answer Option A"), "htmleditable", false, new String[]{"rows", "2"});
                    writeTextArea(htmlBuilder, profile, "B", "", translate(profile, "Answer Option B"), "htmleditable", false, new String[]{"rows", "2"});
                    writeTextArea(htmlBuilder, profile, "C", "", translate(profile, "Answer Option C"), "htmleditable", false, new String[]{"rows", "2"});
                    writeTextArea(htmlBuilder, profile, "D", "", translate(profile, "Answer Option D"), "htmleditable", false, new String[]{"rows", "2"});
                    writeTextArea(htmlBuilder, profile, "E", "", translate(profile, "Answer Option E"), "htmleditable", false, new String[]{"rows", "2"});
                    combo = new StringBuilder();
                    combo.append("<select class=\"form-control\" name=\"R\" required >");
                    combo.append("<option value=\"\" >Select</option>");
                    combo.append("<option value=\"1\" >A</option>");
                    combo.append("<option value=\"2\" >B</option>");
                    combo.append("<option value=\"3\" >C</option>");
                    combo.append("<option value=\"4\" >D</option>");
                    combo.append("<option value=\"5\" >E</option>");
                    combo.append("</select>  ");
                    writeFieldGroup(htmlBuilder, profile, translate(profile, "The Correct Answer Option"), combo.toString());
                }

                // The form offers 1 as the default mark, the same value the save branch falls back
                // to for a zero.
                writeNumberInput(htmlBuilder, profile, "Marks", "1", translate(profile, "Score Obtainable"), true);
                writeDefaultFormButtons(htmlBuilder, profile, scriptName);
                break;
        }

        // Every mode that passes the checks ends here, and the built HTML is wrapped with the
        // translated page title.
        renderPageScripts(request, response, dbConnection, profile, translate(profile, "Add Questions To Specified E-Assessment"), htmlBuilder, mode);
    }

    // Returns a fixed description string for the servlet container.
    @Override
    public String getServletInfo() {
        return "Servlet/Page ETest_AddQuestion";
    }

}
