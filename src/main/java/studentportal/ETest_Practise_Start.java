/*
 * Builds the page on which a student takes a practise assessment, inside the page frame supplied
 * by PageStructure. writeContent checks module access and the session's practise flag, loads one
 * assessment row through a query from TestQueryBuilder, then loads up to the takable number of
 * questions and writes them as a posted form, one question visible at a time. A side table shows
 * timing and class details, and an inline script runs the countdown, pagination and
 * jump-to-question handlers. The query string sc and the result qr are reused for several queries
 * in turn, so the order of those steps matters.
 */
package studentportal;

import basetools.TestQueryBuilder;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;

import unnamed.DbConnection;
import unnamed.QueryResult;

/**
 * The plain path and the .jsp path both map to this servlet, so links in either form reach the
 * same page.
 */
@WebServlet(
		name = "sp_ETest_Practise_Start",
		urlPatterns =
		{
				"/etest_practise_start",
				"/etest_practise_start.jsp"
		}
	)
public class ETest_Practise_Start extends PageStructure
{

    // Writes the page body into wpage. It returns early with nothing written when module 3 access
    // fails or the session does not allow practise tests, and it calls throwError for a missing ID
    // or for an assessment the query does not return.
    @Override
    public void writeContent(HttpServletRequest request, StringBuilder wpage, DbConnection conn, StudentSession ss)
    {
    //CHECK IF USER HAS ACCESS TO MODULE
      if(!checkModuleAccess(wpage, ss, conn, 3,true)) return;
      // A session value of 0 for allowetestpractise leaves the page empty, with no message
      // written.
      if (ss.getIntAttribute("allowetestpractise")==0) return;
        
      // ID comes from the request, and a result of 0 is taken to mean it was not supplied.
      int TID=getEscapedPositiveInt(request,"ID");
      if(TID==0) throwError("Assessment info not provided");
      
      // The map passes the test ID, the student's class and class group, and a practise flag of 1
      // to TestQueryBuilder, whose returned text follows SELECT. The row it yields must also carry
      // the Type, Description, timing, term and TypeDescription columns read below.
      Map<String,String> queryParams = new HashMap<>();
      queryParams.put("TID", TID + "");
      queryParams.put("SClassGroupID", ss.getClassGroupId()+"");
      queryParams.put("SClassID", ss.getClassId()+"");
      queryParams.put("PractiseAbleByStudent", "1");
         String sc="SELECT "+TestQueryBuilder.buildTestQuery(queryParams)+" ";
               
	// qr must stay open on this row after the loading block, because TypeDescription and
	// Description are read from it again before it is closed and reused for the question query.
	QueryResult  qr=conn.executeQuery(sc);
	int Type=0;
	String Description="", Subject="", GroupName="", ClassName="";
        
	int QDependency=0,QuestionType=0,RandomizeQ=0,RandomizeA=0,TimeAllowed=0;
        long StartTimeStamp=0,EndTimeStamp=0;
	String 	TermName="",SessionName="";
	int TotalQuestions=0,TotalQuestionsTakable=0;
	if(qr.next())
	{
		Type=qr.getInt("Type");
		Description=qr.getString("Description");
		Subject=qr.getString("Subject");
		GroupName=qr.getString("GroupName");
		ClassName=qr.getString("ClassName");
		QDependency=qr.getInt("QDependency");
		QuestionType=qr.getInt("QuestionType");
		RandomizeQ=qr.getInt("RandomizeQ");
		RandomizeA=qr.getInt("RandomizeA");
		TimeAllowed=qr.getInt("TimeAllowed");
                // Both times become epoch milliseconds and are used only in the answer key, so
                // StartTime and EndTime must be non-null in the row.
                StartTimeStamp=qr.getTimestamp("StartTime").getTime();
                EndTimeStamp=qr.getTimestamp("EndTime").getTime();
		TermName=qr.getString("TermName");
		SessionName=qr.getString("SessionName");
		TotalQuestions=qr.getInt("TotalQuestions");
                TotalQuestionsTakable=qr.getInt("TotalQuestionsTakable");
                // A takable count of 0 means all questions. For example, TotalQuestions 40 with
                // TotalQuestionsTakable 0 gives 40, which is then used as the SQL limit, the
                // counter total and the number of markers.
                if(TotalQuestionsTakable==0)TotalQuestionsTakable=TotalQuestions;
                if(QDependency==1)
                {//if question dependent check if it has been deleted, then disable dependency
                    // Dependency texts in etestqd are matched to questions by display position
                    // (qcount), not by question ID. When any exist, the order must stay fixed by
                    // ID, so RandomizeQ is switched off. When none exist, the per-question
                    // dependency lookups are skipped.
                    sc="select count(*) as `data` from `etestqd` where `TID`="+TID+" ";
                    QueryResult qdc=conn.executeQuery(sc);
                    // count(*) returns exactly one row, so the result of next() is not checked.
                    qdc.next();
                    if(qdc.getInt("data")==0)
                    {
                        QDependency=0;//if deleted or not exis, dont care about dependency
                    }//end if count is zero
                    else
                    {
                        RandomizeQ=0;//if there is dependency, randomised cannot be active
                    }
                    qdc.close();
                }//end if dependent
	}
	else { qr.close(); throwError("Assessment not found or not accessible"); }
              // Practise attempts start fresh, with no time spent and blank answers, so
              // TimeRemaining equals TimeAllowed in minutes for the side table.
              int TimeSpent=0;
              boolean ShowQuestionForm=true;
              boolean LoadBlankAnswers=true;//questions are loaded with empty answers
        int TimeRemaining=TimeAllowed-TimeSpent;
        //calculate assessmnet key
        int AsKey=md5Hex(ss.getUserId()+TID+Description+StartTimeStamp+EndTimeStamp).hashCode();
        // TypeDescription is read from the assessment row still held by qr, before qr is closed
        // and reused at the question query.
        String TypeDescription=qr.getString("TypeDescription");
        // Type 2 drops hideonprint from each question and, further down, drops the timer rows and
        // the countdown script, so that type runs untimed.
        String scoreDivClasses=(Type==2)?"":"hideonprint";
	appendIfNotNull(wpage, "<div class='clear'></div>"
			+ "<h3 class='pagetitle'>"+qr.getString("Description")+"</h3>"
		+"<div class='row1'><div class='col-sm-9'>"   );
        if(ShowQuestionForm)
        {
                // The form posts to etest_practise_submit.jsp with TID in a hidden field. Its name
                // gets a random suffix, while its id stays assessmentform because the timer script
                // submits the form by that id.
                appendIfNotNull(wpage, "<form method=\"post\"  action=\"etest_practise_submit.jsp\" id=\"assessmentform\" "
                    + noAutocompleteAttributes()
                        + " name=\"assessmentform"+randomToken()+"\" >"
                    + "<input type=\"hidden\" name=\"TID\" value=\""+TID+"\" />"
                    + "<div class=\"etestq_wrapper\">");
       //questions
                     String[] answers={"","A","B","C","D","E"};
                     // answers maps an option slot 1..5 to its column name A..E, and answerValues
                     // maps it to the value posted when that slot is chosen. Slot 0 is unused.
                     // aw1..aw5 record which slot each displayed letter shows, starting as 1..5 in
                     // order.
                     int[] answerValues={0,1,2,3,4,5};
                     int aw1=1,aw2=2,aw3=3,aw4=4,aw5=5,qcount=0;
                     // Blank answers come from constant columns: AnswerC '' fills theory text
                     // areas, and RC 0 matches no option value, so no option starts highlighted.
                     if(LoadBlankAnswers) sc="SELECT *,'' as `AnswerC`,0 as `RC` FROM `etestq` where `TID`="+TID;
                     //question selection
                        sc+=(RandomizeQ==1)?" order by rand()":" order by `ID` asc ";
                        qr.close();
                        // Ordering by rand() picks a random subset when the limit is below the
                        // total. For example, 40 questions with 20 takable shows 20 random ones,
                        // while ID order shows the first 20 by ID.
                        qr=conn.executeQuery(sc+" limit "+TotalQuestionsTakable);
                    while(qr.next())
                    {//while
                            qcount++;
                            // Options is how many choices this question uses. Letters beyond it
                            // are hidden below, and when answers are shuffled only that many rows
                            // are drawn.
                            int totalo=qr.getInt("Options");
                            if(RandomizeA==1)
                            {//if
                                // The IDs read here are used as indexes into answers and
                                // answerValues, so etest_random must yield values in 1..5. For
                                // example, shuffled IDs 3,1,2 make letter A show column C and post
                                // 3, B show column A, and C show column B.
                                sc="select * from ("
                                +"SELECT * FROM `etest_random`  limit "+totalo
                            +" ) as `t` order by rand()";
                           //retrieve randina ids for the current question
                                int cq=0;//write ids you got
                                QueryResult qr2=conn.executeQuery(sc);
                                while(qr2.next())
                                {//while
                                    // The counter assigns the i-th shuffled ID to the i-th letter.
                                    // With fewer than five rows, the later aw values keep what
                                    // they held before, either from earlier questions or from the
                                    // defaults.
                                    switch(++cq)
                                    {//switch
                                        case 1:aw1=qr2.getInt("ID"); break;
                                        case 2:aw2=qr2.getInt("ID");break;
                                        case 3:aw3=qr2.getInt("ID");break;
                                        case 4:aw4=qr2.getInt("ID");break;
                                        case 5:aw5=qr2.getInt("ID");break;
                                    }//switch
                                }//while
                                qr2.close();
                            }//if
                            // Only the first question gets currentq. The rest start hiddenq and
                            // are revealed by goto and pagego, which move currentq among the
                            // siblings in this wrapper.
                            appendIfNotNull(wpage, "<div class=\"etestq q_"+qcount+" "+scoreDivClasses+" "+((qcount>1)?("hiddenq"):("currentq"))
                                    +" \"  >"
                                + "<h4 class=\"counter\">Question <span class=\"qn\">"+qcount+"</span> of <span class=\"qn\">"+TotalQuestionsTakable+"</span></h4>");  
                            if(QDependency==1)
                            {//if dep
                                        //dependency text covering this question number
                                        sc="select * from `etestqd` where `TID`="+TID+" and "+qcount+">=`QIDF` and "+qcount+"<=`QIDT` limit 1";
                                        // Finds one dependency text whose QIDF..QIDT range
                                        // contains this display position. For example, a row with
                                        // QIDF 1 and QIDT 3 prints its text above questions 1 to
                                        // 3.
                                        QueryResult qdr=conn.executeQuery(sc);
                                        if(qdr.next())
                                        {//if there is dependency under it
                             appendIfNotNull(wpage, "<div class=\"question dependency \">"
                                + qdr.getString("Dependency")
                                        + "</div>");
                                        }//if there is dependency under it
                                        qdr.close();
                            }//if dep
                             appendIfNotNull(wpage, "<div class=\"question \">"
                                + qr.getString("Question")
                                        + "</div>") ;

                                   if(QuestionType==0/*objective*/)
                                   {
                                       int RC=qr.getInt("RC");
                                       String Selected="&nbsp;";
                                       // Each letter whose slot value equals RC overwrites
                                       // Selected, so the last match wins. With RC 0 from the
                                       // blank load, none match and the box shows a blank space.
                                       if(answerValues[aw1]==RC) Selected="A";
                                       if(answerValues[aw2]==RC) Selected="B";
                                       if(answerValues[aw3]==RC) Selected="C";
                                       if(answerValues[aw4]==RC) Selected="D";
                                       if(answerValues[aw5]==RC) Selected="E";
                                        // Clicking a letter ticks marker qm_n, shows the letter in
                                        // sqa_n, stores the slot value in hidden qa_n and moves
                                        // activeq to that letter. C, D and E get hide when Options
                                        // is below 3, 4 and 5. The hidden field is named q plus
                                        // ID*2+AsKey, where AsKey is the hash of an MD5 hex of the
                                        // user ID, TID, Description and both timestamps. A reader
                                        // of the post must therefore recompute the same key: ID 10
                                        // with AsKey -1000 gives q-980, and (-980+1000)/2 recovers
                                        // 10.
                                        appendIfNotNull(wpage, "<div class=\"options\">"
                                           +"<h4 class=\""+((RC==answerValues[aw1])?"activeq":"")+"\" onclick=\"$('#qm_"+qcount+"').addClass('ticked');$('#sqa_"+qcount+"').text('A');$('#qa_"+qcount+"').val('"+answerValues[aw1]+"'); $(this).parent().children().removeClass('activeq'); $(this).addClass('activeq');\"><span>A.</span>"
                                                +"<div class=\"optionsdiv\">"+qr.getString(answers[aw1])+"</div></h4>"
                                            + "<h4 class=\""+((RC==answerValues[aw2])?"activeq":"")+"\" onclick=\"$('#qm_"+qcount+"').addClass('ticked');$('#sqa_"+qcount+"').text('B');$('#qa_"+qcount+"').val('"+answerValues[aw2]+"'); $(this).parent().children().removeClass('activeq');$(this).addClass('activeq');\"><span>B.</span><div class=\"optionsdiv\">"+qr.getString(answers[aw2])+"</div></h4>"
                                            +"<h4 class=\""+((totalo<3)?"hide":"")+" "+((RC==answerValues[aw3])?"activeq":"")+"\" onclick=\"$('#qm_"+qcount+"').addClass('ticked');$('#sqa_"+qcount+"').text('C');$('#qa_"+qcount+"').val('"+answerValues[aw3]+"'); $(this).parent().children().removeClass('activeq');$(this).addClass('activeq');\"><span>C.</span><div class=\"optionsdiv\">"+qr.getString(answers[aw3])+"</div></h4>"
                                            +"<h4 class=\""+((totalo<4)?"hide":"")+" "+((RC==answerValues[aw4])?"activeq":"")+"\" onclick=\"$('#qm_"+qcount+"').addClass('ticked');$('#sqa_"+qcount+"').text('D');$('#qa_"+qcount+"').val('"+answerValues[aw4]+"'); $(this).parent().children().removeClass('activeq');$(this).addClass('activeq');\"><span>D.</span><div class=\"optionsdiv\">"+qr.getString(answers[aw4])+"</div></h4>"
                                            +"<h4 class=\""+((totalo<5)?"hide":"")+" "+((RC==answerValues[aw5])?"activeq":"")+"\" onclick=\"$('#qm_"+qcount+"').addClass('ticked');$('#sqa_"+qcount+"').text('E');$('#qa_"+qcount+"').val('"+answerValues[aw5]+"'); $(this).parent().children().removeClass('activeq');$(this).addClass('activeq');\"><span>E.</span><div class=\"optionsdiv\">"+qr.getString(answers[aw5])+"</div></h4>"
                                           +"</div>"
                                             +"<div class=\"chosed\" id=\"sqa_"+qcount+"\">"+Selected+"</div>"
                                            +"<input type=\"hidden\" id=\"qa_"+qcount+"\" name=\"q"+(qr.getInt("ID")*2+AsKey)+"\" value=\""+RC+"\" />");
                                   }//if objective
                                   else
                                   {//theory
                                      // Theory answers use the same keyed q-name as objective
                                      // ones. On blur, an empty box clears the marker tick and any
                                      // text sets it.
                                      appendIfNotNull(wpage, "<textarea class=\"etestq_answer\" id=\"sqa_"+qcount+"\" "
                                              + "onblur=\"if(this.value==='')$('#qm_"+qcount+"').removeClass('ticked'); else $('#qm_"+qcount+"').addClass('ticked');\""
                                              + " rows=\"5\" name=\"q"+(qr.getInt("ID")*2+AsKey)+"\" "+noAutocompleteAttributes()+">"+qr.getString("AnswerC")+"</textarea>");
                                   }//theory
                            appendIfNotNull(wpage, "  </div>");
                            }//while
                            qr.close();
                            // Closes the question wrapper and adds navigation, where pagego codes
                            // 1, -1, 0 and 2 mean next, previous, first and last. savefinish stays
                            // empty unless the timer sets it to 1 before auto-submitting, and
                            // TimeSpent carries the seconds counted by clocktick.
                            appendIfNotNull(wpage, "</div>"
                //pagenations
                                    + "<div class=\"pagenation \"><input type='button' class='btn-blue pagenationb' value='NEXT =>' onclick=\"pagego(1);\">"
                                    + "<input type='button' class='btn-blue pagenationb' value='<= PREVIOUS' onclick=\"pagego(-1);\" >"
                                    + "<input type='button' class='btn-blue pagenationb' value='FIRST' onclick=\"pagego(0);\">"
                                       + "<input type='button' class='btn-blue pagenationb' value='LAST' onclick=\"pagego(2);\" >"
                                       + "<input type='hidden'  value='' name=\"savefinish\" id=\"saveidentifier\">"
                                       + "<input type='hidden'  value='0' name=\"TimeSpent\" id=\"TimeSpentSubmited\">"
                                        + "<input type='submit' onclick=\"return confirm('Are you sure you have answered all the questions? Once submitted thats all!');\"  class='btn-blue pagenationb' value='FINISH/SUBMIT' name='finish'>"
                                        + "</div>"
                                    + "</form><div class='clear'></div>\t"  );
        }//If show question form
        else
        {//if question is not to be shown
            appendReply(wpage, conn, ss, null, null);
        }//if question is not to be shown
                        
        
        //RIGHT SIDE MENU
appendIfNotNull(wpage, "</div>"
			+ "<div class='col-sm-3'><table class=\"table table-condensed table-striped table-bordered\">"
			+ ((Type==2)?"":("<tr ><td>Time Allowed:</td>"
                            + "<td class=\"counterbold\">"+TimeAllowed+" Minutes</td></tr>"
                                + "<tr ><td>Time Remaining:</td>"
                            + "<td class=\"counterbold\" id=\"timeremaining\">"+TimeRemaining+" Minutes</td></tr>"
                                + "<tr ><td>Time Elapsed:</td>"
                            + "<td class=\"counterbold\" id=\"timeelapsed\">"+TimeSpent+" Minutes</td></tr>"
                                + "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>"
                            ))
			+	  "<tr><td>Type:</td><td>"+TypeDescription+"</td></tr>"
			+	 "<tr><td>"+ss.getClassLabel()+" / "+ss.getClassLabel()+" Group:</td><td>"+ClassName+" / "+GroupName+"</td></tr>"
			+"<tr><td>"+ss.getSubjectLabel()+":</td><td>"+Subject+"</td></tr>"
		+"<tr><td>Questions Type:</td><td>"+((QuestionType==0)?"OBJECTIVE":"THEORY")+"</td></tr>"
		+"<tr><td>"+ss.getTermLabel()+" / "+ss.getSessionLabel()+":</td><td>"+TermName+" / "+SessionName+"</td></tr>"
		+"</table>"
                        + "<h3>Questions Indicator</h3>"
                        + "<div class=\"qmarker\">");
        if(ShowQuestionForm)
        {
            // Adds one marker per takable question, numbered from 1 to match the qm_n ids ticked
            // by the answer handlers and the q_n classes that goto reveals.
            for(int i=1;i<=TotalQuestionsTakable;i++) appendIfNotNull(wpage, "<span title='Go to question "+i+"' class='qmark' id='qm_"+i+"'"
                    + " onclick='goto("+i+")'>"+i+"</span>");
        }
        // timereminder receives the half-time, quarter-time and time-up messages that the script
        // fades in and out.
        appendIfNotNull(wpage, "</div></div></div>"
                        + "<div id=\"timereminder\"></div>"
                        + "<div id=\"errornotifier\"></div>"
			 );
      // For timed types the script counts in seconds. TimeAllowed 30 gives 1800, with reminders at
      // 900 and 450 remaining; these always fall on whole seconds because minutes times 60 divide
      // evenly by 4. At 0 the script stops the interval, sets savefinish to 1 and submits the
      // form. A TimeAllowed of 0 submits after the first tick, since remaining is then -1.
      if(ShowQuestionForm)
      {
                // pagego computes nc, the index of the last question, on its first call. Next
                // wraps from the last question to the first, and previous wraps from the first to
                // the last.
                appendIfNotNull(wpage, "<script>"
                    + ((Type==2)?"":(
                        "var  TimeAllowed="+TimeAllowed+"*60;         "
			 +"var  TimeSpent="+TimeSpent+"*60;                 "
			 +"var  TimeRemaining=0;        "
                    + "var inttimer;"
                        + " function clocktick(){"
                        + "TimeSpent=TimeSpent+1;"
                        + "TimeRemaining=TimeAllowed-TimeSpent;"
                            + "var TimeSpentMin=Math.floor(TimeSpent/60);"
                            + "var TimeRemainingMin=Math.floor(TimeRemaining/60);"
                            + "var TimeSpentSec=TimeSpent%60;"
                            + "var TimeRemainingSec=TimeRemaining%60;"
						+" $('#TimeSpentSubmited').val(TimeSpent);"
						+"$('#timeelapsed').text(TimeSpentMin+' Min : '+TimeSpentSec+' Sec');"
                        + "$('#timeremaining').text(TimeRemainingMin+' Min : '+TimeRemainingSec+' Sec');"
                        + "if(TimeRemaining==(TimeAllowed/2) || TimeRemaining==(TimeAllowed/4)) $('#timereminder').text('You have about '+$('#timeremaining').text()+' Remaining').fadeIn('slow').delay(5000).fadeOut('slow');\n"
                        +"if(TimeRemaining<=0)"
                        +"{"
                        +"clearInterval(inttimer);\n"
                        +"$('#timereminder').text('You have used up the time specified for this assessment.').fadeIn('slow').delay(5000).fadeOut('slow'); "
                                + "  $('#saveidentifier').val('1');"
                                + "document.getElementById('assessmentform').submit();"
                        +"}"
                    + "}"
                        +"$(document).ready(function(){"
                            + "inttimer=setInterval('clocktick()',1000);"
                        + "});"  ))
                        + "var nc=0;"
                        + "function goto(qn)\n"
                    + "{\n"
                    + "  $('.currentq').removeClass('currentq').addClass('hiddenq');\n"
                    + "  $('.q_'+qn).addClass('currentq').removeClass('hiddenq');\n"
                    + " $('.q_'+qn)[0].scrollIntoView(true);"
                    + "}"
                    + "function pagego(whereto)\n"
                    + "{\n"
                    + " if(nc==0) nc=$('.currentq').parent().children().length-1;\n"
                    + "    switch(whereto)\n"
                    + "    {\n"
                    + "        case 1://next\n"
                    + "           var cur= $('.currentq').removeClass('currentq').addClass('hiddenq');\n"
                    + "var inde=cur.index();"
                            + "if(inde==nc)"
                    + " cur.parent().children().eq(0).addClass('currentq').removeClass('hiddenq');\n"
                    + "else  cur.next().addClass('currentq').removeClass('hiddenq');\n"
                    + "            break;\n"
                    + "        case -1://previos\n"
                    + "            var cur= $('.currentq').removeClass('currentq').addClass('hiddenq');\n"
                    + "var inde=cur.index();"
        + "if(inde==0)"
                    + "cur.parent().children().last().addClass('currentq').removeClass('hiddenq');\n"
                    + "else cur.prev().addClass('currentq').removeClass('hiddenq');\n"
                    + "            break;\n"
                    + "        case 0://first\n"
                    + "            var cur= $('.currentq').removeClass('currentq').addClass('hiddenq');\n"
                    + "cur.parent().children().eq(0).addClass('currentq').removeClass('hiddenq');\n"
                    + "            break;\n"
                    + "        case 2://last\n"
                    + "            var cur= $('.currentq').removeClass('currentq').addClass('hiddenq');\n"
                    + "cur.parent().children().last().addClass('currentq').removeClass('hiddenq');\n"
                    + "            break;\n"
                    + "    }\n"
                    + "}\n"
			+"</script>" );
      }//if question will be shown
              

    }
}
