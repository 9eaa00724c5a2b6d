/*
 * Builds each student-portal HTML page into one StringBuilder through a fixed chain of overridable
 * write methods, then sends it in a single write. handleRequest gets or creates the StudentSession
 * kept in the HTTP session under "suser", loads its config and a DbConnection, reads site settings
 * from the config table once per session, and passes control to renderPage. renderPage first runs
 * the activation and login-session checks, then calls the head, body, content, script, overlay,
 * footer and closing writers in document order. Notice and message text held on the profile is
 * printed once by appendReply and then cleared. cleanup runs after every request and closes the
 * writer and the connection unless the request marks its output as not closeable.
 */
package studentportal;

import basetools.BaseServlet;
import basetools.ImportException;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import unnamed.AppConfig;
import unnamed.AuthException;
import unnamed.DbConnection;
import unnamed.QueryResult;
import unnamed.SessionException;

public class PageStructure extends BaseServlet{

/**
 * Returns false when the profile's level is below requiredLevel. With showError set, it first
 * stores a notice and prints it at once through appendReply, which clears that notice and also any
 * pending success message.
 */
protected boolean checkModuleAccess(StringBuilder page,StudentSession profile,DbConnection conn,int requiredLevel,boolean showError)
{
if( profile.canAccessLevel( requiredLevel ) == false){//user does not have threshold
	if( showError ){
		profile.setPendingNotice("You dont have the privilege to use the specified MODULE.");
		this.appendReply(page, conn, profile, null, null);
	}
	return false;
}
return true;
}


public void writeHeadOpen(HttpServletRequest request,StringBuilder page,DbConnection conn,StudentSession profile){
// Opens the document and the head. writeHeadClose supplies the matching closing tag, so an
// override of either method must keep the tags balanced.
this.appendIfNotNull(page,"<!DOCTYPE html><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />" +
		"<link rel=\"SHORTCUT ICON\" href=\"res/img/icon.png\" type=\"image/png\"  />");
}


public void writeTitle(HttpServletRequest request,StringBuilder page,DbConnection conn,StudentSession profile){
// getPageTitle is the hook for the title. By default it returns the profile's title, which is the
// site name or a fixed fallback.
this.appendIfNotNull(page,"<title>"+this.getPageTitle(conn, profile)+"</title>");
}


/**
 * Empty hook that lets a subclass add tags between the title and the shared stylesheets.
 */
public void writeHeadExtras(HttpServletRequest request,StringBuilder page,DbConnection conn,StudentSession profile){
}


public void writeStylesheets(HttpServletRequest request,StringBuilder page,DbConnection conn,StudentSession profile){
this.appendIfNotNull(page,"    <link rel=\"stylesheet\" href=\"res/css/bootstrap3.3.7.min.css\" /><link href=\"res/css/sportal.css\" rel=\"stylesheet\" type=\"text/css\" /><script src=\"res/js/jquery-3.2.1.min.js\" ></script><script async  src=\"res/js/bootstrap3.3.7.min.js\"></script>");
// getAttribute returns an empty string for a missing key, so the inline style block is written
// only when a customcss column was loaded. Because it comes after the shared stylesheets, its
// rules win at equal specificity.
if(profile.getAttribute("customcss").isEmpty() == false){
	this.appendIfNotNull(page,"<style type=\"text/css\">"+profile.getAttribute("customcss")+"</style>");
}
}


/**
 * Sets the order inside the head: title, then subclass extras, then stylesheets and scripts.
 */
public void writeHeadContent(HttpServletRequest request,StringBuilder page,DbConnection conn,StudentSession profile){
writeTitle(request, page, conn, profile);
writeHeadExtras(request, page, conn, profile);
writeStylesheets(request, page, conn, profile);
}


public void writeHeadClose(HttpServletRequest request,StringBuilder page,DbConnection conn,StudentSession profile){
this.appendIfNotNull(page,"</head>");
}


public void writeBodyOpen(HttpServletRequest request,StringBuilder page,DbConnection conn,StudentSession profile){
// writeDocumentClose closes the container-fluid div opened here, together with body and html.
this.appendIfNotNull(page,"<body ><div class=\"container-fluid\">");
}


public void writeContentArea(HttpServletRequest request,StringBuilder page,DbConnection conn,StudentSession profile){
this.writeBanner(request, page, conn, profile);
// The msg_error div prints any notice or message still pending on the profile before the page
// body. That covers text left over from an earlier request of the same session.
this.appendIfNotNull(page,"<div class=\"content-container\" ><div class=\"msg_error\">");
appendReply(page, conn, profile, null, null);
this.appendIfNotNull(page,"</div>");
writeMainContent(request, page, conn, profile);
// Closes content-container, so the extra panel that follows sits outside it but still inside the
// fluid container.
this.appendIfNotNull(page,"</div>");
writeExtraPanel(request, page, conn, profile);
}


public void writeMainContent(HttpServletRequest request,StringBuilder page,DbConnection conn,StudentSession profile){
// An exception thrown by a subclass's writeContent is caught so the rest of the page still
// renders. Its message becomes the pending notice and is printed in an error div and cleared, and
// writeContentEnd still runs.
try{
writeContent(request, page, conn, profile);
}
catch(Exception ee){
	profile.setPendingNotice(ee.getMessage());
	this.appendIfNotNull(page,"<div class=\"msg_error\">");
	this.appendReply(page, conn, profile, null, null);
	this.appendIfNotNull(page,"</div>");
	this.printException(ee, profile);
}
writeContentEnd(request, page, conn, profile);
}


//page body, filled in by subclasses
public void writeContent(HttpServletRequest request,StringBuilder page,DbConnection conn,StudentSession profile){
}


public String getPageTitle(DbConnection conn,StudentSession profile){
return profile.getTitle();
}


public void writeBanner(HttpServletRequest request,StringBuilder page,DbConnection conn,StudentSession profile){
// The banner image is ClientRes/ plus the Banner1 attribute when that attribute is set, otherwise
// the bundled res/img/banner.png.
this.appendIfNotNull(page,"<div class='bannerhead'><img  src='"
		+((profile.getAttribute("Banner1").isEmpty() == false)?"ClientRes/"+profile.getAttribute("Banner1")+"":"res/img/banner.png")
		+"'>"+"</div>");
// The welcome bar, logout link and menu appear only when checkSession marked the profile
// authenticated during this request's renderSecured step. The results and practise links appear
// only when their int attributes equal 1, and a missing attribute reads as 0.
if(profile.authenticated){
	this.appendIfNotNull(page,"<div  class='mainnav-header hideonprint'>    <div class='studnam lfloat' >        Welcome  "
			+profile.getField("StudentName")+" ( "+profile.getField("AdmissionNumber")+")"
			+"    </div>"
			+"    <div class='studnam rfloat' style='padding: 2px 0;' >"
			+"<div class='hideonprint' "
			+"    style='"
			+"     padding: 3px 5px 3px 10px;height: 20px;"
			+"       font-family: arial;"
			+"       font-weight: bold;"
			+"       color: #FFFFFF;"
			+"     '>"
			+"   <a href='logout.jsp' style='color: #FFFFFF; margin-left: 20px;' >Logout</a>"
			+"</div>"
			+"   </div>"
			+"    <div class='clear'></div>"
			+"</div>"
			+"<div id='menudiv' class='hideonprint'>"
			+"<ul id='menudivul'>"
			+"\t<li><a href='etest_take.jsp'>Take E-Assessment</a></li>"
			+((profile.getIntAttribute("allowetestresultview") == 1)?"\t<li><a href='etest_result.jsp'>View Results</a></li>":"")
			+((profile.getIntAttribute("allowetestpractise") == 1)?"\t<li><a href='etest_practise.jsp'>Practise E-Assessment</a></li>":"")
			+"</ul>"
			+"</div>");
}
// Written for every visitor, logged in or not.
this.appendIfNotNull(page,"<div id='navigation-shadow'></div>");
}


/**
 * Hook that runs after writeContent, even when writeContent threw.
 */
public void writeContentEnd(HttpServletRequest request,StringBuilder page,DbConnection conn,StudentSession profile){
}


public void writeExtraPanel(HttpServletRequest request,StringBuilder page,DbConnection conn,StudentSession profile){
}


/**
 * Empty hooks for scripts and overlays. They are written after the content area and before the
 * footer.
 */
public void writeScripts(HttpServletRequest request,StringBuilder page,DbConnection conn,StudentSession profile){
}


public void writeOverlay(HttpServletRequest request,StringBuilder page,DbConnection conn,StudentSession profile){
}


public void writeFooter(HttpServletRequest request,StringBuilder page,DbConnection conn,StudentSession profile){
this.appendIfNotNull(page,"<div style='clear:both;'><div id='footer-wrapper' class='hideonprint'><div id='footer'></div></div></div>");
}


public void writeDocumentClose(HttpServletRequest request,StringBuilder page,DbConnection conn,StudentSession profile){
// Closes the container div opened in writeBodyOpen, then body and html.
this.appendIfNotNull(page,"</div></body></html>");
}


/**
 * Prepares the profile, config and database connection for one request, then renders. Each
 * exception type is caught here, so nothing propagates to the servlet container, and the finally
 * block always calls cleanup.
 */
@Override
protected void handleRequest(HttpServletRequest request,HttpServletResponse response){
DbConnection conn = null;
StudentSession profile = null;
try{
HttpSession session = request.getSession(true);
String sess = session.getId();
request.setAttribute("SessionID", sess);
// scriptname is the absolute hash of the URI joined with the query string, wrapped in underscores.
// A missing query string adds the text null to that input. Example: a hash of -123 gives "_123_".
request.setAttribute("scriptname", "_"+Math.abs((request.getRequestURI() + request.getQueryString()).hashCode())+"_");

// The profile lives in the HTTP session, so readOnly, debugMode and pending messages carry over
// between requests from the same visitor.
profile = (StudentSession)session.getAttribute("suser");
if(profile == null){
	profile = new StudentSession();
	session.setAttribute("suser", profile);
}
// The config file is read once per profile and then reused.
if(profile.config == null){
	profile.config = new AppConfig(new java.io.File(this.resolvePath(this.getServletContext(), "WEB-INF/conf/online.config")));
}

// conn is always null here, so every request opens a new connection tagged with the session id.
// User and password are set only when a DBPass entry is present.
if(conn == null){
	conn = new DbConnection(profile.config.getProperty("DBHost"), profile.config.getProperty("mysqlport"), profile.config.getProperty("DBName"), sess);
	
	 if(profile.config.containsKey("DBPass") && profile.config.getProperty("DBPass") != ""){
		 conn.setPassword(profile.config.getProperty("DBPass"));
		 conn.setUser(profile.config.getProperty("DBUser"));
	 }
}


// A debugmode request parameter switches the profile's debug flag and writes the new value into
// the profile's config.
if(isNotNullString(this.getRequestParam(request, "debugmode"))){
	profile.debugMode = this.toBoolean(this.getRequestParam(request, "debugmode"));
	profile.config.setProperty("debugmode",profile.debugMode+"");
}

// In debug mode a random number is appended, so versionQuery differs on each request.
versionQuery = "?__v="+appVersion;
if(profile.debugMode == true){
	versionQuery += "_"+this.randomInt();
}

// readOnly acts as a loaded-once flag. The config row is read, its columns are merged into the
// profile attributes, and the site name, term and session id are copied only on the first request
// of a session.
if(profile.readOnly == false){
    QueryResult cnf = conn.executeQuery("select *,DATEDIFF(NOW(),`InstallDateTime`) as `NewLy` from `config` limit 1");
	cnf.next();
	profile.refresh(cnf);
	profile.appName = cnf.getString("SiteName");
	profile.currentTerm = cnf.getInt("CurrentTerm");
	profile.currentSessionId = cnf.getInt("CurrentSessionID");
	profile.readOnly = true;
	// NewLy is the number of days since InstallDateTime. On day 0 or 1 the key is not checked;
	// after that, a failed check sets activated to false.
	if(cnf.getInt("NewLy") != 0 && cnf.getInt("NewLy") != 1){
		boolean valid = this.checkActivationKey(cnf.getString("EMail"), cnf.getString("SiteName"), cnf.getString("Key"));
		if(valid == false) profile.activated = false;
	}
}


renderPage(request,response,conn,profile);
}
catch(NullPointerException e){
	e.printStackTrace(System.out);
	this.debugPrint(profile, "Null Pointer Exception");
}
catch(SQLException ee){
	ee.printStackTrace(System.out);
	// SQL errors are reported with the connection's last query text.
	this.debugPrint(profile, "SQL EXCEPTION:\n"+ee.getMessage()+"\n"+ " SQL:"+conn.getLastQuery());
}
catch(AuthException eee){
	
}
catch(ServletException eee){
	eee.printStackTrace(System.out);
	logException(eee,profile);
}
catch(IOException eee){
	eee.printStackTrace(System.out);
	logException(eee,profile);
}
catch(SessionException eee){
	logException(eee,profile);
}
catch(ArrayIndexOutOfBoundsException ee){
	ee.printStackTrace(System.out);
	this.printException(ee, profile);	
}
catch(Exception eee){
	eee.printStackTrace(System.out);
	logException(eee,profile);
}
finally{
	cleanup(request,response,conn);
}
}

/**
 * Runs after every request. When the request attribute outputcloseable is false, the writer,
 * connection and session attribute are all left untouched.
 */
protected void cleanup(HttpServletRequest request,HttpServletResponse response,DbConnection conn)
{
boolean closeStream = true;
PrintWriter out = null;
try{
	out = response.getWriter();
	}
	catch(Exception useless){
	;;	
	}
if(isNotNull(request.getAttribute("outputcloseable"))){
	closeStream = (boolean)request.getAttribute("outputcloseable");
}
if(closeStream){
	if(out != null)
	out.close();
	out = null;
	try{
		conn.closeConnection();
		conn = null;
		}
		catch(Exception e){
			// Connection-close failures are logged without a profile and do not stop the rest of
			// cleanup.
			logException(e,null);
		}
	try{
		HttpSession session = request.getSession(true);
		if( session != null){
			session.removeAttribute("conn");
		}
		session = null;
		response = null;
		request = null;
	}
	catch(Exception e){
		logException(e,null);
	}
	try{
		System.gc();
	}
	catch(Exception useless){
	}
	
}
}

/**
 * renderSecured runs on the empty buffer before any HTML is written. When the session check fails,
 * it writes a login redirect into this same buffer and flushes it.
 */
public void renderPage(HttpServletRequest request,HttpServletResponse response,DbConnection conn,StudentSession profile) throws ImportException{

StringBuilder page = new StringBuilder( );
renderSecured( request, response, page, conn, profile );


// The writer calls below follow document order, and each subclass hook fills its own slot between
// them.
writeHeadOpen(request, page, conn, profile);

writeHeadContent(request, page, conn, profile);

writeHeadClose(request, page, conn, profile);

writeBodyOpen(request, page, conn, profile);

writeContentArea(request, page, conn, profile);

writeScripts(request, page, conn, profile);

writeOverlay(request, page, conn, profile);

writeFooter(request, page, conn, profile);

writeDocumentClose(request, page, conn, profile);

// The page is sent in one write only after every part has been built.
this.flushOutput(response, page);


}

/**
 * A non-blank error argument replaces any pending notice. Whatever notice is then pending is
 * printed once and cleared, so passing null prints only notices stored earlier.
 */
public void writeError(StringBuilder page,DbConnection conn,StudentSession profile,String error){
 if(this.isNotBlank(error)) profile.setPendingNotice(error);
if(profile.hasPendingNotice()){
  appendIfNotNull(page,"<div class=' alert error'><strong>" +profile.getPendingNotice()+"</strong></div>" );
}
profile.clearPendingNotice();
}

public void writeSuccess(StringBuilder page,DbConnection conn,StudentSession profile,String success){
// Works like writeError but for the success message slot.
if(this.isNotBlank(success))profile.setPendingMessage(success);
if(profile.hasPendingMessage()){
  appendIfNotNull(page,"<div class='alert success'><p><strong>" +profile.getPendingMessage()+"</strong></p></div>" );
}
profile.clearPendingMessage();
}

/**
 * Errors print before successes. Passing null for both just flushes what the profile holds, which
 * is how writeContentArea and checkModuleAccess use it.
 */
public void appendReply(StringBuilder page,DbConnection conn,StudentSession profile,String success,String error){
this.writeError(page, conn, profile, error);
this.writeSuccess(page, conn, profile, success);
}

/**
 * finishExecution runs after the print whether or not a writer was obtained.
 */
public void flushOutput(HttpServletResponse response,StringBuilder page){
java.io.PrintWriter out = null;
try{
	out =  response.getWriter();
}
catch(Exception useless){
}
printObjectIfNotNull(out,page);
finishExecution();
}

/**
 * Activation is checked before the login session, and checkSession is asked to refresh the session
 * timestamp.
 */
protected void renderSecured(HttpServletRequest request,HttpServletResponse response,StringBuilder page,DbConnection conn,StudentSession profile) throws ImportException{
	this.checkActivation(profile,conn);
	this.checkSession(request,response,page,conn,profile,true);
}


/**
 * The session counts as valid only when the profile has a user id and the newest session2 row for
 * that user, session id and browser hash has Valid = 1. Valid means LastUpdated falls within
 * getTimeoutMinutes of UTC now; with 30 the query subtracts '00:30:00'.
 */
protected void checkSession(HttpServletRequest request,HttpServletResponse response,StringBuilder page,DbConnection conn,StudentSession profile,boolean refresh)
{
int count = 0;
boolean wasLoggedIn = false;
if( profile.getUserId() > 0 ){
	count ++;
}
if( count != 0)
{
count  = 0;
String browser = this.computeClientHash(request, profile);
QueryResult dt = conn.executeQuery("select *,`LastUpdated` > SUBTIME(UTC_TIMESTAMP(),'00:" +profile.getTimeoutMinutes()+ ":00') as `Valid` from "
 +" `session2`  where " 
 +" `UID`='" +profile.getUserId()+ "' and `SessionID`='" +this.getSessionId(request)+ "' and `BrowserID`='" +browser+ "' " 
 +" order by `LastUpdated` desc ");
try{
// Finding any row sets wasLoggedIn, so an expired row leads to the expiry message. Any exception
// while reading the row is swallowed and leaves count at 0.
if(dt.first()) {
wasLoggedIn = true;
}
if(dt.getInt("Valid") == 1)
{
count ++;
}
}
catch(Exception e){
}
}
// With no valid row the profile is marked unauthenticated and sent to login.
if( count == 0)
{
profile.setAuthenticated( false );
this.redirectToLogin(request,response,page,conn,profile,wasLoggedIn);
}
else
{
profile.clearLastError();
// The refresh moves LastUpdated forward on every row with this session id, which restarts the
// timeout window.
if(refresh)//keep the session alive
{
conn.executeUpdate("update  `session2` set  `LastUpdated`=UTC_TIMESTAMP() where  `SessionID`='" +this.getSessionId(request)+ "' " );
}
profile.setAuthenticated( true );
}
}


/**
 * Sets a Location header string and also writes a JavaScript redirect to login.jsp, then flushes
 * the buffer. The expiry text is stored as lastError only when a session row had existed.
 */
protected void redirectToLogin(HttpServletRequest request,HttpServletResponse response,StringBuilder page,DbConnection conn,StudentSession profile,boolean wasLoggedIn){

if(wasLoggedIn){
	profile.setLastError("Login Session Expired");
}
String login_url = "login.jsp";
this.setResponseHeader(response, "Location: "+login_url);
this.appendIfNotNull(page,"<script type='text/javascript'> window.location='" +login_url+ "'; </script>");

this.flushOutput(response,page);
}
}
