/*
 * Configures the generic CSV import for the students table. dispatchAction checks access, stores
 * the target table and a plural description on the user profile, then hands the request to
 * DataImportBase, which uses the columns that getFieldDefinitions returns. The multipart limits
 * cap each file at 10 MB and each request at 50 MB, and uploads larger than 2 MB are written to
 * disk while they are received.
 */
package students;

import basetools.DataImportBase;
import basetools.ImportColumn;

import java.util.ArrayList;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import session.UserProfile;
import unnamed.DbConnection;

/**
 * Imports students from a CSV file into the students table
 */
@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 2, // 2MB
        maxFileSize = 1024 * 1024 * 10, // 10MB
        maxRequestSize = 1024 * 1024 * 50)          // 50MB
@WebServlet(name = "Cust_Create_Import", urlPatterns = {"/Cust_Create_Import", "/Cust_Create_Import.jsp"})
public class Cust_Create_Import extends DataImportBase {

    @Override
    public void dispatchAction(HttpServletRequest request, HttpServletResponse response,
            StringBuilder myContent, DbConnection dbConnection, UserProfile usersProfile) {
        this.isAccessAllowed(request, usersProfile, dbConnection, "242", true);
        // Both attributes are set before the super call, so they are already on the profile when
        // the base class runs; the table name keeps its backticks.
        usersProfile.setAttribute("db_import_targettable", "`students`");
        usersProfile.setAttribute("db_import_desc", " " + usersProfile.getStudentLabel() + "s");
        super.dispatchAction(request, response, myContent, dbConnection, usersProfile);
    }

    @Override
    public ArrayList<ImportColumn> getFieldDefinitions(DbConnection dbConnection, UserProfile usersProfile) {

        // The three columns given a trailing true are exactly the fields that Cust_Create's form
        // marks as required.
        ArrayList<ImportColumn> fields = new ArrayList<ImportColumn>();
        fields.add(new ImportColumn(this, "FirstName", "First Name", "Text", true));
        fields.add(new ImportColumn(this, "MiddleName", "Middle Name", "Text"));
        fields.add(new ImportColumn(this, "LastName", "Last Name", "Text", true));
        fields.add(new ImportColumn(this, "AdmissionNumber", "Admission Number", "Text"));
        // The header label follows the profile's class label, and the column is typed as Number.
        fields.add(new ImportColumn(this, "ClassID", usersProfile.getClassLabel() + " ID", "Number", true));

        return fields;
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Cust_Create_Import";
    }
}
