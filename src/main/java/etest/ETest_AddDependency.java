/*
 * Serves a page that attaches a dependency text to a consecutive range of questions in one
 * unpublished e-assessment. Each request runs the shared request processing and the permission
 * check. It then loads the test row through a filter built from the TID, the user and the
 * unpublished flag. A TID of 0, no matching row, or a QDependency flag other than 1 returns before
 * renderPageScripts is reached. Otherwise mode 4 or 5 validates the posted form and inserts a row
 * into etestqd, mode 1 or 2 adds nothing, and any other mode renders the entry form; the built
 * HTML then goes to renderPageScripts.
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
 * One servlet answers both the plain path and the .jsp path, and handles every rpMode for adding a
 * dependency to one test.
 */
@WebServlet(name = "ETest_AddDependency", urlPatterns = {"/ETest_AddDependency", "/ETest_AddDependency.jsp"})
public class ETest_AddDependency extends BaseServlet {

    @Override
    public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, DbConnection dbConnection, UserProfile profile) throws ImportException, SQLException, IOException {
        processRequest(request, response, profile, dbConnection);

        isRequestAllowed(request, profile, dbConnection, "113,114,115", true);

        String scriptName = getScriptName(request);
        StringBuilder htmlBuilder = new StringBuilder();
        int mode = getRequestInt(request, "rpMode");
        int tid = getPositiveInt(request, "TID");
        // A TID of 0 means no test was chosen; the method returns before any query and before
        // anything is rendered.
        if (tid == 0) {
            return;
        }
        String query;
        // These display fields start empty or zero and are only filled from the single test row
        // read below.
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

        // The filter entries become conditions in the query that TestQueryBuilder assembles.
        // Published is fixed to 0, so a test that is already published is never found and cannot
        // receive dependencies.
        Map<String, String> filter = new HashMap<>();
        filter.put("TID", tid + "");
        // restrict to the user's own tests, except for user 1
        if (profile.getUserId() != 1) {
            filter.put("UserID", profile.getUserId() + "");
        }
        filter.put("Published", "0");
        QueryResult queryResult = dbConnection.executeQuery("SELECT " + TestQueryBuilder.buildTestQuery(filter));
        // Only the first matching row is read. When the filter matches nothing, the method returns
        // without rendering a page.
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
            // Start and end times are converted into the viewer's time zone, in AM/PM form, before
            // they are shown.
            sqlStartTime = convertDateAmPm(profile.timeZone, queryResult.getString("StartTime"));
            sqlEndTime = convertDateAmPm(profile.timeZone, queryResult.getString("EndTime"));
            sqlTermName = queryResult.getString("TermName");
            sqlSessionName = queryResult.getString("SessionName");

        } else {
            return;
        }

        // QDependency must be exactly 1. Any other value, 0 included, returns before either the
        // insert or the form is produced.
        if (sqlAnyQDependency != 1) {//dependency is not allowed
            return;
        }

        // rpMode picks the work. 1 and 2 go straight to rendering with an empty body, 4 and 5 save
        // a submission, and any other value, such as 0, shows the form.
        switch (mode) {
            case 1:
            case 2:
                break;
            case 4:
            case 5:
                try {
                    // checkFormSubmission runs before any field is read. A non-SQL exception it
                    // throws becomes a pending notice through the second catch.
                    checkFormSubmission(request, dbConnection, profile);
                    String dependency = getRequestDate(request, "Dependency");
                    int qidf = getPositiveInt(request, "QIDF");
                    int qidt = getPositiveInt(request, "QIDT");

                    // Each failed check throws a plain Exception whose message becomes the pending
                    // notice, so nothing is inserted. Example: QIDF 7 and QIDT 3 pass the zero and
                    // equality checks but fail the ordering check.
                    if (dependency.trim().isEmpty()) {
                        throw new Exception("Dependency was not specified");
                    }
                    if (qidf == 0) {
                        throw new Exception("Questions Dependency Starting-From was not specified");
                    }
                    if (qidt == 0) {
                        throw new Exception("Questions Dependency TO was not specified");
                    }
                    // Equal ends are rejected, so a stored range always spans at least two
                    // questions, for example 3 to 4.
                    if (qidf == qidt) {
                        throw new Exception("Questions Dependency cannot be for one single question. You may add the content directly to the question");
                    }
                    if (qidf > qidt) {
                        throw new Exception("Questions Dependency TO is lower than the Starting-From");
                    }

                    // ID is set to NULL so the database assigns it; the TID, the dependency text
                    // and both range ends are written as quoted literals.
                    query = "insert into `etestqd`  set `ID`=NULL "
                            + ",`TID`='" + tid + "' "
                            + ",`Dependency`='" + dependency + "' "
                            + ",`QIDF`='" + qidf + "' "
                            + ",`QIDT`='" + qidt + "' ";
                    dbConnection.executeUpdate(query);

                    dbConnection.getAffectedRows();
                    // The success message is set once executeUpdate returns without throwing.
                    profile.setPendingMessage("Specified Questions Dependency  Added to E-Assessment with ID:" + tid + " ");
                } catch (SQLException ex) {
                    logSqlError(ex, profile, getServletName());
                } catch (Exception ex) {
                    profile.setPendingNotice(ex.getMessage());
                }
                // The reply is appended on success and on failure alike, so the same call reports
                // either outcome.
                appendReply(htmlBuilder, profile, null);
                break;

            default:
                // The form start writes rpMode 4, so submitting the form lands in the save branch
                // above.
                writeRegisterFormStart(htmlBuilder, profile, scriptName, "rpMode", "4");

                // The summary shows the loaded test read-only. The answer-options row is left out
                // for question type 1 and the time row for test type 2. Hidden TID and scriptname
                // fields carry the test and page back on submit.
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
                        + "</table>"
                        + "<hr/>"
                        + "<input type=\"hidden\" name=\"TID\" value=\"" + tid + "\" />"
                        + "<input type=\"hidden\" name=\"scriptname\" value=\"" + scriptName + "\" />");

                // The names Dependency, QIDF and QIDT match what the save branch reads; all three
                // inputs are marked required.
                writeTextArea(htmlBuilder, profile, "Dependency", "", translate(profile, "Dependency"), "htmleditable", true, "rows", "5");
                appendIfNotNull(htmlBuilder, "<h3 class='right'>Question Range:</h3>");
                writeNumberInput(htmlBuilder, profile, "QIDF", "", translate(profile, "From Question No."), true);
                writeNumberInput(htmlBuilder, profile, "QIDT", "", translate(profile, "To Question No."), true);

                writeDefaultFormButtons(htmlBuilder, profile, scriptName);
                break;
        }

        // Every mode that passes the checks ends here, and the built HTML is wrapped with the
        // translated page title.
        renderPageScripts(request, response, dbConnection, profile, translate(profile, "Add Questions Dependency To Specified E-Assessment"), htmlBuilder, mode);
    }

    // Returns a fixed description string for the servlet container.
    @Override
    public String getServletInfo() {
        return "Servlet/Page ETest_AddDependency";
    }

}
