/*
 * Builds an HTML page for one e-assessment result: a summary table of the candidate, the
 * assessment and its timings, then one row per answered question. The result row is fetched by the
 * request's ID through TestQueryBuilder. Users without permission 113 or 114 also pass their own
 * user ID to the builder as a FormMasterID filter. Unmarked theory results can be marked on the
 * page: a request with m renders score inputs inside a form, and posting that form back with
 * SaveMark writes scores to etesta and the total, marker and time to etestr. Marking runs before
 * any HTML is built, so the page shows the values just saved.
 */
package etest;

import basetools.ImportException;
import java.io.IOException;

import basetools.BaseServlet;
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

/**
 * Mapped both under the plain name and a .jsp-style path; the marking form posts to the .jsp path,
 * so both routes reach this class.
 */
@WebServlet(name = "ETest_ViewResultDetails", urlPatterns = {"/ETest_ViewResultDetails", "/ETest_ViewResultDetails.jsp"})
public class ETest_ViewResultDetails extends BaseServlet 
{
        
	// The only request handler here; it builds the whole page in contentBody and renders it once
	// at the end, and only when the result row is found.
	@Override
	public void dispatchRpMode( HttpServletRequest request, HttpServletResponse response, DbConnection db, UserProfile up) throws ImportException, SQLException, IOException {
       // Request setup and the permission check for codes 113, 114 and 115 run before any
       // parameter is read.
       processRequest(request, response, up, db);
       isRequestAllowed(request,up, db, "113,114,115",true);
		  
		getScriptName(request);
		StringBuilder contentBody = new StringBuilder();
                // rpMode is not used to choose behaviour here; it is only passed on to
                // renderPageScripts.
                int rpMode=getRequestInt(request,"rpMode");
                String formMasterID="",subjectIDs="" ;
                                int tid=0;
                                int QuestionType=0;
                                // A result ID of 0 ends the request at once, so nothing is
                                // rendered and nothing is queried.
                                int ID = getEscapedPositiveInt(request, "ID");
                                if(ID==0){return;}
                		// Users holding 113 or 114 leave formMasterID blank, so the builder gets
                		// no FormMasterID filter; all other users are filtered to their own user
                		// ID.
                		if(!up.isAllowed("113,114")){formMasterID=up.getUserId()+"";}
                                 // The builder receives its filters through pMap, and RID is
                                 // always present.
                                 Map<String, String> pMap=new HashMap<String, String>();
                                pMap.put("RID",ID+"");
                                    
					if(isNotBlank(formMasterID))
					{
						pMap.put("FormMasterID",formMasterID);
					}
					if(isNotBlank(subjectIDs))
					{
						pMap.put("SubjectIDs",subjectIDs);
					}
					// The builder's text supplies everything after SELECT, and only the first
					// returned row is used.
					QueryResult rec=db.executeQuery("SELECT "+TestQueryBuilder.buildTestResultQuery(pMap));                                        
                                        // These locals start from the stored result row and are
                                        // overwritten after a successful save, so the summary
                                        // shows the new marks without querying again.
                                        int Marked=0,QDependency=0,MarkedBy=0,ScoreEarned=0;
                                        String DateTimeMarked="";
                                        // allowMarking controls whether a save is processed,
                                        // whether score inputs and the form are rendered, and
                                        // whether the similarity column appears.
                                        boolean allowMarking=false;
                                        int RS=0;
					// When no row matches, either because the ID is unknown or because the
					// FormMasterID filter excludes it, the else branch returns without rendering a
					// page.
					if(rec.next())
					{
                                            tid=rec.getInt("TID");
                                              QuestionType=rec.getInt("QuestionType");
                                              QDependency=rec.getInt("QDependency");
                                              Marked=rec.getInt("Marked");
                                              
                                              
                                              DateTimeMarked=rec.getString("DateTimeMarked");
                                              MarkedBy=rec.getInt("MarkedBy");
                                              ScoreEarned=rec.getInt("ScoreEarned");
                                            
                                           // theory answers that are not yet marked can be marked when requested
                                           if(rec.getInt("QuestionType")==1 && rec.getInt("Marked")==0 ){
                                               // Marking mode is entered only when the request also
                                               // carries an m value, which the form below always
                                               // sends back.
                                               if(isNotNullString(getRequestText(request, "m")))
                                               {allowMarking=true;}
                                            }
                                           
                                           if(allowMarking){
                                               // A save is processed only in marking mode, so
                                               // SaveMark on an objective or already marked result
                                               // is ignored.
                                               if(isNotNullString(getRequestText(request, "SaveMark")))
                                               {
                                                   try{
                                                          // The displayed total is rebuilt from the scores
                                                          // accepted in this save alone.
                                                          ScoreEarned=0;
                                                          // Returns every answer row of this result together
                                                          // with its question's maximum Marks; each posted
                                                          // score is read from a field named q followed by the
                                                          // QID, matching the inputs rendered further down.
                                                          QueryResult answers=db.executeQuery("SELECT `etesta`.`RID` ,`etesta`.`QID`,`etestq`.`Marks` FROM `etesta`,`etestq` where `etestq`.`ID`=`etesta`.`QID` and `etesta`.`RID`="+ID);
                                                        while(answers.next()) 
                                                         {
                                                               RS=0;
                                                              // Each posted score is capped at the question's
                                                              // Marks: with Marks 5, q12=7 becomes 5 and q12=3
                                                              // stays 3.
                                                              RS=Math.min(getPositiveInt(request, "q"+answers.getInt("QID")), answers.getInt("Marks"));
                                                              // Only positive scores are written and added to the
                                                              // total; a zero leaves that answer's stored
                                                              // ScoreEarned as it was.
                                                              if(RS>0){
                                                                  db.executeUpdate("update `etesta` set `ScoreEarned`='"+RS+"'"
                                                                          + " where `RID`="+answers.getString("RID")+" and `QID`="+answers.getString("QID")+"");
                                                                  ScoreEarned+=RS;
                                                              }
                                                         }
                                       
                                                        // The stored total is recomputed in SQL as the sum
                                                        // over all etesta rows of this result, so it also
                                                        // counts any value left in rows skipped above,
                                                        // whereas the local ScoreEarned counts only this
                                                        // save.
                                                        db.executeUpdate("update `etestr` set `DateTimeMarked` =UTC_TIMESTAMP(),`MarkedBy`="+up.getUserId()+
                                                                ",`ScoreEarned` =(select sum(`ScoreEarned`) from `etesta` where `RID`="+ID+")"
                                                                + " where `ID`="+ID); 
                                                         // The time shown on the page is formatted locally in
                                                         // the user's time zone rather than read back from
                                                         // the UTC_TIMESTAMP just stored.
                                                         DateTimeMarked=formatDateTimeOffset(up.timeZone);
                                                         MarkedBy=up.getUserId();
                                                         // After a save the page renders read-only with
                                                         // Marked shown as YES, and the Time Marked and
                                                         // Marked By rows appear.
                                                         allowMarking=false;Marked=1;
                                                         up.setPendingMessage("Marks for E-Assessment Result with ID:"+ID+ " has been saved");
                                                   }catch(Exception  ex){
                                                         // On any exception its message is shown as a notice
                                                         // and allowMarking stays true, so the form is
                                                         // rendered again for another attempt.
                                                         up.setPendingNotice(ex.getMessage());
                                                   }
                                                }
                                           }
                                            
                                           // Which rows appear depends on the row's values: Answer
                                           // Options Randomized only for objective questions, Time
                                           // Marked and Marked By only for marked theory results,
                                           // and Time Allowed and Time Spent not when Type is 2.
                                           // Score Obtained uses the local ScoreEarned, so a fresh
                                           // save shows at once. In marking mode the form opens
                                           // here with hidden ID, SaveMark and m, so submitting it
                                           // re-enters marking mode and saves. The theory header
                                           // gets a % Similarity column only while marking.
                                           appendIfNotNull(contentBody,"<table class=\"table table-condensed table-striped \">"+
					"<tr><td>Admission Number:</td><td>"+rec.getString("AdmissionNumber")+"</td></tr>"+
					"<tr><td>"+up.getAttribute("StudentLabel")+" Name:</td><td>"+rec.getString("StudentName")+"</td></tr>"+
                                        
                                        "<tr><td>E-Assessment ID:</td><td>"+rec.getString("TID")+"</td></tr>"+
                                        "<tr><td>E-Assessment Result ID:</td><td>"+ID+"</td></tr>"+
                                        "<tr><td>Marked:</td><td>"+((Marked==1)?"YES":"PENDING")+"</td></tr>"+
                                        
                                        "<tr><td>Type:</td><td>"+rec.getString("TypeDescription")+"</td></tr>"+
                                        "<tr><td>Name:</td><td>"+rec.getString("Description")+"</td></tr>"+	
                                        "<tr><td>"+up.getClassLabel()+" Group:</td><td>"+rec.getString("ClassGroup")+"</td></tr>"+	
                                        "<tr><td>"+up.getClassLabel()+":</td><td>"+rec.getString("ClassName")+"</td></tr>"+
                                        
                                        "<tr><td>"+up.getSubjectLabel()+":</td><td>"+rec.getString("Subject")+"</td></tr>"+
                                        "<tr><td>Questions Type:</td><td>"+((rec.getInt("QuestionType")==0)?"OBJECTIVE":"THEORY")+"</td></tr>"+
                                        "<tr><td>"+up.getTermLabel()+":</td><td>"+rec.getString("TermName")+"</td></tr>"+	
                                        "<tr><td>"+up.getSessionLabel()+":</td><td>"+rec.getString("SessionName")+"</td></tr>"+
                                        "<tr><td>Questions Have Dependency:</td><td>"+((rec.getInt("QDependency")==0)?"NO":"YES")+"</td></tr>"+
                                        
                                              "<tr><td>Questions Randomized:</td><td>"+((rec.getInt("RandomizeQ")==0)?"NO":"YES")+"</td></tr>"+

                                        ((rec.getInt("QuestionType")==1)?"":
                                        "<tr><td>Answer Options Randomized:</td><td>"+((rec.getInt("RandomizeA")==0)?"NO":"YES")+"</td></tr>")+

                                        "<tr><td>Total Questions:</td><td >"+rec.getString("TotalQuestionsTakable")+"</td></tr>"+
                                        "<tr><td>Score Obtainable:</td><td >"+rec.getString("TotalScoreObtainable")+"</td></tr>"+
                                        
                                        "<tr><td>Score Obtained:</td><td >"+ScoreEarned+"</td></tr>"+
                                        
                                        "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>"+
                                        
                                        
                                        
					"<tr><td>Assessment Start Time:</td><td>"+convertDateAmPm(up.timeZone,rec.getString("AStartTime"))+"</td></tr>"+
					"<tr><td>Assessment Stop Time:</td><td>"+convertDateAmPm(up.timeZone,rec.getString("AEndTime"))+"</td></tr>"+
                                        
					"<tr><td>Time Started:</td><td>"+convertDateAmPm(up.timeZone,rec.getString("StartTime"))+"</td></tr>"+
					"<tr><td>Time Stopped:</td><td>"+convertDateAmPm(up.timeZone,rec.getString("FinishTime"))+"</td></tr>"+
					
                                        ((Marked==1 && rec.getInt("QuestionType")==1)?
                                        "<tr><td>Time Marked:</td><td>"+convertDateAmPm(up.timeZone,DateTimeMarked)+"</td></tr>"+
                                        "<tr><td>Marked By:</td><td >"+MarkedBy+"</td></tr>":"")+
                                       
                                        
                                        ((rec.getInt("Type")==2)?""
                                        :"<tr><td>Time Allowed:</td><td>"+rec.getString("TimeAllowed")+" Munites</td></tr>"+
                                        "<tr ><td>Time Spent:</td><td >"+rec.getString("TimeSpent")+" Minutes</td></tr>")+
                                        "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>"+
					"<tr><td>Instructions:</td><td>"+rec.getString("Instructions")+"</td></tr>"+ 
					"</table><hr/>"+
                                       
                                        ((allowMarking)?"<form   action=\"ETest_ViewResultDetails.jsp\" method=\"post\"     targetcontainer=\"1\" >\n"                                                   
                                                +"<input type=\"hidden\" name=\"ID\" value=\""+ID+"\" />"
                                                + "<input type=\"hidden\" name=\"SaveMark\" value=\"1\" />"
                                                + "<input type=\"hidden\" name=\"m\" value=\"1\" />":"")+
                                       
                                        "<div  class=\"scrolldiv table-responsive\">"+
					"<table class=\"advtablesorter table table-condensed table-striped\">"+
                                        "<thead>"+
                                        "<tr>"+
                                        "<th>S/N</th>"+
                                        "<th>Question</th>"+
                                        ((rec.getInt("QuestionType")==1)?
                                        "<th>Suggested Answer</th><th>Given Answer</th>"+((allowMarking)?"<th>% Similarity</th>":""):
                                        "<th>A</th><th>B</th><th>C</th><th>D</th><th>E</th><th>Right Answer</th><th>Chosed Answer</th><th></th>")+
                                                
                                        "<th>Score Earnable</th>"+
                                        
                                        
                                         "<th>Score Earned</th>"+
                                        "</tr>"+
					"</thead>"+				
					"<tbody>");
                                    
                                        //begin load questions
                                    String SQL="";
					
                                         // Without dependencies only answers are listed; otherwise
                                         // dependency texts are merged in between them.
                                         if(QDependency==0){
                                         // Theory rows carry the database function
                                         // levenshtein_ratio of the suggested against the given
                                         // answer, and objective rows carry the options, the right
                                         // option R and Correct, which is 1 when R equals RC.
                                         SQL="SELECT `etesta`.`QID`,`etesta`.`RC`,`etesta`.`AnswerC`,`etesta`.`ScoreEarned`,`etestq`.`Question`,`etestq`.`Marks`,0 as `DPType` "+((QuestionType==0)?
                                                     ",`etestq`.`A`,`etestq`.`B`,`etestq`.`C`,`etestq`.`D`,`etestq`.`E`,`etestq`.`R`, (`etestq`.`R`=`etesta`.`RC`) as `Correct`"
                                                     :",`etestq`.`Answer`,levenshtein_ratio(`etestq`.`Answer`,`etesta`.`AnswerC`) as `Similarity`")+
                                                     	"FROM `etestq`,`etesta` where `etestq`.`ID`=`etesta`.`QID` and `etesta`.`RID`="+ID;
                                         }else{
                                                // per-user counter numbers the answers so that dependency texts can be ordered between them
                                                db.executeUpdate(" set @"+up.getUserId()+"_localcounter:=0;");
                                         
                                                 // The counter numbers the answers 1, 2, 3 and so on
                                                 // as OID, and each dependency text takes its QIDF as
                                                 // OID. Sorting by OID and then by DPType descending
                                                 // puts a dependency before the answer with the same
                                                 // number. For example, with QIDF 2 the order is
                                                 // answer 1, dependency, answer 2, answer 3. The
                                                 // second select fills placeholder columns so both
                                                 // halves of the UNION have the same columns in the
                                                 // same order.
                                                 SQL="select * from ( SELECT `etesta`.`QID`,`etesta`.`RC`,`etesta`.`AnswerC`,`etesta`.`ScoreEarned`,(@"+up.getUserId()+"_localcounter:=@"+up.getUserId()+"_localcounter+1) as `OID`"
                                                      + ",0 as `DPType` "+ ",`etestq`.`Question`"+",`etestq`.`Marks`"+
                                                        ((QuestionType==0)?
                                                        ",`etestq`.`A`,`etestq`.`B`,`etestq`.`C`,`etestq`.`D`,`etestq`.`E`,`etestq`.`R`, (`etestq`.`R`=`etesta`.`RC`) as `Correct`"
                                                        :",`etestq`.`Answer`,levenshtein_ratio(`etestq`.`Answer`,`etesta`.`AnswerC`) as `Similarity`")+
                                                        "FROM `etestq`,`etesta` where `etestq`.`ID`=`etesta`.`QID` and `etesta`.`RID`="+ID+

                                                        " union SELECT "+
                                                        "0 as `QID`"+",0 `RC`"+",'' as `AnswerC`"+",0 as `ScoreEarned`"+",`etestqd`.`QIDF` as `OID`"+",1 as `DPType` "+
                                                        ",`etestqd`.`Dependency` as `Question`"+",0 `Marks`"+
                                                        ((QuestionType==0)?",'' as `A`,'' as `B`,'' as `C`,'' as `D`,'' as `E`,'' as `R`,0 as `Correct`"
                                                        :",'' as `Answer`,0 as `Similarity`")+
                                                        "FROM `etestqd` where `etestqd`.`TID`="+tid+
                                                        ") as `datatable` order by `OID` asc, `DPType` desc";
                                      }
                                        
                                        
                                         // One result set serves both query forms; DPType is 0 for
                                         // answer rows and 1 for dependency rows.
                                         QueryResult reco= db.executeQuery(SQL); 
                                        
                                         //show questions
                                         int QsN=0;
                                                            // Maps stored option numbers 1 to 5 to the letters A
                                                            // to E, with 0 as a blank. A value outside 0 to 5
                                                            // would throw ArrayIndexOutOfBoundsException.
                                                            String ANS[]={"","A","B","C","D","E"};
                                        // The table body is appended row by row in query order, so
                                        // the interleaving set by the query is kept.
                                        while(reco.next())
                                        {
                                            // Only answer rows are counted, so serial numbers stay
                                            // consecutive around interleaved dependency texts.
                                            if(reco.getInt("DPType")==0){QsN++;}
                                            // Dependency rows get blank serial, Marks, score and
                                            // tick cells. The column layout follows the summary
                                            // row's QuestionType, which matches the columns chosen
                                            // in SQL. In marking mode each answer gets an input
                                            // named q plus its QID, which the save step reads
                                            // back. Otherwise ScoreEarned is shown only when above
                                            // 0, so a zero score and an unmarked answer both
                                            // appear blank. Question and answer texts pass through
                                            // encodeText, while Similarity is written as the
                                            // database returned it.
                                            appendIfNotNull(contentBody,"<tr><td>"+((reco.getInt("DPType")==0)?QsN:"")+"</td>"+
                                                "<td>"+encodeText(reco.getString("Question"))+"</td>"+

                                               ((rec.getInt("QuestionType")==1)?
                                                "<td>"+encodeText(reco.getString("Answer"))+"</td>"+
                                                "<td>"+encodeText(reco.getString("AnswerC"))+"</td>"+
                                                      ((allowMarking)?"<td>"+reco.getString("Similarity")+"</td>":"")
                                               :
                                               "<td>"+encodeText(reco.getString("A"))+"</td>"+"<td>"+encodeText(reco.getString("B"))+"</td>"+"<td>"+encodeText(reco.getString("C"))+"</td>"+"<td>"+encodeText(reco.getString("D"))+"</td>"+"<td>"+encodeText(reco.getString("E"))+"</td>"+
                                               "<td>"+ANS[reco.getInt("R")]+"</td>"+"<td>"+ANS[reco.getInt("RC")]+"</td>"+
                                                        "<td>"+((reco.getInt("DPType")==0)?((reco.getInt("Correct")==1)?"<img src='res/img/yes.gif' alt='YES' />":"<img src='res/img/no.gif' alt='NO' />"):"")+"</td>")+
                                                
                                                "<td>"+
                                                        
                                                        ((reco.getInt("DPType")==0)?reco.getString("Marks"):"")+
                                                "</td>"+
                                                        
                                                        "<td>"+
                                                        ((allowMarking && reco.getInt("DPType")==0)?
                                                       ("<input name=\"q"+reco.getString("QID")+"\" class=\"numeric valid\" errmsg=\"enter the score earned\" value=\"\" />"):
                                                        ((reco.getInt("DPType")==0)?((reco.getInt("ScoreEarned")>0)?reco.getString("ScoreEarned"):""):""))+
                                                        
                                                "</td>"+
                                                
                                            "</tr>");
                                        }
						// end show q
                                        
						appendIfNotNull(contentBody,"</tbody>"+
					"</table></div>"+
                                        ((allowMarking)?
                                        "                <input type=\"submit\" class=\"btn btn-primary\"  value=\"SAVE MARKS\"    />\n </form>\n":"")						
                        
                                                    );	
		// Renders the collected markup under the translated title; this is reached only when the
		// result row exists.
		renderPageScripts(request, response, db, up,translate(up,"E-Assessment Result Details"), contentBody,rpMode);
		}	else{return;}
	}

		

	// Reports a fixed descriptive string for this servlet.
	@Override
	public String getServletInfo() {
		return "Servlet/Page ETest_ViewResultDetails";
	}

}
