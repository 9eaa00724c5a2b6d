/*
 * Edits one subject row. The default mode loads the row named by the ID parameter and renders a
 * prefilled form that posts back with rpMode 5. Mode 4 or 5 writes the submitted Type, Status and
 * Name back to that row. Modes 1 and 2 render nothing, and the outcome of an update reaches the
 * page through the user's pending message or notice.
 */
package subjects;

import basetools.ImportException;
import java.io.IOException;

import basetools.BaseServlet;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import session.UserProfile;

import unnamed.DbConnection;
import unnamed.QueryResult;

@WebServlet(name = "Subject_Edit", urlPatterns = { "/Subject_Edit", "/Subject_Edit.jsp" })

public class Subject_Edit extends BaseServlet {
    @Override
		public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, DbConnection dbConnection, UserProfile currentUser) throws ImportException, SQLException, IOException {
		processRequest(request, response, currentUser, dbConnection);
		isAccessAllowed(request, currentUser, dbConnection, "243", true);
		String servletName = getScriptName(request);
		StringBuilder html = new StringBuilder();
        int Mode = getRequestInt(request, "rpMode");
        switch (Mode) {
            case 1:
            case 2:
				break;
			case 4:
            case 5:
				try {
					checkFormSubmission(request, dbConnection, currentUser); 
					String ID="";String Type="";String Name="";String Status="";
					 ID = getRequestHtml(request, "ID");
					// An unchecked checkbox is not submitted, so a missing Status is stored as 0;
					// the checkbox below sends 1 when ticked.
					if (isNotNullString(getRequestValue(request, "Status"  ))) {
						 Status = getRequestHtml(request, "Status"); }else{Status = "0";}
					 Type = getRequestHtml(request, "Type");
					 Name = getRequestHtml(request, "Name");
					if (isBlank(Name)) {
						throw new Exception(  "Name not provided"  );
					}

					String UpdateFinal = "update `subjects` " + " set "
							+ "`Type`='"+Type+"'"+",`Status`='"+Status+"'"+",`Name`='"+Name+"' "+""
							+" where `ID`=?";
					// The ID fills the ? placeholder through the second argument of executeUpdate.
					dbConnection.executeUpdate(UpdateFinal, ID);
					currentUser.setPendingMessage(" "+currentUser.getSubjectLabel()+" with ID: " + ID + "  Successfully Updated ");
				}catch(SQLException sqlError) {
					// SQL errors are logged, and other errors, such as a blank name, become the
					// pending notice; appendReply runs in both cases.
					logSqlError(sqlError,  currentUser, getServletName());
				} catch (Exception otherError) {
					currentUser.setPendingNotice(otherError.getMessage());         
				}                        
				appendReply(html,  currentUser, null);

				break;
			default:
				String ID= getRequestEscaped(request,  "ID");
				QueryResult resultSet = dbConnection.executeQuery("SELECT * FROM `subjects` where `ID`='"+ID+"'");
				// Only the first matching row is read.
				resultSet.next(); 
				// When the ID column reads blank, the not-found notice is written to the buffer,
				// the result is closed, and the buffer is passed to writeAndFinish.
				if (isBlank(resultSet.getString("ID"))) {
						currentUser.setPendingNotice(""+currentUser.getSubjectLabel()+" not found");
						appendMessages( html,  currentUser );
						resultSet.close();
						writeAndFinish(response, html);
					}

				writeRegisterFormStart(html, currentUser, servletName, new String[]{"rpMode", "5"});
				writeReadonlyField(html,  currentUser,  "ID",(resultSet.getString("ID")), currentUser.getSubjectLabel() +"-ID");
				// The checkbox is ticked when the stored Status is 1 and submits 1 or 0, matching
				// the Status handling in modes 4 and 5.
				writeCheckbox(html,  currentUser,  "Status","1","0",(resultSet.getInt("Status"))==1,   translate(currentUser, "Status") + "(" + translate(currentUser, "enable") + "/" + translate(currentUser, "disable") + ")" ,null, new String[] {});		
				// The stored Type preselects the class type option.
				appendClassTypeSelect(html, currentUser, dbConnection, resultSet.getInt("Type"), true, servletName+""); 
				writeRequiredLimitedTextField(html,  currentUser,  "Name",(resultSet.getString("Name")),   translate(currentUser, "Name") , 40);
				// The result is closed only after every field has read its value from it.
				resultSet.close();
				writeDefaultFormButtons(html, currentUser, servletName);
				break;
		}

        renderPageScripts(request, response, dbConnection, currentUser, "Edit " + currentUser.getSubjectLabel(), html, Mode);

    }

   
    @Override
    public String getServletInfo() {
        return "Servlet/Page Subject_Edit";
    }
}
