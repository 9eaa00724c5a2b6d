/*
 * Lists every class group with an ID above zero as an HTML table of ID and name, with an edit link
 * to Class_GroupEdit in each row. Only an rpMode other than 1 to 5 produces the table; those five
 * modes leave the buffer empty before it is rendered under the translated View heading.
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

@WebServlet(name = "Class_GroupView", urlPatterns = {"/Class_GroupView", "/Class_GroupView.jsp"})
public class Class_GroupView extends BaseServlet {

    @Override
    public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserProfile user) throws ImportException, SQLException, IOException {
        processRequest(request, response, user, db);
        int rpMode;
        QueryResult rslt;
        StringBuilder out = new StringBuilder();
        isAccessAllowed(request, user, db, "240", true);
        getScriptName(request);
        rpMode = getRequestInt(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;

            default:
                //--------------------------------start of default=====================

                
                rslt = db.executeQuery("select * from `classgroup`  where `ID`>0 ");
                
                
                appendIfNotNull(out, "<div  class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover\"><thead><tr><th>ID</th><th>Name</th></tr></thead><tbody>");
                
                while (rslt.next()) {
                    appendIfNotNull(out, "<tr>"
                            + "<td>" + rslt.getString("ID")                                                        
       +(rslt.getInt("ID")>0?" <a title=\"Edit " + user.getClassLabel() +" Group \" href=\"Class_GroupEdit.jsp?ID=" + rslt.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a>":"" )       
       +"</td>"                                                  
                            + "<td>" + rslt.getString("Name") + "</td>"
                            + "</tr>");
                }
                appendIfNotNull(out, "</tbody></table></div>");
                
                break;

            //------------------------------end of default
        }

        // The heading joins the translated View, the class label and the translated Groups.
        renderPageScripts(request, response, db, user, translate(user, "View") + " " + user.getClassLabel() + " " + translate(user, "Groups"), out, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page TTablel_ManClass Groups";
    }
    
}
