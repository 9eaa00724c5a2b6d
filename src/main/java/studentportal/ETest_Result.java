/*
 * Lists the logged-in student's assessment results as a table, followed by a date-range form that
 * posts back to the same page. Without a start date, the list is filtered to the session's current
 * term and session. With a start date, the range is applied to StartTime. Query building is
 * delegated to TestQueryBuilder.buildTestResultQuery. Rows whose StudentCanDetails is 1 link to
 * etest_result_details.jsp with the row's ID.
 */
package studentportal;

import basetools.TestQueryBuilder;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;

import unnamed.DbConnection;
import unnamed.QueryResult;

@WebServlet(name = "sp_ETest_Result", urlPatterns = {"/etest_result", "/etest_result.jsp"})
public class ETest_Result extends PageStructure {
    @Override
    public void writeContent(HttpServletRequest request, StringBuilder pageString, DbConnection con, StudentSession su) {

        // Nothing is rendered when the module check fails.
        if (!checkModuleAccess(pageString, su, con, 3, true)) return;

        // A zero allowetestresultview attribute on the session hides the whole page, including the
        // date form.
        if (su.getIntAttribute("allowetestresultview") == 0) return;
        appendIfNotNull(pageString, "<div class='clear'></div>"
                + "<h3 class='pagetitle'>"
                + "View E-Assessment Results</h3>"
                + "<div  class=\"scrolldiv table-responsive\">"
                + "             <table class='table table-condensed table-striped table-bordered'>"
                + "             <thead>"
                + "            <tr>"
                + "              <th>Marked</th>"
                + "              <th>Name</th>"
                + "              <th>Type</th>"
                + "              <th>" + su.getSubjectLabel() + "</th>"
                + "              <th>Score Obtained</th>"
                + "              <th>Score Obtainable</th>"
                + "              <th>Date/Time</th>"
                + "              <th>" + su.getTermLabel() + "</th>"
                + "              <th>" + su.getSessionLabel() + "</th>"
                + "             </tr>"
                + "            </thead>"
                + "            <tbody>"
        );
        // Empty strings mean no range; each date is read escaped only when its raw value is
        // non-empty.
        String startDate = "", stopDate = "";
        if (isNotNullString(getRequestText(request, "startDate"))) {
            startDate = getRequestEscaped(request, "startDate");
        }
        if (isNotNullString(getRequestText(request, "stopDate"))) {
            stopDate = getRequestEscaped(request, "stopDate");
        }
        Map<String, String> params = new HashMap<>();
        params.put("StudentID", su.getUserId()+"");
        // The stop date is passed even when empty, as long as a start date exists, and both are
        // applied to StartTime. Without a start date, the filter uses the session's current term
        // and session ID instead.
        if (isNotBlank(startDate)) {
            params.put("startDate", startDate+"");
            params.put("stopDate", stopDate+"");
            params.put("DateObject", "StartTime");
        } else {
            params.put("Term",su.getCurrentTerm()+"");
            params.put("Session",su.getCurrentSessionId()+"");

        }
        // Passed to the query builder as is; the sort it selects is decided there.
        params.put("orderby", "1");
        QueryResult rsQuery = con.executeQuery("SELECT " + TestQueryBuilder.buildTestResultQuery(params));
        while (rsQuery.next()) {
            // Marked 1 shows a tick and any other value a pending icon. A ScoreEarned of 0 or less
            // prints as an empty cell. StartTime is printed as returned, not converted to the
            // session time zone.
            appendIfNotNull(pageString, "<tr>"
                    + "<td>" + ((rsQuery.getInt("Marked") == 1) ? "<img src='../res/img/yes.gif' alt='YES' />" : "<img src='../res/img/pending.png' alt='PENDING' />") + "</td>"
                    + "<td>" + ((rsQuery.getInt("StudentCanDetails") == 1 ? "<a href='etest_result_details.jsp?ID=" + rsQuery.getString("ID") + "'>" + rsQuery.getString("Description") + "</a>" : rsQuery.getString("Description"))) + "</td>"
                    + "<td>" + rsQuery.getString("TypeDescription") + "</td>"
                    + "<td>" + rsQuery.getString("Subject") + "</td>"
                    + "<td>" + (rsQuery.getInt("ScoreEarned") > 0 ? rsQuery.getString("ScoreEarned") : "") + "</td>"
                    + "<td>" + rsQuery.getString("TotalScoreObtainable") + "</td>"
                    + "<td>" + (rsQuery.getString("StartTime")) + "</td>"
                    + "<td>" + rsQuery.getString("TermName") + "</td>"
                    + "<td>" + rsQuery.getString("SessionName") + "</td>"
                    + "  </tr>"
            );
        }
        // The form posts back to this page, so a submitted range re-runs the query above with the
        // new dates.
        appendIfNotNull(pageString, "</tbody></table></div>"
                + "<div class='clear'></div>"
                + "\t               <hr width='100%' />\n"
                + "<form method='post' action='etest_result.jsp' >"
                + " <div class='hideonprint'>"
        );
        // Prefills the range inputs with the values just used, so resubmitting keeps the same
        // filter.
        writeDateRangeInputs(pageString, su, "", startDate, stopDate, false);
        appendIfNotNull(pageString, "<input type='submit' class='btn-blue' value='Get Results' name='search'>"
                + "</div>"
                + "</form>"
                + "<div class='clear'></div>");
    }
}
