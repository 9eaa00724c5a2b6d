/*
 * Starts or resumes a student's attempt at an assessment and renders the question form for it. The
 * assessment is loaded under the same takeable filters as the summary page, then the student's
 * etestr row decides the path. With no row, a new attempt row is inserted and each question shown
 * gets an etesta row. With a row, the questions are reloaded from etesta with saved answers,
 * unless the attempt was submitted or has run out of time. The form posts TID, RID and answer
 * fields named from the question ID plus a per-attempt hash prefix to etest_take_submit.jsp. Page
 * script runs the countdown, timed auto-save and question paging.
 */
package studentportal;

import basetools.TestQueryBuilder;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;

import unnamed.DbConnection;
import unnamed.QueryResult;

@WebServlet(name="sp_ETest_Take_Start",urlPatterns={"/etest_take_start","/etest_take_start.jsp"})
public class ETest_Take_Start extends ETest_Base {

	// The assessment row must be read first, because type, alotedtime, qtype, qrand, arand and
	// tqtotal drive every later branch and query.
	@Override public void writeContent(HttpServletRequest request,StringBuilder Txt,DbConnection d,StudentSession su) {
		if(!checkModuleAccess(Txt,su,d,3,true)){return;}
		int testid=getEscapedPositiveInt(request,"ID");
		if(testid==0)
		{
			throwError("Assessment info not provided");
		}

		//get assessment info
		
		//verify that such quiz exists for the user
		Map<String,String> attr=new HashMap<String,String>();
		attr.put("TID", testid+"");
		attr.put("TakeAbleByTime", "1");
		attr.put("TakeAbleByStudent", "1");
		attr.put("SClassGroupID", su.getClassGroupId()+"");
		attr.put("SClassID", su.getClassId()+"");

		QueryResult res1=d.executeQuery("SELECT "+TestQueryBuilder.buildTestQuery(attr)+" ");
		int type=0;
		String description="";
		String subject="";
		int qd=0;
		int qtype=0;
		int qrand=0;
		int arand=0;
		int alotedtime=0;
		String sdate="";
		String edate="";
		long sdateMils=0,edateMils=0;
		String term="";
		String sessn="";
		int tqtotal=0;
		String type1="";

		if(res1.next())
		{
			type=res1.getInt("Type");

			description=res1.getString("Description");
			subject=res1.getString("Subject");
			qd=res1.getInt("QDependency");
			qtype=res1.getInt("QuestionType");
			qrand=res1.getInt("RandomizeQ");
			arand=res1.getInt("RandomizeA");
			alotedtime=res1.getInt("TimeAllowed");
			sdate=convertTimeAmPmDate(su.timeZone,res1.getString("StartTime"));
			edate=convertTimeAmPmDate(su.timeZone,res1.getString("EndTime"));
			// Times are also kept as epoch milliseconds only to feed the field-name prefix hash
			// further down.
			sdateMils=res1.getTimestamp("StartTime").getTime();
			edateMils=res1.getTimestamp("EndTime").getTime();
			term=res1.getString("TermName");
			sessn=res1.getString("SessionName");
			
			int c=res1.getInt("TotalQuestions");
			tqtotal=res1.getInt("TotalQuestionsTakable");
			if(tqtotal==0) tqtotal=c;


			// Dependency passages are picked by question position, not ID, so they only line up
			// when questions keep their ID order.
			if(qd==1) //check if there is question dependency
			{
				QueryResult res2=d.executeQuery("select count(*) as `data` from `etestqd` where `TID`="+(testid)+" ");
				// count(*) always yields exactly one row, so next() is not checked.
				res2.next();
				if(res2.getInt("data")==0)
				{
					qd=0;//reset qdependency so that it can be ignored
				}
				else 
				{
					//turn off randomization for questions since different set of questions is already mixed with the questions
					qrand=0;
				}
			}
		}
		else
		{
			// When nothing matches, all assessment fields keep their zero or empty defaults.
			throwError("Assessment not found or has expired");
		}

		//check if user has already attempted the quiz/test/assesment/CBT/Exam
		int timeSpent=0;
		
		int myresultid=0;
		int showQuestionForm=1;
		int isnew = 1;	
		// The database computes TimeSpent as whole minutes from StartTime to UTC_TIMESTAMP(),
		// matching the UTC_TIMESTAMP() stored at insert. Submited is 1 once FinishTime is set.
		QueryResult myresult=d.executeQuery("select *, TIMESTAMPDIFF(MINUTE,`StartTime`,UTC_TIMESTAMP()) as `TimeSpent`,!ISNULL(`FinishTime`) as `Submited`  from `etestr` where `TID`="+(testid)+" and `StudentID`="+su.getUserId());
		//check if we already started it 
		if(myresult.next())
		{
			timeSpent=myresult.getInt("TimeSpent");
			myresultid=myresult.getInt("ID");
			isnew = 0;	
			
			
			if(myresult.getInt("Submited")==1)
			{
				su.setPendingNotice("You have taken/completed/submited this assessment already");
				showQuestionForm=0;
			}
			
			// Type 2 skips the timeout here, and also drops the timing rows and the client timer
			// further down.
			if(type!=2)//type 2 has no time limit
			{
				// Example: 30 minutes allowed and started 31 minutes ago gives timeSpent 31 >= 30,
				// so the form is hidden and the attempt is scored.
				if(timeSpent>=alotedtime)
				{
					su.setPendingNotice("You have used up the allowed time for this assessment");
					showQuestionForm=0;
					finishAndScoreTest(d,su,myresultid,testid,qtype);
				}
			}
		}
		
		
		// Only a new attempt reaches here; its generated ID becomes the RID that the form and the
		// etesta rows refer to.
		if(isnew==1)//payload not revealed yet
		{
			if(d.executeUpdate("insert into `etestr` set `ID`=null,`TID`="+testid+""+" ,`StudentID`="+su.getUserId()+""+",`ClassID`="+su.getClassId()+""+",`StartTime` =UTC_TIMESTAMP()")>0)
			{
				myresultid=d.getLastInsertId();
			}
			else
			{
				su.setPendingNotice("Could not create assessment result record");
				showQuestionForm=0;
			}
		}
		
		
		// Example: 30 allowed minus 12 spent gives 18. A new attempt has timeSpent 0, so the full
		// time remains.
		int timeRemaining=alotedtime-timeSpent;
		
		// The prefix depends only on the user, test ID, description and start/end times, so every
		// load of the same attempt gets the same value. Answer fields are named q plus (question
		// ID*2 + prefix); for example, ID 7 with prefix 1000 gives q1014. The int arithmetic may
		// wrap, but it wraps the same way every time.
		int gidprefix=md5Hex(su.getUserId()+testid+description+sdateMils+edateMils).hashCode();
		// TypeDescription and Description are read from res1's current row here, outside the block
		// that filled the other fields.
		type1=res1.getString("TypeDescription");
		appendIfNotNull(Txt,"<div class='clear'></div><h3 class='pagetitle'>"+res1.getString("Description")+"</h3>");
		
		appendIfNotNull(Txt,"<div class='row1'><div class='col-sm-9'>");
		if(showQuestionForm==1)
		{
			appendIfNotNull(Txt,"<form method=\"post\"  action=\"etest_take_submit.jsp\" id=\"assessmentform\" "+noAutocompleteAttributes()+" name=\"assessmentform"+randomToken()+"\"  >"
					+"<input type=\"hidden\" name=\"TID\" value=\""+(testid)+"\" />"
					+"<input type=\"hidden\" name=\"RID\" value=\""+(myresultid)+"\" />"
					+"<div class=\"etestq_wrapper\">");
			int qC=0;
			// Slots 1 to 5 map to the option column letter in mrk and to the numeric answer value
			// in crct; index 0 is unused.
			String[]mrk={"","A","B","C","D","E"};// number corespond to each other
			int[]crct={0,1,2,3,4,5};// number corespond to each other
			// These are the column slots shown as A to E, starting in plain order. They are not
			// reset between questions, so a shuffle for one question carries into the next except
			// where it is overwritten.
			int ind1=1,ind2=2,ind3=3,ind4=4,ind5=5;
			
			QueryResult res0=null;
			String query="";
			// A new attempt reads the test's questions straight from etestq with an empty answer
			// and RC 0. A resumed attempt joins etesta on this RID, so only the questions assigned
			// to the attempt return, with their saved AnswerC and RC.
			query=(isnew==1?"SELECT *,'' as `AnswerC`,0 as `RC` FROM `etestq` where `TID`="+testid:
				"SELECT `etestq`.*,`etesta`.`AnswerC`,`etesta`.`RC` FROM `etestq`,`etesta` where `etestq`.`ID`=`etesta`.`QID` and `etesta`.`RID`="+myresultid);
			// limit caps the count at tqtotal. Example: 40 questions with tqtotal 20 picks 20 on a
			// new attempt. On resume the set comes from etesta, but with qrand 1 the display order
			// is drawn again.
			res0=d.executeQuery(query+(qrand==1?" order by rand()":" order by `ID` asc ")+" limit "+tqtotal);//loop though all questions;
			while(res0.next())
			{
				qC++;
				int s=res0.getInt("Options");
				
				// Options are shuffled only on a new attempt; a resumed attempt shows them in
				// whatever order the slots hold.
				if(arand==1 && isnew==1)//prepare the options for this question
				{
					// Takes s rows of etest_random and shuffles them; their IDs become slot
					// indexes into mrk and crct, so they must lie in 1 to 5. Only the first s
					// slots are overwritten.
					QueryResult resopt=d.executeQuery("select * from (SELECT * FROM `etest_random`  limit "+s+" ) as `t` order by rand()");
					int l=0;
					while(resopt.next())
					{
						l++;
						switch(l)
						{
						case 1:	ind1=resopt.getInt("ID");break;
						case 2:	ind2=resopt.getInt("ID");break;
						case 3:	ind3=resopt.getInt("ID");break;
						case 4:	ind4=resopt.getInt("ID");break;
						case 5:	ind5=resopt.getInt("ID");break;
						}
					}
					
					resopt.close();
				}
				
				if(isnew==1)
				{
					// Each question shown on a new attempt gets an etesta row; the resume query
					// joins on these rows.
					d.executeUpdate("insert into `etesta` set `RID`="+myresultid+",`QID`="+(res0.getString("ID"))+"");
				}
				
				// Only the first question starts as currentq and the rest are hiddenq; the page
				// script swaps these classes to navigate. hideonprint is left off for type 2.
				appendIfNotNull(Txt,"<div class=\"etestq q_"+qC+" "+(type==2?"":"hideonprint")+" "+(qC>1?"hiddenq":"currentq")+" \"  >"
						+"<h4 class=\"counter\">Question <span class=\"qn\">"+qC+"</span> of <span class=\"qn\">"+(tqtotal)+"</span></h4>");
				
				if(qd==1)
				{
					// Picks the passage whose range QIDF to QIDT contains the position qC. For
					// example, QIDF 1 and QIDT 5 shows the passage above questions 1 to 5.
					QueryResult res2=d.executeQuery("select * from `etestqd` where `TID`="+(testid)+" and "+qC+">=`QIDF` and "+qC+"<=`QIDT` limit 1");
					if(res2.next())
					{
						appendIfNotNull(Txt,"<div class=\"question dependency \">"+res2.getString("Dependency")+"</div>");
					}
					res2.close();
					
				}
				appendIfNotNull(Txt,"<div class=\"question \">"+res0.getString("Question")+"</div>");
				// qtype 0 renders clickable options and a hidden input. Any other value renders a
				// textarea prefilled with the saved AnswerC, escaped by textareaContent.
				if(qtype==0){//objective
					// RC is the saved chosen value; 0 means no choice yet, as forced by the
					// new-attempt query.
					int crctc=res0.getInt("RC");
					
					//get the letter of the answer already chosen for this question
					String chosdMaker="&nbsp;";
					// Finds the letter whose slot value equals the saved RC; with the plain slot
					// order, an RC of 3 gives "C". If nothing matches, the marker stays a blank
					// space.
					if(crct[ind1]==crctc) chosdMaker="A";
					if(crct[ind2]==crctc) chosdMaker="B";
					if(crct[ind3]==crctc) chosdMaker="C";
					if(crct[ind4]==crctc) chosdMaker="D";
					if(crct[ind5]==crctc) chosdMaker="E";
					// Clicking an option ticks its marker, shows the letter and stores crct of
					// that slot, so the posted value is the column number, not the shown letter.
					// For example, ind1=3 makes option A show column C and post 3. Options C to E
					// get the hide class when s is below 3, 4 or 5.
					appendIfNotNull(Txt,"<div class=\"options\"><h4 class=\""+(crctc==crct[ind1]?"activeq":"")+"\" onclick=\"$('#qm_"+qC+"').addClass('ticked');$('#sqa_"+qC+"').text('A');$('#qa_"+qC+"').val('"+crct[ind1]+"'); $(this).parent().children().removeClass('activeq'); $(this).addClass('activeq');\"><span>A.</span><div class=\"optionsdiv\">"+res0.getString(mrk[ind1])+"</div></h4>"
						+"<h4 class=\""+(crctc==crct[ind2]?"activeq":"")+"\" onclick=\"$('#qm_"+qC+"').addClass('ticked');$('#sqa_"+qC+"').text('B');$('#qa_"+qC+"').val('"+crct[ind2]+"'); $(this).parent().children().removeClass('activeq');$(this).addClass('activeq');\"><span>B.</span><div class=\"optionsdiv\">"+res0.getString(mrk[ind2])+"</div></h4>"
						+"<h4 class=\""+(s<3?"hide":"")+" "+(crctc==crct[ind3]?"activeq":"")+"\" onclick=\"$('#qm_"+qC+"').addClass('ticked');$('#sqa_"+qC+"').text('C');$('#qa_"+qC+"').val('"+crct[ind3]+"'); $(this).parent().children().removeClass('activeq');$(this).addClass('activeq');\"><span>C.</span><div class=\"optionsdiv\">"+res0.getString(mrk[ind3])+"</div></h4>"
				        +"<h4 class=\""+(s<4?"hide":"")+" "+(crctc==crct[ind4]?"activeq":"")+"\" onclick=\"$('#qm_"+qC+"').addClass('ticked');$('#sqa_"+qC+"').text('D');$('#qa_"+qC+"').val('"+crct[ind4]+"'); $(this).parent().children().removeClass('activeq');$(this).addClass('activeq');\"><span>D.</span><div class=\"optionsdiv\">"+res0.getString(mrk[ind4])+"</div></h4>"
				        +"<h4 class=\""+(s<5?"hide":"")+" "+(crctc==crct[ind5]?"activeq":"")+"\" onclick=\"$('#qm_"+qC+"').addClass('ticked');$('#sqa_"+qC+"').text('E');$('#qa_"+qC+"').val('"+crct[ind5]+"'); $(this).parent().children().removeClass('activeq');$(this).addClass('activeq');\"><span>E.</span><div class=\"optionsdiv\">"+res0.getString(mrk[ind5])+"</div></h4>"
						+"</div>"
						+"<div class=\"chosed\" id=\"sqa_"+qC+"\">"+chosdMaker+"</div>"//display the current selected value for desktop
						+"<input type=\"hidden\" id=\"qa_"+qC+"\" name=\"q"+((res0.getInt("ID")*2)+gidprefix)+"\" value=\""+crctc+"\" />");
				}
				else //subjective
				{
					//text box for the written answer
					appendIfNotNull(Txt,"<textarea class=\"etestq_answer\"  id=\"qa_"+qC+"\" "
							+"onblur=\"if(this.value==='')$('#qm_"+qC+"').removeClass('ticked'); else $('#qm_"+qC+"').addClass('ticked');\""
							+" rows=\"5\" name=\"q"+((res0.getInt("ID")*2)+gidprefix)+"\" "+noAutocompleteAttributes()+">"
								+textareaContent(res0.getString("AnswerC"))
							+"</textarea>");
				}
				
				// Closes the etestq wrapper for this question, so paging treats each question as
				// one sibling element.
				appendIfNotNull(Txt,"  </div>");//end of eestq
			}
			
				
			// The savefinish field stays empty on manual saves; the timer sets it to 1 just before
			// it auto-submits the form.
			appendIfNotNull(Txt,"</div>"
					+"<div class=\"pagenation \">"
					+"<input type='button' class='btn-blue pagenationb' value='NEXT =>' onclick=\"pagego(1);\">"
					+"<input type='button' class='btn-blue pagenationb' value='<= PREVIOUS' onclick=\"pagego(-1);\" >"
					+"<input type='button' class='btn-blue pagenationb' value='FIRST' onclick=\"pagego(0);\">"
					+"<input type='button' class='btn-blue pagenationb' value='LAST' onclick=\"pagego(2);\" >"
					+"<input type='button' class='btn-blue pagenationb extraleft' value='SAVE' onclick=\"savework(true);\" >"
					+"<input type='hidden'  value='' name=\"savefinish\" id=\"saveidentifier\">"
					+"<input type='submit' onclick=\"return confirm('Are you sure you have answered all the questions? Once submitted thats all!');\"  class='btn-blue pagenationb' value='FINISH/SUBMIT' name='finish'>"
					+"</div>"
					+"</form>"
					+"<div class='clear'></div>\t"
					);
		}
		else
		{
			// In place of the form, appendReply gets the session on which the pending notice was
			// set above.
			appendReply(Txt,d,su,null,null);
		}
		
		// The side panel shows the allowed, remaining and elapsed time only for types other than
		// 2.
		appendIfNotNull(Txt,"</div><div class='col-sm-3'>"
				+"<table class=\"table table-condensed table-striped table-bordered\">"
				+(type==2?"":"<tr ><td>Time Allowed:</td><td class=\"counterbold\">"+alotedtime+" Minutes</td></tr>"
						+"<tr ><td>Time Remaining:</td><td class=\"counterbold\" id=\"timeremaining\">"+timeRemaining+" Minutes</td></tr>"
						+"<tr ><td>Time Elapsed:</td><td class=\"counterbold\" id=\"timeelapsed\">"+timeSpent+" Minutes</td></tr>"
						+"<tr><td>&nbsp;</td><td>&nbsp;</td></tr>"
						)
				+"<tr><td>Type:</td><td>"+type1+"</td></tr>"
				+"<tr><td>"+su.getSubjectLabel()+":</td><td>"+subject+"</td></tr>"
				+"<tr><td>Questions Type:</td><td>"+( qtype==0  ?"OBJECTIVE":"THEORY")+"</td></tr>"
				+"<tr><td>"+su.getTermLabel()+" / "+su.getSessionLabel()+":</td><td>"+term+" / "+sessn+"</td></tr>"			
				+"<tr><td>Start Time:</td><td>"+sdate+"</td></tr>"
				+"<tr><td>Stop Time:</td><td>"+edate+"</td></tr>"
				+"</table>"
				+"<h3>Questions Indicator</h3>"
				+"<div class=\"qmarker\">"
				);
				// Markers run from 1 to tqtotal. Each has an inline script that ticks it when its
				// qa_ input holds anything other than empty or 0.
				if(showQuestionForm==1) {
					//a set of marker 
					for(int i=1;i<=tqtotal;i++)
					{
						appendIfNotNull(Txt,"<span title='Go to question "+i+"' class='qmark' id='qm_"+i+"' onclick='goto("+i+")'>"+i+"</span>"
								+"<script>if($('#qa_"+i+"').val()!='' && $('#qa_"+i+"').val()!='0') $('#qm_"+i+"').addClass('ticked');</script>"
						);
					}
				}
				
		appendIfNotNull(Txt,"</div></div></div>"
				+"<div id=\"timereminder\"></div>"
				+"<div id=\"errornotifier\"></div>"
				);
		if(showQuestionForm==1) {
			// For timed types, the clock counts seconds from timeSpent*60. With 30 minutes,
			// TimeAllowed is 1800, and reminders show at 900 and 450 seconds remaining. At zero it
			// sets savefinish to 1 and submits the form; at each other multiple of 300 seconds
			// remaining it saves silently. pagego wraps from last to first and back, with nc
			// caching the last sibling index. A manual save reports success only when the reply is
			// "1".
			appendIfNotNull(Txt,"<script>"
					+(type==2 ? "":"var "
					+" TimeAllowed="+alotedtime+"*60;         "//set the time in seconds
					+"var  TimeSpent="+timeSpent+"*60;                 "//set the time already spent
					+"var  TimeRemaining=0;        "
					+"var inttimer;"
					+" function clocktick(){"
					+"TimeSpent=TimeSpent+1;"//increment the time spent/used
					+"TimeRemaining=TimeAllowed-TimeSpent;"//time left is the difference
					+"var TimeSpentMin=Math.floor(TimeSpent/60);"//get the number of minutes
					+"var TimeRemainingMin=Math.floor(TimeRemaining/60);"
					+"var TimeSpentSec=TimeSpent%60;"//get the remainnder seconds
					+"var TimeRemainingSec=TimeRemaining%60;"
					+"$('#timeelapsed').text(TimeSpentMin+' Min : '+TimeSpentSec+' Sec');"
					+"$('#timeremaining').text(TimeRemainingMin+' Min : '+TimeRemainingSec+' Sec');"
					+"if(TimeRemaining==(TimeAllowed/2) || TimeRemaining==(TimeAllowed/4)) $('#timereminder').text('You have about '+$('#timeremaining').text()+' Remaining').fadeIn('slow').delay(5000).fadeOut('slow');\n"//remind the user at half and a quarter of the time remaining
					+"if(TimeRemaining<=0)"
					+"{"
						+"clearInterval(inttimer);\n"
						+"$('#timereminder').text('You have used up the time specified for this assessment.').fadeIn('slow').delay(5000).fadeOut('slow'); "
						+"  $('#saveidentifier').val('1');"
						+"document.getElementById('assessmentform').submit();"
					+"}"
					+"else if(TimeRemaining % (5*60)==0)savework(false);"//save the work every 5 minutes elapsed
					+"}"
					+"$(document).ready(function(){"
						+"inttimer=setInterval('clocktick()',1000);"
					+"});")
					+"var nc=0;"
					+"function goto(qn)\n"
					+"{\n"
					+"  $('.currentq').removeClass('currentq').addClass('hiddenq');\n"
					+"  $('.q_'+qn).addClass('currentq').removeClass('hiddenq');\n"
					+" $('.q_'+qn)[0].scrollIntoView(true);"
					+"}"
					+"function pagego(whereto)\n"
					+"{\n"
					+" if(nc==0) nc=$('.currentq').parent().children().length-1;\n"
					+"    switch(whereto)\n"
					+"    {\n"
					+"        case 1://next\n"
					+"           var cur= $('.currentq').removeClass('currentq').addClass('hiddenq');\n"
					+"var inde=cur.index();"
					+"if(inde==nc)"
					+" cur.parent().children().eq(0).addClass('currentq').removeClass('hiddenq');\n"
					+"else  cur.next().addClass('currentq').removeClass('hiddenq');\n"
					+"            break;\n"
					+"        case -1://previos\n"
					+"            var cur= $('.currentq').removeClass('currentq').addClass('hiddenq');\n"
					+"var inde=cur.index();"
					+"if(inde==0)"
					+"cur.parent().children().last().addClass('currentq').removeClass('hiddenq');\n"
					+"else cur.prev().addClass('currentq').removeClass('hiddenq');\n"
					+"            break;\n"
					+"        case 0://first\n"
					+"            var cur= $('.currentq').removeClass('currentq').addClass('hiddenq');\n"
					+"cur.parent().children().eq(0).addClass('currentq').removeClass('hiddenq');\n"
					+"            break;\n"
					+"        case 2://last\n"
					+"            var cur= $('.currentq').removeClass('currentq').addClass('hiddenq');\n"
					+"cur.parent().children().last().addClass('currentq').removeClass('hiddenq');\n"
					+"            break;\n"
					+"    }\n"
					+"}\n"
					+"function savework(manuallycalled)"//ajax based data posting
					+"{"
					+"          $.post('etest_take_submit.jsp',$('#assessmentform').serialize())"
					+"          .done("
					+"              function(data,textStatus,jqXHR){"
					+"if(manuallycalled){"
					+"if(data=='1')$('#timereminder').text('Work has been saved.').fadeIn('slow').delay(5000).fadeOut('slow');"
					+"else $('#errornotifier').text('Could not save your work. REASON:'+data).fadeIn('slow').delay(10000).fadeOut('slow');"
					+"}"
					+"}"
					+"          )"
					+"         .fail("
					+"          function(jqXHR,textStatus,errorThrown){"
					+"if(manuallycalled){"
					+"$('#errornotifier').text(textStatus+' Could not save your work. REASON:'+errorThrown).fadeIn('slow').delay(10000).fadeOut('slow');"
					+"}"
					+"}"
					+"         )"
					+"         ;"
					+"}"
					+"</script>"
						
					);
		}
	}

	// Escapes &, <, >, " and ' so saved answer text shows literally inside the textarea, for
	// example "a<b" becomes "a&lt;b". A null input returns null.
	private static String textareaContent(String text) {
		if(text==null) return null;
		StringBuilder sb=new StringBuilder(text.length());
		for(int i=0;i<text.length();i++)
		{
			char ch=text.charAt(i);
			switch(ch)
			{
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}

}
