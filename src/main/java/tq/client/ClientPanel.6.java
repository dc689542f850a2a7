package tq.client;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuListener;

import tq.TQServerConnection.TQServerConnection;
import tq.objects.lessonAutoRun;
import tq.objects.lessonList;
import tq.parser.TypeQuickParser;
import tq.utils.ClientBasePanel;
import tq.utils.CourseItem;
import tq.utils.CourseUnit;
import tq.utils.LessonItem;
import tq.utils.LessonPartItem;
import tq.utils.PreferenceItem;
import tq.utils.ProductList;
import tq.utils.ProductUnit;
import tq.utils.RES;
import tq.utils.TQDebug;
import tq.utils.TQOptionPane;
import tq.utils.UnixNames;

public class ClientPanel extends BaseLessonPanel implements MenuListener
{
    // Use standard parser
    TypeQuickParser parser;

    // Running inside a wrapper?
    public static boolean bIsScorm = false;
    

    // Used for showing dialogs from within methods without an associated
    // frame or dialog to use
    protected static Frame ParentForUI;

    // If we're an applet.
    // False if we represent a standalone application...
    public static boolean isApplet = false;

    // Where the files for this installation live
    public static String sCodeBase;

    public OptionListPanel olPanel;
    public LessonPanel     tqPanel;
    public TQServerConnection TQServer;

	// User-related fields
    public String sUserLoginID = "";
    public String sUserName = null;

    // Skill Evaluator mode
    public static boolean IsSkillEvaluator = false;
    
    // All the user's setup items
	public ArrayList alCurrentPreferences; 

    public lessonList pLessonList;

    // Key remaping
    private PreferenceItem pKeyMappingFile = null;

    // Current product, course, and lesson
    public ProductUnit currentProduct;
    public CourseUnit currentCourse;
    public LessonItem liCurrentLesson;
    public LessonPartItem lpiCurrentPart;
    public int iPartsCompleted; // Passed on to the lesson selectors
    public boolean bDemoMode;

    private boolean bStudentStoppedLesson;

    public String sCurrentLessonRoot;
    private String sCurrentSourceFile;
    public CourseItem ciCourse;
    public KeyData keyData;

    private Thread tScene; // Lesson is run from a thread

    public JMenuBar  jMenuBar      = new JMenuBar();
    private JMenuItem jMenuLessonStop = new JMenuItem();
    private JMenuItem jMenuLessonOptions = new JMenuItem();
    private JMenuItem jMenuHelpTypequick = new JMenuItem();

    protected void StartRunCallback()
    {
        boolean bTQPanelShown = false;

        try
        {
            // Show the waiting cursor
            ParentForUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            
            // Load this before we start
            if (!LoadCourseKeyboard())
            {
                // We're done with you, LessonPanel
                tScene = null;
                tqPanel.dispose();
                tqPanel = null;
                TQOptionPane.showError(RES.s("Bad keyboard parse"), RES.s("TQClient"));
                return;
            }
            
            // Build the lesson root and source file paths
            sCurrentLessonRoot = UnixNames.localString(sCodeBase + currentProduct.sLocation + "\\" + 
                    currentCourse.sLocation + "\\" + liCurrentLesson.sLocation + "\\");
            // The source file path starts as the lesson root and has the optional unit folder and
            // the part's current file appended, so the parser gets both the resources root and the
            // full file path.
            sCurrentSourceFile = sCurrentLessonRoot;
            // Add the Unit Location, if any.
            if (currentCourse.sUnitLocation != null)
                sCurrentSourceFile += UnixNames.localString(currentCourse.sUnitLocation + "\\");
            // The file a part runs can depend on demo mode and the auto-yes setting, and may
            // prompt the user through ParentForUI, which is why it is chosen here and not cached
            // on the part.
            sCurrentSourceFile += lpiCurrentPart.currentFile(ParentForUI, bDemoMode, 
                                                             LessonPanel.bAutoYes);
            updateStatus(RES.s("Loading..."));

            // Clear any previous states
            bStudentStoppedLesson = false;
            // Auto-run settings are static, so they are reset to defaults before each parse;
            // otherwise values set by the previous lesson would carry over into this one.
            lessonAutoRun.loadDefaultValues();

            // Now parse it...
            parser = new TypeQuickParser(sCurrentLessonRoot, sCurrentSourceFile);
            // When parsing fails, the panel is put back into its logged-in, options-visible state
            // and the menus are enabled again, since this lesson never started and nothing else
            // will restore them.
            if (!parser.parse())
            {
                parser = null;
                TQOptionPane.showError(RES.s("Error loading lesson, unable to run at this time."), 
                                     RES.s("TQClient"));
                pickStatusView(false);
                updateStatus(sUserName + " " + RES.s("logged in"));
                olPanel.EnableOptions();
                selectPanel(1);
                EnableMenus();
                return;
            }
            
            // Depending on the type of course, load the parsed data
            // into the LessonPanel.
            if (ciCourse.sCourseType.toLowerCase().compareTo("html") == 0)
            {
                // The html and Skill Evaluator branches load the lesson and show their panel (6 or
                // 5) but start no scene thread, while only the default branch below starts the
                // lesson and changes the menus.
                tqPanel.loadAnimationLists(parser.getLayers(), parser.getLesson());
                tqPanel.loadFonts(getGraphics(), alCurrentPreferences, false);
                pLessonList = tqPanel.getLesson();
                tqPanel.setIMELayout(lessonList.localeIME != null);
                tqPanel.showOptions(bIsScorm?false:lpiCurrentPart.bIsReport, currentCourse.bKeyResults);
                
                // Do this AFTER showOptions...
                if (!LoadPersistentCourseData(pLessonList))
                {
                    // We're done with you, LessonPanel
                    tScene = null;
                    tqPanel.dispose();
                    tqPanel = null;
                    TQOptionPane.showError(RES.s("Bad course data"), RES.s("TQClient"));
                    return;
                }
                // KeyData is keyed on the product short name joined to the course short name, so
                // results are grouped per product and course pair for this login.
                ArrayList alKeyboard = pLessonList.getKeyboardList();
                keyData = new KeyData(ParentForUI, TQServer, sUserLoginID,
                        currentProduct.sShortName +
                        currentCourse.sShortName,
                        alKeyboard);
                pLessonList.setCharacterCount(parser.getShortCharacterCount(), 
                                              parser.getLongCharacterCount());
                
                // Key mappings are applied only when the lesson asks for them and a mapping file
                // preference was found; either one missing leaves the lesson with its default
                // keys.
                if ((pLessonList.bMapKeys) && (pKeyMappingFile != null))
                {
                    // Read and apply the key mapping file.
                    pLessonList.setKeyMappings(LoadMappingsFile(
                                                                pKeyMappingFile.getString()));
                }
                // Set the resources root.
                pLessonList.setResourcesRoot(sCurrentLessonRoot);
                selectPanel(6);
                
                updateStatus(" ");
                bTQPanelShown = true;
                
                // Make sure this panel has focus after it's shown.
                Runnable updateFocus = new Runnable()
                {
                    public void run()
                    {
                        // Set the focus to the LessonPanel.
                        tqPanel.requestFocusInWindow();
                    }
                };
                SwingUtilities.invokeLater(updateFocus);
                
                return;
            }
            else if (IsSkillEvaluator)
            {
                tqPanel.loadAnimationLists(parser.getLayers(), parser.getLesson());
                tqPanel.loadFonts(getGraphics(), alCurrentPreferences, false);
                pLessonList = tqPanel.getLesson();
                tqPanel.setIMELayout(lessonList.localeIME != null);
                tqPanel.showOptions(bIsScorm?false:lpiCurrentPart.bIsReport, currentCourse.bKeyResults);
                
                // Do this AFTER showOptions...
                if (!LoadPersistentCourseData(pLessonList))
                {
                    // We're done with you, LessonPanel
                    tScene = null;
                    tqPanel.dispose();
                    tqPanel = null;
                    TQOptionPane.showError(RES.s("Bad course data"), RES.s("TQClient"));
                    return;
                }
                ArrayList alKeyboard = pLessonList.getKeyboardList();
                keyData = new KeyData(ParentForUI, TQServer, sUserLoginID,
                        currentProduct.sShortName +
                        currentCourse.sShortName,
                        alKeyboard);
                pLessonList.setCharacterCount(parser.getShortCharacterCount(), 
                                              parser.getLongCharacterCount());
                
                if ((pLessonList.bMapKeys) && (pKeyMappingFile != null))
                {
                    // Read and apply the key mapping file.
                    pLessonList.setKeyMappings(LoadMappingsFile(
                                                                pKeyMappingFile.getString()));
                }
                // Set the resources root.
                pLessonList.setResourcesRoot(sCurrentLessonRoot);
                selectPanel(5);
                
                updateStatus(" ");
                bTQPanelShown = true;

                // Make sure this panel has focus after it's shown.
                Runnable updateFocus = new Runnable()
                {
                    public void run()
                    {
                        // Set the focus to the LessonPanel.
                        tqPanel.requestFocusInWindow();
                    }
                };
                SwingUtilities.invokeLater(updateFocus);
                
                return;
            }
            else
            {
                tqPanel.loadAnimationLists(parser.getLayers(), parser.getLesson());
                tqPanel.loadFonts(getGraphics(), alCurrentPreferences, false);
                // This local variable hides the pLessonList field, so in this branch the field
                // keeps whatever list it held before, unlike the two branches above.
                lessonList pLessonList = tqPanel.getLesson();
                tqPanel.setIMELayout(lessonList.localeIME != null);
                tqPanel.showOptions(bIsScorm?false:lpiCurrentPart.bIsReport, currentCourse.bKeyResults);
                
                // Do this AFTER showOptions...
                if (!LoadPersistentCourseData(pLessonList))
                {
                    // We're done with you, LessonPanel
                    tScene = null;
                    tqPanel.dispose();
                    tqPanel = null;
                    TQOptionPane.showError(RES.s("Bad course data"), RES.s("TQClient"));
                    return;
                }

                ArrayList alKeyboard = pLessonList.getKeyboardList();
                keyData = new KeyData(ParentForUI, TQServer, sUserLoginID,
                        currentProduct.sShortName +
                        currentCourse.sShortName,
                        alKeyboard);
                pLessonList.setCharacterCount(parser.getShortCharacterCount(), 
                                              parser.getLongCharacterCount());
    
                if ((pLessonList.bMapKeys) && (pKeyMappingFile != null))
                {
                    // Read and apply the key mapping file.
                    pLessonList.setKeyMappings(LoadMappingsFile(
                                                                pKeyMappingFile.getString()));
                }
                // Set the resources root.
                pLessonList.setResourcesRoot(sCurrentLessonRoot);
                selectPanel(2);
                updateStatus(" ");
                bTQPanelShown = true;

                String sLessonDisplayName;
                if (ciCourse.bShowPartsList)
                {
                    sLessonDisplayName = liCurrentLesson.sLessonName + " ";
                    sLessonDisplayName += lpiCurrentPart.sDisplayName;
                }
                else
                {
                    sLessonDisplayName = liCurrentLesson.sLessonName;
                }
                // An extension part gets a suffix on its name, and demo mode adds an evaluation
                // note when the lesson starts, so the user can see which kind of part is running.
                if (lpiCurrentPart.bIsExtension)
                    sLessonDisplayName += " " + RES.s("(Extension)");
                if (bDemoMode)
                {
                    tqPanel.startingLesson(parser.getTimeSlice(), 
                                            sLessonDisplayName + " " + RES.s("(Evaluation Only)"));
                }
                else
                {
                    tqPanel.startingLesson(parser.getTimeSlice(), sLessonDisplayName);
                }
                
                // The product and course short names are published as statics before the scene
                // thread starts, so code running inside the lesson can read which product and
                // course it belongs to.
                ProductList.CurrProductShortName = currentProduct.sShortName;
                ProductList.CurrCourseShortName = currentCourse.sShortName;
                
                // Enable the menu bar
                jMenuBar.setEnabled(true);
                
                // The lesson runs on its own thread with the LessonPanel as the Runnable; tScene
                // is the only reference kept to it.
                tScene = new Thread(tqPanel);
                tScene.start();
                
                // Disable the menus...
                DisableMenus();
                
                // Activate the Stop Lesson menu and disable the lessonOptions one
                jMenuLessonStop.setEnabled(true);
                jMenuLessonOptions.setEnabled(false);
                
                // This one has to be ungreyed
                jMenuHelpTypequick.setEnabled(true);
                
                // Show the running status view
                pickStatusView(true);
                
                // Make sure any highlighted buttons are turned off, and
                // that any Options menu items are turned off
                olPanel.UnselectButtons();
                UnselectMenus();

                // Make sure this panel has focus after it's shown.
                Runnable updateFocus = new Runnable()
                {
                    public void run()
                    {
                        // Set the focus to the LessonPanel.
                        tqPanel.requestFocusInWindow();
                    }
                };
                SwingUtilities.invokeLater(updateFocus);
            }
        }
        catch (Exception e)
        {
            TQDebug.printStackTrace(e);
            // On failure after a panel was shown, options, menus and the main panel (1) are
            // restored; if no panel was shown yet, only the options panel is repainted.
            if (bTQPanelShown)
            {
                olPanel.EnableOptions();
                EnableMenus();
                selectPanel(1);
                updateStatus(" ");
            }
            else
            {
                ((ClientBasePanel)olPanel).repaintNow();
            }
            tScene = null;
            pickStatusView(false);
        }
        finally
        {
            // Make sure we change cursor and status back...
            ParentForUI.setCursor(null);
            if (bTQPanelShown && (tqPanel != null))
            {
                if (ciCourse.bShowPartsList)
                {
                    updateStatus(liCurrentLesson.sLessonName + " " + lpiCurrentPart.sDisplayName);
                }
                else
                {
                    updateStatus(liCurrentLesson.sLessonName);
                }
            }
            else
            {
                updateStatus(sUserName + " " + RES.s("logged in"));
            }
        }
    }
    
    /**
     * Demo mode always uses the first part of the first lesson. This returns false for a missing
     * course, no lessons, no parts or a null entry, and otherwise returns whether that part
     * supports demo mode. It sets liCurrentLesson and lpiCurrentPart as it goes, even when it
     * returns false.
     */
    private boolean findFirstDemoPart()
    {
        // Do we even have a course?
        if ((ciCourse == null) || (ciCourse.alLessons == null) || 
            (ciCourse.alLessons.size() == 0))
        {
            return false;
        }
        
        // We'll always start with element 0...
        liCurrentLesson = (LessonItem)ciCourse.alLessons.get(0);
        if ((liCurrentLesson == null) || (liCurrentLesson.alLessonParts == null) ||
            (liCurrentLesson.alLessonParts.size() == 0))
        {
            return false;
        }
        
        // Always part 0...
        lpiCurrentPart = (LessonPartItem)liCurrentLesson.alLessonParts.get(0);
        if (lpiCurrentPart == null)
        {
            return false;
        }
        
        return lpiCurrentPart.bSupportsDemoMode;
    }
    
    public void jMenuLessonRevise_actionPerformed(ActionEvent e)
    {
        TQDebug.TQLogger.info("Menu: Lesson/Revise");
        
        // Show the dialog that lets us put up the lesson list
        if (ciCourse.bShowPartsList)
        {
            LessonPart.showLessonParts(this, ParentForUI, 
                                       isApplet, ciCourse.alLessons,
                                       liCurrentLesson, lpiCurrentPart,
                                       iPartsCompleted);
        }
        else
        {
            LessonOnlySelector.showLessons(this, ParentForUI,
                                           isApplet, ciCourse.alLessons,
                                           liCurrentLesson, lpiCurrentPart,
                                           iPartsCompleted);
        }
    }

    // Called from either of the above if the user started a new lesson
    // or part
    protected void LessonReviseCallback(LessonItem liCurrentLesson,
                                     LessonPartItem lpiCurrentPart)
    {
        TQDebug.TQLogger.info("Callback: LessonRevise " + 
                              liCurrentLesson + ", " + lpiCurrentPart);
        // The parameters hide the fields of the same names, so they are stored explicitly before
        // the part is reset.
        this.liCurrentLesson = liCurrentLesson;
        this.lpiCurrentPart = lpiCurrentPart;

        // Reset the part's state.
        lpiCurrentPart.reset();

        // Run the lesson.
        Runnable runLessonContinue = new Runnable()
        {
            public void run()
            {
                LessonContinueCallback();
            }
        };
        // The continue step is posted to the event queue instead of being called directly, so it
        // runs after the selector dialog that made this call has returned.
        SwingUtilities.invokeLater(runLessonContinue);
    }
}
