package tq.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import tq.TQServerConnection.TQServerConnection;
import tq.respanel.KeyPlot;
import tq.respanel.TQResultPanel;
import tq.utils.ClientBasePanel;
import tq.utils.ColourButton;
import tq.utils.ColourButtonInterface;
import tq.utils.RES;
import tq.utils.TQDebug;

//
//  Class to display results specifically for users who have just taken
//  a test - so that key details have to be indicated
//
public class AnalysisPanel extends ClientBasePanel implements ColourButtonInterface
{
  //
  //  Results display
  //
  TQResultPanel jPanelResults;           //  Results display
  /**
   * Only created when key results were asked for and the course type is not "html"; otherwise it
   * stays null and every use below has to allow for that.
   */
  public KeyPlot jPanelKeyPlot;          //  Key report display
  private BorderLayout borderLayoutMain = new BorderLayout();
  private JPanel jPanelOptions = new JPanel();           //  Options to display results and close page
  private JPanel jPanelOptionsReport = new JPanel();     //  Report display options
  private JPanel jPanelOptionsActions = new JPanel();
  private BorderLayout borderLayoutOptions = new BorderLayout();
  ColourButton jButtonAnalysis;         //  Show report
  ColourButton jButtonKeyReport;        //  View key report.
  private ColourButton jButtonClose;            //  Close display
  private ColourButton jButtonPrint;            //  Print report
  private ColourButton jButtonHelp;             //  Help?

  //
  //  Parent panel
  //
  ClientPanel clPanel = null;
  
  //
  //  Display settings
  //
  private static boolean isApplet;            //  Is it running as an applet?
  private String sCodeBase;                   //  And if so, where did it come from?
  private String sProductShortName;           //  ID for product
  private String sCourseShortName;            //  ID for course
  private String sLessonDisplayName;          //  Name used to display in results
  private String sPartDisplayName;            //  Part display name

  private TQServerConnection TQServer;           //  Connection to main server
  private ServerProperties sqlProperties;     //  Properties for statistics appearance

  Frame ParentForUI;                          // Parent object
  JLabel statusBar;                 //  How are we doing?

  private String sLoginID;                    //  User identity information for reports
  private String sUserName;

  private boolean bWPM;                       //  Should we use WPM or CPS?
  private int iGoalSpeed;                     //  Goal speed, in chars per min
  private String[] charNames;                 //  What are the various characters we've covered (may be string of up to three)
  private double[][] daWPM;                   //  All the words per minute (sec-1 if CPS)
  private double[][] daErrorRate;             //  All the error rates

  /**
   * True while jPanelResults is in the centre of the layout, false while jPanelKeyPlot is. The two
   * button handlers rely on this to decide which panel to remove.
   */
  boolean bShowResultsPanel;                  //  Doing stats or key report?
  private boolean bKeyResults;               //  Have we been asked to do the key report as well?

  /**
   * Constructor
   */
  public AnalysisPanel(ClientPanel clPanel, Frame ParentForUI, String sCodeBase,
                       boolean bIsApplet,  TQServerConnection TQServer,
                       JLabel statusBar, String sLoginID,
                       String sUserName, String sProductShortName, String sCourseShortName,
                       String sLessonDisplayName, String sPartDisplayName, boolean bWPM,
                       int iGoalSpeed, String[] charNames, double[][] daWPM,
                       double[][] daErrorRate, boolean bKeyResults)
  {
    //
    //  Set up all the variables used
    //
    try
    {
      this.clPanel = clPanel;
      this.ParentForUI = ParentForUI;
      this.sCodeBase = sCodeBase;
      AnalysisPanel.isApplet = bIsApplet;
      this.TQServer = TQServer;
      this.statusBar = statusBar;
      this.sLoginID = sLoginID;
      this.sUserName = sUserName;
      this.sProductShortName = sProductShortName;
      this.sCourseShortName = sCourseShortName;
      this.sLessonDisplayName = sLessonDisplayName;
      this.sPartDisplayName = sPartDisplayName;
      this.bWPM = bWPM;
      this.iGoalSpeed = iGoalSpeed;
      this.charNames = charNames;
      this.daWPM = daWPM;
      this.daErrorRate = daErrorRate;
      this.bKeyResults = bKeyResults;

      // Must run after every field above is set, since jbInit reads them all. Any exception is
      // only logged, which can leave the panel half built.
      jbInit();
    }
    catch (Exception e)
    {
      TQDebug.printStackTrace(e);
    }
  }

  /**
   * Code to create the page
   */
  private void jbInit()
  {
    setLayout(borderLayoutMain);

    // Throws NullPointerException if clPanel.currentCourse is null, even though
    // jButtonPrint_mouseClicked checks that field before its first use.
    String sTitle = sUserName + ", " + clPanel.currentCourse.sDisplayName + ": " + sLessonDisplayName;
    if (sPartDisplayName != null)
    {
      sTitle = sTitle.concat("/" + sPartDisplayName);
    }

    //
    //  Set up all the panels and combine them
    //
    sqlProperties = clPanel.sqlProperties;

    jPanelResults = new TQResultPanel(0, null, null, sTitle, sProductShortName, sCourseShortName,
                                      ParentForUI, 3, sLoginID, sCodeBase, sCodeBase, isApplet,
                                      null,     //ColourButtonInterface caller
                                      null,     //MouseListener listener
                                      null,     //String sScoreFont
                                      null);    //String sOtherFont

    // This test is repeated when the key report button is created, so the plot and its button
    // either both exist or both stay null. Change the two together.
    if (bKeyResults && !(clPanel.ciCourse.sCourseType.toLowerCase().compareTo("html") == 0))  //No key report for HTML lessons
    {
      jPanelKeyPlot = new KeyPlot(sTitle, bWPM, iGoalSpeed, charNames, daWPM, daErrorRate, Color.white, 0);
    }

    //
    //  Set up text fonts
    //
    Font fTemp = statusBar.getFont();
    jPanelResults.SetFonts(fTemp.deriveFont(12.0f), fTemp.deriveFont(12.0f), Color.black.getRGB(), Color.white.getRGB(), false);

    //
    //  Set up options panel
    //
    jButtonAnalysis = new ColourButton(this, Color.black, Color.red);
    jButtonAnalysis.setMnemonic('A');
    jButtonAnalysis.setText(RES.s("Analysis    "));

    if (bKeyResults && !(clPanel.ciCourse.sCourseType.toLowerCase().compareTo("html") == 0))  //No key report for HTML lessons
    {
      jButtonKeyReport = new ColourButton(this, Color.black, Color.red);
      jButtonKeyReport.setMnemonic('K');
      jButtonKeyReport.setText(RES.s("Key Report    "));
      // For this product and course pair the button is shown but disabled, so the key report
      // cannot be opened.
      if ((sProductShortName.equalsIgnoreCase("JLTT")) && (sCourseShortName.equalsIgnoreCase("HEN")))
      {
        jButtonKeyReport.setEnabled(false);
      }
    }

    jButtonClose = new ColourButton(this, Color.black, Color.red);
    jButtonClose.setMnemonic('C');
    jButtonClose.setText(RES.s("Close"));

    jButtonPrint = new ColourButton(this, Color.black, Color.red);
    jButtonPrint.setMnemonic('P');
    jButtonPrint.setText(RES.s("Print    "));

    jButtonHelp = new ColourButton(this, Color.black, Color.red);
    jButtonHelp.setMnemonic('H');
    jButtonHelp.setText(RES.s("Help    "));

    jPanelOptionsReport.setBackground(Color.white);
    jPanelOptionsReport.add(jButtonAnalysis);
    if (jButtonKeyReport != null)
    {
      jPanelOptionsReport.add(jButtonKeyReport);
    }

    jPanelOptionsActions.setBackground(Color.white);
    jPanelOptionsActions.add(jButtonPrint);
    jPanelOptionsActions.add(jButtonHelp);
    jPanelOptionsActions.add(jButtonClose);

    jPanelOptions.setBackground(Color.white);
    jPanelOptions.setLayout(borderLayoutOptions);
    jPanelOptions.add(jPanelOptionsReport, BorderLayout.WEST);
    jPanelOptions.add(jPanelOptionsActions, BorderLayout.EAST);

    //
    //  Start on statistics display panel
    //
    add(jPanelResults, BorderLayout.CENTER);
    // The results panel starts in the centre, which is why bShowResultsPanel is set to true and
    // the Analysis button disabled at the end of this method.
    add(jPanelOptions, BorderLayout.SOUTH);

    //
    //  Set up the panel to show results for the current user
    //
    jPanelResults.ShowPanel(1, sLoginID, TQServer, sqlProperties.iNumberOfLevels, sqlProperties.LevelNames,
                            sqlProperties.LevelValues, null, null);

    //
    //  And disable the analysis button
    //
    bShowResultsPanel = true;       //State
    // Analysis is disabled while its own view is showing; the two view handlers toggle Analysis
    // and Key Report in opposite directions.
    jButtonAnalysis.setEnabled(false);       //Display option
  }

  //
  //  Set the focus to something sensible
  //
  public boolean requestFocusInWindow()
  {
    // Focus goes to Key Report when it exists, and to Close otherwise. jButtonKeyReport can only
    // be non-null when bKeyResults is true.
    if (bKeyResults && (jButtonKeyReport != null))      //If key report option existed
            return jButtonKeyReport.requestFocusInWindow();
    return jButtonClose.requestFocusInWindow();
  }

  //
  //  Handle escape for buttons: emulate close button
  //
  public void ButtonEscape(ColourButton cbButton)
  {
    // Escape on any button acts like Close, so the button passed in is ignored.
    jButtonClose_mouseClicked(null);
  }

  //
  //  Handle focus for buttons: show which one has current focus
  //
  public void ButtonFocus(ColourButton cbButton, boolean bGained)
  {
    //
    //  Show which one has the focus (or that none have)
    //
    jButtonAnalysis.setSelected(cbButton == jButtonAnalysis && bGained);
    // When there is no key report, jButtonKeyReport is null and has no selection state to update.
    if (jButtonKeyReport != null)      //If can do key report
    {
      jButtonKeyReport.setSelected(cbButton == jButtonKeyReport && bGained);
    }
    jButtonClose.setSelected(cbButton == jButtonClose && bGained);
    jButtonPrint.setSelected(cbButton == jButtonPrint && bGained);
    jButtonHelp.setSelected(cbButton == jButtonHelp && bGained);
  }

  //
  //  Handle selection for buttons: mimic mouse click
  //
  public void ButtonSelect(ColourButton cbButton)
  {
    if (cbButton == jButtonAnalysis)
    {
      jButtonAnalysis_mouseClicked(null);
    }
    else if ((jButtonKeyReport != null) && (cbButton == jButtonKeyReport) )
    {
      jButtonKeyReport_mouseClicked(null);
    }
    else if (cbButton == jButtonClose)
    {
      jButtonClose_mouseClicked(null);
    }
    else if (cbButton == jButtonPrint)
    {
      jButtonPrint_mouseClicked(null);
    }
    else if (cbButton == jButtonHelp)
    {
      jButtonHelp_mouseClicked(null);
    }
    else
    {
      // Calls toString on cbButton, so a null argument reaching this point throws instead of being
      // logged.
      TQDebug.TQLogger.severe("ButtonSelect for unknown button " + cbButton.toString());
    }
  }

  //
  //  If the user clicks doit - then show statistics
  //
  private void jButtonAnalysis_mouseClicked(MouseEvent e)
  {
    // Only acts while the key plot is showing. This guard keeps jPanelKeyPlot non-null inside the
    // worker, because bShowResultsPanel can only become false after the key plot has been shown.
    if ((jPanelResults != null) && !bShowResultsPanel)
    {
      try
      {
        // The panel swap is queued onto the Swing event thread. The new panel keeps the old one's
        // size and is painted straight away rather than waiting for a relayout.
        Runnable worker = new Runnable()
        {
          public void run()
          {
            ParentForUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            Dimension sDim = jPanelKeyPlot.getSize();
            remove(jPanelKeyPlot);
            add(jPanelResults, BorderLayout.CENTER);
            jPanelResults.setSize(sDim);
            Graphics g = jPanelResults.getGraphics();
            if (g != null)
            {
              jPanelResults.paint(g);
              g.dispose();
            }
            statusBar.setText(" ");
            bShowResultsPanel = true;
            jButtonAnalysis.setEnabled(false);
            if (jButtonKeyReport != null ) //If can do key report
            {
              jButtonKeyReport.setEnabled(true);
            }
            ParentForUI.setCursor(null);
          }
        };
        SwingUtilities.invokeLater(worker);
      }
      catch (Exception e2)
      {
      }
    }
  }

  //
  //  If the user clicks doit - then show the key frequency graph
  //
  private void jButtonKeyReport_mouseClicked(MouseEvent e)
  {
    // Only acts while the results view is showing. Every button that calls this exists only when
    // jPanelKeyPlot was created, so the plot is non-null here.
    if ((jPanelResults != null) && bShowResultsPanel)
    {
      // As in the Analysis handler, the panel swap is queued onto the Swing event thread, so the
      // components and bShowResultsPanel are only changed there.
      Runnable worker = new Runnable()
      {
        public void run()
        {
          clPanel.ParentForUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          Dimension sDim = jPanelResults.getSize();
          remove(jPanelResults);
          add(jPanelKeyPlot, BorderLayout.CENTER);
          jPanelKeyPlot.setSize(sDim);
          Graphics g = jPanelKeyPlot.getGraphics();
          if (g != null)
          {
            jPanelKeyPlot.paint(g);
            g.dispose();
          }
          statusBar.setText(" ");
          bShowResultsPanel = false;
          jButtonAnalysis.setEnabled(true);
          if (jButtonKeyReport != null)       //If can do key report
          {
            jButtonKeyReport.setEnabled(false);
          }
          clPanel.ParentForUI.setCursor(null);
        }
      };
      SwingUtilities.invokeLater(worker);
    }
  }

  //
  //  Generic handler for close button
  //
  private void jButtonClose_mouseClicked(MouseEvent e)
  {
    // Table preferences are saved before the stop request, while jPanelResults is still alive.
    if (clPanel != null) //If we know not to close if we were directly launched
    {
      jPanelResults.SaveTablePreferences();
      clPanel.requestFullReportStop();
    }
  }

  //
  //  Generic handler for print button
  //
  private void jButtonPrint_mouseClicked(MouseEvent e)
  {
    if (jPanelResults != null)
    {
      if (bShowResultsPanel)
      {
        // currentCourse is only checked on the results branch. The key report branch below
        // dereferences it without a check.
        if (clPanel.currentCourse != null)
        {
          jPanelResults.setPrintTitle(clPanel.currentCourse.sDisplayName);
        }
        jPanelResults.DoPrint(clPanel.ParentForUI, isApplet);
      }
      else //Key report is showing
      {
        if (jPanelKeyPlot != null)
        {
          // The lesson and part name is built the same way as the window title in jbInit, for
          // example "Lesson 3/Part B".
          String sFullDisplayName = sLessonDisplayName;
          if (sPartDisplayName != null)
          {
            sFullDisplayName = sFullDisplayName.concat("/" + sPartDisplayName);
          }
          jPanelKeyPlot.setup(clPanel.currentCourse.sDisplayName, sFullDisplayName, sUserName,
                              sCodeBase);
          jPanelKeyPlot.DoPrint(clPanel.ParentForUI, isApplet);
        }
      }
    }
  }

  //
  //  Generic handler for help button
  //
  private void jButtonHelp_mouseClicked(MouseEvent e)
  {
    if (clPanel != null) //If we know not to close if we were directly launched
    {
      // The shared help page is swapped for the duration of the call and then restored. This only
      // works if requestHelp reads sHelpPage before it returns.
      String temp = clPanel.sHelpPage;
      clPanel.sHelpPage = "progress_reports";
      clPanel.requestHelp();
      clPanel.sHelpPage = temp;
    }
  }
}
