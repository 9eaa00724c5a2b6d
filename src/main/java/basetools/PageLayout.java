/*
 * Builds the HTML of an admin page as text, appending each piece to a caller's StringBuilder: the
 * document head, the header bar, a fixed sidebar menu, the content area, the footer, a lock screen
 * and Bootstrap-style form controls. Many writers leave an element open for a later call to close,
 * so callers must pair them in order: writeDocumentStart with writeHeadEnd, writeBodyStart with
 * writeContentEnd and writeBodyEnd, writeRegisterFormStart with writeFormButtons, and a search box
 * with its footer. Register forms carry a LastUpdate value and a CSRF field. checkFormSubmission
 * checks those fields against the profile and the formlog table before a post is processed, and
 * logFormSubmission records the post afterwards. Labels go through translate, which uses the
 * profile's own lookup.
 */
package basetools;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;
import session.UserProfile;
import unnamed.DbConnection;
import unnamed.QueryResult;
import unnamed.UploadFailedException;

/**
 * Holds no fields of its own, so every method depends only on its arguments and on what PHPBase
 * supplies: appendIfNotNull, the request readers, displayTitle, versionQuery, appName and
 * appVersion.
 */
public class PageLayout extends PHPBase {

public PageLayout() {}
 
/**
 * Opens html and head but closes neither. Whatever is written before writeHeadEnd, such as the
 * title, meta tags, styles and scripts, therefore lands inside head. The profile argument is not
 * read.
 */
public void writeDocumentStart(StringBuilder sb, UserProfile p)
{
	appendIfNotNull(sb , "<!DOCTYPE html>"
			
			+"<html"
			+" >"
		 
			+"<head>"
			+"<link rel='SHORTCUT ICON' href=\"/res/img/icon.png\" />");

}
public void writeTitle(StringBuilder sb,UserProfile p,String title)
{
	// A null title falls back to the inherited displayTitle. An empty string is kept and gives an
	// empty title element. The text is inserted as given.
	appendIfNotNull(sb , 
	"<title>"
	+ (title==null?displayTitle:title)
	+ "</title>");
}
public void writeMetaTags(StringBuilder sb,UserProfile p)
{
	appendIfNotNull(sb , 
			"<meta charset=\"utf-8\">"
			+"<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">"
			+"<meta content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no, shrink-to-fit=no\" name=\"viewport\">"+
			"<meta http-equiv=\"cache-control\" content=\"max-age=0\" />" + 
			"<meta http-equiv=\"cache-control\" content=\"no-cache\" />" + 
			"<meta http-equiv=\"expires\" content=\"0\" />" + 
			"<meta http-equiv=\"pragma\" content=\"no-cache\" />");	 
}
public void writeHeadEnd(StringBuilder sb,UserProfile p)
{
	appendIfNotNull(sb , "</head>");
}

public void writeJquery(StringBuilder sb,UserProfile p)
{
	// Loaded without async, so jQuery has run before the parser reaches any later script tag in
	// the page.
	appendIfNotNull(sb , 
		 "<script src=\"/res/js/jquery-3.2.1.min.js\" ></script>");
}
public void writeTableScripts(StringBuilder sb,UserProfile p)
{
// Both scripts are async, so they may run in either order and at any point after download. Nothing
// written here may depend on them at parse time.
appendIfNotNull(sb , 
			 "<script async  src=\"/res/js/tablefilter.js\" ></script>"+
			 "<script async  src=\"/res/js/saveas.js\" ></script>"
			);
}
public void writeFontAwesome(StringBuilder sb,UserProfile p)
{
	appendIfNotNull(sb , 
			   "<link rel=\"stylesheet\" href=\"/res/css/font-awesome4.7.0.min.css\" >");
}

public void writeStyles(StringBuilder sb,UserProfile p)
{
	// Includes the icon font by calling writeFontAwesome, so a caller that also calls
	// writeFontAwesome gets the same link twice.
	writeFontAwesome(sb, p);
	appendIfNotNull(sb , 
			 "<link rel=\"stylesheet\" href=\"/res/css/source-sans-pro.css\">"	
   		+"<link rel=\"stylesheet\" href=\"/res/css/summernote.min.css\" >"
			);
}
public void writeBootstrapStyles(StringBuilder sb,UserProfile p)
{
	// The inherited versionQuery text is appended right after the style sheet path inside the
	// href.
	appendIfNotNull(sb,"    <link rel=\"stylesheet\" href=\"/res/css/bootstrap3.3.7.min.css\" />"
            +"<link rel=\"stylesheet\" href=\"/res/css/style_3.0.css"+versionQuery+"\" />"); 
}
public void writePluginStyles(StringBuilder sb,UserProfile p)
{
	appendIfNotNull(sb,"<link rel=\"stylesheet\" href=\"/res/css/select2.min.css\" />  \n"
			+"<link rel=\"stylesheet\" href=\"/res/css/bootstrap-datetimepicker.min.css\" />  \n"
			+"<link rel=\"stylesheet\" href=\"/res/css/skins_3.0.css\" />");
}
public void writeScripts(StringBuilder sb,UserProfile p)
{
	// Writes jQuery first, as a blocking script, so the async Bootstrap and fastclick tags that
	// follow find it already loaded. utils_c.js is not async and runs in document order.
	writeJquery(sb, p);
	appendIfNotNull(sb,	"<script async  src=\"/res/js/bootstrap3.3.7.min.js\"></script>"
	           + "<script async  src=\"/res/js/fastclick.min.js\"></script>"
				 +"<script src=\"/res/js/utils_c.js"+versionQuery+"\"></script>"
				 );
}
public void writePluginScripts(StringBuilder sb,UserProfile p)
{
	// moment is loaded without async, so it has run by the time the inline block below calls
	// moment. select2, summernote and the datetimepicker are async and may not be ready yet. The
	// inline block puts the profile's timeZone into pU.TZone and defines pU.moment, which parses
	// in UTC and then shifts to that offset. It reads a null timeZone as the text null, and it
	// needs pU to exist already.
	appendIfNotNull(sb, "<script src=\"/res/js/moment_2.17.1.min.js\"></script>"
			+"<script async src=\"/res/js/select2.full.min.js\"></script>"
			+"<script async src=\"/res/js/summernote.min.js\"></script>"
			+"<script async src=\"/res/js/bootstrap-datetimepicker.min.js\"></script>"
			+"<script >"+
			"if(UserPreferences.DateFormart && UserPreferences.DateSimple)\n" + 
			"dateformartpassable2=moment(UserPreferences.DateSimple,UserPreferences.DateFormart)>0;\n"+
			"pU.TZone='"+p.timeZone+"';\n"+
			"pU.moment=function(arg1,arg2){ return moment.utc(arg1,arg2).utcOffset(pU.TZone);};\n" +
			""+
			"</script>");

}

public void writeBodyStart(StringBuilder sb,UserProfile p)
{
	// The profile's skin is added to the body classes. The div.wrapper opened here is the only
	// element these writers leave open after the body start. The single closing div in
	// writeContentEnd matches it.
	appendIfNotNull(sb,	"<body class=\""+p.getSkin()+" sidebar-collapse sidebar-mini bodysdimode\">"
			+"<div class=\"wrapper\">");
}
public void writeHeader(StringBuilder sb,UserProfile p)
{
	// This first append stops inside the navbar's ul, right after the Save-As item. The append
	// below adds the user menu and then closes the ul, the custom-menu div, nav and header, so the
	// two appends must stay together and in this order. Each Save-As entry passes its own numeric
	// code to pU.doSaveAs.
	appendIfNotNull(sb,
			"<header class=\"main-header\">" 
			+"    <a  class=\"logo\"><span class=\"logo-mini\">"
			+"<img id=\"companylogo1\" class=\"companylogo1\" src=\"/res/img/pos2.png\"> "
			+"</span><span class=\"logo-lg\">"
			+"<img id=\"companylogo2\" class=\"companylogo1\" src=\"/res/img/pos2.png\"> "
			+"</span>"
			+ "    </a>"
			+"    <nav class=\"navbar navbar--top\" role=\"navigation\">"	
			+"<a  class=\"sidebar-toggle\" data-toggle=\"offcanvas\" role=\"button\">"
			+"<span class=\"sr-only\">"+translate(p, "Toggle navigation")+"</span>"
			+"</a>"
			+ "    <a  class=\"logo2\">"
			+ "<span class=\"logo-mini\"><img id=\"companylogo3\" class=\"companylogo1\" src=\"/res/img/pos2.png\"> </span>"
			+ "    </a>"
			+
			"<div class=\"navbar-custom-menu\">" +
			  "<ul class=\"nav navbar-nav\">" +
			  	 "<li class=\"dropdown other-menu\">"  +
			  	    "<a  class=\"\" onclick=\"pU.printSDI()\" title=\"" +translate(p, "Print")+ "\">" +
			  	    	"<i class=\"fa fa-print\"></i>" +
			  	    "</a>" +
			   	 "</li>" +
			   	 "<li class=\"dropdown other-menu\">"  +
			  	    "<a  class=\"\" onclick=\"pU.reloadSinglePage()\" title=\"" +translate(p, "Reload")+ "\">" +
			  	    	"<i class=\"fa fa-refresh\"></i>" +
			  	    "</a>" +
			   	 "</li>" +
			   	   "          <li class=\"dropdown other-menu\">"  +
			  	    "<a  class=\"dropdown-toggle\" data-toggle=\"dropdown\" title=\"" +translate(p, "Save-As" )+ "\">" +
			  	    	"<i class=\"fa fa-download\"></i>" +
			  	    "</a>" +
			  	  "<ul class=\"dropdown-menu\">" +
			  	  "<li class=\"header\">"
			  	  +translate(p, "Save-As" )
			  	  +"</li>" +
			  	   "<li><a  onclick=\"pU.doSaveAs(4)\">" 
			  			  +translate(p, "Plain Text" )
			  	   	+"</a></li>" +
			  	 "<li><a  onclick=\"pU.doSaveAs(3)\">"+"CSV (MS-Excel )"+"</a></li>" +
			  	"<li><a  onclick=\"pU.doSaveAs(1)\">"+"MS-Excel"+"</a></li>" +
			  	"</ul>" +
			  	"          </li>"
			  	+""
			  		);
			 // The avatar path is used twice, once for the small navbar image and once for the
			 // larger image in the dropdown. The display name and the full name are inserted as
			 // returned by the profile.
			 appendIfNotNull(sb,
			    "          <li class=\"dropdown user user-menu\">"
			    +"<a  class=\"dropdown-toggle\" data-toggle=\"dropdown\">"
 				  +"<img src=\""+p.getAvatarPath()+"\" class=\"user-image\" alt=\"\">"
 				  +"<span class=\"hidden-xs\">"+p.getDisplayName()+"</span>"
 				  +"</a>"
 				  +"<ul class=\"dropdown-menu\">"
 				  +"<!-- The user image in the menu -->"
 				  +"<li class=\"user-header\">"
 				   +"<img src=\""+p.getAvatarPath()+"\" class=\"img-circle\" alt=\"\">"
 				   +"<p>"
 				  +"                  "+p.getFullName()
 				  +"</p>"
 				  +"</li>"
 				 	  +"<!-- Menu Footer-->"
 				 	+"<li class=\"user-footer\">"
 				 	  +"<div class=\"pull-left\">"
 				 	  +"<a  onclick=\"pU.load_atag_(this); return false;\" href=\"User_Cpass.jsp\" class=\"btn btn-default btn-flat\" title=\""+translate(p, "Change Password")+"\"><i class=' fa fa-key'></i></a>"+"</div>"
 				 	  +"<div class=\"pull-right\">"
 				 	  +"<a onclick=\"dologout();\" class=\"btn btn-default btn-flat\"><i class='glyphicon glyphicon-log-out'></i> "+translate(p, "Sign out")+"</a>"
 				 	  +"</div>"
 				 	  +"</li>"
 				 	  +"</ul>"
 				 	  +"          </li>"
 				 	  +"          <!--<li>"
 				 	  +"<a  data-toggle=\"control-sidebar\"><i class=\"fa fa-gears\"></i></a>"
				 	  +"          </li>-->"
				 	  +"</ul>"
				 	  +"</div>"
				   +"    </nav>"
				   +"</header>"
					);

}
public void writeSidebar(StringBuilder sb,UserProfile p)
{
	// Opens aside, section and the main menu list. The final append in this method closes all
	// three, so any new entry has to be added between them.
	appendIfNotNull(sb,"<aside class=\"main-sidebar\">"
			+"    <section class=\"sidebar\">"
			+"<ul class=\"sidebar-menu sidebar-menu-main\">"
			);         
 	 
		
	// The dashboard entry loads through pU.loadUrlSinglePage in its onclick and has no href. The
	// other entries use an href together with allowmultiple="0".
	appendIfNotNull(sb,"<li  class=\"menuitem\"><a    "
			   +" onclick=\"pU.loadUrlSinglePage('Dashboard','adminhome.jsp')\">"
			+ "<i class=\" fa fa-dashboard \"></i> <span>"
			+ translate(p,"Home/Dashboard")
			+ "</span></a></li>"
 			);		
		appendIfNotNull(sb,"<li class=\"menuitem\"><a allowmultiple=\"0\" href=\"WebPortal_Config.jsp\" title=\"\">"
				+ "<i class=\" fa fa-cog\"></i> <span>Edit Settings</span>"
				+ "</a></li>"
			
				);
				
				
		appendIfNotNull(sb,"<li class=\"menuitem\"><a allowmultiple=\"0\" href=\"getServerSync.jsp\" title=\"\">"
				+ "<i class=\" glyphicon glyphicon-transfer\"></i> <span>Sync Info from SCHOOLIMS</span>"
				+ "</a></li>"
			
				);
		// This group's submenu carries the menu-open class, and its heading arrow is fa-angle-left
		// rather than fa-angle-down, so it renders differently from the Students, Classes and
		// Subjects groups.
		appendIfNotNull(sb,	"<li class=\"treeview level1\" active>"
                     		+"          <a >"
                     		+"<i class=\" fa fa-wpforms\"></i> <span>E-Assessment</span>"
                     		+"<span class=\"pull-right-container\">"
                     		+"<i class=\"fa fa-angle-left pull-right\"></i>"
                     		+"</span>"
                     		+"          </a>"
                     		
                     		+ "     <ul class=\"treeview-menu  menu-open\">"
                     		+"<li  class=\"menuitem\"><a  allowmultiple=\"0\" href=\"ETest_Create.jsp\" title=\"\"><i class=\" glyphicon glyphicon-screenshot\"></i> <span>Create E-Assessment</span></a></li>"
                     				+"<li class=\"menuitem\"><a allowmultiple=\"0\" href=\"ETest_View.jsp\" title=\"\"><i class=\" fa fa-wpforms\"></i> <span>View E-Assessments</span></a></li>"
                     				+"<li class=\"menuitem\"><a allowmultiple=\"0\" href=\"ETest_ViewQuestions.jsp\" title=\"\"><i class=\" fa fa-wpforms\"></i> <span>View E-Assessment Questions</span></a></li>"
                     				+"<li class=\"menuitem\"><a allowmultiple=\"0\" href=\"ETest_ViewResult.jsp\" title=\"\"><i class=\" fa fa-wpforms\"></i> <span>View E-Assessment Results</span></a></li>"
                     				+"    </ul>"
                     				+"</li>"
                      );
 
		{
			// The surrounding braces are a plain block with no condition, so the Students group is
			// written for every profile.
			appendIfNotNull(sb,"<li class=\"treeview level1\"><a>"
					+ "<i class=\"fa fa-users\"></i> <span>Students</span>"
					+ "<span class=\"pull-right-container\">"
					+ "<i class=\"fa pull-right fa-angle-down\"></i>"
					+ "</span>"
					+ "          </a>"
					+ "          <ul class=\"treeview-menu\">"
					+"<li class=\"menuitem\"><a allowmultiple=\"0\" href=\"Cust_Create.jsp\" title=\"\"><i class=\" fa fa-user-circle-o\"></i> <span>Register Student</span></a></li>"
					+"<li class=\"menuitem\"><a allowmultiple=\"0\" href=\"Cust_Create_Import.jsp\" title=\"\"><i class=\" fa fa-user-circle-o\"></i> <span>Import Students</span></a></li>"
		
					+"<li class=\"menuitem\"><a allowmultiple=\"0\" href=\"Cust_View.jsp\" title=\"\"><i class=\" fa fa-user-circle-o\"></i> <span>View Students</span></a></li>"
		 
				
					+"<li class=\"menuitem\"><a allowmultiple=\"0\" href=\"Webportal_ResetPassword.jsp\" title=\"\"><i class=\" fa fa-unlock\"></i> <span>Reset Student Password</span></a></li>"
				  
					+"</ul>"
					+"</li>"
					);
		}
		
				
			
				{
				// The "Add" links for groups and types open the edit pages with ID=0, while the
				// View pages take no parameter. Like the block above, this brace block has no
				// condition.
				appendIfNotNull(sb,	"<li class=\"treeview level1 ClassLabel\"><a>"
						+ "<i class=\"fa fa-black-tie\"></i> <span>Classes</span>"
						+ "<span class=\"pull-right-container\">"
						+ "<i class=\"fa pull-right fa-angle-down\"></i>"
						+ "</span>"
						+ "          </a>"
						+ "          <ul class=\"treeview-menu\">"
						+ "<li menuicon=\"fa fa-ticket\" class=\"menuitem\"><a allowmultiple=\"0\" href=\"Class_Create.jsp\" title=\"\"><i class=\" fa fa-black-tie\"></i> <span>Register Class</span></a></li>"
						+ "<li menuicon=\"fa fa-ticket\" class=\"menuitem\"><a allowmultiple=\"0\" href=\"Class_View.jsp\" title=\"\"><i class=\" fa fa-black-tie\"></i> <span>View  Class(s)</span></a></li>"
						+ "          <li menuicon=\"fa fa-ticket\" class=\"menuitem\"><a allowmultiple=\"0\" href=\"Class_GroupEdit.jsp?ID=0\" title=\"\"><i class=\" fa fa-black-tie\"></i> <span>Add Class Groups</span></a></li>"
						+ "<li menuicon=\"fa fa-ticket\" class=\"menuitem\"><a allowmultiple=\"0\" href=\"Class_GroupView.jsp\" title=\"\"><i class=\" fa fa-black-tie\"></i> <span>View Class Groups</span></a></li>"
						+ "<li menuicon=\"fa fa-ticket\" class=\"menuitem\"><a allowmultiple=\"0\" href=\"Class_TypeEdit.jsp?ID=0\" title=\"\"><i class=\" fa fa-black-tie\"></i> <span>Add Class Types</span></a></li>"
						+ "<li menuicon=\"fa fa-ticket\" class=\"menuitem\"><a allowmultiple=\"0\" href=\"Class_TypeView.jsp\" title=\"\"><i class=\" fa fa-black-tie\"></i> <span>View Class Types</span></a></li>"
						+"<li menuicon=\"fa fa-ticket\" class=\"menuitem\"><a allowmultiple=\"0\" href=\"Class_Move.jsp\" title=\"\"><i class=\" glyphicon glyphicon-transfer\"></i> <span>Class Student Transfer</span></a></li>"
						
					 
						+ "</ul>"
						+ "</li>"
						
						
						
						
						 
					);
					
					
					appendIfNotNull(sb,
							"<li class=\"treeview level1 \"><a>"
							+ "<i class=\"fa fa-spotify\"></i> <span>Subjects</span>"
							+ "<span class=\"pull-right-container\">"
							+ "<i class=\"fa pull-right fa-angle-down\"></i>"
							+ "</span>"
							+ "          </a>"
							+ "          <ul class=\"treeview-menu\">"
							+"<li class=\"menuitem\"><a allowmultiple=\"0\" href=\"Subject_Create.jsp\" title=\"\"><i class=\" fa fa-spotify\"></i> <span>Register Subject</span></a></li>"
							+"<li class=\"menuitem\"><a allowmultiple=\"0\" href=\"Subject_View.jsp\" title=\"\"><i class=\" fa fa-spotify\"></i> <span>View  Subjects</span></a></li>"
						 
							+ "</ul>"
							+ "</li>"
							 
		 
							
							);
					
				}
			
				 
				{
					 // Unconditional like the blocks above. It puts the activation entry last,
					 // just before the list is closed.
					 appendIfNotNull(sb,	
							"<li class=\"menuitem\"><a allowmultiple=\"0\" href=\"WebPortal_Activation.jsp\" title=\"\">"
								+ "<i class=\" fa fa-cog\"></i> <span>Software Activation</span>"
								+ "</a></li>"
							
								);
				
				}

					 // Closes the ul, section and aside opened at the start of this method.
					 appendIfNotNull(sb,	
						   		"</ul>"
								+"    </section>"
								+"</aside>"
					);
}
public void writeContentWrapper(StringBuilder out,UserProfile p,String contentHeader,StringBuilder contentBody)
{
	// Wraps the caller's header text and body in the content-wrapper div and closes it here.
	// String concatenation turns a null header or body into the text null. The body builder is
	// copied in by its current contents, so later appends to it do not show.
	appendIfNotNull(out, "<div class=\"content-wrapper sdimode\" id=\"content-wrapper\" >"
			+"    <section class=\"content-header box-header with-border\" id=\"main_content_header\">"
			+ "<h1 class=\"content-title\">"+contentHeader+"</h1>"
			+"    </section>"
			+"    <section class=\"content\" id=\"main_content\">"
			+contentBody
			+"    </section>"
			+"</div>"
			+"");
}
public void writeFooter(StringBuilder out,UserProfile p)
{
	// The clock spans are written empty. The app name comes from the profile rather than from the
	// inherited appName used on the lock screen.
	appendIfNotNull(out, "<footer class=\"main-footer\">"
			+"    <div class=\"pull-right hidden-xs\"><span class=\"clockdate\"></span> <span class=\"clocktime\"></span>"
			+"    </div>"
			+"    <strong>"+p.getAppName()+"</strong>"
			+"</footer>"
			+"");
}
public void writeContentEnd(  StringBuilder sb,UserProfile p)
{
	// Closes the div.wrapper opened in writeBodyStart. Anything written after this falls outside
	// the page wrapper.
	appendIfNotNull(sb,"</div>\n ");
}


public void writeBodyEnd(  StringBuilder sb,UserProfile p)
{
	// Closes body and html, ending the document that writeDocumentStart began.
	appendIfNotNull(sb,"\n</body>\n</html>");
}


 
public void writeLockScreen(StringBuilder out,UserProfile p) { 
	// These plain names, and an empty formdata, are what the form uses when randomisation fails.
	String idField="ID",passwordField="Password"; String formdata="";
	try
	{
		 // Each render gets new field names: "_I" or "_P", a five-character token and an
		 // underscore. The names differ from page to page.
		 idField="_I"+randomTokenOfLength(5)+"_";
		 passwordField="_P"+randomTokenOfLength(5)+"_";
		 // formdata carries the two generated names joined by ';', encoded as Base64 and posted as
		 // a hidden field, so the receiving side can find which inputs hold the ID and the
		 // password.
		 formdata=base64Encode(idField+";"+passwordField);
	  }
	catch(Exception t)
	{
		  // Any failure while building the names, including in the encode step, resets both names
		  // to ID and Password. formdata stays empty, because it is assigned only after both
		  // tokens and the encoding succeed.
		  idField="ID";
		 passwordField="Password";
	}
	// The lock screen starts hidden. On submit it posts through pU.ajaxAform into
	// #lockscreen-response, then clears the password box through the $$ helper. It returns false
	// to stop a normal page submit. The user ID goes in a hidden input under the generated ID
	// name, and debugmode is added only when the profile's debugMode is set.
	appendIfNotNull(out,
			"<div class=\"lockscreen hide\" >"
              +"<div class=\" lockscreen-wrapper\">"
  			  +"<div id=\"lockscreen-response\"></div>"
  	          +"<div class=\"lockscreen-name\">"+p.getFullName()+"</div>"
  	          +"<div class=\"lockscreen-item\">"
  	          +"    <div class=\"lockscreen-image\">"
  	          +"<img alt=\"User Image\" src=\""+p.getAvatarPath()+"\">"
  	          +"    </div>"
  	          +"    <form class=\"lockscreen-credentials\" "
  	          		+"onsubmit=\"pU.ajaxAform(this); $$('lockscreen-pass').value='';return false;\""
  	          		+ " target=\"#lockscreen-response\""
  	          			+" action=\"loginexec.jsp\""
  	          			+" method=\"post\">"
                    +"          <input  name=\"formdata\" type=\"hidden\"  value=\""+formdata+"\"/>"
                    +"<input id=\"bid\"  name=\"bid\" type=\"hidden\"  value=\""+p.timestamp+"\"/>"
                    +( p.debugMode?  "<input type=\"hidden\" name=\"debugmode\" value=\"1\" />" :"")
                   		+"          <input name=\"Cpage\" type=\"hidden\" value=\"-1\"/>"
                     		
                     	 +"<input  name=\""+idField+"\" type=\"hidden\" value=\""+p.getUserId()+"\" />"  
                     	+"<div class=\"input-group\">"
        	            +"<input id=\"lockscreen-pass\" name=\""+passwordField+"\" type=\"password\" placeholder=\"enter your password\" class=\"form-control\" required " +noAutocompleteAttributes()+">"
        	            +"<div class=\"input-group-btn\">"
        	            +"          <button class=\"btn\" type=\"submit\" ><i class=\"fa fa-arrow-right text-muted\"></i></button>"
        	            + "</div>"
        	            + "</div>"
        	            +"    </form>"
        	            	+"</div>"
        	           		+"<div class=\"help-block text-center\">"
        	           		+"    "+translate(p, "Enter your password to continue with your session" )
        	           	+"</div>"
        	         	+"<div class=\"text-center\">"
        	         	+"    <a href=\"adminlogout.jsp\">"+translate(p, "Or sign in as a different user" )+"</a>"
        	            +"</div>"
        	         + "<div class=\"lockscreen-footer text-center\">"
        	         + "       <b>"+appName+"</b> "+appVersion
        	        + "</div>"+
        	     "</div></div>");
}

public void writeFormGroupWithLabel(StringBuilder out,UserProfile p,String Labels)
{
	writeFormGroupStart(out, p, Labels, false);
}
public void writeFormGroupStart(StringBuilder out,UserProfile p,String Labels,boolean mand)
{
	// Opens two divs, form-group and contol-holder, that writeFormGroupEnd closes. An empty label
	// drops the label element. Otherwise it gets a trailing colon, plus a red asterisk when mand
	// is true. A null label fails on isEmpty.
	appendIfNotNull(out,"<div class=\"form-group\">"
			+(Labels.isEmpty()?"":"<label class=\"col-sm-4  control-label\" >"
					+(mand?"<span class='red'>* </span>":"")
					+Labels+":</label>")
			+"<div class=\"col-sm-8 contol-holder \">"
			);
}
public void writeFormGroupEnd(StringBuilder out,UserProfile p)
{ 
	appendIfNotNull(out,"</div></div>" );
}
public void writeFieldGroup(StringBuilder out,UserProfile p,String label,String content)
{
	writeFieldGroupWithContent(out, p, label, false, content);
}
public void writeFieldGroupWithContent(StringBuilder out,UserProfile p,
		String label,boolean required,String content)
{
	writeFormGroupStart(out, p, label, required);
	appendIfNotNull(out,content );
	writeFormGroupEnd(out, p);
}

public void writeNumberInput(StringBuilder out,UserProfile p,String name,String defaultValue,
		String Labels,boolean mand)
{
	writeNumberInputWithId(out, p, name, defaultValue, Labels,"", mand);
}
public void writeNumberInputWithId(StringBuilder out,UserProfile p,String name,
		String defaultValue,String Labels,String id,boolean mand)
{
	// Routes through writeInputField, so maxlength is 50. When id is empty, the id pair is
	// skipped, because empty values are dropped. For name "qty", value "5", id "" this gives type,
	// name, value, pattern, min, step and title, with no id attribute.
	writeInputField(out, p, mand, Labels, "type","number",  
		"name",  name,"value",defaultValue,"id",id,"pattern","[0-9]+","min","0","step","1",
		"title",translate(p, "This should be a number without decimal places")
		);
}


public void writeEmailInput(StringBuilder out,UserProfile p,String name,
		String defaultValue,String Labels,boolean mand)
{
	// Only type, name and value are passed. An empty default value leaves the value attribute out
	// altogether.
	writeInputField(out, p, mand, Labels, "type","email",  
		"name",  name,"value",defaultValue);
}

public void writePopupPicker(StringBuilder out,UserProfile p,
                      String popupkey,String name,String label, String...  extra)
{
	// Thin wrapper: search mode on, not required, no initial value or description.
	writePopupPickerCore(out, p, popupkey, name, "", label, true, false,"", extra );
}
public void writeRequiredPopupPicker(StringBuilder out,UserProfile p,
        String popupkey,String name,String label, String...  extra)
{
	// Same as writePopupPicker but required, so the label gets the asterisk and the input gets
	// required.
	writePopupPickerCore(out, p, popupkey, name, "", label, true, true,"", extra );
}
public void writePopupPickerWithDescription(StringBuilder out,UserProfile p,
        String popupkey,String name,String value,String label,String description,String...  extra)
{
	// Required like writeRequiredPopupPicker. It also takes an initial value, and the description
	// is placed raw into the popuppickerdesc div below the input.
	writePopupPickerCore(out, p, popupkey, name, value,  label, true, true,description, extra );

}
public void writePopupPickerCore(StringBuilder out,UserProfile p,
        String popupkey,String name,String value,String label,boolean isSearch,boolean mand,String description,String...  extra)
{
	// The input is readonly and identified by its popupclass key. The caret button clicks it
	// through $(this).parent().next(), where parent is the input-group-btn div and next is this
	// input. A null value or name leaves that attribute out, while an empty string writes it
	// empty.
	appendIfNotNull(out,     
			 "<div class=\"form-group\">"
			+(label.isEmpty()? ""
					:"<label class=\"col-sm-4  control-label\" >"
							+(mand?"<span class='red'>* </span>":"")
							+label+":</label>")
			+"<div class=\"col-sm-8 contol-holder \">"
			 +"<div class=\"input-group\">"
			+"<div class=\"input-group-btn\"> "       
		+"<button  class=\"btn btn-default \" onclick=\"$(this).parent().next().click()\" type=\"button\">"
		+"<i class=\"fa fa-caret-down\"></i>"
		+"</button>"
		 +"</div>"
			+"<input "
		 +"readonly=\"readonly\" "
			+(value!=null? " value=\""+value+"\"":"")
			+(name!=null? " name=\""+name+"\"":"")
			+(isSearch?" setaltdata=\"1\"":"")
			+(mand?" required=\"required\"":"")
			+" popupclass=\""+popupkey+"\"" +
			" class=\"form-control PopupControl\""
	       );
	// extra is read as name/value pairs. An odd count ignores the whole list, a pair with an empty
	// value is skipped, and a null value fails on isEmpty. For example, ("data-x","1","title","")
	// adds only data-x="1".
	if (extra!=null && extra.length%2==0) {
		for (int i=0; i<extra.length; i+=2) {
			if(!extra[i+1].isEmpty())appendIfNotNull(out, " " +extra[i]+"=\""+extra[i+1]+"\"");
		}
	}
	// The clear button walks parent().prev() to the input and sets its value to empty. From the
	// input it walks .parent().next() to the popuppickerdesc div and empties it, so the value and
	// the description are cleared together.
	appendIfNotNull(out," ><div class=\"input-group-btn\">"       
			+" <button title=\"remove selected data\"  class=\"btn btn-default \" onclick=\"$(this).parent().prev().val('').parent().next().empty();\" type=\"button\"><i class=\"fa fa-times\"></i></button></div></div>" 
			+ "                   <div class=\"input-group popuppickerdesc\" >"+description+"</div>"
			+"             </div>"
			+"</div>");
				
}
public void writeMultiSelectPicker(StringBuilder out,UserProfile p,
                                  String popupkey,String name,String value,String label,boolean mand, String...  extra)
{
	// The chosen values live in a visually hidden text input. The clickable area is a span placed
	// right after it, so the caret button goes .next().next() past the input to reach the span.
	appendIfNotNull(out,     
			 "<div class=\"form-group\">"
			+(label.isEmpty()? ""
					:"<label class=\"col-sm-4  control-label\" >"
							+(mand?"<span class='red'>* </span>":"")
							+label+":</label>")
			+"<div class=\"col-sm-8  contol-holder\">"
			 +"                   <div class=\"input-group\">"
			+"<div class=\"input-group-btn\"> "       
			+"<button  class=\"btn btn-default \" onclick=\"$(this).parent().next().next().click()\" type=\"button\">"
			+"<i class=\"fa fa-caret-down\"></i>"
			+"</button>"
			 +"</div>"
			+"<input type=\"text\" class='hidden-accessible' "
			+(value!=null? " value=\""+value+"\"":"")
			+(name!=null? " name=\""+name+"\"":"")
			+(mand?" required=\"required\" ":"") 
	       );
	// These extra attributes go onto the hidden input.
	if (extra!=null && extra.length%2==0) {
		for (int i=0; i<extra.length; i+=2) {
			if(!extra[i+1].isEmpty())appendIfNotNull(out, " " +extra[i]+"=\""+extra[i+1]+"\"");
		}
	}
	appendIfNotNull(out ," ><span class='form-control PopupControl popuppickerplacehlder ' popupclass=\""+popupkey+"\"" +
			" multiple=\"1\""
	       );
	// The same extra list is applied a second time, to the span, so each attribute appears on both
	// elements.
	if (extra!=null && extra.length%2==0) {
		for (int i=0; i<extra.length; i+=2) {
			if(!extra[i+1].isEmpty())appendIfNotNull(out, " " +extra[i]+"=\""+extra[i+1]+"\"");
		}
	}
	appendIfNotNull(out ," >");
	// A comma-separated value becomes one selecteditem chip per entry. For example, "3,7" gives
	// two chips, and each one passes its entry unquoted to multiselectremover. Empty or null
	// values give no chips.
	if (value!=null && !value.isEmpty()) {
		for(String vl:value.split(",")) {
			appendIfNotNull(out,"<span class='selecteditem'>"
					+ "<span onclick='return multiselectremover(this,"+vl+")' class='remover' title='"+translate(p,"remove")+"' >\u00d7</span>"
					+ vl+"</span>");
		}
	}
	// The clear button walks prev().prev() from its wrapper to the hidden input, empties its
	// value, then steps .next() to the span and removes all chips.
	appendIfNotNull(out ,"</span><div class=\"input-group-btn\">"        
			+" <button title=\"remove selected data\"  class=\"btn btn-default \" onclick=\"$(this).parent().prev().prev().val('').next().empty();\" type=\"button\"><i class=\"fa fa-times\"></i></button></div></div>" 
			+"             </div>"
			+"</div>");
}


public void writeImageUpload(StringBuilder out,UserProfile p,String name,String src,
       String label,String onImageChange,String...  extra )
{
	// On change, pU.previewImageFile gets the file input and the img just before it, and then the
	// caller's onImageChange code runs. A null src gives an img with no source. Unlike the other
	// groups, no required marker is offered.
	appendIfNotNull(out,"<div class=\"form-group\">"
			  
			+(label.isEmpty()? ""
					
					:"<label class=\"col-sm-4  control-label\" >"+label+":</label>")
			+"<div class=\"col-sm-8 contol-holder\">"
			+"<div class=\" text-center bordered\">"
			+"<img "
			+(src!= null? "src='"+src+"'":"")
			+" class=\"img-squared ThumbImage\"/>"
			+"<input type=\"file\" onchange=\"pU.previewImageFile(this,$(this).prev()[0]); "
			+(onImageChange!= null? onImageChange:"")+";\""
			+(name!= null? " name=\""+name+"\" ":"") ); 
	if (extra!=null && extra.length%2==0) {
		for (int i=0; i<extra.length; i+=2) {
			if(!extra[i+1].isEmpty())appendIfNotNull(out, " " +extra[i]+"=\""+extra[i+1]+"\"");
		}
	}

	appendIfNotNull(out, " ></div></div></div>" );
}

public void writeFileInput(StringBuilder out,UserProfile p,String name,String Labels)
{
	// Goes through writeInputField, so the file input also gets the form-control class and
	// maxlength of 50.
	writeInputField(out, p, false, Labels, "name",  name,"type","file");
}
 
 
public void writeDefaultTextField(StringBuilder out,UserProfile p,String name,String Labels)
{
	// Same as writeTextField with an empty default, which leaves the value attribute out.
	writeTextField(out, p, name, "", Labels);
}

public void writeTextField(StringBuilder out,UserProfile p,String name,String defaultValue,String Labels)
{
	writeInputField(out, p, false, Labels,   "name",  name,"value",defaultValue );
}
public void writeTextFieldWithId(StringBuilder out,UserProfile p,String name,String defaultValue,String Labels,
		String id)
{
	writeInputField(out, p, false, Labels, "name",  name,"value",defaultValue,"id",id );
}
public void writeLimitedTextField(StringBuilder out,UserProfile p, String name, String defaultValue, String label, int maxLength)
{
	// Optional text input with the caller's maxLength instead of 50. A maxLength of zero or less
	// leaves the attribute out.
	writeInputFieldWithMaxLength(out, p, false, label,maxLength,   "name",  name,"value",defaultValue );
}
public void writeRequiredLimitedTextField(StringBuilder out,UserProfile p, String name, String defaultValue, String label, int maxLength)
{
	writeInputFieldWithMaxLength(out, p, true, label,maxLength,   "name",  name,"value",defaultValue );
}
public void writeReadonlyField(StringBuilder out,UserProfile p,
		String name,String defaultValue,String Labels)
{
	// The readonly pair is passed like any extra attribute, so it is written after name and value.
	writeInputField(out, p, false, Labels,  "name",  name,"value",defaultValue,
			"readonly","readonly"  );
} 
public void writeReadonlyFieldWithId(StringBuilder out,UserProfile p,
		String name,String defaultValue,String Labels,String id)
{
	 writeInputField(out, p, false, Labels,  "name",  name,"value",defaultValue,
			 "id",id,
			 "readonly","readonly"  );
}


public void writeInputField(StringBuilder out,UserProfile p,boolean required,
        String label,String... extra)
{
	// Fixes maxlength at 50 for every input built through this method, including the number,
	// email, file and readonly variants.
	writeInputFieldWithMaxLength(out, p,required, label,50, extra);
}

public void writeInputFieldWithMaxLength(StringBuilder out,UserProfile p, boolean required,
        String label,int maxLength,String... extra)
{
	   // The opening input tag gets its class, required and maxlength here. The caller's
	   // attributes are appended after it, so an extra maxlength pair would produce a second
	   // maxlength attribute.
	   appendIfNotNull(out, "<div class=\"form-group\">"
		+ (label.isEmpty()?"":"<label class=\"col-sm-4  control-label\" >"+(required?"<span class='red'>* </span>":"")+label+":</label>")
		+"<div class=\"col-sm-8 contol-holder \">"
		+"<input"+" class=\"form-control\""
		+(required? " required=\"required\" ":"")
		+(maxLength>0?" maxlength=\""+maxLength+"\" ":"") 
		
);
	   	// Pairs are taken two at a time. An odd-length list is ignored entirely, and pairs whose
	   	// value is empty are left out.
	   	if (extra!=null && extra.length%2==0) {
			for (int i=0; i<extra.length; i+=2) {
				if(extra[i+1].isEmpty())continue;
				appendIfNotNull(out, " " +extra[i]+"=\""+extra[i+1]+"\"");
			}
		}
		appendIfNotNull(out," >"
		+"</div>"+"</div>"
		);
}
 

public void writeHiddenInput(StringBuilder out,UserProfile p,
		String name,String defaultValue,String...  extra  )
{
	// Name and value are always written, even when empty. The extra pairs follow the same
	// even-count and empty-value rules as the other writers.
	appendIfNotNull(out,  "<input type=\"hidden\" name=\""+name+"\" value=\""+defaultValue+"\" ");
	if (extra!=null && extra.length%2==0) {
		for (int i=0; i<extra.length; i+=2) {
			if(!extra[i+1].isEmpty())appendIfNotNull(out, " " +extra[i]+"=\""+extra[i+1]+"\"");
		}
	}
	appendIfNotNull(out, " />");
}

public void writeCheckbox(StringBuilder out,UserProfile p,String name,
		String valueCheked,String valuenotcheked,boolean checked,String Labels,String onchangeScript,String...
		extra)
{
	// The visible checkbox has no name. Its onchange writes valueCheked or valuenotcheked into the
	// next sibling, a hidden input that carries the name, and then runs onchangeScript. Both
	// values are inserted inside single-quoted script strings.
	appendIfNotNull(out, "<div class=\"form-group\">"
			+ "<div class=\"col-xs-2 col-sm-4 contol-holder right\">"
			+"<input type=\"checkbox\" onchange=\"if(this.checked) $(this).next().val('"+valueCheked+"'); "
			+ "else $(this).next().val('"+valuenotcheked+"'); "+(onchangeScript!=null? onchangeScript :"")+";\""
			+(checked?" checked ":"")
		);
		if (extra!=null && extra.length%2==0) {
			for (int i=0; i<extra.length; i+=2) {
				if(!extra[i+1].isEmpty())
				 appendIfNotNull(out, " " +extra[i]+"=\""+extra[i+1]+"\"");
			}
		}
		// The hidden input starts with the value that matches the initial checked state, so an
		// unchanged box still posts one of the two values.
		appendIfNotNull(out," ><input type=\"hidden\" name=\""+name+"\" value=\""+(checked?valueCheked:valuenotcheked)+"\"/> \n"
			+"</div>"	   
			+ (Labels.isEmpty()?"":"<label class=\"col-xs-10 col-sm-8  control-label2\" >"+Labels+"</label>")
				+"</div>"
				);
		}
public void writeTextArea(StringBuilder out,UserProfile p,String name,String defaultValue,
		String label,String addedClass,boolean required,String...  extra )
{
	  // addedClass is appended to form-control inside the class attribute. A null name leaves the
	  // name attribute out. defaultValue becomes the text between the tags, not an attribute.
	  appendIfNotNull(out,	"<div class=\"form-group\">"
			  + (label.isEmpty()?
					  "":"<label class=\"col-sm-4  control-label\" >"+(required?"<span class='red'>* </span>":"")+label+":</label>")
			  +"<div class=\"col-sm-8 contol-holder \">"
			  +"<textarea class=\"form-control "+(addedClass!=null? addedClass:"")+"\""
					  +(name!= null?" name=\""+name+"\" ":"")
			  +(required?" required=\"required\" ":"")
			
			  );
			if (extra!=null && extra.length%2==0) {
				for (int i=0; i<extra.length; i+=2) {
					if(!extra[i+1].isEmpty())appendIfNotNull(out, " " +extra[i]+"=\""+extra[i+1]+"\"");
				}
			}
		 appendIfNotNull(out," >"+defaultValue+"</textarea>" 
		+"</div>"+"</div>"
		);
		
}
public void writeDateRangeDefault(StringBuilder out,UserProfile p)
{
	// All empty strings, so the picker uses the default label, startDate/stopDate, today for both
	// dates and an empty time factor. The button title therefore reads Today.
	writeDateRangeDropdown(out, p,"", "", "", "", "","", false, false);
}
public void writeDateRangeDropdown(StringBuilder out,UserProfile p,String label,String nameStartDate,String SD,String nameStopDate,String ST,
                                   String timefactorname,boolean required,boolean withtime)
{
	// Today's date is taken in the profile's time zone and used for any empty date argument.
	if (label.isEmpty())label=translate(p, "Duration of time");
	String today=todayInZone(p.timeZone);
	String title= translate(p, "No Dates");
	// Empty dates become today before "-1" is turned into empty. A caller therefore passes "-1" to
	// mean no date, and an empty string to mean today.
	if (SD.isEmpty()) {
		SD=today;
	}
	if (ST.isEmpty()) {
		  ST=today;
	}
	if (SD.equals("-1")) {
		SD="";
	}
	if (ST.equals("-1")) {
		  ST="";
	}
	if (nameStartDate.isEmpty()) {
	 nameStartDate="startDate";
	}
	if (nameStopDate.isEmpty()) {
		  nameStopDate="stopDate";
	}

	// If both dates end up empty, the title stays "No Dates". If both equal today, it is "Today".
	// Otherwise it shows From and To spans, so SD "-1" with ST empty gives an empty From and today
	// as To.
	if (!SD.isEmpty() || !ST.isEmpty()) {

		title=( SD.equals(today)&& ST.equals(today)?
			translate(p, "Today"):translate(p, "From")+":<span class='text-info margin'>"+SD+"</span> "+translate(p, "To")+":<span class='text-info margin'>"+ST+"</span>");
	
	}
	
	// Each menu entry passes its preset code, -1 for No Dates up to 9 for Last Year, to
	// pU.updateDateRangePicker. The hidden timefactor inputs are named after each date field plus
	// "_timefactor". withtime adds time inputs named after each field plus "_time".
	appendIfNotNull(out,
			 "<div class=\"form-group\">"
			+(label.isEmpty()?"":"<label class=\"col-sm-4  control-label\">"
					+(required ?"<span class='red'>* </span>":"")
					+label+":</label>")
			+ "<div class=\"col-sm-8 contol-holder \">"
			+ "<div class=\"input-group\">"
			 
			+ "<button  class=\"btn btn-default dropdown-toggle utoggle\"  type=\"button\">"
			+ "<span>"+title+"</span>"
	         + "<i class=\"fa fa-caret-down\"></i>"
	         +"</button>"
	       +"<ul role=\"menu\" class=\"dropdown-menu\" >"
	       +"<li><a  onclick=\"pU.updateDateRangePicker(this,"+( -1)+")\" >"+translate(p, "No Dates")+"</a></li>" 
	    +"<li><a  onclick=\"pU.updateDateRangePicker(this,"+(0)+")\" >"+translate(p, "Today") +"</a></li>"
	    +"<li><a  onclick=\"pU.updateDateRangePicker(this,"+(1)+")\" >"+translate(p, "Yesterday")+"</a></li>"
	    +"<li><a  onclick=\"pU.updateDateRangePicker(this,"+(2)+")\">"+translate(p, "This Week")+"</a></li>"
	    +"<li><a  onclick=\"pU.updateDateRangePicker(this,"+(3)+")\">"+translate(p, "Last Week")+"</a></li>"
	    +"<li><a  onclick=\"pU.updateDateRangePicker(this,"+(4)+")\">"+translate(p, "This Month")+"</a></li>"
	    +"<li><a  onclick=\"pU.updateDateRangePicker(this,"+(5)+")\">"+translate(p, "Last Month")+"</a></li>"
	    +"<li><a  onclick=\"pU.updateDateRangePicker(this,"+(6)+")\" >"+translate(p, "This Quarter")+"</a></li>"
	    +"<li><a  onclick=\"pU.updateDateRangePicker(this,"+(7)+")\">"+translate(p, "Last Quarter")+"</a></li>"
	    +"<li><a  onclick=\"pU.updateDateRangePicker(this,"+(8)+")\"> "+translate(p, "This Year")+"</a></li>"
	    +"<li><a  onclick=\"pU.updateDateRangePicker(this,"+(9)+")\"> "+translate(p, "Last Year")+"</a></li>"

	+"<li style=\"display:none\">"
	+"<input type=\"hidden\" timefactordatepicker=\"1\" name=\""+(nameStartDate)+"_timefactor"+"\" value=\""+timefactorname+"\"  />"
	+"<input type=\"hidden\"  name=\""+(nameStopDate)+"_timefactor"+"\" value=\""+timefactorname+"\"  />"
	+"</li>"
	   +"<li style=\"width:300px; border-top: 1px solid #ccc;\">"
	   +"<div class='col-sm-6 no-margin no-padding' >"
	   
	+translate(p, "From")+":"
	+"<input type=\"date\" datepicker=\"1\" class=\"form-control custom-date-control\" startDate=\"1\" name=\""+nameStartDate+"\"  "+
 	"value=\""+SD+"\"" +
			     " onblur=\"pU.updateDateRangePickerDate(this,1)\" " +
			     "onchange=\"pU.updateDateRangePickerDate(this,1)\" " +
			     "placeholder=\"YYYY-MM-DD\" " +
			    "pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\" " 
			    +(required?"required=\"required\"":"")
	   
	    +" />"+(withtime?"<input type=\"time\" timepicker=\"1\" class=\"form-control\" name=\""+nameStartDate+"_time\"   "
	            + " placeholder=\"hh:mm:ss\" step=1 pattern=\"([0-9]{2}:[0-9]{2})|([0-9]{2}:[0-9]{2}:[0-9]{2})\"   />":"")+"</div>"
		+"<div class='col-sm-6 no-margin no-padding'>"
		+ translate(p, "To")+":"
		+"<input type=\"date\" datepicker=\"1\" class=\"form-control custom-date-control\" stopDate=\"1\" name=\""+nameStopDate+"\" value=\""+ST+"\" " +
		"onblur=\"pU.updateDateRangePickerDate(this,0)\" " +
			     "onchange=\"pU.updateDateRangePickerDate(this,0)\"" +
		" placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\"  "
		+(required?"required=\"required\"":"")
		
		+" />"
		+""+(withtime?"<input type=\"time\" timepicker=\"1\" class=\"form-control\" name=\""+nameStopDate+"_time\"   "
                + " placeholder=\"hh:mm:ss\" step=1 pattern=\"([0-9]{2}:[0-9]{2})|([0-9]{2}:[0-9]{2}:[0-9]{2})\"   />":"")+"</div>"
		
	    +"</li>"
	        +"</ul>"
	      
	    +"       <div class='popuppicker-blocker'></div>"
	    + "</div>"
	 
			+"</div>"
			+"</div>"
			);
}

public void writeDateRangeInputs(StringBuilder out,UserProfile p,
        String label,String SD,String ST,boolean mand)
{
	// Uses the same defaults as writeDateRangeDropdown: empty means today and "-1" means none. The
	// names are fixed to startDate and stopDate, and there is no preset menu or time factor.
	if (label.isEmpty())label=translate(p, "Duration of time");
	String today=todayInZone(p.timeZone);
	if (SD.isEmpty()) SD=today;
	if (ST.isEmpty())   ST=today;
	if (SD.equals("-1")) SD="";
	if (ST.equals("-1"))   ST="";
	String nameStartDate="startDate";String nameStopDate="stopDate";
	
	appendIfNotNull(out,
			 "<div class=\"form-group\">"
			+(label.isEmpty()?"":"<label class=\"col-sm-4  control-label\">"
					+(mand ?"<span class='red'>* </span>":"")
					+label+":</label>")
			+ "<div class=\"col-sm-8 contol-holder \">"
			+ "<div class=\"input-group\">"
			   +"<div class='col-sm-6 no-margin no-padding' >"
			+translate(p, "From")+":"
			+"<input type=\"date\" datepicker=\"1\" class=\"form-control custom-date-control\" startDate=\"1\" name=\""+nameStartDate+"\"  "+
			"value=\""+SD+"\"" +
			     "  placeholder=\"YYYY-MM-DD\" " +
			    "pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\" " 
			    +(mand?"required=\"required\"":"")
			+" />"
			+"</div>"
			+"<div class='col-sm-6 no-margin no-padding'>"
			+ translate(p, "To")+":"
			+"<input type=\"date\" datepicker=\"1\" class=\"form-control custom-date-control\" stopDate=\"1\" name=\""+nameStopDate+"\" value=\""+ST+"\" " +
			" placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\"  "
			+(mand?"required=\"required\"":"")
			
			+" />"
			+"</div>"
			+"</div>"
			+"</div>"
			+"</div>"
			);
}
public void writeDateTimeRangeDefault(StringBuilder out,UserProfile p){
	writeDateTimeRange(out, p, "", "", "", "", "",true );
}
public void writeDateTimeRangeValues(StringBuilder out,UserProfile p,String SD,String ST) {
	writeDateTimeRange(out, p, "", "", SD, "", ST,true);
}
public void writeDateTimeRange(StringBuilder out,UserProfile p,String label,String nameStartDate,String SD,String nameStopDate,String ST,
		boolean required)
{
	if (label.isEmpty())label=translate(p, "Duration of time");
	// Today comes from formatDateMinutes in the profile's time zone. It fills empty dates and is
	// shown as the example in the title hint.
	String today= formatDateMinutes(p.timeZone);
	if (SD.isEmpty()) SD=today;
	if (ST.isEmpty())   ST=today;
	if (SD.equals("-1")) SD="";
	if (ST.equals("-1"))   ST="";
	String SD_="", ST_=""; 
	// SD_ keeps the caller's text for the valueb attribute. The value given to the datetime-local
	// input has its space replaced by T and gets ":00" appended when shorter than 19 characters,
	// so "YYYY-MM-DD hh:mm" (16 characters) becomes "YYYY-MM-DDThh:mm:00". An emptied "-1" date
	// skips this step.
	SD_=SD; if (!SD.isEmpty() ) { SD=SD.replace(" ", "T");
	if (SD.length()<19)SD+=":00"; }
	ST_=ST; if (!ST.isEmpty()) {  ST=ST.replace(" ", "T");
	if (ST.length()<19)ST+=":00"; }
	if (nameStartDate.isEmpty()) nameStartDate="startDate";
	if (nameStopDate.isEmpty())   nameStopDate="stopDate";
	
	// Each input carries both forms: value in the T form and valueb with the original text. The
	// pattern accepts either a T or a space separator, with optional seconds.
	appendIfNotNull(out,
			 "<div class=\"form-group\">"
			+(label.isEmpty()?"":"<label class=\"col-sm-4  control-label\">"
					+(required ?"<span class='red'>* </span>":"")
					+label+":</label>")
			+ "<div class=\"col-sm-8 contol-holder \">"
			+ "<div class=\"input-group\">"
	 
		   +"<div class='col-sm-6 no-margin no-padding' >"
		+translate(p, "From")
		+":<input type=\"datetime-local\" datetimepicker=\"1\" class=\"form-control\" name=\""+nameStartDate+"\"  "
		+"value=\""+SD+"\"" +" valueb=\""+SD_+"\"" +
			     "  placeholder=\"YYYY-MM-DD hh:mm:ss\" " +
			    "pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}(T| )[0-9]{2}:[0-9]{2}(|:[0-9]{2})\" "
			    +" title=\""+translate(p, "Enter a valid date and time e.g. ")+today+"\" " 
			    +(required?"required=\"required\"":"")
	   
	    +" />"
	    +"</div>"
		+"<div class='col-sm-6 no-margin no-padding'>"
		+ translate(p, "To")
		+":<input type=\"datetime-local\" datetimepicker=\"1\" class=\"form-control\" name=\""+nameStopDate+"\" value=\""+ST+"\"" +" valueb=\""+ST_+"\""+
		 "  placeholder=\"YYYY-MM-DD hh:mm:ss\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}(T| )[0-9]{2}:[0-9]{2}(|:[0-9]{2})\" "
		+" title=\""+translate(p, "Enter a valid date and time e.g. ")+today+"\" " 
		+(required?"required=\"required\"":"")
		
		+" />"
		+"</div>"
		
	        +"</div>"
	      
	        +"</div>"
	 
			+"</div>"
			);
}


public void writePopupSearchBoxSimple(StringBuilder sb,UserProfile p,String popupkey, String name,String target )
{
	// Passes a null title, shown as an empty heading, and an empty extra array, so no attributes
	// are added.
	writePopupSearchBox(sb, p, popupkey, name, target, null, new String[] {});
}

public void writePopupSearchBox(StringBuilder sb,UserProfile p,String popupkey, String name,String target,String title,String...  extra)
{
	// The form posts to target, and its results go to the "contents" div named after name, which
	// sits before the search box. The collapse button hides that div's children. The close button
	// calls Hide on pU's entry for popupkey. The form tag is left open and must be finished by
	// writeSearchFormFooter.
	appendIfNotNull(sb,
			
			"<div    class=\"popups "+name+" hideonprint\">"
			+ "          <div id=\""+name+"contents\" class=\"popdatatarget \" ></div>"
			+ "          <div class=\"box box-widget searchdivs\" >"
			+ "<div class=\"box-header with-border\">"
			+ "<h3 class=\"box-title\">"+(title!=null?title:"")+"</h3>"
			+ "<div class=\"box-tools pull-right\">"
			+ "<button data-widget=\"collapse\" onclick=\"$(this).parents('.searchdivs').eq(0).prev().children().hide()\" class=\"btn btn-box-tool mr5 searchcolapser\" type=\"button\">"
			+translate(p, "Popup Search Box")
			+ "<i class=\"fa fa-minus\"></i>"
			+ "</button>"
			+ "<button  class=\"btn btn-box-tool ml5 searchcloser\" onclick=\"pU['"+popupkey+"'].Hide();\" type=\"button\">"
			+translate(p, "Close Box")
			+ "<i class=\"fa fa fa-times\"></i>"
			+ "</div>"
			+ "</div>"
			+ "<div class=\"box-body\" >"
			+ "       "
			+ "<form  class=\"datasearchform popupickerform form-horizontal\" method=\"post\"  rpMode=\"1\"  action=\""+target+"\" target=\"#"+name+"contents\""
			
			);

	// Caller attributes go onto the still-open form tag before it is closed with ">". Field
	// writers called next therefore end up inside the form.
	if (extra!=null && extra.length%2==0) {
		for (int i=0; i<extra.length; i+=2) {
			if(!extra[i+1].isEmpty()) appendIfNotNull(sb," "+extra[i]+ "=\""+extra[i+1]+"\"");
		}
	}
	
	 appendIfNotNull(sb," > " );
}
public void writeSearchFormFooter(StringBuilder sb,UserProfile p) {
	// Adds the submit button and closes the form and the box divs opened by writePopupSearchBox.
	appendIfNotNull(sb,
			
			  "                   <div class=\"box-footer\">"
			  +"   <button class=\"btn btn-primary pull-right\" type=\"submit\">"
			  +translate(p, "Fetch Data")+"</button>"
			  +"                   </div>   \n"
			  +"   "
			  +"</form>"
			  +"   "
			  +"            \n"
			  +"</div>"
			  +"            \n"
			  +"          </div>"
			  +"</div>"
			
			
			);
}
public void writeSearchBox(StringBuilder sb,UserProfile p,String name,String...  extra)
{
	// Uses result mode 1 for the form's rpMode attribute.
	writeSearchBoxWithMode(sb, p, name, 1,extra);
}
 
public void writeSearchBoxWithMode(StringBuilder sb,UserProfile p,String name,int resultMode,String...  extra)
{
	// The form sends its results to "#" + name + "datatarget". That element is written by
	// writeDataSearchFooter, so both calls need the same name. There is no action attribute unless
	// extra supplies one.
	appendIfNotNull(sb,
			
			"          <div class=\"box box-widget searchdivs hideonprint\" id=\""+name+"searchid\" >"
			+ "<div class=\"box-header with-border\">"
			+ "<h3 class=\"box-title\"> </h3>"
			+ "<div class=\"box-tools pull-right\">"
			+ "<button data-widget=\"collapse\" class=\"btn btn-box-tool searchcolapser\" type=\"button\">"
			+translate(p, "Search Box")
			+ "<i class=\"fa fa-minus\"></i>"
			+ "</button>"
			+ "</div>"
			+ "</div>"
			+ "<div class=\"box-body\" >"
			+ "       "
			+ "<form  class=\"datasearchform form-horizontal\" method=\"post\" rpMode=\""+resultMode+"\"  target=\"#"+name+"datatarget\" " +
					" "
			
	);

	if (extra!=null && extra.length%2==0) {
		for (int i=0; i<extra.length; i+=2) {
			if(!extra[i+1].isEmpty()) appendIfNotNull(sb," "+extra[i]+ "=\""+extra[i+1]+"\"");
		}
	}
	
	 appendIfNotNull(sb," >" );
}


public void writeDataSearch(StringBuilder sb,UserProfile p,String name) {
	writeDataSearchFooter(sb, p, name,translate(p, "Fetch Data"));
}

public void writeDataSearchFooter(StringBuilder sb,UserProfile p,String name,String title) {
	// Closes the search form and its box, then writes the chart and data targets. The data
	// target's id matches the form target set by writeSearchBoxWithMode for the same name.
	appendIfNotNull(sb,
			
			  "                   <div class=\"box-footer\">"
			  +"   <button class=\"btn btn-primary pull-right\" type=\"submit\">"
			  +title+"</button>"
			  +"                   </div>   \n"
			  +"   "
			  +"</form>"
			  +"   "
			  +"            \n"
			  +"</div>"
			  +"            \n"
			  +"          </div>"
			  
			
			
			+"<div  class=\"scrolldiv table-responsive\">"
			+"<div id=\""+name+"charttarget\" class=\"datatarget\" > </div>"
			
			+"</div> \n"
			+"<div id=\""+name+"datatarget\" class=\"datatarget\" > </div> \n"
			
			);
}

public void writeRegisterFormStart(StringBuilder sb,UserProfile p,
                                    String name,String... extra) {
	// The response div is written before the form, and the form's target points at it by name. The
	// form's id, name + "regeditform", is what writeFormButtons uses in each button's form
	// attribute. The outer div and the form stay open until writeFormButtons closes them.
	appendIfNotNull(sb,
			 "<div id=\""+name+"responsetarget\" class=\"responsetarget\" > </div> \n"
	 +"<div>"
 	+"<form id=\""+name+"regeditform\"  class=\"dataentryform form-horizontal hideonprint\" method=\"post\"   target=\"#"+name+"responsetarget\""
 	);
	if (extra!=null && extra.length%2==0) {
		for (int i=0; i<extra.length; i+=2) {
			if(!extra[i+1].isEmpty()) appendIfNotNull(sb," "+extra[i]+ "=\""+extra[i+1]+"\"");
		}
	}
	appendIfNotNull(sb, " > ");
	// Every register form gets the LastUpdate and CSRF inputs that validateFormSubmission checks.
	writeHiddenFormFields(sb, name, p);
}
protected void writeHiddenFormFields(StringBuilder sb,String name,UserProfile p ) {
	
	// LastUpdate holds the value of currentSeconds() at render time. Together with the user and
	// the page, it makes up the key that the formlog check and the logging use.
	appendIfNotNull(sb, "<input  class=\"activitylastupdate\" name=\"LastUpdate\" type=\"hidden\" value=\""+(currentSeconds())+"\" />");
	// The input is named with the profile's csrfKey and holds its csrfToken.
	// validateFormSubmission reads the parameter under that same key.
	appendIfNotNull(sb, "<input csrfcontrol=\"1\" name=\""+p.csrfKey+"\" type=\"hidden\" value=\""+p.csrfToken+"\" />");
}
public void writeDefaultFormButtons(StringBuilder sb,UserProfile p,String name) {
	// Both actions are null, so the defaults apply: a reset button and a submit button.
	writeFormButtons(sb, p, name, 
			translate(p, "Cancel/Reset"),  null,  
			translate(p, "Submit"), null);
}
public void writeFormButtons(StringBuilder sb,UserProfile p,String name,String cancelTitle,String cancelAction,
		String saveTitle,String saveAction) {
	appendIfNotNull(sb,	"                   <div class=\"box-footer mainformcontrols\">   ");
	
	// With a cancel action, the button is type="button" and runs the script. Without one, it is a
	// plain reset of the form named by name.
	if (cancelAction!=null) {
		appendIfNotNull(sb, "<button onclick=\""+cancelAction+"\" class=\"btn btn-default\" type=\"button\" form=\""+name+"regeditform\">"
				+cancelTitle+"</button>");
	}
	else {

		appendIfNotNull(sb, "<button class=\"btn btn-default\" type=\"reset\" form=\""+name+"regeditform\">"+cancelTitle+"</button>");
	}
	// A save action makes a type="button" that does not submit by itself. Without one, a real
	// submit button with an arrow icon is written.
	if (saveAction!=null) {
		appendIfNotNull(sb, "<button onclick=\""+saveAction+"\" class=\"btn btn-primary pull-right\" type=\"button\" form=\""+name+"regeditform\">"
				+saveTitle+"</button>");
	}
	else {

		appendIfNotNull(sb, "<button  class=\"btn btn-primary pull-right\" type=\"submit\" form=\""+name+"regeditform\">"
				+saveTitle
		+"<i class=\"fa fa-arrow-circle-right\"></i></button>");
	}
		// Closes the form and the outer div opened by writeRegisterFormStart.
		appendIfNotNull( sb  ,
				 "                   </div>   \n"
				+"</form></div>");
}
protected void checkFormSubmission(HttpServletRequest r,DbConnection conn,UserProfile p) {
	// Shorthand that always checks the CSRF token before the duplicate check.
	validateFormSubmission(r, conn, p, true);
}
@SneakyThrows
protected void validateFormSubmission(HttpServletRequest r,DbConnection conn,UserProfile p,boolean checkCsrf) {

		if (checkCsrf)
		{
		    
		    String csrf="";
		    	csrf=getRequestText(r, p.csrfKey);
		    	    // If the parameter named by csrfKey is blank, a csrftoken/csrftokenkey pair is
		    	    // tried instead. Its token counts only when the posted key matches csrfKey,
		    	    // ignoring case; otherwise csrf is emptied.
		    	    if (isBlank(csrf) &&   isNotBlank( getRequestText(r, "csrftoken"))){
		    		    
		    		    String key=getRequestText(r, "csrftokenkey");
		    	    	csrf=getRequestText(r, "csrftoken");
		    	    	if (!key.equalsIgnoreCase(p.csrfKey)) {
		    	    		csrf="";
		    	    	}
		    	    }
		    // The token comparison ignores case. A missing or different token stops the request
		    // before the duplicate check runs.
		    if ( csrf==null || !csrf.equalsIgnoreCase(p.csrfToken))
		    throw new Exception("Please resubmit the form or Reload the page then refill and resubmit the form ");
		}
		
		String lastUpdate=getRequestEscaped(r, "LastUpdate");
		// Without a LastUpdate value, no duplicate check is made and the method returns quietly.
		if(isBlank(lastUpdate)) return;
		 
		 
		// The page is identified by the hash of the request URL. Under the servlet API this URL
		// leaves out the query string, so posts to one page with different parameters share a
		// scriptId.
		int scriptId=r.getRequestURL().toString().hashCode();
		int userId = p.getUserId();
		{
		// a form already logged for this user and page is rejected as a duplicate
		String code=lastUpdate.replace("\\", "\\\\").replace("'", "''");
		// Backslashes are doubled and single quotes doubled before the code is placed inside the
		// quoted SQL literal. For example, a\'b becomes a\\''b.
		QueryResult rs= conn.executeQuery("select * from `formlog`"
 				+" where `UserID`="+userId+" and `Scriptid`="+scriptId+"  and `Code`='"+code+"'" );
 		// A matching row means logFormSubmission already stored this user, page and LastUpdate
 		// value. The user gets a pending message, and UploadFailedException stops the processing.
 		if ( rs.next())
		{
			p.appendPendingMessage("<br/>"
			
					+ translate(p,"The form/data you just submitted is discarded because it has already been  submitted and processed not long ago") );
			rs.close();
			throw new UploadFailedException("");
		}
		rs.close();
		}
	
}
protected void logFormSubmission(HttpServletRequest r,DbConnection conn,
		UserProfile pr) {
	// Call this after a post has been handled, so that a resubmission carrying the same LastUpdate
	// is found by validateFormSubmission. A blank LastUpdate logs nothing.
	String lastUpdate=getRequestText(r, "LastUpdate");
	if(isBlank(lastUpdate)) return;
	 
	 
	int scriptId=r.getRequestURL().toString().hashCode();
	int userId = pr.getUserId();
	// Uses the same key parts and the same escaping as the lookup in validateFormSubmission, so a
	// logged row matches a later query.
	String code=lastUpdate.replace("\\", "\\\\").replace("'", "''");
 	 try {
			// INSERT IGNORE lets the database skip a row that conflicts with an existing key. Any
			// exception from the insert is caught and dropped, so logging does not fail the
			// caller.
			conn.executeUpdate("insert ignore into `formlog`"
					+ " set `UserID`="+userId+", `Scriptid`="+scriptId+" ,`Code`='"+code+"'");
		}
		catch (Exception e) {
			
		}

}

public String translate(UserProfile p,String sentence)
{
	// Returns the profile's translation when one exists. Otherwise it returns the sentence
	// unchanged, so untranslated text still shows.
	String e=p.lookupTranslation(sentence);
	if (e==null) return sentence;
	return e;
}
public void writeHeaderAndSidebar(StringBuilder builder, UserProfile profile)
{
	// The header must come before the sidebar to match the order the page layout expects after
	// writeBodyStart.
	writeHeader(builder, profile);
	writeSidebar(builder, profile);
}
}
