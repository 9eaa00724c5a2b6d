/*
 * Reuses ETest_Edit's form and save logic to create an e-assessment. Requests other than a save
 * get their ID swapped for the BLANK marker, and findTest answers that marker with a row of empty
 * defaults. A save first inserts a bare row for the user's current term and session, runs
 * ETest_Edit under the new ID, and then cleans up.
 */
package etest;

import basetools.ImportException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import session.UserProfile;
import unnamed.DbConnection;
import unnamed.QueryResult;

/**
 * Creates an e-assessment with ETest_Edit's form and checks: the form starts blank, and a save
 * adds the row that ETest_Edit then fills, or takes it away again when a check refuses it.
 */
@WebServlet(name = "ETest_Create", urlPatterns = {"/ETest_Create", "/ETest_Create.jsp"})
public class ETest_Create extends ETest_Edit {

    // Integer.MAX_VALUE as text, "2147483647", acts as an ID that findTest reads as "no test yet".
    static final String BLANK = Integer.MAX_VALUE + "";

    @Override
    public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserProfile user) throws ImportException, SQLException, IOException {
        processRequest(request, response, user, db);
        int rpMode = getRequestInt(request, "rpMode");
        // Only rpMode 4 and 5 insert a row; every other mode just shows the blank form.
        if (rpMode != 4 && rpMode != 5) {
            super.dispatchRpMode(withId(request, BLANK), response, db, user);
            return;
        }
        db.executeUpdate("insert into `etest` set `UserID`=" + user.getUserId() + ",`Instructions`=''"
                + ",`SubjectID`=" + getPositiveInt(request, "SubjectID")
                + ",`Term`=" + user.getCurrentTerm() + ",`Session`=" + user.getCurrentSessionId());
        // LAST_INSERT_ID is kept per connection, so it returns the row just inserted on this db.
        String id = db.getLastInsertId() + "";
        super.dispatchRpMode(withId(request, id), response, db, user);
        // Runs after ETest_Edit has handled the save: a row that still has no StartTime is
        // removed, so a refused save leaves no empty test behind.
        db.executeUpdate("delete from `etest` where `ID`=" + id + " and `StartTime` is null");
    }

    @Override
    protected QueryResult findTest(DbConnection db, Map q) {
        // Any real TID goes to ETest_Edit's lookup. Only the marker gets the constant row, which
        // has a real test's columns with empty or zero values, Type 1 and null times.
        if (!BLANK.equals(q.get("TID"))) {
            return super.findTest(db, q);
        }
        return db.executeQuery("select " + BLANK + " as `ID`, 1 as `Type`, '' as `Description`, '' as `Instructions`"
                + ", 0 as `SubjectID`, '' as `Subject`, 0 as `ClassGroupID`, '' as `GroupName`, 0 as `ClassID`, '' as `ClassName`"
                + ", 0 as `QuestionType`, 0 as `QDependency`, 0 as `RandomizeQ`, 0 as `RandomizeA`, 0 as `TimeAllowed`"
                + ", 0 as `TotalQuestionsTakable`, NULL as `StartTime`, NULL as `EndTime`, '' as `TermName`, '' as `SessionName`"
                + ", 0 as `TotalQuestions`, 0 as `TotalScoreObtainable`");
    }

    private HttpServletRequest withId(HttpServletRequest request, String id) {
        return new HttpServletRequestWrapper(request) {
            @Override
            public String getParameter(String name) {
                // Only the ID parameter is replaced; every other parameter still comes from the
                // wrapped request.
                return "ID".equals(name) ? id : super.getParameter(name);
            }
        };
    }
}
