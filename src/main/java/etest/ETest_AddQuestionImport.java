/*
 * Lets a user bring questions from a CSV file into an e-assessment that is still unpublished, on
 * top of the generic import steps of DataImportBase. dispatchAction finds the test, keeps its
 * QuestionType in the profile and names `etestq` as the target table before handing over to the
 * base class. getFieldDefinitions reads that stored type to choose which columns can be mapped.
 * importMappedData notes the highest question ID before the base import runs, so afterwards it can
 * attach only the newer rows to the test and refresh the test's totals. Both render hooks write
 * the TID into the form as a hidden field, so it goes along with each later post.
 */
package etest;

import basetools.DataImportBase;
import basetools.ImportColumn;
import basetools.TestQueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import session.UserProfile;
import unnamed.DbConnection;
import unnamed.QueryResult;

/**
 * Imports the questions of an unpublished e-assessment (TID) from a CSV file
 */
@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 2, // 2MB
        maxFileSize = 1024 * 1024 * 10, // 10MB
        maxRequestSize = 1024 * 1024 * 50)          // 50MB
@WebServlet(name = "ETest_AddQuestionImport", urlPatterns = {"/ETest_AddQuestionImport", "/ETest_AddQuestionImport.jsp"})
public class ETest_AddQuestionImport extends DataImportBase {

    @Override
    public void dispatchAction(HttpServletRequest request, HttpServletResponse response,
            StringBuilder myContent, DbConnection dbConnection, UserProfile profile) {
        // The permission codes are checked before the test is looked up or anything is stored.
        isRequestAllowed(request, profile, dbConnection, "113,114,115", true);
        int tid = getPositiveInt(request, "TID");
        profile.setAttribute("db_import_desc", " Questions of E-Assessment " + tid);

        Map<String, String> filter = new HashMap<>();
        filter.put("TID", tid + "");
        // restrict to the user's own tests, except for user 1
        if (profile.getUserId() != 1) {
            filter.put("UserID", profile.getUserId() + "");
        }
        // Published tests are left out, so questions can only be added before publishing.
        filter.put("Published", "0");
        QueryResult queryResult = dbConnection.executeQuery("SELECT " + TestQueryBuilder.buildTestQuery(filter));
        // No row means the test is missing, already published or, for users other than ID 1, not
        // theirs. The notice is shown and the import never starts.
        if (!queryResult.next()) {
            queryResult.close();
            profile.setPendingNotice("E-Assessment not found, or you cannot add questions to it");
            appendMessages(myContent, profile);
            return;
        }
        // Kept in the profile because getFieldDefinitions and importMappedData run on later steps
        // and read it from there. A value of 1 gives a suggested-answer column; any other value
        // gives options A to E and a correct-option column.
        profile.setIntAttribute("QuestionType", queryResult.getInt("QuestionType"));
        queryResult.close();
        // Both profile attributes are set before the base class is called, so its import finds the
        // description and the target table.
        profile.setAttribute("db_import_targettable", "`etestq`");
        super.dispatchAction(request, response, myContent, dbConnection, profile);
    }

    @Override
    public void onAfterRender(HttpServletRequest request, StringBuilder myContent, DbConnection dbConnection, UserProfile profile) {
        // Keeps the TID in the form so that the next post of the import still knows which test it
        // belongs to.
        appendIfNotNull(myContent, "<input type=\"hidden\" name=\"TID\" value=\"" + getPositiveInt(request, "TID") + "\" />");
    }

    @Override
    public void onBeforeMapping(HttpServletRequest request, StringBuilder myContent, DbConnection dbConnection, UserProfile profile, int maxColumns, String[] headers) {
        // The mapping page needs the same hidden TID as the rendered page.
        onAfterRender(request, myContent, dbConnection, profile);
    }

    @Override
    public void importMappedData(HttpServletRequest request, HttpServletResponse response, StringBuilder myContent, DbConnection dbConnection, UserProfile profile) {
        int tid = getPositiveInt(request, "TID");
        // ifnull gives 0 on an empty table, so every imported row gets an ID above lastID. For
        // example, with questions up to ID 120, rows 121 and up are the new ones.
        QueryResult last = dbConnection.executeQuery("select ifnull(max(`ID`),0) as `LastID` from `etestq`");
        last.next();
        int lastID = last.getInt("LastID");
        last.close();

        // The update that follows finds the new rows by `TID`=0 together with an ID above lastID.
        // For objective tests it sets Options from the last filled option: C filled with D and E
        // empty gives 3, and only A and B filled gives 2.
        super.importMappedData(request, response, myContent, dbConnection, profile);

        //the new rows join the e-assessment with one mark at least and, if objective, as many options as they fill
        dbConnection.executeUpdate("update `etestq` set `TID`=" + tid + ",`Marks`=if(`Marks`=0,1,`Marks`)"
                + (profile.getIntAttribute("QuestionType") == 0
                        ? ",`Options`=if(ifnull(`E`,'')<>'',5,if(ifnull(`D`,'')<>'',4,if(ifnull(`C`,'')<>'',3,2)))" : "")
                + " where `TID`=0 and `ID`>" + lastID);
        //update the test's question count and total score
        dbConnection.executeUpdate("update `etest` set `TotalQuestions`=(select count(*) from `etestq` where `TID`=" + tid + ")"
                + ",`TotalScoreObtainable`=(select ifnull(sum(`Marks`),0) from `etestq` where `TID`=" + tid + ") where `ID`=" + tid);
    }

    @Override
    public ArrayList<ImportColumn> getFieldDefinitions(DbConnection dbConnection, UserProfile profile) {

        ArrayList<ImportColumn> fields = new ArrayList<ImportColumn>();
        fields.add(new ImportColumn(this, "Question", "Question", "Text", true));
        // Type 1 asks for free text. Any other type gets the five option columns plus R, which is
        // required and given as a number from 1 for A to 5 for E.
        if (profile.getIntAttribute("QuestionType") == 1) {
            fields.add(new ImportColumn(this, "Answer", "Suggested Answer", "Text"));
        } else {
            for (String option : new String[]{"A", "B", "C", "D", "E"}) {
                fields.add(new ImportColumn(this, option, "Answer Option " + option, "Text"));
            }
            fields.add(new ImportColumn(this, "R", "The Correct Answer Option (1=A ... 5=E)", "Number", true));
        }
        // Marks is optional; a mark of 0 becomes 1 in importMappedData.
        fields.add(new ImportColumn(this, "Marks", "Score Obtainable", "Number"));

        return fields;
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page ETest_AddQuestionImport";
    }
}
