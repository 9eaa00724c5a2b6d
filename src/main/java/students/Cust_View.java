/*
 * Serves a student listing page whose output depends on the rpMode request value. Modes 1 to 3
 * read the search filters from the request, build a paged SELECT through
 * TestQueryBuilder.buildStudentQuery and run it: mode 1 renders the rows as an HTML table, mode 2
 * as XML, and mode 3 reads the rows without writing them. Modes 4 and 5 add nothing, and any other
 * mode renders the search form whose fields supply the same request parameters. Every path ends in
 * renderPageScripts, which receives the html buffer and the mode.
 */
package students;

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

@WebServlet(name = "Cust_View", urlPatterns = { "/Cust_View", "/Cust_View.jsp" })

public class Cust_View extends BaseServlet {
    @Override

	public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, DbConnection dbConnection, UserProfile currentUser) throws ImportException, SQLException, IOException {
		processRequest(request, response, currentUser,dbConnection);
		// The access check runs before the switch, so it covers the search form as well as the
		// data modes.
		isRequestAllowed(request, currentUser, dbConnection, "4,242", true);

		String servletName = getScriptName(request);
		StringBuilder html = new StringBuilder();
		String SQuery = "";String FinalSQuery ="";

		int Mode = getRequestInt(request, "rpMode");
		switch (Mode) {
			case 1:
			case 2:
			case 3:
				QueryResult resultSet;
				// Graduated is an int filter where 0 means no filter, and every text filter starts
				// empty, so an absent parameter adds no condition.
				int Graduated= 0;String ID= "";String StudentName= "";String AdmissionNumber= "";String ClassID= "";String Type= "";String Group= "";String Status= "";


			 // Each filter is read only when its raw text is present; text filters are taken in
			 // escaped form, and a missing value keeps the empty default.
			 if(isNotNullString(getRequestText(request,  "Graduated"))){  Graduated = getRequestInt(request,  "Graduated"); }else{Graduated= 0;}
			 if(isNotNullString(getRequestText(request,  "ID"))){  ID = getRequestEscaped(request,  "ID"); }else{ID= "";}
			 if(isNotNullString(getRequestText(request,  "StudentName"))){  StudentName = getRequestEscaped(request,  "StudentName"); }else{StudentName= "";}
			 if(isNotNullString(getRequestText(request,  "AdmissionNumber"))){  AdmissionNumber = getRequestEscaped(request,  "AdmissionNumber"); }else{AdmissionNumber= "";}
			 if(isNotNullString(getRequestText(request,  "ClassID"))){  ClassID = getRequestEscaped(request,  "ClassID"); }else{ClassID= "";}
			 if(isNotNullString(getRequestText(request,  "Type"))){  Type = getRequestEscaped(request,  "Type"); }else{Type= "";}
			 if(isNotNullString(getRequestText(request,  "Group"))){  Group = getRequestEscaped(request,  "Group"); }else{Group= "";}
			 if(isNotNullString(getRequestText(request,  "Status"))){  Status = getRequestEscaped(request,  "Status"); }else{Status= "";}

			Map<String,String>  params = new HashMap<>();
				if(isNotBlank(ID)){params.put("ID", ID);}
				// Graduated maps to two separate keys, not one value: 1 adds Graduated=1, 2 adds
				// NotGraduated=1, and 0 or any other number adds neither. For example, the form's
				// preselected NO option sends 2, so the map holds NotGraduated=1.
				if(Graduated == 1 ){
					params.put("Graduated", "1");
				}
				if(Graduated == 2 ){
					params.put("NotGraduated", "1");
				}
				// Blank text filters are left out of the map, so buildStudentQuery only receives
				// the filters the user filled in.
				if(isNotBlank(StudentName)){params.put("StudentName", StudentName);}
				if(isNotBlank(AdmissionNumber)){params.put("AdmissionNumber", AdmissionNumber);}
				if(isNotBlank(ClassID)){params.put("ClassID", ClassID);}
				if(isNotBlank(Type)){params.put("Type", Type);}
				if(isNotBlank(Group)){params.put("Group", Group);}
				if(isNotBlank(Status)){params.put("Status", Status);}
				
			PageInfo pageInfo = buildPaging(request, currentUser);

			// The statement is SELECT, then the paging prefix, then the builder's text, then the
			// limit clause. The same FinalSQuery is passed to the total count and to the page
			// navigation.
			SQuery = "SELECT " + pageInfo.getSelectPrefix() + TestQueryBuilder.buildStudentQuery(params);
			FinalSQuery = SQuery + " " + pageInfo.limitClause;
			
			resultSet = dbConnection.executeQuery(FinalSQuery);
			// N counts the rows read from this limited result, so it is the number of rows on the
			// current page.
			int N = 0;
		// countTotalRecords
			countTotalRecords(currentUser, dbConnection, pageInfo, FinalSQuery);
			

			// The header is written before the loop so that each row appended below falls inside
			// tbody; the last column uses the user's own class label.
			if (Mode == 1) {
				
				appendIfNotNull(html,  "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >" 
						+ "<thead><tr>" 
						+"<th st=\"1\" >ID</th>" 
						+"<th st=\"0\" title=\"" +translate(currentUser,"Status")+"\">Sts</th>" 
						+"<th st=\"0\">"+translate(currentUser,"Admission No.")+"</th>" 
						+"<th st=\"0\">"+translate(currentUser,"Name")+"</th>" 
						+"<th st=\"0\">"+translate(currentUser,currentUser.getClassLabel())+"</th>" 
						+"</tr>" 
						+"</thead>" 
						+ "<tbody>"); 
			}

            if (Mode == 2) {
				// The XML opens with page navigation built from the same query, and the matching
				// </data> is appended after the loop.
				appendIfNotNull(html, "<data>" + buildXmlPageNavigation(currentUser, dbConnection, pageInfo, FinalSQuery));
			}
			while (resultSet.next()) {
				
				N++;
			if (Mode == 1) {
					// Each row links a pencil icon to Cust_Edit.jsp for that row's ID. A Status of
					// 1 shows a green check, and any other value, such as 0, shows a red cross.
					appendIfNotNull(html, "<tr>"
					 +"<td>"+resultSet.getString("ID") +"<a href=\"Cust_Edit.jsp?ID="+resultSet.getString("ID") + "\" title=\"" + translate(currentUser,"Edit")+" "+ translate(currentUser, currentUser.getStudentLabel())+" with ID:"+ resultSet.getString("ID")+"\"><i class=\"taskicon fa fa-pencil\"/></a>" 
					 +"</td>"
					 +"<td>"+(resultSet.getInt("Status")==1?
									"<i class=\"taskicon green fa fa-check \" alt=\"1\"/>"
									:"<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>") 
					 +"</td>"
					 +"<td>"+resultSet.getString("AdmissionNumber") +"</td>" 
					 +"<td>"+resultSet.getString("StudentName") +"</td>" 
					 +"<td>"+resultSet.getString("ClassName") +"</td>" 
					+ "</tr>");
				}

					if (Mode == 2 ) {
						// N is incremented before the row is written, so the first Result gets SN
						// 1; XML rows carry the raw Status instead of the icon.
						appendIfNotNull(html,
								"<Result SN=\"" + N + "\"\n"
								+ "ID=\"" + resultSet.getString("ID") + "\" \n" 
								+"ClassID=\"" + resultSet.getString("ClassID") + "\" \n" 
								+"ClassName=\"" + resultSet.getString("ClassName") + "\" \n" 
								+"AdmissionNumber=\"" + resultSet.getString("AdmissionNumber") + "\" \n" 
								+"Status=\"" + resultSet.getString("Status") + "\" \n" 
								+"StudentName=\"" + resultSet.getString("StudentName") + "\" \n" 
								+	"\t\t\t\t/>\t"
							);
					}
			   }
				if (Mode == 1) {
			 		 appendIfNotNull(html,  "</tbody></table></div>");
					// Navigation and totals go after the closed table, and the totals line shows
					// N, the row count for this page.
					appendIfNotNull(html, buildPageNavigation(currentUser, dbConnection, pageInfo, FinalSQuery));
					appendIfNotNull(html, formatTotals(currentUser, pageInfo, ""+translate(currentUser,"Total") + " "+ translate(currentUser, "Records") + "", formatNumber(N)));
				}
				if (Mode == 2) {
					appendIfNotNull(html,"<Totals Name=\"Total "+currentUser.getStudentLabel()+"s\" Value=\""+ formatNumber(N) + "\"/>" 
								+"</data>"
						);
						}
						
				// The result is closed here because execution then falls through to the break
				// shared by cases 4 and 5.
				resultSet.close();
		case 4:
       	case 5:
			break;
			default:	
		// The form's ID, Status, AdmissionNumber, StudentName, ClassID and Graduated fields post
		// under the parameter names read in modes 1 to 3.
		writeSearchBox(html, currentUser, servletName,  new String[] {});
				writeDefaultTextField(html, currentUser, "ID",  translate(currentUser, currentUser.getStudentLabel())+"-ID" );
				
		StringBuilder StatusSelect = new StringBuilder();
		StatusSelect.append("<select class=\"form-control\" name=\"Status\">");
		StatusSelect.append("<option value=\"\">" + translate(currentUser, "Any")  + "</option>");
		// Enabled is preselected only when the user's HideDisabledRecordsinViews attribute is 1.
		// Otherwise the first option, Any, is shown and sends an empty Status, which adds no
		// filter.
		StatusSelect.append("<option value=\"1\" "+ (currentUser.getIntAttribute("HideDisabledRecordsinViews")==1 ? "selected":"") +" >" + translate(currentUser, "Enabled") + "</option>");
		StatusSelect.append("<option value=\"0\" >" + translate(currentUser, "Disabled") + "</option>");
		StatusSelect.append("</select>");
		writeFieldGroup(html, currentUser,  translate(currentUser, "Status"), StatusSelect + "");
				writeDefaultTextField(html, currentUser, "AdmissionNumber",  translate(currentUser, "Admission Number") );
				writeDefaultTextField(html, currentUser, "StudentName",  translate(currentUser, "Name") );
				writePopupPicker(html, currentUser,  "classpicker","ClassID",  translate(currentUser, currentUser.getClassLabel()), new String[] {});
				// NO is preselected, so a search left untouched sends Graduated=2 and adds the
				// NotGraduated filter.
				String GraduatedSelect ="<select class=\"form-control\"  name=\"Graduated\"  >"
					+ "<option value='0'>Any</option>"
					+ "<option value='1' >YES</option>"
					+ "<option value='2' selected >NO</option>"
					+ "</select> ";
				writeFieldGroup(html,currentUser,  translate(currentUser, "Graduated"), GraduatedSelect);
				appendClassTypeSelect(html, currentUser, dbConnection, servletName+""); 	
		 		appendClassGroupSelect(html, currentUser, dbConnection, servletName+"");
				writeDataSearch(html,  currentUser, servletName);
		break;
		   }
		renderPageScripts(request, response, dbConnection, currentUser, translate(currentUser,"View") + " " + currentUser.getStudentLabel() + "s", html, Mode);
	

		
                }
	 
	
     

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page Cust_View";
    }
}
