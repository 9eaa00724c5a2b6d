/*
 * Serves a page for browsing e-assessment questions: any rpMode other than 1 to 5 renders a search
 * form, while rpMode 1 to 3 reads the submitted filters and builds a paged query through
 * TestQueryBuilder. Mode 1 writes the matching rows as an HTML table and mode 2 as an XML data
 * block. Request parameters become a filter map, and a PageInfo from buildPaging supplies the
 * select prefix and limit clause. The finished query string is also passed to the page-navigation
 * helpers. Every branch adds markup to one buffer that renderPageScripts outputs after the switch,
 * and users lacking rights 113 and 114 see only questions whose FormMasterID is their own user ID.
 */
package etest;

import basetools.ImportException;
import java.sql.SQLException;
import java.io.IOException;

import basetools.BaseServlet;
import basetools.PageInfo;
import basetools.TestQueryBuilder;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import session.UserProfile;

import unnamed.DbConnection;
import unnamed.QueryResult;

/**
 * Registered under two URL patterns, so both the servlet path and the legacy .jsp path reach the
 * same handler.
 */
@WebServlet(name = "ETest_ViewQuestions", urlPatterns = { "/ETest_ViewQuestions", "/ETest_ViewQuestions.jsp" })
public class ETest_ViewQuestions extends BaseServlet {

    // Branches on the integer rpMode request parameter; all branches fill one StringBuilder that
    // is rendered once at the end, so a branch that adds nothing still yields the page shell with
    // its title.
    @Override
    public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, DbConnection conn,
            UserProfile profile) throws ImportException, SQLException, IOException {
        processRequest(request, response, profile, conn);
        // Rights 113, 114 and 115 are the set checked for the page as a whole; 113 and 114 are
        // checked again below to decide whether results are scoped to the current user.
        isRequestAllowed(request, profile, conn, "113,114,115", true);

        String scriptName = getScriptName(request);
        StringBuilder html = new StringBuilder();
        int rpMode = getRequestInt(request, "rpMode");

        switch (rpMode) {
        case 1:
        case 2:
        case 3: {
            QueryResult rs;
            // Start and stop dates come from the request or profile defaults; they are cleared
            // when DateObject is "-1", and blank dates are left out of the filter map.
            String startDate = getStartDate(request, profile);
            String stopDate = getStopDate(request, profile);
            int n = 0;

            String FormMasterID = "";
            String SubjectIDs = "";

            // Defaults to DateTime, the value the search form's "Date Created" radio submits;
            // because it is added to the filter map whenever non-blank, the "-1" choice is passed
            // to the query builder as well.
            String DateObject = "DateTime";
            if (isNotBlank(getRequestText(request, "DateObject"))) {
                DateObject = getRequestEscaped(request, "DateObject");
            }
            // "-1" means the date range is ignored
            if (DateObject.equalsIgnoreCase("-1")) {
                startDate = "";
                stopDate = "";
            }

            // Each text filter starts as "" and is read only when isNotNullString accepts the raw
            // parameter; values left empty are skipped by the isNotBlank checks when the map is
            // built.
            String Term = "";
            if (isNotNullString(getRequestText(request, "Term"))) {
                Term = getRequestEscaped(request, "Term");
            }
            String Session = "";
            if (isNotNullString(getRequestText(request, "Session"))) {
                Session = getRequestEscaped(request, "Session");
            }
            String Id = "";
            if (isNotNullString(getRequestText(request, "ID"))) {
                Id = getRequestEscaped(request, "ID");
            }
            String Type = "";
            if (isNotNullString(getRequestText(request, "Type"))) {
                Type = getRequestEscaped(request, "Type");
            }
            String UserId = "";
            if (isNotNullString(getRequestText(request, "UserID"))) {
                UserId = getRequestEscaped(request, "UserID");
            }
            String ClassGroupID = "";
            if (isNotNullString(getRequestText(request, "ClassGroupID"))) {
                ClassGroupID = getRequestEscaped(request, "ClassGroupID");
            }
            String ClassID = "";
            if (isNotNullString(getRequestText(request, "ClassID"))) {
                ClassID = getRequestEscaped(request, "ClassID");
            }
            String SubjectID = "";
            if (isNotNullString(getRequestText(request, "SubjectID"))) {
                SubjectID = getRequestEscaped(request, "SubjectID");
            }
            String Published = "";
            if (isNotNullString(getRequestText(request, "Published"))) {
                Published = getRequestEscaped(request, "Published");
            }
            String Question = "";
            if (isNotNullString(getRequestText(request, "Question"))) {
                Question = getRequestEscaped(request, "Question");
            }
            // 0 means objective and 1 theory, matching the form's options; qType 1 gives a single
            // answer column, any other value gives columns A to E plus R.
            int qType = 0;
            if (isNotNullString(getRequestText(request, "QuestionType"))) {
                qType = getEscapedPositiveInt(request, "QuestionType");
            }

            // users without the 113/114 rights only see their own questions
            if (!profile.isAllowed("113,114")) {
                // Concatenating with "" turns the numeric user ID into the string stored under
                // FormMasterID.
                FormMasterID = profile.getUserId() + "";
            }

            // QuestionType is always put, even as "0", while the other keys are added only when
            // their value is non-blank, so the builder sees just the filters the user actually
            // set.
            Map<String, String> filtermap = new HashMap<String, String>();
            filtermap.put("QuestionType",qType+"");
            if (isNotBlank(Id)) {
                // The ID parameter is stored under the TID key; a non-empty ID also switches the
                // query to the union form below.
                filtermap.put("TID", Id);
            }
            if (isNotBlank(Type)) {
                filtermap.put("Type", Type);
            }
            if (isNotBlank(UserId)) {
                filtermap.put("UserID", UserId);
            }
            if (isNotBlank(SubjectIDs)) {
                filtermap.put("SubjectIDs", SubjectIDs);
            }
            if (isNotBlank(ClassGroupID)) {
                filtermap.put("ClassGroupID", ClassGroupID);
            }
            if (isNotBlank(ClassID)) {
                filtermap.put("ClassID", ClassID);
            }
            if (isNotBlank(SubjectID)) {
                filtermap.put("SubjectID", SubjectID);
            }
            if (isNotBlank(Published)) {
                filtermap.put("Published", Published);
            }
            if (isNotBlank(FormMasterID)) {
                filtermap.put("FormMasterID", FormMasterID);
            }
            if (isNotBlank(startDate)) {
                filtermap.put("startDate", startDate);
            }
            if (isNotBlank(stopDate)) {
                filtermap.put("stopDate", stopDate);
            }
            if (isNotBlank(DateObject)) {
                filtermap.put("DateObject", DateObject);
            }
            if (isNotBlank(Term)) {
                filtermap.put("Term", Term);
            }
            if (isNotBlank(Session)) {
                filtermap.put("Session", Session);
            }
            if (isNotBlank(Question)) {
                filtermap.put("Question", Question);
            }

            filtermap.put("orderby", "1");

            // The final query is "SELECT " + the page's select prefix + the builder's SQL + " " +
            // the limit clause, so the builder output must not carry its own limit.
            PageInfo pi = buildPaging(request, profile);
            String query = "";
            // Without an assessment ID, the plain question query is appended directly after the
            // prefix.
            if (Id.isEmpty()) {
                query = "SELECT " + pi.getSelectPrefix();
                query += TestQueryBuilder.buildQuestionQuery(filtermap);
            } else {
                // per-user SQL counter variable used by the union query
                String uCounterKey = profile.getUserId() + "_localcounter";
                conn.executeUpdate(" set @" + uCounterKey + ":=0;");
                query = "SELECT " + pi.getSelectPrefix();
                // The anchored, case-sensitive regex removes a leading " select " from the union
                // SQL so it does not repeat the SELECT already written with the prefix; output
                // starting any other way is left unchanged.
                query += TestQueryBuilder.buildQuestionUnionQuery(uCounterKey, filtermap).replaceFirst("^ select ", "");
            }
            query += " " + pi.limitClause;
            rs = conn.executeQuery(query);

            int sn = 0;

            if (rpMode == 1) {
                // Header columns must line up with the cells written per row below: the qType 1
                // layout has one answer column, the other layout has six, and class, subject, term
                // and session headings use the profile's labels.
                appendIfNotNull(html, "<div  class=\"scrolldiv table-responsive\">"
                        + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>"
                            + "<th class=\"notaggregateable\" st=\"1\">QID</th>\n"
                            + "<th class=\"notaggregateable\" st=\"1\">TID</th>\n"
                            + "<th st=\"0\">Type</th>\n"
                            + "<th st=\"0\" title=\""+profile.getClassLabel()+" Group\">CGroup</th>\n"
                            + "<th st=\"0\">"+profile.getClassLabel() + "</th>\n"
                            + "<th st=\"0\">"+profile.getSubjectLabel() + "</th>\n"
                            + "<th st=\"0\">Question</th>\n"
                            + (qType==1? "<th st=\"0\">Sugested Answer</th>\n":
                                "<th st=\"0\">A</th>\n"
                                + "<th st=\"0\">B</th>\n"
                                + "<th st=\"0\">C</th>\n"
                                + "<th st=\"0\">D</th>\n"
                                + "<th st=\"0\">E</th>\n"
                                + "<th st=\"0\">R</th>\n")
                                + "<th st=\"1\">Marks</th>\n"
                                + "<th class=\"aggdate\" st=\"4\">Date/Time Created</th>"
                                + "<th st=\"0\">"+profile.getTermLabel() + "</th>"
                                    + "<th st=\"0\">"+profile.getSessionLabel() + "</th>"
                        + "</tr>"
                        + "</thead>"
                    + "<tbody>");
            }

            if (rpMode == 2) {
                // The XML block opens <data> with navigation built from the same query and echoes
                // QuestionType; the element is closed after the totals.
                appendIfNotNull(html, "<data>" + buildXmlPageNavigation(profile, conn, pi, query)
                        + "<QuestionType>" + qType + "</QuestionType>");
            }
            // Maps the stored correct-option number R to a letter with index 0 as "", so R 3 gives
            // "C"; an R outside 0 to 5 would throw ArrayIndexOutOfBoundsException.
            final String[] qLetters = {"","A","B","C","D","E"};
            while (rs.next()) {
                if (sn == 1) {
                    sn = 0;
                } else {
                    sn = 1;
                }
                // n counts the rows returned for this page only, because the query carries the
                // limit clause; it feeds the SN attribute and the totals.
                n++;

                if (rpMode == 1) {
                    // Question and option text go through encodeText and the group, class and
                    // subject names through escapeHtmlEntities, while ID, TID, Marks, term and
                    // session are written as returned.
                    appendIfNotNull(html, "<tr><td>" + rs.getString("ID") + "</td>"
                    + "<td>" + rs.getString("TID") + "</td>"
                    + "<td>" + rs.getString("TypeDescription") + "</td>"
                    + "<td>" + escapeHtmlEntities(rs.getString("ClassGroup")) + "</td>"
                    + "<td>" + escapeHtmlEntities(rs.getString("ClassName")) + "</td>"
                    + "<td>" + escapeHtmlEntities(rs.getString("Subject")) + "</td>"
                    + "<td>" + encodeText(rs.getString("Question")) + "</td>"
                    + (qType==1? "<td>" + encodeText(rs.getString("Answer")) + "</td>":
                                "<td>" + encodeText(rs.getString("A")) + "</td>"
                                + "<td>" + encodeText(rs.getString("B")) + "</td>"
                                + "<td>" + encodeText(rs.getString("C")) + "</td>"
                                + "<td>" + encodeText(rs.getString("D")) + "</td>"
                                + "<td>" + encodeText(rs.getString("E")) + "</td>"
                                + "<td>" + qLetters[rs.getInt("R")] + "</td>")
                                + "<td>" + rs.getString("Marks") + "</td>"
                                + "<td>" + convertDateAmPm(profile.timeZone,rs.getString("DateTime")) + "</td>"
                                + "<td>" + rs.getString("TermName") + "</td>"
                                + "<td>" + rs.getString("SessionName") + "</td></tr>");
                }
                if (rpMode == 2) {
                    // Each row becomes one Result element whose 1-based SN is the running row
                    // count; text attributes pass through encodeUnsafeChars and DateTime is
                    // converted with the profile's time zone.
                    appendIfNotNull(html, "<Result SN=\"" + n + "\"\n"
                    + "ID=\"" + rs.getString("ID") + "\" \n"
                    + "TID=\"" + rs.getString("TID") + "\" \n"
                    + "TypeDescription=\"" + rs.getString("TypeDescription") + "\" \n"
                    + "CGroup=\"" + rs.getString("ClassGroup") + "\" \n"
                    + "Class=\"" + rs.getString("ClassName") + "\" \n"
                    + "Subject=\"" + rs.getString("Subject") + "\" \n"
                    + "Marks=\"" + rs.getString("Marks") + "\" \n"
                    + "Question=\"" + encodeUnsafeChars(rs.getString("Question")) + "\" \n"
                    + (qType==1? "Answer=\"" + encodeUnsafeChars(rs.getString("Answer")) + "\" \n":
                                    "A=\"" + encodeUnsafeChars(rs.getString("A")) + "\" \n"
                                    + "B=\"" + encodeUnsafeChars(rs.getString("B")) + "\" \n"
                                    + "C=\"" + encodeUnsafeChars(rs.getString("C"))  + "\" \n"
                                    + "D=\"" + encodeUnsafeChars(rs.getString("D")) + "\" \n"
                                    + "E=\"" + encodeUnsafeChars(rs.getString("E")) + "\" \n"
                                    + "R=\"" + qLetters[rs.getInt("R")] + "\" \n")
                                    
                        + "DateTime=\"" + convertDateAmPm(profile.timeZone, rs.getString("DateTime")) + "\" \n"
                        + "TermName=\"" + rs.getString("TermName")  + "\" \n"
                        + "SessionName=\"" + rs.getString("SessionName") + "\" \n"
                        + "/>\t\n");
                }
            }
            // The result set is closed before the navigation helpers run, which take the
            // connection and query string again.
            rs.close();

            if (rpMode == 1) {
                appendIfNotNull(html, "</tbody></table></div>");
                // Navigation and totals follow the closed table; the total shown is n, the count
                // of rows on the current page.
                appendIfNotNull(html, buildPageNavigation(profile, conn, pi, query));
                appendIfNotNull(html,
                        formatTotals(profile, pi, translate(profile, "Total") + " " + translate(profile, "Records"),
                                formatNumber(n)));
            }
            if (rpMode == 2) {
                appendIfNotNull(html,
                        "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + formatNumber(n) + "\"/>");
                appendIfNotNull(html, "   </data>");

            }
            break;
        }
        // Modes 4 and 5 leave the buffer empty, so only the page shell is rendered.
        case 4:
        case 5: {
            break;
        }
        default: {
            // Builds the search form; its field names (DateObject, QuestionType, ID, Type,
            // Published, Question, ClassGroupID, ClassID, SubjectID) are the parameters modes 1 to
            // 3 read.
            writeSearchBox(html, profile, scriptName);
            writeDateRangeDefault(html, profile);

            String DateObject = "";
            // The radio values DateTime and -1 are the two DateObject cases handled above, with
            // "-1" clearing the date range.
            DateObject = "<input type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked "
                            + "   />" + translate(profile, "Date Created") + "  &nbsp;&nbsp;&nbsp;&nbsp;"
                            + "<input type=\"radio\" name=\"DateObject\" value=\"-1\"  />" + translate(profile, "None") + "/" + translate(profile, "Ignore") + " " + translate(profile, "Date") + "";
            writeFieldGroup(html, profile, translate(profile, "Date") + " " + translate(profile, "parameter") + " " 
                    + translate(profile, "to") + " " + translate(profile, "use"), DateObject);

            appendTermSelect(html, conn, profile);

            String qTypes = "<select class=\"form-control\" name=\"QuestionType\"  " + " >";
            // Option values 0 and 1 become qType, which chooses between the option columns and the
            // single answer column.
            qTypes += "<option value=\"0\" >Objective</option><option value=\"1\" >Theory</option>";
            qTypes += "</select> ";
            writeFieldGroup(html,profile,translate(profile,"Question Type"),qTypes);

            writeDefaultTextField(html, profile, "ID", translate(profile, "E-Assessment ID"));

            String tTypes = "<select class=\"form-control\" name=\"Type\" >\n";
            // The empty "Any" value fails the isNotBlank check, so no Type filter is sent; 1 to 4
            // pick the assessment kind.
            tTypes += "<option value=\"\" >Any</option>"
                            + "<option value=\"1\" >" + profile.getClassLabel() + " Work</option>"
                            + "<option value=\"2\" >Assignment</option>"
                            + "<option value=\"3\" >Test</option>"
                            + "<option value=\"4\" >Exam</option>";
            tTypes += " </select>\n";
            writeFieldGroup(html, profile, "Assessment Type", tTypes);

            // An empty value means any; "0" is non-blank, so choosing NO still adds a Published
            // filter.
            writeFieldGroup(html, profile, translate(profile, "Published"),
                    "<select class=\"form-control\" name=\"Published\"  " + " >"
                            + "<option value='' >Any</option><option value='1' >YES</option><option value='0'>NO</option>"
                            + "</select> ");

            writeDefaultTextField(html, profile, "Question", translate(profile, "Question"));

            appendClassGroupSelect(html, profile, conn, -1, false, scriptName, "ClassGroupID", null);

            writePopupPicker(html, profile, "classpicker", "ClassID", translate(profile, profile.getClassLabel()));
            writePopupPicker(html, profile, "subjectpicker", "SubjectID", translate(profile, profile.getSubjectLabel()));
            writeDataSearch(html, profile, scriptName);

        }
        }

        // Single render point for every mode, passing the collected markup and rpMode together
        // with the translated page title.
        renderPageScripts(request, response, conn, profile, translate(profile, "View  E-Assessment Questions"),
                html, rpMode);
    }

    @Override
    public String getServletInfo() {
        // Returns the fixed description string for this servlet.
        return "Servlet/Page ETest_ViewQuestions";
    }
}
