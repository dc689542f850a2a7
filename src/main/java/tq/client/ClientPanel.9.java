package tq.client;

import java.applet.AppletContext;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import netscape.javascript.JSObject;

import tq.TQServerConnection.TQServerConnection;
import tq.objects.BaseLessonObject;
import tq.objects.lessonList;
import tq.utils.AboutBox;
import tq.utils.BrowserLauncher;
import tq.utils.CourseItem;
import tq.utils.CourseUnit;
import tq.utils.LessonItem;
import tq.utils.LessonPartItem;
import tq.utils.PreferenceItem;
import tq.utils.ProductUnit;
import tq.utils.RES;
import tq.utils.TQDebug;
import tq.utils.TQHelp;
import tq.utils.TQOptionPane;
import tq.utils.UnixNames;

/**
 * Client panel. Handles menu selection and pausing, report and help requests,
 * saving lesson results, moving on when a lesson ends, and loading persistent
 * course data.
 */
public class ClientPanel extends BaseLessonPanel implements MenuListener
{
  // Longest time (ms) to wait for deferred SQL writes, while shutting down
  // and otherwise.
  private static long lShutdownWaitLimit = 30000;
  private static long lQueryWaitLimit = 60000;

  public static boolean bIsScorm;
  public static JSObject JSMainWindow;
  public static boolean bScormSavedResults = false;

  private static JApplet  ParentAsApplet;
  protected static Frame ParentForUI;
  public static boolean isApplet;

  private boolean bShuttingDown;

  public static String sCodeBase;
  private static String sWebSiteAddress;

  public OptionListPanel olPanel;
  public LessonPanel tqPanel;

  public TQServerConnection TQServer;

  public String sUserLoginID = "";
  public String sUserName = null;

  ReportPanel reportPanel;

  // True when running as a skill evaluator; the menus then offer the next
  // test instead of resuming the course.
  public static boolean IsSkillEvaluator = false;

  // HTML content
  public HTMLPanel htmlPanel;

  // The last accuracy and speed information logged, kept for the key report.
  private String[] charNames;
  private double[][] daWPM;
  private double[][] daErrorRate;

  protected boolean bBonusAvailable;

  // True if results should be shown as words per minute.
  private boolean bWordPerMinute;

  private PreferenceItem pTargetSpeed;

  // The data for the current course
  public ProductUnit currentProduct;
  public CourseUnit currentCourse;
  public LessonItem liCurrentLesson;
  public LessonPartItem lpiCurrentPart;
  public int iPartsCompleted;
  public boolean bDemoMode;

  // True if the student stopped the lesson
  private boolean bStudentStoppedLesson;

  // The root path of the current lesson.
  public String sCurrentLessonRoot;

  // Help page shown by the program help menu
  public String sHelpPage = "typequick_client_program";

  // The data for the current course
  public CourseItem ciCourse;

  //  These are the buffers used by the SQL Queries
  ArrayList ColumnResults = new ArrayList();
  ArrayList ReturnedColumnNames = new ArrayList();
  StringBuffer sbSQLError = new StringBuffer(500);

  // The object that is responsible for computing and tracking a bunch of lesson results.
  public KeyData keyData;

  private Thread tScene;

  private ExecuteMultiSQL deferredQueries;

  private Thread tQuery;

  private boolean bPausedLesson;
  
  private JMenuItem jMenuLessonContinue = new JMenuItem();
  private JMenuItem jMenuLessonStop = new JMenuItem();
  private JMenuItem jMenuLessonOptions = new JMenuItem();
  
  public Window HelpCallerFrame; 
  
  public void menuDeselected(MenuEvent e)
  {
    // The HTML panel is shown again once the menu closes, matching menuSelected hiding it so the
    // menu is not drawn beneath it.
    if (null != htmlPanel)
    {
      ((JComponent) htmlPanel).setVisible(true);
    }

    if (tqPanel != null && tqPanel.isRunning())
    {
      updateStatus(" ");
    }

    unpauseLesson();
  }

  /**
   * Opening a menu pauses a running lesson so typing time is not counted while the student
   * chooses.
   */
  public void menuSelected(MenuEvent e)
  {
    if (null != htmlPanel)
    {
      ((JComponent) htmlPanel).setVisible(false);
    }

    if (tqPanel != null && tqPanel.isRunning())
    {
      updateStatus(RES.s("Lesson paused for menu selection"));
    }

    pauseLesson();
  }

  final void pauseLesson()
  {
    if (tqPanel != null)
    {
      tqPanel.pause(true);
      // The flag makes unpauseLesson resume only a lesson this panel paused.
      bPausedLesson = true;
    }
  }

  final void unpauseLesson()
  {
    if (tqPanel != null && bPausedLesson)
    {
      // Focus returns to the lesson before it resumes so the next keystroke reaches it.
      tqPanel.requestFocusInWindow();
      tqPanel.pause(false);
      bPausedLesson = false;
    }
  }

  public void requestFullReport()
  {
    jMenuLessonResultsShow_actionPerformed(null);
  }

  public void requestFullReportStop()
  {
    jMenuLessonResultsClose_actionPerformed(null);
  }

  public void requestLessonStop()
  {
    jMenuLessonStop_actionPerformed(null);
  }

  public void requestKeyReport()
  {
    // Only one report is built at a time; a second request while it is shown does nothing.
    if (reportPanel == null)
    {
      try
      {
        ParentForUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        String sQuerySpec = new StringBuffer(String.valueOf(currentProduct.sShortName))
            .append(currentCourse.sShortName).append("KeySummary")
            .toString();

        reportPanel = new ReportPanel(this, sCodeBase, sUserName,
            liCurrentLesson.sLessonName, 
            !ciCourse.bShowPartsList ? null : lpiCurrentPart.sDisplayName,
            bWordPerMinute, pTargetSpeed.getInt(), charNames, daWPM, daErrorRate);

        // Place it inside the frame.
        selectPanel(3);
        reportPanel.requestFocusInWindow();

        jMenuLessonStop.setEnabled(false);
        jMenuLessonOptions.setEnabled(false);
        updateStatus(new StringBuffer(String.valueOf(RES.s("Results for"))).append(" ")
            .append(sUserName).toString());
      }
      catch (Exception ex)
      {
        TQDebug.printStackTrace(ex);
      }
      finally
      {
        // Resetting the cursor in finally restores it even if building the report fails.
        ParentForUI.setCursor(null);
      }
    }
  }

  public void requestKeyReportStop()
  {
    if (reportPanel != null)
    {
      selectPanel(2);
      tqPanel.requestFocusInWindow();

      // Indicate that the lesson is running again.
      jMenuLessonStop.setEnabled(true);
      // Options stay disabled while a lesson is running.
      jMenuLessonOptions.setEnabled(false);
      updateStatus(new StringBuffer(String.valueOf(sUserName)).append(" ")
          .append(RES.s("logged in")).toString());
    }
  }

  public void requestHelp()
  {
    jMenuHelpTypequick_actionPerformed(null);
  }

  private void runSQLThread(ArrayList alDefferedSQLCommands)
  {
    if (tQuery != null)
    {
      long lWaitStartTime = System.currentTimeMillis();

      // Only one deferred write runs at a time: before starting a new batch, wait for the previous
      // thread to report bFinished.
      if (!deferredQueries.bFinished)
      {
        updateStatus(RES.s("Waiting for SQL write to complete."));
      }

      while (!deferredQueries.bFinished)
      {
        try
        {
          Thread.sleep(10);
        }
        catch (Exception ex)
        {
          TQDebug.printStackTrace(ex);
        }

        // Both limits are measured from the moment waiting began, so while shutting down the
        // shorter 30 s limit applies, otherwise 60 s.
        long lTimeWaited = System.currentTimeMillis() - lWaitStartTime;

        // Give up after a grace period, in case the SQL connection is
        // wedged.
        if (bShuttingDown && lShutdownWaitLimit < lTimeWaited)
        {
          break;
        }

        if (lQueryWaitLimit < lTimeWaited)
        {
          break;
        }
      }

      // Errors are reported ahead of the timeout, so a batch that both failed and timed out is
      // logged only as having errors.
      if (deferredQueries.iErrors != 0)
      {
        TQDebug.TQLogger.warning(new StringBuffer(
            "There were ").append(deferredQueries.iErrors).append(
            " errors in the last MultiSQL command.").toString());
      }
      else if (!deferredQueries.bFinished)
      {
        TQDebug.TQLogger
            .warning("Deferred MultiSQL command failed to complete before the timeout expired.");
      }

      updateStatus(" ");
    }

    // The previous batch is dropped here whether it finished or timed out; a timed-out thread
    // keeps running but is no longer tracked.
    tQuery = null;
    deferredQueries = null;

    // A null or empty command list starts no thread, leaving tQuery null so the next call skips
    // the wait.
    if (alDefferedSQLCommands != null && alDefferedSQLCommands.size() != 0)
    {
      try
      {
        deferredQueries = new ExecuteMultiSQL(this, TQServer, sUserLoginID,
            alDefferedSQLCommands);
        tQuery = new Thread(deferredQueries);
        tQuery.start();
      }
      catch (Exception e)
      {
        TQDebug.printStackTrace(e);
        // If building or starting the writer fails, nothing is tracked, so the next call does not
        // wait on a batch that never ran.
        tQuery = null;
        deferredQueries = null;
      }
    }
  }

  // Writes lesson results to the database
  public void saveResults()
  {
    ArrayList alDefferedSQLCommands = new ArrayList();
    lessonList pLesson = tqPanel.getLesson();

    // Compute time, minutes, and words
    long lDuration = tqPanel.lessonDuration();
    // Minutes are rounded to the nearest whole minute from whole seconds, e.g. 89 s gives
    // (89+29)/60 = 1 and 90 s gives (90+29)/60 = 1, while 91 s gives 2.
    long lMinutes = (lDuration / 1000 + 29) / 60;
    // A run shorter than about half a minute would round to zero, so it is counted as one minute;
    // this also keeps later per-minute rates from dividing by zero.
    if (0 == lMinutes)
    {
      lMinutes = 1;
    }

    updateStatus(RES.s("Writing lesson results to database"));

    // Key data is only collected for courses that are not HTML.
    if (0 != ciCourse.sCourseType.toLowerCase().compareTo("html"))
    {
      // Per key statistics are not written for mapped keys or locale based
      // input; only the time based results are computed then.
      if (!pLesson.bMapKeys && (null == lessonList.localeIME))
      {
        keyData.writeKeyData(bWordPerMinute, alDefferedSQLCommands);

        // also keep the results alive for reporting
        this.charNames = keyData.charNames;
        this.daWPM = keyData.daWPM;
        this.daErrorRate = keyData.daErrorRate;
      }
      else
      {
        keyData.computeMappedResults(lDuration, lMinutes, pLesson,
            liCurrentLesson, lpiCurrentPart);
      }
    }

    // Compute and write the summary.
    keyData.writeLessonPartSummary(this, liCurrentLesson, lpiCurrentPart,
        lMinutes, alDefferedSQLCommands);

    keyData.writeSummary(this, lpiCurrentPart.sShortName,
        lpiCurrentPart.iPartID, // PartId
        liCurrentLesson.sShortName, // lesson short name
        lMinutes, // minutes
        lessonList.bUsesScoring,
        pLesson.iTotalScore, // total score for that lesson part
                        alDefferedSQLCommands);

    if (bIsScorm)
    {
      NumberFormat nf = NumberFormat.getInstance();
      nf.setMaximumFractionDigits(2);

      String[] Args = new String[4];
      Args[0] = pTargetSpeed.getString();
      Args[1] = "0";

      // The score is capped at the target speed.
      double res = keyData.fAccuracy * keyData.fWPM;
      // The score is capped at the target speed, so the normalized value stays at most 1; e.g.
      // accuracy 0.9 at 50 wpm gives 45, and with a target of 40 it becomes 40, normalized to 1.
      if (res > pTargetSpeed.getInt())
      {
        // Args[0] holds the target speed as text, so parsing it gives the same cap as getInt().
        res = Double.valueOf(Args[0]);
      }
      // This divides by the target speed; a target of zero would yield an infinite or NaN score.
      Args[2] = nf.format(res / pTargetSpeed.getInt()); // normalized
      Args[3] = nf.format(res);

      // Write back the results to the LMS
      JSMainWindow.call("WriteResults", Args);
      bScormSavedResults = true;
    } // end if bIsScorm

    // The SQL commands gathered above are handed to a background thread so the interface is not
    // held up by database writes.
    runSQLThread(alDefferedSQLCommands);
  }

  public void endedLesson()
  {
    if (tqPanel != null)
    {
      if (bShuttingDown)
      {
        // Nothing needs to be done
      }
      else
      {
        boolean bNeedNewPart = false;

        // Make sure there aren't any extra images on the screen.
        clearScreen();
        bBonusAvailable = false;

        // If there is no current lesson then nothing is loaded.
        if (null == lpiCurrentPart || null == lpiCurrentPart.sCurrentFile)
        {
          // User cannot have finished a lesson if no lesson has been started
        }
        else if (tqPanel.bStudentAborted || bStudentStoppedLesson)
        {
          // Reports, extensions and dances move on to the next part even
          // when stopped.
          if (lpiCurrentPart.bIsReport || lpiCurrentPart.bIsExtension
              || lpiCurrentPart.bIsDance)
          {
            bNeedNewPart = true;
          }
        }
        else
        {
          String sNextFile = null;

          if (lpiCurrentPart.bIsReport || lpiCurrentPart.bIsDance)
          {
            // No results to save; under SCORM report completion with a
            // full score.
            if (bIsScorm)
            {
              String[] Args = new String[4];
              Args[0] = "100"; // max score
              Args[1] = "0";
              Args[2] = "1.0"; // normalized
              Args[3] = "100.0";

              ClientPanel.JSMainWindow.call("WriteResults", Args);
              TQServer.close();
            }
          }
          else
          {
            try
            {
              ParentForUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

              saveResults();

              // The first saved result switches the start option to resuming the course.
              if (iPartsCompleted == 0)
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
            }
            finally
            {
              ParentForUI.setCursor(null);
            }
          }

          
          // Retrieve the next lesson part
          sNextFile = lpiCurrentPart.nextFile(null, bDemoMode, LessonPanel.bAutoYes);
          // In demo mode a missing next file does not move on, so the part is only changed outside
          // demo mode.
          if (!bDemoMode && sNextFile == null)
          {
            bNeedNewPart = true;
          }
        }

        // Need to setup to process the next part OR the next lesson or
        // release the lesson and inform when the last part is reached.
        if (bNeedNewPart)
        {
          boolean bNeedNewLesson = false;
          LessonPartItem lpiNewPart = liCurrentLesson
              .nextLessonPart(lpiCurrentPart, bDemoMode);

          LessonItem liTemp = liCurrentLesson;
          if (null == lpiNewPart)
          {
            // Get the next lesson in the course.
            liCurrentLesson = ciCourse.nextLesson(liCurrentLesson, bDemoMode);
            if (null != liCurrentLesson)
            {
              bNeedNewLesson = true;
              // A new lesson always starts at its first part, so each lesson needs at least one
              // part.
              lpiNewPart = (LessonPartItem) liCurrentLesson.alLessonParts.get(0);
              sCurrentLessonRoot = UnixNames.localString(new StringBuffer(
                  String.valueOf(sCodeBase)).append(currentProduct.sLocation).append("\\")
                  .append(currentCourse.sLocation).append("\\").append(
                      liCurrentLesson.sLocation).append("\\").toString());
            }
            else
            {
              // At the end of the course the current lesson is restored so later code still has a
              // non-null lesson.
              liCurrentLesson = liTemp;

              // The minimum number of parts are still completed.
              iPartsCompleted = lpiCurrentPart.iPartID;
            }

            if (null != lpiNewPart)
            {
              // Only a part fetched from a different lesson is reset here; a next part within the
              // same lesson is used as returned.
              lpiNewPart.reset();
            }
          }

          if (null != lpiNewPart)
          {
            // Get rid of the old key data
            keyData = null;

            // A stopped part that supports demo mode stays the current part
            // unless a new lesson was started.
            if (lpiCurrentPart.bSupportsDemoMode
                && (bStudentStoppedLesson || tqPanel.bStudentAborted)
                && !bNeedNewLesson)
            {
              // Nothing to do. Keep the same lesson part number.
            }
            else
            {
              // iPartsCompleted only grows, so replaying an earlier part never lowers the recorded
              // progress.
              if (iPartsCompleted < lpiCurrentPart.iPartID)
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

              lpiCurrentPart = lpiNewPart;
            }
          }
          else
          {
            finalLesson();
          }
        }
      }

      // We have finished processing the results.
      bStudentStoppedLesson = false;
      // Runs for every ending that reaches here, including shutdown, so the next lesson starts
      // with a cleared stop flag.
      tScene = null;
    }

    // Get rid of the key data
    keyData = null;

    // During shutdown the panel and menus are left as they are.
    if (!bShuttingDown)
    {
      selectPanel(1);
      EnableMenus();
      olPanel.EnableOptions();
      olPanel.requestFocusInWindow();

      // No lesson is running now
      jMenuLessonStop.setEnabled(false);

      pickStatusView(false);
      updateStatus(new StringBuffer(String.valueOf(sUserName)).append(" ").append(
          RES.s("logged in")).toString());
      System.gc();
    }
  }

  /**
   * Tells the student the course is over. For a regular course that is not the last, next courses
   * are suggested only once the summary table holds as many rows as the course has parts.
   */
  private void finalLesson()
  {
    if (bDemoMode)
    {
      TQOptionPane.showInformation(
          RES.s("Finished demo"), RES.s("TQClient"));
    }
    else if (1 == currentCourse.iType ||
             2 == currentCourse.iType)
    {
      TQOptionPane.showInformation(
          RES.s("Finished standalone course"),
          RES.s("TQClient"));
    }
    else if (currentCourse.bLastCourse)
    {
      TQOptionPane.showInformation(
          RES.s("Finished last course"), RES.s("TQClient"));
    }
    else
    {
      // Only suggest the next courses once every lesson part has a
      // summary record.
      ArrayList ColumnResults = new ArrayList();
      ArrayList ReturnedColumnNames = new ArrayList();
      StringBuffer sbSQLError = new StringBuffer();
      String sQuery = new StringBuffer("Select partid from ").append(
          currentProduct.sShortName).append(currentCourse.sShortName).append(
          "LessonPartSummary").toString();

      // Do the SQL statement
      int iReturnCode = TQServer.SQLStatement(sQuery, ColumnResults,
          ReturnedColumnNames, sbSQLError);
      // On a failed or empty query the count check is skipped and the suggestions are still shown.
      if (iReturnCode > 0)
      {
        int NumberOfParts = 0;
        for (int i = 0; i < ciCourse.alLessons.size(); i++)
        {
          if (i == 0)
          {
            // The first lesson is not counted when its first part starts
            // automatically.
            LessonItem li = (LessonItem) ciCourse.alLessons.get(0);
            LessonPartItem lpi = (LessonPartItem) li.alLessonParts.get(0);
            // The first lesson's parts are left out of the count when its first part advances
            // automatically.
            if (lpi.bAutoNext)
            {
              continue;
            }
          }
          NumberOfParts += ((LessonItem) (ciCourse.alLessons.get(i))).alLessonParts
              .size();
        }
        // Fewer summary rows than parts means parts are still unfinished, so nothing is shown yet.
        if (NumberOfParts > iReturnCode)
        {
          return; // not finished yet
        }
      }

      ArrayList alSuggestions = currentProduct
          .findNextCourses(currentCourse.iOrder + 1);
      if (null == alSuggestions || alSuggestions.size() == 0)
      {
        TQOptionPane.showInformation(
            RES.s("Finished last course"), RES.s("TQClient"));
      }
      else
      {
        String sSuggestions = "";
        for (int iIndex = 0; iIndex < alSuggestions.size(); iIndex++)
        {
          sSuggestions += (String) (alSuggestions.get(iIndex)) + "\n";
        }
        TQOptionPane.showInformation(RES
            .s("Finished first course")
            + sSuggestions, RES.s("TQClient"));
      }
    }
  }

  public void jMenuHelpTypequick_actionPerformed(ActionEvent ae)
  {
    TQDebug.TQLogger.info("Menu: Help/Program");

    if (TQHelp.mainHS != null)
    {
      try
      {
        ParentForUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        TQHelp showHelp = new TQHelp(HelpCallerFrame, sHelpPage);
        showHelp.start();
      }
      finally
      {
        ParentForUI.setCursor(null);
      }
    }
  }

  public void jMenuHelpWebSite_actionPerformed(ActionEvent ae)
  {
    try
    {
      TQDebug.TQLogger.info("Menu: Help/Website");

      ParentForUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      if (isApplet)
      {
        AppletContext ac = ParentAsApplet.getAppletContext();
        URL urlWebSiteAddress;
        try
        {
          urlWebSiteAddress = new URL(sWebSiteAddress);

          // Start new browser and go to the URL.
          ac.showDocument(urlWebSiteAddress, "Typequick Website");
        }
        catch (MalformedURLException e)
        {
        }
      }
      else
      {
        try
        {
          BrowserLauncher.openURL(sWebSiteAddress);
        }

        catch (IOException e)
        {
        }
      }
    }
    finally
    {
      // Restore the default cursor
      ParentForUI.setCursor(null);
    }
  }

  public void jMenuHelpAbout_actionPerformed(ActionEvent e)
  {
    try
    {
      TQDebug.TQLogger.info("Menu: Help/About");

      // Set the new cursor
      ParentForUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      if (tqPanel != null)
      {
        tqPanel.pause(true);
      }

      AboutBox dlg = new AboutBox(ParentForUI, sCodeBase, RES
          .s("Typequick Client"), "1.0", RES.s("TQClientCopyright"), RES
          .s("TQClientDescription"));
      dlg.showAboutBox();
    }
    finally
    {
      if (tqPanel != null)
      {
        tqPanel.requestFocusInWindow();
        tqPanel.pause(false);
      }

      // Restore the default cursor
      ParentForUI.setCursor(null);
    }
  }

  /**
   * Reads how often this part has been run and, for scored lessons, the saved course score.
   * Returns false when a read fails; the shared result buffers are reused by both queries.
   */
  private boolean LoadPersistentCourseData(lessonList pLesson)
  {
    boolean bBadRead = false;

    bBonusAvailable = false;

    boolean bUsesScore = false;
    if (null != pLesson && lessonList.bUsesScoring)
    {
      bUsesScore = true;

      // The score starts at zero so a missing saved score leaves a fresh total.
      pLesson.iTotalScore = 0;
    }

    // Read how often this lesson part has been run.
    String sLessonPartSummaryTableName = new StringBuffer(String.valueOf(currentProduct.sShortName))
        .append(currentCourse.sShortName).append("LessonPartSummary")
        .toString();

    try
    {
      String sQuery = new StringBuffer("SELECT ").append("Revisions").append(
          " FROM ").append(sLessonPartSummaryTableName).append(" WHERE ")
          .append("LoginID='").append(String.valueOf(sUserLoginID).replace("'", "''")).append("'").append(" AND ")
          .append("LessonID='").append(liCurrentLesson.sShortName).append("'")
          .append(" AND ").append("PartID='").append(lpiCurrentPart.sShortName).append(
              "'").toString();
      TQDebug.TQLogger.info("DBQuery: " + sQuery);

      int iRowCount = TQServer.SQLStatement(sQuery, ColumnResults,
          ReturnedColumnNames, sbSQLError);
      if (iRowCount < 0)
      {
        TQDebug.TQLogger.warning(new StringBuffer().append(
            "Unable to read Revisions for student ").append(sUserLoginID)
            .append(".\nSQL Error: ").append(sbSQLError.toString()).toString());
        bBadRead = true;
      }
    }
    catch (Exception e)
    {
      TQDebug.printStackTrace(e);
      bBadRead = true;
    }

    // Now that the recorded results have been read, extract this run's
    // result data.
    if (bBadRead || ColumnResults.size() < 0)
    {
      return false;
    }

    String sRevisions = KeyData.getResult(ReturnedColumnNames, ColumnResults,
        "Revisions");

    // See if this has ever been run before.
    if (null != pLesson)
    {
      if (null != sRevisions)
      {
        // Shortcuts are allowed only once this part has been run more than once before; a
        // non-numeric value throws NumberFormatException.
        BaseLessonObject.bShortCuttingLessons = (Integer.parseInt(sRevisions) > 1);
      }
      else
      {
        BaseLessonObject.bShortCuttingLessons = false;
      }
    }

    // Without scoring there is no saved score to read.
    if (!bUsesScore)
    {
      return true;
    }

    // Get the saved course score to start the lesson.
    String sSummaryTableName = new StringBuffer(String.valueOf(currentProduct.sShortName))
        .append(currentCourse.sShortName).append("Summary").toString();

    try
    {

      String sQuery = new StringBuffer("SELECT ").append("Score").append(
          " FROM ").append(sSummaryTableName).append(" WHERE (").append(
          "LoginID='").append(String.valueOf(sUserLoginID).replace("'", "''")).append("')").toString();
      TQDebug.TQLogger.info("DBQuery: " + sQuery);

      int iRowCount = TQServer.SQLStatement(sQuery, ColumnResults,
          ReturnedColumnNames, sbSQLError);
      if (iRowCount < 0)
      {
        TQDebug.TQLogger.warning(new StringBuffer().append(
            "Unable to read Summary for student ").append(sUserLoginID)
            .append(".\nSQL Error: ").append(sbSQLError.toString()).toString());
        bBadRead = true;
      }
    }
    catch (Exception e)
    {
      TQDebug.printStackTrace(e);
      bBadRead = true;
    }

    // Now that the recorded results have been read, extract this run's
    // result data.
    if (bBadRead || ColumnResults.size() < 0)
    {
      return false;
    }

    // Get the saved course score to start the lesson.
    String sScore = KeyData.getResult(ReturnedColumnNames, ColumnResults,
        "Score");
    if (null != sScore && null != pLesson)
    {
      // A saved score replaces the zero set above; a non-numeric value throws
      // NumberFormatException.
      pLesson.iTotalScore = Integer.parseInt(sScore);
    }

    return true;
  }
}
