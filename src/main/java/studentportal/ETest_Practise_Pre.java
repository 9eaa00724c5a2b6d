/*
 * Shows the details of one practise test, chosen by the request's ID, before the student starts
 * it. The test is looked up with the same query builder as the list page, restricted by the
 * student's class and group and the practisable flag. It renders type, class, subject, question
 * type, term, session, question count, score and instructions, plus a link to the start page. When
 * no row matches, nothing is written after the checks.
 */
package studentportal;

import basetools.TestQueryBuilder;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;

import unnamed.DbConnection;
import unnamed.QueryResult;

@WebServlet(name = "sp_ETest_Practise_Pre", urlPatterns = {"/etest_practise_pre", "/etest_practise_pre.jsp"})
public class ETest_Practise_Pre extends PageStructure {

    @Override
    public void writeContent(HttpServletRequest req, StringBuilder outt, DbConnection dbc, StudentSession ss) {
        // Same module and session gate as the list page, so this page cannot be reached when the
        // list is hidden.
        if (!checkModuleAccess(outt, ss, dbc, 3, true)) {
            return;
        }
        if (ss.getIntAttribute("allowetestpractise") == 0) {
            return;
        }
        // A result of 0 is treated as no assessment given and passed to `throwError`.
        int id = getEscapedPositiveInt(req, "ID");
        if (id == 0) {
            throwError("Assessment info not provided");
        }
        final Map<String, String> sqrange = new HashMap<String, String>();

        sqrange.put("TID", "" + id);
        sqrange.put("SClassGroupID", ss.getClassGroupId() + "");
        sqrange.put("SClassID", ss.getClassId() + "");
        sqrange.put("PractiseAbleByStudent", "1");

        final QueryResult rs = dbc.executeQuery("SELECT " + TestQueryBuilder.buildTestQuery(sqrange) + "  ");
        int QuestionType = 0, TotalQuestions = 0, TotalScoreObtainable = 0, TotalQuestionsTakable = 0;
        String TypeDescription = "", ClassName = "", GroupName = "", Subject = "", TermName = "", SessionName = "", Instructions = "";
        // Only the first row is used. With no row, the locals keep their empty defaults and no
        // markup is written.
        if (rs.next()) {
            Subject = rs.getString("Subject");
            GroupName = rs.getString("GroupName");
            ClassName = rs.getString("ClassName");

            QuestionType = rs.getInt("QuestionType");

            TermName = rs.getString("TermName");
            SessionName = rs.getString("SessionName");
            TotalQuestions = rs.getInt("TotalQuestions");
            TotalQuestionsTakable = rs.getInt("TotalQuestionsTakable");
            // A takable count of 0 falls back to the full count, so a test with 40 questions and 0
            // takable shows 40.
            if (TotalQuestionsTakable == 0) {
                TotalQuestionsTakable = TotalQuestions;
            }

            TotalScoreObtainable = rs.getInt("TotalScoreObtainable");
            Instructions = rs.getString("Instructions");

            TypeDescription = rs.getString("TypeDescription");

            // Instructions are HTML-encoded before newlines become `<br/>`, so the inserted tags
            // are not escaped. The start link uses the parsed integer `id` directly.
            appendIfNotNull(outt, "<div class='clear'></div>"
                    + "<h3 class='pagetitle'>" + encodeHtml(rs.getString("Description")) + "</h3>" + "<table class=\"table table-condensed table-striped table-bordered\">"
                    + "<tr><td>Type:</td><td>" + encodeHtml(TypeDescription) + "</td></tr>"

                    + "<tr><td>" + ss.getClassLabel() + " / " + ss.getClassLabel() + " Group:</td><td>" + encodeHtml(ClassName) + " / " + encodeHtml(GroupName) + "</td></tr>"
                    + "<tr><td>" + ss.getSubjectLabel() + ":</td><td>" + encodeHtml(Subject) + "</td></tr>"
                    + "<tr><td>Questions Type:</td><td>" + (QuestionType == 0 ? "OBJECTIVE" : "THEORY") + "</td></tr>"

                    + "<tr><td>" + ss.getTermLabel() + " / " + ss.getSessionLabel() + ":</td><td>" + encodeHtml(TermName) + " / " + encodeHtml(SessionName) + "</td></tr>"
                    + "<tr><td>Total Questions:</td><td >" + TotalQuestionsTakable + "</td></tr>"
                    + "<tr><td>Score Obtainable:</td><td >" + TotalScoreObtainable + "</td></tr>" + "</table>" + "<h3>Instructions</h3>"
                    + "<div class=\"Instructions\">" + replaceText("\\n", "<br/>", encodeHtml(Instructions)) + "</div>"
                    + "<div class='clear'></div><div class='center'><a type='button' class='btn-blue pagenationb' "
                    + "href='etest_practise_start.jsp?ID=" + id + "'  >Start E-Assessment Practise</a></div>");
        }
    }

    // Same five-character escaping as the list page's helper; a null value is printed as the text
    // "null".
    private static String encodeHtml(String s) {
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
}
