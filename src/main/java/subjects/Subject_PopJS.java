/*
 * Serves the subject picker popup. The default mode renders a compact search form for the popup
 * named subjectpicker. Modes 1 to 3 run a paged subject search: in mode 1 each HTML row calls
 * pU.subjectpicker.setSelectedValue_Hide when clicked, and in mode 2 the same rows come back as
 * XML. Unlike the view page, the access check runs only in the search modes, and the query always
 * asks for SubjectStatus and ClassTypeStatus of 1. Modes 4 and 5 render nothing, and every path
 * ends in renderPageScriptsWithMode.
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

@WebServlet(name = "Subject_PopJS", urlPatterns = { "/Subject_PopJS", "/Subject_PopJS.jsp" })

public class Subject_PopJS extends BaseServlet{
     
	    @Override

	public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, DbConnection dbConnection, UserProfile currentUser) throws ImportException, SQLException, IOException {
		processRequest(request, response, currentUser, dbConnection);
		String servletName = getScriptName(request);
		String SQuery = "";String FinalSQuery = "";
        StringBuilder html = new StringBuilder();
             int Mode = getRequestInt(request, "rpMode");
			switch (Mode) {
				case 1:
				case 2:
				case 3:
					// The access check sits inside the search branch, so the default popup form is
					// rendered without it.
					isRequestAllowed(request, currentUser, dbConnection, "243,244", true); 
					QueryResult resultSet;
					String ID= "";String Type= "";String Name= "";
					if(isNotNullString(getRequestText(request,  "ID"))){  ID = getRequestEscaped(request,  "ID"); }else{ID= "";}
	             	if(isNotNullString(getRequestText(request,  "Type"))){Type = getRequestEscaped(request,  "Type");}else{Type= "";}
					if(isNotNullString(getRequestText(request,"Name"))){Name = getRequestEscaped(request,"Name");}else{Name= "";}


					Map<String,String>  params = new HashMap<>();
					// The ID and Name inputs are stored under the SubjectID and SubjectName keys
					// given to buildSubjectQuery.
					if(isNotBlank(ID)){params.put("SubjectID", ID);}
	                if(isNotBlank(Type)){params.put("Type", Type);}
					if(isNotBlank(Name)){params.put("SubjectName", Name);}
					// These two filters are added on every search regardless of input, and no
					// Status parameter is read here.
					params.put("SubjectStatus","1");
					params.put("ClassTypeStatus","1");
					
					PageInfo pageInfo = buildPaging(request, currentUser);

					SQuery = "SELECT " + pageInfo.getSelectPrefix() + TestQueryBuilder.buildSubjectQuery(params);
					// FinalSQuery is reused for the page navigation in mode 1, so the navigation
					// describes the same query as the rows listed.
					FinalSQuery = SQuery + " " + pageInfo.limitClause;
					resultSet = dbConnection.executeQuery(FinalSQuery);
					int N = 0;
					if (Mode == 1) {

						appendIfNotNull(html,  "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >" 
								+ "<thead><tr>" 
								+ "<th st=\"1\">ID</th>" 
								+ "<th st=\"0\">"+translate(currentUser,"Name")+"</th>" 
								+ "<th st=\"0\">"+translate(currentUser,"Type")+"</th>" 
								+ "</tr>" 
								+ "</thead>" 
								+ "<tbody>");
					}
					if (Mode == 2) {
						appendIfNotNull(html, "  <data>\n");
					}

					while (resultSet.next()) {
								N++;
					if (Mode == 1) {
					// Each row carries the class R_ followed by its ID, and a click hands the row
					// to the picker's setSelectedValue_Hide; the picker name matches the one given
					// to writePopupSearchBoxSimple below.
					appendIfNotNull(html,
								"<tr onclick=\"pU.subjectpicker.setSelectedValue_Hide(this)\" class=\"link R_"+resultSet.getString("ID")+"\">"
									+"<td>"+resultSet.getString("ID") +"</td>"
									+"<td>"+resultSet.getString("Name") +"</td>"
									+"<td>"+resultSet.getString("TypeName") +"</td>"
									+"</tr>");
							}

							if (Mode == 2) {
								// XML rows carry both the Type value and its TypeName.
								appendIfNotNull(html,
										"<Result SN=\"" + N + "\"\n"
										+ "ID=\"" + resultSet.getString("ID") + "\" \n" 
										+ "Type=\"" + resultSet.getString("Type") + "\" \n" 
										+ "TypeName=\"" + resultSet.getString("TypeName") + "\" \n" 
										+ "Name=\"" + resultSet.getString("Name") + "\" \n" 
										+"/>"
									);
							}
						
                        }
			
					// The result is closed before the totals and before the fall-through into
					// cases 4 and 5, which only break.
					resultSet.close();
					if (Mode == 1) {
						appendIfNotNull(html,  "</tbody></table></div>");
						appendIfNotNull(html, buildPageNavigation(currentUser, dbConnection, pageInfo, FinalSQuery));
						appendIfNotNull(html, formatTotals(currentUser, pageInfo, ""+translate(currentUser,"Total") + " "+ translate(currentUser, "Records") + "", formatNumber(N)));
					}
                    if (Mode == 2) {
                        // The total is N, the number of rows returned for this page, written under
                        // the attribute name TotalSubjectes.
                        appendIfNotNull(html," <Totals TotalSubjectes=\"" + formatNumber(N)+ "  \"/>\n"
                                + "         </data>\n"
                            );
                    }

			case 4:
			case 5:
                break;
			default:	
                // The form targets Subject_PopJS.jsp under the popup names subjectpicker and
                // subjectpop; its ID and Name fields supply the filters read in modes 1 to 3.
                writePopupSearchBoxSimple(html, currentUser, "subjectpicker", "subjectpop", "Subject_PopJS.jsp");
				writeDefaultTextField(html, currentUser, "ID",  translate(currentUser, currentUser.getSubjectLabel())+"-ID" );
				writeDefaultTextField(html, currentUser, "Name",  translate(currentUser, "Name") );
                appendClassTypeSelect(html, currentUser, dbConnection, servletName+""); 
                writeSearchFormFooter(html,  currentUser);
				break;
		   }
            // This page uses renderPageScriptsWithMode with an extra argument of 1, where the
            // other pages use renderPageScripts.
            renderPageScriptsWithMode(request, response, dbConnection, currentUser, translate(currentUser, ""), html, Mode,1);
        
    }
 
    @Override
    public String getServletInfo() {
        return "Servlet/Page Subject_PopJS";
    }
}
