/*
 * Holds one visitor's portal state across requests: identity, a string attribute map filled from
 * query rows, display labels and three message slots. loadColumns copies every column of any
 * QueryResult row into the map by column name. The config row and the student row therefore share
 * one map, and a later load overwrites matching keys. Success, notice and warning text each live
 * in a nullable field, where null means nothing is pending, and the page writers print and clear
 * them.
 */
package studentportal;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import session.UserProfile;
import unnamed.DbConnection;
import unnamed.QueryResult;

public class StudentSession extends UserProfile{

	/**
	 * checkSession sets this on every rendered request. The banner reads it to decide whether to
	 * show the menu.
	 */
	protected boolean authenticated = false;
	/**
	 * successMessage backs the pending message, errorMessage the pending notice, and
	 * warningMessage the last error.
	 */
	protected String successMessage = null;
	protected String errorMessage = null;
	protected String warningMessage = null;
	protected int classGroupId = 0;
	protected int sortOrder = 1;
					
	protected String emailAddress = "";
	protected String phoneNumber = "";
    protected String address = "";
	protected String city = "";
	protected String postcode = "";
	protected String country = "";
	protected String nationality = "";
	protected String gender = "";
	protected String birthDate = "";
	protected String photoPath = "";
	
	protected int roleLevel = 0;
	protected String description = "";
	protected String academicYear2 = "2012/2013";
    protected String dateFormat2 = "yyyy-MM-dd";

	
	protected String schoolLabel = "School";
	protected String studentLabel = "Student";
	protected String billLabel = "Bill";
	protected String subjectLabel = "Subject";
	protected String classLabel = "Class";
	protected String lessonPlanLabel = "Lesson Plan";
	protected String guardianLabel = "Guardian";
	protected String sessionLabel = "Session";
	protected String termLabel = "Term";
	
	String notes = "";
	
	public StudentSession(){
		
	}

	/**
	 * dt must be positioned on a row that has ClassID and ClassGroupID columns. All of that row's
	 * columns are also copied into the attributes.
	 */
	public void loadStudent(int userId,QueryResult dt,int sortOrder,DbConnection conn) 
	throws SQLException
	{
		this.userId = userId;
		this.sortOrder = sortOrder;
		this.classId = dt.getInt("ClassID");
		this.classGroupId = dt.getInt("ClassGroupID");
		this.loadColumns(dt);
	}

	public void loadColumns(QueryResult dt) 
			throws SQLException{
		 ResultSetMetaData metaData;
		 int columnCount;
		 metaData = dt.getMetaData();
	     columnCount = metaData.getColumnCount() ;
	     // JDBC column indexes start at 1. When two columns share a name, the later one's value is
	     // kept.
	     for (int i = 1; i <= columnCount; i++)
	     {
	    	 attributes.put(metaData.getColumnName(i), dt.getString(i));
	     }
	}
	
	public void refresh(QueryResult dt) throws SQLException{
		this.loadColumns(dt);
	}
	
	@Override
	public String getStudentLabel() {
		return studentLabel;
	}
	
	@Override
	public String getTitle( ) {
		// Falls back to a fixed name when appName is empty.
		return (this.appName.isEmpty() == false)?this.appName:"CBT SERVER";
	}
	
	public String getField(String name){
		return this.getAttribute(name);
	}

	@Override
	public String getAttribute(String name){
		
		// A missing key returns an empty string, which callers test with isEmpty rather than
		// against null.
		if(attributes.containsKey(name) ){
			return attributes.get(name).toString();
		}
		else{
			return "";
		}
	}
	
	@Override
	public int getIntAttribute(String name){
		// A missing key returns 0. A stored value that is not an integer makes parseInt throw
		// NumberFormatException.
		if(attributes.containsKey(name)){
			return Integer.parseInt(attributes.get(name).toString());
		}
		else{
			return 0;
		}
	}

	@Override
	public int getTimeoutMinutes( ) {
		// Fixed timeout that checkSession uses for its SUBTIME window.
		return 30;
	}

	@Override
	public int getUserId() {
		return userId;
	}

	public int getClassId( ) {
		return classId;
	}

	public int getClassGroupId( ) {
		return classGroupId;
	}


	@Override
	public void setUserId(int uid) {
		userId = uid;
	}
	
	public boolean isAuthenticated(){
		return authenticated;
	}

	public void setAuthenticated(boolean status) {
		authenticated = status;
	}

	@Override
	public String getPendingMessage( ) {
		return successMessage;
	}

	@Override
	public void setPendingMessage(String msg) {
		successMessage = msg;
	}

	@Override
	public void appendPendingMessage(String msg)
	{
		// A null message is treated as empty, so appending "a" to nothing gives "a".
		successMessage = (successMessage == null ? "" : successMessage) + msg;
	}

	@Override
	public void clearPendingMessage(){
		successMessage = null;
	}

	@Override
	public boolean hasPendingMessage(){
		// An empty string still counts as pending; only null means nothing is pending.
		if(successMessage == null){
		return false;
		}
		else return true;
	}

	@Override
	public String getPendingNotice()
	{
		return errorMessage;
	}

	@Override
	public void setPendingNotice(String msg)
	{
		errorMessage = msg;
	}

	@Override
	public void clearPendingNotice(){
		errorMessage = null;
	}

	@Override
	public boolean hasPendingNotice(){
		if(errorMessage == null) return false;
		else return true;
	}

	@Override
	public String getLastError( )
	{
		return warningMessage;
	}

	@Override
	public void setLastError(String msg)
	{
		warningMessage = msg;
	}

	@Override
	public void clearLastError() {
		warningMessage = null;
	}

	@Override
	public boolean hasLastError(){
		if(warningMessage == null) return false;
		else return true;
	}

	@Override
	public  int findAllowedIndex(String[] segs)
	{
		// Scans backwards and returns the index of the last segment that isAllowedValue accepts,
		// or -1 when none is accepted, including for an empty array. Example: with four segments
		// where only segs[1] and segs[3] are accepted, it returns 3.
		int lastIndex = segs.length - 1;
		int clientIndex = -1;
		for (int i = lastIndex; i >= 0; i--)
		{
			if (this.isAllowedValue(segs[i]))
			{
				clientIndex = i;
				break;
			} 
		}
		return clientIndex;
	}

	@Override
	public boolean isLoggedIn()
	{
		// Logged in means any non-zero userId.
		if(userId == 0){
		return false;
		}
		else return true;
	}

	public void recordLogin(int studentId,HttpServletRequest r,DbConnection conn)
	{
		// Records the request's remote address and the database's UTC time on the student's row.
		conn.executeUpdate("UPDATE `students` SET `LastLoginFrom` = '" +r.getRemoteAddr()+ "',`LastLoginDateTime` = UTC_TIMESTAMP() WHERE `ID` =" +studentId);
		
	}

	@Override
	public String toString()
	{
		// Multi-line summary of the organisation, student, class and client details for logs.
		return "ORG= " +orgId+ ":" +appName+ "\n"
				+ "User= S_" +userId+ ":" +this.getField("AdmissionNumber")+ "-" +this.getField("StudentName")+ "\n"
				+ "Dept=class_" +this.getField("ClassName")+ "\n"
				+ "IP= " +this.ipAddress+ "Device= " +this.timestamp+ "/" +this.browser+"";
	}
}
