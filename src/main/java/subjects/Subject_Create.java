/*
 * Registers a new subject. Mode 3 and any rpMode outside 1, 2, 4 and 5 render a form that posts
 * back with rpMode 4. Mode 4 or 5 inserts the submitted Type and Name into the subjects table and
 * reports the new ID through the user's pending message. Modes 1 and 2 add nothing to the page.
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

@WebServlet(name = "Subject_Create", urlPatterns = { "/Subject_Create", "/Subject_Create.jsp" })

public class Subject_Create extends BaseServlet{

	@Override
	public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, DbConnection dbConnection, UserProfile currentUser) throws ImportException, SQLException, IOException {
		processRequest(request, response, currentUser, dbConnection);
		// Access is checked before the switch, so both the form and the insert require the given
		// code.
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
						// The submission check runs before any field is read or any row is
						// written.
						checkFormSubmission(request, dbConnection, currentUser);
						String Type="";String Name="";int InsertID=0;
						 Type = getRequestHtml(request, "Type");
						 Name = getRequestHtml(request, "Name");
						 // A blank name aborts before the insert; the plain Exception is caught
						 // below, and its message becomes the pending notice.
						 if (isBlank(Name)) {
							throw new Exception(  "Name not provided"  );
						}
						// ID is set to null so that the database assigns it, and getLastInsertId
						// then reads that value from the same connection.
						String InsertFinal = " INSERT INTO `subjects` set `ID`=null ,`Type`='"+Type+"'"+",`Name`='"+Name+"' "+"";
						dbConnection.executeUpdate(InsertFinal);

						InsertID = dbConnection.getLastInsertId();

						currentUser.setPendingMessage(" "+currentUser.getSubjectLabel()+" with ID: " + InsertID + "  successfully registered");
					}catch(SQLException sqlError) {
						// SQL failures are logged rather than shown as a notice; in either case
						// appendReply then writes the reply into the buffer.
						logSqlError(sqlError,  currentUser, getServletName());
					} catch (Exception otherError) {
						currentUser.setPendingNotice(otherError.getMessage());
					}   
					appendReply(html,  currentUser, null);

				break;		   
				default:	
				writeRegisterFormStart(html, currentUser, servletName, new String[]{"rpMode", "4"});	
				appendClassTypeSelect(html, currentUser, dbConnection, -1, true, servletName+""); 
		writeRequiredLimitedTextField(html,  currentUser,  "Name","",   translate(currentUser, "Name") , 40);
					writeDefaultFormButtons(html, currentUser, servletName);
				break;
		} 
        renderPageScripts(request, response, dbConnection, currentUser, "Register " + currentUser.getSubjectLabel(), html,Mode);
    }

     

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page Subject_Create";
    }
}
