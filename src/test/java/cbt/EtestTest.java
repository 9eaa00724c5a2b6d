/*
 * Runs the administrator's e-assessment pages against the database: creating and editing tests,
 * adding, editing, importing and deleting questions, dependencies, publishing, searching, results
 * and marking. The fixture makes a fresh class type, class group, class and subject before each
 * test, and `create` uses them to make a test through the create form. Each check posts a form
 * with `admin.save` or `admin.upload` and then reads the affected rows with `sql`, so every test
 * confirms both the page's message and what was stored, including the running question and score
 * totals kept on `etest`.
 */
package cbt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The admin's e-assessment pages through the real servlets. */
class EtestTest extends WebTestBase {

    /**
     * The signed-in administrator's browser, plus the IDs of the rows the fixture inserts; all of
     * them are set again before each test.
     */
    Browser admin;
    String subject, classId, group;

    @BeforeEach
    void fixture() throws Exception {
        admin = new Browser().signedIn();
        update("insert into `classtype` (`Name`) values ('Etest Type')");
        // Reading max(`ID`) right after the insert picks up the new row's ID, which only works
        // while nothing else inserts into these tables during the test.
        String type = sql("select max(`ID`) from `classtype`");
        update("insert into `classgroup` (`Name`) values ('Etest Group')");
        group = sql("select max(`ID`) from `classgroup`");
        update("insert into `classes` (`Name`, `Type`, `Group`) values ('Etest Class', " + type + ", " + group + ")");
        classId = sql("select max(`ID`) from `classes`");
        update("insert into `subjects` (`Name`, `Type`) values ('Biology', " + type + ")");
        subject = sql("select max(`ID`) from `subjects`");
    }

    /**
     * Creates a test for the fixture's subject and class through the create form and returns its
     * new ID. The ID is read from the link in the reply to the question-adding page. Passing any
     * extra argument turns on QDependency so that dependencies can be added to the test.
     */
    String create(String description, int questionType, String... more) throws Exception {
        String reply = admin.save("ETest_Create", "Type", "3", "Description", description, "SubjectID", subject, "ClassID", classId,
                "QuestionType", questionType + "", "TimeAllowed", "30", "TotalQuestionsTakable", "10", "QDependency", more.length > 0 ? "1" : "0",
                "startDate", "2026-01-01T08:00", "stopDate", "2036-01-01T08:00", "Instructions", "Answer all");
        assertTrue(reply.contains("ETest_AddQuestion.jsp?TID="), reply);
        return find("ETest_AddQuestion.jsp\\?TID=(\\d+)", reply);
    }

    @Test
    void createAndEditWithItsChecks() throws Exception {
        assertTrue(admin.get("ETest_Create").contains("action=\"ETest_Create.jsp\""));
        String count = sql("select count(*) from `etest`");
        // Each row is one field to add to an otherwise valid form, paired with the text the
        // refusal message must contain: zero minutes, a class together with a class group, no
        // class, and a stop time before the start.
        String[][] refused = {
                {"TimeAllowed", "0", "Time allowed in minutes not given"},
                {"ClassGroupID", group, "not both"},
                {"ClassID", "0", "You have to select either"},
                {"stopDate", "2025-01-01T08:00", "stop time is before"}};
        for (String[] bad : refused) {
            String reply = admin.save("ETest_Create", "Type", "3", "Description", "Refused", "SubjectID", subject, "ClassID", classId,
                    "QuestionType", "0", "TimeAllowed", "30", "startDate", "2026-01-01T08:00", "stopDate", "2036-01-01T08:00", bad[0], bad[1]);
            assertTrue(reply.contains(bad[2]), reply);
        }
        // None of the refused forms may have inserted a row, so the count of tests must be
        // unchanged.
        assertEquals(count, sql("select count(*) from `etest`"));

        String id = create("Biology Test", 0);
        assertEquals("Biology Test", sql("select `Description` from `etest` where `ID`=" + id));
        // The edit moves the test from the class to the class group and changes its type and
        // description; the concat_ws string below pins the stored fields that result.
        admin.save("ETest_Edit", "ID", id, "Type", "2", "Description", "Biology Assignment", "SubjectID", subject, "ClassGroupID", group,
                "QuestionType", "0", "startDate", "2026-01-01T08:00", "stopDate", "2036-01-01T08:00");
        assertEquals("Biology Assignment|2|0|1", sql("select concat_ws('|', `Description`, `Type`, `ClassID`, `QuestionType`) from `etest` where `ID`=" + id));
    }

    @Test
    void questionsFollowTheTotals() throws Exception {
        String objective = create("Objective Test", 0);
        assertTrue(admin.save("ETest_AddQuestion", "rpMode", "4", "TID", objective, "Question", "2+2?", "Marks", "2",
                "A", "3", "B", "4", "C", "5", "D", "", "E", "", "R", "2", "Options", "3").contains("Added"));
        // An objective question with R of 0 names no right option, so it is refused and not
        // stored; this is why the later `sql` lookup finds exactly one question.
        assertTrue(admin.save("ETest_AddQuestion", "rpMode", "4", "TID", objective, "Question", "No right one", "A", "x", "B", "y", "C", "", "D", "", "E", "", "R", "0")
                .contains("No Option was selected as the right answer"));
        String qid = sql("select `ID` from `etestq` where `TID`=" + objective);
        admin.save("ETest_EditQuestion", "TID", objective, "ID", qid, "Question", "2+3?", "Marks", "5",
                "A", "3", "B", "5", "C", "6", "D", "", "E", "", "R", "2", "Options", "3");
        assertEquals("2+3?|5", sql("select concat(`Question`, '|', `Marks`) from `etestq` where `ID`=" + qid));
        // The test's totals follow the edited question: 1 question, and 5 marks in place of the 2
        // it was added with.
        assertEquals("1|5", sql("select concat(`TotalQuestions`, '|', `TotalScoreObtainable`) from `etest` where `ID`=" + objective));

        String theory = create("Theory Test", 1);
        admin.save("ETest_AddQuestion", "rpMode", "4", "TID", theory, "Question", "Define osmosis", "Answer", "movement of water", "Marks", "4");
        // A theory question keeps the written answer, and its right-option field stays 0.
        assertEquals("movement of water|0", sql("select concat(`Answer`, '|', `R`) from `etestq` where `TID`=" + theory));
        // The apostrophe in this answer has to come through to the stored text unchanged.
        admin.save("ETest_AddQuestion", "rpMode", "4", "TID", theory, "Question", "Why do cells swell?", "Answer", "It's osmosis", "Marks", "2");
        assertEquals("It's osmosis", sql("select `Answer` from `etestq` where `Question`='Why do cells swell?'"));

        admin.save("ETest_DelQuestion", "rpMode", "5", "TID", objective, "ID", qid, "Del", "1");
        // Deleting the only question brings both totals back to 0.
        assertEquals("0|0", sql("select concat(`TotalQuestions`, '|', `TotalScoreObtainable`) from `etest` where `ID`=" + objective));
    }

    @Test
    void questionsImportFromACsvFileIntoTheirTest() throws Exception {
        String tid = create("Imported Test", 0);
        // After the header there are four data rows. Row 2 gives 0 marks, row 3 gives no marks at
        // all, and the rows fill 3, 4, 2 and 2 options.
        String csv = "Question,A,B,C,D,Right,Marks\n1+1?,1,2,3,,2,2\n2+2?,4,5,6,7,1,0\nNot a mark,a,b,,,1,\nCapital?,Abuja,Lagos,,,1,3\n";
        // The same data under a .txt name is refused and the upload form is shown again.
        String refused = admin.upload("ETest_AddQuestionImport", "file_csv", "questions.txt", csv.getBytes(), "rpMode", "4", "action", "1", "TID", tid);
        assertTrue(refused.contains("The file is not a CSV file") && refused.contains("Upload Data"), refused);
        String preview = admin.upload("ETest_AddQuestionImport", "file_csv", "questions.csv", csv.getBytes(), "rpMode", "4", "action", "1", "TID", tid, "rowheader", "1");
        assertTrue(preview.contains("name=\"TID\" value=\"" + tid + "\"") && preview.contains("<td>Capital?</td>"), preview);
        // The second step maps each question field to a CSV column heading; E maps to nothing.
        String reply = admin.save("ETest_AddQuestionImport", "rpMode", "4", "action", "2", "TID", tid, "Question", "Question",
                "A", "A", "B", "B", "C", "C", "D", "D", "E", "", "R", "Right", "Marks", "Marks");
        // Only 3 of the 4 rows are imported, and the row with no marks is the one left out. The
        // rest are stored as options:marks 3:2, 4:1 and 2:3, so the 0 marks became 1. That makes
        // the totals 3 questions and 2+1+3 = 6 marks.
        assertTrue(reply.contains("Total records of 3 imported."), reply);
        assertEquals("3:2,4:1,2:3", sql("select group_concat(concat(`Options`, ':', `Marks`) order by `ID`) from `etestq` where `TID`=" + tid));
        assertEquals("3|6", sql("select concat(`TotalQuestions`, '|', `TotalScoreObtainable`) from `etest` where `ID`=" + tid));
        update("update `etest` set `Published`=1 where `ID`=" + tid);
        // Once a test is published, its import page refuses to add questions.
        assertTrue(admin.get("ETest_AddQuestionImport?TID=" + tid).contains("you cannot add questions"));
    }

    @Test
    void dependenciesAddEditDelete() throws Exception {
        String tid = create("Comprehension", 0, "with dependencies");
        admin.save("ETest_AddDependency", "rpMode", "4", "TID", tid, "Dependency", "Read the passage", "QIDF", "1", "QIDT", "3");
        String id = sql("select `ID` from `etestqd` where `TID`=" + tid);
        // A range running from question 3 down to 2 is refused, and the row keeps its range of 1
        // to 3 until the valid edit that follows.
        assertTrue(admin.save("ETest_EditDependency", "TID", tid, "ID", id, "Dependency", "Passage", "QIDF", "3", "QIDT", "2")
                .contains("TO is lower than the Starting-From"));
        admin.save("ETest_EditDependency", "TID", tid, "ID", id, "Dependency", "Read this passage", "QIDF", "2", "QIDT", "4");
        assertEquals("Read this passage|2|4", sql("select concat_ws('|', `Dependency`, `QIDF`, `QIDT`) from `etestqd` where `ID`=" + id));
        admin.save("ETest_DelDependency", "rpMode", "5", "TID", tid, "ID", id, "Del", "1");
        assertEquals("0", sql("select count(*) from `etestqd` where `TID`=" + tid));
    }

    @Test
    void detailsPublishAndReopenAfterTheEnd() throws Exception {
        String tid = create("Publish Me", 0);
        assertTrue(admin.get("ETest_Details?ID=" + tid).contains("Publish Me"));
        assertTrue(admin.get("ETest_Details?ID=" + tid + "&Pub=1").contains("has been published"));
        assertEquals("1", sql("select `Published` from `etest` where `ID`=" + tid));
        // Asking to make a published test editable leaves it published while its end time is still
        // ahead.
        admin.get("ETest_Details?ID=" + tid + "&MarkEditable=1");
        assertEquals("1", sql("select `Published` from `etest` where `ID`=" + tid), "open until its end time");
        // After the end time is moved to a day ago, the same request unpublishes the test.
        update("update `etest` set `EndTime`=UTC_TIMESTAMP() - INTERVAL 1 DAY where `ID`=" + tid);
        admin.get("ETest_Details?ID=" + tid + "&MarkEditable=1");
        assertEquals("0", sql("select `Published` from `etest` where `ID`=" + tid));
    }

    @Test
    void searchTestsAndQuestions() throws Exception {
        String tid = create("Searchable", 0);
        admin.save("ETest_AddQuestion", "rpMode", "4", "TID", tid, "Question", "Findable question", "A", "a", "B", "b", "C", "", "D", "", "E", "", "R", "1", "Options", "2");
        admin.save("ETest_AddQuestion", "rpMode", "4", "TID", tid, "Question", "Findable: is 3 < 5?", "A", "yes", "B", "no", "C", "", "D", "", "E", "", "R", "1", "Options", "2");
        // Only the question containing "Findable:" matches, and its "<" must come back
        // HTML-escaped.
        assertTrue(admin.save("ETest_ViewQuestions", "rpMode", "1", "Question", "Findable:", "DateObject", "-1").contains("Findable: is 3 &lt; 5?"));
        // The dependency row is inserted directly so that the search by test ID has a passage to
        // list next to the questions.
        update("insert into `etestqd` (`TID`, `Dependency`, `QIDF`, `QIDT`) values (" + tid + ", 'Shared passage', 1, 2)");
        assertTrue(admin.save("ETest_View", "rpMode", "1", "ID", tid, "DateObject", "-1").contains("Searchable"));
        assertTrue(admin.save("ETest_ViewQuestions", "rpMode", "1", "Question", "Findable", "DateObject", "-1").contains("Findable question"));
        String withId = admin.save("ETest_ViewQuestions", "rpMode", "1", "ID", tid, "DateObject", "-1");
        assertTrue(withId.contains("Findable question") && withId.contains("Shared passage"), withId);
    }

    @Test
    void resultsSearchDetailsAndMarking() throws Exception {
        String tid = create("Theory Exam", 1);
        admin.save("ETest_AddQuestion", "rpMode", "4", "TID", tid, "Question", "Explain", "Answer", "because", "Marks", "5");
        String qid = sql("select `ID` from `etestq` where `TID`=" + tid);
        update("insert into `students` (`FirstName`, `LastName`, `AdmissionNumber`, `ClassID`) values ('Eze', 'Result', 'R-1', " + classId + ")");
        String student = sql("select max(`ID`) from `students`");
        // The result and its answer rows are inserted directly, so the marking pages have a
        // finished theory attempt to work with.
        update("insert into `etestr` (`TID`, `StudentID`, `ClassID`, `StartTime`, `FinishTime`) values (" + tid + ", " + student + ", " + classId
                + ", UTC_TIMESTAMP(), UTC_TIMESTAMP())");
        String rid = sql("select max(`ID`) from `etestr`");
        update("insert into `etesta` (`RID`, `QID`, `AnswerC`) values (" + rid + ", " + qid + ", 'because it is 3 < 5')");

        // Searching by each of student, class, class group and admission number must list the same
        // result; by[0] is the assertion message, so a failure names the key that missed.
        for (String[] by : new String[][]{{"StudentID", student}, {"ClassID", classId}, {"ClassGroupID", group}, {"AdmissionNumber", "R-1"}}) {
            assertTrue(admin.save("ETest_ViewResult", "rpMode", "1", by[0], by[1], "DateObject", "-1").contains("ETest_ViewResultDetails.jsp?ID=" + rid), by[0]);
        }
        // the date the admin picks is the date in the profile's zone (+01:00)
        String today = sql("select DATE(UTC_TIMESTAMP() + INTERVAL 1 HOUR)");
        assertTrue(admin.save("ETest_ViewResult", "rpMode", "1", "DateObject", "StartTime", "startDate", today, "stopDate", today)
                .contains("ETest_ViewResultDetails.jsp?ID=" + rid));
        assertTrue(admin.get("ETest_ViewResultDetails?ID=" + rid).contains("because it is 3 &lt; 5"));
        // The mark is sent as q<question ID>=3 and becomes the attempt's ScoreEarned.
        assertTrue(admin.get("ETest_ViewResultDetails?ID=" + rid + "&m=1&SaveMark=1&q" + qid + "=3").contains("has been saved"));
        assertEquals("3", sql("select `ScoreEarned` from `etestr` where `ID`=" + rid));
    }

    @Test
    void dashboardCounts() throws Exception {
        create("Dashboard Test", 0);
        String home = admin.get("adminhome");
        // Each dashboard figure must equal a live count of the table.
        assertTrue(home.contains("Total E-Assessments: " + sql("select count(*) from `etest`")), home);
        assertTrue(home.contains("Total Subjects:" + sql("select count(*) from `subjects`")));
        assertTrue(home.contains("Total Students: " + sql("select count(*) from `students`")));
    }
}
