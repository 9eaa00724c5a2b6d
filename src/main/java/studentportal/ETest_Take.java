/*
 * Lists the assessments the logged-in student can take, newest ID first. The query builder filters
 * them by time and student eligibility for the student's class group and class. Each row links to
 * etest_take_pre.jsp with the assessment ID, behind a confirmation prompt.
 */
package studentportal;

import basetools.TestQueryBuilder;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;

import unnamed.DbConnection;
import unnamed.QueryResult;

@WebServlet(name = "sp_ETest_Take", urlPatterns = {"/etest_take", "/etest_take.jsp"})
public class ETest_Take extends PageStructure {
    @Override
    public void writeContent(HttpServletRequest request, StringBuilder pageString, DbConnection con, StudentSession su) {
        // Nothing is rendered when the module check fails.
        if (!checkModuleAccess(pageString, su, con, 3, true)) return;

        appendIfNotNull(pageString, "<div class='clear'></div>"
                + "<h3 class='pagetitle'>"
                + "View/Take E-Assessments</h3>"
                + "<div  class=\"scrolldiv table-responsive\">"
                + "             <table class='table table-condensed table-striped table-bordered'>"
                + "             <thead>"
                + "            <tr>"
                + "              <th></th>"
                + "              <th>Name</th>"
                + "              <th>Type</th>"
                + "              <th>" + su.getSubjectLabel() + "</th>"
                + "              <th title=\"Question Type\">Q.Type</th>"
                + "              <th title=\"Total Question\">TQ</th>"
                + "              <th>Time Allowed</th>"
                + "              <th>Start</th>"
                + "              <th>Stop</th>"
                + "             </tr>"
                + "            </thead>"
                + "            <tbody>"
        );

        // TakeAbleByTime and TakeAbleByStudent are set to 1 and passed along with the class group
        // and class; which tests qualify is decided inside the builder.
        Map<String, String> params = new HashMap<>();
        params.put("TakeAbleByTime", "1");
        params.put("TakeAbleByStudent", "1");
        params.put("SClassGroupID", su.getClassGroupId()+"");
        params.put("SClassID", su.getClassId()+"");
        QueryResult rsQuery = con.executeQuery("SELECT " + TestQueryBuilder.buildTestQuery(params) + " order by `ID` desc ");
        while (rsQuery.next()) {
            // The Start cell and the name cell both link to the same page. The description is
            // encoded as a JavaScript string inside an HTML attribute for the confirm prompt, and
            // as HTML for the link text, using helpers from ETest_Practise. A TimeAllowed of 0 or
            // less leaves its cell blank; otherwise it reads like "30 MINUTES". Start and stop
            // times are converted to the session time zone.
            appendIfNotNull(pageString, ""
                    + "<tr>"
                    + "<td><a onclick=\"return confirm('Are you sure you want to take: " + ETest_Practise.encodeJsInHtml(rsQuery.getString("Description")) + " Now?')\""
                    + " href='etest_take_pre.jsp?ID=" + rsQuery.getString("ID") + "'>" + "Start" + "</a></td>"
                    + "<td><a onclick=\"return confirm('Are you sure you want to take: " + ETest_Practise.encodeJsInHtml(rsQuery.getString("Description")) + " Now?')\""
                    + " href='etest_take_pre.jsp?ID=" + rsQuery.getString("ID") + "'>" + ETest_Practise.encodeHtml(rsQuery.getString("Description")) + "</a></td>"
                    + "<td>" + rsQuery.getString("TypeDescription") + "</td>"
                    + "<td>" + rsQuery.getString("Subject") + "</td>"
                    + "<td>" + ((rsQuery.getInt("QuestionType") == 0) ? "OBJECTIVE" : "THEORY") + "</td>"
                    + "<td>" + (rsQuery.getString("TotalQuestions")) + "</td>"
                    + "<td>" + (rsQuery.getInt("TimeAllowed") > 0 ? rsQuery.getString("TimeAllowed") + " MINUTES" : "") + "</td>"
                    + "<td>" + (convertTimeAmPmDate(su.timeZone, rsQuery.getString("StartTime"))) + "</td>"
                    + "<td>" + (convertTimeAmPmDate(su.timeZone, rsQuery.getString("EndTime"))) + "</td>"
                    + "  </tr>"
            );
        }
        // Closes the table and the scrolling wrapper opened before the loop; with no matching
        // tests, only the header row remains.
        appendIfNotNull(pageString, "</tbody></table>"
                + "</div>"
                + "<div class='clear'></div>"
                + "\t");
    }
}
