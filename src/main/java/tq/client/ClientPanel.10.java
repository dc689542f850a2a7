package tq.client;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.event.MenuListener;

import tq.TQServerConnection.TQServerConnection;
import tq.inpdev.KeyBoard;
import tq.inpdev.MappingsParser;
import tq.inpdev.keyCache;
import tq.objects.BaseLessonTextObject;
import tq.objects.TextMixer;
import tq.objects.audioObject;
import tq.objects.lessonList;
import tq.objects.lessonTextTest;
import tq.parser.TypeQuickParser;
import tq.utils.BaseParseObject;
import tq.utils.CourseItem;
import tq.utils.CourseUnit;
import tq.utils.LessonItem;
import tq.utils.LessonParser;
import tq.utils.LessonPartItem;
import tq.utils.LessonsParser;
import tq.utils.PreferenceItem;
import tq.utils.ProductList;
import tq.utils.ProductUnit;
import tq.utils.RES;
import tq.utils.TQDebug;
import tq.utils.TQOptionPane;
import tq.utils.UnixNames;

public class ClientPanel extends BaseLessonPanel
    implements MenuListener
{
    public static class AppleHook extends Application
    {

        ClientPanel caller;
        private final ClientPanel owner;

        static class MenuHandlers extends ApplicationAdapter
        {

            private final AppleHook hook;

            public void handleAbout(ApplicationEvent ae)
            {
                // Marked handled before the dialog opens so the system does not show its own About
                // box.
                ae.setHandled(true);
                hook.caller.jMenuHelpAbout_actionPerformed(new ActionEvent(hook.caller, 0, ""));
            }

            public void handlePreferences(ApplicationEvent ae)
            {
                ae.setHandled(true);
                hook.caller.jMenuLessonOptions_actionPerformed(new ActionEvent(hook.caller, 0, ""));
            }

            public void handleQuit(ApplicationEvent ae)
            {
                hook.caller.jMenuFileExit_actionPerformed(new ActionEvent(hook.caller, 0, ""));
                // only let the system quit if the exit handler actually started shutting down
                if(hook.owner.bShuttingDown)
                    ae.setHandled(true);
                else
                    ae.setHandled(false);
            }

            MenuHandlers(AppleHook applehook)
            {
                hook = applehook;
            }
        }


        public AppleHook(ClientPanel owner, ClientPanel tqpanel)
        {
            super();
            this.owner = owner;
            caller = tqpanel;
            // Adds and enables the Preferences item in the application menu so handlePreferences
            // can be reached.
            com.apple.eawt.Application.getApplication().addPreferencesMenuItem();
            com.apple.eawt.Application.getApplication().setEnabledPreferencesMenu(true);
            addApplicationListener(new MenuHandlers(this));
        }
    }


    TypeQuickParser parser;
    protected static Frame ParentForUI;
    private boolean bShuttingDown;
    public static String sCodeBase;
    JLabel statusBar = new JLabel();
    public OptionListPanel olPanel;
    public LessonPanel tqPanel;
    public TQServerConnection TQServer;
    public String sUserLoginID = "";
    public String sUserName = null;
    public static boolean IsSkillEvaluator = false;
    public ArrayList alCurrentPreferences;
    private PreferenceItem pLongLesson;
    private PreferenceItem pOneSpace;
    private PreferenceItem pEnterKey;
    private PreferenceItem pInputDevice;
    private PreferenceItem pWordPerMinute;
    private boolean bWordPerMinute;
    private PreferenceItem pTargetSpeed;
    private PreferenceItem pTargetAudience;
    private PreferenceItem pControlSounds;
    private PreferenceItem pErrorBeep;
    private PreferenceItem pKeyMappingFile;
    private String sCommandLineShortProduct;
    public ProductUnit currentProduct;
    public CourseUnit currentCourse;
    public LessonItem liCurrentLesson;
    public LessonPartItem lpiCurrentPart;
    public int iPartsCompleted;
    public String sCurrentProductRoot;
    public boolean bHaveLessonList;
    public ProductList listProducts;
    public CourseItem ciCourse;
    ArrayList ColumnResults = new ArrayList();
    ArrayList ReturnedColumnNames = new ArrayList();
    StringBuffer sbSQLError = new StringBuffer(500);
    private keyCache kcKeys;
    private String sLastKeyboardPath;
    private JMenuItem jMenuLessonContinue = new JMenuItem();

    private boolean LoadCourseKeyboard()
    {
        String sKeyboardName;
        if(pInputDevice == null)
            sKeyboardName = ciCourse.sKeyLayoutDefault;
        else
            sKeyboardName = pInputDevice.getString();
        // The path is built with backslashes and converted to the local form by
        // UnixNames.localString, for example root + keyboards\layouts\<type>\<name>.
        String sKeyboardPath = UnixNames.localString((new StringBuffer(String.valueOf(sCurrentProductRoot))).append("keyboards\\layouts\\").append(ciCourse.sKeyLayoutType).append("\\").append(sKeyboardName).toString());
        // same keyboard as last time: just reset the one already loaded
        if(tqPanel != null && sLastKeyboardPath != null && sLastKeyboardPath.equalsIgnoreCase(sKeyboardPath))
        {
            KeyBoard kbCurrent = tqPanel.getKeyboard();
            if(kbCurrent != null)
            {
                kbCurrent.reset();
                return true;
            }
        }
        // Recorded before parsing, so a failed parse of this same path is later treated as already
        // loaded if the panel still has a keyboard.
        sLastKeyboardPath = sKeyboardPath;
        kcKeys = new keyCache(sCurrentProductRoot);
        updateStatus(RES.s("Loading..."));
        ParseThread tParser = null;
        try
        {
            tParser = new ParseThread(kcKeys, statusBar, tqPanel);
            tParser.setKeyboard(sKeyboardPath);
            // Runs before the parser thread starts, so the mini hands are prepared before any
            // parsing happens.
            kcKeys.prepareMiniHands();
            tParser.start();
            // wait for the keyboard parser thread to finish
            while(tParser != null && !tParser.isFinished())
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch(InterruptedException ex)
                {
                    TQDebug.printStackTrace(ex);
                }
            }
        }
        catch(Exception e)
        {
            TQDebug.printStackTrace(e);
            tParser = null;
        }
        if(tParser != null)
            return tParser.bOK;
        else
            return false;
    }

    /**
     * Copies the student's preferences into static flags of the lesson classes, so they apply to
     * every lesson object in the process. A null list changes nothing.
     */
    private void ProcessPreferences(ArrayList alCurrentPreferences)
    {
        if(alCurrentPreferences != null)
        {
            pLongLesson = PreferenceItem.find(alCurrentPreferences, "CourseLength");
            if(pLongLesson != null)
                lessonList.bLongLessons = pLongLesson.getString().equalsIgnoreCase("long");
            else
                lessonList.bLongLessons = true;
            pOneSpace = PreferenceItem.find(alCurrentPreferences, "OneSpace");
            if(pOneSpace != null)
            {
                TextMixer.bOneSpace = pOneSpace.getBoolean();
                BaseLessonTextObject.bOneSpace = pOneSpace.getBoolean();
                if(pOneSpace.getBoolean())
                    lessonTextTest.iSpacesToUse = 1;
                else
                    lessonTextTest.iSpacesToUse = 2;
            } else
            {
                // Zero is kept apart from 1 and 2, so lessonTextTest can tell "no preference
                // stored" from an explicit one- or two-space choice.
                lessonTextTest.iSpacesToUse = 0;
            }
            pEnterKey = PreferenceItem.find(alCurrentPreferences, "EnterKey");
            if(pEnterKey != null)
            {
                BaseLessonTextObject.bEnterKey = pEnterKey.getBoolean();
                lessonTextTest.bEnterKeyEnds = pEnterKey.getBoolean();
            } else
            {
                BaseLessonTextObject.bEnterKey = true;
                lessonTextTest.bEnterKeyEnds = true;
            }
            pInputDevice = PreferenceItem.find(alCurrentPreferences, "InputDevice");
            pWordPerMinute = PreferenceItem.find(alCurrentPreferences, "WordPerMinute");
            // Without a WordPerMinute preference bWordPerMinute keeps whatever value it held
            // before, unlike most settings here, which reset to a default.
            if(pWordPerMinute != null)
                bWordPerMinute = pWordPerMinute.getBoolean();
            pTargetSpeed = PreferenceItem.find(alCurrentPreferences, "TargetSpeed");
            pTargetAudience = PreferenceItem.find(alCurrentPreferences, "TargetAudience");
            if(pTargetAudience != null)
                lessonList.iTargetAudience = BaseParseObject.convertAudience(pTargetAudience.getString().toLowerCase());
            else
                lessonList.iTargetAudience = 2;
            pControlSounds = PreferenceItem.find(alCurrentPreferences, "ControlSounds");
            pErrorBeep = PreferenceItem.find(alCurrentPreferences, "ErrorBeep");
            if(pErrorBeep != null)
                lessonList.bErrorBeep = pErrorBeep.getBoolean();
            if(pControlSounds != null)
                audioObject.bAllowSounds = pControlSounds.getBoolean();
            pKeyMappingFile = PreferenceItem.find(alCurrentPreferences, "MapKeys");
        }
    }

    final void LoadStudentPreferences()
    {
        int iRowCount = 0;
        // quotes doubled so the login ID cannot break out of the SQL string literal
        String sSafeLoginID = sUserLoginID == null ? null : sUserLoginID.replace("'", "''");
        updateStatus((new StringBuffer(String.valueOf(RES.s("Loading student information for")))).append(" ").append(sUserName).toString());
        // The login ID is quoted with doubled quotes because the query is built by string
        // concatenation.
        String sQuery = (new StringBuffer("SELECT LastProductUsed, LastCourseUsed FROM TQAccounts WHERE LoginID='")).append(sSafeLoginID).append("'").toString();
        TQDebug.TQLogger.info((new StringBuffer("DBQuery: ")).append(sQuery).toString());
        iRowCount = TQServer.SQLStatement(sQuery, ColumnResults, ReturnedColumnNames, sbSQLError);
        iPartsCompleted = 0;
        currentProduct = null;
        currentCourse = null;
        if(iRowCount > 0)
        {
            String sCurrentProductName = ((String[])ColumnResults.get(0))[0];
            String sCurrentCourseName = ((String[])ColumnResults.get(0))[1];
            // A product named on the command line overrides the last product stored for the
            // account, while the course name still comes from the database.
            if(sCommandLineShortProduct != null)
                sCurrentProductName = sCommandLineShortProduct;
            if(listProducts != null)
            {
                currentProduct = listProducts.findProduct(sCurrentProductName);
                if(currentProduct != null)
                {
                    currentCourse = currentProduct.findCourse(sCurrentCourseName);
                } else
                {
                    // Lists each installed product on its own indented line so the error shows
                    // what the server actually offers.
                    String sServerProducts = "    ";
                    for(int i = 0; i < listProducts.alProducts.size(); i++)
                    {
                        if(i != 0)
                            sServerProducts = (new StringBuffer(String.valueOf(sServerProducts))).append("\n    ").toString();
                        sServerProducts = (new StringBuffer(String.valueOf(sServerProducts))).append(((ProductUnit)listProducts.alProducts.get(i)).sDisplayName).toString();
                    }

                    TQOptionPane.showError((new StringBuffer(String.valueOf(RES.s("The workstation is trying to access a product not installed at the server.\n")))).append(RES.s("The server only has the following products installed:\n")).append(sServerProducts).toString(), RES.s("Installation Problem"));
                }
            }
            if(currentCourse != null)
            {
                // The product root is one level above the course folder, hence the trailing "..".
                sCurrentProductRoot = UnixNames.localString((new StringBuffer(String.valueOf(sCodeBase))).append(currentProduct.sLocation).append("\\").append(currentCourse.sLocation).append("\\..\\").toString());
                // The summary table name joins the product and course short names with "Summary";
                // these come from the product list, not from the user.
                sQuery = (new StringBuffer("SELECT PartsCompleted FROM ")).append(currentProduct.sShortName).append(currentCourse.sShortName).append("Summary").append(" WHERE LoginID='").append(sSafeLoginID).append("'").toString();
                TQDebug.TQLogger.info((new StringBuffer("DBQuery: ")).append(sQuery).toString());
                iRowCount = TQServer.SQLStatement(sQuery, ColumnResults, ReturnedColumnNames, sbSQLError);
                if(iRowCount > 0)
                {
                    String sPartsCompleted = ((String[])ColumnResults.get(0))[0];
                    if(sPartsCompleted != null && sPartsCompleted.length() != 0)
                        iPartsCompleted = Integer.parseInt(sPartsCompleted);
                } else
                {
                    TQDebug.TQLogger.severe((new StringBuffer("SQL Error: ")).append(sbSQLError).toString());
                }
            } else
            {
                // Product and course are cleared together so the code below sees either both set
                // or neither.
                currentProduct = null;
                currentCourse = null;
            }
        } else
        {
            TQDebug.TQLogger.severe((new StringBuffer("SQL Error: ")).append(sbSQLError).toString());
        }
        if(currentProduct != null && currentCourse != null)
        {
            if(currentCourse.sDisplayName != null && currentCourse.sDisplayName.length() != 0)
                updateStatus((new StringBuffer(String.valueOf(RES.s("Loading preferences for")))).append(" ").append(sUserName).append(" ").append(RES.s("for course")).append(" ").append(currentCourse.sDisplayName).toString());
            else
                updateStatus((new StringBuffer(String.valueOf(RES.s("Loading preferences for")))).append(" ").append(sUserName).toString());
            try
            {
                PreferenceList pList = new PreferenceList(ParentForUI, sUserLoginID, TQServer, (new StringBuffer(String.valueOf(currentProduct.sShortName))).append(currentCourse.sShortName).toString(), this);
                alCurrentPreferences = pList.retrievePreferences(ParentForUI.getGraphics());
                ProcessPreferences(alCurrentPreferences);
            }
            catch(Exception e)
            {
                TQDebug.TQLogger.severe("Load PreferenceList exception.");
                TQDebug.printStackTrace(e);
            }
        } else
        {
            // With no course resolved the preferences are cleared, so the code below sees no
            // preference list.
            alCurrentPreferences = null;
        }
        // The skill evaluator always shows "Next Test" and leaves olPanel's start state untouched.
        if(IsSkillEvaluator)
            jMenuLessonContinue.setText(RES.s("Next Test"));
        else
        if(iPartsCompleted == 0)
        {
            jMenuLessonContinue.setText(RES.s("Start Course"));
            olPanel.setStartCourse(true);
        } else
        {
            jMenuLessonContinue.setText(RES.s("Resume Course"));
            olPanel.setStartCourse(false);
        }
    }

    private String loadUserName()
    {
        ArrayList alResults = new ArrayList();
        ArrayList alColumns = new ArrayList();
        // "?" stands in for the name when the query fails or FullName is null.
        String sTemp = "?";
        // quotes doubled so the login ID cannot break out of the SQL string literal
        String sSafeLoginID = sUserLoginID == null ? null : sUserLoginID.replace("'", "''");
        int iReturnCode = TQServer.SQLStatement((new StringBuffer("Select FullName from TQAccounts where LoginID='")).append(sSafeLoginID).append("'").toString(), alResults, alColumns, sbSQLError);
        if(iReturnCode <= 0)
        {
            TQDebug.TQLogger.severe((new StringBuffer("SQL Error: ")).append(sbSQLError).toString());
        } else
        {
            sTemp = ((String[])alResults.get(0))[0];
            if(sTemp == null)
                sTemp = "?";
        }
        return sTemp;
    }

    // Selects the first lesson whose last part reaches iCurrentPart, and the part with that ID in it.
    private void loadLessonPart(int iCurrentPart)
    {
        if(ciCourse == null || ciCourse.alLessons == null || ciCourse.alLessons.size() == 0)
            return;
        for(int iIndex = 0; iIndex < ciCourse.alLessons.size(); iIndex++)
        {
            LessonItem liItem = (LessonItem)ciCourse.alLessons.get(iIndex);
            // Assumes every lesson has at least one part; an empty part list makes the index -1
            // and the get call throws.
            int iLastPart = liItem.alLessonParts.size() - 1;
            LessonPartItem lpiItem = (LessonPartItem)liItem.alLessonParts.get(iLastPart);
            // Lessons are taken as ordered by part ID, so any lesson whose last part is below the
            // target is skipped and the first one reaching it wins.
            if(lpiItem == null || lpiItem.iPartID < iCurrentPart)
                continue;
            liCurrentLesson = liItem;
            int iCount = liItem.alLessonParts.size() - 1;
            do
            {
                if(iCount < 0)
                    break;
                lpiItem = (LessonPartItem)liItem.alLessonParts.get(iCount);
                if(lpiItem != null && lpiItem.iPartID == iCurrentPart)
                {
                    lpiCurrentPart = lpiItem;
                    break;
                }
                iCount--;
            } while(true);
            // Stops after the first lesson that can hold the part even when no part in it matches,
            // leaving lpiCurrentPart at its previous value.
            break;
        }

    }

    public boolean LoadLessonParts(LessonItem liLesson, String sLessonsPath, CourseUnit currentCourse)
    {
        LessonParser parser = null;
        boolean bSuccess = false;
        String sLessonFileName = (new StringBuffer(String.valueOf(sLessonsPath))).append(liLesson.sLocation).toString();
        if(currentCourse.sUnitLocation != null && currentCourse.sUnitLocation.length() != 0)
            sLessonFileName = (new StringBuffer(String.valueOf(sLessonFileName))).append("\\").append(currentCourse.sUnitLocation).toString();
        sLessonFileName = UnixNames.localString((new StringBuffer(String.valueOf(sLessonFileName))).append("\\lesson.xml").toString());
        parser = new LessonParser(sLessonFileName, liLesson);
        // When parsing fails the method returns false, which stops LoadLessonPartsList from
        // parsing any further lessons.
        if(parser != null && parser.parse())
            if(iPartsCompleted == 0)
            {
                bSuccess = true;
            } else
            {
                LessonPartItem lpiFirst = (LessonPartItem)liLesson.alLessonParts.get(0);
                LessonPartItem lpiLast = (LessonPartItem)liLesson.alLessonParts.get(liLesson.alLessonParts.size() - 1);
                // remember the last completed part if it belongs to this lesson
                if(lpiFirst.iPartID <= iPartsCompleted && lpiLast.iPartID >= iPartsCompleted)
                {
                    for(int iIndex = 0; iIndex < liLesson.alLessonParts.size(); iIndex++)
                    {
                        LessonPartItem lpiItem = (LessonPartItem)liLesson.alLessonParts.get(iIndex);
                        if(iPartsCompleted == lpiItem.iPartID)
                        {
                            liCurrentLesson = liLesson;
                            lpiCurrentPart = lpiItem;
                            break;
                        }
                    }

                    bSuccess = true;
                } else
                {
                    // A lesson outside the completed range still counts as parsed, so only a parse
                    // failure makes the course load fail.
                    bSuccess = true;
                }
            }
        return bSuccess;
    }

    public void LoadLessonPartsList()
    {
        LessonsParser parser = null;
        boolean bRetrievedList = false;
        boolean bParsedLessons = true;
        bHaveLessonList = false;
        if(currentCourse == null)
            return;
        try
        {
            String sLessonsPath = null;
            String sLessonsFileName = null;
            // Predefined cursor 3 is Cursor.WAIT_CURSOR, and the finally block restores the
            // default cursor even when parsing throws.
            ParentForUI.setCursor(Cursor.getPredefinedCursor(3));
            sLessonsPath = UnixNames.localString((new StringBuffer(String.valueOf(sCodeBase))).append(currentProduct.sLocation).append("\\").append(currentCourse.sLocation).append("\\").toString());
            sLessonsFileName = UnixNames.localString((new StringBuffer(String.valueOf(sLessonsPath))).append("lessons.xml").toString());
            parser = new LessonsParser(sLessonsFileName);
            if(parser != null && parser.parse())
            {
                ciCourse = parser.getCourse();
                for(int iLessons = 0; iLessons < ciCourse.alLessons.size(); iLessons++)
                {
                    if(!LoadLessonParts((LessonItem)ciCourse.alLessons.get(iLessons), sLessonsPath, currentCourse))
                    {
                        bParsedLessons = false;
                        break;
                    }
                }

                bRetrievedList = true;
            }
        }
        catch(Exception e)
        {
            TQDebug.printStackTrace(e);
        }
        finally
        {
            ParentForUI.setCursor(null);
        }
        if(!bRetrievedList)
            TQOptionPane.showError(RES.s("No retrieve lesson list"), RES.s("TQClient"));
        else
        if(!bParsedLessons)
            TQOptionPane.showError(RES.s("No retrieve lesson information"), RES.s("TQClient"));
        else
        {
            bHaveLessonList = true;
            // Positions on the part after the last completed one; with 0 parts completed this
            // looks for part ID 1.
            loadLessonPart(iPartsCompleted + 1);
        }
    }

    private ArrayList LoadMappingsFile(String sMapFileName)
    {
        try
        {
            // Mapping files live under the product's keyboards\layouts\mappings folder; a missing
            // or unparsable file gives null.
            String sMappingsFileName = UnixNames.localString((new StringBuffer(String.valueOf(sCodeBase))).append(currentProduct.sLocation).append("\\").append("keyboards\\layouts\\mappings\\").append(sMapFileName).toString());
            MappingsParser parser = new MappingsParser(sMappingsFileName);
            if(parser.parse())
                return parser.getMappings();
        }
        catch(Exception ex)
        {
            TQDebug.printStackTrace(ex);
        }
        return null;
    }

}
