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
 * E-Assessment Questions Dependency Edit Servlet is used for showing the e-assessment questions dependency editing environment
 * of an unpublished E-Assessment. Users other than the main administrator may only manage dependencies of their own
 * E-Assessments. Input from this servlet is sent back to this servlet also.
 */
@WebServlet(name = "ETest_EditDependency", urlPatterns = {"/ETest_EditDependency", "/ETest_EditDependency.jsp"})
public class ETest_EditDependency extends BaseServlet {

    /**
     * <p>
     * Returns short description of servlet.</p>
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page ETest_EditDependency";
    }

    @Override
    public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserProfile user) throws ImportException, SQLException, IOException {
        processRequest(request, response, user, db);
        isRequestAllowed(request, user, db, "113,114,115", true);
        String scriptName = getScriptName(request);
        StringBuilder materialMain = new StringBuilder();
        int rpMode = getRequestInt(request, "rpMode");
        // Both the assessment TID and the dependency ID are required. Either one missing or
        // non-positive ends the request without output.
        int tid = getPositiveInt(request, "TID");

        int id = getPositiveInt(request, "ID");

        if (tid == 0) {
            return;
        }
        if (id == 0) {
            return;
        }

        QueryResult sqr;
        Map q = new HashMap();
        q.put("TID", tid + "");
        // Same parent filter as in the assessment editor. The main administrator (user 1) sees any
        // assessment, others only their own, and only unpublished ones match.
        if (user.getUserId() != 1) {
            q.put("UserID", user.getUserId() + "");
        }
        q.put("Published", "0");
        sqr = db.executeQuery("SELECT " + TestQueryBuilder.buildTestQuery(q));
        if (sqr.next()) {
            // These values feed only the read-only summary table in the form.
            int type = sqr.getInt("Type");
            String typeDescription = sqr.getString("TypeDescription");
            String description = sqr.getString("Description");
            String subject = sqr.getString("Subject");
            String groupName = sqr.getString("GroupName");
            String className = sqr.getString("ClassName");

            int questionType = sqr.getInt("QuestionType");
            int qDepend = sqr.getInt("QDependency");
            int rQuestions = sqr.getInt("RandomizeQ");
            int rAnswers = sqr.getInt("RandomizeA");
            int timeAllowed = sqr.getInt("TimeAllowed");
            String stime = convertDateAmPm(user.timeZone, sqr.getString("StartTime"));
            String etime = convertDateAmPm(user.timeZone, sqr.getString("EndTime"));

            String termname = sqr.getString("TermName");
            String sessionname = sqr.getString("SessionName");

            {
                String dependency = "";
                int qidf = 0, qidt = 0;
                // The dependency row must belong to this assessment through its TID. If it does
                // not, the request ends without output, so an ID from another assessment cannot be
                // edited here.
                sqr = db.executeQuery("SELECT * FROM `etestqd` where  `ID`=" + id + " and `TID`=" + tid);
                if (sqr.next()) {
                    dependency = sqr.getString("Dependency");
                    qidf = sqr.getInt("QIDF");
                    qidt = sqr.getInt("QIDT");
                } else {
                    return;
                }
                switch (rpMode) {
                    case 1:
                    case 2:
                        break;

                    case 4:
                    case 5: {
                        try {
                            checkFormSubmission(request, db, user);
                            String nDependency = getRequestDate(request, "Dependency");
                            int nQidf = getPositiveInt(request, "QIDF");
                            int nQidt = getPositiveInt(request, "QIDT");
                            // The dependency text must be non-blank, both bounds must be positive,
                            // and From must be strictly below To. QIDF 3 and QIDT 7 pass, 5 and 5
                            // is rejected as a single question, and 7 and 3 is rejected as
                            // reversed.
                            if (nDependency.trim().isEmpty()) {
                                throw new Exception("Dependency was not specified");
                            }
                            if (nQidf == 0) {
                                throw new Exception("Questions Dependency Starting-From was not specified");
                            }
                            if (nQidt == 0) {
                                throw new Exception("Questions Dependency TO was not specified");
                            }
                            if (nQidf == nQidt) {
                                throw new Exception("Questions Dependency cannot be for one single question. You may add the content directly to the question");
                            }
                            if (nQidf > nQidt) {
                                throw new Exception("Questions Dependency TO is lower than the Starting-From");
                            }


                            // The update filters by ID only. The match to this TID was already
                            // confirmed by the lookup above.
                            db.executeUpdate("update `etestqd`  set `Dependency`='" + nDependency + "' "
                                    + ",`QIDF`='" + nQidf + "' "
                                    + ",`QIDT`='" + nQidt + "' "
                                    + " where `ID`=" + id + "");
                            user.setPendingMessage("Specified Questions Dependency  Updated in E-Assessment with ID:" + tid + " ");

                        } catch (SQLException sqle) {
                            // SQL errors are logged rather than shown. Any other exception's
                            // message becomes the notice, and the reply below renders either
                            // outcome.
                            logSqlError(sqle, user, getServletName());
                        } catch (Exception e) {
                            user.setPendingNotice(e.getMessage());
                        }
                        appendReply(materialMain, user, null);
                    }
                    break;
                    default: {
                        // The form posts back with rpMode 5. TID and ID travel as hidden fields so
                        // the save finds the same parent and dependency rows.
                        writeRegisterFormStart(materialMain, user, scriptName, new String[]{"rpMode", "5"});
                        // The assessment details are shown read-only. The answer-shuffling row is
                        // left out for Theory (1), and the time row is left out for type 2.
                        appendIfNotNull(materialMain, "<table class=\"table table-condensed table-striped\">"
                                + "<tr><td>E-Assessment ID:</td><td>" + tid + "</td></tr>"
                                + "<tr><td>Name:</td><td>" + description + "</td></tr>"
                                + "<tr><td>Type:</td><td>" + typeDescription + "</td></tr>"
                                + "<tr><td>" + user.getClassLabel() + " Group:</td><td>" + groupName + "</td></tr>"
                                + "<tr><td>" + user.getClassLabel() + ":</td><td>" + className + "</td></tr>"
                                + "<tr><td>" + user.getSubjectLabel() + ":</td><td>" + subject + "</td></tr>"
                                + "<tr><td>Questions Type:</td><td>" + (questionType == 0 ? "OBJECTIVE" : "THEORY") + "</td></tr>"
                                + "<tr><td>Questions Uses Dependency:</td><td>" + (qDepend == 0 ? "NO" : "YES") + "</td></tr>"
                                + "<tr><td>Questions Randomized:</td><td>" + (rQuestions == 0 ? "NO" : "YES") + "</td></tr>"
                                + (questionType == 1 ? "" : "<tr><td>Answer Options Randomized:</td><td>" + (rAnswers == 0 ? "NO" : "YES") + "</td></tr>")
                                + (type == 2 ? "" : "<tr><td>Total Time Allowed In Munites:</td><td>" + timeAllowed + "</td></tr>")
                                + "<tr><td>Assessment Start Time:</td><td>" + stime + "</td></tr>"
                                + "<tr><td>Assessment Stop Time:</td><td>" + etime + "</td></tr>"
                                + "<tr><td>Term:</td><td>" + termname + "</td></tr>"
                                + "<tr><td>Session:</td><td>" + sessionname + "</td></tr>"
                                + "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>"
                                + "</table>"
                                + "<hr/><input type=\"hidden\" name=\"TID\" value=\"" + tid + "\" />"
                                + "<input type=\"hidden\" name=\"ID\" value=\"" + id + "\" />");
                        writeTextArea(materialMain, user, "Dependency",
                                dependency, translate(user, "Dependency"), "htmleditable", true, new String[]{"rows", "5"});
                        appendIfNotNull(materialMain, "<h3 class='right'>Question Range:</h3>");
                        // The range bounds are question numbers, both required. The save branch
                        // rejects ranges that are empty, single or reversed.
                        writeNumberInput(materialMain, user, "QIDF", qidf + "", translate(user, "From Question No."), true);
                        writeNumberInput(materialMain, user, "QIDT", qidt + "", translate(user, "To Question No."), true);

                        writeDefaultFormButtons(materialMain, user, scriptName);

                    }
                    break;
                }
            }

            renderPageScripts(request, response, db, user, translate(user, "Edit Specified Questions Dependency In Specified E-Assessment"), materialMain, rpMode);

            return;
        }
    }

}
