/*
 * Searches classes and returns the matches either as an HTML table (rpMode 1) or as an XML data
 * block (rpMode 2); with no listed rpMode it renders the search form whose fields feed those
 * modes. The filter parameters are gathered into a map that TestQueryBuilder.buildClassQuery turns
 * into the query body. The PageInfo from buildPaging supplies the select prefix and limit clause,
 * and the same PageInfo and query text are reused to build page navigation. Rows are counted while
 * the single result set is walked, and that count feeds the totals line or element.
 */
package classes;

import unnamed.DbConnection;
import unnamed.QueryResult;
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

@WebServlet(name = "Class_View", urlPatterns = {"/Class_View", "/Class_View.jsp"})
public class Class_View extends BaseServlet {

    @Override
    public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, DbConnection dbc, UserProfile profile) throws ImportException, SQLException, IOException {
        processRequest(request, response, profile, dbc);
        QueryResult rsb = null;
        // The code list "240,241" is checked through isRequestAllowed, while the type pages use
        // isAccessAllowed with "240" alone.
        isRequestAllowed(request, profile, dbc, "240,241", true);
        String scriptName = getScriptName(request);
        StringBuilder stringBuilder = new StringBuilder();
        int rpMode = getRequestInt(request, "rpMode");
        String sql;
        // Modes 4 and 5 produce no body, 1 to 3 run the search, and any other value shows the
        // search form.
        switch (rpMode) {
            case 4:
            case 5:
                break;
            case 1://HTML table
            case 2://XML data
            // Mode 3 runs the query and counts rows, but none of the rpMode checks below match it,
            // so it appends nothing.
            case 3:
                String txt = "";
                // Each filter is read raw to test whether it is present, then taken in its escaped
                // form; absent parameters become empty strings.
                String ClassID = isNotNullString(getRequestText(request, "ID")) ? getRequestEscaped(request, "ID") : txt;

                String Type = isNotNullString(getRequestText(request, "Type")) ? getRequestEscaped(request, "Type") : txt;

                String Group = isNotNullString(getRequestText(request, "Group")) ? getRequestEscaped(request, "Group") : txt;

                String ClassName = isNotNullString(getRequestText(request, "Name")) ? getRequestEscaped(request, "Name") : txt;

                String Status = isNotNullString(getRequestText(request, "Status")) ? getRequestEscaped(request, "Status") : txt;

                // Only non-blank filters become keys, and request names map to builder keys: ID to
                // ClassID, Name to ClassName, Status to ClassStatus. For example, Name=Math with
                // Status left at "Any" (empty) yields ClassName=Math plus the two fixed entries
                // below and no status key, while Status=0 adds ClassStatus=0.
                Map vQuery = new HashMap();
                if (isNotBlank(ClassID)) {
                    vQuery.put("ClassID", ClassID);
                }
                if (isNotBlank(Type)) {
                    vQuery.put("Type", Type);
                }
                if (isNotBlank(Group)) {
                    vQuery.put("Group", Group);
                }
                if (isNotBlank(ClassName)) {
                    vQuery.put("ClassName", ClassName);
                }
                if (isNotBlank(Status)) {
                    vQuery.put("ClassStatus", Status);
                }

                // These two entries are set on every search, whatever the request sends.
                vQuery.put("ClassTypeStatus", "1");
                vQuery.put("orderby", "1");
                PageInfo pageInfo = buildPaging(request, profile);
                sql = "SELECT " + pageInfo.getSelectPrefix() + TestQueryBuilder.buildClassQuery(vQuery);
                // vQ is the limited query that is actually executed, and it is also what both
                // navigation builders receive.
                String vQ = sql + " " + pageInfo.limitClause;

                rsb = dbc.executeQuery(vQ);
                // counter numbers rows as they are read, giving SN values 1, 2, 3 in the XML as
                // well as the totals figure.
                int counter = 0;
                // Access levels 240 and 24 become 1/0 flags that are emitted only in the XML
                // header.
                int canEdit = profile.canAccessLevel(240) ? 1 : 0;
                int canViewDetails = profile.canAccessLevel(24) ? 1 : 0;
                if (rpMode == 1) {
                    // Only the ID header is untranslated and marked st="1"; the row cells appended
                    // in the loop follow this column order.
                    appendIfNotNull(stringBuilder,
                        ("<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr>"                                    
                            + "<th st=\"1\">ID</th>"
                            + "<th  st=\"0\">" + translate(profile, "Status") + "</th>"
                            + "<th st=\"0\">" + translate(profile, "Name") + "</th>"
                            + "<th st=\"0\">" + translate(profile, "Type") + "</th>"
                            + "<th st=\"0\">" + translate(profile, "Group") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>"));
                }
                if (rpMode == 2) {
                    // The XML block opens with navigation and permission flags before any Result
                    // elements, and it is closed after the loop together with the Totals element.
                    appendIfNotNull(stringBuilder,
                        (" <data>\n"
                            + (buildXmlPageNavigation(profile, dbc, pageInfo, vQ))
                            + "<CanEdit>" + canEdit + "</CanEdit>"
                            + (("<CanViewDetails2>" + canViewDetails + "</CanViewDetails2>"))));

                }
                while (rsb.next()) {
                    counter++;

                    if (rpMode == 1) {
                        // Unlike the type list, every row gets an edit link to Class_Edit.jsp,
                        // regardless of its ID or the canEdit flag.
                        appendIfNotNull(stringBuilder,
                            ("<tr>"
                                + "<td>" + rsb.getString("ID")
                                + "<a href=\"Class_Edit.jsp?ID=" + rsb.getString("ID")
                                + "\" title=\"" + translate(profile, "Edit ") + profile.getClassLabel() + " with ID:" + rsb.getString("ID") + "\">"
                                + "<i class=\"taskicon fa fa-pencil\"/></a>"
                                + "</td>"
                                + "<td>" + ((rsb.getInt("Status") == 1 ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\" />")) + "</td>"
                                + "<td>" + rsb.getString("Name") + "</td>"
                                + "<td>" + rsb.getString("TypeName") + "</td>"
                                + "<td>" + rsb.getString("GroupName") + "</td>"
                                + "</tr>"));
                    }
                    if (rpMode == 2) {
                        appendIfNotNull(stringBuilder,
                            (("<Result SN=\"" + counter + "\"\n")
                                + "ID=\"" + rsb.getString("ID") + "\" \n"
                                + "Status=\"" + rsb.getString("Status") + "\" \n"
                                + "Type=\"" + rsb.getString("Type") + "\" \n"
                                + "TypeName=\"" + rsb.getString("TypeName") + "\" \n"
                                + "GroupName=\"" + rsb.getString("GroupName") + "\" \n"
                                + "Name=\"" + rsb.getString("Name") + "\" \n"
                                + "/>"
                                + "\t"));
                    }
                }
                rsb.close();
                if (rpMode == 1) {
                    appendIfNotNull(stringBuilder, ("</tbody></table></div>"));
                    // Navigation and totals follow the closed table. The total is the number of
                    // rows this query returned, so it counts only rows fetched under
                    // pageInfo.limitClause.
                    appendIfNotNull(stringBuilder,
                        buildPageNavigation(profile, dbc, pageInfo, vQ));
                    appendIfNotNull(stringBuilder,
                        (formatTotals(profile, pageInfo, translate(profile, "Total") + " " + translate(profile, "Records"), formatNumber(counter))));
                }
                if (rpMode == 2) {
                    appendIfNotNull(stringBuilder,
                        (" <Totals TotalClass=\"" + formatNumber(counter) + "\"/>\n"
                            + "        </data>\n"));
                }
                break;
            default:
                writeSearchBox(stringBuilder, profile, scriptName);
                writeDefaultTextField(stringBuilder, profile, "ID", profile.getClassLabel() + " ID");
                // The type and group dropdowns are built with access to dbc, between the ID and
                // Status fields.
                appendClassTypeSelect(stringBuilder, profile, dbc, scriptName);
                appendClassGroupSelect(stringBuilder, profile, dbc, scriptName);
                // "Any" sends an empty value and so adds no status filter, while "Enabled" is
                // preselected when the profile attribute HideDisabledRecordsinViews equals 1.
                writeFieldGroup(stringBuilder, profile, translate(profile, "Status"),
                    ("<select class=\"form-control\" name=\"Status\">"
                        + "<option value=\"\">" + translate(profile, "Any") + "</option>"
                        + "<option value=\"1\" " + (profile.getIntAttribute("HideDisabledRecordsinViews") == 1 ? "selected" : "") + " >" + translate(profile, "Enabled") + "</option>"
                        + "<option value=\"0\" >" + translate(profile, "Disabled") + "</option>"
                        + "</select>"
                        + "")
                );
                writeDefaultTextField(stringBuilder, profile, "Name", "Name");
                writeDataSearch(stringBuilder, profile, scriptName);
        }
        renderPageScripts(request, response, dbc, profile,
            translate(profile, "View") + " " + profile.getClassLabel() + "(s)", stringBuilder, rpMode);
        return;

    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Class_View";
    }
}
