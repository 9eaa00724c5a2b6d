/*
 * Serves a page that searches e-assessment results and shows the matching rows either as an HTML
 * table or as an XML fragment. The single handler first runs the base request setup and a
 * permission check, then reads the integer rpMode parameter to choose its output. For modes 1 to 3
 * it collects the filter fields from the request into a key-value map, hands the map to
 * TestQueryBuilder for the SELECT body, adds paging, and walks the returned rows. For any mode
 * outside 1 to 5 it writes the search form, whose fields post the same parameter names back. Every
 * branch writes into one StringBuilder, which renderPageScripts receives at the end together with
 * the mode.
 */
package etest;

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

import unnamed.DbConnection;
import unnamed.QueryResult;

@WebServlet(
        name = "ETest_ViewResult",
        urlPatterns = {"/ETest_ViewResult", "/ETest_ViewResult.jsp"}
)
public class ETest_ViewResult extends BaseServlet {
    // Builds the page body for the requested mode and passes it with the page title to
    // renderPageScripts. The query, row loop and footer all work from the same paging object and
    // limited SQL string.
    @Override
    public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserProfile profile) throws ImportException, SQLException, IOException {
        // Base request setup runs first, then the profile is checked against the permission codes
        // listed here before any parameter is read or any query is built.
        processRequest(request, response, profile, db);
        isRequestAllowed(request, profile, db,"113,114,115",true);
        String scriptName=this.getScriptName(request);
        StringBuilder mainContent = new StringBuilder();
        // rpMode picks the output: 1 gives an HTML table with navigation and totals, 2 gives an
        // XML data block, and a value outside 1 to 5 falls to the search form.
        int mode = getRequestInt(request, "rpMode" );
        switch (mode ) {
            case 1:
            case 2: //modes 1, 2 and 3 handled here
            case 3:{

                String startDate = getStartDate(request, profile);

                String stopDate = getStopDate(request, profile);

     
                String formMasterId = "";
                String subjectids = "";
                // The default date column to filter on is used only when the request has no
                // non-blank DateObject value.
                String DateObject = "DateTime";
                
                // The raw text decides whether to override, but the escaped form is what gets
                // stored.
                if(isNotBlank(getRequestText(request, "DateObject")) ){
                	 DateObject = getRequestEscaped(request, "DateObject");
                }
                
                // "-1" is the form's "None/Ignore Date" option. It blanks both dates so that
                // neither startDate nor stopDate goes into the map. DateObject itself stays
                // non-blank and is still added below as "-1".
                if (DateObject.equalsIgnoreCase("-1")) {
                    startDate = "";
                    stopDate = "";
                }
                
                String term = "";
                
                // Each optional filter follows the same pattern: it is an empty string unless the
                // raw request text passes isNotNullString, in which case the escaped value is
                // kept. It enters the query map further down only if isNotBlank also holds.
                if (isNotNullString(getRequestText(request, "Term"))) {
                    term = this.getRequestEscaped(request, "Term");
                }
                
                String session = "";
                if (isNotNullString(getRequestText(request, "Session"))) {
                    session = this.getRequestEscaped(request, "Session");
                }
                
                String admno = "";
                if (isNotNullString(getRequestText(request, "AdmissionNumber"))) {
                    admno = this.getRequestEscaped(request, "AdmissionNumber");
                }
                
                String ID = "";
                if (isNotNullString(getRequestText(request, "ID"))) {
                    ID = this.getRequestEscaped(request, "ID");
                }
                
                String TID = "";
                if (isNotNullString(getRequestText(request, "TID"))) {
                    TID = this.getRequestEscaped(request, "TID");
                }
                
                String Type = "";
                if (isNotNullString(getRequestText(request, "Type"))) {
                    Type = this.getRequestEscaped(request, "Type");
                }
                
                String UserID = "";
                if (isNotNullString(getRequestText(request, "UserID"))) {
                    UserID = this.getRequestEscaped(request, "UserID");
                }
                
                String ClassGroupID = "";
                if (isNotNullString(getRequestText(request, "ClassGroupID"))) {
                    ClassGroupID = this.getRequestEscaped(request, "ClassGroupID");
                }
                
                
                String ClassID = "";
                if (isNotNullString(getRequestText(request, "ClassID"))) {
                    ClassID = this.getRequestEscaped(request, "ClassID");
                }
                
                String SubjectID = "";
                if (isNotNullString(getRequestText(request, "SubjectID"))) {
                    SubjectID = this.getRequestEscaped(request, "SubjectID");
                }
                String Marked = "";
                if (isNotNullString(getRequestText(request, "Marked"))) {
                    Marked = this.getRequestEscaped(request, "Marked");
                }
                String StudentID = "";
                if (isNotNullString(getRequestText(request, "StudentID"))) {
                    StudentID = this.getRequestEscaped(request, "StudentID");
                }
                String StudentName = "";
                if (isNotNullString(getRequestText(request, "StudentName"))) {
                    StudentName = this.getRequestEscaped(request, "StudentName");
                }

               
                // A profile that fails isAllowed("113,114") gets its own user id as FormMasterID.
                // No request parameter feeds this value, so the restriction cannot be changed from
                // the form.
                if(!profile.isAllowed("113,114")) formMasterId=profile.getUserId() +"";
                
                // The map carries only the filters that have a value; a blank field adds no key at
                // all.
                Map<String,String> map=new HashMap<String,String>();
                
                // The request's ID parameter is stored under the key "RID", and the dates go in as
                // lower-case "startDate" and "stopDate". Every other key matches its request
                // parameter name.
                if (isNotBlank(ID)) {
                    map.put("RID",ID);
                }
                if (isNotBlank(TID)) {
                    map.put("TID",TID);
                }
                 if (isNotBlank(Type)) {
                    map.put("Type",Type);
                }
                 if (isNotBlank(UserID)) {
                    map.put("UserID",UserID);
                }
                if(isNotBlank(subjectids)){
                     map.put("SubjectIDs",subjectids);
                }
                if(isNotBlank(ClassGroupID )){
                    map.put("ClassGroupID", ClassGroupID);
                }
                if(isNotBlank(ClassID )){
                    map.put("ClassID", ClassID);
                }
                if(isNotBlank(SubjectID )){
                    map.put("SubjectID", SubjectID);
                }
                if(isNotBlank(StudentName)){
                    map.put("StudentName", StudentName);
                }
                if(isNotBlank(admno)){
                    map.put("AdmissionNumber", admno);
                }
                if(isNotBlank(StudentID )){
                    map.put("StudentID", StudentID);
                }
                 if(isNotBlank(Marked )){
                    map.put("Marked", Marked);
                }

                 if(isNotBlank(formMasterId)){
                    map.put("FormMasterID", formMasterId);
                }
                
                if (isNotBlank(startDate)) {
                    map.put("startDate",startDate);
                }
                if (isNotBlank(stopDate)) {
                    map.put("stopDate",stopDate);
                }
                // This check passes for any DateObject value, including the default "DateTime" and
                // "-1", so the key is always present.
                if (isNotBlank(DateObject)) {
                    map.put("DateObject",DateObject);
                }
                if (isNotBlank(term)) {
                    map.put("Term",term);
                }
                if (isNotBlank(session)) {
                    map.put("Session",session);
                }
                
                // buildPaging derives the page state from the request and profile. Its select
                // prefix goes straight after SELECT, and its limit clause is appended to the built
                // query.
                PageInfo pageContext=buildPaging(request, profile);
                
                String sql="SELECT " + pageContext.getSelectPrefix() + TestQueryBuilder.buildTestResultQuery(map);

                // Both the row query and the navigation builders use this limited string, so both
                // see the same page window.
                String sql0 = sql + " " + pageContext.limitClause;

                // One query serves the whole request. Its result is read once in the loop below
                // and closed before the footer is written.
                QueryResult result = db.executeQuery(sql0);
                int linec = 0;
                int index = 0;
                // The table header cells must stay in the same order as the 17 cells written for
                // each row. The title attributes spell out the abbreviated headings.
                if(mode == 1 ){
                	
                    appendIfNotNull(mainContent, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"+
                            
                            "<thead>" +"<tr>"+
                             "<th class=\"notaggregateable\" st=\"1\">ID</th>\n"+
                             "<th st=\"0\" title=\"Marked\">M</th>\n"+
                             "<th st=\"0\">Name</th>\n"+
                             "<th st=\"0\">Type</th>\n"+
                             "<th st=\"0\">" + profile.getSubjectLabel() + "</th>\n"+
                             "<th st=\"0\" title=\"Question Type\">QType</th>\n"+                             
                             "<th st=\"0\">Adm No.</th> \n"+
                             "<th st=\"0\">" + profile.getStudentLabel() + "</th>\n"+                             
                             "<th st=\"0\">" + profile.getClassLabel() + "</th>\n"+
                             "<th st=\"1\" title=\"Total Questions\">T Q</th>\n"+
                             "<th st=\"1\" title=\"Score Obtainable\">S O</th>\n"+
                             "<th st=\"1\" title=\"Score Earned\">S E</th>"+
                             "<th st=\"1\" title=\"Time Spent\">T S</th>"+
                             "<th class=\"aggdate\" st=\"4\">Start</th>\n"+
                             "<th class=\"aggdate\" st=\"4\">Stop</th>\n"+
                             "<th st=\"0\">" + profile.getSessionLabel() + "</th>\n"+
                             "<th st=\"0\">" + profile.getTermLabel() + "</th> "+
                             				
                            "</tr>" + 
                            "</thead>"+
                            "<tbody>"
                    );


                }
                
                // The XML output opens with a data element holding the navigation, then one Result
                // element per row, then a Totals element and the closing tag.
                if(mode == 2) {
                	appendIfNotNull(mainContent, "<data>" + buildXmlPageNavigation(profile,  db,  pageContext,  sql0));
                }
                
                // index is increased once per row, so the XML SN values start at 1 and the final
                // index equals the number of rows returned for this page.
                while (result.next()) {

                    if(linec == 1) linec=0; else linec =1;
                     index+=1;
                    
                    // only unmarked theory results can be marked
                    int isMarkable = 0;
                    // A row is markable only when QuestionType is exactly 1 and Marked is 0. For
                    // example, QuestionType 1 with Marked 0 gives 1, while QuestionType 1 with
                    // Marked 1, or QuestionType 0 with Marked 0, gives 0.
                    if(result.getInt("QuestionType")==1 && result.getInt("Marked")==0) isMarkable = 1;
                    if(mode == 1 ) {

                    // The ID cell always links to the details page, and markable rows get a second
                    // link with m=1 added. Description, subject, admission number, student name
                    // and class name are escaped with escapeHtmlEntities. Start and finish times
                    // are converted with the profile's time zone. QuestionType 0 shows OBJECTIVE
                    // and any other value shows THEORY.
                    appendIfNotNull(mainContent, "<tr>" 
                        + "<td>"+ result.getString("ID")+ "<a href=\"ETest_ViewResultDetails.jsp?ID=" + result.getString("ID")  + "\" title=\"" + translate(profile, "Details of E-Assessment Result") + " with ID:" + result.getString("ID") +  "\"><i class=\"taskicon fa fa-info-circle\"/></a>" 
                        		+(isMarkable==1? "<a href=\"ETest_ViewResultDetails.jsp?ID=" + result.getString("ID") + "&m=1" + "\" title=\"" + translate(profile, "Mark E-Assessment") + " with ID:" + result.getString("ID") + "\"><i class=\"taskicon fa fa-check-circle\"/></a>":"")  
                        +"</td>" 
                        
                        +"<td>"
                                + (result.getInt("Marked") == 1?"<i class=\"taskicon green fa fa-check \" alt=\"1\"/>":"<i class=\"taskicon pending fa fa-exclamation-triangle \" alt=\"0\" />")
                        + "</td>"
                        + "<td><a href=\"ETest_Details.jsp?ID=" + result.getString("TID") +"\">" + escapeHtmlEntities(result.getString("Description")) + "</a></td>"
                        + "<td>" + result.getString("TypeDescription") + "</td>"
                        + "<td>" + escapeHtmlEntities(result.getString("Subject")) + "</td>"
                        + "<td>" + (result.getInt("QuestionType") == 0?"OBJECTIVE":"THEORY") + "</td>"
                        + "<td>" + escapeHtmlEntities(result.getString("AdmissionNumber")) + "</td>"
                        + "<td>" + escapeHtmlEntities(result.getString("StudentName")) + "</td>"
                        + "<td>" + escapeHtmlEntities(result.getString("ClassName")) + "</td>"
                        + "<td>" + result.getString("TotalQuestions") + "</td>"
                        + "<td>" + result.getString("TotalScoreObtainable") + "</td>"
                        + "<td>" + result.getString("ScoreEarned") + "</td>"
                        + "<td>" + result.getString("TimeSpent") + "</td>"
                        + "<td>" + convertDateAmPm(profile. timeZone,result.getString("StartTime")) + "</td>"
                        + "<td>" + convertDateAmPm(profile. timeZone,result.getString("FinishTime")) + "</td>" 
                        + "<td>" + result.getString("SessionName") + "</td>"
                        + "<td>" + result.getString("TermName") + "</td>"
                        + ""
                        + "</tr>");

                    }
                    // Attributes are written one per line. DateTime, TimeAllowed, StudentID, Term
                    // and Markable appear only in this XML form, not in the table.
                    if(mode == 2) {
                        appendIfNotNull(mainContent, "<Result SN=\"" + index + "\"\n"
                         + "ID=\"" + result.getString("ID") + "\" \n"
                         + "DateTime=\"" + convertDateAmPm(profile. timeZone,result.getString("DateTime"))  + "\" \n"
                         + "StartTime=\"" + convertDateAmPm(profile. timeZone,result.getString("StartTime"))  + "\" \n"
                         + "FinishTime=\"" + convertDateAmPm(profile. timeZone,result.getString("FinishTime"))  + "\" \n"
                         + "Marked=\"" + result.getString("Marked")  + "\" \n"
                         + "Description=\"" + escapeHtmlEntities(result.getString("Description"))  + "\" \n"
                         + "Type=\"" + result.getString("TypeDescription") + "\" \n"
                         + "Class=\"" + escapeHtmlEntities(result.getString("ClassName")) + "\" \n"
                         + "Subject=\"" + escapeHtmlEntities(result.getString("Subject")) + "\" \n"
                         + "QType=\"" + (result.getInt("QuestionType") == 0?"OBJECTIVE":"THEORY") + "\" \n"
                         + "TimeAllowed=\"" + result.getString("TimeAllowed")  + "\" \n"
                         + "TotalQuestions=\"" + result.getString("TotalQuestions")  + "\" \n"
                         + "TotalScoreObtainable=\"" + result.getString("TotalScoreObtainable")  + "\" \n"
                         + "ScoreEarned=\"" + result.getString("ScoreEarned")  + "\" \n"
                         + "TimeSpent=\"" + result.getString("TimeSpent")  + "\" \n"
                         + "StudentID=\"" + result.getString("StudentID")  + "\" \n"
                         + "StudentName=\"" + escapeHtmlEntities(result.getString("StudentName"))  + "\" \n"
                         + "AdmissionNumber=\"" + escapeHtmlEntities(result.getString("AdmissionNumber"))  + "\" \n"
                         + "Term=\"" + result.getString("Term")  + "\" \n"
                         + "TermName=\"" + escapeHtmlEntities(result.getString("TermName")) + "\" \n"
                         + "SessionName=\"" + escapeHtmlEntities(result.getString("SessionName"))  + "\" \n"
                         + "Markable=\"" + isMarkable + "\" \n"
                         + "/>" + "\t\n");
                }
                }//end while result.Next
                // The result is closed before the footer calls, which take the same database
                // connection.
                result.close();
                
             
                // The table is closed before navigation and totals are appended, so both sit below
                // it rather than inside it.
                if(mode == 1 ) {
                    appendIfNotNull(mainContent, "</tbody></table></div>");
                
       // Navigation is built from the same limited SQL used for the rows.
       appendIfNotNull(mainContent, buildPageNavigation(profile,  db,  pageContext,  sql0));
    // grand total
                    String grandlable =  translate(profile, "Total") + " " +  translate(profile, "Records");
                    // The count is the number of rows read on this page, shown under a translated
                    // "Total Records" label.
                    appendIfNotNull(mainContent, formatTotals(profile,  pageContext, grandlable,  formatNumber(index)));
                    
                
                }//end if mode1
                
                // Unlike mode 1, the totals label here is the fixed text "Total Records" with an
                // empty Currency attribute, and the element is followed by the closing data tag.
                if(mode == 2) {
                	appendIfNotNull(mainContent, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + formatNumber(index) + "\"/>");
                    	appendIfNotNull(mainContent, "   </data>");
                }
                
            }
            break;
            case 4:
            case 5:
            {
            }
            break;

            // Any mode not listed above, including 0, shows the search form. Each field is named
            // after a request parameter read in the query branch.
            default: 
            //mode == 0
        	
                writeSearchBox(mainContent, profile, scriptName);
                writeDateRangeDefault(mainContent, profile);
                // The StartTime radio is checked by default, so a search submitted from this form
                // sends StartTime. "DateTime" is used only when the parameter is missing or blank.
                writeFieldGroup(mainContent, profile, translate(profile, "Date") + " " + translate(profile, "parameter") + " " + translate(profile, "to") + " " + translate(profile, "use"), ""
                	+ "<input type=\"radio\" name=\"DateObject\" value=\"StartTime\"  checked    />" + translate(profile, "Start Time") + "  &nbsp;&nbsp;&nbsp;&nbsp;" 
                	+ "<input type=\"radio\" name=\"DateObject\" value=\"FinishTime\"  />" + translate(profile, "Stop Time") + "  &nbsp;&nbsp;&nbsp;&nbsp;" 
                	+ "<input type=\"radio\" name=\"DateObject\" value=\"-1\"  />" + translate(profile, "None") + "/" + translate(profile, "Ignore") + " " + translate(profile, "Date") + ""
                        );              

                // These field names, ID and TID, are read back as the result ID (stored as RID)
                // and the assessment ID filters.
                writeDefaultTextField(mainContent, profile, "ID", translate(profile, "Assessment Result ID"));
                writeDefaultTextField(mainContent, profile, "TID", translate(profile, "Assessment ID"));
                // The option values 1 to 4 are posted as Type. The "Any" option sends an empty
                // value, which keeps Type out of the query map.
                writeFieldGroup(mainContent, profile, "Assessment Type", 
                        ""
                        + "<select class=\"form-control\" name=\"Type\" >\n"
                        + "<option value=\"\" >Any</option>"
                        + "<option value=\"1\" >" +  profile.getClassLabel() + " Work</option>"
                        + "<option value=\"2\" >Assignment</option>"
                        + "<option value=\"3\" >Test</option>"
                        + "<option value=\"4\" >Exam</option>"
                        + " </select>\n");
                // The values '1' and '0' match the Marked column, where 1 shows the check icon in
                // the table.
                writeFieldGroup(mainContent, profile, translate(profile, "Marked"), "<select class=\"form-control\" name=\"Marked\"   ><option value='' >Any</option><option value='1' >YES</option><option value='0'>NO</option></select> ");
                writeDefaultTextField(mainContent, profile, "AdmissionNumber", translate(profile, "Admission Number"));
                // Each picker fills the hidden parameter named here: StudentID, ClassID or
                // SubjectID. These are the same names the query branch reads.
                writePopupPicker(mainContent, profile, "studentpicker", "StudentID", translate(profile, profile.getStudentLabel() + " -ID")); 
                writeDefaultTextField(mainContent, profile, "StudentName", profile.getAttribute("StudentLabel") + " Name");
                // The class group select posts as ClassGroupID, matching the filter read above.
                appendClassGroupSelect(mainContent, profile, db, -1, false, scriptName, "ClassGroupID", null);
                 writePopupPicker(mainContent, profile, "classpicker", "ClassID", translate(profile, profile. getClassLabel()));
                writePopupPicker(mainContent, profile, "subjectpicker", "SubjectID", translate(profile, profile. getSubjectLabel()));
                
                
                // Adds the term selector to the form, followed by the search controls bound to
                // this servlet's script name.
                appendTermSelect(mainContent, db, profile);
                writeDataSearch(mainContent, profile, scriptName);
            
            break;
 
        }

        // This runs for every mode after the switch. It wraps the collected content with the
        // translated page title, and the mode is passed on as well.
        renderPageScripts(request, response, db, profile, translate(profile, "View  E-Assessment Results"), mainContent, mode);

 
        
    }

    // Returns a fixed description string for this servlet.
    @Override
    public String getServletInfo() {
        return "Servlet/Page ETest_ViewResult";
    }

}
