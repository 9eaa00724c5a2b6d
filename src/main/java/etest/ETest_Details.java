/*
 * Renders the detail page for one e-assessment and handles its publish and mark-editable actions.
 * The request's ID selects the test through a query built by TestQueryBuilder, limited to the
 * caller's own tests unless they hold the fuller permission, and when no row comes back nothing is
 * rendered. A posted Pub or MarkEditable flag, sent by the forms this same page emits, changes the
 * Published column before the page is built, and a successful mark-editable forwards to the edit
 * page instead. Otherwise the page shows a summary table, then a table of the test's questions,
 * optionally interleaved with dependency texts, and passes the HTML to renderPageScripts.
 */
package etest;

import basetools.ImportException;
import java.io.IOException;

import basetools.BaseServlet;
import basetools.TestQueryBuilder;

import java.sql.SQLException;
import java.util.HashMap;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import session.UserProfile;

import unnamed.DbConnection;
import unnamed.QueryResult;

/**
 * Both URL patterns reach this servlet, so the publish and mark-editable forms, which post to
 * ETest_Details.jsp, come back here with the same ID.
 */
@WebServlet(name = "ETest_Details", urlPatterns = {"/ETest_Details", "/ETest_Details.jsp"})
public class ETest_Details extends BaseServlet {
    // Runs all the work of one request in a fixed order: the permission check, loading the test
    // row, applying at most one state change, building the HTML and rendering it. Every step after
    // the query sits inside the row check, so an unknown ID or a test the caller may not see
    // yields no output from this method.
    @Override
    public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, DbConnection dbConnection, UserProfile userProfile) throws ImportException, SQLException, IOException {
        processRequest(request, response, userProfile, dbConnection);
        isRequestAllowed(request, userProfile, dbConnection, "113,114,115", true);
        String scriptName = getScriptName(request);
        StringBuilder content = new StringBuilder();
        int rpMode = getRequestInt(request, "rpMode");
        // A missing or zero ID stops the request here, before any query is built.
        int tid = getEscapedPositiveInt(request, "ID");
        if (tid == 0) return;
        int type, timeAllowed, questionType, qDependency, randomizeQ, randomizeA, totalQuestions;
        int totalQuestionsTakable;
        int totalScoreObtainable;
        String typeDescription, description, subject, groupName, className, instructions, termName, sessionName, startTime, endTime;
        type = 0;
        typeDescription = description = subject = groupName = className = instructions = termName = sessionName = startTime = endTime = "";
        questionType = qDependency = randomizeQ = randomizeA = totalQuestions = 0;
        timeAllowed = totalQuestionsTakable = totalScoreObtainable = 0;
        int published = 0;
        int canPublish =0;
        int canRepublish =0;
        QueryResult qrs;
        // Holders of 113 or 114 see any test. Everyone else gets their own user id as a
        // FormMasterID filter, so the query can only return tests tied to them.
        boolean allowedFully = userProfile.isAllowed("113,114");
        String teacherIDFilter = (allowedFully ? "" : userProfile.getUserId() + "");
        String subjectIDsFilter = "";

        HashMap<String, String> h = new HashMap<>();
        h.put("TID", "" + tid);
        if (isNotBlank(teacherIDFilter)) {
            h.put("FormMasterID", teacherIDFilter);
        }
        if (isNotBlank(subjectIDsFilter)) {
            h.put("SubjectIDs", subjectIDsFilter);
        }
        // The builder's result lacks the leading SELECT keyword, which is prefixed on the next
        // line.
        String strQuery = TestQueryBuilder.buildTestQuery(h);
        strQuery = "SELECT " + strQuery;
        qrs = dbConnection.executeQuery(strQuery);
        // Only the first row is used. Every field keeps its empty or zero default if a column is
        // absent from the row only in the sense that defaults were set above; the defaults matter
        // only when no row exists, and then nothing is rendered anyway.
        if (qrs.next()) {
            type = qrs.getInt("Type");
            typeDescription = qrs.getString("TypeDescription");
            description = qrs.getString("Description");
            subject=qrs.getString("Subject");
            groupName = qrs.getString("GroupName");
            className = qrs.getString("ClassName");
            questionType = qrs.getInt("QuestionType");
            qDependency = qrs.getInt("QDependency");
            randomizeQ = qrs.getInt("RandomizeQ");
            randomizeA = qrs.getInt("RandomizeA");
            timeAllowed = qrs.getInt("TimeAllowed");
            startTime = convertDateTimeMinutes(userProfile.timeZone, qrs.getString("StartTime"));
            endTime = convertDateTimeMinutes(userProfile.timeZone, qrs.getString("EndTime"));
            termName = qrs.getString("TermName");
            sessionName = qrs.getString("SessionName");
            totalQuestions = qrs.getInt("TotalQuestions");
            totalQuestionsTakable = qrs.getInt("TotalQuestionsTakable");
            totalScoreObtainable = qrs.getInt("TotalScoreObtainable");
            published = qrs.getInt("Published");
            instructions = qrs.getString("Instructions");
            // The owner of the assessment or user 1 may publish or re-open it
            if (published == 0 && ((qrs.getInt("UserID") == userProfile.getUserId()) || userProfile.getUserId() == 1)) {
             canPublish =1;
            }
            // Re-opening needs three things: the test is already published, its Republishable flag
            // is 1, and the caller is the owner or user 1. canPublish needs Published 0, so at
            // most one of the two flags is set.
            if (published == 1 && ((qrs.getInt("Republishable") == 1)) && ((qrs.getInt("UserID") == userProfile.getUserId()) || userProfile.getUserId() == 1)) {
                canRepublish =1;
            }

             // The request flag counts only when canRepublish was granted above. Posting
             // MarkEditable for a test the caller may not re-open falls through to the normal
             // page.
             if(isNotNullString(getRequestText(request,"MarkEditable")) &&canRepublish !=0){
                   try {
                       if (false) {
                           throw (SQLException) null;
                       }
                       String strSql="update `etest` set `Published`=0 where ID="+tid;
                      
                       // The local flags are reset after the update so they match the new
                       // Published value. The pending message is set before forwarding so the edit
                       // page can show it. If the update throws, the flags stay as they were and
                       // the details page is rendered with the error logged or noted.
                       dbConnection.executeUpdate(strSql);
                       canRepublish =0;
                       canPublish =1;
                       published = 0;
                       userProfile.setPendingMessage("E-Assessment with ID:"+tid+" has been marked editable/republishable");
                       forwardTo(request, response, "ETest_Edit.jsp");
                       return; // the edit page has written the whole response
                   } catch (SQLException sqlex) {
                       logSqlError(sqlex, userProfile, getServletName());
                   } catch (Exception ex) {
                       userProfile.setPendingNotice(ex.getMessage());
                   }
                   
                  
             }
          
          
            // Checked after the mark-editable branch, but that branch returns on success and needs
            // Published 1, while this one needs canPublish, which needs Published 0. In practice a
            // request applies at most one change.
            if (isNotNullString(getRequestText(request, "Pub")) && canPublish !=0) {
                try {
                    if (false) {
                        throw (SQLException) null;
                    }
                    String strSql="update `etest` set `Published`=1 where ID="+tid;
                     
                    // After publishing, canPublish is cleared and published is set to 1 in memory.
                    // The page built below therefore shows YES and drops the publish form and the
                    // question edit links without querying the row again.
                    dbConnection.executeUpdate(strSql);
                    canPublish =0;
                    published = 1;
                    userProfile.setPendingMessage("E-Assessment with ID:"+tid+" has been published");
                } catch (SQLException sqlex) {
                    logSqlError(sqlex, userProfile, getServletName());
                } catch (Exception ex) {
                    userProfile.setPendingNotice(ex.getMessage());
                }
            }
            // The answer-options row is left out for theory tests (questionType 1), and the
            // time-allowed row is left out when type is 2. The publish form with the Edit link
            // appears only while canPublish is set, and the mark-editable form only while
            // canRepublish is set. Each form names itself through its submit button's form
            // attribute and posts the ID with its flag. The question table header must match the
            // row cells built below: one Suggested Answer column for theory, or the A to E and R
            // columns otherwise.
            appendIfNotNull(content,
                    "<table class=\"table table-condensed table-striped\">"
                    + "<tr>"
                    + "<td>E-Assessment ID:</td>"
                    + "<td>" + tid + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>Published:</td>"
                    + "<td>" + ((published == 1) ? "YES" : "PENDING") + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>Name:</td>"
                    + "<td>" + description + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>Type:</td>"
                    + "<td>" + typeDescription + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>" + userProfile.getClassLabel() + " Group:</td>"
                    + "<td>" + groupName + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>" + userProfile.getClassLabel() + ":</td>"
                    + "<td>" + className + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>" + userProfile.getSubjectLabel() + ":</td>"
                    + "<td>" + subject + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>Questions Type:</td>"
                    + "<td>" + (questionType == 0 ? "OBJECTIVE" : "THEORY") + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>Questions Uses Dependency:</td>"
                    + "<td>" + (qDependency == 0 ? "NO" : "YES") + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>Questions Randomized:</td>"
                    + "<td>" + (randomizeQ == 0 ? "NO" : "YES") + "</td>"
                    + "</tr>"
                    + (questionType == 1 ? ""
                            : "<tr>"
                            + "<td>Answer Options Randomized:</td>"
                            + "<td>" + (randomizeA == 0 ? "NO" : "YES") + "</td>"
                            + "</tr>"
                    )
                    + (type == 2 ? ""
                            : "<tr>"
                            + "<td>Total Time Allowed In Munites:</td>"
                            + "<td>" + timeAllowed + "</td>"
                            + "</tr>"
                    )
                    + "<tr>"
                    + "<td>Assessment Start Time:</td>"
                    + "<td>" + startTime + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>Assessment Stop Time:</td>"
                    + "<td>" + endTime + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>" + userProfile.getTermLabel() + ":</td>"
                    + "<td>" + termName + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>" + userProfile.getSessionLabel() + ":</td>"
                    + "<td>" + sessionName + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>&nbsp;</td>"
                    + "<td>&nbsp;</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>Total Questions:</td>"
                    + "<td id=\"" + scriptName + "TotalQuestions\">" + totalQuestions + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>Total Questions Takeable:</td>"
                    + "<td id=\"" + scriptName + "TotalQuestionsTakable\">" + totalQuestionsTakable + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>Total Score Obtainable:</td>"
                    + "<td id=\"" + scriptName + "TotalScoreObtainable\">" + totalScoreObtainable + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>&nbsp;</td>"
                    + "<td>&nbsp;</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>Instructions:</td>"
                    + "<td>" + instructions + "</td>"
                    + "</tr>"
                    + (
                    canPublish !=0
                    ?
                    ("<tr><td>&nbsp;</td><td>&nbsp;</td></tr>"
                     + "<tr><td><form id=\"" + scriptName + "regeditform_e\"  action=\"ETest_Details.jsp\" method=\"post\"     targetcontainer=\"1\" >\n"
                     + "<input type=\"hidden\" name=\"ID\" value=\"" + tid + "\" />"
                     + "<input type=\"hidden\" name=\"Pub\" value=\"1\" />"
                     + "                <input type=\"submit\" class=\"btn btn-primary\"  value=\"PUBLISH\"   form=\"" + scriptName + "regeditform_e\" />\n"
                     + " </form>\n"
                     + "</td>"
                    + "<td>"
                    + "<a class=\"btn btn-primary\"  href=\"ETest_Edit.jsp?ID=" + tid + "\">Edit</a>"
                    + "</td>"
                    + "</tr>"                    
                    )
                    :""
                    )
                    + (
                    canRepublish !=0
                    ?
                    ("<tr><td>&nbsp;</td><td>&nbsp;</td></tr>"
                      + "<tr><td colspan=\"2\"><form id=\"" + scriptName + "regeditform_p\"   action=\"ETest_Details.jsp\" method=\"post\"     targetcontainer=\"1\" >\n"
                     + "<input type=\"hidden\" name=\"ID\" value=\"" + tid + "\" />"
                     + "<input type=\"hidden\" name=\"MarkEditable\" value=\"1\" />"
                     + "                <input type=\"submit\" class=\"btn btn-primary\"  value=\"Mark as Editable/Republishable\" form=\"" + scriptName + "regeditform_p\"    />\n"
                     + " </form>\n"
                     + "</td>"
                     + "</tr>"
                    )
                    :""
                    )
                    + "</table>"
                    + "<hr/>"
                    + "<div  class=\"scrolldiv table-responsive\">"
                    + "<table class=\"advtablesorter table table-condensed table-striped\">"
                    + "<thead>"
                    + "<tr>"
                    + "<th>S/N</th>"
                    + "<th>Question</th>"
                    +(questionType == 1 ?"<th>Suggested Answer</th>": "<th>A</th><th>B</th><th>C</th><th>D</th><th>E</th><th>R</th>")
                    + "<th>Score</th>"
                    + "</tr>"
                    + "</thead>"
                    + "<tbody>");
            // Maps the stored right-answer number to a letter. Index 0 gives an empty cell, which
            // is what dependency rows get, since they select 0 as R. For example, R=3 prints "C".
            String rA[] = new String[]{"", "A", "B", "C", "D", "E"};
            // sn numbers only real questions, so dependency rows leave the S/N cell empty and do
            // not shift the count.
            int sn = 0;

            String strSql;
            // Without dependencies, every question row is tagged DPType 0 and read in whatever
            // order the query returns.
            if (qDependency == 0) { //No Dependency
                strSql = "select *,0 as `DPType` from `etestq` where `TID`=" + tid;
            } else {
                // The session variable name includes the user id, and it is reset to 0 before each
                // listing so the numbering below starts at 1 on every request.
                dbConnection.executeUpdate(" set @" + userProfile.getUserId() + "_localcounter:=0;");
                // Question rows get OID 1, 2, 3 and so on from the counter, in the order the inner
                // select produces them. Dependency rows take their OID from QIDF. Sorting by OID
                // and then DPType descending puts a dependency just before the question with the
                // same number. For example, a dependency with QIDF=2 lands between questions 1 and
                // 2. The union pads dependency rows with empty columns so both halves have the
                // same shape.
                strSql = "select * from ( select "
                        + "`ID`"
                        + ",(@" + userProfile.getUserId() + "_localcounter:=@" + userProfile.getUserId() + "_localcounter+1) as `OID`"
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
                        + "from `etestq` where `TID`=" + tid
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
                        + "from `etestqd` where `TID`=" + tid
                        + ") as `datatable` order by `OID` asc, `DPType` desc";
            }
            qrs = dbConnection.executeQuery(strSql);
            while (qrs.next()) {
                // DPType tells question rows (0) from dependency rows (1). Both the S/N count and
                // the choice of edit and delete links depend on it.
                if (qrs.getInt("DPType") == 0) {
                    ++sn;
                }
                // Edit and delete links appear only while the test can still be published.
                // Questions link to the question pages and dependencies to the dependency pages,
                // each carrying the test ID and the row ID.
                appendIfNotNull(content,
                        "<tr>"
                        + "<td>" + (qrs.getInt("DPType") == 0 ? sn : "") + ""
                        + ((canPublish !=0)? ""+(qrs.getInt("DPType") == 0 ?
                                          (" <a href=\"ETest_EditQuestion.jsp?TID=" + tid + "&ID=" + qrs.getString("ID") + "\" title=\"Edit this question\"><i class=\"taskicon fa fa-pencil\"/></a>"
                                          + " <a href=\"ETest_DelQuestion.jsp?TID=" + tid + "&ID=" + qrs.getString("ID") + "\" title=\"Delete this question\"><img class=\"taskicon\" src=\"res/img/no.gif\" alt=\"Del\" /></a>")
                                        :(" <a href=\"ETest_EditDependency.jsp?TID=" + tid + "&ID=" + qrs.getString("ID") + "\" title=\"Edit this Dependency\"><i class=\"taskicon fa fa-pencil\"/></a>"
                                         + " <a href=\"ETest_DelDependency.jsp?TID=" + tid + "&ID=" + qrs.getString("ID") + "\" title=\"Delete this Dependency\"><img class=\"taskicon\" src=\"res/img/no.gif\" alt=\"Del\" /></a>")        
                               
                            )
                            : "")                        
                        + "</td>"
                        + "<td>" + qrs.getString("Question") + "</td>"
                        +(questionType==1?"<td>" + qrs.getString("Answer") + "</td>"
                        :  ("<td>" + qrs.getString("A") + "</td>"
                        + "<td>" + qrs.getString("B") + "</td>"
                        + "<td>" + qrs.getString("C") + "</td>"
                        + "<td>" + qrs.getString("D") + "</td>"
                        + "<td>" + qrs.getString("E") + "</td>"
                        + "<td>" + rA[qrs.getInt("R")] + "</td>"))
                        + "<td>" + qrs.getString("Marks") + "</td>"
                        + "</tr>"
                );
            }
            // Closes the tbody, table and scrolling div opened in the summary markup, so the two
            // appends must stay paired.
            appendIfNotNull(content,
                    "</tbody>"
                    + "</table>"
                    + "</div>"
            );

            // The page title is run through translate, and rpMode from the request is passed along
            // unchanged.
            renderPageScripts(request, response, dbConnection, userProfile, translate(userProfile, "E-Assessment Details"), content, rpMode);
        }
    }

    // Returns a fixed label that names this page.
    @Override
    public String getServletInfo() {
        return "Servlet/Page ETest_Details";
    }

}
