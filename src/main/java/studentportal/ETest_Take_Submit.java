/*
 * Receives the answer form of a running test. A plain save goes through renderPage, which stores
 * the answers and replies with only "1" or the error text. A finish goes through the base page,
 * where writeContent stores the answers and shows a message. saveAnswers checks that the attempt
 * is the student's own and still open, rebuilds the field-name prefix from the test's details, and
 * updates each answer row whose field was posted.
 */
package studentportal;

import basetools.ImportException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.DbConnection;
import unnamed.QueryResult;

/**
 * Stores the answers that ETest_Take_Start's form posts: a save (autosave too) replies 1;
 * FINISH/SUBMIT, or the end of the time, also finishes and scores the test.
 */
@WebServlet(name = "sp_ETest_Take_Submit", urlPatterns = {"/etest_take_submit", "/etest_take_submit.jsp"})
public class ETest_Take_Submit extends ETest_Base {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, StudentSession profile) throws ImportException {
        if (isFinish(request)) {
            super.renderPage(request, response, conn, profile);
            return;
        }
        StringBuilder page = new StringBuilder();
        // The page's secured step runs before anything is stored.
        renderSecured(request, response, page, conn, profile);
        String error = saveAnswers(request, conn, profile);
        // The form's script gets "1" on success; any other reply is the reason the save failed.
        appendIfNotNull(page, error == null ? "1" : error);
        flushOutput(response, page);
    }

    @Override
    public void writeContent(HttpServletRequest request, StringBuilder page, DbConnection conn, StudentSession su) {
        String error = saveAnswers(request, conn, su);
        if (error == null) {
            writeSuccess(page, conn, su, "Your answers have been submitted");
        } else {
            writeError(page, conn, su, error);
        }
        appendIfNotNull(page, "<p><a href='etest_take.jsp'>Back to the E-Assessments</a></p>");
    }

    private boolean isFinish(HttpServletRequest request) {
        // Either button counts as finishing, and any non-blank value is enough.
        return isNotBlank(getRequestText(request, "finish")) || isNotBlank(getRequestText(request, "savefinish"));
    }

    /** Returns null when the answers are stored, else the reason they are not. */
    private String saveAnswers(HttpServletRequest request, DbConnection conn, StudentSession su) {
        int tid = getEscapedPositiveInt(request, "TID");
        int rid = getEscapedPositiveInt(request, "RID");
        // The conditions tie the attempt RID to the given TID, to the signed-in student and to a
        // null FinishTime. A finished or foreign attempt therefore finds no row.
        QueryResult test = conn.executeQuery("select `etest`.* from `etestr`,`etest` where `etestr`.`TID`=`etest`.`ID`"
                + " and `etestr`.`ID`=" + rid + " and `etestr`.`TID`=" + tid + " and `etestr`.`StudentID`=" + su.getUserId()
                + " and ISNULL(`etestr`.`FinishTime`)");
        if (!test.next()) {
            test.close();
            return "This assessment is not open for you or has been submitted already";
        }
        int questionType = test.getInt("QuestionType");
        // the answer fields are named as ETest_Take_Start names them
        int gidprefix = md5Hex(su.getUserId() + tid + test.getString("Description")
                + test.getTimestamp("StartTime").getTime() + test.getTimestamp("EndTime").getTime()).hashCode();
        test.close();
        QueryResult answers = conn.executeQuery("select `QID` from `etesta` where `RID`=" + rid);
        while (answers.next()) {
            // Each question's field is "q" followed by twice its QID plus the prefix. For example,
            // QID 5 with prefix 100 gives q110.
            String name = "q" + (answers.getInt("QID") * 2 + gidprefix);
            // Questions whose field was not posted keep the answer already stored.
            if (getRequestText(request, name) == null) {
                continue;
            }
            // Objective tests (type 0) store the chosen option number in RC; any other type stores
            // the text in AnswerC.
            conn.executeUpdate("update `etesta` set " + (questionType == 0 ? "`RC`=" + toInt(getRequestText(request, name))
                    : "`AnswerC`='" + getRequestSql(request, name) + "'") + " where `RID`=" + rid + " and `QID`=" + answers.getInt("QID"));
        }
        answers.close();
        // Scoring happens only after every posted answer has been stored.
        if (isFinish(request)) {
            finishAndScoreTest(conn, su, rid, tid, questionType);
        }
        return null;
    }
}
