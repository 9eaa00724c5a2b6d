/*
 * Lists subjects in pages, with optional filters on ID, type, name and status. Modes 1 to 3 read
 * those filters, build the query with TestQueryBuilder.buildSubjectQuery and run it. Mode 1 writes
 * an HTML table with edit links to Subject_Edit.jsp, and mode 2 writes XML with page navigation
 * and a per-row CanEdit flag. Any mode outside 1 to 5 renders the search form, modes 4 and 5 add
 * nothing, and the result is passed to renderPageScripts with the mode.
 */
package subjects;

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

@WebServlet(name = "Subject_View", urlPatterns = { "/Subject_View", "/Subject_View.jsp" })

public class Subject_View extends BaseServlet {
    @Override

	public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, DbConnection dbConnection, UserProfile currentUser) throws ImportException, SQLException, IOException {
		processRequest(request, response, currentUser, dbConnection);
		// The access check runs before the switch, so it covers the search form as well as the
		// data modes.
		isRequestAllowed(request, currentUser, dbConnection, "243,244", true);
		String servletName = getScriptName(request);
		StringBuilder html = new StringBuilder();
		String SQuery = "";String FinalSQuery = "";
		int Mode = getRequestInt(request, "rpMode");
			switch (Mode) {
				case 1:
				case 2:
				case 3:
					QueryResult resultSet;
					String ID= "";String Type= "";String Name= "";String Status= "";
					if(isNotNullString(getRequestText(request,  "ID"))){  ID = getRequestEscaped(request,  "ID"); }else{ID= "";}
					if(isNotNullString(getRequestText(request,  "Type"))){  Type = getRequestEscaped(request,  "Type"); }else{Type= "";}
					if(isNotNullString(getRequestText(request,  "Name"))){  Name = getRequestEscaped(request,  "Name"); }else{Name= "";}
					// Status is kept as escaped text, so the empty value sent by the form's Any
					// option adds no status filter.
					if(isNotNullString(getRequestText(request,  "Status"))){  Status = getRequestEscaped(request,  "Status"); }else{Status= "";}

					Map<String,String>  params = new HashMap<>();
					if(isNotBlank(ID)){params.put("SubjectID", ID);}
					if(isNotBlank(Type)){params.put("Type", Type);}
					if(isNotBlank(Name)){params.put("SubjectName", Name);}
					// SubjectStatus is added only when given, while ClassTypeStatus=1 is added on
					// every search.
					if(isNotBlank(Status)){params.put("SubjectStatus", Status);}
					params.put("ClassTypeStatus","1");
					
					PageInfo pageInfo = buildPaging(request, currentUser);

					SQuery = "SELECT " + pageInfo.getSelectPrefix() + TestQueryBuilder.buildSubjectQuery(params);
					// The same FinalSQuery drives both the XML and the HTML page navigation, so
					// each describes the rows being listed.
					FinalSQuery = SQuery + " " + pageInfo.limitClause;
					resultSet = dbConnection.executeQuery(FinalSQuery);
					int N = 0;

					if (Mode == 1) {
						appendIfNotNull(html,  "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >" 
								+ "<thead><tr>" 
								+ "<th st=\"1\">ID</th>" 
								+ "<th  st=\"0\">"+translate(currentUser,"Status")+"</th>" 
								+ "<th st=\"0\">"+translate(currentUser,"Name")+"</th>" 
								+ "<th st=\"0\">"+translate(currentUser,"Type")+"</th>" 
								+ "</tr>" 
								+ "</thead>" 
								+ "<tbody>");
					}
					if (Mode == 2) {
						appendIfNotNull(html, " <data>\n"+buildXmlPageNavigation(currentUser, dbConnection, pageInfo, FinalSQuery));
					}
					// CanEdit is set once, before the loop, from canAccessLevel(243), so every XML
					// row carries the same 0 or 1; the HTML edit link below does not consult it.
					int CanEdit = 0;

					if(currentUser.canAccessLevel(243)) {
							CanEdit = 1;
					}
					
					while (resultSet.next()) {
					N++;
					if (Mode == 1) {
						// Each HTML row links a pencil icon to Subject_Edit.jsp with that row's
						// ID. A Status of 1 shows a green check, and any other value, such as 0,
						// shows a red cross.
						appendIfNotNull(html, "<tr>"
									+"<td>"+resultSet.getString("ID") +"<a href=\"Subject_Edit.jsp?ID="+resultSet.getString("ID") + "\" title=\"" + translate(currentUser,"Edit " + currentUser.getSubjectLabel()+" with ID")+":"+ resultSet.getString("ID")+"\"><i class=\"taskicon fa fa-pencil\"/></a>"
									+"</td>"
									+"<td>"+(resultSet.getInt("Status")==1?
										"<i class=\"taskicon green fa fa-check \" alt=\"1\"/>"
										:"<i class=\"taskicon red fa fa-times-circle \" alt=\"0\" />") 
										+"</td>"
										+"<td>"+resultSet.getString("Name") +"</td>"
										+"<td>"+resultSet.getString("TypeName") +"</td>"
										+"</tr>");
						}

						// XML rows carry the raw Status instead of the icon, plus the CanEdit flag
						// computed before the loop.
						if (Mode == 2 ) {
								appendIfNotNull(html,
								"<Result SN=\"" + N + "\"\n"
											+"ID=\"" + resultSet.getString("ID") + "\" \n" 
											+ "Status=\"" + resultSet.getString("Status") + "\" \n" 
											+"Type=\"" + resultSet.getString("Type") + "\" \n" 
											+"TypeName=\"" + resultSet.getString("TypeName") + "\" \n" 
											+"Name=\"" + resultSet.getString("Name") + "\" \n" 
											+"CanEdit=\"" + CanEdit + "\"\n" 

											+"/>"
										);
							}
						}

                       
					
	
					// The result is closed before the totals, which use only N and the saved
					// FinalSQuery, and before the fall-through into cases 4 and 5.
					resultSet.close();
					if (Mode == 1) {
						appendIfNotNull(html,  "</tbody></table></div>");
						appendIfNotNull(html, buildPageNavigation(currentUser, dbConnection, pageInfo, FinalSQuery));
						appendIfNotNull(html, formatTotals(currentUser, pageInfo, ""+translate(currentUser,"Total") + " "+ translate(currentUser, "Records") + "", formatNumber(N)));
					}
					if (Mode == 2) {
						// The XML total is N, the count of rows read for this page.
						appendIfNotNull(html," <Totals TotalSubjects=\"" + formatNumber(N) + "\"/>\n"
								+"        </data>\n"
						);
					}

			case 4:
			case 5:
                break;
            default:
                writeSearchBox(html, currentUser, servletName,  new String[] {});
				// The form's ID, Status and Name fields post under the parameter names read in
				// modes 1 to 3.
				writeDefaultTextField(html, currentUser, "ID",  "ID" );
                				appendClassTypeSelect(html, currentUser, dbConnection, servletName+""); 
				StringBuilder StatusSelect = new StringBuilder();
				StatusSelect.append("<select class=\"form-control\" name=\"Status\">");
				StatusSelect.append("<option value=\"\">" + translate(currentUser, "Any")  + "</option>");
				// Enabled is preselected only when the user's HideDisabledRecordsinViews attribute
				// is 1; otherwise the first option, Any, is shown and sends an empty Status.
				StatusSelect.append("<option value=\"1\" "+ (currentUser.getIntAttribute("HideDisabledRecordsinViews")==1 ? "selected":"") +" >" + translate(currentUser, "Enabled") + "</option>");
				StatusSelect.append("<option value=\"0\" >" + translate(currentUser, "Disabled") + "</option>");
				StatusSelect.append("</select>");
				writeFieldGroup(html, currentUser,  translate(currentUser, "Status"), StatusSelect + "");	
				writeDefaultTextField(html, currentUser, "Name",  "Name" );	
                writeDataSearch(html,  currentUser, servletName);
				break;
		   }
		renderPageScripts(request, response, dbConnection, currentUser, translate(currentUser,"View") + " "+ currentUser.getSubjectLabel() + "(s)", html, Mode);
   }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page Subject_View";
    }
}
