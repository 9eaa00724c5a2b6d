/*
 * Edits one question of an unpublished e-assessment. The page loads the assessment header and the
 * question row, then either shows an edit form or saves the submitted values. The assessment is
 * looked up through TestQueryBuilder by TID and Published=0, and also by the current user's ID for
 * any user other than ID 1. If no assessment or no question matches, nothing is rendered. rpMode
 * picks the branch: 1 and 2 add no content, 4 and 5 validate, save the question and adjust the
 * assessment's total score, and any other value builds the form, which posts back with rpMode 5.
 * All output collects in one StringBuilder that renderPageScripts receives at the end.
 */
package etest;

import basetools.ImportException;
import java.io.IOException;

import basetools.TestQueryBuilder;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import session.UserProfile;

import unnamed.DbConnection;
import unnamed.QueryResult;

@WebServlet(name = "ETest_EditQuestion", urlPatterns = {"/ETest_EditQuestion", "/ETest_EditQuestion.jsp"})
public class ETest_EditQuestion extends basetools.BaseServlet {
    // Entry point for every request to this servlet. Control flows from the ID checks, to the
    // assessment lookup, to the question lookup, and then to the rpMode switch, each step nested
    // inside the success of the one before.
    @Override
    public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response, DbConnection dbConnection, UserProfile userProfile) throws ImportException, SQLException, IOException {
        processRequest(request, response, userProfile,dbConnection);
         
        isRequestAllowed(request, userProfile, dbConnection,  "113,114,115", true);
        String scriptName = getScriptName(request);
        StringBuilder content=new StringBuilder();
        int rpMode = getRequestInt(request, "rpMode");
        int TID = getPositiveInt(request, "TID");
        int ID = getPositiveInt(request, "ID");
        // A TID or ID of 0 stops the method before any query or output, so the response gets no
        // page content from this method.
        if(TID==0){
            return;
        }
        if(ID==0){
            return;
        }
        // These defaults are never shown, because every branch runs only after both rows are found
        // and these locals are reassigned from them.
        int Type=0;
        String TypeDescription="";
        String Description="";
        String Subject="";
        String GroupName="";
        String ClassName="";
        int QuestionType=0;
        int QDependency=0;
        int RandomizeQ=0;
        int RandomizeA=0;
        int TimeAllowed=0;
        String StartTime="";
        String EndTime="";
        String TermName="";
        String SessionName="";
        int TotalQuestions=0;
        int TotalScoreObtainable=0;
        String Question="";
        String Answer="";
        int Marks=0;
        String A="";
        String B="";
        String C="";
        String D="";
        String E="";
        int R=0;
        int Options=5;

       // Each entry narrows the assessment lookup that TestQueryBuilder builds.
       Map<String,String> criteria=new HashMap<String,String>();
        criteria.put("TID",TID+"");
       // User ID 1 gets no user filter, so that account can edit questions of any user's
       // assessment.
       if(userProfile.getUserId()!=1){
            //restrict to tests of the current user
           criteria.put("UserID",userProfile.getUserId()+"");
       }
       // Only unpublished assessments match, so a published assessment's questions cannot be
       // loaded or changed here.
       criteria.put("Published","0");
       // The builder's text is prefixed with "SELECT", so it supplies the column list and
       // everything after it.
       QueryResult rs=dbConnection.executeQuery("SELECT "+ TestQueryBuilder.buildTestQuery(criteria));
       if(rs.next()){
            Type=rs.getInt("Type");
            TypeDescription=rs.getString("TypeDescription");
            Description=rs.getString("Description");
            Subject=rs.getString("Subject");
            GroupName=rs.getString("GroupName");
            ClassName=rs.getString("ClassName");
            QuestionType=rs.getInt("QuestionType");
            QDependency=rs.getInt("QDependency");
            RandomizeQ=rs.getInt("RandomizeQ");
            RandomizeA=rs.getInt("RandomizeA");
            TimeAllowed=rs.getInt("TimeAllowed");
            // Start and end times are converted to the user's time zone only for display in the
            // header table.
            StartTime=convertDateAmPm(userProfile.timeZone,rs.getString("StartTime"));
            EndTime=convertDateAmPm(userProfile.timeZone,rs.getString("EndTime"));
            TermName=rs.getString("TermName");
            SessionName=rs.getString("SessionName");
            TotalQuestions=rs.getInt("TotalQuestions");
            TotalScoreObtainable=rs.getInt("TotalScoreObtainable");


            // Matching on both ID and TID means a question is loaded only if it belongs to the
            // assessment that passed the checks above.
            rs=dbConnection.executeQuery("SELECT * FROM `etestq` where  `ID`="+ID + " and `TID`="+TID);
            if(rs.next()){

                Question=rs.getString("Question");
                Answer=rs.getString("Answer");
                Marks=rs.getInt("Marks");
                // This keeps the stored mark, because Marks is overwritten by the form value
                // before the total score is recalculated.
                int questionMark=rs.getInt("Marks");
                A=rs.getString("A");
                B=rs.getString("B");
                C=rs.getString("C");
                D=rs.getString("D");
                E=rs.getString("E");
                R=rs.getInt("R");
                Options=rs.getInt("Options");

                // 1 and 2 render the page without content, 4 and 5 save, and every other value,
                // including 0 when rpMode is absent, shows the form.
                switch (rpMode) {
                    case 1:
                    case 2:
                        break;
                    //edit
                    case 4:
                    case 5:
                        try {
                            // Runs before any field is read, so if it throws, the catch below
                            // handles it and no update is made.
                            checkFormSubmission(request,dbConnection,userProfile);
                            Question=getRequestText(request, "Question" );
                            // Answer is read from the form only for theory questions. For
                            // objective questions, the stored Answer is written back unchanged.
                            if(QuestionType==1){
                                Answer=getRequestHtml(request, "Answer" );
                            }
                            Marks= getPositiveInt(request, "Marks");
                            if(QuestionType==0) {
                                A = getRequestText(request, "A");
                                B = getRequestText(request, "B");
                                C = getRequestText(request, "C");
                                D = getRequestText(request, "D");
                                E = getRequestText(request, "E");
                                R = getPositiveInt(request, "R");
                                Options= getPositiveInt(request, "Options");
                            }
                            // Exceptions thrown by these checks reach the generic catch, so their
                            // message becomes a pending notice and neither table is updated.
                            if(Question.trim().isEmpty()){
                                throw new Exception("Question was not specified");
                            }
                            // A Marks value of 0 is saved as 1, so a question always adds at least
                            // one point to the total.
                            if(Marks==0){
                                Marks=1;
                            }
                            String sqlA;
                            String sqlB;
                            String sqlC;
                            String sqlD;
                            String sqlE;
                            // For theory questions, the option columns get the unquoted word NULL,
                            // so SQL NULL is stored. R becomes 0, and the Options value read from
                            // the row is kept.
                            if(QuestionType==1){
                                //theory
                                A="NULL";
                                B="NULL";
                                C="NULL";
                                D="NULL";
                                E="NULL";
                                sqlA=A;
                                sqlB=B;
                                sqlC=C;
                                sqlD=D;
                                sqlE=E;
                                R=0;
                            }else{
                                //objective
                                if(A.isEmpty() && B.isEmpty() && C.isEmpty() && D.isEmpty() && E.isEmpty() ){
                                    throw new Exception("No Answer Option(s) was provided");
                                }
                                sqlA="'"+A+"'";
                                sqlB="'"+B+"'";
                                sqlC="'"+C+"'";
                                sqlD="'"+D+"'";
                                sqlE="'"+E+"'";
                                if(R==0){
                                    throw new Exception("No Option was selected as the right answer");
                                }
                            }
                            // The WHERE clause uses only ID, because the question's TID was
                            // already matched when it was loaded.
                            dbConnection.executeUpdate("update `etestq`  set `Question`='"+Question +"' "
                                    +",`Answer`='"+Answer +"' "
                                    +",`Marks`='"+Marks +"' "
                                    +",`R`='"+R +"' "
                                    +",`Options`='"+Options +"' "
                                    +",`A`="+ sqlA +" "
                                    +",`B`="+ sqlB +" "
                                    +",`C`="+ sqlC +" "
                                    +",`D`="+ sqlD +" "
                                    +",`E`="+ sqlE +" " +
                                    " where `ID`="+ID);

                            // The total changes by the difference between the old and new marks.
                            // For example, with a stored total of 20, an old mark of 2 and a new
                            // mark of 5, the total becomes 20-2+5=23.
                            dbConnection.executeUpdate(  "update `etest` set `TotalScoreObtainable`=`TotalScoreObtainable`-"+ questionMark +"+" +Marks +" where ID="+TID);
                            TotalQuestions++;
                            // Repeats the same arithmetic on the local copy, so the message below
                            // shows the new total without another query.
                            TotalScoreObtainable=TotalScoreObtainable-questionMark+Marks;
                            // The script sets the text of the element whose id is this prefix plus
                            // TotalScoreObtainable. That matches the id pattern the form gives the
                            // total score cell, so the open page shows the new total.
                            String  scriptname=getRequestEscaped(request,"scriptname");
                            userProfile.setPendingMessage("Specified Question  Updated in E-Assessment with ID:"+TID+" " +
                                    "<script>" +
                                    "$('#"+ scriptname +"TotalScoreObtainable').text('"+ (TotalScoreObtainable) +"');" +
                                    "</script>");
                        } catch (SQLException e) {
                            // SQL failures are logged, while validation and other failures become
                            // a pending notice. Either way, the reply below is still appended.
                            logSqlError(e,userProfile,getServletName() );
                        } catch (Exception e) {
                             userProfile.setPendingNotice(e.getMessage());
                        }
                        // This reply is appended after success and after failure alike.
                        appendReply(content,userProfile,null);
                        break;
                    default:
                        // The form carries rpMode=5, so submitting it goes to the save branch.
                        writeRegisterFormStart(content, userProfile, scriptName,  "rpMode", "5");
                        // The answer-options row is left out for theory questions, and the time
                        // row is left out when Type is 2. The hidden TID and ID inputs let the
                        // post pass the same lookups again.
                        appendIfNotNull(content,
                                "<table class=\"table table-condensed table-striped\">" +
                                        "<tr><td>E-Assessment ID:</td><td>"+TID+"</td></tr>" +
                                        "<tr><td>Name:</td><td>"+Description+"</td></tr>" +
                                        "<tr><td>Type:</td><td>"+TypeDescription+"</td></tr>" +
                                        "<tr><td>"+userProfile.getClassLabel()+" Group:</td><td>"+GroupName+"</td></tr>" +
                                        "<tr><td>"+userProfile.getClassLabel()+":</td><td>"+ClassName+"</td></tr>" +
                                        "<tr><td>"+userProfile.getSubjectLabel()+":</td><td>"+Subject+"</td></tr>" +
                                        "<tr><td>Questions Type:</td>" +
                                        "<td>"+(QuestionType==0?"OBJECTIVE":"THEORY")+"</td></tr>" +
                                        "<tr><td>Questions Uses Dependency:</td><td>"+(QDependency==0?"NO":"YES")+"</td></tr>" +
                                        "<tr><td>Questions Randomized:</td><td>"+(RandomizeQ==0?"NO":"YES")+"</td></tr>" +
                                        ((QuestionType==1)?"":"<tr><td>Answer Options Randomized:</td><td>"+(RandomizeA==0?"NO":"YES")+"</td></tr>")+
                                        ((Type==2)?"":"<tr><td>Total Time Allowed In Munites:</td><td>"+TimeAllowed+"</td></tr>")+
                                        "<tr><td>Assessment Start Time:</td><td>"+StartTime+"</td></tr>" +
                                        "<tr><td>Assessment Stop Time:</td><td>"+EndTime+"</td></tr>" +
                                        "<tr><td>Term:</td><td>"+TermName+"</td></tr>" +
                                        "<tr><td>Session:</td><td>"+SessionName+"</td></tr>" +
                                        "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>" +
                                        "<tr><td>Total Questions:</td><td id=\""+scriptName+"TotalQuestions\">"+TotalQuestions+"</td></tr>" +
                                        "<tr><td>Total Score Obtainable:</td><td id=\""+scriptName+"TotalScoreObtainable\">"+TotalScoreObtainable+"</td></tr>" +
                                        "</table>" +
                                        "<hr/>"+
                                        "<input type=\"hidden\" name=\"TID\" value=\""+TID+"\" />"+
                                        "<input type=\"hidden\" name=\"ID\" value=\""+ID+"\" />");

                        // Question is the only text area passed true in this position, and the R
                        // select also carries the HTML required attribute.
                        writeTextArea(content,userProfile,"Question", Question ,translate(  userProfile,"Question"),"htmleditable",true,"rows","5");
                        // Theory questions show a suggested-answer box. Objective questions show
                        // the option count, five option boxes and the correct-option select.
                        if(QuestionType==1){
                            writeTextArea(content,userProfile,"Answer", Answer ,translate(  userProfile,"Suggested Answer"),null,false,"rows","3");
                        }else{
                            // Values 5 down to 2 allow A through E down to A and B. A stored
                            // Options outside 2–5 marks no option as selected.
                            writeFieldGroup(content,userProfile,translate(  userProfile,"Answer Options Allowed"),
                                    "<select class=\"form-control\" name=\"Options\"  >"+
                                            "<option value=\"5\" "+(Options==5?"selected":"")+" >A,B,C,D,E</option>"+
                                            "<option value=\"4\" "+(Options==4?"selected":"")+">A,B,C,D</option>"+
                                            "<option value=\"3\" "+(Options==3?"selected":"")+">A,B,C</option>"+
                                            "<option value=\"2\" "+(Options==2?"selected":"")+">A,B</option>"+
                                            "</select>  "   );
                            writeTextArea(content,userProfile,"A", A ,translate(  userProfile,"Answer Option A"),"htmleditable",false,"rows","2");
                            writeTextArea(content,userProfile,"B", B ,translate(  userProfile,"Answer Option B"),"htmleditable",false,"rows","2");
                            writeTextArea(content,userProfile,"C", C ,translate(  userProfile,"Answer Option C"),"htmleditable",false,"rows","2");
                            writeTextArea(content,userProfile,"D", D ,translate(  userProfile,"Answer Option D"),"htmleditable",false,"rows","2");
                            writeTextArea(content,userProfile,"E", E ,translate(  userProfile,"Answer Option E"),"htmleditable",false,"rows","2");
                            // R values 1 to 5 stand for A to E. The empty "Select" entry plus the
                            // required attribute makes the browser ask for a choice.
                            writeFieldGroup(content,userProfile,translate(  userProfile,"The Correct Answer Option" ),
                                    "<select class=\"form-control\" name=\"R\" required >"+
                                            "<option value=\"\" >Select</option>"+
                                            "<option value=\"1\" "+(R==1?"selected":"")+" >A</option>"+
                                            "<option value=\"2\" "+(R==2?"selected":"")+">B</option>"+
                                            "<option value=\"3\" "+(R==3?"selected":"")+">C</option>"+
                                            "<option value=\"4\" "+(R==4?"selected":"")+">D</option>"+
                                            "<option value=\"5\" "+(R==5?"selected":"")+">E</option>"+
                                            "</select>  "   );
                        }

                        // The current mark is shown as the starting value of the score field.
                        writeNumberInput(content,userProfile,"Marks", Marks+"" ,translate(  userProfile,"Score Obtainable"),true);
                        writeDefaultFormButtons(content,userProfile,scriptName);
                        break;
                }
                // This line is reached only when both rows were found, and it passes rpMode on
                // with the collected content.
                renderPageScripts(request, response, dbConnection, userProfile,translate(userProfile,"Edit Specified Questions In Specified E-Assessment"), content,rpMode);
            }
       }

    }

    // Returns a fixed label naming this page.
    @Override
    public String getServletInfo() {
        return "Servlet/Page ETest_EditQuestion";
    }

}
