/*
 * Grades a posted practice attempt at one assessment and renders the result page. It first loads
 * the assessment row that matches this student's class group and class. It then prints a summary
 * table and walks the question rows, with any dependency text rows placed among them. Each posted
 * answer is scored, and one table row is printed per entry. Objective questions earn their full
 * Marks when the posted option number equals R, while theory questions earn Marks scaled by a
 * similarity value. The grand total is known only after the loop, so a small script at the end
 * writes it into the summary cell.
 */
package studentportal;

import basetools.TestQueryBuilder;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;

import unnamed.DbConnection;
import unnamed.QueryResult;

@WebServlet(name = "sp_ETest_Practise_Submit", urlPatterns = {"/etest_practise_submit", "/etest_practise_submit.jsp"})
public class ETest_Practise_Submit extends PageStructure {
    @Override
    public void writeContent(HttpServletRequest request, StringBuilder pageString, DbConnection con, StudentSession su) {
        // Stops before any content is written when the module check with these arguments fails.
        if (!checkModuleAccess(pageString, su, con, 3, true)) return;
        try {

            // A value of 0 is treated as "not provided", and every query below is keyed on this
            // TID.
            final int TID = getEscapedPositiveInt(request, "TID");
            if (TID == 0) {
                throwError("Assessment info not provided");
            }
            {
                // These defaults stand if no assessment row is read, and they feed both the
                // answer-field hash and the scoring branch below.
                int QDependency = 0;
                int QuestionType = 0;
                int TimeSpent = 0;
                String TimeSpentString = "";
                String Description = "";
                long startTime = 0;
                long endTime = 0;

                // Filters handed to TestQueryBuilder: this TID, the student's class group and
                // class, and PractiseAbleByStudent set to 1. With "order by ID desc", the first
                // row returned is the match with the highest ID.
                Map<String, String> params = new HashMap<>();
                params.put("TID", TID + "");
                params.put("SClassGroupID", su.getClassGroupId() + "");
                params.put("SClassID", su.getClassId() + "");
                params.put("PractiseAbleByStudent", "1");
                QueryResult rDetails = con.executeQuery("SELECT " + TestQueryBuilder.buildTestQuery(params) + " order by `ID` desc ");
                // Only the first row is read. Its Description, StartTime and EndTime go into the
                // answer-field hash, and rDetails stays on this row so the summary and the table
                // layout can read it again.
                if (rDetails.next()) {
                    QuestionType = rDetails.getInt("QuestionType");
                    QDependency = rDetails.getInt("QDependency");
                    Description = rDetails.getString("Description");
                    startTime = rDetails.getTimestamp("StartTime").getTime();
                    endTime = rDetails.getTimestamp("EndTime").getTime();

                } else {
                    // When no row matches, the error is raised before rDetails is read for
                    // display.
                    throwError("Assessment not found or has expired");
                }
                // TimeSpent is handled as seconds. When it is 0, TimeSpentString stays empty and
                // the Time Spent cell prints blank.
                TimeSpent = getEscapedPositiveInt(request, "TimeSpent");
                if (TimeSpent > 0) {

                    // Splits the seconds into minutes and remaining seconds: for 125, aDay = 125 /
                    // 60 = 2 and aHr = 125 % 60 = 5, giving "2 Min : 5 Sec".
                    int aDay = TimeSpent / 60;
                    int aHr = (TimeSpent % 60);

                    TimeSpentString = aDay + " Min : " + aHr + " Sec";
                }
                // Writes the summary table, then opens the question table. Score Obtained is left
                // empty under id scoreeaned for the closing script to fill, and Type 2 leaves out
                // the Time Spent row. QuestionType 1 gets the suggested answer, given answer and %
                // similarity columns; any other value gets five option columns, right answer,
                // given answer and an icon column. Every row appended in the loop must produce the
                // same set of cells.
                appendIfNotNull(pageString, "<div class='clear'></div>"
                    + "<h3 >"
                    + " E-Assessment Practise Result Details ( " + rDetails.getString("Description") + " )</h3>"
                    + "<table class=\"table table-condensed table-striped data-table2\">"
                    + "<tr>"
                    + "<td>Type:</td><td>" + rDetails.getString("TypeDescription") + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>Name:</td><td>" + rDetails.getString("Description") + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>" + su.getClassLabel() + " Group:</td><td>" + rDetails.getString("GroupName") + "</td>"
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
                    + "<td>Score Obtained:</td><td id=\"scoreeaned\"></td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>&nbsp;</td><td>&nbsp;</td>"
                    + "</tr>"
                    + (rDetails.getInt("Type") == 2 ? "" : "<tr ><td>Time Spent:</td><td >" + TimeSpentString + " </td></tr>")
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
                        + "<th>% Similarity</th>"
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
                // Running total of qscore over question rows; dependency rows add nothing to it.
                float fscore = 0;
                // answer fields are posted under names derived from this per-user hash
                int hashCode = md5Hex(su.getUserId() + TID + Description + startTime + endTime).hashCode();
                String qr = "";
                // With QDependency 0, only plain question rows are read, each tagged DPType 0, so
                // the loop grades and numbers every row.
                if (QDependency == 0) {
                    qr = "SELECT * ,0 as `DPType` FROM `etestq` where `TID`=" + TID;
                } else {
                    // Resets the per-user session variable so the counter in the query numbers
                    // question rows 1, 2, 3 in the order they are read. Dependency rows carry QIDF
                    // as their OID, so a QIDF of 2 lines up with the second question. The reset
                    // must run on the same connection and before the query.
                    con.executeUpdate(" set @" + su.getUserId() + "_localcounter:=0;");
                    // questions numbered in order, merged with their dependency rows which sort before the question they belong to
                    qr = "select * from ( select `ID`,(@" + su.getUserId() + "_localcounter:=@" + su.getUserId() + "_localcounter+1) as `OID`"
                        + ",`Question`"
                        + ",`Answer`"
                        + ",`Marks`"
                        + ",`A`"
                        + ",`B`"
                        + ",`C`"
                        + ",`D`"
                        + ",`E`"
                        + ",`R`"
                        + ",0 as `DPType` "
                        + "from `etestq` where `TID`=" + TID
                        + " union select "
                        + "`ID`"
                        + ",`QIDF` as `OID`"
                        + ",`Dependency` as `Question`"
                        + ",'' as `Answer`"
                        + ",'' as `Marks`"
                        + ",'' as `A`"
                        + ",'' as `B`"
                        + ",'' as `C`"
                        + ",'' as `D`"
                        + ",'' as `E`"
                        + ",0 as `R`"
                        + ",1 as `DPType` "
                        + "from `etestqd` where `TID`=" + TID
                        + ") as `datatable` order by `OID` asc, `DPType` desc";
                }
                // Both union branches list the same twelve columns in the same order, because
                // UNION matches columns by position. The dependency branch fills the answer and
                // option columns with blanks and R with 0.
                QueryResult rsQ = con.executeQuery(qr);

                int qn = 0;
                // Maps an option number to its letter: 1 to A through 5 to E, and 0 to blank.
                String[] OpsO = {"", "A", "B", "C", "D", "E"};
                while (rsQ.next()) {
                    // Per-row results are reset on each pass, so a dependency row prints zero
                    // score, blank answer and blank options.
                    boolean pass = false;
                    float qscore = 0;
                    int selectedOption = 0;

                    String answerString = "";
                    float recn = 0;
                    // Only question rows are read from the request, graded and numbered.
                    if (rsQ.getInt("DPType") == 0) {
                        // The posted field name is "q" followed by ID * 2 + hashCode, computed in
                        // int arithmetic. For ID 7 and a hashCode of 1000, the field read is
                        // q1014.
                        answerString = getRequestHtml(request, "q" + (rsQ.getInt("ID") * 2 + hashCode));

                        // QuestionType 0 is objective: the posted text is parsed as an option
                        // number and compared with R. A match earns the row's full Marks,
                        // otherwise the row scores 0.
                        if (QuestionType == 0) {
                            selectedOption = toInt(answerString);
                            if (selectedOption == rsQ.getInt("R")) {

                                pass = true;
                            }
                            if (pass) {
                                qscore = rsQ.getInt("Marks");
                            }
                        } else {
                            // Theory branch: the stored answer is trimmed and null becomes empty.
                            // If either the stored answer or the posted text is empty, the row
                            // scores 0 and shows 0 similarity. Otherwise Marks is scaled by the
                            // similarity value: 0.8 on a 5-mark question gives 4 and shows 80 in
                            // the % Similarity cell.
                            final String rdbAnswer = rsQ.getString("Answer");
                            final String rdbAnswerU = rdbAnswer == null ? "" : rdbAnswer.trim();
                            if (!rdbAnswerU.isEmpty() && !answerString.isEmpty()) {
                                recn = (float) similarity(rdbAnswerU, answerString);
                                qscore = (recn) * rsQ.getInt("Marks");
                            }

                        }
                        // qn counts graded questions only, so the S/N column skips dependency
                        // rows.
                        fscore += qscore;
                        qn++;
                    }
                    // One row per entry, with cells matching the header chosen above. Dependency
                    // rows show their text under Question, with a blank S/N and no pass icon.
                    appendIfNotNull(pageString, "<tr>"
                        + "<td>" + (rsQ.getInt("DPType") == 0 ? qn : "") + "</td>"
                        + "<td>" + rsQ.getString("Question") + "</td>"
                        + (rDetails.getInt("QuestionType") == 1
                            ? "<td>" + rsQ.getString("Answer") + "</td>"
                            + "<td>" + answerString + "</td>"
                            + "<td>" + formatNumber(recn * 100) + "</td>"
                            : "<td>" + rsQ.getString("A") + "</td>"
                            + "<td>" + rsQ.getString("B") + "</td>"
                            + "<td>" + rsQ.getString("C") + "</td>"
                            + "<td>" + rsQ.getString("D") + "</td>"
                            + "<td>" + rsQ.getString("E") + "</td>"
                            + "<td>" + OpsO[rsQ.getInt("R")] + "</td>"
                            + "<td>" + OpsO[selectedOption] + "</td>"
                            + "<td>" + (rsQ.getInt("DPType") == 0 ? (pass ? "<img src='../res/img/yes.gif' alt='YES' />" : "<img src='../res/img/no.gif' alt='NO' />") : "") + "</td>"
                        )
                        + "<td>" + rsQ.getString("Marks") + "</td>"
                        + "<td>" + formatNumber(qscore) + "</td>"
                        + "</tr>"
                    );
                }
                // Closes the table and, once the page loads, sets the earlier Score Obtained cell
                // from fscore, since the total was not known when the summary was written.
                appendIfNotNull(pageString, ""
                    + "</tbody></table>"
                    + "</div>"
                    + "<script>$(document).ready(function(){$('#scoreeaned').text('" + formatNumber(fscore) + "');"
                    + "});</script>");
            }
        } catch (Exception e) {

            // Any exception thrown inside the try stops output where it was raised, and its
            // message is appended after whatever was already written.
            appendIfNotNull(pageString, e.getMessage());
        }

    }
}
