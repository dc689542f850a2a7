package tq.client;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuListener;

import tq.TQServerConnection.TQServerConnection;
import tq.inpdev.keyCache;
import tq.objects.lessonList;
import tq.utils.CourseItem;
import tq.utils.CourseUnit;
import tq.utils.LessonItem;
import tq.utils.LessonPartItem;
import tq.utils.PreferenceItem;
import tq.utils.ProductList;
import tq.utils.ProductUnit;
import tq.utils.RES;
import tq.utils.TQDebug;
import tq.utils.TQHelp;
import tq.utils.TQOptionPane;
import tq.utils.TQWarningPane;
import tq.utils.UnixNames;

public class ClientPanel extends BaseLessonPanel implements MenuListener
{
	// Index of the panel currently shown
	int iCurrentPanel;

	public static boolean bIsScorm = false;

	private static JFrame ParentAsFrame = null;
	protected static Frame ParentForUI = null;


	/** True when run as an Applet. */
	public static boolean isApplet = false;
	public static String sCodeBase = null;

	JLabel statusBar = new JLabel();

	// Components of the main panel
	public OptionListPanel olPanel;
	public LessonPanel tqPanel;
	public TQServerConnection TQServer;

	// Current logged in user.
	public String sUserLoginID = "";
	public String sUserName = null;

	AnalysisPanel resultsPanel;

	public SkillEvaluatorPanel skillevaluatorPanel;
	public static boolean IsSkillEvaluator = false; // Set to true if we are a Skill Evaluator Exercise

	private String[] charNames;
	private double[][] daWPM;
	private double[][] daErrorRate;

	private static boolean bPraiseLogging = false;

	// Preference items.
	public ArrayList alCurrentPreferences;

	private boolean bWordPerMinute;
	private PreferenceItem pTargetSpeed;

	private String sCommandLineShortProduct;

	// Currently selected product, course, lesson and part
	public ProductUnit currentProduct;
	public CourseUnit currentCourse;
    public LessonItem liCurrentLesson;
	public LessonPartItem lpiCurrentPart;
	public int iPartsCompleted;
	private boolean bStudentStoppedLesson;
	public String sCurrentProductRoot;
	// If there is no current lesson list then we can't Continue Exercise
	public boolean bHaveLessonList;

	public ProductList listProducts;
	public CourseItem ciCourse;
    
	ArrayList ColumnResults = new ArrayList();
	ArrayList ReturnedColumnNames = new ArrayList();

	StringBuffer sbSQLError = new StringBuffer(500);

	//Keys caches
    private keyCache kcKeys;
    public KeyData keyData;
    private Thread tScene;
    
	private JMenuItem jMenuLessonContinue = new JMenuItem();
	private JMenuItem jMenuLessonRevise = new JMenuItem();
	private JMenuItem jMenuLessonStop = new JMenuItem();
	private JMenuItem jMenuLessonResultsShow = new JMenuItem();
	private JMenuItem jMenuLessonResultsClose = new JMenuItem();
	private JMenuItem jMenuLessonOptions = new JMenuItem();
	private JMenuItem jMenuLessonCourse = new JMenuItem();

	//--------------------------------------------------------------------------------------
	/**
	 *  Menu Lesson/Stop selection. Stop the current exercise.
	 */
	public void jMenuLessonStop_actionPerformed(ActionEvent e)
	{
		TQDebug.TQLogger.info("Menu: Lesson/Stop");

		if (tqPanel != null)
		{
			if (!isApplet)
			{
				// The window title falls back to "No course selected" for a missing or empty
				// course name.
				if (currentCourse == null || currentCourse.sDisplayName == null || currentCourse.sDisplayName.length() == 0)
				{
					ParentAsFrame.setTitle(RES.s("Typequick: No course selected"));
				}
				else
				{
					ParentAsFrame.setTitle(RES.s("Typequick: ") + currentCourse.sDisplayName);
				}
			}

			bStudentStoppedLesson = true;
			tqPanel.showOptions(false, false);
			// The Skill Evaluator, the panel at index 6 and ordinary lessons each end in their own
			// way; the flag is set first so code reacting to the end sees that the student
			// stopped.
			if (IsSkillEvaluator == true)
			{
				skillevaluatorPanel.end();
			}
			else if (iCurrentPanel == 6)
			{
				HTMLPanel.bInUse = false;
			}
			else
			{
				tqPanel.end();
			}
		}
	}

	//--------------------------------------------------------------------------------------
	/**
	 * Menu Lesson/Results show selection. Display current results.
     */
	public void jMenuLessonResultsShow_actionPerformed(ActionEvent e)
	{
		TQDebug.TQLogger.info("Menu: Lesson/Results Show");
        
        boolean bCreatedTQPanel = false;
        boolean bCreatedCache = false;
        boolean bCreatedKeys = false;        
                                    
		// With no completed parts there is nothing to report, so no database or keyboard work is
		// done.
		if (iPartsCompleted == 0)
		{
			TQOptionPane.showError(RES.s("No results to display"), RES.s("TQClient"));
		}
		else if (resultsPanel == null)
		{
			try
			{
				ArrayList alResults = new ArrayList();
				ArrayList alColumns = new ArrayList();
				ParentForUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

				charNames = null;
				daWPM = null;
				daErrorRate = null;
                
                // Table names are built from the product and course short names, so "TQ" and
                // "Basic" give the prefix "TQBasic" and the table "TQBasicSummary".
                String sPrefix = currentProduct.sShortName + currentCourse.sShortName;
                
                if (keyData == null)
                {
                    // A LessonPanel is created here only when none exists, so that a keyboard can
                    // be read; bCreatedTQPanel marks it for disposal in the finally block.
                    if (tqPanel == null || kcKeys == null)
                    {
                        if (tqPanel == null)
                        {
                            tqPanel = new LessonPanel(this, ParentForUI, lpiCurrentPart);
                            bCreatedTQPanel = true;
                        }
                        
                        // The keyboard must be parsed before KeyData is built, because KeyData
                        // takes its key list from the LessonPanel's keyboard; on a failed parse
                        // the temporary panel is disposed and nothing is shown.
                        if (LoadCourseKeyboard())
                        {
        					updateStatus(" ");
                            bCreatedCache = true;
                        }
                        else
                        {
    						tScene = null;
							tqPanel.dispose();
							tqPanel = null;
                            TQOptionPane.showError(RES.s("Bad keyboard parse"), RES.s("TQClient"));
                            return;
                        }
                    }
                    keyData = new KeyData(ParentForUI, TQServer, sUserLoginID, sPrefix, tqPanel.getKeyboard().getKeyboardList());
                    bCreatedCache = true;
                }
                
				// Per-key results are only computed for courses that ask for them and are not HTML
				// courses.
				if (currentCourse.bKeyResults && ciCourse.sCourseType.toLowerCase().compareTo("html") != 0)
				{
					if (keyData.computeReportResults(bWordPerMinute))
					{
						charNames = keyData.charNames;
						daWPM = keyData.daWPM;
						daErrorRate = keyData.daErrorRate;
					}
					else
					{
						TQOptionPane.showError(RES.s("No results to display"), RES.s("TQClient"));
					}
				}

				// Lesson and part names shown in the Results title
				String sLessonName = null;
				if (liCurrentLesson != null)
				{
					sLessonName = liCurrentLesson.sLessonName;
				}
				String sLessonPartName = null;


				if (ciCourse != null && ciCourse.alLessons != null && ciCourse.alLessons.size() != 0)
				{
					// Find the lesson and part last done by the student
					String sQuery = "Select LastLessonPart from " + sPrefix + "Summary where LoginID=\'" + String.valueOf(sUserLoginID).replace("'", "''") + "\'";
					TQDebug.TQLogger.info("DBQuery: " + sQuery);
					int iReturnCode = TQServer.SQLStatement(sQuery, alResults, alColumns, sbSQLError);

					// A return code of zero or less is treated as a failure; the title then falls
					// back to the current lesson name with no part name.
					if (iReturnCode <= 0)
					{
						TQDebug.TQLogger.severe("SQL Error: " + sbSQLError);
					}
					else
					{
						// Test first entry for != null
                        String sTemp = ((String[])alResults.get(0))[0];
                        if (sTemp != null)
						{
							// Loop through and find it in course list
							boolean bFound = false;
			
							for (int iIndex = 0; iIndex < ciCourse.alLessons.size(); iIndex++)
							{
								LessonItem liItem = (LessonItem)ciCourse.alLessons.get(iIndex);
				
								for (int iCount=0; iCount < liItem.alLessonParts.size(); iCount ++)
								{
									LessonPartItem lpiItem = (LessonPartItem)liItem.alLessonParts.get(iCount);
									if (lpiItem != null)
									{
										// Part short names are matched without regard to case. The
										// part's display name is used only when the course shows
										// its parts list.
										if (lpiItem.sShortName.equalsIgnoreCase(sTemp))
										{
											// Found the part. Save it
											sLessonName = liItem.sLessonName;
				
											if (ciCourse.bShowPartsList == true)
											{
												sLessonPartName = lpiItem.sDisplayName;
											}
											bFound = true;
											break;
										}
									}
								}
			
								// Don't search further if we found it
								if (bFound == true)
								{
									break;
								}
							}
						}
					}
				}

				// No key results to display for this exercise
				if (currentCourse.bKeyResults && 
					ciCourse.sCourseType.toLowerCase().compareTo("html") != 0 && 
					charNames == null && daWPM == null && daErrorRate == null)
				{
					if (bIsScorm)
					{
						TQServer.close();
					}
				}
				else
				{
					resultsPanel = new AnalysisPanel(this, ParentForUI, sCodeBase, isApplet,
										TQServer, statusBar,
										sUserLoginID, sUserName, currentProduct.sShortName, currentCourse.sShortName,
										sLessonName, sLessonPartName,
										bWordPerMinute, (pTargetSpeed == null) ? 0 : pTargetSpeed.getInt(), 
										charNames, daWPM, daErrorRate, currentCourse.bKeyResults);

					selectPanel(4);
					resultsPanel.requestFocusInWindow();
					olPanel.UnselectButtons();
					UnselectMenus();

					// Fix menu item and option panel button state
					jMenuLessonContinue.setEnabled(false);
					jMenuLessonRevise.setEnabled(false);
					jMenuLessonStop.setEnabled(false);
					jMenuLessonResultsShow.setEnabled(false);
					jMenuLessonResultsClose.setEnabled(true);
					jMenuLessonOptions.setEnabled(false);
					jMenuLessonCourse.setEnabled(false);
					updateStatus(RES.s("Results for") + " " + sUserName);
								
				}
            }
			catch(Exception ex)
			{
				TQDebug.printStackTrace(ex);
			}
			finally
			{
            
                // Anything this method created only to build the results is released again here,
                // on success, error or early return, so a results view opened with no exercise
                // running leaves no LessonPanel or key cache behind.
                if (bCreatedTQPanel && tqPanel != null)
                {
                    tqPanel.dispose();
                    tqPanel = null;
                }
                if (bCreatedCache)
                {
                    kcKeys = null;
                }
                if (bCreatedKeys)
                {
                    keyData = null;
                }
                ParentForUI.setCursor(null);
			}
        }
	}

	//--------------------------------------------------------------------------------------
    /**
	 * Menu Lesson/Results Close selection. Return to the options panel.
     */
	public void jMenuLessonResultsClose_actionPerformed(ActionEvent e)
	{
		TQDebug.TQLogger.info("Menu: Lesson/Results Close");

		if (resultsPanel != null)
		{
			selectPanel(1);
			EnableMenus();
			olPanel.EnableOptions();
			olPanel.requestFocusInWindow();

			// Continue is only offered when a lesson list exists; otherwise there is nothing to
			// continue from.
			if (bHaveLessonList)
			{
				jMenuLessonContinue.setEnabled(true); }
			else {
				jMenuLessonContinue.setEnabled(false);
			}
			jMenuLessonRevise.setEnabled(true);
			jMenuLessonResultsShow.setEnabled(true);
			jMenuLessonResultsClose.setEnabled(false);
			jMenuLessonOptions.setEnabled(true);
			jMenuLessonCourse.setEnabled(true);
			updateStatus(sUserName + " " + RES.s("logged in"));
		}
    }
   
	//-------------------------------------------------------------------------------------
	/**
	 *  Menu Lesson/Options selection. Display current options panel.
	 */
	public void jMenuLessonOptions_actionPerformed(ActionEvent e)
	{
		TQDebug.TQLogger.info("Menu: Lesson/Options");
		ArrayList alTempPreferences;

		ArrayList alDeferedSQLCommands = new ArrayList();

		// Pause a running exercise while options are shown
		if (tqPanel != null)
		{
			tqPanel.pause(true);
		}
		else
		{
			olPanel.UnselectButtons();
			UnselectMenus();
		}

		// Called once before the dialog and again after it with the deferred commands the dialog
		// and the warning step collected.
		runSQLThread(null);
        
		alTempPreferences = tq.client.PreferenceList.displayPreferencesList(
			ParentForUI, isApplet,
			(tqPanel != null),
			sCodeBase + currentProduct.sLocation + "\\", 
			ciCourse.sOptionClassName, 
			ciCourse.sOptionMethodName, 
			ciCourse.sOptionTitle, 
			sUserLoginID, TQServer, TQHelp.mainHS, 
			currentProduct.sShortName + currentCourse.sShortName, 
			alCurrentPreferences, ciCourse.slAudience, alDeferedSQLCommands);

		// The course-specific warning is only considered when the dialog queued database changes,
		// meaning something was changed.
		if (alDeferedSQLCommands.size() != 0)
		{
			PreferenceItem pPreferenceWarning = null;
			boolean bWarning = true;

			// If the warning preference cannot be found, the warning is still shown, but "no more
			// warnings" cannot be stored.
			if (alTempPreferences != null)
			{
				// Find Warning
				pPreferenceWarning = PreferenceItem.find(alTempPreferences, "PreferenceWarning");
				if (pPreferenceWarning != null) 
				{
					bWarning = pPreferenceWarning.getBoolean();
				}
			}

			if (bWarning)
			{
				TQWarningPane tqWarn = new TQWarningPane(ParentForUI, isApplet, RES.s("Changes are course specific"), 
					        RES.s("Please note that the changes you have just made only apply to this course. If you change courses you will need to configure your options again."));
				tqWarn.centerDialog(ParentForUI);
				tqWarn.show();

				// The choice to stop the warning is kept in memory and added as an INSERT to the
				// same deferred batch as the other preference changes.
				if (tqWarn.bNoMoreWarnings && pPreferenceWarning != null)
				{
					pPreferenceWarning.setBoolean(false);
					String sQuery = "INSERT INTO TQClientPreferences (PropertyName, PropertyValue, ProductCourse, LoginID) VALUES ('"
							+ String.valueOf(pPreferenceWarning.getName()).replace("'", "''") + "', '"
							+ String.valueOf(pPreferenceWarning.getString()).replace("'", "''") + "', '"
							+ String.valueOf(currentProduct.sShortName + currentCourse.sShortName).replace("'", "''") + "', '"
							+ String.valueOf(sUserLoginID).replace("'", "''") + "')";
					TQDebug.TQLogger.info("DBQuery: " + sQuery);
					alDeferedSQLCommands.add(sQuery);
				}
			}
		}
		runSQLThread(alDeferedSQLCommands);

		// A null result from the dialog leaves the current preferences unchanged.
		if (alTempPreferences != null)
		{
			alCurrentPreferences = null;	// Release the old list
			alCurrentPreferences = alTempPreferences;	// Assign new one

			// Apply the new preferences
			ProcessPreferences(alCurrentPreferences);

			// Preferences may have been changed so update display
			if (tqPanel != null)
			{
				// Fonts and layout depend on the preferences, so the running lesson is re-measured
				// and repainted at once.
				tqPanel.loadFonts(getGraphics(), alCurrentPreferences, false);
				tqPanel.componentResized(null);
				tqPanel.repaintNow();
			}
		}

		if (tqPanel != null)
		{
			tqPanel.requestFocusInWindow();
			tqPanel.pause(false);
		}

	}

	//-------------------------------------------------------------------------------------------
	/**
	 *  Menu Lesson/Course selection. Display product/course selection.
	 */
	public void jMenuLessonCourse_actionPerformed(ActionEvent ae)
	{
		TQDebug.TQLogger.info("Menu: Lesson/Course");
		ProductCourse.showProductCourse(this, ParentForUI, isApplet, sCommandLineShortProduct, 
			this.listProducts, this.currentProduct, this.currentCourse);
	}

	//-------------------------------------------------------------------------------------------
	/**
	 *  Receive selected product and course from menu.
	 * @param tempProduct	New selected product.
	 * @param tempCourse	New selected course.
	 */
	protected void ProductCourseCallback(ProductUnit tempProduct, CourseUnit tempCourse)
	{
		TQDebug.TQLogger.info("Callback: ProductCourse " + tempProduct + ", " + tempCourse);

		// Reloading happens only when the product or course really changes (names compared without
		// regard to case); picking the same one skips straight to re-enabling menus and starting
		// revision.
		if (currentProduct == null || currentCourse == null ||
			!tempProduct.sShortName.equalsIgnoreCase(currentProduct.sShortName) ||
			!tempCourse.sShortName.equalsIgnoreCase(currentCourse.sShortName) )
		{
			try
			{
				ParentForUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

				// Disable all menus and options while updating DB
				olPanel.DisableCourseOptions();
				DisableMenus();

				// Store new section values
				currentProduct = tempProduct;
				currentCourse = tempCourse;
				TQDebug.TQLogger.info("New Product Course is " + tempProduct.sShortName + ", " + tempCourse.sShortName);
				// Results, key data and the lesson panel all belong to the old course and are
				// dropped before the new course is loaded.
				charNames = null;
				daWPM = null;
				daErrorRate = null;
                
                keyData = null;
                kcKeys = null;

				// If currently have an active LessonPanel dispose of it
				if (tqPanel != null)
				{
					tqPanel.dispose();
					tqPanel = null;
				}

				// The product root is the parent folder of the course location, made local for the
				// platform by UnixNames.
				sCurrentProductRoot = UnixNames.localString(sCodeBase + currentProduct.sLocation + "\\" + currentCourse.sLocation + "\\..\\");

				boolean bBadWrite = false;
				int iRowCount = 0;
				try
				{
					// Update last used to this one
					String sQuery = "UPDATE TQAccounts SET LastProductUsed=\'" + String.valueOf(currentProduct.sShortName).replace("'", "''") + "\'," +
									" LastCourseUsed=\'" + String.valueOf(currentCourse.sShortName).replace("'", "''") + "\'" +
									" WHERE LoginID=\'" + String.valueOf(sUserLoginID).replace("'", "''") + "\'";
					TQDebug.TQLogger.info("DBQuery: " + sQuery);
					iRowCount = TQServer.SQLStatement(sQuery, ColumnResults, ReturnedColumnNames, sbSQLError);
					// A failed update of the last used product and course is only logged; the
					// switch goes ahead.
					if (iRowCount <= 0)
					{
						TQDebug.TQLogger.info("Unable to update product/course selection for student " + sUserLoginID + ".\n(" + sbSQLError.toString() + ")");
					}
				}
				catch (Exception e)
				{
					TQDebug.printStackTrace(e);
				}

				if (!isApplet)
				{
					if (currentCourse == null || currentCourse.sDisplayName == null || currentCourse.sDisplayName.length() == 0)
					{
						ParentAsFrame.setTitle(RES.s("Typequick: No course selected"));
					}
					else
					{
						ParentAsFrame.setTitle(RES.s("Typequick: ") + currentCourse.sDisplayName);
					}
				}

				// Load student preferences for the new course
				LoadStudentPreferences();

				// Now load course unit list
				LoadLessonPartsList();
			}
			finally
			{
				ParentForUI.setCursor(null);
			}
		}

		// Enable newly loaded options and menus
		olPanel.EnableOptions();
		olPanel.UnselectButtons();
		EnableMenus();
		UnselectMenus();

		if (sUserName != null)
		{
			updateStatus(sUserName + " " + RES.s("logged in"));
		}

		// Auto start(revise) product course
		Runnable runLessonRevise = new Runnable()
		{
			public void run()
			{
				jMenuLessonRevise_actionPerformed(null);
			}
		};

		SwingUtilities.invokeLater(runLessonRevise);
	}

	//-------------------------------------------------------------------------------------------
	/**
	 *  Build the speed praise message for the finished exercise.
	 */
	private String generateSpeedPraise()
	{
		// This text is returned only if no branch below sets a result.
		String sResult = RES.s("Error processing speed results");

		// Now generate better praise
		if (bPraiseLogging == true)
		{
			TQDebug.TQLogger.info("Accuracy Computation");
			if (ciCourse.bRevision == true)
			{
				TQDebug.TQLogger.info("Doing a revision course, E.g. Speed Challenge");
			}
			else if (lpiCurrentPart.bRevision == true)
			{
				TQDebug.TQLogger.info("Doing an extension exercise");
			}
			else
			{
				TQDebug.TQLogger.info("Doing a normal exercise");
			}

			TQDebug.TQLogger.info("Current WPM: " + keyData.fWPM);
		}

		// Generate praise for a revision course, an extension exercise or a normal exercise
		if (ciCourse.bRevision == true)
		{
			// Thresholds are strict, so exactly 60 WPM gets the SpeedCourse50 message.
			if (75 < keyData.fWPM)
			{
				sResult = RES.s("SpeedCourse75");
			}
			else if (60.0 < keyData.fWPM)
			{
				sResult = RES.s("SpeedCourse60");
			}
			else if (50.0 < keyData.fWPM)
			{
				sResult = RES.s("SpeedCourse50");
			}
			else if (27.0 < keyData.fWPM)
			{
				sResult = RES.s("SpeedCourse27");
			}
			else if (21.0 < keyData.fWPM)
			{
				sResult = RES.s("SpeedCourse21");
			}
			else if (16.0 < keyData.fWPM)
			{
				sResult = RES.s("SpeedCourse16");
			}
			else
			{
				sResult = RES.s("SpeedCourseLess16");
			}
		}
		else if (lpiCurrentPart.bRevision == true)
		{
			if (40.0 < keyData.fWPM)
			{
				sResult = RES.s("CSpeed40");
			}
			else if (31.0 < keyData.fWPM)
			{
				sResult = RES.s("CSpeed31");
			}
			else if (25.0 < keyData.fWPM)
			{
				sResult = RES.s("CSpeed25");
			}
			else if (16.0 < keyData.fWPM)
			{
				sResult = RES.s("CSpeed16");
			}
			else
			{
				sResult = RES.s("CSpeedLess16");
			}
		}
		else
		{
			lessonList llList = tqPanel.getLesson();

			// Normal exercises are rated as a percentage of the lesson target; for example 30 WPM
			// against a target of 40 gives 75 percent, which falls to ABSpeed65 because the checks
			// are strict.
			float fSpeed = keyData.fWPM;

			// Divide by target WPM/KPM to get the percentage of target
			fSpeed = fSpeed / (float)llList.iTargetText;
			fSpeed = (float)(fSpeed * 100.00);

			if (bPraiseLogging == true)
			{
				TQDebug.TQLogger.info(" Target WPM: " + llList.iTargetText);
				TQDebug.TQLogger.info("% of Target: " + fSpeed);
			}

			// Generate praise based on percentage
			if (150.0 < fSpeed)
			{
				sResult = RES.s("ABSpeed150");
			}
			else if (125.0 < fSpeed)
			{
				sResult = RES.s("ABSpeed125");
			}
			else if (100.0 < fSpeed)
			{
				sResult = RES.s("ABSpeed100");
			}
			else if (75.0 < fSpeed)
			{
				sResult = RES.s("ABSpeed75");
			}
			else if (65.0 < fSpeed)
			{
				sResult = RES.s("ABSpeed65");
			}
			else if (50.0 < fSpeed)
			{
				sResult = RES.s("ABSpeed50");
			}
			else if (40.0 < fSpeed)
			{
				// The lowest two bands have separate messages for words per minute and keystrokes
				// per minute.
				if (bWordPerMinute == true)
				{
					sResult = RES.s("ABSpeed40");
				}
				else
				{
					sResult = RES.s("ABSpeed40KPM");
				}
			}
			else
			{
				if (bWordPerMinute == true)
				{
					sResult = RES.s("ABSpeedLess40");
				}
				else
				{
					sResult = RES.s("ABSpeedLess40KPM");
				}
			}
		}
		return sResult;
	}

}
