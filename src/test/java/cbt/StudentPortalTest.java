/*
 * Drives the student side of the web portal through the servlets: sign-in, the list of tests,
 * taking and saving a test, the time limit, results, practice and sign-out. The fixture inserts a
 * class, a subject and a student with a unique admission number. `objectiveTest` inserts a
 * published two-question test, `signedInStudent` signs that student in, and `fields` reads the
 * answer inputs off a test page. Several tests switch a `config` flag off and back on in finally
 * to see the portal follow it.
 */
package cbt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The student portal through the real servlets. */
class StudentPortalTest extends WebTestBase {

    String classId, subject, student, admission;

    @BeforeEach
    void fixture() throws Exception {
        update("insert into `classtype` (`Name`) values ('Portal Type')");
        String type = sql("select max(`ID`) from `classtype`");
        update("insert into `classes` (`Name`, `Type`) values ('Portal Class', " + type + ")");
        classId = sql("select max(`ID`) from `classes`");
        update("insert into `subjects` (`Name`, `Type`) values ('Chemistry', " + type + ")");
        subject = sql("select max(`ID`) from `subjects`");
        // The nanosecond time makes the admission number unique, so each run signs in as its own
        // student.
        admission = "P-" + System.nanoTime();
        // The password is stored as a double SHA-1 of "secret", and the portal accepts "secret"
        // for it.
        update("insert into `students` (`FirstName`, `LastName`, `AdmissionNumber`, `ClassID`, `Password`) values ('Ngozi', 'Portal', '"
                + admission + "', " + classId + ", sha1(sha1('secret')))");
        student = sql("select max(`ID`) from `students`");
    }

    /** A published objective test of two questions (B for 2 marks, A for 3 marks) for the fixture's class. */
    String objectiveTest(String start, String end, int minutes) throws Exception {
        // start and end are inserted into the SQL as they are, so callers pass SQL expressions
        // like UTC_TIMESTAMP() - INTERVAL 1 HOUR. The totals match the two questions inserted
        // below: 2 questions and 2+3 = 5 marks.
        update("insert into `etest` (`Type`, `Description`, `Instructions`, `SubjectID`, `ClassID`, `QuestionType`, `TimeAllowed`, `TotalQuestions`,"
                + " `TotalQuestionsTakable`, `TotalScoreObtainable`, `StartTime`, `EndTime`, `Published`) values (3, 'Portal Test', 'Read carefully', "
                + subject + ", " + classId + ", 0, " + minutes + ", 2, 2, 5, " + start + ", " + end + ", 1)");
        String tid = sql("select max(`ID`) from `etest`");
        update("insert into `etestq` (`TID`, `Question`, `Marks`, `R`, `Options`, `A`, `B`, `C`) values (" + tid + ", 'First?', 2, 2, 3, 'x', 'y', 'z'),"
                + " (" + tid + ", 'Second?', 3, 1, 3, 'p', 'q', 'r')");
        return tid;
    }

    Browser signedInStudent() throws Exception {
        Browser browser = new Browser();
        // The student signs in with the admission number, and success replies with a script that
        // goes to etest_take.jsp.
        String reply = browser.post("login.jsp", Map.of("ID", admission, "Password", "secret"));
        assertTrue(reply.contains("window.location='etest_take.jsp'"), reply);
        return browser;
    }

    /** The answer field names of a test page, in question order. */
    static String[] fields(String page) {
        // Each match yields name=value, where the name is q followed by a number that may be
        // negative and the value is the answer currently saved. A page with no matches still
        // returns one empty string, not an empty array.
        Matcher m = Pattern.compile("id=\"qa_\\d+\" name=\"(q-?\\d+)\" value=\"(\\d+)\"").matcher(page);
        StringBuilder names = new StringBuilder();
        while (m.find()) {
            names.append(m.group(1)).append('=').append(m.group(2)).append(' ');
        }
        return names.toString().trim().split(" ");
    }

    @Test
    void resetPasswordThenSignIn() throws Exception {
        String reply = new Browser().signedIn().save("Webportal_ResetPassword", "rpMode", "4", "StudentID", student);
        // The new password is taken from the reply text; a missing match gives null, which the
        // next line reports.
        String password = find("reseted to: (\\w+)", reply);
        assertNotNull(password, reply);
        Browser browser = new Browser();
        browser.get("login.jsp");
        String before = browser.sessionId();
        assertTrue(browser.post("login.jsp", Map.of("ID", admission, "Password", password)).contains("etest_take.jsp"));
        // Student sessions are kept in `session2`, and the session id changes at sign-in, just as
        // it does for the administrator.
        assertEquals("1", sql("select count(*) from `session2` where `UID`=" + student));
        assertNotEquals(before, browser.sessionId());
        assertEquals(browser.sessionId(), sql("select `SessionID` from `session2` where `UID`=" + student));
        // the admin and a student in one browser: each sign-in keeps the other one's session
        browser.signedIn();
        assertTrue(browser.get("etest_take.jsp").contains("logout.jsp"));
        assertTrue(browser.post("login.jsp", Map.of("ID", admission, "Password", password)).contains("etest_take.jsp"));
        assertTrue(browser.get("adminhome").contains("Total E-Assessments"));
        // Signs in with the numeric student ID rather than the admission number, and with a wrong
        // password.
        assertTrue(new Browser().post("login.jsp", Map.of("ID", student, "Password", "wrong")).contains("wrong password"));
        update("update `config` set `allowlogin`=0");
        try {
            assertTrue(new Browser().post("login.jsp", Map.of("ID", admission, "Password", password)).contains("Sign-in is not allowed"));
        } finally {
            update("update `config` set `allowlogin`=1");
        }
    }

    @Test
    void takeSaveComeBackAndFinish() throws Exception {
        String tid = objectiveTest("UTC_TIMESTAMP() - INTERVAL 1 HOUR", "UTC_TIMESTAMP() + INTERVAL 1 DAY", 30);
        // The doubled quote stores one apostrophe, which the list must then escape inside the
        // JavaScript confirm text.
        update("update `etest` set `Description`='Ada''s Test' where `ID`=" + tid);
        Browser browser = signedInStudent();
        String list = browser.get("etest_take.jsp");
        assertTrue(list.contains("etest_take_pre.jsp?ID=" + tid));
        assertTrue(list.contains("confirm('Are you sure you want to take: Ada\\&#39;s Test Now?')"), list);
        assertTrue(browser.get("etest_take_pre.jsp?ID=" + tid).contains("Read carefully"));
        String page = browser.get("etest_take_start.jsp?ID=" + tid);
        // Opening the start page creates the attempt, and its ID comes back as the hidden RID
        // field.
        String rid = find("name=\"RID\" value=\"(\\d+)\"", page);
        String[] q = fields(page);
        assertEquals(2, q.length, page);

        Map<String, String> form = new LinkedHashMap<>(Map.of("TID", tid, "RID", rid));
        form.put(q[0].split("=")[0], "2");
        // A save without "finish" replies with just "1" and keeps the answer, so reopening the
        // page shows the first field at 2.
        assertEquals("1", browser.post("etest_take_submit.jsp", form).trim());
        assertEquals(q[0].split("=")[0] + "=2", fields(browser.get("etest_take_start.jsp?ID=" + tid))[0]);

        form.put(q[1].split("=")[0], "1");
        form.put("finish", "FINISH/SUBMIT");
        // Both answers are right (2 for First?, 1 for Second?), so finishing scores 2 + 3 = 5.
        assertTrue(browser.post("etest_take_submit.jsp", form).contains("Your answers have been submitted"));
        assertEquals("5", sql("select `ScoreEarned` from `etestr` where `ID`=" + rid));
        assertTrue(browser.get("etest_take_start.jsp?ID=" + tid).contains("completed/submited this assessment already"));
        // Posting the form again after finishing must not produce the confirmation.
        assertFalse(browser.post("etest_take_submit.jsp", form).contains("have been submitted"));
    }

    @Test
    void runningOutOfTimeFinishes() throws Exception {
        String tid = objectiveTest("UTC_TIMESTAMP() - INTERVAL 1 HOUR", "UTC_TIMESTAMP() + INTERVAL 1 DAY", 1);
        Browser browser = signedInStudent();
        String rid = find("name=\"RID\" value=\"(\\d+)\"", browser.get("etest_take_start.jsp?ID=" + tid));
        // Moving the start five minutes back against a one-minute limit means the next page load
        // finds the time used up and closes the attempt.
        update("update `etestr` set `StartTime`=UTC_TIMESTAMP() - INTERVAL 5 MINUTE where `ID`=" + rid);
        assertTrue(browser.get("etest_take_start.jsp?ID=" + tid).contains("used up the allowed time"));
        assertEquals("1", sql("select !ISNULL(`FinishTime`) from `etestr` where `ID`=" + rid));
    }

    @Test
    void resultsAsTheSettingAllows() throws Exception {
        String tid = objectiveTest("UTC_TIMESTAMP() - INTERVAL 2 DAY", "UTC_TIMESTAMP() - INTERVAL 1 DAY", 30);
        // A marked result is inserted directly for a test that has already ended, so the results
        // pages have something to show.
        update("insert into `etestr` (`TID`, `StudentID`, `ClassID`, `StartTime`, `FinishTime`, `DateTimeMarked`, `ScoreEarned`) values ("
                + tid + ", " + student + ", " + classId + ", UTC_TIMESTAMP() - INTERVAL 2 DAY, UTC_TIMESTAMP() - INTERVAL 2 DAY, UTC_TIMESTAMP(), 3)");
        String rid = sql("select max(`ID`) from `etestr`");
        String qid = sql("select min(`ID`) from `etestq` where `TID`=" + tid);
        update("insert into `etesta` (`RID`, `QID`, `RC`, `ScoreEarned`) values (" + rid + ", " + qid + ", 2, 2)");
        Browser browser = signedInStudent();
        assertTrue(browser.get("etest_result.jsp").contains("etest_result_details.jsp?ID=" + rid));
        assertTrue(browser.get("etest_result_details.jsp?ID=" + rid).contains("First?"));
        update("update `config` set `allowetestresultview`=0");
        try {
            assertFalse(signedInStudent().get("etest_result.jsp").contains("etest_result_details.jsp?ID=" + rid));
        } finally {
            update("update `config` set `allowetestresultview`=1");
        }
    }

    @Test
    void practiseAnEndedTest() throws Exception {
        String tid = objectiveTest("UTC_TIMESTAMP() - INTERVAL 2 DAY", "UTC_TIMESTAMP() - INTERVAL 1 DAY", 30);
        Browser browser = signedInStudent();
        assertTrue(browser.get("etest_practise.jsp").contains("etest_practise_pre.jsp?ID=" + tid));
        assertTrue(browser.get("etest_practise_pre.jsp?ID=" + tid).contains("etest_practise_start.jsp?ID=" + tid));
        String[] q = fields(browser.get("etest_practise_start.jsp?ID=" + tid));
        assertEquals(2, q.length);
        // First? is answered right (2 marks) and Second? wrong (3 instead of 1), so the practice
        // score shown is 2.
        Map<String, String> form = new LinkedHashMap<>(Map.of("TID", tid, q[0].split("=")[0], "2", q[1].split("=")[0], "3"));
        assertTrue(browser.post("etest_practise_submit.jsp", form).contains("$('#scoreeaned').text('2')"));
        update("update `config` set `allowetestpractise`=0");
        try {
            assertFalse(signedInStudent().get("etest_practise.jsp").contains("etest_practise_pre.jsp?ID=" + tid));
        } finally {
            update("update `config` set `allowetestpractise`=1");
        }
    }

    @Test
    void signOut() throws Exception {
        Browser browser = signedInStudent();
        assertTrue(browser.get("etest_take.jsp").contains("logout.jsp"));
        browser.get("logout.jsp");
        // Signing out removes the student's `session2` row, and after that the portal sends the
        // browser back to the sign-in page.
        assertEquals("0", sql("select count(*) from `session2` where `UID`=" + student));
        assertTrue(browser.get("etest_take.jsp").contains("window.location='login.jsp'"));
    }
}
