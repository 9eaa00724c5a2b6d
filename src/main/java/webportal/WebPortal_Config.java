/*
 * Lets a user view and edit platform settings held in the config table: the current term and
 * session, custom CSS, three on/off flags and two banner images. As on the activation page, rpMode
 * 4 or 5 processes a submission and 1 to 3 add nothing. Any other mode renders a multipart edit
 * form that posts back with rpMode 5. A submission uploads the banners, builds one update for the
 * config row with ID 1 and then reloads the configuration. The form is filled from the first
 * config row and from the sch_term and sch_session tables.
 */
package webportal;

import basetools.ImportException;
import java.io.IOException;

import basetools.BaseServlet;

import java.sql.SQLException;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import session.UserProfile;

import unnamed.DbConnection;
import unnamed.QueryResult;

/**
 * Uploads larger than 2 MB are buffered to disk, a single file may be at most 10 MB and a whole
 * request at most 50 MB. The banner uploads below pass a smaller 512000 bytes (500 × 1024, the
 * 500KB shown on the form) to uploadImage.
 */
@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 2, // 2MB
    maxFileSize = 1024 * 1024 * 10, // 10MB
    maxRequestSize = 1024 * 1024 * 50)   // 50MB
@WebServlet(name = "WebPortal_Config", urlPatterns = {"/WebPortal_Config", "/WebPortal_Config.jsp"})
public class WebPortal_Config extends BaseServlet {

    @Override
    public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, DbConnection dbc, UserProfile up) throws ImportException, SQLException, IOException {
        processRequest(request,response,up,dbc);
        isAccessAllowed(request,up,dbc,"41",true);
        String formName=getScriptName(request);
        StringBuilder formResponse=new StringBuilder();
        int mode=getRequestInt(request,"rpMode");
        switch(mode){
            case 1:
            case 2:
            case 3:
                //handled by generic handler below
                break;

            case 4:
            case 5:
                try{
                    checkFormSubmission(request, dbc,up);
                    String rpCurrentTerm = getRequestHtml(request, "CurrentTerm");
                    String rpCurrentSessionID = getRequestHtml(request, "CurrentSessionID");
                    String rpCustomcss = getRequestHtml(request, "customcss");
                    // The three flags are read as integers. The form's checkboxes pass 1 and 0 to
                    // writeCheckbox as their values.
                    int rpAllowlogin = getRequestInt(request, "allowlogin");
                    int rpAllowetestpractise = getRequestInt(request, "allowetestpractise");
                    int rpAllowetestresultview = getRequestInt(request, "allowetestresultview");
                    // Both uploads run before the SQL is built, so an exception from either one
                    // skips the update entirely.
                    String strBanner1 = uploadImage(request, up, "Banner1", "ClientRes", 512000 , false);
                    String strBanner2 = uploadImage(request, up, "Banner2", "ClientRes", 512000 , false);

                    String sql = "update `config`  set";
                    sql+= " `CurrentTerm`= '"+rpCurrentTerm+"'";
                    sql+= ",`CurrentSessionID`= '"+rpCurrentSessionID+"'";
                    sql+= ",`customcss`='"+rpCustomcss+"'";
                    sql+= ",`allowlogin`= '"+rpAllowlogin+"'";
                    sql+= ",`allowetestpractise`= '"+rpAllowetestpractise+"'";
                    sql+= ",`allowetestresultview`= '"+rpAllowetestresultview+"'";
                    // Banner columns are added only when a non-blank file name came back.
                    // Submitting without a new image therefore leaves the stored banner as it was.
                    if (isNotBlank(strBanner1)) sql += " ,`Banner1`='" + strBanner1 + "' ";
                    if (isNotBlank(strBanner2)) sql += " ,`Banner2`='" + strBanner2 + "' ";

                    // Every setting is written in one statement against the row with ID 1.
                    dbc.executeUpdate(sql+" where `ID`=1");

                    up.setPendingMessage("Configuration Successfully Updated ");
                    reloadConfig(up);
                }
                catch (Exception e) {
                    up.setPendingNotice(e.getMessage());
                }
                appendReply(formResponse,up,null);
                break;
            default :
                QueryResult qry = dbc.executeQuery("SELECT * FROM `config` limit 1");
                // Assumes at least one config row exists, because the result of next is not
                // checked.
                qry.next();
                // The multipart enctype is what lets the banner files reach uploadImage on
                // submission.
                writeRegisterFormStart(formResponse, up, formName,
                    "rpMode", "5",
                    "enctype", "multipart/form-data");
                writeFormGroupWithLabel(formResponse, up, "Current " + up.getTermLabel()+"");
                appendIfNotNull(formResponse, "<select name=\"CurrentTerm\">\n");
                String termSql="select * from `sch_term`";
                // When the SchoolIssuesMidTermResult attribute is 0, only the first three rows the
                // term query returns are offered. Otherwise every term is listed.
                if (up.getIntAttribute("SchoolIssuesMidTermResult")==0 ){
                    termSql += " limit 3";
                }
                QueryResult qryOptions = dbc.executeQuery(termSql);
                String selected;
                while (qryOptions.next()) {
                    selected = "";
                    // An option is marked selected when its ID equals the stored CurrentTerm. For
                    // example, CurrentTerm 2 selects the term whose ID is 2. If nothing matches,
                    // no option carries the selected attribute.
                    if (qry.getInt("CurrentTerm") == qryOptions.getInt("ID")) {
                        selected = "selected";
                    }
                    appendIfNotNull(formResponse, "<option value=\"" + qryOptions.getString("ID") + "\" " + selected + ">" + qryOptions.getString("Name") + "</option>");
                }
                appendIfNotNull(formResponse, "</select>");
                writeFormGroupEnd(formResponse, up);
                writeFormGroupWithLabel(formResponse, up, "Current " + up.getSessionLabel()+"");
                appendIfNotNull(formResponse, "<select name=\"CurrentSessionID\">");
                // The same variable is reused for sessions, and the same selection rule is applied
                // against CurrentSessionID.
                qryOptions = dbc.executeQuery("select * from `sch_session`");
                while (qryOptions.next()) {
                    selected = "";
                    if (qry.getInt("CurrentSessionID") == qryOptions.getInt("ID")) {
                        selected = "selected";
                    }
                    appendIfNotNull(formResponse, "<option value=\"" + qryOptions.getString("ID") + "\" " + selected + ">" + qryOptions.getString("Name") + "</option>");
                }
                appendIfNotNull(formResponse, "</select>");
                writeFormGroupEnd(formResponse, up);
                // Each flag shows as checked only when its stored value is exactly 1. Any other
                // value, such as 0 or 2, shows as unchecked.
                writeCheckbox(formResponse, up, "allowlogin", "1", "0", qry.getInt("allowlogin")==1, "Allow " + up.getStudentLabel() + " to log-in(check to enable)", null);
                writeCheckbox(formResponse, up, "allowetestpractise", "1", "0", qry.getInt("allowetestpractise")==1, "Allow Practise of E-assessments(check to enable)", null);
                writeCheckbox(formResponse, up, "allowetestresultview", "1", "0", qry.getInt("allowetestresultview")==1, "Allow view of E-assessments Results(check to enable)", null);
                // Shows the stored banner from ClientRes when isNotNullString accepts the column
                // value, and a bundled default image otherwise. Banner2 below follows the same
                // rule with its own default.
                writeImageUpload(formResponse, up, "Banner1", isNotNullString(qry.getString("Banner1")) ? ("ClientRes/" + qry.getString("Banner1")) : "res/img/banner.png", translate(up,"Banner 1 Image(680px X 90px)") + " (max 500KB  .jpg, .gif, .png)", null);
                writeImageUpload(formResponse, up, "Banner2", isNotNullString(qry.getString("Banner2")) ? ("ClientRes/" + qry.getString("Banner2")) : "res/img/banner2.png", translate(up,"Banner 2 Image(300px X 282px)")+ " (max 500KB .jpg, .gif, .png)", null);
                // The stored CSS is given to writeTextArea with rows set to 4.
                writeTextArea(formResponse, up, "customcss", qry.getString("customcss"), translate(up,"Custom CSS"), null, false, "rows", "4");
                writeDefaultFormButtons(formResponse,up,formName);
                break;
        }
        String title=translate(up,"Edit  Platform Configuration");
        renderPageScripts(request, response, dbc,up, title, formResponse, mode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page WebPortal_Config";
    }
}
