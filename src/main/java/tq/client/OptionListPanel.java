/*
 * Shows the main menu as a background image with a column of colour buttons, each forwarding to a
 * matching menu action on the owning ClientPanel. jbInit builds the buttons and the layout.
 * EnableOptions sets which buttons are enabled from the owner's product, course and lesson state.
 * The ColourButtonInterface callbacks route focus, select and escape events to the per-button
 * handlers. setStartCourse, UnselectButtons, DisableCourseOptions and EnableOptions re-post
 * themselves to the Swing event dispatch thread when called from any other thread.
 */
package tq.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import tq.utils.ClientBasePanel;
import tq.utils.ColourButton;
import tq.utils.ColourButtonInterface;
import tq.utils.ImagePanel;
import tq.utils.RES;
import tq.utils.TQDebug;
import tq.utils.TQOptionPane;
import tq.utils.TableLayout;
import tq.utils.VFlowLayout;

public class OptionListPanel extends ClientBasePanel implements ColourButtonInterface {
	
	private BorderLayout	borderLayoutThis	= new BorderLayout();
	private BorderLayout	borderLayoutSmall	= new BorderLayout();
	/**
	 * Columns and rows split 5% / 95%; the options panel goes in the lower-right cell (1,1), while
	 * the image spans all four cells.
	 */
	private double[][]		tableMainSizes		= { { 0.05, 0.95 },
												{
			0.05, 0.95 } };
	private TableLayout		tableLayoutMain		= new TableLayout(tableMainSizes);
	private JPanel			jPanelMain			= new JPanel();
	private ImagePanel		imagePanel;
	private JPanel			jPanelOptions		= new JPanel();
	/**
	 * Five columns of 5%, 35%, 10%, 45% and 5% of the width, and six rows that all get the same
	 * size value; the option list occupies column 1, rows 0 to 3.
	 */
	private double[][]		tableOptionSizes	= { { 0.05, 0.35,
														0.1,
														0.45, 0.05 },
			{
														-1.0, -1.0,
														-1.0,
														-1.0, -1.0,
														-1.0 } };
	private TableLayout		tableLayoutOptions	= new TableLayout(tableOptionSizes);
	private JPanel			jPanelOptionList	= new JPanel();
	private VFlowLayout		vFlowLayoutOptionList = new VFlowLayout();
	private ColourButton	jButtonContinue;
	private ColourButton	jButtonRevise;
	private ColourButton	jButtonResults;
	private ColourButton	jButtonOptions;
	private ColourButton	jButtonCourse;
	private ColourButton	jButtonLogout		= null;
	private ColourButton	jButtonExit;
	/**
	 * Owner whose menu actions the buttons trigger; every handler checks it for null first.
	 */
	ClientPanel			clPanel        		= null;
	private String		   sCodeBase;
	private String		   sCommandLineShortProduct;
	private boolean		   bIsApplet;
	/** RES keys of the option labels that the menus share; MENU_IDLOGIN indexes "Login". */
	static final String[]	actionLabels		= { "Logout", "Login" };
	static final int		MENU_IDLOGIN		= 1;

	/**
	 * Any exception from jbInit is logged and not rethrown, so a failed build leaves a partly
	 * assembled panel.
	 */
	public OptionListPanel (ClientPanel clPanel, String sCodeBase, String sCommandLineShortProduct,
							boolean bIsApplet) {
		super ();
		try {
			this.clPanel = clPanel;
			this.sCodeBase = sCodeBase;
			this.sCommandLineShortProduct = sCommandLineShortProduct;
			this.bIsApplet = bIsApplet;
			jbInit ();
		}
		catch (Exception ex) {
			TQDebug.printStackTrace (ex);
		}
	}

	public OptionListPanel () {
		this (null, null, null, false);
	}

	@SuppressWarnings({ "serial", "static-access" })
	private void jbInit () {
		imagePanel = new ImagePanel (null, sCodeBase);
		imagePanel.sProgramName = sCommandLineShortProduct;
		imagePanel.setAspectRatio (false);
		imagePanel.loadImage ("images", "menu.png");
		imagePanel.setLayout (tableLayoutOptions);
		jButtonContinue = new ColourButton (this, Color.white, Color.red);
		jButtonContinue.setMnemonic ('r');
		// The match is case-insensitive and anywhere in the string, so a product string such as
		// "SKE2" lowercases to "ske2" and gets the test wording.
		if (sCommandLineShortProduct.toLowerCase ().indexOf ("ske") >= 0)
			jButtonContinue.setText (RES.s ("Next Test"));
		else jButtonContinue.setText (RES.s ("Resume Course"));
		jButtonContinue.setHorizontalAlignment (SwingConstants.LEFT);
		jButtonContinue.requestFocusInWindow ();
		jButtonRevise = new ColourButton (this, Color.white, Color.red);
		jButtonRevise.setMnemonic ('l');
		if (sCommandLineShortProduct.toLowerCase ().indexOf ("ske") >= 0)
			jButtonRevise.setText (RES.s ("Choose Test"));
		else jButtonRevise.setText (RES.s ("Choose Lesson"));
		jButtonRevise.setHorizontalAlignment (SwingConstants.LEFT);
		jButtonOptions = new ColourButton (this, Color.white, Color.red);
		jButtonOptions.setMnemonic ('s');
		jButtonOptions.setText (RES.s ("Settings"));
		jButtonOptions.setHorizontalAlignment (SwingConstants.LEFT);
		jButtonResults = new ColourButton (this, Color.white, Color.red);
		jButtonResults.setMnemonic ('p');
		jButtonResults.setText (RES.s ("Progress Reports"));
		jButtonResults.setHorizontalAlignment (SwingConstants.LEFT);
		jButtonCourse = new ColourButton (this, Color.white, Color.red);
		jButtonCourse.setMnemonic ('c');
		jButtonCourse.setText (RES.s ("Choose Course"));
		jButtonCourse.setHorizontalAlignment (SwingConstants.LEFT);
		jButtonLogout = new ColourButton (this, Color.white, Color.red);
		jButtonLogout.setMnemonic ('o');
		jButtonLogout.setText (RES.s ("Logout"));
		jButtonLogout.setHorizontalAlignment (SwingConstants.LEFT);
		// Exit exists only outside applets, so jButtonExit stays null in applet mode; later code
		// guards it with a null check or bIsApplet.
		if (!bIsApplet) {
			jButtonExit = new ColourButton (this, Color.white, Color.red);
			jButtonExit.setMnemonic ('e');
			jButtonExit.setText (RES.s ("Exit"));
			jButtonExit.setHorizontalAlignment (SwingConstants.LEFT);
		}
		// Must follow creation of every button. If the constructor runs off the event dispatch
		// thread, this call is deferred, and the buttons keep their default enabled state until it
		// runs.
		EnableOptions ();
		jPanelOptionList.setLayout (vFlowLayoutOptionList);
		// The order of adding sets the vertical order: Continue, Revise, Course, Results, Options,
		// Logout, Exit.
		jPanelOptionList.add (jButtonContinue, null);
		jPanelOptionList.add (jButtonRevise, null);
		jPanelOptionList.add (jButtonCourse, null);
		jPanelOptionList.add (jButtonResults, null);
		jPanelOptionList.add (jButtonOptions, null);
		if (jButtonLogout != null) jPanelOptionList.add (jButtonLogout, null);
		if (!bIsApplet) if (jButtonExit != null) jPanelOptionList.add (jButtonExit, null);
		Rectangle rScreen = clPanel.getBounds ();
		// The owner's width picks the arrangement. For example, 1024 pixels uses the table grid,
		// and 640 pixels pins the list to the west edge.
		if (800 <= rScreen.width) {
			jPanelOptions.setLayout (tableLayoutOptions);
			jPanelOptions.add (jPanelOptionList, "1, 0, 1, 3");
		}
		else {
			jPanelOptions.setLayout (borderLayoutSmall);
			jPanelOptions.add (jPanelOptionList, BorderLayout.WEST);
		}
		// Both panels are made non-opaque so the menu image behind them shows through.
		jPanelOptions.setOpaque (false);
		jPanelOptionList.setOpaque (false);
		jPanelMain.setLayout (tableLayoutMain);
		jPanelMain.add (jPanelOptions, "1, 1");
		// This is added after jPanelOptions, so it has the higher index. Swing paints lower
		// indices on top, which keeps the options above the image.
		jPanelMain.add (imagePanel, "0, 0, 1, 1");
		this.setLayout (borderLayoutThis);
		this.add (jPanelMain, BorderLayout.CENTER);
		//Register to listen to key strokes
		addKeyListener (new KeyAdapter() {
			@Override
			public void keyReleased (KeyEvent e) {
				char chKeypressed = e.getKeyChar ();
				// Releasing Escape on the panel calls the owner's exit action directly, without
				// the confirmation that ButtonEscape shows.
				if (KeyEvent.VK_ESCAPE == chKeypressed) {
					if (clPanel != null) clPanel.jMenuFileExit_actionPerformed (null);
				}
				else super.keyReleased (e);
			}
		});
	}
	
	/**
	 * Request focus on the continue button.
	 * @see java.awt.Component#requestFocusInWindow()
	 */
	@Override
	public boolean requestFocusInWindow () {
		// Focus on the panel goes to the first button.
		return jButtonContinue.requestFocusInWindow ();
	}

	/**
	 * Change the text on the jButtonContinue to "Start Course" instead of
	 * "Resume Course" when a course is being started.
	 * 
	 * @param bStart -- true for selecting a new course
	 */
	@SuppressWarnings({ "serial" })
	protected void setStartCourse (final boolean bStart) {
		// Off the event dispatch thread, the call is queued with invokeLater and returns at once;
		// the queued call then runs the else branch.
		if (!SwingUtilities.isEventDispatchThread ()) SwingUtilities.invokeLater (new Runnable() {
			@Override
			public void run () {
				setStartCourse (bStart);
			}
		});
		else
		{
			// Products with "ske" keep "Next Test" whatever bStart is.
			if (sCommandLineShortProduct.toLowerCase ().indexOf ("ske") >= 0)
				jButtonContinue.setText (RES.s ("Next Test"));
			else if (bStart)
				jButtonContinue.setText (RES.s ("Start Course"));
			else 
				jButtonContinue.setText (RES.s ("Resume Course"));			
		}
	}
	
	@SuppressWarnings({ "serial" })
	public void UnselectButtons () {
		if (!SwingUtilities.isEventDispatchThread ()) SwingUtilities.invokeLater (new Runnable() {
			@Override
			public void run () {
				UnselectButtons ();
			}
		});
		else
        {
			// Each button gets a focus-loss call with a null event. Logout and Exit are
			// null-checked because Exit is absent in applet mode.
			jButtonContinue.focusLost (null);
			jButtonCourse.focusLost (null);
			jButtonRevise.focusLost (null);
			jButtonResults.focusLost (null);
			jButtonOptions.focusLost (null);
			if (jButtonLogout != null) jButtonLogout.focusLost (null);
			if (jButtonExit != null) jButtonExit.focusLost (null);
        }
	}

	@SuppressWarnings("serial")
	public void DisableCourseOptions () {
		if (!SwingUtilities.isEventDispatchThread ()) SwingUtilities.invokeLater (new Runnable() {
			@Override
			public void run () {
				DisableCourseOptions ();
			}
		});
		else
		{
			// The owner's menu bar is disabled too, so the menu and the buttons lock together.
			if (clPanel != null) clPanel.jMenuBar.setEnabled (false);
			jButtonContinue.setEnabled (false);
			jButtonRevise.setEnabled (false);
			jButtonCourse.setEnabled (false);
			jButtonResults.setEnabled (false);
			jButtonOptions.setEnabled (false);
			if (jButtonLogout != null) jButtonLogout.setEnabled (false);
			if (jButtonExit != null) jButtonExit.setEnabled (false);
		}
	}

	@SuppressWarnings("serial")
	public void EnableOptions () {
		if (!SwingUtilities.isEventDispatchThread ()) SwingUtilities.invokeLater (new Runnable() {
			@Override
			public void run () {
				EnableOptions ();
			}
		});
		else
		{
			if (clPanel != null) clPanel.jMenuBar.setEnabled (true);
			// Course actions need both a current product and a current course. Continue also needs
			// a lesson list and a current lesson. For example, with a product and a course set but
			// no lesson list, everything except Continue is enabled.
			if (clPanel != null && clPanel.currentProduct != null && clPanel.currentCourse != null)
			{
				jButtonContinue.setEnabled (clPanel.bHaveLessonList && clPanel.liCurrentLesson != null);
				jButtonRevise.setEnabled (true);
				jButtonCourse.setEnabled (true);
				jButtonResults.setEnabled (true);
				jButtonOptions.setEnabled (true);
				if (jButtonLogout != null) jButtonLogout.setEnabled (true);
				if (jButtonExit != null) jButtonExit.setEnabled (true);
			}
			else
			{
				// This runs synchronously here because we are already on the event dispatch
				// thread. It also disables the menu bar again, so with no product or course the
				// menu bar ends disabled and only Course, Logout and Exit are re-enabled.
				DisableCourseOptions ();
				jButtonCourse.setEnabled (true);
				if (jButtonLogout != null) jButtonLogout.setEnabled (true);
				if (jButtonExit != null) jButtonExit.setEnabled (true);
			}
		}
	}

	@Override
    public void ButtonEscape (ColourButton cbButton) {
		// Only an enabled button with an owner present asks for confirmation. On yes, the exit
		// handler does nothing in applet mode because jButtonExit is null there.
		if (clPanel != null && cbButton != null && cbButton.isEnabled ()) {
			int iAsk = TQOptionPane.confirmDialog (RES.s ("Do you want to exit now?"), RES.s ("Exit"));
			if (iAsk == JOptionPane.YES_OPTION) jButtonExit_mouseClicked (null);
		}
    }
	
	@Override
    public void ButtonFocus (ColourButton cbButton, boolean bGained) {
		if (cbButton != null && cbButton.isEnabled ()) {
			// ParentForUI is the static component whose cursor changes: a hand on focus gain, the
			// default on focus loss.
			if (bGained) ClientPanel.ParentForUI.setCursor (Cursor
					.getPredefinedCursor (Cursor.HAND_CURSOR));
			else ClientPanel.ParentForUI.setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR));
			// On gain, exactly the focused button ends selected; on loss, all of them are cleared.
			// Exit is skipped in applet mode because it was never created.
			jButtonContinue.setSelected (cbButton == jButtonContinue && bGained);
			jButtonCourse.setSelected (cbButton == jButtonCourse && bGained);
			if (!bIsApplet) jButtonExit.setSelected (cbButton == jButtonExit && bGained);
			if (jButtonLogout != null) jButtonLogout.setSelected (cbButton == jButtonLogout && bGained);
			jButtonOptions.setSelected (cbButton == jButtonOptions && bGained);
			jButtonResults.setSelected (cbButton == jButtonResults && bGained);
			jButtonRevise.setSelected (cbButton == jButtonRevise && bGained);
		}
    }
	
	@Override
    public void ButtonSelect (ColourButton cbButton) {
		if (cbButton != null && cbButton.isEnabled ()) {
			// Buttons are matched by identity to their handlers, and an unmatched button is logged
			// as severe. The handlers take a null event and re-check the owner and the enabled
			// state.
			if (cbButton == jButtonContinue) jButtonContinue_mouseClicked (null);
			else if (cbButton == jButtonCourse) jButtonCourse_mouseClicked (null);
			else if (!bIsApplet && cbButton == jButtonExit) jButtonExit_mouseClicked (null);
			else if (cbButton == jButtonLogout) jButtonLogout_mouseClicked (null);
			else if (cbButton == jButtonOptions) jButtonOptions_mouseClicked (null);
			else if (cbButton == jButtonResults) jButtonResults_mouseClicked (null);
			else if (cbButton == jButtonRevise) jButtonRevise_mouseClicked (null);
			else TQDebug.TQLogger.severe ("ButtonSelect for unknown button " + cbButton.toString ());
		}
    }
	
	private void jButtonContinue_mouseClicked (MouseEvent e) {
		if (clPanel != null && jButtonContinue.isEnabled ()) clPanel.jMenuLessonContinue_actionPerformed (null);
	}

	private void jButtonRevise_mouseClicked (MouseEvent e) {
		if (clPanel != null && jButtonRevise.isEnabled ()) clPanel.jMenuLessonRevise_actionPerformed (null);
	}

	private void jButtonResults_mouseClicked (MouseEvent e) {
		if (clPanel != null && jButtonResults.isEnabled ()) clPanel.jMenuLessonResultsShow_actionPerformed (null);
	}

	/**
	 * After the course action, EnableOptions recomputes the button states from the owner's current
	 * product and course.
	 */
	private void jButtonCourse_mouseClicked (MouseEvent e) {
		if (clPanel != null && jButtonCourse.isEnabled ()) {
			clPanel.jMenuLessonCourse_actionPerformed (null);
			EnableOptions ();
		}
	}

	private void jButtonOptions_mouseClicked (MouseEvent e) {
		if (clPanel != null && jButtonOptions.isEnabled ()) clPanel.jMenuLessonOptions_actionPerformed (null);
	}

	private void jButtonLogout_mouseClicked (MouseEvent e) {
		if (clPanel != null && jButtonLogout != null && jButtonLogout.isEnabled ()) clPanel.jMenuFileLogout_actionPerformed (null);
	}

	private void jButtonExit_mouseClicked (MouseEvent e) {
		if (clPanel != null && jButtonExit != null && jButtonExit.isEnabled ()) clPanel.jMenuFileExit_actionPerformed (null);
	}
}
