/*
 * Serves the student picker popup in two modes. Without rpMode 1 it writes a search form with ID,
 * admission number and name fields that posts to Cust_PopJS.jsp. With rpMode 1 it turns the
 * non-blank search fields into a filter, runs a paged student query and writes a table whose rows
 * hand themselves to pU.studentpicker.setSelectedValue_Hide when clicked. The PageInfo from
 * buildPaging supplies the select prefix and the limit clause, and the same query text goes to
 * buildPageNavigation.
 */
package students;

import basetools.BaseServlet;
import basetools.ImportException;
import basetools.PageInfo;
import basetools.TestQueryBuilder;

import java.io.IOException;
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
 * The student picker's popup (pU.studentpicker): a search box, then rows that fill the picker field.
 */
@WebServlet(name = "Cust_PopJS", urlPatterns = {"/Cust_PopJS", "/Cust_PopJS.jsp"})
public class Cust_PopJS extends BaseServlet {

    @Override
    public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, DbConnection dbConnection, UserProfile currentUser) throws ImportException, SQLException, IOException {
        processRequest(request, response, currentUser, dbConnection);
        StringBuilder html = new StringBuilder();
        int mode = getRequestInt(request, "rpMode");
        if (mode == 1) {
            Map<String, String> params = new HashMap<>();
            for (String name : new String[]{"ID", "AdmissionNumber", "StudentName"}) {
                // Blankness is judged on the plain text but the escaped value is stored, so a
                // blank field adds no condition at all.
                if (isNotBlank(getRequestText(request, name))) {
                    params.put(name, getRequestEscaped(request, name));
                }
            }
            // Status is set after the loop and is never taken from the request, so only rows with
            // Status 1 are listed.
            params.put("Status", "1");
            PageInfo pageInfo = buildPaging(request, currentUser);
            // The result reads SELECT SQL_CALC_FOUND_ROWS, then the builder text, then the limit,
            // so the total before the limit can be read with FOUND_ROWS() afterwards.
            String query = "SELECT " + pageInfo.getSelectPrefix() + TestQueryBuilder.buildStudentQuery(params) + " " + pageInfo.limitClause;
            QueryResult resultSet = dbConnection.executeQuery(query);
            appendIfNotNull(html, "<div  class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover\" ><thead><tr>"
                    + "<th>ID</th><th>" + translate(currentUser, "Name") + "</th><th>" + translate(currentUser, "Admission Number") + "</th>"
                    + "<th>" + currentUser.getClassLabel() + "</th></tr></thead><tbody>");
            // n counts only the rows on this page: with a limit of 50 and 120 matches it ends at
            // 50, and formatTotals is given that count.
            int n = 0;
            while (resultSet.next()) {
                n++;
                // Each row carries the class R_ followed by its ID, and clicking it passes the row
                // element to the picker.
                appendIfNotNull(html, "<tr onclick=\"pU.studentpicker.setSelectedValue_Hide(this)\" class=\"link R_" + resultSet.getString("ID") + "\">"
                        + "<td>" + resultSet.getString("ID") + "</td>"
                        + "<td>" + resultSet.getString("StudentName") + "</td>"
                        + "<td>" + resultSet.getString("AdmissionNumber") + "</td>"
                        + "<td>" + resultSet.getString("ClassName") + "</td>"
                        + "</tr>");
            }
            // The result is closed before the navigation is built, which gets the query text
            // rather than this result.
            resultSet.close();
            appendIfNotNull(html, "</tbody></table></div>");
            appendIfNotNull(html, buildPageNavigation(currentUser, dbConnection, pageInfo, query));
            appendIfNotNull(html, formatTotals(currentUser, pageInfo, translate(currentUser, "Total") + " " + translate(currentUser, "Records"), formatNumber(n)));
        } else {
            writePopupSearchBoxSimple(html, currentUser, "studentpicker", "studentpop", "Cust_PopJS.jsp");
            writeDefaultTextField(html, currentUser, "ID", currentUser.getStudentLabel() + "-ID");
            writeDefaultTextField(html, currentUser, "AdmissionNumber", translate(currentUser, "Admission Number"));
            writeDefaultTextField(html, currentUser, "StudentName", translate(currentUser, "Name"));
            writeSearchFormFooter(html, currentUser);
        }
        renderPageScriptsWithMode(request, response, dbConnection, currentUser, translate(currentUser, ""), html, mode, 1);
    }
}
