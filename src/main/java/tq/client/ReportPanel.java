/*
 * Shows a typing report chart (a KeyPlot) above a white strip holding Print and Close buttons. The
 * constructor stores the report data, then calls jbInit, which builds the chart title from the
 * client panel's current course, lesson and part. Any exception during construction goes to
 * TQDebug.printStackTrace rather than to the caller. Both buttons send focus, escape and select
 * events back through the ColourButtonInterface methods. Close asks the client panel to stop the
 * report, and Print hands course, lesson, user and code base to the chart before printing it.
 */
package tq.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

import tq.respanel.KeyPlot;
import tq.utils.ClientBasePanel;
import tq.utils.ColourButton;
import tq.utils.ColourButtonInterface;
import tq.utils.RES;
import tq.utils.TQDebug;

public class ReportPanel
    extends ClientBasePanel
    implements ColourButtonInterface
{
    public KeyPlot jPanelReport;
    private BorderLayout borderLayoutMain = new BorderLayout();
    private JPanel jPanelOptions = new JPanel();
    private BorderLayout borderLayoutOptions = new BorderLayout();
    private ColourButton jButtonClose;
    private ColourButton jButtonPrint;
    private String sCodeBase;
    private ClientPanel clPanel = null;
    private String sUserName;
    private String sLessonDisplayName;
    private String sPartDisplayName;
    private boolean bWPM;
    private int iGoalSpeed;
    private String[] charNames;
    private double[][] daWPM;
    private double[][] daErrorRate;

    public ReportPanel(ClientPanel clPanel, String sCodeBase, String sUserName, String sLessonDisplayName,
            String sPartDisplayName, boolean bWPM, int iGoalSpeed, String[] charNames, double[][] daWPM,
            double[][] daErrorRate)
    {
        try
        {
            this.clPanel = clPanel;
            this.sCodeBase = sCodeBase;
            this.sLessonDisplayName = sLessonDisplayName;
            this.sPartDisplayName = sPartDisplayName;
            this.sUserName = sUserName;
            this.bWPM = bWPM;
            this.iGoalSpeed = iGoalSpeed;
            this.charNames = charNames;
            this.daWPM = daWPM;
            this.daErrorRate = daErrorRate;
            jbInit ();
        }
        catch (Exception e)
        {
            TQDebug.printStackTrace (e);
        }
    }
    //Default constructor.
    public ReportPanel()
    {
        this (null, null, null, null, null, false, 0, null, null, null);
    }
    private void jbInit()
    {
        this.setLayout (borderLayoutMain);
        String sTitle;
        // The title is "user, course: lesson". For extension parts it gets a space and the
        // localised "Extension" word, so user U, course C and lesson L give "U, C: L Extension".
        if ( clPanel.lpiCurrentPart.bIsExtension)
            sTitle = sUserName + ", " + clPanel.currentCourse.sDisplayName + ": " + 
                    clPanel.liCurrentLesson.sLessonName +" " + RES.s("Extension");
        else
            sTitle = sUserName + ", " + clPanel.currentCourse.sDisplayName + ": " +
                    clPanel.liCurrentLesson.sLessonName;

        // When the course shows its parts list, "/part" is appended: "U, C: L" becomes "U, C:
        // L/P".
        if ( clPanel.ciCourse.bShowPartsList )
            sTitle += ("/" + clPanel.lpiCurrentPart.sDisplayName);

        // The last argument is 0 unless the client runs as a skill evaluator. In that case it is
        // the marked result's wpm when bWPM is set, or its kpm otherwise.
        jPanelReport = new KeyPlot (sTitle, bWPM, iGoalSpeed, charNames, daWPM, daErrorRate,
            Color.white, ClientPanel.IsSkillEvaluator ? (bWPM ? clPanel.skillevaluatorPanel.MarkedResult.wpm : clPanel.skillevaluatorPanel.MarkedResult.kpm) : 0);
        jButtonClose = new ColourButton (this, Color.black, Color.red);
        jButtonClose.setMnemonic ('C');
        jButtonClose.setText(RES.s("Close"));

        jButtonPrint = new ColourButton (this, Color.black, Color.red);
        jButtonPrint.setMnemonic('P');
        jButtonPrint.setText(RES.s("Print"));

        jPanelOptions.setBackground (Color.white);        
        jPanelOptions.setLayout (borderLayoutOptions);        

        jPanelOptions.add (jButtonPrint, BorderLayout.WEST);
        jPanelOptions.add (jButtonClose, BorderLayout.EAST);
        this.add (jPanelReport, BorderLayout.CENTER);
        this.add (jPanelOptions, BorderLayout.SOUTH);
    }

    /**
     * Focus requests for the panel go to the Close button, so Enter or Escape then reaches
     * ButtonSelect or ButtonEscape.
     */
    public boolean requestFocusInWindow()
    {
        return jButtonClose.requestFocusInWindow();
    }

    private void jButtonClose_mouseClicked (MouseEvent e)
    {
        // clPanel is checked because this handler can run with no client panel stored.
        if (clPanel != null)
            clPanel.requestKeyReportStop ();

    }

    private void jButtonPrint_mouseClicked (MouseEvent e)
    {
        if (jPanelReport != null)
        {
            // The print title is built from the display names given to the constructor, not from
            // the lesson name jbInit read from clPanel. The part is appended whenever it is
            // non-null, regardless of bShowPartsList.
            String sFullDisplayName = sLessonDisplayName;
            if ( sPartDisplayName != null )
            {
                sFullDisplayName += "/" + sPartDisplayName;
            }
            // setup must run before DoPrint so the printed page carries the current course,
            // lesson, user and code base.
            jPanelReport.setup (
                clPanel.currentCourse.sDisplayName,
                sFullDisplayName,
                sUserName,
                sCodeBase);
            jPanelReport.DoPrint(ClientPanel.ParentForUI, ClientPanel.isApplet);
        }
    }

    //-----------------------------------------------------------------------
    // Implementation of ColourButtonInterface.
    //-----------------------------------------------------------------------
    public void ButtonEscape (ColourButton cbButton)
    {
        // Escape on either button acts as Close.
        jButtonClose_mouseClicked (null);
    }

    public void ButtonFocus (ColourButton cbButton, boolean bGained)
    {
        // At most one button is shown selected. A focus loss on either button clears both, and a
        // gain selects only the button that gained focus.
        jButtonClose.setSelected (cbButton == jButtonClose && bGained);
        jButtonPrint.setSelected (cbButton == jButtonPrint && bGained);
     }

    public void ButtonSelect (ColourButton cbButton)
    {
        if (cbButton == jButtonClose)
        {
            jButtonClose_mouseClicked (null);
        }
        else if (cbButton == jButtonPrint)
        {
            jButtonPrint_mouseClicked (null);
        }
        else
        {
            // Reached only for a button this panel did not create.
            TQDebug.TQLogger.severe ("ButtonSelect for unknown button " +
                cbButton.toString());
        }
    }
}
