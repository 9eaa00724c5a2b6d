/*
 * Shows one question dependency of an e-assessment and deletes it when its confirmation form is
 * posted back. dispatchRpMode reads TID and ID from the request, loads the assessment row through
 * TestQueryBuilder, then loads the etestq dependency row that matches both IDs. If either lookup
 * finds nothing, it stops without rendering. Without the Del parameter it builds an HTML summary
 * of the assessment and a read-only form carrying TID, ID and Del=1; with Del it deletes the row
 * and leaves a pending message or notice on the profile. Both branches end in renderPageScripts.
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

@WebServlet(name = "ETest_DelDependency", urlPatterns = {""
    + "/ETest_DelDependency", "/ETest_DelDependency.jsp"})
public class ETest_DelDependency extends BaseServlet {

    @Override
    public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, 
            DbConnection connection, UserProfile profile) throws ImportException, SQLException, IOException {

        // this section executes for every unique request to this servlet and secures the servlet
        processRequest(request, response, profile, connection);
        isRequestAllowed(request, profile, connection, "113,114,115", true);
        getScriptName(request);

        StringBuilder out = new StringBuilder();
        // rpMode is not used here except to be passed unchanged to renderPageScripts at the end.
        int rpMode=getRequestInt(request, "rpMode");

        int TID = getPositiveInt(request, "TID");
        int ID = getPositiveInt(request, "ID");
       
        // If getPositiveInt yields 0 for either ID, the request ends before any query and
        // renderPageScripts is never reached. For example, TID=7 with no ID stops at the second
        // check.
        if (TID == 0) {
            return;
        }
        if (ID == 0) {
            return;
        }
        // details saved here
        int type = 0;
        // These defaults matter only until the assessment row is read; every path that uses them
        // has already returned if no row was found.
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
        // Conditions for TestQueryBuilder, keyed by column name with string values.
        Map<String, String> conds = new HashMap<String, String>();

        conds.put("TID", TID + "");
        // User 1 gets no UserID condition, so that lookup uses TID and Published alone; for any
        // other user, the user's own id is added as a condition.
        if (profile.getUserId() != 1) {
            conds.put("UserID", profile.getUserId() + "");
        }
        // Published is fixed at 0 in the conditions; when no row matches, the request ends at the
        // check below, just as for an unknown TID.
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
        // Start and end times are converted to the user's time zone before display.
        startTime = convertDateAmPm(profile.timeZone, rsTc.getString("StartTime"));
        endTime = convertDateAmPm(profile.timeZone, rsTc.getString("EndTime"));
        termDescription = rsTc.getString("TermName");
        sessionDescription = rsTc.getString("SessionName");

        String dependency = "";
        int qidf = 0;
        int qidt = 0;
        // The dependency is looked up by both ID and TID, so an ID that belongs to another
        // assessment returns no row and the request ends here.
        rsTc = connection.executeQuery("SELECT * FROM `etestqd` where  `ID`=" + ID + " and `TID`=" + TID);

        if (!rsTc.next()) {
            return;
        }

        dependency = rsTc.getString("Dependency");
        qidf = rsTc.getInt("QIDF");
        qidt = rsTc.getInt("QIDT");

        // The form built below carries Del=1 as a hidden field, so the first visit shows the
        // details and posting that form takes the delete branch.
        boolean isDelPosted = toBoolean(getRequestValue(request, "Del"));
        if (isDelPosted) {// process post, show post result or information
            try {
                // checkFormSubmission runs before the delete inside the try, so if it throws, the
                // row stays in place and the exception message becomes the pending notice.
                checkFormSubmission(request, connection, profile);
                // The delete matches on ID alone; the lookup above has already confirmed that this
                // ID belongs to TID.
                connection.executeUpdate("delete from `etestqd`  where `ID`=" + ID);
                // The message reports the assessment's TID, not the dependency's ID.
                profile.setPendingMessage("Specified Question Dependency Deleted in E-Assessment with ID:" + TID + " ");

            } catch (Exception ex) {
                profile.setPendingNotice(ex.getMessage());
            }
        } else {

            // process to get information to display on form before any request post
            
            appendIfNotNull(out, "<table class=\"table table-condensed table-striped\">"
                    + "<tr><td>E-Assessment ID:</td><td>" + TID + "</td></tr>"
                    + "<tr><td>Name:</td><td>" + escapeHtmlEntities(description) + "</td></tr>"
                    + "<tr><td>Type:</td><td>" + typeDescription + "</td></tr>"
                    + "<tr><td>" + profile.getClassLabel() + " Group:</td><td>" + escapeHtmlEntities(classGroup) + "</td></tr>"
                    + "<tr><td>" + profile.getClassLabel() + ":</td><td>" + escapeHtmlEntities(className) + "</td></tr>"
                    + "<tr><td>Subject:</td><td>" + escapeHtmlEntities(subjectName) + "</td></tr>"
                    + "<tr><td>Questions Type:</td><td>" + (tQuestionType == 0 ? "OBJECTIVE" : "THEORY") + "</td></tr>"
                    + "<tr><td>Questions Uses Dependency:</td><td>" + (tQDependency == 0 ? "NO" : "YES") + "</td></tr>"
                    + "<tr><td>Questions Randomized:</td><td>" + (tRandomizeQ == 0 ? "NO" : "YES") + "</td></tr>"
                    + (tQuestionType == 1 ? "" : "<tr><td>Answer Options Randomized:</td><td>" + (tRandomizeA == 0 ? "NO" : "YES") + "</td></tr>")
                    + (type == 2 ? "" : "<tr><td>Total Time Allowed In Munites:</td><td>" + timeAllowed + "</td></tr>")
                    + "<tr><td>Assessment Start Time:</td><td>" + startTime + "</td></tr>"
                    + "<tr><td>Assessment Stop Time:</td><td>" + endTime + "</td></tr>"
                    + "<tr><td>Term:</td><td>" + escapeHtmlEntities(termDescription) + "</td></tr>"
                    + "<tr><td>Session:</td><td>" + escapeHtmlEntities(sessionDescription) + "</td></tr>"
                     + "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>" 
                     + "</table>" + "<hr/>"
                    + " <form  " 
                    + "  method=\"post\"     targetcontainer=\"1\" action=\"ETest_DelDependency.jsp\" >\n"
                    + "<input type=\"hidden\" name=\"TID\" value=\"" + TID + "\" />"
                    + "<input type=\"hidden\" name=\"ID\" value=\"" + ID + "\" />"
                    + "<input type=\"hidden\" name=\"Del\" value=\"1\" />");      
         
            // The From and To inputs have no name attribute, so the browser does not submit them;
            // the posted form carries only the hidden TID, ID and Del fields.
            appendIfNotNull(out,"<div>"+"Dependency: "+encodeText(dependency)+"</div>\n"
              +"<h3 class='left'>" +  "Question Range:" +"</h3>"                    
                     + "<label>From: " + "<input value=\"" + qidf + "\" readonly /></label>\n"
                    + "<label>To: " + "<input value=\"" + qidt + "\" readonly /></label>\n"                   
                    + "                <div class=\"box-footer mainformcontrols\">\n"
                    + "                <input type=\"submit\" class=\"btn btn-primary\"  value=\""+"Delete Dependency"+"\"    />\n"
                    + "                </div>\n"
                    + "            </form>\n" 
            );
        }        
        // Both branches reach this call. After a delete the buffer is still empty, so this method
        // supplies only the title, and the outcome travels as the pending message or notice on the
        // profile.
        renderPageScripts(request, response, connection, profile,translate(profile,"Delete Specified Question Dependency In Specified E-Assessment"), out,rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page ETest_DelDependency";
    }
}
