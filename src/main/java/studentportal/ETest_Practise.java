/*
 * Lists the practise tests a student may open, filtered by subject, class group, term and session
 * from the request, and links each to the pre-start page. Filter values are read from the request,
 * collected into a key map, turned into a query by the shared test query builder, and rendered as
 * table rows. A filter form follows, pre-filled with the current values. Two helpers escape
 * database text for HTML and for JavaScript strings inside HTML attributes.
 */
package studentportal;

import basetools.TestQueryBuilder;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;

import unnamed.DbConnection;
import unnamed.QueryResult;

@WebServlet(name = "sp_ETest_Practise", urlPatterns = {"/etest_practise", "/etest_practise.jsp"})
public class ETest_Practise extends PageStructure {

    @Override
    public void writeContent(HttpServletRequest req, StringBuilder outt, DbConnection dbc, StudentSession ss) {
        // Nothing else is written when the module check fails or the session has practise switched
        // off; the table is only opened after both checks pass.
        if (!checkModuleAccess(outt, ss, dbc, 3, true)) {
            return;
        }
        if (ss.getIntAttribute("allowetestpractise") == 0) {
            return;
        }

        appendIfNotNull(outt, "<div class='clear'></div><h3 class='pagetitle'>View/Practise E-Assessments</h3>" + "<div  class=\"scrolldiv table-responsive\">"
                + "             <table class='table table-condensed table-striped table-bordered'>" + "             <thead>"
                + "            <tr>" + "              <th>S/N</th>" + "              <th>Name</th>"
                + "              <th>Type</th>" + "              <th>" + ss.getSubjectLabel() + "</th>" + "              <th>" + ss.getClassLabel()
                + "</th>" + "              <th>" + ss.getClassLabel() + "Group" + "</th>" + "              <th title=\"Question Type\">Q.Type</th>"
                + "              <th title=\"Total Question\">TQ</th>" + "              <th>Total Score</th>"
                + "              <th>Time Allowed</th>" + "              <th>" + ss.getTermLabel() + "</th>" + "              <th>"
                + ss.getSessionLabel() + "</th>" + "             </tr>" + "            </thead>" + "            <tbody>");
        // Each filter stays empty unless the raw request text is present, in which case the
        // escaped form is kept.
        String giGroupID = "", giTerm = "", giSession = "", giSubject = "";
        if (isNotNullString(getRequestText(req, "Group"))) {
            giGroupID = getRequestEscaped(req, "Group");
        }
        if (isNotNullString(getRequestText(req, "Term"))) {
            giTerm = getRequestEscaped(req, "Term");
        }
        if (isNotNullString(getRequestText(req, "Session"))) {
            giSession = getRequestEscaped(req, "Session");
        }
        if (isNotNullString(getRequestText(req, "Subject"))) {
            giSubject = getRequestEscaped(req, "Subject");
        }
        final Map<String, String> sqrange = new HashMap<String, String>();

        if (isNotBlank(giSubject)) {
            sqrange.put("Subject", giSubject);
        }
        if (isNotBlank(giGroupID)) {
            sqrange.put("ClassGroupID", giGroupID);
        }

        if (isNotBlank(giTerm)) {
            sqrange.put("Term", giTerm);
        }
        if (isNotBlank(giSession)) {
            sqrange.put("Session", giSession);
        }
        // The current term and session are used only when no filter was given at all; a request
        // with only Subject, for example, puts no Term or Session key in the map.
        if (sqrange.isEmpty()) {
            sqrange.put("Term", ss.getCurrentTerm() + "");
            sqrange.put("Session", ss.getCurrentSessionId() + "");
        }
        // These keys are added after the emptiness check, so they never count as user filters and
        // are sent on every request.
        sqrange.put("PractiseAbleByStudent", "1");
        sqrange.put("SClassGroupID", ss.getClassGroupId() + "");
        sqrange.put("SClassID", ss.getClassId() + "");
        int c = 0;
        // Newest tests first by `ID`, capped at 20 rows.
        final QueryResult rs = dbc.executeQuery("SELECT " + TestQueryBuilder.buildTestQuery(sqrange) + " order by `ID` desc limit 20 ");
        while (rs.next()) {
            c += 1;
            // `c` numbers the rows from 1. Both the S/N link and the description link go to the
            // pre-start page with the test ID. A `QuestionType` of 0 shows OBJECTIVE and any other
            // value shows THEORY. A `TimeAllowed` of zero or less leaves the cell blank.
            appendIfNotNull(outt, "<tr><td>" + c + "<a onclick=\"return confirm('Are you sure you want to practise: " + encodeJsInHtml(rs.getString("Description")) + " Now?')\""
                    + " href='etest_practise_pre.jsp?ID=" + encodeHtml(rs.getString("ID")) + "'>" + " Start" + "</a></td>"
                    + "<td><a onclick=\"return confirm('Are you sure you want to practise: " + encodeJsInHtml(rs.getString("Description")) + " Now?')\""
                    + " href='etest_practise_pre.jsp?ID=" + encodeHtml(rs.getString("ID")) + "'>" + encodeHtml(rs.getString("Description")) + "</a></td>" + "<td>" + encodeHtml(rs.getString("TypeDescription"))
                    + "</td>" + "<td>" + encodeHtml(rs.getString("Subject")) + "</td>" + "<td>" + encodeHtml(rs.getString("ClassName")) + "</td>" + "<td>" + encodeHtml(rs.getString("GroupName"))
                    + "</td>" + "<td>" + (rs.getInt("QuestionType") == 0 ? "OBJECTIVE" : "THEORY") + "</td>" + "<td>" + encodeHtml(rs.getString("TotalQuestions"))
                    + "</td>" + "<td>" + encodeHtml(rs.getString("TotalScoreObtainable")) + "</td>" + "<td>"
                    + (rs.getInt("TimeAllowed") > 0 ? encodeHtml(rs.getString("TimeAllowed")) + " MINUTES" : "") + "</td>" + "<td>" + encodeHtml(rs.getString("TermName")) + "</td>"
                    + "<td>" + encodeHtml(rs.getString("SessionName")) + "</td>" + "  </tr>");
        }
        appendIfNotNull(outt, "</tbody></table>" + "</div>" + "<div class='clear'></div>" + "\t               <hr width='100%' />\n"
                + "<form method='post' > <div class='hideonprint'>");

        String scriptName = getScriptName(req);

        writeTextField(outt, ss, "Subject", giSubject, ss.getSubjectLabel());
        appendClassGroupSelect(outt, ss, dbc, toInt(giGroupID), false, scriptName, "Group", null);
        // With no session filter the default term selector is used; otherwise the parsed session
        // and term are preselected.
        if (giSession.isEmpty()) {
            appendTermSelect(outt, dbc, ss);
        } else {
            appendTermSelect(outt, dbc, ss, toInt(giSession), toInt(giTerm), false);
        }
        appendIfNotNull(outt, "<input type='submit' class='btn-blue' value='Get Assessments' name='search'></div></form><div class='clear'></div>");
    }

    // `String.valueOf` turns a null into the text "null", so a missing column prints that word
    // instead of failing. Only the five characters listed are replaced; for example, `A&B<'`
    // becomes `A&amp;B&lt;&#39;`. The extra 16 in the capacity leaves room for a few entities.
    static String encodeHtml(String s) {
        String v = String.valueOf(s);
        StringBuilder sb = new StringBuilder(v.length() + 16);
        for (char ch : v.toCharArray()) {
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    // Backslash-escapes the text for a quoted JavaScript literal first, then HTML-encodes the
    // result, because the browser decodes the attribute before the script runs. For example,
    // `O'Neil` becomes `O\'Neil`, then `O\&#39;Neil`, and is decoded back to `O\'Neil` inside the
    // `confirm` string. In the reverse order the quote would already be `&#39;` when the
    // JavaScript pass ran, so it would be decoded to a bare quote and end the string early.
    static String encodeJsInHtml(String s) {
        String v = String.valueOf(s);
        StringBuilder sb = new StringBuilder(v.length() + 16);
        for (char ch : v.toCharArray()) {
            switch (ch) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default: sb.append(ch);
            }
        }
        return encodeHtml(sb.toString());
    }
}
