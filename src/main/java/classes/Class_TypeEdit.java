/*
 * Serves the edit page for one classtype row and saves it back. With no matching rpMode, it loads
 * the row named by ID and renders a form whose hidden rpMode is 5. Posting that form with rpMode 4
 * or 5 inserts or updates the row. ID 0 means a new record when saving, while on display it names
 * a row that is seeded as 'Graduated' when missing. Save results reach the user through the
 * profile's pending message or notice, which appendReply then writes.
 */
package classes;

import unnamed.DbConnection;
import unnamed.QueryResult;
import basetools.ImportException;
import java.io.IOException;

import basetools.BaseServlet;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import session.UserProfile;

@WebServlet(name = "Class_TypeEdit", urlPatterns = {"/Class_TypeEdit", "/Class_TypeEdit.jsp"})
public class Class_TypeEdit extends BaseServlet {

    @Override
    public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, DbConnection dbc, UserProfile profile) throws ImportException, SQLException, IOException {
        processRequest(request, response, profile, dbc);
        QueryResult rsb = null;
        // Access code "240" is checked before the mode is read, so every branch below, the save
        // included, comes after it.
        isAccessAllowed(request, profile, dbc, "240", true);
        String scriptName = getScriptName(request);
        StringBuilder stringBuilder = new StringBuilder();
        // rpMode 1 to 3 produce no body and 4 or 5 save; any other value shows the edit form.
        int rpMode = getRequestInt(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5://save the submitted record (ID 0 inserts a new one)
                try {
                    checkFormSubmission(request, dbc, profile);
                    String id = getRequestHtml(request, "ID");
                    // A missing Status is stored as "0" rather than keeping the row's previous
                    // value.
                    String Status = isNotNullString(getRequestValue(request, "Status")) ? getRequestHtml(request, "Status") : "0";
                    ;
                    String Name = getRequestHtml(request, "Name");
                    boolean added = false;
                    // ID "0" is the new-record marker, and the key from getLastInsertId replaces
                    // it so the message below reports the real ID.
                    if (id.equalsIgnoreCase("0")) {
                        dbc.executeUpdate("insert into `classtype`  set `Name`='" + Name + "', `Status`='" + Status + "' ");
                        id = dbc.getLastInsertId() + "";
                        added = true;
                    } else {
                        dbc.executeUpdate("update `classtype`  set"
                            + "`Name`='" + Name + "' "
                            + ",`Status`='" + Status + "' "
                            + " where `ID`=? ", id);
                    }
                    profile.setPendingMessage("Specified " + profile.getClassLabel() + " Type with ID:" + id + (added ? " Added" : " Updated"));
                } catch (Exception ex) {
                    profile.setPendingNotice(ex.getMessage());
                }
                appendReply(stringBuilder, profile, null);
                break;
            default:
                //Edit Form
                String id = getRequestEscaped(request, "ID");
                //creating new Record
                if (isBlank(id) || id.equalsIgnoreCase("0")) {
                    id = "0";
                }
                String sql = "SELECT * FROM `classtype` where  `ID`=?";
                rsb = dbc.executeQuery(sql, id);
                // When row 0 is absent it is created on demand. NO_AUTO_VALUE_ON_ZERO makes MySQL
                // keep the explicit 0 instead of generating a new key, and the query is repeated
                // so rsb points at the new row.
                if (!rsb.next()) {
                    if (id.equalsIgnoreCase("0")) {
                        dbc.executeMultiple("SET SQL_MODE=\"NO_AUTO_VALUE_ON_ZERO\";"
                            + "insert into `classtype` (`ID` ,`Name`) VALUES (0 ,'Graduated');");
                        rsb = dbc.executeQuery(sql, id);
                        rsb.next();

                    } else {
                        // Any other unknown ID gets a not-found notice, which is appended and
                        // passed to writeAndFinish.
                        profile.setPendingNotice("" + profile.getClassLabel() + " Type item not found");
                        appendMessages(stringBuilder, profile);
                        rsb.close();
                        writeAndFinish(response, stringBuilder);
                    }
                }
                // The form posts back to this same script with rpMode 5, which routes it to the
                // save branch.
                writeRegisterFormStart(stringBuilder, profile, scriptName, new String[]{"rpMode", "5"});
                writeReadonlyField(stringBuilder, profile, "ID", rsb.getString("ID"), profile.getClassLabel() + " Type ID");
                // The box is checked only when the stored Status equals 1, and the checkbox is
                // given "1" and "0" as its two values.
                writeCheckbox(stringBuilder, profile, "Status", "1", "0", (rsb.getInt("Status") == 1), translate(profile, "Status(enable/disable)"), null, new String[]{});
                // The Name input is limited to 100 characters.
                writeLimitedTextField(stringBuilder, profile, "Name", rsb.getString("Name"), translate(profile, "Name"), 100);
                writeDefaultFormButtons(stringBuilder, profile, scriptName);
                rsb.close();
        }//End Switch
        renderPageScripts(request, response, dbc, profile, translate(profile, "Edit") + " " + profile.getClassLabel() + " Type", stringBuilder, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Class_TypeEdit";
    }
}
