package subjects;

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

/**
* The Subject_ViewForCLassConbo class. This class is inherited from BaseServlet class.
*/
@WebServlet(name = "Subject_ViewForCLassConbo", urlPatterns = {"/Subject_ViewForCLassConbo", "/Subject_ViewForCLassConbo.jsp"})
public class Subject_ViewForCLassConbo extends BaseServlet {

    /**
     * Writes the subject options for the type of the requested class or class group
     * 
     * @param request 
     * The request parameter is the HTTP request object that is used to pass data to the server
     * @param response 
     * The response object is used to send data to the client
     * @param connObject 
     * The connObject parameter is a connection to the database
     * @param user 
     * The user parameter is the profile of the signed-in user
     */
    @Override
    public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, DbConnection connObject, UserProfile user) throws ImportException, SQLException, IOException {
        processRequest(request, response, user, connObject);
        getScriptName(request);
        
        // **************************************** variables declaration ************************************
        QueryResult objRs = null;
        StringBuilder listPrint = new StringBuilder();
        String queryString = "";
        getRequestInt(request, "rpMode");
        int classID = getEscapedPositiveInt(request, "ClassID");
        int classGroupID = getEscapedPositiveInt(request, "ClassGroupID");
        int subjectID = 0;
        // Default class type, kept when the lookup below returns no row.
        int classType = 1;
        String selected = "";
        // variables declaration ends here

        if (classID > 0 || classGroupID > 0) {

            // **************************************** variables ************************************
            subjectID = getEscapedPositiveInt(request, "SubjectID");
            // variables declaration ends here

            if (classGroupID > 0) {
                queryString = "SELECT `Type` FROM `classes` where  `Group`=" + classGroupID + " limit 1";
            } else {
                queryString = "SELECT `Type` FROM `classes` where   `ID`=" + classID;
            }
            objRs = connObject.executeQuery(queryString);
            // When ClassGroupID is positive it takes precedence over ClassID, and only one row of
            // the group is read; without an ORDER BY, which row supplies the type is not fixed.
            if (objRs.next()) {
                // If the class or group has no row, classType stays 1 and type-1 subjects are
                // listed.
                classType = objRs.getInt("Type");
            }
            objRs.close();

            // Only subjects with Status 1 and the class's type are offered.
            queryString = "SELECT * FROM `subjects` where `Status`=1 and  `Type`=" + classType;
            objRs = connObject.executeQuery(queryString);
            // The empty-value placeholder is always the first option.
            appendIfNotNull(listPrint, "<option value=\"\">Select Subject</option>");
            while (objRs.next()) {
                selected = "";
                // The option whose ID equals SubjectID is preselected.
                if (objRs.getInt("ID") == subjectID) {
                    selected = "selected";
                }
                appendIfNotNull(listPrint, "<option value=\"" + objRs.getString("ID") + "\" " + selected + " >" + objRs.getString("Name") + "</option>");
            }
            objRs.close();

        }


        //-------------------------------------------------------------------
        setCacheHeaders(response, 1, 1, 60 * 1);
        //-------------------------------------------------------------------
        printObjectIfNotNull(response.getWriter(), listPrint);
        }

    /**
     * GetServletInfo method
     * 
     * @return 
     * The getServletInfo() method returns a string
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page Subject_ViewForCLassConbo";
    }

}
