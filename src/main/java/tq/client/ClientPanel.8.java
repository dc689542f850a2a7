package tq.client;
import java.awt.Cursor;
import java.awt.Frame;
import java.util.ArrayList;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import netscape.javascript.JSObject;

import tq.TQServerConnection.TQServerConnection;
import tq.objects.imageTextLine;
import tq.objects.imageTextScript;
import tq.objects.lessonAutoRun;
import tq.objects.lessonList;
import tq.objects.lessonScore;
import tq.objects.scrollObject;
import tq.parser.TypeQuickParser;
import tq.utils.CourseItem;
import tq.utils.CourseUnit;
import tq.utils.DateUtility;
import tq.utils.LessonItem;
import tq.utils.LessonPartItem;
import tq.utils.PreferenceItem;
import tq.utils.ProductUnit;
import tq.utils.RES;
import tq.utils.TQDebug;
import tq.utils.TQOptionPane;
import tq.utils.UnixNames;

public class ClientPanel extends BaseLessonPanel implements MenuListener
{
	TypeQuickParser parser;

	public static boolean bIsScorm = false;
	public static JSObject JSMainWindow;
	protected static Frame ParentForUI;

	public static String sCodeBase;

	 public OptionListPanel olPanel;
	 public LessonPanel tqPanel;
 
  	 public TQServerConnection TQServer;

	//These publicly accessible nodes help with scoring and development
	 public   String  sUserLoginID = "";
	 public   String  sUserName = null;

	 public static boolean IsSkillEvaluator = false;

	//HTML
	 public HTMLPanel htmlPanel;

	 protected boolean bBonusAvailable;//has a dance been earned for completing the second part on an extension day.

	private static boolean bPraiseLogging = false;

	public ArrayList alCurrentPreferences;

	public lessonList pLessonList;

	private boolean bWordPerMinute;

	private PreferenceItem pTargetSpeed;

	private PreferenceItem pKeyMappingFile;

	public ProductUnit currentProduct;

	public CourseUnit currentCourse;

	public LessonItem liCurrentLesson;

	public LessonPartItem lpiCurrentPart;

	public int iPartsCompleted;

	 public boolean bDemoMode;

	 private boolean bStudentStoppedLesson;

	 public  String sCurrentLessonRoot;
	 private  String sCurrentSourceFile;

	 public CourseItem ciCourse;

	 protected DateUtility duCurrent = new  DateUtility();

	 public KeyData keyData;

	private Thread tScene;

	private JMenuItem jMenuLessonContinue = new JMenuItem();
	
  
	/**
	 * Picks the accuracy praise text for the results screen. Revision courses, extension parts and
	 * normal parts each use their own set of resource keys, with thresholds checked from highest
	 * to lowest so the first match wins.
	 */
	private String generateAccuracyPraise()
	{
	    
		String sResult = RES.s("Error processing accuracy results");

		// Logging is a static switch that is off by default, so this detail costs nothing in
		// normal runs.
		if(bPraiseLogging)
		{
			TQDebug.TQLogger.info("Accuracy Computation");

			if(ciCourse.bRevision)
			{
				TQDebug.TQLogger.info("Doing a revision course, E.g. Speed Challenge");
			}
			else if(lpiCurrentPart.bRevision)
			{
				TQDebug.TQLogger.info("Doing an extension exercise");
			}
			else
			{
				TQDebug.TQLogger.info("Doing a normal exercise");
			}
			TQDebug.TQLogger.info(" Current Accuracy: " + keyData.fAccuracy);
			TQDebug.TQLogger.info("Previous Accuracy: " + keyData.fPreviousAccuracy);
		}

		if (ciCourse.bRevision)
		{
			if (100 == keyData.fAccuracy)
			{
				sResult = RES.s("AccuracyCourse100");
			}
			else if (99 < keyData.fAccuracy)
			{
				sResult = RES.s("AccuracyCourse99");
			}
			else if (98 < keyData.fAccuracy)
			{
				sResult = RES.s("AccuracyCourse98");
			}
			else if (95 < keyData.fAccuracy)
			{
				sResult = RES.s("AccuracyCourse95");
			}
			else if (93 < keyData.fAccuracy)
			{
				sResult = RES.s("AccuracyCourse93");
			}
			else if (90 <= keyData.fAccuracy)
			{
				sResult = RES.s("AccuracyCourse90");
			}
			else
			{
				sResult = RES.s("AccuracyCourseLess90");
			}
		}
		else if (lpiCurrentPart.bRevision)
		{
			float fAccuracy = keyData.fAccuracy;
			if (0 != keyData.fPreviousAccuracy)
			{
				// Extension parts compare against the student's previous accuracy, so the value
				// becomes a percentage of that. For example 96 now against 92 before gives 96 / 92
				// * 100, about 104.3, which picks "CAccuracy103".
				fAccuracy = (fAccuracy / keyData.fPreviousAccuracy);
			}
			else
			{
				// With no previous accuracy to compare against, the raw accuracy is kept
				// unchanged. Dividing by 100 here and multiplying by 100 below gives back the
				// original figure.
				fAccuracy = (float) (fAccuracy / 100.00);
			}
			fAccuracy = (float) (fAccuracy * 100.00);

			if(bPraiseLogging)
			{
				TQDebug.TQLogger.info("Computed Accuracy:" + fAccuracy);
			}

			// A perfect raw score takes precedence over the ratio, so 100 percent always gets the
			// perfect message even when it is only a small gain over the last attempt.
			if (100 == keyData.fAccuracy)
			{
				sResult = RES.s("CAccuracyPerfect");
			}
			else if (105 <  fAccuracy)
			{
				sResult = RES.s("CAccuracy105");
			}
			else if (103 < fAccuracy)
			{
				sResult = RES.s("CAccuracy103");
			}
			else if (101 < fAccuracy)
			{
				sResult = RES.s("CAccuracy101");
			}
			else if (100 < fAccuracy)
			{
				sResult = RES.s("CAccuracy100");
			}
			else
			{
				sResult = RES.s("CAccuracyLess100");
			}
		}
		else
		{
			if (100 == keyData.fAccuracy)
			{
				sResult = RES.s("ABAccuracy100");
			}
			else if (99 < keyData.fAccuracy)
			{
				sResult = RES.s("ABAccuracy99");
			}
			else if (98 < keyData.fAccuracy)
			{
				sResult = RES.s("ABAccuracy98");
			}
			else if (95 < keyData.fAccuracy)
			{
				sResult = RES.s("ABAccuracy95");
			}
			else if (93 < keyData.fAccuracy)
			{
				sResult = RES.s("ABAccuracy93");
			}
			else if (90 < keyData.fAccuracy)
			{
				sResult = RES.s("ABAccuracy90");
			}
			else
			{
				sResult = RES.s("ABAccuracyLess90");
			}
		}
		return sResult;
	}

	/**
	 * Loads and starts the current lesson part. On failure it restores the logged-in status and
	 * re-enables the option panel and menus so the student can choose again.
	 */
	private void continueLessons()
	{
		boolean bTQPanelShown = false;

		try
		{
		    
            ParentForUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // Close any current screens.
            clearScreen();
            System.gc();
            
			// The source path is built as lesson root, then the optional unit folder, then the
			// part's current file. UnixNames.localString converts the backslash separators for the
			// local platform.
			sCurrentSourceFile = sCurrentLessonRoot;

			if (currentCourse.sUnitLocation != null)
			{
				sCurrentSourceFile += UnixNames.localString(currentCourse.sUnitLocation + "\\");
			}

			sCurrentSourceFile += lpiCurrentPart.currentFile(this.ParentForUI, bDemoMode, tqPanel.bAutoYes);

			//Convey that you are not computing results, just loading the next lesson
			updateStatus(RES.s("Loading..."));

			// Without a valid keyboard the lesson panel cannot run, so it is disposed and nulled
			// before the error is shown.
			if (!LoadCourseKeyboard())
			{
				tScene = null;
				tqPanel.dispose();
				tqPanel = null;

				TQOptionPane.showError(RES.s("Bad keyboard parse"), RES.s("TQClient"));
				return;
			}

			bStudentStoppedLesson = false;
			
			lessonAutoRun.loadDefaultValues();

			TypeQuickParser parser = new TypeQuickParser(sCurrentLessonRoot, sCurrentSourceFile);
			if (!parser.parse())
			{
				parser = null;

				//This error is by no means fatal, but you can't actually start the lesson

				TQOptionPane.showError(RES.s("Error loading lesson, unable to run at this time."), RES.s("TQClient"));

				pickStatusView(false);

				updateStatus(sUserName + " " + RES.s("logged in"));

				olPanel.EnableOptions();
				EnableMenus();
				selectPanel(1);

				return;
			}

			//Now you have passed the first hurdle
			bTQPanelShown = true;

			//get the old one before we trash it
			lessonList llOld = tqPanel.getLesson();
            tqPanel.loadAnimationLists(parser.getLayers(), parser.getLesson());

			//Now get the new one
			lessonList pLessonList = tqPanel.getLesson();

			//This will load the fonts that were found in the lesson parse above.
			tqPanel.loadFonts(getGraphics(), alCurrentPreferences, false);

			//send layout information, if needed, on to the lessonPanel...
			tqPanel.setIMELayout(lessonList.localeIME != null);

			//If we are doing scorm then it does not matter what we
			//are doing, we don't want this report
			
			tqPanel.showOptions( bIsScorm ? false : lpiCurrentPart.bIsReport, this.currentCourse.bKeyResults );

			// About to run, hand the sizes back in.
			pLessonList.setCharacterCount(parser.getShortCharacterCount(), parser.getLongCharacterCount());

			//to support maps directories
			pLessonList.setResourcesRoot(sCurrentLessonRoot);

			if (pLessonList.bMapKeys && (pKeyMappingFile != null))
			{
				pLessonList.setKeyMappings(LoadMappingsFile(pKeyMappingFile.getString()));
			}

			String sLessonDisplayName;

			if (lpiCurrentPart.bIsReport && bBonusAvailable)
			{
				sLessonDisplayName = RES.s("Congratulations 2,000 points for completing another part in one day!");
				//notify of the Extra bonus.
			}
			else
			{
				if (ciCourse.bShowPartsList)
				{
					sLessonDisplayName = liCurrentLesson.sLessonName + " " + lpiCurrentPart.sDisplayName;
				}
				else//keep it simple
				{
					sLessonDisplayName = liCurrentLesson.sLessonName;
				}

				//mark it as Extra Credit
				if(lpiCurrentPart.bIsExtension)
				{
					sLessonDisplayName += " " + RES.s("(Extension)");
				}
			}

			// The total score carries forward: from the last results when KeyData exists,
			// otherwise from the previous list, or zero when there is neither.
			if(keyData != null)
			{
                pLessonList.iTotalScore = keyData.iLastScore;
                if(llOld != null)
                {
            	    llOld.iTotalScore = keyData.iLastScore;
                }
			}
			else
			{
                if(llOld != null)
                {				    
		            pLessonList.iTotalScore = llOld.iTotalScore; 
		            
				}
                else
                {
		            pLessonList.iTotalScore = 0;
                }
			}

			if (bDemoMode)
			{
				tqPanel.startingLesson(parser.getTimeSlice(), sLessonDisplayName
					+ " " + RES.s("(Evaluation Only)"));
			}
			else
			{
				tqPanel.startingLesson(parser.getTimeSlice(), sLessonDisplayName);
			}

			// A null KeyData means this is the first part or a new part after a move. It is
			// created here, so the result conversions below are only filled in when results from
			// an earlier run exist.
			if (keyData == null)
			{
				// llOld is dereferenced here, so a lesson list must already be loaded whenever
				// KeyData is null.
				keyData = new KeyData(ParentForUI, TQServer, 
					sUserLoginID, currentProduct.sShortName + currentCourse.sShortName, llOld.getKeyboardList());
			}
			else
			{
				// HTML courses show their results through ProcessResults, so the image text
				// conversions are only set up for other course types.
				if (0 != ciCourse.sCourseType.toLowerCase().compareTo("html"))
				{
					//Setup the result variables
					imageTextScript itScript = new imageTextScript();

					if (bWordPerMinute)
					{
						itScript.setConversion('W', RES.s("WPM"));
						itScript.setConversion('S', keyData.sLastWPM);
					}
					else
					{
						itScript.setConversion('W', RES.s("KPM"));
						itScript.setConversion('S', keyData.sLastKPM);
					}

					if (null != pTargetSpeed)
					{
						itScript.setConversion('G', pTargetSpeed.getString());
					}
					else
					{
						itScript.setConversion('G', "30");
					}

					// An honorific of a single space is treated as none, so the bare user name is
					// used.
					String sHonorific = RES.s("honorific");

					if ( 1 == sHonorific.length() && (' ' == sHonorific.charAt(0)))
					{
						itScript.setConversion('U', sUserName);
					}
					else
					{
						itScript.setConversion('U', sUserName + sHonorific);
					}

					itScript.setConversion('P', generateSpeedPraise());
					itScript.setConversion('C', generateAccuracyPraise());
					itScript.setConversion('A', keyData.sLastAccuracy);
					itScript.setConversion('D', duCurrent.Now());

					// This conversion string is used to generate titles for
					// scoreInfo panels and results.

					if (ciCourse.bShowPartsList && lpiCurrentPart.bIsExtension)
					{
						itScript.setConversion('L', liCurrentLesson.sLessonName + ", "
							+ lpiCurrentPart.sDisplayName + " " + RES.s("Extension"));
					}
					else if (ciCourse.bShowPartsList)
					{
						itScript.setConversion('L', liCurrentLesson.sLessonName + ", " + lpiCurrentPart.sDisplayName);
					}
					else
					{
						itScript.setConversion('L', liCurrentLesson.sLessonName);
					}

					String sScore = lessonList.formatScore(keyData.sLastScore);
					itScript.setConversion('T', sScore);

					// imageTextLine and scrollObject hold static fields, so these values affect
					// every instance until the next part sets them again.
					imageTextLine.itScript = itScript;

					//  we must also set the scrollObject's static target speed threshold
					if (pTargetSpeed != null)
					{
						scrollObject.iTargetSpeed = pTargetSpeed.getInt();
					}
					else
					{
						scrollObject.iTargetSpeed = 30;
					}

					if (bWordPerMinute)
					{
						scrollObject.iSpeed = keyData.iLastWPM;
					}
					else
					{
						scrollObject.iSpeed = keyData.iLastKPM;
					}

					//  notice that this does NOT fill any other kind of imageText.
					//  This is an unrelated singleton.

					//  accuracy above 84 is ok for the default course, above 88 otherwise.

					scrollObject.bAccuracy = false;

					if (currentCourse.bDefaultFlag)
					{
						if (84 >= keyData.fAccuracy)
						{
							scrollObject.bAccuracy = false;
						}
						else
						{
							scrollObject.bAccuracy = true;
						}
					}
					else
					{
						if (88 >= keyData.fAccuracy)
						{
							scrollObject.bAccuracy = false;
						}
						else
						{
							scrollObject.bAccuracy = true;
						}
					}
					scrollObject.bKingLost = lessonScore.bKewalaWon;
				}
			}

			if (0 == ciCourse.sCourseType.toLowerCase().compareTo("html"))
			{
				try
				{
					ProcessResults prRequest = new ProcessResults(this, liCurrentLesson, lpiCurrentPart);

					//Process the results on their own thread.
					Thread tRequest = new Thread(prRequest);
					tRequest.start();
          
				}
				catch(Exception problem)
				{
					TQDebug.printStackTrace(problem);
				}
			}
			else
			{
				//this will get the lesson running on a new thread.(task)
				tqPanel.restartLesson();
			}
			tqPanel.requestFocusInWindow();
		}
		catch (Exception e)
		{
			TQDebug.printStackTrace(e);
		}
		finally
		{
            // This runs even on error, so the wait cursor is always cleared. The status shows the
            // lesson name only when parsing succeeded and the panel still exists.
            ParentForUI.setCursor(null);
			if(bTQPanelShown && tqPanel != null)
			{
				if (lpiCurrentPart.bIsReport && bBonusAvailable)
				{
					updateStatus(RES.s("Congratulations 2,000 points for completing another part in one day!"));
					//notify of the Extra bonus.
				}
				else
				{
					if (ciCourse.bShowPartsList)
					{
						updateStatus(liCurrentLesson.sLessonName + " " + lpiCurrentPart.sDisplayName);
					}
					else//keep it simple
					{
						updateStatus(liCurrentLesson.sLessonName);
					}
				}
			}
			else
			{
				updateStatus(sUserName + " " + RES.s("logged in"));
			}
		}
	}

	/**
	 * Called when a part ends. If the student aborted, it only ends the panel. Otherwise it saves
	 * the results and moves on to the next file, the next part or the next lesson, or calls
	 * finalLesson when the course is done.
	 */
	public void finishedLesson()
	{
		
		
		//Hint to the garbage collector
		System.gc();

		if (tqPanel != null)
		{
			if (tqPanel.bStudentAborted || bStudentStoppedLesson)
			{
				tqPanel.end();
				return;
			}
			else
			{
				clearScreen();

				//We are not sending back Dance now
				bBonusAvailable = false;

				if (lpiCurrentPart.bIsReport || lpiCurrentPart.bIsDance)
				{
					updateStatus(RES.s("Finished lesson"));

					// SCORM runs report fixed full marks for report and dance parts through the
					// page's WriteResults function. The order of the four arguments is score,
					// location bookmark, exercise number, speed.
					if(bIsScorm)
					{
						//There is no score for an evaluation day.
						int iScore = 100;
						int iLocationBookmarker = 0;
						float fQualityExerciseNumber = 1;
						float fSpeedResult = 100;

						String[] Args = new String[4];
						Args[0] = String.valueOf(iScore);
						Args[1] = String.valueOf(iLocationBookmarker);
						Args[2] = String.valueOf(fQualityExerciseNumber);
						Args[3] = String.valueOf(fSpeedResult);

						JSMainWindow.call("WriteResults", Args );
					}
				}
				else
				{
					try
					{
						ParentForUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

						updateStatus(RES.s("Computing lesson results"));

						lessonList pLesson = tqPanel.getLesson();

						// Results are computed only for plain typing. Key-mapped lessons and IME
						// locales skip computeResults, but results are still saved.
						if (pLesson != null && !pLesson.bMapKeys)
						{
							if (null == lessonList.localeIME)
							{
								keyData.computeResults(this);
							}
						}

						saveResults();
					}
					finally
					{
						ParentForUI.setCursor( null);
					}
				}

				if (iPartsCompleted > 0)
				{
					if (IsSkillEvaluator)
					{
						jMenuLessonContinue.setText(RES.s("Next Test"));
					}
					else
					{
						jMenuLessonContinue.setText(RES.s("Resume Course"));
					}

					olPanel.setStartCourse(false);
				}

				String sNextFile = lpiCurrentPart.nextFile(this.ParentForUI, bDemoMode, tqPanel.bAutoYes);

				// More files remain in this part, so continueLessons picks up the next file.
				if (sNextFile != null)
				{
					// Great just go on
					continueLessons();
				}
				else
				{
					LessonPartItem lpiNewPart;
					boolean bNewLesson = false;

					lpiNewPart = liCurrentLesson.nextLessonPart(lpiCurrentPart, bDemoMode);

					if (lpiNewPart == null)
					{
						liCurrentLesson = ciCourse.nextLesson(liCurrentLesson, bDemoMode);

						if (liCurrentLesson != null)
						{
							bNewLesson = true;

							// A new lesson starts at its first part. The resource root is rebuilt
							// from the code base, product, course and lesson folders.
							lpiNewPart = (LessonPartItem) liCurrentLesson.alLessonParts.get( 0);

							sCurrentLessonRoot = UnixNames.localString(
								sCodeBase +
								currentProduct.sLocation + "\\" +
								currentCourse.sLocation + "\\" +
								liCurrentLesson.sLocation + "\\");
						}

						if (lpiNewPart != null)
						{
							lpiNewPart.reset();
						}
					}

					if (lpiNewPart == null)
					{
						// Demo mode records the furthest part reached so that Resume can come back
						// to it.
						if (bDemoMode && iPartsCompleted < lpiCurrentPart.iPartID)
						{
							iPartsCompleted = lpiCurrentPart.iPartID;

							if (IsSkillEvaluator)
							{
								jMenuLessonContinue.setText(RES.s("Next Test"));
							}
							else
							{
								jMenuLessonContinue.setText(RES.s("Resume Course"));
							}

							olPanel.setStartCourse(false);
						}

						lpiCurrentPart = null;

						tqPanel.end();
						finalLesson();
					}
					else
					{
						// Clearing KeyData makes continueLessons create a fresh one for the new
						// part.
						keyData = null;
						
						LessonPartItem lpiOldPart = lpiCurrentPart;
						iPartsCompleted = lpiOldPart.iPartID;

						if (IsSkillEvaluator)
						{
							jMenuLessonContinue.setText(RES.s("Next Test"));
						}
						else
						{
							jMenuLessonContinue.setText(RES.s("Resume Course"));
						}

						olPanel.setStartCourse(false);

						lpiCurrentPart = lpiNewPart;

						if (!bIsScorm)
						{
							// The student is asked before entering a new selectable lesson, unless
							// the previous part moves on automatically. When auto-yes is set, the
							// answer is always yes.
							if (lpiCurrentPart.bSelectable && !lpiOldPart.bAutoNext && bNewLesson)
							{
								// give the student the option to quit here
								int iResult;

								if (LessonPanel.bAutoYes)
								{
									iResult = 0;
								}
								else
								{
									iResult = TQOptionPane.confirmDialog(RES.s("Would you like to go on to the next lesson?"),
										RES.s("Another Lesson?"));
								}

								if (iResult == 0)
								{
									continueLessons();
								}
								else
								{
									tqPanel.end();
								}
							}
							else
							{
								continueLessons();
							}
						}
						else
						{
							//If we are scorm there is no need for us to
							//do what we are about to do.
							TQServer.close();
						}
					}
				}
			}
		}

		//Hint to the garbage collector
		System.gc();
	}

	/**
	 * When a menu is cancelled, the HTML panel is shown again.
	 */
	public void menuCanceled(MenuEvent e)
	{
		if (htmlPanel != null)
		{
			((JComponent) htmlPanel).setVisible(true);
		}
	}
}
