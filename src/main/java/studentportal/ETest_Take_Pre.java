/*
 * Shows a summary of one assessment before the student starts it. After the module access check,
 * it reads the positive ID parameter and asks TestQueryBuilder for that assessment, filtered to
 * ones the student's class and class group can take now. If a row matches, it writes a details
 * table, the instructions and a button linking to etest_take_start.jsp with the same ID; if none
 * matches, nothing more is appended.
 */
package studentportal;

import basetools.TestQueryBuilder;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;

import unnamed.DbConnection;
import unnamed.QueryResult;

@WebServlet(name="sp_ETest_Take_Pre",urlPatterns={"/etest_take_pre","/etest_take_pre.jsp"})
public class ETest_Take_Pre extends PageStructure {

	@Override public void writeContent(HttpServletRequest request,StringBuilder Txt,DbConnection d,StudentSession su) {
		// If the access check for module 3 fails, the method returns before any assessment output
		// is written.
		if(!checkModuleAccess(Txt,su,d,3,true)){return;}
		int testid=getEscapedPositiveInt(request,"ID");
		if(testid==0)
		{
			throwError("Assessment info not provided");
		}
		//verify that such quiz exists for the user
		Map<String,String> attr=new HashMap<String,String>();
		// These keys are the filter handed to TestQueryBuilder: the assessment ID, the two
		// takeable flags and the session's class group and class; all values are strings.
		attr.put("TID", testid+"");
		attr.put("TakeAbleByTime", "1");
		attr.put("TakeAbleByStudent", "1");
		attr.put("SClassGroupID", su.getClassGroupId()+"");
		attr.put("SClassID", su.getClassId()+"");

		QueryResult res1=d.executeQuery("SELECT "+TestQueryBuilder.buildTestQuery(attr)+"");
		String subject="";
		String gname="";
		String cname="";
		String sdate="";
		String edate="";
		String term="";
		String sessn="";
		int qtype=0;
		int tqtotal=0;
		String instr="";
		String type1="";
		if(res1.next())
		{
			subject=res1.getString("Subject");
			gname=res1.getString("GroupName");
			cname=res1.getString("ClassName");
			sdate=convertTimeAmPmDate(su.timeZone,res1.getString("StartTime"));
			edate=convertTimeAmPmDate(su.timeZone,res1.getString("EndTime"));
			term=res1.getString("TermName");
			sessn=res1.getString("SessionName");
			qtype=res1.getInt("QuestionType");
			int c=res1.getInt("TotalQuestions");
			tqtotal=res1.getInt("TotalQuestionsTakable");
			// A takeable count of 0 means "use every question": 40 questions with takable 0 shows
			// 40, while takable 20 shows 20.
			if(tqtotal==0) tqtotal=c;
			int score=res1.getInt("TotalScoreObtainable");
			instr=res1.getString("Instructions");
			type1=res1.getString("TypeDescription");
			// A QuestionType of 0 is shown as OBJECTIVE and any other value as THEORY. The "\\n"
			// pattern in the instructions is replaced with <br/>.
			appendIfNotNull(Txt,"<div class='clear'></div><h3 class='pagetitle'>"+res1.getString("Description")+"</h3>"
			+"<table class=\"table table-condensed table-striped table-bordered\">"
			+"<tr><td>Type:</td><td>"+type1+"</td></tr>"
			+"<tr><td>"+su.getClassLabel()+" / "+su.getClassLabel()+" Group:</td><td>"+cname+" / "+gname+"</td></tr>"
			+"<tr><td>"+su.getSubjectLabel()+":</td><td>"+subject+"</td></tr>"
			+"<tr><td>Questions Type:</td><td>"+( qtype==0  ?"OBJECTIVE":"THEORY")+"</td></tr>"
			+"<tr><td>"+su.getTermLabel()+" / "+su.getSessionLabel()+":</td><td>"+term+" / "+sessn+"</td></tr>"			
			+"<tr><td>Total Questions:</td><td >"+tqtotal+"</td></tr>"
			+"<tr><td>Score Obtainable:</td><td >"+score+"</td></tr>"
			+"<tr><td>Start Time:</td><td>"+sdate+"</td></tr>"
			+"<tr><td>Stop Time:</td><td>"+edate+"</td></tr>"
				    +"</table>"
			+"<h3>Instructions</h3>"
					+"<div class=\"Instructions\">"+replaceText("\\n","<br/>", instr)+"</div>"
					+"<div class='clear'></div>"
				    +"<div class='center'><a type='button' class='btn-blue pagenationb' href='etest_take_start.jsp?ID="+(testid)+"'  >Start E-Assessment</a></div>"
					);
			
		}
	}

}
