package tq.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import tq.utils.EndDlg;
import tq.utils.LessonItem;
import tq.utils.LessonPartItem;
import tq.utils.RES;
import tq.utils.TQDebug;
import tq.utils.TQHelp;
import tq.utils.TQOptionPane;

/**
 * Modal dialog for choosing a lesson and one of its parts.
 *
 */
public class LessonPart
    extends JDialog
    implements ListSelectionListener, KeyListener
{
	private LessonPart me = this;

    /**
     * ClientPanel that created us
     */
    private ClientPanel clPanel = null;

	/**
	 * Is this being called by an applet?
	 */
	private boolean isApplet = false;

	/**
	 * Parent of this dialog window (provides borders and titlebar)
	 */
	private Frame fParent = null;

	/**
	 * Return value from the dialog, RETURN_CANCEL or RETURN_OK<br>
	 * NOTE:  must be either of the two, NOT NULL or NOTHING ELSE
	 */
	private int iRun = LessonPart.RETURN_CANCEL;

	static private int RETURN_CANCEL = 0;
	static private int RETURN_OK = 1;

	/**
	 * List of LessonItems and their LessonPartItems
	 */
    private ArrayList			alLessonParts;

	/**
	 * Current LessonItem referenced by lpiCurrentPart
	 */
    private LessonItem			liCurrentLesson;

	/**
	 * Current LessonPartItem
	 */
    private LessonPartItem		lpiCurrentPart;

	/**
	 * Number of LessonPartItems completed
	 */
    private int					iPartsCompleted;

	/**
	 * LessonPartItem selected
	 */
    private LessonPartItem		lpiSelectedPart;


	//Generated fields and members
    private BorderLayout borderLayoutMain = new BorderLayout();
    private JPanel panelMain = new JPanel();
    private BorderLayout borderLayoutAction = new BorderLayout();
    private JPanel jPanelActions = new JPanel();
    private JPanel jPanelNormal = new JPanel();
    private JButton jButtonOK = new JButton();
    private JButton jButtonCancel = new JButton();
    private JButton jButtonHelp = new JButton();
	private GridLayout gridLayoutLessonPart = new GridLayout();
	private JPanel jPanelLessonPart = new JPanel();
	private BorderLayout borderLayoutLesson = new BorderLayout();
	private JPanel jPanelLesson = new JPanel();
	private JLabel jLabelLesson = new JLabel();
	private JList jListLesson = new JList();
	private JScrollPane jListLessonPane, jListPartPane;
	private BorderLayout borderLayoutPart = new BorderLayout();
	private JPanel jPanelPart = new JPanel();
	private JLabel jLabelPart = new JLabel();
	private JList jListPart = new JList();
	private Border borderBottomRight, borderBottom;

    /**
     * Default constructor
     */
    public LessonPart()
    {
        // The no-argument form passes a null lesson list, so jbInit throws on
        // alLessonParts.size(); the constructor prints it and throws IllegalArgumentException.
        this(null, null, false, null, null, null, 0);
    }

	/**
	 *
	 * @param isApplet
	 * @param alLessonParts
	 * @throws java.lang.IllegalArgumentException
	 */
    public LessonPart(
        ClientPanel	clPanel,
        Frame		frame,
        boolean		isApplet,
        ArrayList	alLessonParts,
        LessonItem	liCurrentLesson,
        LessonPartItem lpiCurrentPart,
        int			iPartsCompleted)
        throws IllegalArgumentException
    {
        super(frame, RES.s("Lesson-Part selector"), true);

        // A failure while building the dialog is printed and thrown on, so that the caller shows
        // its error message instead of a half-filled dialog.
        try
        {
            //Define variables
            this.clPanel		= clPanel;
            this.fParent		= frame;
            this.isApplet		= isApplet;
            this.alLessonParts	= alLessonParts;

            //Selected lesson
            this.liCurrentLesson = liCurrentLesson;

            //Selected lesson-part
            this.lpiCurrentPart	= lpiCurrentPart;

            //Number of completed parts
            this.iPartsCompleted = iPartsCompleted;

            //init
            jbInit();
        }
        catch(Exception exX)
        {
        	TQDebug.printStackTrace(exX);
        	throw new IllegalArgumentException(exX);
        }
    }

    /**
     * Build the dialog and fill the lesson and part lists
     */
	private void jbInit() throws Exception
	{
		// -1 means "not found"; both indexes fall back to the first row of their list when they
		// stay at -1.
		int iSelectedLesson = -1;
		int iSelectedPart	= -1;

		borderBottomRight = BorderFactory.createMatteBorder(0,0,1,1,Color.black);
		borderBottom	  = BorderFactory.createMatteBorder(0,0,1,0,Color.black);

        //Generated settings
        panelMain.setLayout(borderLayoutMain);
        jPanelActions.setLayout(borderLayoutAction);

        jButtonHelp.setText(RES.s("Help"));

        jButtonCancel.setText(RES.s("Cancel"));

        jButtonOK.setText(RES.s("OK"));

        jPanelLessonPart.setLayout(gridLayoutLessonPart);

        jPanelLesson.setLayout(borderLayoutLesson);

        jPanelPart.setLayout(borderLayoutPart);

        jLabelLesson.setFont(new Font("Dialog", Font.BOLD, 16));
        jLabelLesson.setBorder(borderBottom);
        jLabelLesson.setText(" "+RES.s("Lesson"));

        jLabelPart.setFont(new Font("Dialog", Font.BOLD, 16));
        jLabelPart.setBorder(borderBottom);
        jLabelPart.setText(" "+RES.s("Part"));
        jPanelLesson.setBorder(borderBottomRight);

        jPanelPart.setBorder(borderBottom);

        jListLesson.setToolTipText(RES.s("Click on a lesson and then choose a part"));
		jListLessonPane = new JScrollPane(jListLesson);
		jListLessonPane.setPreferredSize(new Dimension(170, 200));

        jListPart.setToolTipText(RES.s("Click on a part and then press OK to accept it"));
		jListPartPane = new JScrollPane(jListPart);
		jListPartPane.setPreferredSize(new Dimension(170, 200));

        getContentPane().add(panelMain);
        panelMain.add(jPanelActions, BorderLayout.SOUTH);
        panelMain.add(jPanelLessonPart, BorderLayout.CENTER);
        jPanelActions.add(jPanelNormal, BorderLayout.EAST);
        jPanelNormal.add(jButtonOK, null);
        jPanelNormal.add(jButtonCancel, null);
        jPanelNormal.add(jButtonHelp, null);

        jPanelLessonPart.add(jPanelLesson, null);
        jPanelLessonPart.add(jPanelPart, null);

        jPanelLesson.add(jLabelLesson, BorderLayout.NORTH);
        jPanelLesson.add(jListLessonPane, BorderLayout.CENTER);

        jPanelPart.add(jLabelPart, BorderLayout.NORTH);
        jPanelPart.add(jListPartPane, BorderLayout.CENTER);

        //Fill in correct data
        LessonItem liItem;
        // Lesson rows keep the same order as alLessonParts, so a row index is also an index into
        // that list.
        LessonItem liLessonList[] = new LessonItem[alLessonParts.size()];
        LessonPartItem lpiItem, lpiPartList[] = null;

        //Locate selected lesson and remember this index
        for(int iLessons =0; iLessons < alLessonParts.size(); iLessons++)
        {
            liItem = (LessonItem) alLessonParts.get(iLessons);

            //Add to list
            liLessonList[iLessons] = liItem;

            //Selected lesson?
            if(liCurrentLesson == liItem)
        	{
        		// The current lesson is matched by identity, not equals, so the caller must pass
        		// the very object held in alLessonParts.
        		iSelectedLesson = iLessons;

        		//Generate list
        		int iNextPart = 0;

        		//Create suitable array
        		lpiPartList = new LessonPartItem[countVisibleParts(liItem.alLessonParts)];

        		for(int iParts=0; iParts < liItem.alLessonParts.size(); iParts++)
        		{
        			lpiItem = (LessonPartItem) liItem.alLessonParts.get(iParts);

                    //Selectable?
                    if(lpiItem.bSelectable)
        			{
	        			// iNextPart counts only selectable parts, so it is the row index in the
	        			// part list, not the index in alLessonParts.
	        			lpiPartList[iNextPart++] = lpiItem;

	        			//Selected part?
	        			if(lpiCurrentPart == lpiItem)
	        			{
	        				// iNextPart was already advanced, so the row just filled is iNextPart
	        				// - 1; for example the third selectable part gives 2.
	        				iSelectedPart = iNextPart - 1;

	        				//Set property to tell renderer how to display this
	        				lpiItem.bCurrentLesson = true;
	        				lpiSelectedPart = lpiItem;
	        			}
        			}
        		}
        	}
        }

        //Set lesson list
    	jListLesson.setListData(liLessonList);

    	//Selected lesson not found?  Default to first lesson
    	if(null == lpiPartList)
    	{
    		//first lesson
            liItem = (LessonItem) alLessonParts.get(0);

    		//Create suitable array
    		lpiPartList = new LessonPartItem[countVisibleParts(liItem.alLessonParts)];

    		//Generate list
    		int iNextPart = 0;

    		// The fallback uses lesson 0, so an empty alLessonParts throws
    		// IndexOutOfBoundsException here.
    		for(int iParts=0; iParts < liItem.alLessonParts.size(); iParts++)
    		{
    			lpiItem = (LessonPartItem) liItem.alLessonParts.get(iParts);

                //Selectable?
                if(lpiItem.bSelectable)
                {
	    			lpiPartList[iNextPart++] = lpiItem;

	    			//Selected part?
	    			if(lpiCurrentPart == lpiItem)
	    			{
	    				iSelectedPart = iNextPart - 1;

	    				//Set property to tell renderer how to display this
	    				lpiItem.bCurrentLesson = true;
	    				lpiSelectedPart = lpiItem;
	    			}
                }
    		}
    	}

		// An empty array leaves the part list blank, and the later setSelectedIndex(0) then
		// selects nothing.
		jListPart.setListData(lpiPartList);

        //Select correct items in list
		if(-1 != iSelectedLesson)
		{
			jListLesson.setSelectedIndex(iSelectedLesson);
		}
		else
		{
			jListLesson.setSelectedIndex(0);
		}

	    // Selections are set before the listeners are added below, so valueChanged does not run
	    // for this initial state.
	    if(-1 != iSelectedPart)
	    {
	    	jListPart.setSelectedIndex(iSelectedPart);
	    }
		else
		{
	    	jListPart.setSelectedIndex(0);
		}

	    //Add listeners
	    jListLesson.addListSelectionListener(this);
	    // Renderers are given the completed-part count, which they use to draw each row.
	    jListLesson.setCellRenderer(new RenderLesson(iPartsCompleted));

	    jListPart.addListSelectionListener(this);
	    jListPart.setCellRenderer(new RenderPart(iPartsCompleted));

	    // A double click on a part acts like the OK button.
	    jListPart.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
            	jListPart_mouseClicked(e);
            }
        });

	    // The same listener is added to the dialog and to both lists, so Escape and Enter work
	    // whichever has focus.
	    addKeyListener(this);
	    jListLesson.addKeyListener(this);
	    jListPart.addKeyListener(this);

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
	 * center dlg over ParentForm, make it modal and pack it
	 */
	private static void centerDialog(Frame fParent, JDialog dlgPref)
	{
		// getLocationOnScreen requires the parent frame to be showing, or it throws.
		Dimension frmSize = fParent.getSize();
		Point loc = fParent.getLocationOnScreen();
		Dimension dlgSize = dlgPref.getPreferredSize();
		// Centres the dialog over the parent; for example a 600-wide frame at x=100 and a 400-wide
		// dialog give x=200.
		dlgPref.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
		dlgPref.setModal(true);
		dlgPref.pack();
	}

    /**
     * Show the Lesson-Part selection dialog<br>
     * <br>
     * If the user accepts a selection, the chosen lesson and part are
     * processed on a new thread.
     */
	public static void showLessonParts(
	    ClientPanel clPanel,
        Frame		fParent,
        boolean		isApplet,
        ArrayList	alLessonParts,
        LessonItem	liCurrentLesson,
        LessonPartItem lpiCurrentPart,
        int			iPartsCompleted)
	{
		LessonPart dlgLessonPart = null;

		try
		{
		    // The wait cursor is reset in finally, so it never stays on when construction fails.
		    fParent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		    //Create object
		    dlgLessonPart = new LessonPart(clPanel, fParent, isApplet, alLessonParts, liCurrentLesson, lpiCurrentPart, iPartsCompleted);
		}
		catch(Exception aexX)
		{
		    TQDebug.printStackTrace(aexX);
		    dlgLessonPart = null;
		}
		finally
		{
			fParent.setCursor(null);
		}

		if(null != dlgLessonPart)
		{
		    dlgLessonPart.setResizable(false);
			centerDialog(fParent, dlgLessonPart);
			// The dialog is modal, so show() returns only after it is hidden or closed, and iRun
			// is read afterwards.
			dlgLessonPart.show();

			//Page requested (OK button)?
			if(LessonPart.RETURN_CANCEL != dlgLessonPart.iRun)
			{
			    //Process the request
				try
				{
				    ProcessResults prRequest = new ProcessResults
				    (
				        clPanel,
						dlgLessonPart.liCurrentLesson,
						dlgLessonPart.lpiCurrentPart
				    );

					// The chosen lesson and part are processed on a new thread so this call
					// returns without waiting for it.
					Thread tRequest = new Thread(prRequest);
					tRequest.start();
				}
				catch(Exception exX)
				{
				    TQDebug.printStackTrace(exX);
				}
			}

			//Release all resources (an applet only hid the dialog)
			dlgLessonPart.dispose();
			dlgLessonPart = null;
		}
		else
		{
			TQOptionPane.showError(RES.s("No load part selector"), RES.s("TQClient"));
		}
	}

	//Close the dialog
	private void cancel()
	{
		//An applet just hides the dialog, otherwise EndDlg closes it
		if(isApplet)
		{
			setVisible(false);
		}
		else
		{
			// Outside an applet, closing is handed to EndDlg on its own thread.
			Thread t = new EndDlg(me);
			t.start();
		}
	}

	//kill this dlg if X is hit
	protected void processWindowEvent(WindowEvent e)
	{
		if(e.getID() == WindowEvent.WINDOW_CLOSING)
		{
			// Closing the window goes through cancel() without touching iRun, so a close after OK
			// is still reported as OK.
			cancel();
		}
		super.processWindowEvent(e);
	}

	/*
	 * Check to see if the user is trying to jump forward.  If they are ask them if they really want to.
	 * If they decline, then return false.  In addition set the iRun var to CANCEL to avoid doing anything
	 * else
	 */
	protected boolean CheckForwardJump()
	{
	    //Nothing completed yet and not at the first part: confirm before jumping
	    int iAsk = JOptionPane.YES_OPTION;
	    // For a learner with nothing completed, choosing any part other than part 1 needs
	    // confirmation.
	    if(0 == clPanel.iPartsCompleted && 1 != lpiCurrentPart.iPartID)
	    {
	    	LessonItem 		liFirstLesson 	= null;
	    	LessonPartItem 	lpiFirstPart 	= null;

		    // The course or its lessons may be null; lpiFirstPart then stays null and the intro
		    // prompt is skipped.
		    if(null != clPanel.ciCourse && null != clPanel.ciCourse .alLessons)
		    	liFirstLesson = (LessonItem) clPanel.ciCourse .alLessons.get(0);
		    if(null != liFirstLesson && null != liFirstLesson.alLessonParts)
		    	lpiFirstPart  = (LessonPartItem) liFirstLesson.alLessonParts.get(0);

		    // With bAutoYes set, iAsk stays YES_OPTION and the jump is allowed without asking.
		    if(LessonPanel.bAutoYes)
	        	iAsk = JOptionPane.YES_OPTION;
		    else
		    if(null != lpiFirstPart && lpiFirstPart.bSupportsDemoMode)
	        	iAsk = TQOptionPane.confirmDialog(RES.s("start with intro"), RES.s("TQClient"));
	        else
        	if(!ClientPanel.IsSkillEvaluator)
        		iAsk = TQOptionPane.confirmDialog(RES.s("start at beginning"), RES.s("TQClient"));

            //No, Cancel and a closed box stop the jump
	        if(JOptionPane.NO_OPTION == iAsk || JOptionPane.CANCEL_OPTION == iAsk || JOptionPane.CLOSED_OPTION == iAsk)
	        {
	            //Don't do anything
	            iRun = LessonPart.RETURN_CANCEL;
	            // Returning false skips cancel(), so the dialog stays open and the user can choose
	            // again.
	            return false;
	        }

	        //Otherwise let them jump to the lesson of their liking
	        return true;
	    }

	    //Is this an attempt to jump forward more than one level?
	    if(-1 > clPanel.iPartsCompleted - lpiCurrentPart.iPartID)
	    {
		    // Fires when the chosen part is two or more beyond the completed count; for example 3
		    // completed and part 5 gives -2.
		    if(LessonPanel.bAutoYes)
            	iAsk = JOptionPane.YES_OPTION;
		    else
			if(!ClientPanel.IsSkillEvaluator)
            	iAsk = TQOptionPane.confirmDialog(RES.s("resume at next lesson"), RES.s("TQClient"));

            //No stops the jump
            if(JOptionPane.NO_OPTION == iAsk)
            {
                //Don't do anything
                iRun = LessonPart.RETURN_CANCEL;
                // Only No refuses this jump; any other answer lets it go ahead.
                return false;
            }
	    }

	    return true;
	}

    /**
     * Set return value to OK and exit
     */
    final void jButtonOK_actionPerformed(ActionEvent e)
    {
        //No lesson or part selected (the lesson has no selectable parts, or a row was deselected): stay open
        if(null == jListLesson.getSelectedValue() || null == jListPart.getSelectedValue())
            return;

        //Success
        iRun = LessonPart.RETURN_OK;

        //get the lesson and the lesson part
        liCurrentLesson = (LessonItem) jListLesson.getSelectedValue();
        // iRun is set to OK before the jump check, which resets it to CANCEL when the user
        // declines.
        lpiCurrentPart  = (LessonPartItem) jListPart.getSelectedValue();

        if(CheckForwardJump())
        	cancel();
    }

    /**
     * Set return value to CANCEL and exit
     */
    final void jButtonCancel_actionPerformed(ActionEvent e)
    {
        //Abort
        iRun = LessonPart.RETURN_CANCEL;
        cancel();
    }

    /**
     * Show the help page
     */
    final void jButtonHelp_actionPerformed(ActionEvent e)
    {
        //bring up the help page
        TQHelp showHelp = new TQHelp(this, "tp_choose_lesson");
        showHelp.start();
    }

	/*
	 * KeyListener methods
	 */
	public void keyTyped(KeyEvent e)
	{
	}

	public void keyReleased(KeyEvent e)
	{
	}

	/**
	 * Process the key event and react accordingly
	 */
	public void keyPressed(KeyEvent e)
	{
	    //Escape
	    if(KeyEvent.VK_ESCAPE == e.getKeyChar())
	        this.jButtonCancel_actionPerformed(null);
	    else
	    //Return?
	    if('\n' == e.getKeyChar())
	    {
	        this.jButtonOK_actionPerformed(null);
	    }
	}

	/**
	 * Mouse was clicked on some part
	 */
	final void jListPart_mouseClicked(MouseEvent e)
	{
		if(2 == e.getClickCount())
		{
			jButtonOK_actionPerformed(null);
		}
	}

    /*
     * Count the number of selectable lesson parts
     */
    private int countVisibleParts(ArrayList alLessonParts)
    {
        int iCount = 0;

        for(int iIndex=0; iIndex < alLessonParts.size(); iIndex++)
        {
            LessonPartItem lpiItem = (LessonPartItem) alLessonParts.get(iIndex);

            if(lpiItem.bSelectable)
                iCount++;
        }

        return iCount;
    }

    /**
     * Show a list of lesson parts
     */
    public void valueChanged(ListSelectionEvent e)
    {
        //Come in here for the Lesson list and the Part list.  If it comes in for the lesson list
        //then repopulate the part list, otherwise we simply selected a different part within the
        //lesson and thus we should assign this lesson part to property selected.
        if(e.getSource() == jListLesson)
        {
            //Turn off earlier selection
            if(null != lpiSelectedPart)
                lpiSelectedPart.bCurrentLesson = false;

            //Get selected lesson and prepare to capture its parts
            LessonItem liItem = (LessonItem) jListLesson.getSelectedValue();
            // A deselected lesson row leaves the part list as it is (OK then does nothing)
            if(null == liItem)
                return;
            // Changing lessons clears the old highlight and rebuilds the part list from the
            // selectable parts of the new lesson.
            LessonPartItem lpiItem, lpiPartList[];

            //Generate list
            int iNextPart = 0;

            //Create suitable array
            lpiPartList = new LessonPartItem[countVisibleParts(liItem.alLessonParts)];

            for(int iParts=0; iParts < liItem.alLessonParts.size(); iParts++)
            {
                lpiItem = (LessonPartItem) liItem.alLessonParts.get(iParts);

                //Selectable?
                if(lpiItem.bSelectable)
                {
                    // iNextPart is at least 1 once incremented, so the branch below never runs and
                    // no part is highlighted here.
                    lpiPartList[iNextPart++] = lpiItem;

                    //Selected part?
                    if(iNextPart == 0)
                    {
                        //Set property to tell renderer how to display this
                        lpiItem.bCurrentLesson = true;

                        //Assign as selected item
                        lpiSelectedPart = lpiItem;
                    }
                }
            }

            //Assign lesson parts to selectable part list
            jListPart.setListData(lpiPartList);

            //Start them off at the top
            jListPart.setSelectedIndex(0);
        } 
        else
        if(e.getSource() == jListPart)
        {
            //Turn off earlier selection
            if(null != lpiSelectedPart)
                lpiSelectedPart.bCurrentLesson = false;

            //Get selected part
            LessonPartItem lpiPart = (LessonPartItem) jListPart.getSelectedValue();

            // getSelectedValue returns null while the list is being refilled, so the highlight is
            // only set for a real selection.
            if(null != lpiPart)
            {
                lpiPart.bCurrentLesson = true;
                lpiSelectedPart = lpiPart;
            }
        }
    }
}
