/*
 * Backs a popup class picker. The default mode draws a search form, and modes 1 to 3 run the
 * search. Each search field present in the request becomes an entry in a parameter map passed to
 * TestQueryBuilder.buildClassQuery, along with fixed status entries. Paging from buildPaging sets
 * the select prefix and the limit clause. Mode 1 returns an HTML table whose rows call the
 * classpicker's selection handler when clicked, mode 2 returns an XML data element of Result
 * entries, and mode 3 runs the query but adds nothing. Users outside codes 240 and 241 have the
 * FormMasterID entry forced to their own user ID.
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

@WebServlet(name = "Class_PopJS", urlPatterns = {"/Class_PopJS", "/Class_PopJS.jsp"})
public class Class_PopJS extends BaseServlet {

    @Override
    public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserProfile user) throws ImportException, SQLException, IOException {
        processRequest(request, response, user, db);
        int rpMode;
        String strQuery = "";
        QueryResult rslt;
        StringBuilder out = new StringBuilder();
        String strScriptName = getScriptName(request);
        rpMode = getRequestInt(request, "rpMode");

        switch (rpMode) {
            // Modes 4 and 5 add nothing, since this page has no submit handler.
            case 4:
            case 5:
                break;
            case 1:
            case 2:
            case 3:
                // The location comes from getLocation and, when not blank, is added as the
                // LocationID entry below.
                String locationId = getLocation(request, user, db);
                String classID;
                // Each search field is copied only when the request carries it; otherwise it stays
                // an empty string, which the isNotBlank checks below keep out of the map.
                if (isNotNullString(getRequestText(request, "ID"))) {
                    classID = getRequestEscaped(request, "ID");
                } else {

                    classID = "";
                }

                String classType;
                if (isNotNullString(getRequestText(request, "Type"))) {
                    classType = getRequestEscaped(request, "Type");
                } else {

                    classType = "";
                }

                String classGroup;
                if (isNotNullString(getRequestText(request, "Group"))) {
                    classGroup = getRequestEscaped(request, "Group");
                } else {

                    classGroup = "";
                }
                String formMaster;
                if (isNotNullString(getRequestText(request, "FormMasterID"))) {
                    formMaster = getRequestEscaped(request, "FormMasterID");
                } else {

                    formMaster = "";
                }

                String className;
                if (isNotNullString(getRequestText(request, "Name"))) {
                    className = getRequestEscaped(request, "Name");
                } else {

                    className = "";
                }

                // users without class management rights only see their own classes
                if (!user.isAllowed("240,241")) {
                    // Replaces any FormMasterID sent in the request, so these users cannot search
                    // by another form master.
                    formMaster = user.getUserId() + "";
                }

                // Only non-blank values become entries, so a field left empty adds no entry to the
                // map.
                Map params = new HashMap();
                if (isNotBlank(classID)) {
                    params.put("ClassID", classID);
                }
                if (isNotBlank(classType)) {
                    params.put("Type", classType);
                }
                if (isNotBlank(classGroup)) {
                    params.put("Group", classGroup);
                }
                if (isNotBlank(formMaster)) {
                    params.put("FormMasterID", formMaster);
                }
                if (isNotBlank(locationId)) {
                    params.put("LocationID", locationId);
                }
                if (isNotBlank(className)) {
                    params.put("ClassName", className);
                }
                // These three entries are added on every search: ClassStatus and ClassTypeStatus
                // set to 1, and an orderby key.
                params.put("ClassStatus", "1");
                params.put("ClassTypeStatus", "1");
                params.put("orderby", "1");
                PageInfo pageInfo;
                pageInfo = buildPaging(request, user);
                // The paging prefix goes right after SELECT and the limit clause at the end. The
                // same strQuery text is then passed to the navigation builders.
                strQuery = "SELECT " + pageInfo.getSelectPrefix() + TestQueryBuilder.buildClassQuery(params);
                strQuery += " " + pageInfo.limitClause;
                rslt = db.executeQuery(strQuery);
                // myCell numbers the rows of this page only. It becomes the SN attribute in XML
                // and the printed total, so the total counts rows on this page, not every match.
                int myCell = 0;
                if (rpMode == 1) {
                    appendIfNotNull(out, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th st=\"1\">ID</th><th st=\"0\">" + translate(user, "Name") + "</th>"
                            + "<th st=\"0\">" + translate(user, "Type") + "</th>"
                            + "<th st=\"1\">" + translate(user, "Total in ") + user.getClassLabel() + "</th>"
                            + "</tr></thead><tbody>");
                }
                if (rpMode == 2) {
                    // Mode 2 opens the data element with the XML navigation before any Result and
                    // closes it after the Totals element.
                    appendIfNotNull(out, "<data>" + buildXmlPageNavigation(user, db, pageInfo, strQuery));
                }
                while (rslt.next()) {
                    myCell++;

                    if (rpMode == 1) {
                        // The row carries an R_ class with the ID, and a click calls
                        // pU.classpicker.setSelectedValue_Hide with the row element.
                        appendIfNotNull(out, "<tr onclick=\"pU.classpicker.setSelectedValue_Hide(this)\" class=\"link R_" + rslt.getString("ID") + "\">"
                                + "<td>" + rslt.getString("ID") + "</td>"
                                + "<td>" + escapeHtmlEntities(rslt.getString("Name")) + "</td>"
                                + "<td>" + escapeHtmlEntities(rslt.getString("TypeName")) + "</td>"
                                + "<td>" + rslt.getString("TotalInClass") + "</td>"
                                + "</tr>");
                    }

                    if (rpMode == 2) {
                        // Text columns pass through escapeHtmlEntities before going into attribute
                        // values; the ID, Type, TotalInClass and FormMasterID columns are written
                        // as returned.
                        appendIfNotNull(out, "<Result SN=\"" + myCell + "\"\n"
                                + "ID=\"" + rslt.getString("ID") + "\" \n"
                                + "Type=\"" + rslt.getString("Type") + "\" \n"
                                + "TypeName=\"" + escapeHtmlEntities(rslt.getString("TypeName")) + "\" \n"
                                + "TotalInClass=\"" + rslt.getString("TotalInClass") + "\" \n"
                                + "FormMasterID=\"" + rslt.getString("FormMasterID") + "\" \n"
                                + "FormMasterName=\"" + escapeHtmlEntities(rslt.getString("FormMasterName")) + "\" \n"
                                + "OfficeLocation=\"" + escapeHtmlEntities(rslt.getString("OfficeLocation")) + "\" \n"
                                + "Name=\"" + escapeHtmlEntities(rslt.getString("Name")) + "\" \n"
                                + "LocationID=\"" + rslt.getString("LocationID") + "\" \n"
                                + "/>\t");
                    }

                }
                if (rpMode == 1) {
                    appendIfNotNull(out, "</tbody></table></div>");
                    // Navigation and totals follow the closed table, both built from the same
                    // pageInfo and query text.
                    appendIfNotNull(out, buildPageNavigation(user, db, pageInfo, strQuery));
                    appendIfNotNull(out, formatTotals(user, pageInfo, translate(user, "Total") + " " + translate(user, "Records"), formatNumber(myCell)));
                }
                if (rpMode == 2) {
                    // The attribute value starts with a space, so 12 rows give TotalClasses=" 12".
                    appendIfNotNull(out, "<Totals TotalClasses=\" " + formatNumber(myCell) + "\"/>" + "</data>");
                }
                rslt.close();

                break;

            default:
                //--------------------------------start of default=====================
                writePopupSearchBoxSimple(out, user, "classpicker", "classpop", "Class_PopJS.jsp");
                writeDefaultTextField(out, user, "ID", translate(user, user.getClassLabel()) + "-ID");

                // These selects use the overloads that take no preselected value, unlike the
                // create and edit pages.
                appendClassGroupSelect(out, user, db, strScriptName);               
                appendClassTypeSelect(out, user, db, strScriptName);
               
                writeDefaultTextField(out, user, "Name", translate(user, "Name"));

                writeSearchFormFooter(out, user);
                //------------------------------end of default
                break;
        }

        renderPageScriptsWithMode(request, response, db, user, translate(user, ""), out, rpMode, 1);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Class_PopJS";
    }
}
