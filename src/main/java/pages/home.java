/*
 * Admin dashboard page that builds one HTML block. It starts with a table of assessments that have
 * attempts started in the last hour. It then adds counts of unpublished assessments, all
 * assessments, subjects, classes and students. Each count query yields one row, read after a
 * single next(). The block goes to renderPageScripts under the DashBoard title.
 */
package pages;

import basetools.ImportException;
import java.sql.SQLException;
import java.io.IOException;

import basetools.BaseServlet;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import session.UserProfile;

import unnamed.DbConnection;
import unnamed.QueryResult;

@WebServlet(name = "adminhome", urlPatterns = { "/adminhome", "/adminhome.jsp" })
public class home extends BaseServlet {

    // An empty override, so the inherited activation check does nothing for this page.
    @Override
    protected void checkActivation(UserProfile userProfile, DbConnection dbConnection) {
    }

    @Override
    public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, DbConnection dbConnection, UserProfile userProfile) throws ImportException, SQLException, IOException {
        processRequest(request, response, userProfile, dbConnection);
        getScriptName(request);
        StringBuilder html = new StringBuilder();
        int rpMode = getRequestInt(request, "rpMode");
        appendIfNotNull(html, "<div style='background:#fafafa;padding: 5px;'>");
        // Groups etestr attempt rows by test and counts only attempts whose StartTime falls within
        // the last 60 minutes of the database clock. Type values 1 to 4 map to labels, and any
        // other value gives NULL. For example, attempts on test 7 started 10, 30 and 70 minutes
        // ago give one row with Taking 2.
        String SQL = "SELECT count(*) as `Taking`,`etestr`.`TID`, (CASE `etest`.`Type` "
                + " WHEN 1 THEN 'Class Work' "
                + "  WHEN 2 THEN 'Assignment' "
                + "  WHEN 3 THEN 'Test' "
                + "  WHEN 4 THEN 'Exam' "
                + "  END) as `TypeDescription`,`etest`.`QuestionType`,`etest`.`Description`,`etest`.`TimeAllowed`,`etest`.`StartTime`,`etest`.`EndTime`,`subjects`.`Name` as `Subject` "
                + "FROM `etestr`,`etest`,`subjects` "
                + "WHERE `etestr`.`TID`=`etest`.`ID` and `etest`.`SubjectID`=`subjects`.`ID` and `etestr`.`StartTime` > date_sub(NOW(),interval 60 MINUTE)  group by `TID`";
        appendIfNotNull(html, "<h3>E-Assessments ongoing(from 1 hour ago)</h3>");
        // The subject column header comes from the user profile instead of a fixed word.
        appendIfNotNull(html, "<div class='clear'></div><div  class=\"scrolldiv table-responsive\">             <table class='table table-condensed table-striped table-bordered'>             <thead>            <tr>              <th>Description</th>              <th>Type</th>              <th>" + userProfile.getSubjectLabel() + "</th>"
                + "              <th title=\"Question Type\">Q.Type</th>"
                + "              <th>Time Allowed</th>"
                + "              <th>Start</th>"
                + "              <th>Stop</th>"
                + "              <th>Total Taking</th>"
                + "             </tr>"
                + "            </thead>            <tbody>");
        QueryResult rs = dbConnection.executeQuery(SQL);
        // QuestionType 0 shows OBJECTIVE and any other value shows THEORY. A TimeAllowed of 45
        // shows 45 MINUTES, while 0 or less leaves the cell empty. Start and end times are
        // converted to the user's time zone.
        while (rs.next()) {
            appendIfNotNull(html, "<tr><td><a \" href='ETest_Details.jsp?ID="
                    + rs.getString("TID") + "'>" + escapeHtmlEntities(rs.getString("Description"))
                    + "</a></td>"
                    + "<td>" + rs.getString("TypeDescription") + "</td>"
                    + "<td>" + escapeHtmlEntities(rs.getString("Subject")) + "</td>"
                    + "<td>" + (rs.getInt("QuestionType") == 0 ? "OBJECTIVE" : "THEORY") + "</td>"
                    + "<td>" + (rs.getInt("TimeAllowed") > 0 ? rs.getString("TimeAllowed") + " MINUTES" : "") + "</td>"
                    + "<td>" + convertTimeAmPmDate(userProfile.timeZone, rs.getString("StartTime")) + "</td>"
                    + "<td>" + convertTimeAmPmDate(userProfile.timeZone, rs.getString("EndTime")) + "</td>"
                    + "<td>" + rs.getString("Taking") + "</td>"
                    + "  </tr>");
        }
        appendIfNotNull(html, "</tbody></table></div><div class='clear'></div>\t");
        // An assessment with Published equal to 0 counts as pending.
        rs = dbConnection.executeQuery("select count(*) as `Total` from `etest` where `Published`=0");
        rs.next();
        appendIfNotNull(html, "<h3>Total Pending E-Assessments: " + rs.getInt("Total") + "</h3>");
        rs = dbConnection.executeQuery("select count(*) as `Total` from `etest`");
        rs.next();
        appendIfNotNull(html, "<h3>Total E-Assessments: " + rs.getInt("Total") + "</h3>");
        rs = dbConnection.executeQuery("select count(*) as `Total` from `subjects`");
        rs.next();
        appendIfNotNull(html, "<h3>Total Subjects:" + rs.getInt("Total") + "</h3>");
        rs = dbConnection.executeQuery("select count(*) as `Total` from `classes`");
        rs.next();
        appendIfNotNull(html, "<h3>Total Classes: " + rs.getInt("Total") + "</h3>");
        rs = dbConnection.executeQuery("select count(*) as `Total` from `students`");
        rs.next();
        appendIfNotNull(html, "<h3>Total Students: " + rs.getInt("Total") + "</h3>");
        appendIfNotNull(html, "</div>");
        // Renders the collected block under the translated DashBoard title, using the rpMode read
        // from the request.
        renderPageScripts(request, response, dbConnection, userProfile, translate(userProfile, "DashBoard"), html, rpMode);

    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page adminhome";
    }
}
