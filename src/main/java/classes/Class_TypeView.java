/*
 * Lists every row of the classtype table as an HTML table showing ID, a status icon and name, and
 * links rows to the Class_TypeEdit page for editing. Only the default rpMode produces output;
 * modes 1 to 5 leave the body empty before the shared renderPageScripts call.
 */
package classes;

import unnamed.DbConnection;
import unnamed.QueryResult;
import basetools.ImportException;
import java.sql.SQLException;
import java.io.IOException;

import basetools.BaseServlet;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import session.UserProfile;

@WebServlet(name = "Class_TypeView", urlPatterns = {"/Class_TypeView", "/Class_TypeView.jsp"})
public class Class_TypeView extends BaseServlet {

    @Override
    public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, DbConnection dbc, UserProfile profile) throws ImportException, SQLException, IOException {
        processRequest(request, response, profile, dbc);
        QueryResult rsb = null;
        // This uses the same access code 240 as the edit page.
        isAccessAllowed(request, profile, dbc, "240", true);
        StringBuilder stringBuilder = new StringBuilder();
        int rpMode = getRequestInt(request, "rpMode");

        switch (rpMode) {
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                break;
            default://View all Records

                // There is no WHERE or ORDER BY, so disabled types are listed too and rows come in
                // whatever order the database returns.
                rsb = dbc.executeQuery("select * from `classtype`   ");
                appendIfNotNull(stringBuilder,
                    "<h3>" + profile.getClassLabel() + " Types and thier result-related preferences</h3>"
                    + "<div  class=\"scrolldiv table-responsive\">"
                    + "<table class=\"table table-condensed table-striped table-hover\">"
                    + "<thead>"
                    + "<tr>"
                    + "<th>ID</th>"
                    + "<th>Sts</th>"
                    + "<th>Name</th>"
                    + "</tr>"
                    + "</thead>"
                    + "<tbody>");
                while (rsb.next()) {
                    appendIfNotNull(stringBuilder,
                        "<tr><td>" + rsb.getString("ID") + (rsb.getInt("ID") > 0
                            ? " <a title=\"Edit " + profile.getClassLabel()
                            + " Type \" href=\"Class_TypeEdit.jsp?ID=" + rsb.getString("ID") + "\""
                            + "><i class=\"taskicon fa fa-pencil\"/></a>" : "")
                        + "</td>"
                        + "<td>" + (rsb.getInt("Status") == 1
                            ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>"
                            : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>")
                        + "</td>"
                        + "<td>" + rsb.getString("Name") + "</td>"
                        + "</tr>");
                }
                rsb.close();
                
                appendIfNotNull(stringBuilder,
                    "</tbody></table></div>");
        }//End Switch

        // The title joins the translated "View", the profile's class label and the translated
        // "Types".
        renderPageScripts(request, response, dbc, profile,
            translate(profile, "View") + " " + profile.getClassLabel() + " " + translate(profile, "Types"), stringBuilder, rpMode);
        return;
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page TTablel_ManClass Types";
    }

}
