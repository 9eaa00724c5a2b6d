package basetools;

import com.csvreader.CsvReader;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import session.UserProfile;
import unnamed.DbConnection;
import unnamed.QueryResult;

/**
 * This servlet provides base functionality to import data from csv files 
 * 
 */
@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 2, // 2MB
        maxFileSize = 1024 * 1024 * 10, // 10MB
        maxRequestSize = 1024 * 1024 * 50)          // 50MB 
@WebServlet(name = "DataImportBase", urlPatterns = {"/DataImportBase", "/DataImportBase.jsp"})
public class DataImportBase extends BaseServlet {

    //=================functions for building the page===============
    
    
    @Override
    public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, DbConnection dbConnection,
            UserProfile usersProfile) throws ImportException, SQLException, IOException {

        this.processRequest(request, response, usersProfile, dbConnection);
        StringBuilder myContent = new StringBuilder();

        dispatchAction(request, response, myContent, dbConnection, usersProfile);

        int myAction = this.getRequestInt(request, "rpMode");
        //include the 3 parts of the content on the 3 parts of the page

        this.renderPageScripts(request, response, dbConnection, usersProfile,
                this.translate(usersProfile, "Import Data into") + usersProfile.getAttribute("db_import_desc") + " Database", myContent, myAction);

        // These attributes are removed only after the page is rendered, because the title and the
        // forms read db_import_desc and the import step reads db_import_targettable. They must be
        // set again before each request reaches dispatchAction.
        usersProfile.removeAttribute("db_import_targettable");
        usersProfile.removeAttribute("db_import_targettable2");
        usersProfile.removeAttribute("db_import_desc");
        return;
    }

    /**
     * Finishes execution unless the profile's user id is 1.
     *
     *
     * @param usersProfile the users profile to get information from.
     */
    public void finishUnlessMainAdmin(UserProfile usersProfile) {

        // Only the profile with user id 1 may import. Every other user reaches finishExecution
        // before any action is read.
        if (usersProfile.getUserId() != 1) {
            finishExecution();
        }
        return;
    }

    public void dispatchAction(HttpServletRequest request, HttpServletResponse response,
            StringBuilder myContent, DbConnection dbConnection, UserProfile usersProfile) {

        final int STEP_UPLOAD = 1;
        final int STEP_PROCESS_MAPPING = 2;

        //the step we are handling
        int myAction = 0;

        //ends execution unless the profile's user id is 1
        this.finishUnlessMainAdmin(usersProfile);


        // If action is absent or blank, myAction stays 0, so the default branch shows the upload
        // form.
        if (this.isNotNullString(this.getRequestText(request, "action"))) {
            //we have a requested action, get and normalize the action
            myAction = this.getPositiveInt(request, "action");
        }

        // Step 1 is posted by the upload form's hidden action=1. Step 2 is posted by the mapping
        // form's hidden action=2.
        switch (myAction) {
            case STEP_UPLOAD:
                this.processUpload(request, myContent, dbConnection, usersProfile);
                break;

            case STEP_PROCESS_MAPPING:
                this.importMappedData(request, response, myContent, dbConnection, usersProfile);
                // After an import, the upload form is shown again so another file can be loaded.
                this.renderUploadForm(request, myContent, dbConnection, usersProfile);
                break;

            default:
                this.renderUploadForm(request, myContent, dbConnection, usersProfile);
                break;
        }
    }
    
    /**
     * This function can be overriden to inject some stuff by subclasses after the top of the page is rendered
     * but before the form is drawn. Eg to selecta file
     * @param request
     * @param myContent
     * @param dbConnection
     * @param usersProfile
     */
    public void onBeforeRender(HttpServletRequest request, StringBuilder myContent, DbConnection dbConnection, UserProfile usersProfile)
    {
        
    }
         /**
     * This function can be overriden to inject some stuff by subclasses after the upload form has been opened
     * but before its inputs are drawn.
     * @param request
     * @param myContent
     * @param dbConnection
     * @param usersProfile
     */
    public void onAfterRender(HttpServletRequest request, StringBuilder myContent, DbConnection dbConnection, UserProfile usersProfile)
    {
        
    }
    

    /**
     * Renders the upload form to the user
     *
     * @param request
     * @param myContent
     * @param dbConnection
     * @param usersProfile
     *
     */
    public void renderUploadForm(HttpServletRequest request, StringBuilder myContent, DbConnection dbConnection,
            UserProfile usersProfile) {


        this.appendMessages(myContent, usersProfile);
        String scriptName = this.getScriptName(request);
        

       
            //draw the form
            this.onBeforeRender(request, myContent, dbConnection, usersProfile);

            //all clear pass 1, render the upload form
            this.appendIfNotNull(myContent, "<h3>Below are the fields/columns the file can have.</h3>"
                    + "<table class=\"table table-condensed table-striped\"\n"
                    + "<thead><tr><th>Column</th> <th>Field/Column Name</th> <th>Data Type</th> <th>Required</th></tr></thead><tbody>");

            ArrayList<ImportColumn> fields = this.getFieldDefinitions(dbConnection, usersProfile);
            int sn = 0;

            int sz = fields.size();
            for (int c = 0; c < sz; c++) {
                // sn numbers the rows from 1 for display.
                sn++;
                String fieldName = fields.get(c).label;
                String dataType = fields.get(c).dataType;
                boolean isRequired = fields.get(c).required;

                this.appendIfNotNull(myContent, "<tr><td>" + sn + "</td><td>" + fieldName + "</td><td>" + dataType + "</td><td>" + (isRequired ? "YES" : "") + "</td></tr>");
                
            }
            this.appendIfNotNull(myContent, "</tbody></table>");

           
            
            
            // The hidden action=1 sends the next post of this form to processUpload.
            this.appendIfNotNull(myContent, "<h3 class=\"underline\">Import Data into " + usersProfile.getAttribute("db_import_desc") + "</h3>"
                    + "<div  class=\"datasourcedivs\" >"
                    + "<form class=\"dataentryform form-horizontal\"    enctype=\"multipart/form-data\"  method=\"post\"   "
                    + "action=\"" + this.extractFileName(this.getRequestUri(request)) + "\" "
                    + "rpMode=\"4\"  id=\"" + scriptName + "regeditform\" targetcontainer=\"1\" >"
                    + "    <input type=\"hidden\" name=\"action\" value=\"1\" />");
            
            this.onAfterRender(request, myContent, dbConnection, usersProfile);

            this.writeFileInput(myContent, usersProfile, "file_csv", "You can upload CSV files only");
            this.writeCheckbox(myContent, usersProfile, "rowheader", "1", "", false, this.translate(usersProfile, "Use first row as header"), null);

                        
            this.appendIfNotNull(myContent, "<input type=\"reset\" class=\"btn btn-default\" value=\"Cancel\" />"
                    + "<input type=\"submit\"   class=\"btn btn-primary pull-right\" value=\"Upload Data\" /></form></div>");
            

        return;
    }
    
    /**
     * Loads the uploaded CSV file into a temporary table and shows the column mapping form
     * @param request
     * @param myContent
     * @param dbConnection
     * @param usersProfile 
     */
    public void processUpload(HttpServletRequest request, StringBuilder myContent, DbConnection dbConnection, UserProfile usersProfile) {
        String[] fdata;
        CsvReader reader = null;
        try {
            

            // fdata[0] holds the file name that is checked below. fdata[1] holds the path the
            // reader opens and that is deleted once loading ends.
            fdata = this.saveUploadedPart(request, usersProfile, "file_csv");
            if(fdata == null)
               this.throwError("No CSV or Excel  File Uploaded");
              
            String fname = fdata[0];
            int len = this.lengthOf(fname);
            // Only the last three characters are compared, ignoring case: for "data.CSV" (length
            // 8) the text from index 5 is "CSV".
            String ext = this.substringFrom(fname, len -3);  
            boolean hasHeaders = false;
            
            if(!ext.equalsIgnoreCase("csv"))
                this.throwError("The file is not a CSV file: " +fname);
            reader = new CsvReader(fdata[1], ',');                                  
            // An unchecked box sends no rowheader parameter, so hasHeaders stays false.
            if(this.isNotBlank(this.getRequestText(request, "rowheader")))
            { 
                hasHeaders = this.getEscapedPositiveInt(request, "rowheader") == 1;
            }
            
            int firstRow = 0,lastRow = 0,  importedCount = 0;
            
            // The first record is read once and serves two purposes: it supplies the header names,
            // and it is also the first data row when there are no headers.
            reader.readRecord();
            String[] headers = reader.getValues();
            String[] values = null;
            
            if(headers == null)
              this.throwError("Could not process data");
            // The clone keeps the original cells in values, because the loop below overwrites
            // headers in place with column names.
            values = headers.clone();
           
            // The first record fixes the column count for the whole table. Later rows with more
            // cells lose the extras, and shorter rows are padded with empty cells.
            int maxColumn = reader.getColumnCount();
            if(maxColumn <= 0)
              this.throwError("Could not process data");                        
              
            for(int c=0; c< maxColumn; c++)
            {
                // Duplicate or empty cleaned names, or a column named __ID, make the CREATE TABLE
                // below fail.
                if(hasHeaders) 
                    headers[c] = this.replaceText(" ", "_", this.keepAlphanumeric(headers[c]));
                else
                    headers[c] = "Column_"+(c+1);
                
            }
            //with headers the first row holds names, not data
            if(hasHeaders) values = null;
            HttpSession httpSession = request.getSession(true);
            
             String tmpName = "", sql="";
             // Each session keeps at most one temp table. One left over from an abandoned upload
             // is dropped here before a new one is made.
             if(isNotNull(httpSession.getAttribute("tempimporttable")))
             {
                  dbConnection.executeUpdate(" drop table "+httpSession.getAttribute("tempimporttable"));
                  httpSession.removeAttribute("tempimporttable");
             }
            // The backticks are part of the stored name, so the later DROP and SELECT statements
            // can use it as it is.
            tmpName = "`temp_"+randomToken()+"`";
            sql = "create table "+tmpName+"" +
                   "(" +
                     "`__ID` INT NOT NULL AUTO_INCREMENT ,";
            for(int c=0; c< maxColumn; c++)
            {
                // Every column is TEXT NULL so any cell loads. Data types only matter when rows
                // are copied into the target table.
                sql+=" `"+headers[c]+"` TEXT NULL ,"; 
            }
           sql = sql+
                    "PRIMARY KEY ( `__ID` )) "
                  + "ENGINE=InnoDB";
            int tr = dbConnection.executeStatement(sql);
            if(tr <= -1)
                this.throwError("Could not create temp table "
                        + "ensure that the file does not have any coloumn like __ID ");
            
             
           // Step 2 finds the loaded data through this session attribute.
           httpSession.setAttribute("tempimporttable", tmpName);
             String colList = "";
           for (int c=0;  c< maxColumn; c++) {

                    String colName = headers[c];

                    if (c==0)
                        colList = colList + "`"+colName+"`";
                    else
                      if(c > 0) colList = colList + ", `"+colName+"`";
                }
            // Here firstRow and lastRow bound the column index, from 0 up to maxColumn, not a
            // range of records.
            lastRow = maxColumn;
            
            
            // A do-while is used so the record already read is inserted first. With headers,
            // values is null and that record is skipped.
            do
            {
                if(values != null)
                {
                    String sqlv = "";
                    String sqlx = "";
                
                //handle the data base insertion
                    for (int c=firstRow;  c< lastRow; c++) {

                    // a row may end before the last column: its missing cells are empty
                    String colData = escapeHtml(c < values.length ? values[c] : "");
                   
                    if(c == firstRow)
                         sqlv = sqlv + "'"+colData + "'";
                     else 
                         sqlv = sqlv + ", '"+colData + "'";
                    // sqlx joins all cells so that rows whose cells are all whitespace are skipped
                    // and not counted.
                    sqlx = sqlx +colData;
                    }

                    if( !sqlx.trim().isEmpty() )
                    {
                    
                    sql = "INSERT INTO "+tmpName+"("+colList+") " +
                                    "VALUES " +
                                    "("+sqlv+")";
                    tr = dbConnection.executeUpdate(sql);
                    // importedCount counts only inserts that report an affected row.
                    if(tr > 0)
                     importedCount++;
                    sqlv  = "";

                    }
                    
                    sqlx  = "";
                }
                    // values is cleared before each read, so the loop ends when readRecord finds
                    // no more records.
                    values = null;
                    if(reader.readRecord())
                    {
                       values =  reader.getValues();
                    }
            } while(values != null);
            
            // The reader is closed before the file is deleted. The result of delete is not
            // checked.
            reader.close();
            File tmpFile = new File(fdata[1]);
            tmpFile.delete();
            this.appendIfNotNull(myContent, "<br/>Total records of : "+importedCount+ " from the uploaded data has been  imported into a temp location ") ;
            this.appendIfNotNull(myContent, "<br/> Displaying the first five rows of your uploaded data:") ;

            
            
                // Only five rows are previewed. select * includes __ID, which is shown as SN.
                QueryResult resultData = dbConnection.executeQuery("select * from  " + tmpName + " limit 5");

                this.appendIfNotNull(myContent, "<table class=\"table table-condensed table-striped\" ><thead><tr><th>SN</th>") ;
                for(int i=0; i < maxColumn; i++)
                {
                     this.appendIfNotNull(myContent,"<th>"+headers[i]+"</th>");   
                }
                this.appendIfNotNull(myContent,  "</tr></thead><tbody>");
                while (resultData.next()) {

                    this.appendIfNotNull(myContent, "<tr>  <td>" + resultData.getString("__ID") + "</td>");
                    for(int i=0; i < maxColumn; i++)
                    {
                     // Values are read by header name, and those names are the temp table's column
                     // names.
                     this.appendIfNotNull(myContent,"<td>"+resultData.getString(headers[i])+"</td>");   
                    }
                    
                    this.appendIfNotNull(myContent,  "</tr>");
                }

                this.appendIfNotNull(myContent, "</tbody></table><br/>");
                resultData.close();

           
            deleteTempFiles(usersProfile);
            
            //we are done with the uploaded
            this.renderMappingForm(request, myContent, dbConnection, usersProfile, maxColumn, headers);  
            //everything ok set new mode and proceed to step 2

                    
            

        } catch (Exception ex) {
            // On any failure the reader is closed and the upload form is shown again with the
            // message. A temp table that was already created stays in the session and is dropped
            // on the next upload or import.
            if (reader != null) {
                reader.close();
            }
            deleteTempFiles(usersProfile);
            usersProfile.setPendingNotice(ex.getMessage());
            this.renderUploadForm(request, myContent, dbConnection, usersProfile);
        }
        
        return;
    }
    /**
     * This function can be overriden to inject some stuff by subclasses after the mapping form has been opened
     * but before the mapping table is drawn.
     * @param request
     * @param myContent
     * @param dbConnection
     * @param usersProfile
     */
    public void onBeforeMapping(HttpServletRequest request, StringBuilder myContent, DbConnection dbConnection, UserProfile usersProfile, int maxColumns, String[] headers)
    {
        
    }
         /**
     * This function can be overriden to inject some stuff by subclasses after the mapping table is drawn
     * but before the form buttons are drawn.
     * @param request
     * @param myContent
     * @param dbConnection
     * @param usersProfile
     */
    public void onAfterMapping(HttpServletRequest request, StringBuilder myContent, DbConnection dbConnection, UserProfile usersProfile, int maxColumns, String[] headers)
    {
        
    }
    /**
     * Renders the form for the mapping to the user
     *
     * @param request
     * @param myContent
     * @param dbConnection
     * @param usersProfile
     * @param maxColumns how many columns there are
     * @param headers the previously extracted column names
     *
     */
    public void renderMappingForm(HttpServletRequest request, StringBuilder myContent, DbConnection dbConnection, UserProfile usersProfile, int maxColumns, String[] headers) {


        String scriptName = this.getScriptName(request);
   
            /*init the combo to later use*/
            ArrayList<ImportColumn> fields = this.getFieldDefinitions(dbConnection, usersProfile);

            // The option values are temp table column names. The empty option means the field is
            // left out of the import.
            String res = "<option value=''>Select a field or live blank to ignore</option>";
            for (int c = 0; c < maxColumns; c++) {
                res += "<option value='" + headers[c] + "'>" + headers[c] + "</option>";
            }
            // The closing tag is part of res, so each row below only writes the opening select.
            res = res + "</select>";

            //end  init the combo to later use
            this.appendIfNotNull(myContent, "<div  class=\"datasourcedivs\" >"
                    + "<form     method=\"post\"   "
                    + "action=\"" + this.extractFileName(this.getRequestUri(request)) + "\" "
                    + "rpMode=\"4\"  id=\"" + scriptName + "regeditform\" targetcontainer=\"1\" >"
                    + "    <input type=\"hidden\" name=\"action\" value=\"2\" />");
            
            this.onBeforeMapping(request, myContent, dbConnection, usersProfile, maxColumns, headers);
            
            this.appendIfNotNull(myContent, "<h3>Map the columns of the uploaded data to the equivalent field</h3>");
            this.appendIfNotNull(myContent, "<table class=\"table table-condensed table-striped\"<thead><tr><th>Field</th><th>Target Field</th></tr></thead><tbody>");
            int count = fields.size();

            for (int c=0; c < count; c++) {

                String fieldName = fields.get(c).label;
                String fieldType = fields.get(c).dataType;

                // Each select is named after the target column, and its value names the source
                // column. importMappedData reads one request parameter per field column.
                this.appendIfNotNull(myContent,  "<tr><td>" + fieldName + "( " + fieldType + ")    =></td><td><select name='"+ fields.get(c).column+"'>" + res + "</td></tr>");
            }
            
 
           
           
            this.appendIfNotNull(myContent, "</tbody></table>");
            this.onAfterMapping(request, myContent, dbConnection, usersProfile, maxColumns, headers);
            this.appendIfNotNull(myContent, "<input type=\"reset\" class=\"btn btn-default\" value=\"Cancel\" />"
                    + "<input type=\"submit\"   class=\"btn btn-primary pull-right\" value=\"Import Into DataBase\" /></form></div>");


        return;
    }

    
    /**
     * Copies the mapped columns of the temporary table into the target table
     * and drops the temporary table afterwards.
     * @param request
     * @param response
     * @param myContent
     * @param dbConnection
     * @param usersProfile 
     */
    public void importMappedData(HttpServletRequest request, HttpServletResponse response, StringBuilder myContent, DbConnection dbConnection, UserProfile usersProfile) 
    {
        ArrayList<ImportColumn> dt = this.getFieldDefinitions(dbConnection, usersProfile);
         String sql = "", sqlCols = "";
         ArrayList<String> mappedCols = new ArrayList<String>();
         String importSql = "";
         int importCount = 0;
             
        int dataCount  = dt.size();
        for(int c =0; c < dataCount; c++)
        {
            String fld = dt.get(c).column, valueSql ="", fldSql = "";
            // Fields left on the empty option are skipped.
            if(this.isNotNullString(this.getRequestText(request, fld)) && !this.trimNullable(this.getRequestText(request, fld)).equals("")) 
            {
                fldSql = "`"+fld+"`";
                valueSql = "`"+this.getRequestText(request, fld).replace("`", "")+"`";
                // mappedCols keeps the same order as sqlCols, so the value read for position i
                // goes into the i-th target column.
                mappedCols.add(this.getRequestText(request, fld));
                // The first entry has no leading comma, e.g. `Col_Name` then `Col_Name`,`Col_Age`.
                if (this.isBlank(sqlCols)) {
                    sqlCols = fldSql;
                }else {
                    sqlCols = sqlCols + "," + fldSql;
                }
                  
                if (this.isBlank(importSql)) {
                    importSql = valueSql;
                } else {
                    importSql = importSql + "," + valueSql;
                }

            }
        }
        HttpSession httpSession = request.getSession(true);
        if(this.isNotBlank(sqlCols))
        {
            //show import log
            
                   
                QueryResult orc = dbConnection.executeQuery("select "+importSql+" from "+httpSession.getAttribute("tempimporttable"));
                while(orc.next())
                {

                    // One INSERT runs per temp row, e.g. insert into t(`Col_Name`,`Col_Age`)
                    // values ('Ann','30',). The trailing comma is cut below.
                    sql = "insert into  " + usersProfile.getAttribute("db_import_targettable") + "(" + sqlCols + ") values (";
                    for (int i = 0; i < mappedCols.size(); i++) {
                        // Every value is written as a quoted string literal, and the target
                        // column's type decides how it is stored.
                        sql += "'" + escapeSqlValue(orc.getString(mappedCols.get(i))) + "',";

                    }
                    sql = this.trimTrailingChar(sql, ',');
                    sql += ")";
                    int results = dbConnection.executeStatement(sql);
                    if (results > 0) {
                        importCount++;
                    }
           
                }
                orc.close();
               
                // If no row was inserted, the user gets a notice rather than a count.
                if(importCount > 0) 
                    usersProfile.setPendingMessage("Total records of " + importCount + " imported.");
                
                else
                     usersProfile.setPendingNotice("Data importation failed. "
                        + "Please check the data again to be sure the content corresponds"
                        + " to the datatypes of the field(s) specified.");
        }
        else
                {
                    
                    usersProfile.setPendingNotice("You did not specify any Field to Import from"
                            + "<br/> Data Import Ignored");
                }
        
        
        // The temp table is dropped whether or not anything was imported, even when no field was
        // mapped. Another import needs a new upload.
        if(isNotNull(httpSession.getAttribute("tempimporttable")))
            dbConnection.executeUpdate(" drop table "+httpSession.getAttribute("tempimporttable"));
        httpSession.removeAttribute("tempimporttable");
        return;
    
    }

    /**
     * Escapes backslashes and single quotes so the value can sit inside a quoted SQL literal.
     */
    private static String escapeSqlValue(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslash added before a quote
        // is not doubled again: O'Brien becomes O\'Brien, and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * This function should be overriden to return a valid
     * arraylist of valid columns which will be displayed
     * when the user tries as well as used .
     * @param dbConnection
     * @param usersProfile
     * @return 
     */
    public ArrayList<ImportColumn> getFieldDefinitions(DbConnection dbConnection, UserProfile usersProfile) {
        
        // Each column value is both a request parameter name in the mapping form and a column of
        // the target table.
        ArrayList<ImportColumn> fields = new ArrayList<ImportColumn>();
        fields.add(new ImportColumn(this, "Col_Name", "Name", "Text"));
        fields.add(new ImportColumn(this, "Col_Age", "Age", "Number"));
               
        return fields;
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page DataImportBase";
    }
}
