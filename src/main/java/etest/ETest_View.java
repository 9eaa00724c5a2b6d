/*
 * Lists E-Assessment (test) records for a web request. The output is a sortable HTML table or an
 * XML data block, and when no listing mode is asked for it is a search form whose field names feed
 * back into the listing branch. dispatchRpMode reads the rpMode request integer and gathers filter
 * values from the request into a property map for TestQueryBuilder. It wraps the builder's text
 * with the paging select prefix and limit clause from PageInfo, runs the query on the supplied
 * connection, and writes one row or XML element per result into a single StringBuilder. Per-row
 * action links depend on who created the test and whether it is published, and every mode ends by
 * handing the body and the mode to renderPageScripts.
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
 * Both URL patterns map to this one servlet, so a request to either path is handled the same way.
 */
@WebServlet(name = "ETest_View", urlPatterns = {"/ETest_View", "/ETest_View.jsp"})
public class ETest_View extends BaseServlet {

    // Entry point called with an open connection and the session profile; base processing and the
    // rights check run before any output is built, and all output collects in htmlOutputBody until
    // the final render call.
    @Override
    public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, DbConnection con,
                               UserProfile userProfile) throws ImportException, SQLException, IOException {
        // Operational Rights for User

        processRequest(request, response, userProfile, con);

        // Checks the rights codes 113, 114 and 115 for this user before any query runs; the later
        // "113,114" test decides whether the listing is narrowed to the user's own records.
        isRequestAllowed(request, userProfile, con, "113,114,115", true);


        // The script name is used as the form action in the search branch, so the form submits
        // back to this servlet.
        String serverAction = getScriptName(request);

        StringBuilder htmlOutputBody = new StringBuilder();


        // 1 = HTML table, 2 = XML data, 4/5 = nothing, anything else = search form
        int rpMode = getRequestInt(request, "rpMode");


        // Modes 1, 2 and 3 share one block that builds and runs the query; inside it, rpMode is
        // tested again to choose between HTML and XML output.
        switch (rpMode) {


            case 1:
            case 2:

            case 3: {

                // Start and stop dates come from the base class helpers using the request and the
                // profile, and both may be cleared below.
                String StartTime = getStartDate(request, userProfile);
                String StopTime = getStopDate(request, userProfile);
                String FixedSelectedSubjectIDs = "";
                String FixedSelectedFormMasterID = "";

                // Filters on the start time when the request sends no DateObject, so the map built
                // below always carries a DateObject key.
                String FixedSelectedDateObject = "StartTime";


                // The value is expected to be one of the radio values offered by the search form:
                // StartTime, EndTime, DateTime or -1.
                if (isNotBlank(getRequestText(request, "DateObject"))) {
                    FixedSelectedDateObject = getRequestEscaped(request, "DateObject");

                }


                // "-1" means the date range is ignored
                if (FixedSelectedDateObject.equalsIgnoreCase("-1")) {
                    // Blanking both dates keeps startDate and stopDate out of the map; for example
                    // DateObject=-1 with a chosen range gives a map holding DateObject "-1" but no
                    // dates.
                    StartTime = "";
                    StopTime = "";
                }


                // An empty string means "no filter": each value is copied into properties3 only if
                // it is non-blank, so an omitted or empty parameter adds no condition.
                String Term = "";
                String Session = "";

                String TestIDNo = "";
                String Type = "";
                String UserID = "";
                String ClassGroupID = "";
                String ClassID = "";
                String SubjectID = "";
                String Published = "";

                //receive user selected program details
                if (isNotNullString(getRequestText(request, "Term"))) Term = getRequestEscaped(request, "Term");
                if (isNotNullString(getRequestText(request, "Session"))) Session = getRequestEscaped(request, "Session");
                // The ID parameter is held as TestIDNo and goes into the map under the TID key,
                // not ID.
                if (isNotNullString(getRequestText(request, "ID"))) TestIDNo = getRequestEscaped(request, "ID");
                if (isNotNullString(getRequestText(request, "Type"))) Type = getRequestEscaped(request, "Type");
                if (isNotNullString(getRequestText(request, "UserID"))) UserID = getRequestEscaped(request, "UserID");
                if (isNotNullString(getRequestText(request, "ClassGroupID")))
                    ClassGroupID = getRequestEscaped(request, "ClassGroupID");
                if (isNotNullString(getRequestText(request, "ClassID"))) ClassID = getRequestEscaped(request, "ClassID");
                if (isNotNullString(getRequestText(request, "SubjectID")))
                    SubjectID = getRequestEscaped(request, "SubjectID");
                if (isNotNullString(getRequestText(request, "Published")))
                    Published = getRequestEscaped(request, "Published");


                // When the "113,114" check fails, FormMasterID is set to the user's own ID, so
                // user 42 yields FormMasterID "42" and the query builder receives it as a
                // FormMasterID filter; otherwise no such filter is added.
                if (!userProfile.isAllowed("113,114")) {//Plus Allowed
                    FixedSelectedFormMasterID = userProfile.getUserId() + "";
                }


                // Raw Map holding only the filters that were supplied; the keys are passed by name
                // to TestQueryBuilder.buildTestQuery.
                Map properties3 = new HashMap();

                if (isNotBlank(TestIDNo)) properties3.put("TID", TestIDNo);
                if (isNotBlank(Type)) properties3.put("Type", Type);
                if (isNotBlank(UserID)) properties3.put("UserID", UserID);
                if (isNotBlank(FixedSelectedSubjectIDs)) properties3.put("SubjectIDs", FixedSelectedSubjectIDs);
                if (isNotBlank(ClassGroupID)) properties3.put("ClassGroupID", ClassGroupID);
                if (isNotBlank(ClassID)) properties3.put("ClassID", ClassID);
                if (isNotBlank(SubjectID)) properties3.put("SubjectID", SubjectID);
                if (isNotBlank(Published)) properties3.put("Published", Published);
                if (isNotBlank(FixedSelectedFormMasterID)) properties3.put("FormMasterID", FixedSelectedFormMasterID);


                if (isNotBlank(StartTime)) {
                    properties3.put("startDate", StartTime);
                }

                if (isNotBlank(StopTime)) {
                    properties3.put("stopDate", StopTime);
                }
                if (isNotBlank(FixedSelectedDateObject)) {
                    properties3.put("DateObject", FixedSelectedDateObject);
                }
                if (isNotBlank(Term)) {
                    properties3.put("Term", Term);
                }
                if (isNotBlank(Session)) {
                    properties3.put("Session", Session);
                }

                // Paging settings come from the request and profile; the select prefix goes right
                // after SELECT and the limit clause at the end, so the builder's text sits between
                // them.
                PageInfo pageInfo = buildPaging(request, userProfile);
                String query = "SELECT " + pageInfo.getSelectPrefix() + TestQueryBuilder.buildTestQuery(properties3);
                query = query + " " + pageInfo.limitClause;


                // The same query text is passed later to the page navigation builders in both HTML
                // and XML mode.
                QueryResult rs = con.executeQuery(query);

                // counter numbers the rows of this page only, supplying the XML SN attribute (1,
                // 2, 3 and so on) and the value in the totals line.
                int counter = 0;
                int bgColorParity = 0;

                // Header columns must stay in the same order as the td cells appended per row
                // below; the st attributes and the aggdate and notaggregateable classes are markup
                // for the advtablesorter table class.
                if (rpMode == 1) {
                    appendIfNotNull(htmlOutputBody, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >" +
                            "<thead><tr>" +
                            "<th class=\"notaggregateable\" st=\"1\">ID</th>\n<th st=\"0\" title=\"Published\">P</th>\n" +
                            "<th st=\"0\">Name</th>\n" +
                            "<th st=\"0\">Type</th>\n" +
                            "<th st=\"0\">"+userProfile.getSubjectLabel()+"</th>\n"+
                            "<th st=\"0\" title=\"Question Type\">QType</th>\n" +
                            "<th st=\"0\" title=\"Class Group\">CGroup</th>\n" +
                            "<th st=\"0\">"+userProfile.getClassLabel()+"</th>\n"+

                            "<th st=\"1\" title=\"Total Questions\">TQ</th>\n" +
                            "<th st=\"1\" title=\"Total Questions Takable\">TQT</th>\n" +
                            "<th class=\"aggdate\" st=\"4\">Start</th>\n" +
                            "<th class=\"aggdate\" st=\"4\">Stop</th>\n" +
                            "<th class=\"aggdate\" st=\"4\">DateTime Created</th>\n" +
                            "<th st=\"5\">UID</th>\n" +
                            "<th st=\"0\">" + userProfile.getSessionLabel() + "</th>\n" +
                            "<th st=\"0\">" + userProfile.getTermLabel() + "</th>" +
                            "</tr>"
                            + "</thead>"
                            + "<tbody>");

                }

                if (rpMode == 2) {
                    // The opening data tag and the XML page navigation go before any Result
                    // element; the matching closing tag is appended after the loop.
                    appendIfNotNull(htmlOutputBody, "<data>" + buildXmlPageNavigation(userProfile, con, pageInfo, query));
                }

                while (rs.next()) {
                    if (bgColorParity == 1) {
                        bgColorParity = 0;
                    } else bgColorParity = 1;
                    counter = counter + 1;
                    int Editable = 0;

                    // A row is editable only while it is unpublished, and only by its creator or
                    // by user ID 1; e.g. row UserID 7 viewed by user 7 with Published 0 gives 1,
                    // and the same row with Published 1 gives 0.
                    if ((rs.getInt("UserID") == userProfile.getUserId() || userProfile.getUserId() == 1) &&
                            rs.getInt("Published") == 0) {
                        Editable = 1;
                    }

                    int IsRepublishable = 0;


                    if (rpMode == 1) {

                        // Republishing needs the opposite publication state: the test is
                        // published, its Republishable column is 1, and the viewer is the creator
                        // or user ID 1.
                        if (rs.getInt("Published") == 1
                                && rs.getInt("Republishable") == 1
                                && (rs.getInt("UserID") == userProfile.getUserId() || userProfile.getUserId() == 1)) {
                            IsRepublishable = 1;
                        }

                        // The first cell holds the ID followed by action icons: details always,
                        // recycle only when republishable, and edit, bulk import and add-question
                        // only when editable; the dependency link also needs QDependency 1. Later
                        // cells show a check or warning icon for Published, and OBJECTIVE for
                        // QuestionType 0 or THEORY for any other value.
                        appendIfNotNull(htmlOutputBody, new StringBuilder().append("<tr>")
                                .append("<td>")
                                .append(rs.getString("ID"))
                                .append("<a "
                                        + "href=\""
                                        + "ETest_Details.jsp?ID="
                                        + rs.getString("ID")
                                        + "\" title=\"")
                                .append(translate(userProfile, "Details of E-Assessment"))
                                .append(" with ID:")
                                .append(rs.getString("ID"))
                                .append("\""
                                        + "><i class=\"taskicon fa fa-info-circle\"/></a>")
                                .append((IsRepublishable == 1 ?
                                        "<a href=\"ETest_Details.jsp?MarkEditable=1&ID=" + rs.getString("ID") +
                                                "\" title=\"" + translate(userProfile, "Mark as Editable/Republishable E-Assessment") + " with ID:"
                                                + rs.getString("ID") + "\"><i class=\"taskicon fa fa-recycle\"/></a>" : ""))
                                .append((Editable == 1 ? new StringBuilder().append("<a "
                                        + "href=\""
                                        + "ETest_Edit.jsp?ID="
                                        + rs.getString("ID")
                                        + "\" title=\"")
                                        .append(translate(userProfile, "Edit E-Assessment"))
                                        .append(" with ID:")
                                        .append(rs.getString("ID"))
                                        .append("\""
                                                + "><i class=\"taskicon fa fa-pencil\"/></a>")
                                        .append("<a "
                                                + "href=\""
                                                + "ETest_AddQuestionImport.jsp?QuestionType="
                                                + rs.getString("QuestionType")
                                                + "&TID="
                                                + rs.getString("ID")
                                                + "\" title=\""
                                        ).append(translate(userProfile, "Import Bulk Questions to E-Assessment"))
                                        .append(" with ID:")
                                        .append(rs.getString("ID"))
                                        .append("\""
                                                + "><i class=\"taskicon fa fa-upload\"/></a>")
                                        .append("<a "
                                                + "href=\""
                                                + "ETest_AddQuestion.jsp?TID="
                                                + rs.getString("ID")
                                                + "\" title=\""
                                        ).append(translate(userProfile, "Add Question to E-Assessment"))
                                        .append(" with ID:")
                                        .append(rs.getString("ID"))
                                        .append("\""
                                                + "><i class=\"taskicon fa fa-plus\"/></a>")
                                        .append((rs.getInt("QDependency") == 1 ?
                                                "<a href=\"ETest_AddDependency.jsp?TID=" + rs.getString("ID") +
                                                        "\" title=\"" + translate(userProfile, "Add Question Dependencies to E-Assessment") + " with ID:"
                                                        + rs.getString("ID") + "\"><i class=\"taskicon fa fa-plus-circle\"/></a>" : "")).toString() : ""))
                                .append("</td>"
                                )
                                .append("<td>")
                                .append(rs.getInt("Published") == 1 ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon pending fa fa-exclamation-triangle \" alt=\"0\" />")
                                .append("</td>"
                                )
                                .append("<td>")
                                .append(rs.getString("Description"))
                                .append("</td>"
                                )
                                .append("<td>")
                                .append(rs.getString("TypeDescription"))
                                .append("</td>")
                                .append("<td>")
                                .append(rs.getString("Subject"))
                                .append("</td>")
                                .append("<td>")
                                .append(rs.getInt("QuestionType") == 0 ? "OBJECTIVE" : "THEORY")
                                .append("</td>")
                                .append("<td>")
                                .append(rs.getString("ClassGroup"))
                                .append("</td>")
                                .append("<td>")
                                .append(rs.getString("ClassName"))
                                .append("</td>")
                                .append("<td>").append(rs.getString("TotalQuestions")).append("</td>")
                                .append("<td>").append(rs.getString("TotalQuestionsTakable")).append("</td>")
                                .append("<td>").append(convertDateAmPm(userProfile.timeZone, rs.getString("StartTime"))).append("</td>")
                                .append("<td>").append(convertDateAmPm(userProfile.timeZone, rs.getString("EndTime"))).append("</td>")
                                .append("<td>").append(convertDateAmPm(userProfile.timeZone, rs.getString("DateTime"))).append("</td>")
                                .append("<td>").append(rs.getString("UserID")).append("</td>")
                                .append("<td>").append(rs.getString("SessionName")).append("</td>")
                                .append("<td>").append(rs.getString("TermName")).append("</td>")
                                .append("</tr>"
                                ).toString());
                    }


                    // Each result becomes one self-closing Result element whose attributes carry
                    // the row values, with dates converted to the profile's time zone as in the
                    // HTML cells; Editable is the flag worked out above.
                    if (rpMode == 2) {
                        appendIfNotNull(htmlOutputBody, new StringBuilder().append("<Result SN=\"").append(counter).append("\"\n")
                                .append("ID=\"").append(rs.getString("ID")).append("\" \n")
                                .append("DateTime=\"").append(convertDateAmPm(userProfile.timeZone, rs.getString("DateTime"))).append("\" \n")
                                .append("StartTime=\"").append(convertDateAmPm(userProfile.timeZone, rs.getString("StartTime"))).append("\" \n")
                                .append("EndTime=\"").append(convertDateAmPm(userProfile.timeZone, rs.getString("EndTime"))).append("\" \n")
                                .append("Published=\"").append(rs.getString("Published")).append("\" \n")
                                .append("QDependency=\"").append(rs.getString("QDependency")).append("\" \n")
                                .append("Description=\"").append(rs.getString("Description")).append("\" \n")
                                .append("Type=\"").append(rs.getString("TypeDescription")).append("\" \n")
                                .append("CGroup=\"").append(rs.getString("ClassGroup")).append("\" \n")
                                .append("Class=\"").append(rs.getString("ClassName")).append("\" \n")
                                .append("Subject=\"").append(rs.getString("Subject")).append("\" \n")
                                .append("QType=\"")
                                .append(rs.getInt("QuestionType") == 0 ? "OBJECTIVE" : "THEORY")
                                .append("\" \n")
                                .append("TimeAllowed=\"").append(rs.getString("TimeAllowed")).append("\" \n")
                                .append("TotalQuestions=\"").append(rs.getString("TotalQuestions")).append("\" \n")
                                .append("TotalQuestionsTakable=\"").append(rs.getString("TotalQuestionsTakable")).append("\" \n")
                                .append("TotalScoreObtainable=\"").append(rs.getString("TotalScoreObtainable")).append("\" \n")
                                .append("Term=\"").append(rs.getString("Term")).append("\" \n")
                                .append("TermName=\"").append(rs.getString("TermName")).append("\" \n")
                                .append("SessionName=\"").append(rs.getString("SessionName")).append("\" \n")
                                .append("Editable=\"").append(Editable).append("\" \n")
                                .append("UserID=\"").append(rs.getString("UserID")).append("\" \n")
                                .append("/>\t\n").toString());
                    }
                }
                // The result set is closed once every row has been read, before the navigation and
                // totals are built.
                rs.close();

                // The table is closed before navigation and totals are appended, so those land
                // outside the table div; the total shown is counter, the number of rows on this
                // page.
                if (rpMode == 1) {
                    appendIfNotNull(htmlOutputBody, "</tbody></table></div>");

                    appendIfNotNull(htmlOutputBody, buildPageNavigation(userProfile, con, pageInfo, query));
                    appendIfNotNull(htmlOutputBody, formatTotals(userProfile, pageInfo, translate(userProfile, "Total") + " " + translate(userProfile, "Records"), formatNumber(counter)));
                }
                if (rpMode == 2) {
                    // The XML total is the page row count formatted by formatNumber, followed by
                    // the closing data tag that matches the one opened before the loop.
                    appendIfNotNull(htmlOutputBody, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + formatNumber(counter) + "\"/>");
                    appendIfNotNull(htmlOutputBody, "   </data>");

                }

                break;

            }
            case 4:
            case 5: {
                // Modes 4 and 5 leave the body empty and go straight to the final render call with
                // that mode.
                break;
            }

            default: {


                // Search form: field names match the parameters read in the listing branch, so a
                // later request carrying a listing mode feeds these values back into the query.
                writeSearchBox(htmlOutputBody, userProfile, serverAction);


                writeDateRangeDefault(htmlOutputBody, userProfile);


                // The StartTime radio is checked by default, matching the StartTime fallback in
                // the listing branch; choosing -1 clears both dates there.
                writeFieldGroup(htmlOutputBody, userProfile, translate(userProfile, "Date") +
                        " "
                        + translate(userProfile, "parameter")
                        + " " + translate(userProfile, "to")
                        + " " + translate(userProfile, "use"), "" +

                        "<input type=\"radio\" name=\"DateObject\" value=\"" + "StartTime" + "\"  checked />" + translate(userProfile, "Start Time") + "  &nbsp;&nbsp;&nbsp;&nbsp;" +
                        "<input type=\"radio\" name=\"DateObject\" value=\"" + "EndTime" + "\"  />" + translate(userProfile, "Stop Time") + "  &nbsp;&nbsp;&nbsp;&nbsp;" +
                        "<input type=\"radio\" name=\"DateObject\" value=\"" + "DateTime" + "\"      />" +
                        translate(userProfile, "Date Created") + "  &nbsp;&nbsp;&nbsp;&nbsp;" +
                        "<input type=\"radio\" name=\"DateObject\" value=\"-1\"  />" + translate(userProfile, "None") + "/" + translate(userProfile, "Ignore") + " " + translate(userProfile, "Date") + ""
                        + ""
                );


                //Term & Session Select
                appendTermSelect(htmlOutputBody, con, userProfile);

                // Text field named ID, which the listing branch reads into TestIDNo and sends as
                // the TID filter.
                writeDefaultTextField(htmlOutputBody, userProfile, "ID", translate(userProfile, "E-Assessment ID") );

                // Type options 1 to 4 are passed as-is into the Type filter; the "Any" option has
                // an empty value, so no Type filter is added.
                writeFieldGroup(htmlOutputBody, userProfile, "Assessment Type",
                        "" +

                                "<select class=\"form-control\" name=\"Type\" >\n<option value=\"\" >Any</option><option value=\"1\" >" + userProfile.getClassLabel() + " Work</option>" +
                                "<option value=\"2\" >Assignment</option>" +
                                "<option value=\"3\" >Test</option>" +
                                "<option value=\"4\" >Exam</option>" +
                                " </select>\n"

                );

                // Published values 1 and 0 become the Published filter; the empty "Any" value adds
                // none.
                writeFieldGroup(htmlOutputBody, userProfile, translate(userProfile, "Published")
                        , "<select class=\"form-control\" name=\"Published\"   >" +
                                "<option value='' >Any</option>" +
                                "<option value='1' >YES</option>" +
                                "<option value='0'>NO</option></select> ");


                // The select is named ClassGroupID to match the parameter read in the listing
                // branch.
                appendClassGroupSelect(htmlOutputBody, userProfile, con, -1, false, serverAction, "ClassGroupID", null);

                // The popup pickers post ClassID and SubjectID, the names read in the listing
                // branch, and their labels follow the profile's class and subject wording.
                writePopupPicker(htmlOutputBody, userProfile, "classpicker", "ClassID", translate(userProfile, userProfile.getClassLabel()));

                writePopupPicker(htmlOutputBody, userProfile, "subjectpicker", "SubjectID", translate(userProfile, userProfile.getSubjectLabel()));


                writeDataSearch(htmlOutputBody, userProfile, serverAction);

                break;
            }

        }


        // Every mode reaches this call; rpMode is passed along with the body and the translated
        // page title.
        renderPageScripts(request, response, con, userProfile, translate(userProfile, "View " + " E-Assessments"), htmlOutputBody, rpMode);
    }


    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // Fixed description string returned to the servlet container.
        return "Servlet/Page ETest_View";
    }

}
