/*
 * Lets a user view and change the platform's activation details (site name, e-mail and key) stored
 * in the config table. The rpMode request value picks the path. Modes 4 and 5 check the submitted
 * key with checkActivationKey and, only if it matches, write all three fields to the config row
 * with ID 1 and reload the configuration. Modes 1 to 3 add nothing, and any other mode renders an
 * edit form, prefilled from the first config row, that posts back with rpMode 5. Every path ends
 * by passing the built HTML and the mode to renderPageScripts.
 */
package webportal;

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

@WebServlet(name = "WebPortal_Activation", urlPatterns = {"/WebPortal_Activation", "/WebPortal_Activation.jsp"})
public class WebPortal_Activation extends BaseServlet {

    // Empty override, so any call to checkActivation on this servlet does nothing.
    @Override
    protected void checkActivation(UserProfile up,DbConnection dbc){}

    @Override
    public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, DbConnection dbc, UserProfile up) throws ImportException, SQLException, IOException {
        processRequest(request,response,up,dbc);
        isAccessAllowed(request,up,dbc,"41",true);
        String formName=getScriptName(request);
        StringBuilder formResponse=new StringBuilder();
        int mode=getRequestInt(request,"rpMode");
        // Modes 1 to 3 add no content here, but the shared rendering after the switch still runs
        // with that mode.
        switch(mode){
            case 1:
            case 2:
            case 3:
                //handled by generic handler below
                break;

            case 4:
            case 5:
                try{
                    checkFormSubmission(request,dbc,up);
                    String RpSiteName=trimNullable(getRequestHtml(request,"SiteName"));
                    String RpEMail=trimNullable(getRequestHtml(request,"EMail"));
                    String RpKey=trimNullable(getRequestHtml(request,"Key"));
                    // The key is checked against both the e-mail and the site name, so changing
                    // either one without a matching key fails. The thrown message becomes the
                    // pending notice through the general catch, and nothing is written.
                    if(!checkActivationKey(RpEMail,RpSiteName,RpKey))
                        throw new Exception("The Key is not valid for the given email address and platform name");
                    // The profile is flagged as activated before the update runs, so the flag is
                    // already set if the update then throws.
                    up.activated=true;
                    String sql = "update `config`  set";
                    sql += ("`SiteName`='" + RpSiteName+"'");
                    sql += ",`EMail`='" + RpEMail+"'";
                    sql += (",`Key`='" + RpKey + "'");
                    // Only the config row with ID 1 is changed, while the form below reads
                    // whichever row limit 1 returns first.
                    dbc.executeUpdate(sql+" where `ID`=1");

                    up.setPendingMessage("Activation Key Successfully Updated ");
                    // reloadConfig is reached only after the update has completed without
                    // throwing.
                    reloadConfig(up);
                }
                catch (SQLException e) {
                    // This catch must stay before the general one, or SQL errors would be shown as
                    // notices instead of being logged.
                    logSqlError(e, up, getServletName());
                }
                catch (Exception e) {
                    up.setPendingNotice(e.getMessage());
                }
                // Runs on both the success and the failure paths, after the message or notice has
                // been set.
                appendReply(formResponse,up,null);
                break;
            default :
                QueryResult qry = dbc.executeQuery("SELECT * FROM `config` limit 1");
                // Assumes the config table holds at least one row, since the result of next is not
                // checked.
                qry.next();
                writeRegisterFormStart(formResponse, up, formName,
                    "rpMode", "5");
                writeRequiredLimitedTextField(formResponse,up,"SiteName",qry.getString("SiteName"),translate(up,"Platform Name"),50);
                writeEmailInput(formResponse,up,"EMail",qry.getString("EMail"),translate(up,"E-Mail"),true);
                writeRequiredLimitedTextField(formResponse,up,"Key",qry.getString("Key"),translate(up,"Activation Key"),50);
                writeDefaultFormButtons(formResponse,up,formName);
                break;
        }
        String title=translate(up,"Edit  Activation Info");
        renderPageScripts(request, response, dbc,up, title, formResponse, mode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page WebPortal_Activation";
    }
}
