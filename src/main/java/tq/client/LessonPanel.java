package tq.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.im.InputContext;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import tq.inpdev.KeyBoard;
import tq.inpdev.keyItem;
import tq.objects.imageList;
import tq.objects.imageObject;
import tq.objects.layoutList;
import tq.objects.lessonAutoRun;
import tq.objects.lessonList;
import tq.utils.BaseObject;
import tq.utils.ClientBasePanel;
import tq.utils.ColourButton;
import tq.utils.ColourButtonInterface;
import tq.utils.ConfigFile;
import tq.utils.FontInfo;
import tq.utils.LessonPartItem;
import tq.utils.RES;
import tq.utils.TQDebug;
import tq.utils.TQOptionPane;
import tq.utils.VFlowLayout;
import tq.utils.XYConstraints;
import tq.utils.XYLayout;

/**Panel that runs and draws a lesson.
 */
public class LessonPanel extends ClientBasePanel implements ColourButtonInterface, MouseMotionListener, Runnable, ComponentListener, ActionListener
{
  private static boolean HaveDisplayedMessage = false;
  
  public static final int UNLOADED    = 0;
  public static final int PARSED      = 1;
  public static final int IMAGESLOADED= 2;
  public static final int SCALEDLOADED= 3;

  public boolean bStudentAborted = false;

  private KeyBoard kbBoard;
  private FontInfo fiDevice, fiMiniDevice;
  private int iLoaded = LessonPanel.UNLOADED;                   // Have objects been loaded?
  private boolean bRedrawPending;
  private boolean bFullScreenDraw, bImageRedraw, bTextRedraw;   // Work out what is needed to draw.
  private boolean bWasScaled, bResized;
  public boolean bInPaint;

  private String sStatusText;

  public final static int TIME_SLICE = 25;                      /* Quantum in thousandths of seconds */
  private static boolean bMousePositioning;
  private static boolean bShowDrawingCounters;
  private int iSliceCount = 0, iRedrawRequestCount = 0, iRedrawCount = 0;
  private int iTrailMapCount = 0, iFullDrawCount = 0, iImageDrawCount = 0;
  private int iFullKeyboardDrawCount = 0, iKeyOrTextDrawCount = 0, iKeyboardDrawCount = 0, iTextDrawCount = 0;
  private int iTimeSlice;
   
  protected static boolean bAutoYes;                                  // Answer yes to all report questions.
  private boolean bPaused;                      // Support the pausing of the lesson.
  private boolean bStopLesson;                  // Support the stopping of the lesson (thread not running)
  private boolean bStop;                        // Support the stopping of the lesson (thread finished)
  private boolean bFinished;                    // Has the lesson successfully finished.

  public boolean bInitialisedIME;               // Control for tracking state of IME support
  public boolean bUsedIME;                      // Control for tracking state of IME support.
  private Locale lOldLocale;                    // Used to restore the previous Locale once we have enabled an IME.
  private boolean bSurpressPositioning;         // Surpress IME positioning whilst we process keys.
  private boolean bRequestPositioning;          // Request IME positioning at next redraw.
  
// Lesson start and end times.
  private long lLessonStartTime, lLessonLastTime;

// The layout lists
  private layoutList pLayers;
  private lessonList pLesson;

// Move, maybe to the LessonUI
  public BaseLessonPanel mainUI;
  private Frame ParentForUI;
  LessonPartItem lpiCurrentPart;

  private Image iWorkSpace;
  private Graphics gOffScreen;
  private Rectangle rScreen;
  private float fScaleFactor;
  private boolean bNewScript;     // Flag new script needs querying it's properties.
  private boolean bPanelOptionsVisible;

  private JTextField jTextFieldMain = new JTextField();
  private XYLayout XYLayoutMain;
  private BorderLayout borderLayoutMain = new BorderLayout();
  private ClientBasePanel jPanelOptions = new ClientBasePanel();
  private BorderLayout borderLayoutOptions = new BorderLayout();
  private VFlowLayout VFlowLayoutButtons = new VFlowLayout();
  private FlowLayout flowLayoutButtons = new FlowLayout();
  private JPanel jPanelCenter = new JPanel();
  private JPanel jPanelButtons = new JPanel();
  private ColourButton jButtonContinue;
  private ColourButton jButtonAnalysis;
  private ColourButton jButtonStop;

  public LessonPanel(BaseLessonPanel animationPanel, Frame ParentForUI, LessonPartItem lpiCurrentPart)
  {
    try
    {
      mainUI = animationPanel;
      this.ParentForUI = ParentForUI;
      this.lpiCurrentPart = lpiCurrentPart;
      jbInit();
    }
    catch(Exception e)
    {
      TQDebug.printStackTrace(e);
    }
  }

  public LessonPanel()
  {
    this(null, null, null);
  }

/**Intialise the GUI
 */
  private void jbInit() 
  {
// Support Japanese input if possible.
    bUsedIME = false;

    this.setLayout(borderLayoutMain);
    this.setRequestFocusEnabled(true);
    this.setOpaque(true);
    jPanelOptions.setLayout(borderLayoutOptions);
    jPanelOptions.setBackground(Color.black);
    jPanelOptions.setOpaque(true);
    jPanelCenter.setLayout(VFlowLayoutButtons);
    jPanelCenter.setBackground(Color.black);
    jPanelCenter.setOpaque(true);
    jPanelButtons.setLayout(flowLayoutButtons);
    jPanelButtons.setBackground(Color.black);
    jPanelButtons.setOpaque(true);
    jButtonAnalysis  = new ColourButton(this, Color.white, Color.red);
    jButtonAnalysis.setMnemonic('A');
    jButtonAnalysis.setText(RES.s("Key Report    "));
    jButtonContinue = new ColourButton(this, Color.white, Color.red);
    jButtonContinue.setMnemonic('C');
    jButtonContinue.setText(RES.s("Continue    "));
    jButtonStop = new ColourButton(this, Color.white, Color.red);
    jButtonStop.setMnemonic('S');
    jButtonStop.setText(RES.s("Stop"));
    flowLayoutButtons.setAlignment(FlowLayout.LEFT);
    jPanelButtons.add(jButtonAnalysis, null);
    jPanelButtons.add(jButtonContinue, null);
    jPanelButtons.add(jButtonStop, null);
    jPanelCenter.add(jPanelButtons,  BorderLayout.WEST);
    jPanelOptions.add(jPanelCenter, null);
// Show mouse position on every move.
    if (bMousePositioning)
      this.addMouseMotionListener(this);
// Identify that the lesson panel can have focus
    this.setFocusTraversalKeysEnabled(false);

    this.addKeyListener(new KeyAdapter()
		{ public void keyTyped(KeyEvent e)
      { char chInput = e.getKeyChar();

/* Escape and newline are handled on key release, all other keys when typed.
 */
        if ( (KeyEvent.VK_ESCAPE != chInput) && (KeyEvent.VK_ENTER != chInput) )
          keyPress(chInput);
      }

    	public void keyReleased(KeyEvent e)
      { char chInput = e.getKeyChar();

        if ( (KeyEvent.VK_ESCAPE == chInput) || (KeyEvent.VK_ENTER == chInput) )
          keyPress(chInput);
      }
    });
    if (null != ParentForUI)
// Objects implementing this are notified of any object movements and resizings
// of the object on which this has been registered.
      ParentForUI.addComponentListener(this);
  }
/**
 *Request that we add/remove the multi-lingual aspects of the layout.
 *@param bIMELayout The layout for IME support is needed/not needed.
 */
  public void setIMELayout(boolean bIMELayout)
	{ if (bIMELayout)
		{ XYLayoutMain = new XYLayout();
			this.setLayout(XYLayoutMain);
		}
	  else
		{ XYLayoutMain = null;
			this.setLayout(borderLayoutMain);
		}
	}

/**
 *This should be called when the controller loses all references to this
 *object.
 */
  public void dispose()
  { if (null != ParentForUI)
// Remove the panel from the notification list for geometry change.
      ParentForUI.removeComponentListener(this);
	
    if (null != pLesson)
      pLesson.dispose();
  }
/**
 *Read debugging specific lesson preferences.
 *@param cfFile is the configuration file holding the preferences.
 *@param bLogAll True implies drawing counters are to be logged.
 */

  public static void loadDebugPreferences(ConfigFile cfFile, boolean bLogAll)
  {// As one can't rely on all keys being present, best to protect accesses with if statement.
    String sTemp = cfFile.getString("autorun.speed");

    // Accuracy and autoyes are read only when an autorun speed is present; a speed of 0 turns
    // autorun off.
    if (null != sTemp)
    {// Convert autorun speed to an integral value.
      lessonAutoRun.iPropertiesSpeed = lessonAutoRun.convertSpeed(sTemp);
      if (0 == lessonAutoRun.iPropertiesSpeed)
        lessonAutoRun.bPropertiesAutoRun = false;
      else
        lessonAutoRun.bPropertiesAutoRun = true;

// Load accuracy.
      sTemp = cfFile.getString("autorun.accuracy");
      if (null != sTemp)
        lessonAutoRun.iPropertiesAccuracy = lessonAutoRun.convertAccuracy(sTemp);

      sTemp = cfFile.getString("autorun.autoyes");
      if ( (null != sTemp) && sTemp.equalsIgnoreCase("true") )
        bAutoYes = true;
      else
        bAutoYes = false;
    }

    sTemp = cfFile.getString("debug.mousepos");
    if (null != sTemp)
      bMousePositioning = sTemp.equalsIgnoreCase("true");

    // bLogAll forces the drawing counters on regardless of the debug.drawing setting.
    if (bLogAll)
      bShowDrawingCounters = true;
    else
    { sTemp = cfFile.getString("debug.drawing");
      if (null != sTemp)
        bShowDrawingCounters = sTemp.equalsIgnoreCase("true");
    }
  }
/**
 *Return the max time for which this current lesson would take.
 *@return The total 'on' duration of the current lesson
 */
  public long lessonDuration()
  {
    return pLesson.getTotalKeyTime();
  }

  /**
* Invoked when the component has been made invisible.
*/
  public void componentHidden(ComponentEvent e)
  { }
/**
* Invoked when the component's position changes.
*/
  public void componentMoved(ComponentEvent e)
  { }
/**
* Invoked when the component's size changes.
* Notified because we listen for resize events on the main lesson frame.
*/
  public void componentResized(ComponentEvent e)
  { bResized = true;
// If we are resized, then we need to redraw everything.
    bFullScreenDraw = true;
  }
/**
* Invoked when the component has been made visible.
*/
  public void componentShown(ComponentEvent e)
  { }
/**
 * Support the parsing of characters from InputMethods.
 */
  public void actionPerformed(ActionEvent e)
  { char chNext;
    String sCommand;

    // Suppress IME repositioning while each committed character is replayed, then do a single
    // reposition on the next full draw.
    bSurpressPositioning = true;

// Would expect to always be an action command but one never knows!
    sCommand = e.getActionCommand();
    // An empty or missing command means there is nothing to replay, but the text field is still
    // cleared.
    if ( (null != sCommand) && (0 != sCommand.length()) )
    { for (int iIndex = 0; iIndex < sCommand.length(); iIndex++)
      { chNext = sCommand.charAt(iIndex);
        keyPress(chNext);
      }
    }
    jTextFieldMain.setText("");

    bSurpressPositioning = false;
// Request positioning of IME module next display update. By waiting until later, we
// speed up keyboard updates.
    bRequestPositioning = true;
    doFullScreenDraw();
  }
/**
 *Handle the escape key on a button.
 */
  public void ButtonEscape(ColourButton cbButton)
	{ jButtonStop_mouseClicked(null);
	}
/**
 *Focus has been gained/lost.
 *@param cbButton the button that has gained/lost input focus.
 *@param bGained true if the button has focus, otherwise false.
 */
	public void ButtonFocus(ColourButton cbButton, boolean bGained)
	{ jButtonAnalysis.setSelected((cbButton == jButtonAnalysis) && bGained);
		jButtonContinue.setSelected((cbButton == jButtonContinue) && bGained);
		jButtonStop.setSelected((cbButton == jButtonStop) && bGained);
	}
/**
 *Handle button press.
 *@param cbButton the button that is being selected.
 */
	public void ButtonSelect(ColourButton cbButton)
	{ if (cbButton == jButtonAnalysis)
			jButtonAnalysis_mouseClicked(null);
		else if (cbButton == jButtonContinue)
			jButtonContinue_mouseClicked(null);
		else if (cbButton == jButtonStop)
			jButtonStop_mouseClicked(null);
		else
			TQDebug.TQLogger.severe("ButtonSelect for unknown button " + cbButton.toString());
	}

	private void jButtonAnalysis_mouseClicked(MouseEvent e)
  { if (jButtonAnalysis.isEnabled())
    { if (null != pLesson)
        pLesson.stopKingAudio();
      if (null != mainUI)
        mainUI.requestKeyReport();
    }
  }

	private void jButtonContinue_mouseClicked(MouseEvent e)
  { if (null != pLesson)
      pLesson.requestFinish();
  }

	private void jButtonStop_mouseClicked(MouseEvent e)
  { if (null != mainUI)
      mainUI.requestLessonStop();
  }
/**Ask us to move the current focus
 *@return True if the requested focus transfer occurs
 */
  public boolean requestFocusInWindow()
  { boolean bResult;

    // With the options shown, focus goes to Continue and the other buttons are marked unfocused.
    if (bPanelOptionsVisible)
    { jButtonAnalysis.focusLost(null);
      bResult = jButtonContinue.requestFocusInWindow();
      jButtonStop.focusLost(null);
      jPanelOptions.repaint();
    }
    else
      bResult = super.requestFocusInWindow();
    return bResult;
  }
/**Make the option panel (in)visible.
 *@param bShow True if to show.
 *@param bHasAnalysis True if the key report is available.
 */
  public void showOptions(boolean bShow, boolean bHasAnalysis)
  { if (bPanelOptionsVisible)
    { if (!bShow)
      { bPanelOptionsVisible = false;
        this.remove(jPanelOptions);
        this.requestFocusInWindow();
      }
    }
    else
    if (bShow)
    { if ( (true == bHasAnalysis) && (false == bUsedIME) )
        jButtonAnalysis.setEnabled(true);
      else
        jButtonAnalysis.setEnabled(false);
      bPanelOptionsVisible = true;
      this.add(jPanelOptions, BorderLayout.SOUTH);
      jPanelOptions.repaintNow();
    }
  }
/**Update the players title region
 *@param sText is the text to place in the title bar.
 */
  public void setTitleBar(String sText)
  { mainUI.updateTitle(sText);
  }
/**Update the players status bar.
 *@param sText is the text to place in the status bar.
 */
  public void setStatusBar(String sText)
  { sStatusText = sText;
    mainUI.updateStatus(sText);
  }
/**Load the image list and lesson list into the panel.
 */
  public void loadAnimationLists(layoutList pLayers,
                                 lessonList pLesson)
  { this.pLayers = pLayers;
    this.pLesson = pLesson;
    pLesson.setKeyboard(kbBoard);
    bNewScript = true;
  }
/**Returns layer objects
 * @return the layout object list.
 */
  public layoutList getLayers()
  {
    return pLayers;
  }
/**Returns lesson objects
 * @return the lesson object list.
 */
  public lessonList getLesson()
  {
    return pLesson;
  }
/**Return the current keyboard.
 *@return The keyboard being used.
 */
  public KeyBoard getKeyboard()
  {
    return kbBoard;
  }
/**
 *Toggle the flash state of any flashing text. This functionallity is used during pair
 *typing sessions when we want the keys and text to toggle between hollow and filled in.
 */
  public void ToggleFlashState()
  { kbBoard.toggleFlashState();
    if (null != pLesson)
      pLesson.toggleFlashState();
  }
/**Load a given keyboard.
 * Will copy state information (learnt keys, font and current key) from any
 * previous keyboard.
 *@param kbBoard the new keyboard to load into the panel.
 */
  public void setKeyboard(KeyBoard kbBoard)
  { if (null != this.kbBoard)
    { float fSaveScaleFactor = this.kbBoard.getScaleFactor();
      String sLearntKeys = this.kbBoard.getLearntKeys();
      boolean bBigHandState = this.kbBoard.getBigHands();
      boolean bMiniHandState = this.kbBoard.getMiniHands();
      char chCurrentKey = this.kbBoard.getCurrentKey();

      this.kbBoard = kbBoard;
      if (null != pLesson)
        pLesson.setKeyboard(this.kbBoard);
      if (null != this.kbBoard)
      { Graphics gScreen = this.getGraphics();
        this.kbBoard.setLearntKeys(sLearntKeys);
        this.kbBoard.setFont(fiDevice, fiMiniDevice);
        this.kbBoard.setScaleFactor(gScreen, fSaveScaleFactor);
        if (null != gScreen)
          gScreen.dispose();
        this.kbBoard.setStudentKey(chCurrentKey);
        this.kbBoard.showBigHands(bBigHandState);
        this.kbBoard.showMiniHands(bMiniHandState);
      }
    }
    else
// Set the keyboard and then assign this to the lesson
    { this.kbBoard = kbBoard;
      if (null != pLesson)
        pLesson.setKeyboard(this.kbBoard);
    }
  }
/**Sets the current loading state.
 *@param iState The new state of the layout.
 */
  public synchronized void setStatus(int iState)
  {
    // Only the four loading states are accepted; any other value throws.
    switch (iState)
    { case UNLOADED  :
      case PARSED    :
      case IMAGESLOADED :
      case SCALEDLOADED :
        iLoaded = iState;
        break;
      default :
        throw new RuntimeException("Unexpected status " + iState);
    }
  }
/**Support user keyboard traversal off component via keys.
 * @return true if keyboard traversal supported.
 */
  public boolean isFocusTraversable()
  { return true;
  }
/**Schedule a redraw.
 * Used to ensure that only one redraw 'pending' at any one time.
 */
  public void scheduleRedraw()
  { bRedrawPending = true;
  }
/**Is a redraw scheduled?
 * @return true if a redraw is scheduled.
 */
  public boolean redrawScheduled()
  { return bRedrawPending;
  }
/**
 *Is a screen redraw needed?
 *@return True if we're requesting a redraw.
 */
  public boolean needRedraw()
  { if ( (false == bFullScreenDraw) && (false == bTextRedraw) &&
         (false == pLesson.checkFullScreenRedraw()) &&
         ( (0 == pLesson.showKeyboardState()) ||
           (false == kbBoard.needRedraw()) ) )
      return false;
    else
     return true;
  }
/**
 *Ask for a full screen draw.
 */
  public void doFullScreenDraw()
  { bFullScreenDraw = true;
  }
/**
 *Are we in the process of being resized?
 *@return True if we are in resize.
 */
  public boolean inResize()
  { return bResized;
  }
/**
 *Starting a new lesson, set the time slice and text for the title bar.
 *@param iTimeSlice sets the animation time slice.
 *@param sTitleText is the portion of the title text identifying the current lesson.
 */
  public void startingLesson(int iTimeSlice, String sTitleText)
  { bFullScreenDraw = true;
    this.iTimeSlice = iTimeSlice;
    lessonList.setTitleText(sTitleText);
  }

/**
 *Restart the lesson.
 */
  public void restartLesson()
  { bFullScreenDraw = true;
    setStatus(LessonPanel.UNLOADED);
    resetLesson(iTimeSlice);
    // With autoyes set or no lesson part, the lesson always starts with true; otherwise only
    // report, extension or dance parts do.
    if (!bAutoYes && null != lpiCurrentPart)
    {
      pLesson.startLesson(this, lpiCurrentPart.bIsReport || lpiCurrentPart.bIsExtension || lpiCurrentPart.bIsDance);
    }
    else
    { pLesson.startLesson(this, true);
    }
    lLessonStartTime = System.currentTimeMillis();
// State machine control variables.
    bStopLesson = false;
    bFinished = false;
    bStop = false;
  }
/**
 *Find out if the lesson is still running. This loops the lesson until the
 *student quits or some other controlling app halts it.
 *@return True if the lesson is still running.
 */
  public boolean isRunning()
  { return !bFinished;
  }
/**Set the autorun speed for the lesson.
 * @param iNewSpeed the speed at which autoruns will occur; 0 turns autorun off.
 */
  public void setAutoRunSpeed(int iNewSpeed)
  { lessonAutoRun.iAutoRunSpeed = iNewSpeed;
    lessonAutoRun.bAutoRun = (0 != iNewSpeed);
  }
/**Pause the lesson.
 * @param bNewState True implies pause, false resume.
 * @return the new pause state.
 */
  public synchronized boolean pause(boolean bNewState)
  {
    bPaused = bNewState;

// When we unpause, force a full screen draw and hence a redraw.
    if (false == bPaused)
      doFullScreenDraw();
    return bPaused;
  }
/**
 *Remove the IME support element from the panel.
 */
  private void removeIME()
  { if (true == bInitialisedIME)
    { bInitialisedIME = false;
// Deactivate the input composition mode, and revert.
      try
      { InputContext iContext = jTextFieldMain.getInputContext();
        if (null != iContext)
        { TQDebug.TQLogger.info("Restoring locale and disabling composition.");
          iContext.selectInputMethod(lOldLocale);
          iContext.setCompositionEnabled(false);
        }
      }
      catch (UnsupportedOperationException e)
      { }
      lOldLocale = null;
	    jTextFieldMain.removeActionListener(this);
      this.remove(jTextFieldMain);
    }
  }

 /**
 *Shutdown the thread that is running the lesson.
 */
  public synchronized void end()
  { bStop = true;
    removeIME();
  }
/**Utility routine to return the current scale factor.
 * @return The scaling factor.
 */
  public float getScaleFactor()
  { return fScaleFactor;
  }
/**
 *Handle the positioning of the multi-lingual indications.
 */
  private void positionIMEWindow(char chNext)
  { if (null == lessonList.localeIME)
// Kanji not available, early exit.
      return;

    // A space or newline finishes the IME word, so the input field is removed (with its listener,
    // which the next character adds again) until the next character.
    if ( (' ' == chNext) || ('\n' == chNext) )
// Remove kanji input mode window
    { if (true == bInitialisedIME)
      { jTextFieldMain.setText("");
        jTextFieldMain.removeActionListener(this);
        this.remove(jTextFieldMain);
        bInitialisedIME = false;
        this.revalidate();
        this.repaint();
      }
    }
    else
    { Rectangle rInput = pLesson.getTextInputRegion();

      if (null == rInput)
      { if (true == bInitialisedIME)
        { jTextFieldMain.setText("");
          jTextFieldMain.removeActionListener(this);
          this.remove(jTextFieldMain);
          bInitialisedIME = false;
          this.revalidate();
          this.repaint();
        }
        return;
      }

      if (false == bInitialisedIME)
      { bUsedIME = true;
        bInitialisedIME = true;
        jTextFieldMain.setBorder(null);
	      jTextFieldMain.addActionListener(this);
      }
      else
        this.remove(jTextFieldMain);

      Dimension dPos = new Dimension(rInput.width, rInput.height);
      jTextFieldMain.setMinimumSize(dPos);
      jTextFieldMain.setPreferredSize(dPos);

      FontInfo fiTarget = pLesson.getTextInputFont();
      jTextFieldMain.setFont(fiTarget.fFont);
      jTextFieldMain.setForeground(fiTarget.cForeground);
      if (true == fiTarget.bShowBackground)
        jTextFieldMain.setBackground(fiTarget.cBackground);
      this.add(jTextFieldMain, new XYConstraints(rInput.x, rInput.y, -1, -1));

      jTextFieldMain.requestFocusInWindow();
      // The previous locale is saved only once, and only when composition was off, so removeIME
      // can restore it.
      if (null == lOldLocale)
      { try
        { InputContext iContext = jTextFieldMain.getInputContext();
          if ( (null != iContext) && !iContext.isCompositionEnabled() )
          { TQDebug.TQLogger.info("Setting locale to Japan and enabling composition.");
// Activate the input composition mode is the default one is not applicable.
            lOldLocale = iContext.getLocale();
            iContext.selectInputMethod(lessonList.localeIME);
            iContext.setCompositionEnabled(true);
          }
        }
        catch (UnsupportedOperationException e)
        { }
      }
      this.revalidate();
      this.repaint();
    }
  }
/**Reposition the kanji input window and action if needed.
*/
  void repositionIMEWindow()
  { TQDebug.TQLogger.info("reposition.");
    if (null == lessonList.localeIME)
// Kanji not available, early exit.
      return;

    if (true == bInitialisedIME)
    { Rectangle rInput = pLesson.getTextInputRegion();
      if (null == rInput)
      { jTextFieldMain.setText("");
        jTextFieldMain.removeActionListener(this);
        this.remove(jTextFieldMain);
        bInitialisedIME = false;
        this.revalidate();
        this.repaint();
        return;
      }

      Dimension dPos = new Dimension(rInput.width, rInput.height);
      this.remove(jTextFieldMain);
      jTextFieldMain.setMinimumSize(dPos);
      jTextFieldMain.setPreferredSize(dPos);

      FontInfo fiTarget = pLesson.getTextInputFont();
      jTextFieldMain.setFont(fiTarget.fFont);
      jTextFieldMain.setForeground(fiTarget.cForeground);
      if (true == fiTarget.bShowBackground)
        jTextFieldMain.setBackground(fiTarget.cBackground);
      this.add(jTextFieldMain, new XYConstraints(rInput.x, rInput.y, -1, -1));

      jTextFieldMain.requestFocusInWindow();
      try
      { InputContext iContext = jTextFieldMain.getInputContext();
        if (null != iContext)
        { lOldLocale = iContext.getLocale();
          if (true == iContext.selectInputMethod(lessonList.localeIME))
          { }
          iContext.setCompositionEnabled(true);
        }
      }
      catch (UnsupportedOperationException e)
      { }
    }
    this.revalidate();
    this.repaint();
  }

/**Load the fonts.
 * @param gScreen the devices graphics.
 * @param alPreferences the properties file holding the font prefs.
 * @param bForceBackgrounds scale the text backgrounds.
 */
  public void loadFonts(Graphics gScreen, ArrayList alPreferences, boolean bForceBackgrounds)
  { FontInfo fiLesson=null, fiStatus=null, fiAnimation=null;

    fiDevice = fiMiniDevice = null;
// Get required font and size
    fiLesson = FontInfo.createInfo(alPreferences, "Lesson", gScreen);
    if (null != alPreferences)
    { fiStatus = FontInfo.createInfo(alPreferences, "Status", gScreen);
      fiAnimation = FontInfo.createInfo(alPreferences, "Animation", gScreen);
      fiDevice = FontInfo.createInfo(alPreferences, "Device", gScreen);
      fiMiniDevice = FontInfo.createInfo(alPreferences, "MiniDevice", gScreen);
    }
    if (null == fiStatus)
      fiStatus = (FontInfo)fiLesson.clone();
    if (null == fiAnimation)
      fiAnimation = (FontInfo)fiLesson.clone();
    if (null == fiDevice)
      fiDevice = (FontInfo)fiLesson.clone();
    if (null == fiMiniDevice)
      fiMiniDevice = (FontInfo)fiLesson.clone();
    // Forced backgrounds apply only to the lesson font, after the fallbacks are cloned from it, so
    // the copies keep their own setting.
    if (true == bForceBackgrounds)
      fiLesson.bShowBackground = true;

// Some initialisation has to occur.
    if (null != pLesson)
      pLesson.loadFonts(fiLesson, fiStatus, fiAnimation, gScreen);
    if (null != kbBoard)
    { kbBoard.setFont(fiDevice, fiMiniDevice);
      kbBoard.clearRedraw();
    }
    jTextFieldMain.setFont(fiLesson.fFont);
    jTextFieldMain.setForeground(fiLesson.cForeground);
    if (true == fiLesson.bShowBackground)
     jTextFieldMain.setBackground(fiLesson.cBackground);
// Want redrawn as font prefs have changed
    doFullScreenDraw();
  }

/**Parse a keystroke and display user errors.
 * @param chNewKey the next key.
 */
  final void keyPress(char chNewKey)
  {/* Support the ESCAPE key for skipping features.
    * The pLesson layer will determine if the ESCAPE was intended for the user
    */
    boolean bNeedPositionUpdate = false;

    // Escape is passed to the lesson, which decides whether it skips a feature.
    if (KeyEvent.VK_ESCAPE == chNewKey)
      pLesson.requestFeatureSkip();
    else if (KeyEvent.VK_BACK_SPACE == chNewKey)
// Support the deleting of a character from the user input.
// The user's input can be deleted.
    { if (pLesson.userText(chNewKey))
      { bTextRedraw = true;
        kbBoard.setBadCharacter('\0');
        pLesson.resetKeyPress();
        pLesson.clearErrorStatus();
        bNeedPositionUpdate = true;
      }
      else
      { if (!lessonAutoRun.bSpeedTest)
        { chNewKey = pLesson.translateKey(pLesson.nextKeyStroke());
        }
        else chNewKey = '\0';
        if ('\0' != chNewKey)
        { kbBoard.setBadCharacter(chNewKey);
          bTextRedraw = true;
        }
      }
    }
    else if ('\0' != chNewKey)
    { if ( (null != lessonList.localeIME) && ('\u3000' == chNewKey) )
// Attempt to cope with Japanese IME.
        chNewKey = ' ';
      else
        chNewKey = pLesson.translateKey(chNewKey);

      // A key accepted by the lesson clears the bad character; a rejected one shows the expected
      // key as bad, except in a speed test.
      if (pLesson.userText(chNewKey))
      { if (!pLesson.inPairTest())
        { pLesson.hadKeyPress(chNewKey, false);
          bTextRedraw = true;
        }
        else
          pLesson.hadKeyPress(chNewKey, true);
        kbBoard.setBadCharacter('\0');
        bNeedPositionUpdate = true;
      }
      else
      { chNewKey = pLesson.translateKey(pLesson.nextKeyStroke());
        if ('\0' != chNewKey)
        { if (!lessonAutoRun.bSpeedTest)
          { kbBoard.setBadCharacter(chNewKey);
          }
          bTextRedraw = true;
        }
      }
    }

    // The IME window is moved only after accepted input and not while actionPerformed is feeding
    // committed text.
    if (bNeedPositionUpdate && (null != lessonList.localeIME) && !bSurpressPositioning)
    {// Position the input method windows if this is active.
      positionIMEWindow(pLesson.nextKeyStroke());
    }
  }
/**reset the lesson objects. */
  public boolean resetLesson(int iTimeSlice)
  { boolean bResult = true;

    // A zero slice would divide by zero in the flash counter and make the sleep loops spin.
    if (0 == iTimeSlice)
      throw new RuntimeException("Invalid time slice size, 0. Unable to start lesson.");

    // Images load only once per new script; later resets reuse them. The result is false when
    // either the image load or the lesson reset fails.
    if (true == bNewScript)
    { bResult = loadImages(iTimeSlice);
      bNewScript = false;
    }
    kbBoard.setLearntKeys("");
    kbBoard.showBigHands(false);
    kbBoard.showMiniHands(false);
    bResult = pLesson.resetLesson() && bResult;
    bRedrawPending = false;
    return bResult;
  }

/**Load and repaint the panel.
 */
  private boolean loadImages(int iTimeSlice)
  { try
    { if (null != mainUI)
        mainUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

// Load the image objects. One has to do this ONCE only and use a scaled
// array for the different window sizes.

      MediaTracker mtWatcher = new MediaTracker(this);
      // Images are registered with MediaTracker IDs 0 to count minus 1 and waited for one at a
      // time; an interrupt or other error abandons the load and reports false.
      int iImageCount = pLayers.startObjectLoad(mtWatcher, 0), iIndex;

      for (iIndex = 0; iIndex < iImageCount; iIndex++)
      { try
        { mtWatcher.waitForID(iIndex);
        }
        catch (InterruptedException e)
        { TQDebug.TQLogger.warning("Error loading image " + iIndex);
          return false;
        }
        catch (Exception e)
        { TQDebug.TQLogger.severe("Unexpected exception waiting for image loads.");
          TQDebug.printStackTrace(e);
          return false;
        }
      }
      setStatus(LessonPanel.IMAGESLOADED);

// Ask for image sizes to be loaded
      if (!pLayers.loadSizes())
        throw new RuntimeException("Unable to load image sizes!");

// Paint the image
      redraw();

// Wait for the image scaling to finish.
      do
      { try
//  Slow down scaling set loading. After paint, wait before reloading.
        { Thread.sleep(iTimeSlice);
        }
        catch (InterruptedException e)
        { }
      }
      while (LessonPanel.SCALEDLOADED != iLoaded);

      return true;
    }
    finally
    { if (null != mainUI)
        mainUI.setCursor(null);
    }
  }
/**Invoke the paint method.
 */
  public void redraw()
  { Graphics gScreen = this.getGraphics();

    if (null != gScreen)
    { paint(gScreen);
      gScreen.dispose();
    }
  }
/** Paint the application without first clearing the display.*/
  public void update(Graphics gScreen)
  { paint(gScreen);
  }

/**Paint the application.
 * Remember, we can be called at any time to repaint.
 * @param gScreen the display's graphics object.
 */
  public void paint(Graphics gScreen)
  {// The lesson is done but we've been called, clear and return.
// This can occur during resizing or screen management.
    if ( (null == pLesson) || pLesson.isFinished()) 
    { rScreen = this.getBounds();
      gScreen.setColor(Color.black);
      gScreen.fillRect(0, 0, rScreen.width, rScreen.height);
      return;
    }

// Avoid multiple calls if we have a race condition.
    if (bInPaint)
      return;

    try
    { bInPaint = true;

      // Snapshot every redraw flag into locals and then clear the shared fields, so requests
      // raised by the animation thread while this paint runs are kept for the next paint instead
      // of being lost.
      boolean bLocalKeyboardFullRedraw = kbBoard.bFullRedraw;
      boolean bLocalKeyboardPartRedraw = kbBoard.bPartRedraw;
      boolean bLocalKeyboardMiniRedraw = kbBoard.bMiniRedraw &&
                                         (0 != pLesson.showKeyboardState());
      kbBoard.needRedraw();          // Updates our local need redraw flags.
      boolean bLocalFullScreenDraw = bFullScreenDraw;
      boolean bLocalWasScaled = bWasScaled;
      boolean bLocalRequestPositioning = bRequestPositioning;
      boolean bLocalStatusRedraw = pLesson.needStatusRedraw();
      boolean bLocalImageRedraw = bImageRedraw;
      boolean bLocalTextRedraw = bTextRedraw;
      boolean bLocalTrailMap = ((lessonList.bTrailMap) && (lessonList.bUpdateTrailMap));
      boolean bForceMiniKeyboard;               // Tracks when lesson forces mini keyboard update.
      Rectangle rUpdateTextRegion = null;

      // Clearing the trail map request here means a full draw below must set it again so the trail
      // map is redrawn on the next pass.
      lessonList.bUpdateTrailMap = false;
      kbBoard.clearRedraw();

      // Flags are cleared before drawing; a request that arrives during this paint sets them again
      // and is honoured on the next pass.
      bFullScreenDraw = bImageRedraw = bTextRedraw = bWasScaled = bRequestPositioning = false;
      bRedrawPending = false;

      // scale() returns false while images are unloaded or only parsed, or when a scaling wait is
      // interrupted; the panel is then just cleared to black.
      if (!scale(gScreen))
// This can occur during resizing.
      { rScreen = this.getBounds();
        gScreen.setColor(Color.black);
        gScreen.fillRect(0, 0, rScreen.width, rScreen.height);
        return;
      }
      else
      { boolean bFullKeyboard = false;

        // bWasScaled is read again here because scale() may have just set it; a fresh scale forces
        // a full screen draw so nothing is drawn against the old sizes.
        if (bLocalWasScaled || bWasScaled)
        { bLocalFullScreenDraw = true;
          bWasScaled = false;
          bLocalWasScaled = true;
        }

        if (pLesson.inPairTest())
        {// Playback any users word for the pair typing lesson.
          pLesson.checkForAudioPlayback();
          bFullKeyboard = true;
          if (bLocalKeyboardFullRedraw || bLocalTrailMap)
            bLocalFullScreenDraw = true;
          bLocalStatusRedraw = false;    		// Remove status bar draw in pair testing mode
          lessonList.bChangedProgress = false;  // Turn off progress bar for queued audio files
        }
        else if (pLesson.inAnimatedKeyboard())
        {// Show button press/release.
          bFullKeyboard = true;
          if (bLocalKeyboardFullRedraw)
            bLocalFullScreenDraw = true;
          bLocalStatusRedraw = false;     // Remove status bar draw in keyboard modes
          lessonList.bChangedProgress = false;  // Turn off progress bar for queued audio files
        }
        if (pLesson.bSayHints)
          pLesson.checkForAudioPlayback();
        if (pLesson.needFullScreenRedraw())
          bLocalFullScreenDraw = true;

        if (!bLocalFullScreenDraw && bLocalTextRedraw)
// Get region information ahead of time.
          rUpdateTextRegion = pLesson.getTextRegion();

// Need background image for object drawing
        imageList ilBackground = pLayers.getFirstVisibleImage();
        imageObject ioBackground = null;

        if (null != ilBackground)
          ioBackground = ilBackground.getFirstImage();

        if (null != gOffScreen)
        { if (bLocalFullScreenDraw)
          { iFullDrawCount++;
            if (lessonList.bTrailMap)
              lessonList.bUpdateTrailMap = true;

// Refresh screen
  					gOffScreen.setColor(Color.black);
  					gOffScreen.fillRect(0, 0, rScreen.width, rScreen.height);

// Draw images and background
            pLayers.drawImage(gOffScreen, true);
            if (bFullKeyboard)
            { kbBoard.drawFullSizeKeyboard(this, gOffScreen, pLesson.nextKeyStroke(), true);
            }

            if (0 != pLesson.showKeyboardState())
              kbBoard.drawMiniKeyboard(this, gOffScreen, ' ', bLocalKeyboardMiniRedraw);
// objectMessage drawText support.
            try
            { pLesson.drawUserText(gOffScreen, ioBackground, true);
// Screen redraw. Force drawing of all trail map items.
              pLesson.drawObjectText(gOffScreen, lessonList.bTrailMap);
              iTrailMapCount++;
            }
            catch (Exception e)
            { TQDebug.printStackTrace(e);
            }
  					gScreen.drawImage(iWorkSpace, 0, 0, null);
            if (null != lessonList.localeIME)
            { if ( bLocalWasScaled || bLocalRequestPositioning )
                positionIMEWindow((char)0);
              if (true == bInitialisedIME)
                jTextFieldMain.repaint();
            }
            if (bPanelOptionsVisible)
              jPanelOptions.repaint();
          }
          else if (bLocalImageRedraw || bLocalStatusRedraw || (null != rUpdateTextRegion))
          {// Draw objects, as one combined object.
            iImageDrawCount++;

            if (null == rUpdateTextRegion)
              rUpdateTextRegion = pLesson.getTextRegion();

            bForceMiniKeyboard = pLayers.updateImages(gOffScreen, ilBackground, ioBackground,
                                                      (bLocalStatusRedraw || lessonList.bChangedProgress),
                                                      bLocalTrailMap, rUpdateTextRegion);

// Support the main part of the pair simulation or we can have withdrawn keys.
            if (bFullKeyboard && (bLocalKeyboardFullRedraw || bLocalKeyboardPartRedraw))
            { kbBoard.drawFullSizeKeyboard(this, gOffScreen, pLesson.nextKeyStroke(), bLocalKeyboardFullRedraw);
            }

            if (bForceMiniKeyboard ||
                (0 != pLesson.showKeyboardState() && bLocalKeyboardMiniRedraw))
            { kbBoard.drawMiniKeyboard(this, gOffScreen, ' ',
                                       (bLocalKeyboardMiniRedraw || bForceMiniKeyboard));
            }
// objectMessage drawText support.
            try
            { pLesson.drawUserText(gOffScreen, ioBackground, null != rUpdateTextRegion);
// Override forced? Force drawing of all trail map items.
              pLesson.drawObjectText(gOffScreen, bLocalTrailMap || bForceMiniKeyboard);
              if (bLocalTrailMap || bForceMiniKeyboard)
                iTrailMapCount++;
            }
            catch (Exception e)
            { TQDebug.printStackTrace(e);
            }
  					gScreen.drawImage(iWorkSpace, 0, 0, null);
            if ( (null != lessonList.localeIME) && (true == bInitialisedIME) )
              jTextFieldMain.repaint();
            // The options panel is repainted here only when no further redraw is already needed,
            // which keeps it from being repainted on every partial pass.
            if (!needRedraw() && bPanelOptionsVisible)
              jPanelOptions.repaint();
          }
          else if (bLocalKeyboardMiniRedraw)
          {// Update the mini keyboard.
            iKeyOrTextDrawCount++;

            if (0 != pLesson.showKeyboardState())
            { iKeyboardDrawCount++;
              kbBoard.drawMiniKeyboard(this, gOffScreen, ' ', bLocalKeyboardMiniRedraw);
            }

            iTextDrawCount++;
            try
            { pLesson.drawUserText(gOffScreen, ioBackground, false);
            }
            catch (Exception e)
            { TQDebug.printStackTrace(e);
            }
  					gScreen.drawImage(iWorkSpace, 0, 0, null);
          }
          else if (bLocalTextRedraw)
          {// Just draw the user text.
            iTextDrawCount++;
            try
            { pLesson.drawUserText(gScreen, ioBackground, false);
            }
            catch (Exception e)
            { TQDebug.printStackTrace(e);
            }
          }
          else if (bFullKeyboard && (bLocalKeyboardFullRedraw || bLocalKeyboardPartRedraw))
          {// Update the full keyboard.
            iFullKeyboardDrawCount++;
            kbBoard.drawFullSizeKeyboard(this, gOffScreen, pLesson.nextKeyStroke(), bLocalKeyboardFullRedraw);
  					gScreen.drawImage(iWorkSpace, 0, 0, null);
          }
          else
          {// Draw animations, as we have nothing else to do. Do background first.
            boolean bDrawn = false;

            if (pLayers.updateImages(gOffScreen, ilBackground, ioBackground,
                                     lessonList.bChangedProgress, bLocalTrailMap,
                                     rUpdateTextRegion))
            { iImageDrawCount++;
              iKeyboardDrawCount++;

              kbBoard.drawMiniKeyboard(this, gOffScreen, ' ', true);
              bDrawn = true;
            }

            try
            { if (bDrawn || !pLesson.inAnimatedScroll())
              { pLesson.drawObjectText(gOffScreen, bLocalTrailMap);
                if (bLocalTrailMap)
                  iTrailMapCount++;
                bDrawn = true;
              }
            }
            catch (Exception e)
            { TQDebug.printStackTrace(e);
            }
  					gScreen.drawImage(iWorkSpace, 0, 0, null);

            if ( (null != lessonList.localeIME) && (true == bInitialisedIME) )
              jTextFieldMain.repaint();
            if (bPanelOptionsVisible)
              jPanelOptions.repaint();
          }

          // Show the IME input field on the first paint after an IME locale is set and before a
          // previous locale has been saved.
          if ( (null != lessonList.localeIME) && (false == bInitialisedIME) && (null == lOldLocale) )
          {// Position the input method windows if this is active.
            positionIMEWindow(pLesson.nextKeyStroke());
          }
        }
      }
    }
    finally
    { bInPaint = false;
    }
  }
/**
 *Rescale the image objects for the new window size.
 */
  private boolean scale(Graphics gScreen)
  {// Stop scaling if nothing is loaded
    // Scaling needs loaded images; with UNLOADED or PARSED the caller blanks the screen instead of
    // drawing.
    if (LessonPanel.UNLOADED == iLoaded || LessonPanel.PARSED == iLoaded)
      return false;

    // The fast path is taken only when already scaled and no resize is pending; any resize drops
    // the state back to IMAGESLOADED until the rescale completes.
    if ( (false == bResized) && (LessonPanel.SCALEDLOADED == iLoaded) )
      return true;
    // Not laid out yet (shown but not sized): the paint at its size scales it.
    if ( (0 >= this.getWidth()) || (0 >= this.getHeight()) )
      return false;

    try
    { this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      setStatus(LessonPanel.IMAGESLOADED);
      bResized = false;

//  Main scaling segment
      rScreen = this.getBounds();
      // The options panel takes a quarter of the window height, e.g. a 600 pixel high window gives
      // a 150 pixel panel.
      Dimension sDim = new Dimension(rScreen.width, rScreen.height/4);
      Dimension sOldDim = jPanelOptions.getPreferredSize();
      if (sOldDim.height != sDim.height)
      { jPanelOptions.setPreferredSize(sDim);
      }

      fScaleFactor = 0;
// Set the scale factor from the window bounds.
      fScaleFactor = pLayers.computeScaling(rScreen);

// Compute the screen indent.
      BaseObject.iXIndent = (rScreen.width - imageList.iDrawWidth)/2;
      BaseObject.iYIndent = (rScreen.height - imageList.iDrawHeight)/2;

      // Scale the lesson drawing areas.
      lessonList.scaleDrawRegions(fScaleFactor);

// Scale the image objects.
      MediaTracker mtWatcher = new MediaTracker(this);
      int iImageCount = pLayers.imageScale(fScaleFactor, mtWatcher, 0), iIndex, iPendingImages;

     	// Waits for each scaled image in ID order; the MediaTracker IDs start at 0, matching the
     	// base passed to imageScale.
     	for (iIndex = 0, iPendingImages = iImageCount; iIndex < iImageCount; iIndex++, iPendingImages--)
	    { try
        { mtWatcher.waitForID(iIndex);
// Display error, once only, to users.
          if (mtWatcher.isErrorID(iIndex) && !HaveDisplayedMessage)
          { TQOptionPane.showError(RES.s("This application is having trouble drawing large images.\nPlease restart and reduce the window size."), RES.s("TQClient"));
            HaveDisplayedMessage = true;
          }
        }
        catch (InterruptedException e)
        { return false;
        }
      }
      setStatus(LessonPanel.SCALEDLOADED);
//  Main scaling segment

      if (gOffScreen != null)
      { gOffScreen.dispose();
        gOffScreen = null;
      }
      iWorkSpace = null;
      // With the options panel visible the off-screen image covers only the top three quarters
      // plus one row, e.g. 600 high gives 451, leaving the panel area untouched.
      if (bPanelOptionsVisible)
        iWorkSpace = this.createImage(rScreen.width, ((rScreen.height *3) /4) + 1);
      else
        iWorkSpace = this.createImage(rScreen.width, rScreen.height);

      gOffScreen = iWorkSpace.getGraphics();

      pLesson.textScale(gOffScreen, fScaleFactor);
// Set the keyboard scaling information.
      kbBoard.setScaleFactor(gOffScreen, fScaleFactor);
      bWasScaled = true;
    }
    catch (Exception e)
    { TQDebug.printStackTrace(e);
      // The finally block restores the cursor on every path, including the interrupted return
      // above.
      return true;
    }
    finally
    { this.setCursor(null);
    }
    return true;
  }

  public void mouseMoved(MouseEvent e) 
  { float fScale = getScaleFactor(), fScaledXPos, fScaledYPos;
    int iScaledXPos, iScaledYPos;

    // Before the first scale the factor is 0, so 1 is used to avoid a divide by zero.
    if (0 == fScale)
      fScale = 1.0f;
      
    fScaledXPos = e.getX()/fScale;
    fScaledYPos = e.getY()/fScale;
    // Gives the mouse position in unscaled drawing coordinates, e.g. x 250 at scale 2 with indent
    // 50 gives 75.
    iScaledXPos = (int)fScaledXPos - BaseObject.iXIndent;
    iScaledYPos = (int)fScaledYPos - BaseObject.iYIndent;

    mainUI.updateStatus("Mouse Pos (" + iScaledXPos + ", " + iScaledYPos + ")");
  }

  public void mouseDragged(MouseEvent e) 
  { 
	}

/**Main animation loop.
 */
  public void run()
  { Runnable updateUI;

    iSliceCount = iRedrawRequestCount = iRedrawCount = 0;
    iTrailMapCount = iFullDrawCount = iImageDrawCount = 0;
    iFullKeyboardDrawCount = iKeyOrTextDrawCount = iKeyboardDrawCount = iTextDrawCount = 0;
    updateUI = new Runnable()
    { public void run()
      { redraw();
      }
    };

    bFinished = false;
    resetLesson(iTimeSlice);

// Clear the input method flag so we set it when we actually have an IME input field.
    if (null != lessonList.localeIME)
      bInitialisedIME = false;
    if (!bAutoYes && null != lpiCurrentPart)
    {
      pLesson.startLesson(this, lpiCurrentPart.bIsReport || lpiCurrentPart.bIsExtension || lpiCurrentPart.bIsDance);
    }
    else
    { pLesson.startLesson(this, true);
    }
    lLessonStartTime = System.currentTimeMillis();

// Run the timer for animation until we have finished the lesson.
    int iCounter = 0;
    // Slices between flash toggles; e.g. a blink rate of 500 with a 25 slice gives 20. A blink
    // rate below the slice length gives 0, so the flash toggles every slice.
    int iFlashCounter = kbBoard.iBlinkRate/iTimeSlice;

    // The outer loop keeps the thread alive after a lesson finishes so it can wait for end() or a
    // restart; the inner loop runs one lesson slice by slice.
    while (!bStop)
    { while (!bStop && !pLesson.isFinished())
      { try
        { Thread.sleep(iTimeSlice);
        }
        catch (InterruptedException e)
        { }
        // Nothing advances while paused or during a resize, so lesson timing stops during those
        // periods.
        if (!bPaused && !inResize())
        { if (true == lessonAutoRun.bAutoRun)
          { iCounter++;
            // Autorun types one key every iAutoRunSpeed slices; e.g. a speed of 8 with 25 ms
            // slices gives one key every 200 ms. The speed is used as a divisor, so it must not be
            // 0 while autorun is on.
            if (0 == iCounter % lessonAutoRun.iAutoRunSpeed)
            { char chNext = pLesson.nextKeyStroke();
              if ('\0' != chNext)
// Map the key name to the character typed, checking the shifted, ctrled and alted variants.
              { keyItem kiNext = kbBoard.findKey(chNext);
                if ( (null != kiNext) && (null != kiNext.kiNormalKey.sKeyName) )
                { if ( (1 == kiNext.kiNormalKey.sKeyName.length()) &&
                       (chNext == kiNext.kiNormalKey.sKeyName.charAt(0)) &&
                       (1 == kiNext.kiNormalKey.sTypeName.length()) )
                    chNext = kiNext.kiNormalKey.sTypeName.charAt(0);
                  else if ( (null != kiNext.kiShiftedKey) &&
                            (1 == kiNext.kiShiftedKey.sKeyName.length()) &&
                            (chNext == kiNext.kiShiftedKey.sKeyName.charAt(0)) &&
                            (1 == kiNext.kiShiftedKey.sTypeName.length()) )
                    chNext = kiNext.kiShiftedKey.sTypeName.charAt(0);
                  else if ( (null != kiNext.kiCtrledKey) &&
                            (1 == kiNext.kiCtrledKey.sKeyName.length()) &&
                            (chNext == kiNext.kiCtrledKey.sKeyName.charAt(0)) &&
                            (1 == kiNext.kiCtrledKey.sTypeName.length()) )
                    chNext = kiNext.kiCtrledKey.sTypeName.charAt(0);
                  else if ( (null != kiNext.kiAltedKey) &&
                            (1 == kiNext.kiAltedKey.sKeyName.length()) &&
                            (chNext == kiNext.kiAltedKey.sKeyName.charAt(0)) &&
                            (1 == kiNext.kiAltedKey.sTypeName.length()) )
                    chNext = kiNext.kiAltedKey.sTypeName.charAt(0);
                }

// Autorun is not supported while a Japanese IME is in use, as its input
// does not come through key events.
                if (null == lessonList.localeIME)
                { int iRandom = (int)(Math.random() * 100);

                  if (iRandom < lessonAutoRun.iAutoRunAccuracy)
                    keyPress(chNext);
                  else
                  { chNext++;
                    if (chNext < (char)('0' + 1))
                      chNext = (char)('0' + 1);
                    keyPress(chNext);
                  }
                }
              }
            }
          }

          if (null == lessonList.localeIME)
          {// Toggle flash every keyboard blink interval.
            if (1 > --iFlashCounter)
            { ToggleFlashState();
              iFlashCounter = kbBoard.iBlinkRate/iTimeSlice;
            }
          }

          iSliceCount++;
          try
          { bImageRedraw |= pLesson.nextTimeSlice();
          }
          catch (Exception e)
          { TQDebug.printStackTrace(e);
          }

          // At most one paint is queued at a time; further requests only add to the counters until
          // paint clears the pending flag.
          if ( bImageRedraw || needRedraw())
          { iRedrawRequestCount++;
// None pending, generate a paint request once again.
            if (!redrawScheduled())
            { scheduleRedraw();
              iRedrawCount++;
              if (bShowDrawingCounters)
              { if (0 == (iRedrawCount % 100))
                  TQDebug.TQLogger.info("SLC: " + iSliceCount + ", REQ " + iRedrawRequestCount + ", DRW " + iRedrawCount +
                                        ", TM " + iTrailMapCount + ", F " + iFullDrawCount +
                                        ", I " + iImageDrawCount + ", KB " + iFullKeyboardDrawCount +
                                        ", KT " + iKeyOrTextDrawCount + ", (K, T)=(" + iKeyboardDrawCount +
                                        ", " + iTextDrawCount + ")");
              }
              // Painting runs on the Swing event thread rather than this animation thread.
              SwingUtilities.invokeLater(updateUI);
            }
          }
        }
      }
      // After the lesson ends, the finish dialogs run on their own thread so this loop can wait;
      // it exits when end() sets bStop, or when a restart clears bStopLesson and the inner loop
      // starts again.
      bStopLesson = true;
      bFinished = true;
      bStudentAborted = lessonList.bStudentAborted;
      lLessonLastTime = System.currentTimeMillis();
      pLesson.stopLesson(true);
      removeIME();

      // If the finishing thread cannot be started, the loop is stopped so the thread does not wait
      // forever.
      if (!bStop)
      {// Manage the report and summary dialogs.
// The lesson has finished, and we need to get the player to redraw it.
        try
        { Runnable finishLesson = new Runnable()
          { public void run()
            { showOptions(false, false);
              mainUI.finishedLesson();
            }
          };

          Thread tFinishLesson = new Thread(finishLesson);
          tFinishLesson.start();
        }
        catch (Exception e)
        { TQDebug.printStackTrace(e);
          bStop = true;
        }
      }
      while (!bStop && bStopLesson)
        try
        { Thread.sleep(10);
        }
        catch (InterruptedException e)
        { }
    }

    if (bShowDrawingCounters)
      TQDebug.TQLogger.info("SLC: " + iSliceCount + ", REQ " + iRedrawRequestCount + ", DRW " + iRedrawCount +
                        ", TM " + iTrailMapCount + ", F " + iFullDrawCount + ", I " + iImageDrawCount + ", KB " +
                        iFullKeyboardDrawCount + ", KT " + iKeyOrTextDrawCount + ", (K, T)=(" +
                        iKeyboardDrawCount + ", " + iTextDrawCount + ")");

    // Called once the thread stops, whether through end() or a failed finish.
    mainUI.endedLesson();
  }
}
