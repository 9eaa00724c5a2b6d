/*
 * Drives the admin pages end to end through WebTestBase's Browser and checks both the HTML replies
 * and the rows left behind, using sql and update. Each test signs in afresh and creates its own
 * class types, classes, subjects or students. It then reads their IDs back either with max(`ID`)
 * or by the names it inserted, so those names need to be distinct within their tables.
 */
package cbt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The admin pages as utils_c.js posts their forms. */
class AdminPagesTest extends WebTestBase {

    @Test
    void pagesCarryTheMenuAndScripts() throws Exception {
        // Any admin page carries the sidebar menu with a link to Class_Create and loads
        // utils_c.js.
        String page = new Browser().signedIn().get("Class_View");
        assertTrue(page.contains("main-sidebar") && page.contains("href=\"Class_Create.jsp\""));
        assertTrue(page.contains("/res/js/utils_c.js"));
    }

    @Test
    void classTypesCreateRenameList() throws Exception {
        Browser admin = new Browser().signedIn();
        // ID 0 means a new row, which gets the highest ID and is then renamed by posting that ID.
        assertTrue(admin.save("Class_TypeEdit", "ID", "0", "Name", "Junior").contains("Added"));
        String id = sql("select max(`ID`) from `classtype`");
        assertTrue(admin.save("Class_TypeEdit", "ID", id, "Name", "Junior Secondary").contains("Updated"));
        assertTrue(admin.get("Class_TypeView").contains("Junior Secondary"));
        // Saving with Status 0 disables the type in the table.
        admin.save("Class_TypeEdit", "ID", id, "Name", "Junior Secondary", "Status", "0");
        assertEquals("0", sql("select `Status` from `classtype` where `ID`=" + id));
    }

    @Test
    void classGroupsCreateRenameList() throws Exception {
        Browser admin = new Browser().signedIn();
        assertTrue(admin.save("Class_GroupEdit", "ID", "0", "Name", "JSS1").contains("Added"));
        String id = sql("select max(`ID`) from `classgroup`");
        assertTrue(admin.save("Class_GroupEdit", "ID", id, "Name", "JSS One").contains("Updated"));
        assertTrue(admin.get("Class_GroupView").contains("JSS One"));
    }

    @Test
    void classesCreateEditSearchAndPick() throws Exception {
        Browser admin = new Browser().signedIn();
        update("insert into `classtype` (`Name`) values ('Senior')");
        update("insert into `classgroup` (`Name`) values ('SS1')");
        String type = sql("select max(`ID`) from `classtype`"), group = sql("select max(`ID`) from `classgroup`");
        // An empty Name is refused with a message before any class is stored.
        assertTrue(admin.save("Class_Create", "rpMode", "4", "Type", type, "Group", group, "Name", "").contains("Name not provided"));
        for (String name : new String[]{"SS1 Gold", "SS1 Blue", "SS1 Red"}) {
            assertTrue(admin.save("Class_Create", "rpMode", "4", "Type", type, "Group", group, "Name", name).contains("successfully registered"));
        }
        String id = sql("select `ID` from `classes` where `Name`='SS1 Red'");
        admin.save("Class_Edit", "ID", id, "Type", type, "Group", group, "Name", "SS1 Green", "Status", "1");
        assertEquals("SS1 Green", sql("select `Name` from `classes` where `ID`=" + id));

        // "SS1 " with its trailing space matches the three classes made above, and RowLimit 2
        // spreads them over two pages.
        String first = admin.save("Class_View", "rpMode", "1", "Name", "SS1 ", "RowLimit", "2");
        assertTrue(first.contains("Showing rows 1 to 2 of 3") && first.contains("pU.submitpagenatedform2(this,2,2,3)"), first);
        // Asking from startRow 2 with the known total of 3 gives the last page, row 3 only;
        // startRow counts from 0 while the shown rows count from 1.
        String second = admin.save("Class_View", "rpMode", "1", "Name", "SS1 ", "RowLimit", "2", "startRow", "2", "TotalRecords", "3");
        assertTrue(second.contains("Showing rows 3 to 3 of 3"), second);
        // The picker lists the renamed class, with its ID carried in the link's R_ class name.
        assertTrue(admin.save("Class_PopJS", "rpMode", "1", "Name", "Green").contains("pU.classpicker.setSelectedValue_Hide(this)\" class=\"link R_" + id));
        // With _noUI the picker returns its bare form, which posts back to Class_PopJS.jsp.
        assertTrue(admin.post("Class_PopJS", Map.of("_noUI", "1")).contains("action=\"Class_PopJS.jsp\""));
        // a name as the sync stores it, unescaped
        update("insert into `classes` (`Name`, `Type`, `Group`) values ('Arts & Science', " + type + ", " + group + ")");
        // The stored & has to come out escaped as &amp; inside the attribute.
        assertTrue(admin.save("Class_PopJS", "rpMode", "2", "Name", "Arts").contains("Name=\"Arts &amp; Science\""));
    }

    @Test
    void moveStudentsByEachOption() throws Exception {
        Browser admin = new Browser().signedIn();
        update("insert into `classtype` (`Name`) values ('Move Type')");
        String type = sql("select max(`ID`) from `classtype`");
        // Three classes of one type: A is the source, and B and C are destinations.
        update("insert into `classes` (`Name`, `Type`) values ('Move A', " + type + "), ('Move B', " + type + "), ('Move C', " + type + ")");
        String a = sql("select `ID` from `classes` where `Name`='Move A'");
        String b = sql("select `ID` from `classes` where `Name`='Move B'");
        String c = sql("select `ID` from `classes` where `Name`='Move C'");
        update("insert into `students` (`FirstName`, `LastName`, `ClassID`) values ('Ada', 'Move', " + a + "), ('Bola', 'Move', " + a + ")");
        String ada = sql("select `ID` from `students` where `FirstName`='Ada' and `LastName`='Move'");

        // MoveOption 2 moves the listed student IDs to DestClass.
        String moved = admin.save("Class_Move", "rpMode", "4", "MoveOption", "2", "StudentIDs", ada, "DestClass", b);
        assertTrue(moved.contains("Student(s) with ID: '" + ada + "'  Successfully Transfered"), moved);
        assertEquals(b, sql("select `ClassID` from `students` where `ID`=" + ada));
        // The move page now shows one student in B.
        assertTrue(admin.get("Class_Move").contains("Move B : Move Type [1 Students]"));
        // MoveOption 1 moves whole source classes and is refused when the destination already has
        // students. A keeps its one remaining student, as its TotalInClass shows.
        String refused = admin.save("Class_Move", "rpMode", "4", "MoveOption", "1", "SourceClasses", a, "DestClass", b);
        assertTrue(refused.contains("Destination Class already has some Student records"), refused);
        assertEquals("1", sql("select `TotalInClass` from `classes` where `ID`=" + a));
        // With C empty, both A and B move, so both Move students end up in C.
        admin.save("Class_Move", "rpMode", "4", "MoveOption", "1", "SourceClasses", a + "," + b, "DestClass", c);
        assertEquals("2", sql("select count(*) from `students` where `LastName`='Move' and `ClassID`=" + c));
        // MoveOption 0 pairs each ticked MoveFrom_ class with its MoveTo_ target; here C goes back
        // to A.
        admin.save("Class_Move", "rpMode", "4", "MoveOption", "0", "MoveFrom_" + c, "on", "MoveTo_" + c, a);
        assertEquals("2", sql("select count(*) from `students` where `LastName`='Move' and `ClassID`=" + a));
    }

    @Test
    void subjectsCreateEditSearchAndPick() throws Exception {
        Browser admin = new Browser().signedIn();
        update("insert into `classes` (`Name`, `Type`) values ('Subject Class', 1)");
        String classId = sql("select `ID` from `classes` where `Name`='Subject Class'");
        // Makes sure type 1 exists with Status 1, whether the row was there before or not.
        update("insert into `classtype` (`ID`, `Name`) values (1, 'Primary') on duplicate key update `Status`=1");
        assertTrue(admin.save("Subject_Create", "rpMode", "4", "Type", "1", "Name", "Mathematics").contains("successfully registered"));
        String id = sql("select `ID` from `subjects` where `Name`='Mathematics'");
        admin.save("Subject_Edit", "ID", id, "Type", "1", "Name", "Further Mathematics", "Status", "1");
        assertEquals("Further Mathematics", sql("select `Name` from `subjects` where `ID`=" + id));
        assertTrue(admin.save("Subject_View", "rpMode", "1", "Name", "Further").contains("Further Mathematics"));
        assertTrue(admin.save("Subject_PopJS", "rpMode", "1", "Name", "Further").contains("pU.subjectpicker.setSelectedValue_Hide(this)"));
        // The combo for a class of type 1 offers the new type 1 subject as an option.
        assertTrue(admin.get("Subject_ViewForCLassConbo?ClassID=" + classId).contains("<option value=\"" + id + "\""));
    }

    @Test
    void studentsSearchAndPick() throws Exception {
        Browser admin = new Browser().signedIn();
        update("insert into `classes` (`Name`, `Type`) values ('Search Class', 1)");
        String classId = sql("select `ID` from `classes` where `Name`='Search Class'");
        update("insert into `students` (`FirstName`, `LastName`, `AdmissionNumber`, `ClassID`) values ('Chidi', 'Search', 'ADM-77', " + classId + ")");
        // The same student is found by name, by admission number and by class.
        assertTrue(admin.save("Cust_View", "rpMode", "1", "StudentName", "Chidi").contains("ADM-77"));
        assertTrue(admin.save("Cust_View", "rpMode", "1", "AdmissionNumber", "ADM-77").contains("Chidi"));
        assertTrue(admin.save("Cust_View", "rpMode", "1", "ClassID", classId).contains("Chidi"));
        assertTrue(admin.save("Cust_PopJS", "rpMode", "1", "StudentName", "Chidi").contains("pU.studentpicker.setSelectedValue_Hide(this)"));
    }

    @Test
    void studentsRegisterWithANameIntoAClass() throws Exception {
        Browser admin = new Browser().signedIn();
        update("insert into `classes` (`Name`, `Type`) values ('Register Class', 1)");
        String classId = sql("select `ID` from `classes` where `Name`='Register Class'");
        // A blank first name is refused, and no student row is written.
        String refused = admin.save("Cust_Create", "rpMode", "4", "FirstName", " ", "LastName", "Register", "ClassID", classId);
        assertTrue(refused.contains("Name not provided"), refused);
        assertEquals("0", sql("select count(*) from `students` where `LastName`='Register'"));
        String reply = admin.save("Cust_Create", "rpMode", "4", "FirstName", "Efe", "MiddleName", "Oma", "LastName", "Register",
                "AdmissionNumber", "REG-1", "ClassID", classId);
        // The reply names the new ID. The view then lists the name as surname, first name and
        // middle name.
        assertTrue(reply.contains("Student with ID: " + sql("select `ID` from `students` where `LastName`='Register'") + "  successfully registered"), reply);
        assertTrue(admin.save("Cust_View", "rpMode", "1", "AdmissionNumber", "REG-1").contains("Register Efe Oma"));
        // Registering the student raises the class's TotalInClass to 1.
        assertEquals("1", sql("select `TotalInClass` from `classes` where `ID`=" + classId));
    }

    @Test
    void studentsEditNameClassAndStatus() throws Exception {
        Browser admin = new Browser().signedIn();
        update("insert into `classes` (`Name`, `Type`) values ('Edit From', 1), ('Edit To', 1)");
        String from = sql("select `ID` from `classes` where `Name`='Edit From'"), to = sql("select `ID` from `classes` where `Name`='Edit To'");
        update("insert into `students` (`FirstName`, `LastName`, `AdmissionNumber`, `ClassID`) values ('Femi', 'Edit', 'EDT-1', " + from + ")");
        String id = sql("select `ID` from `students` where `LastName`='Edit'");
        String form = admin.get("Cust_Edit.jsp?ID=" + id);
        assertTrue(form.contains("value=\"Femi\"") && form.contains("value=\"EDT-1\"") && form.contains("Edit From"), form);
        String reply = admin.save("Cust_Edit", "ID", id, "FirstName", "Funmi", "LastName", "Edit", "AdmissionNumber", "EDT-2", "ClassID", to, "Status", "0");
        assertTrue(reply.contains("Student with ID: " + id + "  Successfully Updated"), reply);
        // One query checks the new name, admission number and status 0, and that the counts moved:
        // the old class now has 0 and the new one 1.
        assertEquals("Funmi|EDT-2|0|0|1", sql("select concat_ws('|', `FirstName`, `AdmissionNumber`, `Status`, (select `TotalInClass` from `classes` where `ID`=" + from
                + "), (select `TotalInClass` from `classes` where `ID`=" + to + ")) from `students` where `ID`=" + id));
        // ID 0 gives the not-found message instead of a form.
        assertTrue(admin.get("Cust_Edit.jsp?ID=0").contains("Student not found"));
    }

    @Test
    void studentsImportFromACsvFile() throws Exception {
        Browser admin = new Browser().signedIn();
        update("insert into `classes` (`Name`, `Type`) values ('Import Class', 1)");
        String classId = sql("select `ID` from `classes` where `Name`='Import Class'");
        // the last row ends before its Adm No, and the file's name comes with a folder
        String csv = "First Name,Surname,Class,Adm No\nIfe,Import," + classId + ",IMP-1\nJide,Import," + classId + ",IMP-2\nKemi,Import," + classId + ",IMP-3\nLola,Import," + classId + "\n";
        // action 1 with rowheader 1 previews the file; header names become option values with
        // spaces turned into underscores, as Adm_No shows.
        String preview = admin.upload("Cust_Create_Import", "file_csv", "exports/students.csv", csv.getBytes(), "rpMode", "4", "action", "1", "rowheader", "1");
        assertTrue(preview.contains("<td>Jide</td>") && preview.contains("<option value='Adm_No'>"), preview);
        // action 2 imports with each field mapped to a column name, and MiddleName is mapped to
        // nothing. All four rows count, including the short last one.
        String reply = admin.save("Cust_Create_Import", "rpMode", "4", "action", "2", "FirstName", "First_Name", "MiddleName", "",
                "LastName", "Surname", "AdmissionNumber", "Adm_No", "ClassID", "Class");
        assertTrue(reply.contains("Total records of 4 imported."), reply);
        assertTrue(admin.save("Cust_View", "rpMode", "1", "AdmissionNumber", "IMP-3").contains("Import Kemi"));
        // Every imported student counts toward the class, 4 in all.
        assertEquals("4", sql("select `TotalInClass` from `classes` where `ID`=" + classId));
    }

    @Test
    void changePassword() throws Exception {
        Browser admin = new Browser().signedIn();
        try {
            admin.save("User_Cpass", "rpMode", "4", "OPassword", "wrong", "NPassword", "New#Pass1");
            // A wrong old password leaves the stored hash unchanged.
            assertEquals("1", sql("select count(*) from `users_pw` where `UID`=1 and `Password`=sha1(sha1('admin'))"));
            admin = new Browser().signedIn();
            assertTrue(admin.save("User_Cpass", "rpMode", "4", "OPassword", "admin", "NPassword", "New#Pass1").contains("Password changed"));
            // The new password then signs user 1 in and leads to the admin home page.
            assertTrue(new Browser().signIn("1", "New#Pass1", null).contains("adminhome.jsp"));
        } finally {
            // The admin password is restored even when an assertion fails, so the other tests can
            // still sign in.
            update("update `users_pw` set `Password`=sha1(sha1('admin')) where `UID`=1");
        }
    }

    @Test
    void expiredSessionShowsLockScreenAndSigningInThereGoesOn() throws Exception {
        Browser admin = new Browser().signedIn();
        String page = admin.get("Class_GroupView");
        // Setting every session's LastUpdated an hour back makes the current session count as
        // expired.
        update("update `session` set `LastUpdated`=UTC_TIMESTAMP() - INTERVAL 1 HOUR");
        // An expired session answers a save with the lock-screen call instead of the page.
        assertTrue(admin.post("Class_GroupEdit", Map.of("rpMode", "5", "_noUI", "1")).contains("pU.showScreenLoginLock()"));

        // The lock screen posts under field names kept in the page's formdata, which is Base64
        // text split on ";". The first name takes the user ID and the second the password.
        String formdata = find("<input  name=\"formdata\" type=\"hidden\"  value=\"([^\"]+)\"", page);
        String[] names = new String(java.util.Base64.getDecoder().decode(formdata)).split(";");
        Map<String, String> lock = new LinkedHashMap<>();
        lock.put("formdata", formdata);
        lock.put("Cpage", "-1");
        lock.put(names[0], "1");
        lock.put(names[1], "admin");
        // Signing in through the lock removes it, and the same browser can save again without a
        // new sign-in.
        assertTrue(admin.post("loginexec.jsp", lock).contains("pU.removeScreenLoginLock()"));
        assertTrue(admin.save("Class_GroupEdit", "ID", "0", "Name", "After Lock").contains("Added"));
    }
}
