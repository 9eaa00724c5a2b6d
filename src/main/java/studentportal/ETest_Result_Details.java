/*
 * Shows one stored assessment result for the logged-in student. It prints a summary of the result
 * row, then each answered question with its stored given answer and score, with dependency text
 * rows sorted ahead of the questions they belong to. The lookup is filtered by the result ID, the
 * student's ID and StudentCanDetails 1, and when no row comes back nothing is written after the
 * checks. Scores are read from the stored answers rather than recalculated, unlike the practise
 * submit page, which grades posted answers itself.
 */
package studentportal;

import basetools.TestQueryBuilder;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;

import unnamed.DbConnection;
import unnamed.QueryResult;

@WebServlet(name = "sp_ETest_Result_Details", urlPatterns = {"/etest_result_details", "/etest_result_details.jsp"})
public class ETest_Result_Details extends PageStructure {
    @Override
    public void writeContent(HttpServletRequest request, StringBuilder pageString, DbConnection con, StudentSession su) {
        // Nothing is rendered when the module check fails.
        if (!checkModuleAccess(pageString, su, con, 3, true)) return;
        
        // Same session attribute gate as the results list; a zero value ends the page before any
        // output.
        if (su.getIntAttribute("allowetestresultview") == 0) return;

        // ID is the result ID, and a value of 0 is treated as "not provided".
        final int RID = getEscapedPositiveInt(request, "ID");
        if (RID == 0) {
            throwError("Assessment Result info not provided");
        }
        {
            // Filters passed to the query builder: this student, this result and StudentCanDetails
            // 1, the same flag the results list uses to decide whether to link here.
            Map<String, String> params = new HashMap<>();
            params.put("StudentID", su.getUserId()+"");
            params.put("RID", RID+"");
            params.put("StudentCanDetails", "1");
            QueryResult rDetails = con.executeQuery("SELECT " + TestQueryBuilder.buildTestResultQuery(params));
            // Without a matching row, nothing at all is written beyond the checks above.
            if (rDetails.next()) {
                // Summary table using stored values. Time Spent is labelled in minutes and left
                // out for Type 2, and start and finish times are converted to the session time
                // zone. The header's column set follows QuestionType: 1 for theory, anything else
                // for objective. It must agree with the cells each row appends below.
                appendIfNotNull(pageString, "<div class='clear'></div>"
                        + "<h3 class='pagetitle'>"
                        + "View E-Assessment Result Details ( " + rDetails.getString("Description") + " )</h3>"
                        + "<table class=\"table table-condensed table-striped table-bordered\">"
                        + "<tr>"
                        + "<td>Type:</td><td>" + rDetails.getString("TypeDescription") + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>Name:</td><td>" + rDetails.getString("Description") + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + su.getClassLabel() + ":</td><td>" + rDetails.getString("ClassName") + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + su.getSubjectLabel() + ":</td><td>" + rDetails.getString("Subject") + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>Questions Type:</td><td>" + (rDetails.getInt("QuestionType") == 0 ? "OBJECTIVE" : "THEORY") + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + su.getTermLabel() + ":</td><td>" + rDetails.getString("TermName") + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + su.getSessionLabel() + ":</td><td>" + rDetails.getString("SessionName") + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>Total Questions:</td><td >" + rDetails.getString("TotalQuestionsTakable") + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>Score Obtainable:</td><td >" + rDetails.getString("TotalScoreObtainable") + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>Score Obtained:</td><td >" + rDetails.getString("ScoreEarned") + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>&nbsp;</td><td>&nbsp;</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>Start Time:</td><td>" + convertTimeAmPmDate(su.timeZone, rDetails.getString("StartTime")) + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>Stop Time:</td><td>" + convertTimeAmPmDate(su.timeZone, rDetails.getString("FinishTime")) + "</td>"
                        + "</tr>"
                        + (rDetails.getInt("Type") == 2 ? "" : "<tr ><td>Time Spent:</td><td >" + rDetails.getString("TimeSpent") + " Minutes</td></tr>")
                        + "</table>"
                        + "<hr/>"
                        + "<div  class=\"scrolldiv table-responsive\">"
                        + "<table class=\"table table-condensed table-striped data-table2\">"
                        + "<thead>"
                        + "<tr>"
                        + "<th>S/N</th>"
                        + "<th>Question</th>"
                        + ((rDetails.getInt("QuestionType") == 1)
                                ? "<th>Suggested Answer</th>"
                                + "<th>Given Answer</th>"
                                : "<th>A</th>"
                                + "<th>B</th>"
                                + "<th>C</th>"
                                + "<th>D</th>"
                                + "<th>E</th>"
                                + "<th>Right Answer</th>"
                                + "<th>Your Answer</th>"
                                + "<th></th>"
                        )
                        + "<th>Score Earnable</th>"
                        + "<th>Score Earned</th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody>"
                );

                // The assessment ID taken from the result row. Dependency rows are selected by it,
                // while answer rows are selected by RID.
                final int TID = rDetails.getInt("TID");

                String qr = "";
                if (rDetails.getInt("QDependency") == 0) {
                    qr = "SELECT `etesta`.`QID`,`etesta`.`RC`,`etesta`.`AnswerC`,`etesta`.`ScoreEarned`,`etestq`.`Question`,`etestq`.`Marks`,0 as `DPType` "
                            + (rDetails.getInt("QuestionType") == 0
                            ? ",`etestq`.`A`,`etestq`.`B`,`etestq`.`C`,`etestq`.`D`,`etestq`.`E`,`etestq`.`R`, (`etestq`.`R`=`etesta`.`RC`) as `Correct`"
                            : ",`etestq`.`Answer`")
                            + "FROM `etestq`,`etesta` where `etestq`.`ID`=`etesta`.`QID` and `etesta`.`RID`=" + RID;
                }
                // Resets the per-user session counter so answered questions get OID 1, 2, 3 in the
                // order the join returns them. A dependency row whose QIDF is 2 then sorts with
                // the second answered question. The reset and the query must run on the same
                // connection, in this order.
                con.executeUpdate(" set @" + su.getUserId() + "_localcounter:=0;");
                // answered questions numbered in order, merged with dependency rows which sort before the question they belong to
                qr = "select * from ( SELECT `etesta`.`QID`,`etesta`.`RC`,`etesta`.`AnswerC`,`etesta`.`ScoreEarned`,(@"
                        + su.getUserId() + "_localcounter:=@" + su.getUserId() + "_localcounter+1) as `OID`"
                        + ",0 as `DPType` "
                        + ",`etestq`.`Question`"
                        + ",`etestq`.`Marks`"
                        + (rDetails.getInt("QuestionType") == 0
                        ? ",`etestq`.`A`,`etestq`.`B`,`etestq`.`C`,`etestq`.`D`,`etestq`.`E`,`etestq`.`R`, (`etestq`.`R`=`etesta`.`RC`) as `Correct`"
                        : ",`etestq`.`Answer`,levenshtein_ratio(`etestq`.`Answer`,`etesta`.`AnswerC`) as `Similarity`")
                        + "FROM `etestq`,`etesta` where `etestq`.`ID`=`etesta`.`QID` and `etesta`.`RID`=" + RID
                        + " union SELECT "
                        + "0 as `QID`"
                        + ",0 `RC`"
                        + ",'' as `AnswerC`"
                        + ",0 as `ScoreEarned`"
                        + ",`etestqd`.`QIDF` as `OID`"
                        + ",1 as `DPType` "
                        + ",`etestqd`.`Dependency` as `Question`"
                        + ",0 `Marks`"
                        + (rDetails.getInt("QuestionType") == 0
                        ? ",'' as `A`"
                        + ",'' as `B`"
                        + ",'' as `C`"
                        + ",'' as `D`"
                        + ",'' as `E`"
                        + ",'' as `R`"
                        + ",0 as `Correct`"
                        : ",'' as `Answer`,0 as `Similarity`")
                        + "FROM `etestqd` where `etestqd`.`TID`=" + TID
                        + ") as `datatable` order by `OID` asc, `DPType` desc";
                // Both union branches must keep the same column count and order, because UNION
                // matches columns by position. The order is QID, RC, AnswerC, ScoreEarned, OID,
                // DPType, Question, Marks, then either the five options, R and Correct for
                // objective, or Answer and Similarity for theory. Correct is 1 when the stored
                // choice RC equals R.
                QueryResult rsQ = con.executeQuery(qr);

                // qn numbers answered questions only, so dependency rows get a blank S/N.
                int qn = 0;
                
                // Converts an option number to its letter: 1 to 5 give A to E, and 0 gives blank,
                // so a dependency row's RC of 0 prints an empty given-answer cell.
                String[] OpsO = {"", "A", "B", "C", "D", "E"};
                while (rsQ.next()) {
                    if (rsQ.getInt("DPType") == 0) {
                        qn++;
                    }
                    // Theory rows show the suggested answer and the stored given answer AnswerC.
                    // Objective rows show the options, the letters for R and RC (an RC of 3 prints
                    // C), and a tick when Correct is 1. Marks and ScoreEarned are blanked on
                    // dependency rows.
                    appendIfNotNull(pageString, "<tr>"
                            + "<td>" + (rsQ.getInt("DPType") == 0 ? qn : "") + "</td>"
                            + "<td>" + (rsQ.getString("Question")) + "</td>"
                            + (rDetails.getInt("QuestionType") == 1
                            ? "<td>" + (rsQ.getString("Answer")) + "</td>"
                                    + "<td>" + (rsQ.getString("AnswerC")) + "</td>"
                                    : "<td>" + rsQ.getString("A") + "</td>"
                                            + "<td>" + rsQ.getString("B") + "</td>"
                                            + "<td>" + rsQ.getString("C") + "</td>"
                                            + "<td>" + rsQ.getString("D") + "</td>"
                                            + "<td>" + rsQ.getString("E") + "</td>"
                                            + "<td>" + OpsO[rsQ.getInt("R")] + "</td>"
                                            + "<td>" + OpsO[rsQ.getInt("RC")] + "</td>"
                                            + "<td>" + (rsQ.getInt("DPType") == 0 ? (rsQ.getInt("Correct") == 1 ? "<img src='../res/img/yes.gif' alt='YES' />" : "<img src='../res/img/no.gif' alt='NO' />") : "") + "</td>"
                            )
                            + "<td>" + (rsQ.getInt("DPType") == 0 ? rsQ.getString("Marks") : "") + "</td>"
                            + "<td>" + (rsQ.getInt("DPType") == 0 ? rsQ.getString("ScoreEarned") : "") + "</td>"
                            + "</tr>"
                    );
                }
                // Closes the question table and the scrolling wrapper opened in the summary
                // append.
                appendIfNotNull(pageString, "</tbody></table>"
                        + "</div>");
            }
        }
    }
}
