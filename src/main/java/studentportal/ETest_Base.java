/*
 * Stamps an attempt's finish time and, for question type 0 only, scores it: each answer row whose
 * positive `RC` equals its question's positive `R` gets that question's `Marks`, then the
 * attempt's total and marking time are stored.
 */
package studentportal;

import unnamed.DbConnection;

public class ETest_Base extends PageStructure {

    public void finishAndScoreTest(DbConnection dbc, StudentSession ss, int finishedTestRID, int testId, int questionType) {

        dbc.executeUpdate("update `etestr` set `FinishTime` =UTC_TIMESTAMP() where `ID`=" + finishedTestRID + " and `TID`=" + testId);

        if (questionType == 0) {
            String answeredQuestions = " and `etesta`.`RC`>0";
            String gradedQuestions = " and `etestq`.`R`>0";
            dbc.executeUpdate("update `etesta`, `etestq` set `etesta`.`ScoreEarned`=`etestq`.`Marks` where `etesta`.`RID`=" + finishedTestRID + "" + " and `etestq`.`R`=`etesta`.`RC`" + gradedQuestions + answeredQuestions + " and `etestq`.`ID`=`etesta`.`QID` and `etestq`.`TID`=" + testId);
            // Must run after the per-answer update so the sum includes the scores just written;
            // answers that did not match keep whatever `ScoreEarned` they already had.
            dbc.executeUpdate("update `etestr` set `DateTimeMarked` =UTC_TIMESTAMP() ,`ScoreEarned` =(select sum(`ScoreEarned`) from `etesta` where `RID`=" + finishedTestRID + ")"
                    + " where `ID`=" + finishedTestRID + " and `TID`=" + testId);
        }
    }

}
