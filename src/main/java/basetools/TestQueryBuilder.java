/*
 * Builds MySQL query text over subjects, classes, students, tests, questions and test results,
 * each narrowed by an optional map of string filters that adds one and-condition per recognised
 * key. Most builders return text starting at the column list, with no SELECT keyword.
 * buildQuestionUnionQuery alone returns a whole statement: questions get DPType 0 and an OID
 * counted through the session variable named by oid, dependencies get DPType 1 and their QIDF as
 * OID, so ordering by OID then DPType descending puts each dependency just before the question
 * with that number. Its two branches match by position, twenty columns each. buildTestFilter
 * supplies the etest conditions shared by the test and question builders.
 */
package basetools;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Every builder treats a null map as no filters and tests keys with containsKey, so a key mapped
 * to null still adds its condition. Values not run through ids go between single quotes as given.
 * Flag keys such as orderby, Marked, NotGraduated and Graduated act by presence alone; their
 * values are never read.
 */
public class TestQueryBuilder {
	public static boolean enabled =  true;

    /** The whole numbers of a comma-separated list, for an IN clause or an unquoted ID. */
    private static String ids(String list) {
    	// Splits on commas, trims each piece and keeps only pieces made of digits with an optional
    	// leading minus, then joins them again with commas. For example, " 3, x,-4 ,5" gives
    	// "3,-4,5" and "3.5" is dropped. A list with no such piece gives an empty string, and a
    	// null list throws NullPointerException from split.
    	return Arrays.stream(list.split(",")).map(String::trim).filter(id -> id.matches("-?\\d+")).collect(Collectors.joining(","));
    }

    /** A column name to stand between backticks. */
    private static String column(String name) {
    	// Doubles each backtick, so a name such as a`b becomes a``b and stays one identifier
    	// inside the backticks the callers wrap around it. A null name throws
    	// NullPointerException.
    	return name.replace("`", "``");
    }

    /* --------- SUBJECTS SELECT ------------ */
    public static String buildSubjectQuery(Map<String, String> filter) {
    		// Joins each subject to its classtype row through Type, so a subject whose Type
    		// matches no classtype ID is left out; ClassGroup and TypeName both carry the
    		// classtype name. SubjectIDs always gets 0 at the head of its IN list, so "4,7" yields
    		// in (0,4,7). NotGraduated keeps Type above 0 and Graduated keeps Type 0, so giving
    		// both returns no rows. SubjectName matches anywhere in the name through LIKE with %
    		// on each side.
    		return "    `subjects`.*"
				+ ",`classtype`.`Name` as `ClassGroup`"
				+ ",`classtype`.`Name` as `TypeName`"
				+" FROM `subjects`,`classtype`"
				// join command --------------------
				+" where `subjects`.`Type` = `classtype`.`ID` "
				// filters ----------------------
			+(filter != null &&filter.containsKey("SubjectID")?" and `subjects`.`ID`='"+filter.get("SubjectID")+"'":"")
			+(filter != null &&filter.containsKey("SubjectIDs")?" and `subjects`.`ID` in (0"+","+ids(filter.get("SubjectIDs"))+")":"")
			+(filter != null &&filter.containsKey("SubjectStatus")?" and `subjects`.`Status`='"+filter.get("SubjectStatus")+"'":"")
			+(filter != null &&filter.containsKey("ClassTypeStatus")?" and `classtype`.`Status`='"+filter.get("ClassTypeStatus")+"'":"")
			+(filter != null &&filter.containsKey("Type")?" and `subjects`.`Type`='"+filter.get("Type")+"'":"")
			+(filter != null && filter.containsKey("SubjectName")?" and `subjects`.`Name` LIKE '%"+filter.get("SubjectName")+"%'":"")
			+(filter != null && filter.containsKey("NotGraduated")?" and `subjects`.`Type`>0":"")
			+(filter != null && filter.containsKey("Graduated")?" and `subjects`.`Type`=0":"")+(filter != null && filter.containsKey("orderby")?" order by `ID` asc":"")
    		;
    	}
    /* --------- CLASSES SELECT ------------ */
    	public static String buildClassQuery(Map<String, String> filter) {
    		// Starts the WHERE with 1 so every later part can begin with and. Only classes with ID
    		// above 0 that have both a classtype and a classgroup row appear. OfficeLocation and
    		// FormMasterName are constant empty strings, not read from any table. ClassTypeStatus
    		// tests the joined classtype row, while Type, Group and FormMasterID test the class
    		// row itself.
    		return "    `classes`.*"
				+ ", '' as `OfficeLocation`"
				+ ",`classtype`.`Name` as `ClassGroup`"
				+ ",`classtype`.`Name` as `TypeName`"
				+ ",`classgroup`.`Name` as `GroupName`"
				+ ", '' as `FormMasterName`"
				+" FROM `classes`,`classtype`,`classgroup`"
				// join command --------------------
				+" where 1 and `classes`.`Type` = `classtype`.`ID` "
				+" and `classes`.`Group` = `classgroup`.`ID`  "
				// filters ----------------------
				+ " and `classes`.`ID`>0"
			+(filter != null &&filter.containsKey("ClassID")?" and `classes`.`ID`='"+filter.get("ClassID")+"'":"")
			+(filter != null &&filter.containsKey("ClassStatus")?" and `classes`.`Status`='"+filter.get("ClassStatus")+"'":"")
			+(filter != null &&filter.containsKey("ClassTypeStatus")?" and `classtype`.`Status`='"+filter.get("ClassTypeStatus")+"'":"")
			+(filter != null &&filter.containsKey("Type")?" and `classes`.`Type`='"+filter.get("Type")+"'":"")
			+(filter != null &&filter.containsKey("Group")?" and `classes`.`Group`='"+filter.get("Group")+"'":"")
			+(filter != null && filter.containsKey("ClassName")?" and `classes`.`Name` LIKE '%"+filter.get("ClassName")+"%'":"")
			+(filter != null && filter.containsKey("NotGraduated")?" and `classes`.`Type`>0":"")
			+(filter != null && filter.containsKey("Graduated")?" and `classes`.`Type`=0":"")
			+(filter != null && filter.containsKey("FormMasterID")?" and `classes`.`FormMasterID`='"+filter.get("FormMasterID")+"'":"")+(filter != null && filter.containsKey("orderby")?" order by `ID` asc":"")
		   ;
    	}
    /* --------- STUDENTS SELECT ------------ */
    public static String buildStudentQuery(Map<String, String> filter) {
		// StudentName joins last, first and middle names with spaces. The inner CONCAT gives NULL
		// when MiddleName is NULL, and IFNULL then drops that part, so last Lee, first Sam and no
		// middle name yield "Lee Sam". Graduated is 1 when the student's class has Type 0, else 0.
		// Only students with ID above 0 and a matching classes row appear. The StudentName filter
		// matches text inside any of the three name columns. IDs and ClassIDs pass through ids
		// with no 0 prepended.
		return "  `students` . *  "
				+ " ,concat(`students`.`LastName`,' ',`students`.`FirstName`,IFNULL(concat(' ',`students`.`MiddleName`),'') "
				+ " ) as `StudentName`"
				+ " ,(`classes`.`Type`=0) as `Graduated`"
				+ " ,`classes`.`Type` as `ClassType`"
				+ " ,`classes`.`Group` as `ClassGroupID`"
				+ " ,`classes`.`Name` as `ClassName`"
				+" FROM `students`,`classes`"
				// join command --------------------
				+" where `students`.`ID`>0 and `students`.`ClassID` = `classes`.`ID`"
				// filters ----------------------
			+(filter != null &&filter.containsKey("ID")?" and `students`.`ID`='"+filter.get("ID")+"'":"")
			+(filter != null &&filter.containsKey("IDs")?" and `students`.`ID` in ("+ids(filter.get("IDs"))+")":"")
			+(filter != null &&filter.containsKey("Status")?" and `students`.`Status`='"+filter.get("Status")+"'":"")
			+(filter != null &&filter.containsKey("Type")?" and `classes`.`Type`='"+filter.get("Type")+"'":"")
			+(filter != null &&filter.containsKey("Group")?" and `classes`.`Group`='"+filter.get("Group")+"'":"")
			+(filter != null &&filter.containsKey("ClassID")?" and `students`.`ClassID`='"+filter.get("ClassID")+"'":"")
			+(filter != null &&filter.containsKey("ClassIDs")?" and `students`.`ClassID` in ("+ids(filter.get("ClassIDs"))+")":"")
			+(filter != null && filter.containsKey("ClassName")?" and `classes`.`Name` LIKE '%"+filter.get("ClassName")+"%'":"")
			+(filter != null && filter.containsKey("NotGraduated")?" and `classes`.`Type`>0":"")
			+(filter != null && filter.containsKey("Graduated")?" and `classes`.`Type`=0":"")
			+(filter != null && filter.containsKey("StudentName")?" and (`students`.`FirstName` LIKE '%"+filter.get("StudentName")+"%' OR `students`.`MiddleName` LIKE '%"+filter.get("StudentName")+"%' OR `students`.`LastName` LIKE '%"+filter.get("StudentName")+"%' )":"")
			+(filter != null && filter.containsKey("AdmissionNumber")?" and `students`.`AdmissionNumber` = '"+filter.get("AdmissionNumber")+"'":"")
			+(filter != null && filter.containsKey("orderby")?" order by `ID` asc":"");
    	}
    /* --------- QUESTION UNION QUERY ------- */

    public static String buildQuestionUnionQuery(String oid, Map<String, String> filter) {
    	// questions and their dependency texts, numbered through the given session variable
    	return " select * from ("
			+ "  select "
			+ " `etestq`.`ID`"
			+ ",(@"+oid+":=@"+oid+"+1) as `OID`"
			+ ",`etestq`.`TID`"
			+ ",`etestq`.`Question`"
			+ ",`etestq`.`Marks`"
			+ ",`etestq`.`Answer`"
			+ ",`etestq`.`A`"
			+ ",`etestq`.`B`"
			+ ",`etestq`.`C`"
			+ ",`etestq`.`D`"
			+ ",`etestq`.`E`"
			+ ",`etestq`.`R`"
			+ ",0 as `DPType` "
			+ " ,`classgroup`.`Name` as `ClassGroup` "
			+ " ,`classes`.`Name` as `ClassName` "
			+ " ,`etest`.`DateTime` "
			+ ", ("
			+ "CASE `etest`.`Type` "
			+ " WHEN 1 THEN 'Class Work'  "
			+ " WHEN 2 THEN 'Assignment'  "
			+ " WHEN 3 THEN 'Test'  "
			+ " WHEN 4 THEN 'Exam'  "
			+ " END"
			+ ") as `TypeDescription`"
			+ ",`subjects`.`Name` as `Subject`"
			+ ",`sch_term`.`Name` as `TermName`"
			+ ",`sch_session`.`Name` as `SessionName`"
			+" FROM "
			+ "`etestq`"
			+ ",`sch_session`"
			+ ",`sch_term`"
			+ ", `subjects`"
			+ ",`etest` left join(`classes`,`classgroup`) "
			+ "on( "
			+"`etest`.`ClassID` = `classes`.`ID`\t"
			+" and  `etest`.`ClassGroupID` = `classgroup`.`ID` "
			+")"
			+" WHERe `etestq`.`TID`=`etest`.`ID`"
			+" and `etest`.`SubjectID` = `subjects`.`ID`"
			+" and  `etest`.`Session` = `sch_session`.`ID`"
			+" and  `etest`.`Term` = `sch_term`.`ID`"
			+ (filter != null && filter.containsKey("FormMasterID")?" and `classes`.`FormMasterID` = '"+filter.get("FormMasterID")+"'":"")
			+ (filter != null && filter.containsKey("Question")?" and `etestq`.`Question`  LIKE '%"+filter.get("Question")+"%'":"")
			+ buildTestFilter(filter) // shared etest filters
			+" union select "
			+ " '' as `ID`"
			+ ",`etestqd`.`QIDF` as `OID`"
			+ ",`etestqd`.`TID`"
			+ ",`etestqd`.`Dependency` as `Question`"
			+ ",'' as `Marks`"
			+ ",'' as `Answer`"
			+ ",'' as `A`"
			+ ",'' as `B`"
			+ ",'' as `C`"
			+ ",'' as `D`"
			+ ",'' as `E`"
			+ ",0 as `R`"
			+ ",1 as `DPType` "
			+ " ,`classgroup`.`Name` as `ClassGroup` "
			+ " ,`classes`.`Name` as `ClassName` "
			+ " ,`etest`.`DateTime` "
			+ ", ("
			+ "CASE `etest`.`Type` "
			+ " WHEN 1 THEN 'Class Work'  "
			+ " WHEN 2 THEN 'Assignment'  "
			+ " WHEN 3 THEN 'Test'  "
			+ " WHEN 4 THEN 'Exam'  "
			+ " END"
			+ ") as `TypeDescription`"
			+ ",`subjects`.`Name` as `Subject`"
			+ ",`sch_term`.`Name` as `TermName`"
			+ ",`sch_session`.`Name` as `SessionName`"
			+" FROM "
			+ "`etestqd`"
			+ ",`sch_session`"
			+ ",`sch_term`"
			+ ", `subjects`"
			+ ",`etest` left join(`classes`,`classgroup`) "
			+ "on( "
			+"`etest`.`ClassID` = `classes`.`ID`\t"
			+" and  `etest`.`ClassGroupID` = `classgroup`.`ID` "
			+")"
			+" WHERe `etestqd`.`TID`=`etest`.`ID`"
			+" and `etest`.`SubjectID` = `subjects`.`ID`"
			+" and  `etest`.`Session` = `sch_session`.`ID`"
			+" and  `etest`.`Term` = `sch_term`.`ID`"
			+ (filter != null && filter.containsKey("FormMasterID")?" and `classes`.`FormMasterID` = '"+filter.get("FormMasterID")+"'":"")
			+ (filter != null && filter.containsKey("Question")?" and `etestqd`.`Dependency`  LIKE '%"+filter.get("Question")+"%'":"")
			+ buildTestFilter(filter) // shared etest filters
			+") as `datatable` order by `OID` asc, `DPType` desc"
			;
    }
    /* --------- QUESTION SELECT ------- */
    public static String buildQuestionQuery(Map<String, String> filter) {
    	// Returns one row per etestq question with its test's subject, term and session names.
    	// Class and group come through a LEFT JOIN, so a test without a matching class and group
    	// pair still yields its questions with NULL ClassName and ClassGroup. A FormMasterID
    	// filter drops those rows, since its condition is never true for NULL. TypeDescription
    	// maps test Type 1 to 4 to a label, and any other Type gives NULL because the CASE has no
    	// ELSE. The buildTestFilter conditions follow the joins, and orderby sorts by question ID
    	// ascending.
    	return "    `etestq`.*"
			+ " ,`classgroup`.`Name` as `ClassGroup` "
			+ " ,`classes`.`Name` as `ClassName` "
			+ " ,`etest`.`DateTime` "
			+ ", ("
			+ "CASE `etest`.`Type` "
			+ " WHEN 1 THEN 'Class Work'  "
			+ " WHEN 2 THEN 'Assignment'  "
			+ " WHEN 3 THEN 'Test'  "
			+ " WHEN 4 THEN 'Exam'  "
			+ " END"
			+ ") as `TypeDescription`"
			+ ",`subjects`.`Name` as `Subject`"
			+ ",`sch_term`.`Name` as `TermName`"
			+ ",`sch_session`.`Name` as `SessionName`"
			+" FROM "
			+ "`etestq`"
			+ ",`sch_session`"
			+ ",`sch_term`"
			+ ", `subjects`"
			+ ",`etest` left join(`classes`,`classgroup`) "
			+ "on( "
			+"`etest`.`ClassID` = `classes`.`ID`\t"
			+" and  `etest`.`ClassGroupID` = `classgroup`.`ID` "
			+")"
			// filters ----------------------
			+" WHERe `etestq`.`TID`=`etest`.`ID`"
			+" and `etest`.`SubjectID` = `subjects`.`ID`"
			+" and  `etest`.`Session` = `sch_session`.`ID`"
			+" and  `etest`.`Term` = `sch_term`.`ID`"
			+ (filter != null && filter.containsKey("FormMasterID")?" and `classes`.`FormMasterID` = '"+filter.get("FormMasterID")+"'":"")
			+ (filter != null && filter.containsKey("Question")?" and `etestq`.`Question`  LIKE '%"+filter.get("Question")+"%'":"")
			+ buildTestFilter(filter) // shared etest filters
			+ (filter != null &&filter.containsKey("orderby")?" order by `etestq`.`ID` asc":"")
			;
    	}

    /* --------- TEST SELECT ----- */
    public static String buildTestQuery(Map<String, String> filter) {
    	// Lists tests with Republishable set to 1 once EndTime lies before the current UTC time,
    	// and 0 before that. etest.* comes after the class columns, so each row shows ClassName,
    	// GroupName and ClassGroup first; GroupName and ClassGroup hold the same classgroup name.
    	// Subjects, session and term are inner joins, so a test missing any of them is left out,
    	// while the class pair is optional as in buildQuestionQuery. orderby sorts by test ID
    	// descending.
    	return "  "
				+"\t`classes`.`Name` as `ClassName`  "
				+"\t,`classgroup`.`Name` as `GroupName` "
				+"\t,`classgroup`.`Name` as `ClassGroup` "
				+ " , `etest`.*, `etest`.`EndTime` < UTC_TIMESTAMP() as `Republishable`, ("
				+ "CASE `etest`.`Type` "
				+ " WHEN 1 THEN 'Class Work'  "
				+ " WHEN 2 THEN 'Assignment'  "
				+ " WHEN 3 THEN 'Test'  "
				+ " WHEN 4 THEN 'Exam'  "
				+ " END"
				+ ") as `TypeDescription`"
				+ ",`sch_session`.`Name` as `SessionName`"
				+ ",`sch_term`.`Name` as `TermName`"
				+ ",`subjects`.`Name` as `Subject`"
				+" FROM `etest` "
				+" left join(`classes`,`classgroup`)  "
				+"on(  `etest`.`ClassID` = `classes`.`ID`\t"
				+" and  `etest`.`ClassGroupID` = `classgroup`.`ID` "
				+")"
				+" ,`sch_session`"
				+",`sch_term`"
				+", "
				+"`subjects`"
				// filter ------------------------
				+" WHERE  "
				+" `etest`.`SubjectID` = `subjects`.`ID`"
				+" and  `etest`.`Session` = `sch_session`.`ID`"
				+" and  `etest`.`Term` = `sch_term`.`ID`"
				+ (filter != null && filter.containsKey("FormMasterID")?" and `classes`.`FormMasterID` = '"+filter.get("FormMasterID")+"'":"")
				+buildTestFilter(filter)
				+(filter != null &&filter.containsKey("orderby")?" order by `etest`.`ID` desc":"");
    	}

    /**
     * Returns only conditions, each beginning with and, or an empty string for a null map, so
     * callers place it after a WHERE that already holds a condition. TakeAbleByTime keeps
     * published tests whose StartTime is at or before now and EndTime at or after now, in UTC.
     * PractiseAbleByStudent keeps published tests with questions whose start and end have both
     * passed. It and TakeAbleByStudent compare ClassGroupID with SClassGroupID or ClassID with
     * SClassID, both through ids, so without both keys split throws NullPointerException. Subject
     * needs subjects in the caller's FROM.
     */
    public static String buildTestFilter(Map<String, String> filter) {
    	// startDateTime and stopDateTime bound the etest column named by DateTimeObject. startDate
    	// bounds the column named by DateObject, from startDate up to 23:59:59 of stopDate, so the
    	// whole stop day falls inside the range. Each of these needs its naming key, since column
    	// throws NullPointerException on null. SubjectIDs gets 0 at the head of its IN list, as in
    	// buildSubjectQuery.
    	return ""
			+(filter != null &&filter.containsKey("TID")?" and `etest`.`ID`='"+filter.get("TID")+"'":"")
			+(filter != null &&filter.containsKey("Published")?" and `etest`.`Published`='"+filter.get("Published")+"'":"")
			+(filter != null &&filter.containsKey("Type")?" and `etest`.`Type`='"+filter.get("Type")+"'":"")
			+(filter != null &&filter.containsKey("SubjectID")?" and `etest`.`SubjectID`='"+filter.get("SubjectID")+"'":"")
			+(filter != null &&filter.containsKey("SubjectIDs")?" and `etest`.`SubjectID` in (0"+","+ids(filter.get("SubjectIDs"))+")":"")
			+(filter != null &&filter.containsKey("ClassGroupID")?" and `etest`.`ClassGroupID`='"+filter.get("ClassGroupID")+"'":"")
			+(filter != null &&filter.containsKey("ClassID")?" and `etest`.`ClassID`='"+filter.get("ClassID")+"'":"")
			+(filter != null &&filter.containsKey("QuestionType")?" and `etest`.`QuestionType`='"+filter.get("QuestionType")+"'":"")
			+(filter != null &&filter.containsKey("Description")?" and `etest`.`Description`  LIKE '%"+filter.get("Description")+"%'":"")
			+(filter != null &&filter.containsKey("Term")?" and `etest`.`Term`='"+filter.get("Term")+"'":"")
			+(filter != null &&filter.containsKey("Session")?" and `etest`.`Session`='"+filter.get("Session")+"'":"")
			+(filter != null &&filter.containsKey("UserID")?" and `etest`.`UserID`='"+filter.get("UserID")+"'":"")
			+(filter != null && filter.containsKey("TakeAbleByTime")?"   and `etest`.`Published`=1  and `etest`.`StartTime`<=UTC_TIMESTAMP() and `etest`.`EndTime`>=UTC_TIMESTAMP()":"")
			+(filter != null && filter.containsKey("PractiseAbleByStudent")? "   and `etest`.`Published`=1  "
				+"and   `etest`.`TotalQuestions`>0  and `etest`.`StartTime` < UTC_TIMESTAMP() and `etest`.`EndTime` < UTC_TIMESTAMP() and ( `etest`.`ClassGroupID`="
				+ids(filter.get("SClassGroupID"))+""+" or `etest`.`ClassID`="+ids(filter.get("SClassID"))+""+") ":"")
			+(filter != null && filter.containsKey("TakeAbleByStudent")?" and   `etest`.`Published`=1  and   `etest`.`TotalQuestions`>0  and ( `etest`.`ClassGroupID`="+ids(filter.get("SClassGroupID"))+""+" or `etest`.`ClassID`="+ids(filter.get("SClassID"))+""+") ":"")

			+(filter != null&&filter.containsKey("startDateTime")?" and `etest`.`"+column(filter.get("DateTimeObject"))+"` >= timestamp('"+filter.get("startDateTime")+"')":"")
			+(filter != null &&filter.containsKey("stopDateTime")?" and `etest`.`"+column(filter.get("DateTimeObject"))+"` <= timestamp('"+filter.get("stopDateTime")+"')":"")
			+(filter != null &&filter.containsKey("startDate")?" and `etest`.`"+column(filter.get("DateObject"))+"` BETWEEN '"+filter.get("startDate")+"' AND '"+filter.get("stopDate")+" 23:59:59'":"")
			+(filter != null &&filter.containsKey("Subject")?" and `subjects`.`Name` LIKE '%"+filter.get("Subject")+"%'":"")
			;

    	}

    /* --------- TESTR TABLE OPERATIONS ----- */
    public static String buildTestResultQuery(Map<String, String> filter) {
    	// Joins each etestr result to its test, student, class, class group, subject, term and
    	// session with inner joins, so a result lacking any of these rows is left out. Marked is 1
    	// when DateTimeMarked is set, and StudentCanDetails also needs the test's EndTime to have
    	// passed. TimeSpent counts whole minutes from StartTime to FinishTime, so 9 minutes 59
    	// seconds gives 9, and a NULL FinishTime gives NULL. The test's times are renamed
    	// AStartTime and AEndTime, apart from etestr's own StartTime. ClassGroupID here tests the
    	// result's class group, not etest.ClassGroupID.
    	return "    `etestr`.*"
			// calculated fields---------------
			+",(!ISNULL(`etestr`.`DateTimeMarked`) AND `etest`.`EndTime` < UTC_TIMESTAMP()) as `StudentCanDetails`"
			+",!ISNULL(`etestr`.`DateTimeMarked`) as `Marked`"
			+", TIMESTAMPDIFF(MINUTE,`etestr`.`StartTime`,`etestr`.`FinishTime`) as `TimeSpent`"
			+", ("
				+ "CASE `etest`.`Type` "
				+ " WHEN 1 THEN 'Class Work'  "
				+ " WHEN 2 THEN 'Assignment'  "
				+ " WHEN 3 THEN 'Test'  "
				+ " WHEN 4 THEN 'Exam'  "
				+ " END"
			+ ") as `TypeDescription`"
			+",`etest`.`Instructions`"
			+",`etest`.`QDependency`"
			+",`etest`.`RandomizeQ` "
			+",`etest`.`RandomizeA` "
			+",`etest`.`DateTime`"
			// test table ------------
			+",`etest`.`StartTime` as `AStartTime`"
			+",`etest`.`EndTime` as `AEndTime`"
			+",`etest`.`Type`"
			+",`etest`.`Description`"
			+",`etest`.`SubjectID` "
			+",`etest`.`Term` "
			+",`etest`.`Session` "
			+",`etest`.`QuestionType` "
			+",`etest`.`TimeAllowed` "
			+",`etest`.`TotalQuestions` "
			+",`etest`.`TotalQuestionsTakable` "
			+",`etest`.`TotalScoreObtainable` "
			+",`etest`.`Published` "
			+",`etest`.`UserID` "
			+"  "
			+",concat(`students`.`LastName`,' ',`students`.`FirstName`,IFNULL(concat(' ',`students`.`MiddleName`),'') "
			+" ) as `StudentName`"
			+",`students`.`AdmissionNumber` "
			+",`classes`.`Name` as `ClassName` "
			+" ,`classes`.`Group` as `ClassGroupID` "
			+"\t,`classgroup`.`Name` as `GroupName` "
			+"\t,`classgroup`.`Name` as `ClassGroup`"
			+",`sch_session`.`Name` as `SessionName`"
			+",`sch_term`.`Name` as `TermName`"
			+",`subjects`.`Name` as `Subject`"
			+" FROM `sch_session`,`sch_term`,`etestr`,`etest`, "
			+"`classes`,`classgroup`,`subjects`,`students`"
			+" WHERE "
			+" `etestr`.`TID` = `etest`.`ID` " // relations here
			+" and `etestr`.`StudentID` = `students`.`ID`"
			+" and\t`etestr`.`ClassID` = `classes`.`ID`"
			+" and\t`classes`.`Group` = `classgroup`.`ID`"
			+" and `etest`.`SubjectID` = `subjects`.`ID`"
			+" and  `etest`.`Session` = `sch_session`.`ID`"
			+" and  `etest`.`Term` = `sch_term`.`ID`"
			+(filter != null &&filter.containsKey("RID")?" and `etestr`.`ID`='"+filter.get("RID")+"'":"")
			+(filter != null &&filter.containsKey("TID")?" and `etestr`.`TID`='"+filter.get("TID")+"'":"")
			+(filter != null &&filter.containsKey("Marked")?" and !ISNULL(`etestr`.`DateTimeMarked`)":"")
			+(filter != null &&filter.containsKey("StudentID")?" and `etestr`.`StudentID`='"+filter.get("StudentID")+"'":"")
			+(filter != null &&filter.containsKey("StudentIDs")?" and `etestr`.`StudentID` in (0"+","+ids(filter.get("StudentIDs"))+")":"")
			+(filter != null &&filter.containsKey("ClassID")?" and `etestr`.`ClassID`='"+filter.get("ClassID")+"'":"")
			+(filter != null &&filter.containsKey("ClassIDs")?" and `etestr`.`ClassID` in (0"+","+ids(filter.get("ClassIDs"))+")":"")
			+(filter != null&&filter.containsKey("startDateTime")?" and `etestr`.`"+column(filter.get("DateTimeObject"))+"` >= timestamp('"+filter.get("startDateTime")+"')":"")
			+(filter != null &&filter.containsKey("stopDateTime")?" and `etestr`.`"+column(filter.get("DateTimeObject"))+"` <= timestamp('"+filter.get("stopDateTime")+"')":"")
			+(filter != null &&filter.containsKey("StudentCanDetails")?" and !ISNULL(`etestr`.`DateTimeMarked`) AND `etest`.`EndTime` < UTC_TIMESTAMP()":"")
			+(filter != null &&filter.containsKey("Type")?" and `etest`.`Type`='"+filter.get("Type")+"'":"")
			+(filter != null &&filter.containsKey("SubjectID")?" and `etest`.`SubjectID`='"+filter.get("SubjectID")+"'":"")
			+(filter != null &&filter.containsKey("SubjectIDs")?" and `etest`.`SubjectID` in (0"+","+ids(filter.get("SubjectIDs"))+")":"")
			+(filter != null &&filter.containsKey("QuestionType")?" and `etest`.`QuestionType`='"+filter.get("QuestionType")+"'":"")
			+(filter != null &&filter.containsKey("Description")?" and `etest`.`Description`  LIKE '%"+filter.get("Description")+"%'":"")
			+(filter != null &&filter.containsKey("Term")?" and `etest`.`Term`='"+filter.get("Term")+"'":"")
			+(filter != null &&filter.containsKey("Session")?" and `etest`.`Session`='"+filter.get("Session")+"'":"")
			+(filter != null &&filter.containsKey("UserID")?" and `etest`.`UserID`='"+filter.get("UserID")+"'":"")
			+(filter != null &&filter.containsKey("FormMasterID")?" and `classes`.`FormMasterID` = '"+filter.get("FormMasterID")+"'":"")
			+(filter != null &&filter.containsKey("ClassGroupID")?" and `classes`.`Group`='"+filter.get("ClassGroupID")+"'":"")
			+(filter != null &&filter.containsKey("Subject")?" and `subjects`.`Name` LIKE '%"+filter.get("Subject")+"%'":"")
			+(filter != null &&filter.containsKey("AdmissionNumber")?" and `students`.`AdmissionNumber` = '"+filter.get("AdmissionNumber")+"'":"")
			+(filter != null &&filter.containsKey("StudentName")?" and (`students`.`FirstName` LIKE '%"+filter.get("StudentName")+"%' OR `students`.`MiddleName` LIKE '%"+filter.get("StudentName")+"%' OR `students`.`LastName` LIKE '%"+filter.get("StudentName")+"%' )":"")
			+(filter != null &&filter.containsKey("startDate")?" and `etestr`.`"+column(filter.get("DateObject"))+"` BETWEEN '"+filter.get("startDate")+"' AND '"+filter.get("stopDate")+" 23:59:59'":"")
			+(filter != null &&filter.containsKey("orderby")?" order by `ID` desc":"");
    	}
}
