package tq.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

import tq.utils.LessonItem;
import tq.utils.LessonPartItem;
import tq.utils.RES;
import tq.utils.TQDebug;
import tq.utils.TQHelp;
import tq.utils.TQOptionPane;

/**
 * TeachingQuest Client -<br /><br />
 *
 * This
 * is the lesson selection dialog. It lists the lessons only; the chosen
 * lesson is started from its first part.
 *
 */
public class LessonOnlySelector
        extends JDialog implements KeyListener {

    private static int RETURN_CANCEL = 0;
    private static int RETURN_OK = 1;
    private ClientPanel clPanel;
    private boolean isApplet;
    private Frame fParent;
    private int iRun = RETURN_CANCEL;
    private ArrayList alLessonParts;
    private LessonItem liCurrentLesson;
    private LessonPartItem lpiCurrentPart;
    private int iPartsCompleted;
    private BorderLayout borderLayoutMain;
    private JPanel panelMain;
    private BorderLayout borderLayoutAction;
    private JPanel jPanelActions; // marginal one

    private JPanel jPanelNormal; // normal flow

    private JButton jButtonOK;
    private JButton jButtonCancel;
    private JButton jButtonHelp;
    private BorderLayout borderLayoutLesson;
    private JPanel jPanelLesson;
    private JLabel jLabelLesson;
    private JList jListLesson;
    private JScrollPane jListLessonPane;
    private Border borderBottomRight;
    private Border borderBottom;
    
    

    public LessonOnlySelector(ClientPanel clPanel, Frame frame, boolean bIsApplet,
                                 ArrayList alLessonParts,
                                 LessonItem liCurrentLesson, LessonPartItem lpiCurrentPart,
                                 int iPartsCompleted) throws java.lang.IllegalArgumentException {
        super(frame, RES.s(ClientPanel.IsSkillEvaluator? "Test Selector":"Lesson selector"), true);

        borderLayoutMain = new BorderLayout();
        panelMain = new JPanel();
        borderLayoutAction = new BorderLayout();
        jPanelActions = new JPanel();

        jPanelNormal = new JPanel();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();
        jButtonHelp = new JButton();

        borderLayoutLesson = new BorderLayout();
        jPanelLesson = new JPanel();
        jLabelLesson = new JLabel();
        jListLesson = new JList();
        


        try {
            this.clPanel = clPanel;
            
            this.fParent = frame;
            this.isApplet = bIsApplet;
            this.alLessonParts = alLessonParts;
            this.liCurrentLesson = liCurrentLesson;
            this.lpiCurrentPart = lpiCurrentPart;
            this.iPartsCompleted = iPartsCompleted;

            // Any failure while building the UI, including a null lesson list, is only logged
            // here. The constructor still returns a dialog that may be partly built.
            jbInit();
        } catch (Exception ex) {
            TQDebug.printStackTrace(ex);
        }
    }


    public LessonOnlySelector() {
        // Passing a null list makes jbInit throw on alLessonParts.size(). That error is caught and
        // logged, so this constructor returns an empty dialog.
        this(null, null, false, null, null, null, 0);
    }


    private void jbInit() throws Exception {
        int iSelectedLesson = -1;
        
        borderBottomRight = BorderFactory.createMatteBorder(0, 0, 1, 1, Color.black);
        borderBottom = BorderFactory.createMatteBorder(0, 0, 1, 0, Color.black);
        panelMain.setLayout(borderLayoutMain);
        jPanelActions.setLayout(borderLayoutAction);
        jButtonHelp.setText(RES.s("Help"));
        jButtonCancel.setText(RES.s("Cancel"));
        jButtonOK.setText(RES.s("OK"));

        jPanelLesson.setLayout(borderLayoutLesson);
        jLabelLesson.setFont(new Font("Dialog", Font.BOLD, 16));
        jLabelLesson.setBorder(borderBottom);
        jLabelLesson.setText( " " + RES.s(ClientPanel.IsSkillEvaluator? "Test" : "Lesson"));
        jPanelLesson.setBorder(borderBottomRight);
        
        jListLesson.setToolTipText(RES.s(ClientPanel.IsSkillEvaluator? "Click on the test to run" : "Click on the lesson to run"));

        jListLessonPane = new JScrollPane(jListLesson);
        jListLessonPane.setPreferredSize(new Dimension(400, 200));

        this.getContentPane().add(panelMain);
        panelMain.add(jPanelActions, BorderLayout.SOUTH);
        panelMain.add(jPanelLesson, BorderLayout.CENTER);
        jPanelActions.add(jPanelNormal, BorderLayout.EAST);
        jPanelNormal.add(jButtonOK, null);
        jPanelNormal.add(jButtonCancel, null);
        jPanelNormal.add(jButtonHelp, null);
        jPanelLesson.add(jLabelLesson, BorderLayout.NORTH);
        jPanelLesson.add(jListLessonPane, BorderLayout.CENTER);
        // start filling lesson list box
        LessonItem[] liLessonList = new LessonItem[alLessonParts.size()];
        for (int iLessons = 0; iLessons < alLessonParts.size(); iLessons++) {
            LessonItem liItem = (LessonItem) alLessonParts.get(iLessons);

            liLessonList[iLessons] = liItem;
            // The current lesson is matched by reference, not by equals, so only the same object
            // already in the list gets preselected.
            if (liCurrentLesson == liItem) {
                iSelectedLesson = iLessons;
            }
        }
        jListLesson.setListData(liLessonList);
        if (-1 != iSelectedLesson) {
            jListLesson.setSelectedIndex(iSelectedLesson);
        } else {
            // If the current lesson is not in the list, the first row is selected instead. On an
            // empty list this index is simply ignored.
            jListLesson.setSelectedIndex(0);
        }
        /* and set renders */
        jListLesson.setCellRenderer(new RenderLesson(iPartsCompleted));
                                             
        // set listeners and finish
        this.addKeyListener(this);
        jListLesson.addKeyListener(this);
        jListLesson.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent e) {
                jListLesson_mouseClicked(e);
            }
        });
        jButtonOK.setMnemonic('O');
        jButtonOK.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                jButtonOK_actionPerformed(e);
            }
        });
        jButtonCancel.setMnemonic('C');
        jButtonCancel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                jButtonCancel_actionPerformed(e);
            }
        });
        jButtonHelp.setMnemonic('H');
        jButtonHelp.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                jButtonHelp_actionPerformed(e);
            }
        });
    }

    /**
     * Center a dialog to a frame
     * @param fPref is the frame to center to
     * @param dlgPref is the dialog to be centered
     */
    private static void centerDialog(Frame fPref, JDialog dlgPref) {
        Dimension frmSize = fPref.getSize();
        Point ptLoc = fPref.getLocationOnScreen();
        Dimension dlgSize = dlgPref.getPreferredSize();
        dlgPref.setLocation((frmSize.width - dlgSize.width) / 2 + ptLoc.x, (frmSize.height - dlgSize.height) / 2 + ptLoc.y);
        // pack() runs after setLocation, so it sizes the dialog without moving it. The position is
        // worked out from the preferred size, for example a 800x600 frame and a 400x300 dialog
        // gives an offset of (200,150) from the frame's corner.
        dlgPref.setModal(true);
        dlgPref.pack();
    }

    /**
     * From the caller's point of view, this is the only method that must be called.
     * @param frame parent frame for centering and supporting disabling
     * @param iPartsCompleted number of lesson parts successfully completed
     * @param bIsApplet to identify what to do when closing
     * @param alLessonParts is an array of LessonItem
     * @param liCurrentLesson is the current LessonItem if a lesson is currently selected
     * @param lpiCurrentPart is the current LessonPartItem if a part is currently selected
     */
    public static void showLessons(ClientPanel clPanel, Frame frame, boolean bIsApplet, 
                                        ArrayList alLessonParts, LessonItem liCurrentLesson,
                                        LessonPartItem lpiCurrentPart,
                                        int iPartsCompleted) {
        LessonOnlySelector dlgLesson = null;

        try {
            frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            dlgLesson = new LessonOnlySelector(clPanel, frame, bIsApplet, 
                                            alLessonParts, liCurrentLesson,
                                            lpiCurrentPart, iPartsCompleted);
        } catch (Exception ex) {
            TQDebug.printStackTrace(ex);
            dlgLesson = null;
        }
        finally {
        	// The wait cursor is reset in finally, so it is cleared even when building the dialog
        	// fails.
        	frame.setCursor(null);
        }

        // A null dialog means the constructor threw, and an error box is shown instead.
        if (dlgLesson != null) {
            centerDialog(frame, dlgLesson);
            dlgLesson.show();
            // After the modal show() returns, only an OK result starts the lesson. The lesson is
            // run on its own thread through ProcessResults, with the lesson and part chosen in the
            // dialog.
            if (RETURN_CANCEL != dlgLesson.iRun) {
                try {
                    ProcessResults prRequest = new ProcessResults(clPanel, dlgLesson.liCurrentLesson, dlgLesson.lpiCurrentPart);
                    Thread tRequest = new Thread(prRequest);
                    tRequest.start();
                } catch (Exception ex) {
                    TQDebug.printStackTrace(ex);
                }
            }
            // An applet only hid the dialog: release its window now that it is done with.
            dlgLesson.dispose();
            dlgLesson = null;
        } else {
            TQOptionPane.showError(RES.s("No load part selector"), RES.s("TQClient"));
        }
    }

    /**
     * Closing means we always hide the dialog. For applet this means hiding
     * the dialog, for applications it means destroying the dialog.
     */
    private void cancel() {
        // In an applet the dialog is only hidden here; showLessons disposes it once show() has
        // returned. In an application it is disposed.
        if (this.isApplet) {
            this.setVisible(false);
        } else {
            this.dispose();
        }
    }

    /**
     * Process window events, not just painting and the such, but also the
     * closing. We close by hiding if hosted in applet context.
     */
    protected void processWindowEvent(WindowEvent e) {
        // The close box acts like cancel; iRun keeps its value, which is CANCEL unless OK has
        // already closed the dialog.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            cancel();
        }

        super.processWindowEvent(e);
    }


    /**
     * Checks if we are trying to jump forward. Requests confirmation.
     * @return false if we shouldn't jump, true if we should
     */
    protected boolean CheckForwardJump() {
        int iAsk = JOptionPane.YES_OPTION;
        
        // Two cases ask for confirmation: nothing completed yet and the chosen part is not part 1,
        // or the chosen part ID is more than one past the completed count. For example, with 3
        // parts completed, choosing part 5 gives 3-5 = -2, which is below -1 and so asks; choosing
        // part 4 gives -1 and passes without a prompt.
        if ((0==clPanel.iPartsCompleted) && (1!=this.lpiCurrentPart.iPartID)) {
            // check first lesson for intro
            LessonItem liFirstLesson = null;
            LessonPartItem lpiFirstPart = null;
            
            // The first lesson and its first part are looked up only to decide which prompt to
            // show. An empty lessons or parts list would make get(0) throw, since only null is
            // checked.
            if (clPanel.ciCourse!=null)
                if (clPanel.ciCourse.alLessons!=null)
                    liFirstLesson = (LessonItem) clPanel.ciCourse.alLessons.get(0);
            
            if (liFirstLesson!=null)
                if (liFirstLesson.alLessonParts!=null)
                    lpiFirstPart = (LessonPartItem) liFirstLesson.alLessonParts.get(0);

            if (LessonPanel.bAutoYes)
                iAsk = JOptionPane.YES_OPTION;
            else if (null != lpiFirstPart && lpiFirstPart.bSupportsDemoMode)
                iAsk = TQOptionPane.confirmDialog(RES.s("start with intro"), RES.s("TQClient"));
            else if (!ClientPanel.IsSkillEvaluator)
                iAsk = TQOptionPane.confirmDialog(RES.s("start at beginning"), RES.s("TQClient"));
            
            // Only a No answer blocks the jump. When bAutoYes is set, or in skill-evaluator mode
            // with no intro part, iAsk stays YES_OPTION and the jump goes ahead.
            if (JOptionPane.NO_OPTION == iAsk)
                return false;
            else
                return true;
        } else if (-1 > (clPanel.iPartsCompleted-this.lpiCurrentPart.iPartID)) {
            // trying to go forward
            if (LessonPanel.bAutoYes)
                iAsk = JOptionPane.YES_OPTION;
            else if (!ClientPanel.IsSkillEvaluator)
                iAsk = TQOptionPane.confirmDialog(RES.s("resume at next lesson"), RES.s("TQClient"));
            
            if (JOptionPane.NO_OPTION == iAsk)
                return false;
            else
                return true;
        } else
            return true;
    } // end of CheckForwardJump

    final void jButtonOK_actionPerformed(ActionEvent e) {
		// With no lesson selected (an empty list, or the row deselected) OK does nothing and the
		// dialog stays open.
		if (null == jListLesson.getSelectedValue())
			return;
		// iRun is set to OK before the confirmation prompt and back to CANCEL if the user
		// declines, so the dialog stays open and a later close box counts as cancel.
		iRun = RETURN_OK; // extract information and that's it
        liCurrentLesson = (LessonItem) jListLesson.getSelectedValue();
        // The lesson is always started from its first part, so whatever part was passed in is
        // replaced here. A lesson with no parts would throw at get(0).
        lpiCurrentPart = (LessonPartItem) liCurrentLesson.alLessonParts.get(0);

        // The dialog only closes when the jump is allowed. That releases the modal show() in
        // showLessons, which then reads iRun and the chosen lesson and part.
        if (CheckForwardJump())
            cancel();
        else
            iRun = RETURN_CANCEL;
    }

    final void jButtonCancel_actionPerformed(ActionEvent e) {
		iRun = RETURN_CANCEL;
        cancel();
    }

    final void jButtonHelp_actionPerformed(ActionEvent e) {
		TQHelp showHelp = new TQHelp(this, "tp_choose_lesson");
		showHelp.start();
    }

    /**
     * Invoked when a key has been typed.
     * This event occurs when a key press is followed by a key release.
     */
    public void keyTyped(KeyEvent e) {
    }

    /**
     * Invoked when a key has been pressed.
     */
    public void keyPressed(KeyEvent e) {
    }

    /**
     * Invoked when a key has been released.
     */
    public void keyReleased(KeyEvent e) {
        // getKeyChar is compared with VK codes here. This works because the Escape and Enter
        // characters have the same values as VK_ESCAPE and VK_ENTER.
        if (KeyEvent.VK_ESCAPE == e.getKeyChar()) {
            jButtonCancel_actionPerformed(null);
        } else if (KeyEvent.VK_ENTER == e.getKeyChar()) {
            jButtonOK_actionPerformed(null);
        }
    }

    final void jListLesson_mouseClicked(MouseEvent e) {
        // Only an exact click count of 2 counts as a double-click. Further clicks in the same
        // burst do nothing.
        if (2 == e.getClickCount()) // double click
            jButtonOK_actionPerformed(null); // yes, most annoying but it's more standard
    }

} // end of class
